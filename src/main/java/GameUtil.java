import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources, random numbers, geometry and text helpers. Rects passed as int[] are {kind, left,
 * top, width, height}; the point tests take corners (left, top, right, bottom), both inclusive.
 */
public final class GameUtil {
    /**
     * The game's one random source; a test seeds it with setSeed.
     */
    public static final Random rng = new Random();
    private static int[] clip = new int[4];

    /**
     * Opens a jar-root resource; the name has no leading slash.
     */
    public static DataInputStream openResource(String name) {
        return new DataInputStream(GameUtil.class.getResourceAsStream("/" + name));
    }

    /**
     * Loads name + ".png" from the jar root, or returns null if it cannot be read.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(GameUtil.class.getResourceAsStream("/" + name + ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uniform in 0 to n - 1.
     */
    public static int random(int n) {
        return rng.nextInt(n);
    }

    public static boolean chance(int percent) {
        return random(100) < percent;
    }

    public static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Direction of (dx, dy) in degrees 0 to 359, clockwise from +x on screen (y grows down).
     * atan is approximated as z * (45 + 15.66 * (1 - z)) degrees, within about a quarter degree.
     */
    public static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        double z = ax >= ay ? (double) ay / ax : (double) ax / ay;
        int a = (int) (z * (45 + 15.66 * (1 - z)) + 0.5);
        if (ay > ax) {
            a = 90 - a;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        return dy < 0 ? (360 - a) % 360 : a;
    }

    public static int stepX(int length, int angle) {
        return (int) (length * Math.cos(Math.toRadians(angle)));
    }

    public static int stepY(int length, int angle) {
        return (int) (length * Math.sin(Math.toRadians(angle)));
    }

    public static void saveClip(Graphics g) {
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Empty parts are kept, so "#a##b" gives "", "a", "", "b".
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start = i + 1)) {
            parts.addElement(text.substring(start, i));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Draws text in the Graphics font with a 1 px outline; the anchor is a drawString anchor.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        for (int i = 0; i < 4; i++) {
            g.drawString(text, x + (i - 1) % 2, y + (i - 2) % 2, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws in the current colour, centred in the rect, or right-aligned and vertically centred
     * when centred is false.
     */
    public static void drawTextInRect(Graphics g, String text, int[] rect, boolean centred) {
        TextDrawer.drawText(g, text, rect[1] + (centred ? rect[3] >> 1 : rect[3]), rect[2] + (rect[4] >> 1),
                centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.RIGHT | Graphics.VCENTER, g.getColor());
    }

    /**
     * Wraps text in the current font and colour to lines no wider than width, lineHeight apart;
     * '&' also breaks a line.
     */
    public static void drawTextBlock(Graphics g, String text, int x, int y, int width, int lineHeight) {
        Font font = g.getFont();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '&'
                    || font.substringWidth(text, start, i - start + 1) > width && i > start) {
                g.drawString(text.substring(start, i), x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                start = i < text.length() && text.charAt(i) == '&' ? i + 1 : i;
            }
        }
    }

    /**
     * Blends argb (alpha in the top byte) over the rect, through an RGB image: the emulator's
     * drawRGB ignores alpha and the clip.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
