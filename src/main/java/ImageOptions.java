/**
 * Holds image output settings. Format defaults to png; both constructors set bit depth 3, no
 * palette and scale 1.
 */
public class ImageOptions {
    private float scale;
    private String palette;
    private int bitDepth;
    private String format;

    public ImageOptions() {
        this("png");
    }

    public ImageOptions(String format) {
        this.format = format;
        this.bitDepth = 3;
        this.palette = null;
        this.scale = 1f;
    }
}
