/*
 * Scales an image toward the target size in ScaleOptions by repeated halving. Each step draws the
 * previous result into a new image using the options' rendering hints, and the last image drawn is
 * returned.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class ProgressiveImageScaler implements ImageScaler {

    @Override
    public BufferedImage scale(BufferedImage source, ScaleOptions options) {
        int sourceWidth = source.getWidth(null);
        int sourceHeight = source.getHeight(null);
        int currentWidth;
        int currentHeight;
        // Halving starts from the source size only when the target is smaller than the source in
        // both dimensions; otherwise the first pass draws straight at the target size and the loop
        // ends.
        if (options.getWidth() < sourceWidth && options.getHeight() < sourceHeight) {
            currentWidth = sourceWidth;
            currentHeight = sourceHeight;
        } else {
            currentWidth = options.getWidth();
            currentHeight = options.getHeight();
        }

        // halve the size step by step until the target size is reached
        BufferedImage current = source;
        BufferedImage scaled;
        do {
            // Each dimension halves independently and is clamped at the target; for example, width
            // 1000 toward 300 goes 500, then 250, which is raised to 300.
            if (currentWidth > options.getWidth()) {
                currentWidth /= 2;
                if (currentWidth < options.getWidth()) {
                    currentWidth = options.getWidth();
                }
            }

            if (currentHeight > options.getHeight()) {
                currentHeight /= 2;
                if (currentHeight < options.getHeight()) {
                    currentHeight = options.getHeight();
                }
            }

            // The new image takes the source's type, and drawing the previous step into it scales
            // that step rather than the original.
            scaled = ImageFactory.createImage(currentWidth, currentHeight, source.getType());
            Graphics2D graphics = scaled.createGraphics();
            options.applyHints(graphics);

            graphics.drawImage(current, 0, 0, currentWidth, currentHeight, null);
            current = scaled;
            graphics.dispose();
        } while (currentWidth != options.getWidth() || currentHeight != options.getHeight());

        // The loop always runs at least once, so even a target equal to the source size returns a
        // newly drawn image rather than source itself.
        return scaled;
    }
}
