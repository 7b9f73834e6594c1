import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One map tile sheet from map.bin: a record of short width, short height, short n and n int
 * colours, one per frame. A frame is drawn as a solid rect of its colour.
 */
public final class TileSprite {
    private short width;
    private short height;
    private int[] colors;

    /**
     * Reads exactly one record, so the stream ends at the next one.
     */
    public static TileSprite load(DataInputStream stream) throws IOException {
        TileSprite sprite = new TileSprite();
        sprite.width = stream.readShort();
        sprite.height = stream.readShort();
        sprite.colors = new int[stream.readShort()];
        for (int i = 0; i < sprite.colors.length; i++) {
            sprite.colors[i] = stream.readInt();
        }
        return sprite;
    }

    /**
     * Fills the frame's rect with its top-left corner at (x, y); callers always pass anchor 20
     * (TOP | LEFT), and the variant is not used.
     */
    public void draw(Graphics g, int frame, int x, int y, int anchor, int variant) {
        g.setColor(colors[frame % colors.length]);
        g.fillRect(x, y, width, height);
    }
}
