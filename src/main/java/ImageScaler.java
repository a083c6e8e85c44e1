/*
 * Contract that maps a source image and scale options to a scaled image.
 */
import java.awt.image.BufferedImage;

interface ImageScaler {
  BufferedImage scale(BufferedImage source, ScaleOptions options);
}
