/*
 * Holds a scale mode, an interpolation hint and a target width and height, and turns the hint into
 * rendering hints for a Graphics2D.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

public class ScaleOptions {

  private ScaleMode mode;
  private Object hint;
  private int width;
  private int height;

  public ScaleOptions(ScaleMode mode, Object hint) {
    this.mode = mode;
    this.hint = hint;
  }

  public ScaleOptions() {
    // Uses DEFAULT mode and nearest-neighbour interpolation, leaving width and height at 0.
    this(ScaleMode.DEFAULT, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
  }

  public ScaleOptions(int width, int height, int x, ScaleMode mode, Object hint) {
    this(mode, hint);
    // Sizes below 1 are raised to 1; for example, a height of 0 or -5 is stored as 1.
    setHeight(Math.max(1, height));
    setWidth(Math.max(1, width));
  }

  public ScaleMode getMode() {
    return mode;
  }

  public Object getHint() {
    return hint;
  }

  public void applyHints(Graphics2D g) {
    // setRenderingHints replaces all of the context's existing preferences with this map.
    g.setRenderingHints(buildHints());
  }

  /**
   * Subclasses can override this to add keys; here the map holds a single entry mapping
   * interpolation to the stored hint.
   */
  protected Map buildHints() {
    Map m = new HashMap();
    m.put(RenderingHints.KEY_INTERPOLATION, getHint());
    return m;
  }

  public boolean matchesSize(int width, int height) {
    // True only when both dimensions equal the stored target.
    return (width == getWidth() && height == getHeight());
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }
}
