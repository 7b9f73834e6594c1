/*
 * Passes text straight to BitmapFont.drawString with background -1 and transparency 0.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDrawer {
	public static void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
        // 使用位图字体绘制文本
        BitmapFont.drawString(g, str, x, y, anchor, color, -1, (byte)0);
    }
    
}
