// Stand-in for the "more games" portal link, an ad service that opened the operator's game catalogue in the browser.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

/**
 * draw paints a plain page with one line of text. open reaches no network: it shows that page in
 * place of the browser, and back (right soft or clear) returns to the game.
 */
public final class MoreGames extends Canvas {
    private final Displayable game;

    private MoreGames(Displayable game) {
        this.game = game;
        setFullScreenMode(true);
    }

    public static void open(boolean fromMenu) {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new MoreGames(display.getCurrent()));
    }

    public static void draw(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        g.drawString("\u66f4\u591a\u6e38\u620f", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void paint(Graphics g) {
        draw(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -7 || keyCode == -8) {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(game);
        }
    }
}
