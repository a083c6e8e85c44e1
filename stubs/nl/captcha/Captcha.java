package nl.captcha;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Stand-in for the captcha library the pages name (nl.captcha), which no registry serves:
 * a random answer of five characters and the image that shows it, kept in the session by
 * captcha.jsp and checked with isCorrect.
 */
public class Captcha implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String CHARS = "abcdefghkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String answer;

    public Captcha() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        answer = sb.toString();
    }

    public boolean isCorrect(String given) {
        return given != null && answer.equalsIgnoreCase(given.trim());
    }

    /** The answer drawn with some noise lines, 160 x 50 pixels. */
    public BufferedImage getImage() {
        BufferedImage img = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(160), RANDOM.nextInt(50), RANDOM.nextInt(160), RANDOM.nextInt(50));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < answer.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            g.drawString(String.valueOf(answer.charAt(i)), 12 + i * 28, 36 + RANDOM.nextInt(8) - 4);
        }
        g.dispose();
        return img;
    }
}
