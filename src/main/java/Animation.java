import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animation set: sequences of frames, each frame {duration, value, hit, event, x, y, w, h}.
 * A frame is drawn as its solid rect (x, y relative to the feet point) in the set's colour.
 */
public final class Animation
{
    static final short[] NONE = new short[8];

    private int rgb;
    private short[][][] seqs;

    public static Animation load(DataInputStream in) throws IOException
    {
        Animation a = new Animation();
        a.rgb = in.readInt();
        a.seqs = new short[in.readShort()][][];
        for (int i = 0; i < a.seqs.length; i++) {
            short[][] f = a.seqs[i] = new short[in.readShort()][8];
            for (int j = 0; j < f.length; j++) {
                for (int k = 0; k < 8; k++) {
                    f[j][k] = in.readShort();
                }
            }
        }
        return a;
    }

    final short[] frame(int seq, int f)
    {
        return seq >= 0 && seq < seqs.length && f >= 0 && f < seqs[seq].length ? seqs[seq][f] : NONE;
    }

    public final int getFrameValue(int seq, int frame)
    {
        return frame(seq, frame)[1];
    }

    /**
     * Advances state {frame, tick} by one tick. Returns 1 when a frame is entered, 2 when the
     * last frame has run its duration (state held there unless wrap), else 0.
     */
    final int step(int seq, short[] s, boolean wrap)
    {
        if (++s[1] < frame(seq, s[0])[0]) {
            return s[1] == 0 ? 1 : 0;
        }
        if (s[0] + 1 < (seq >= 0 && seq < seqs.length ? seqs[seq].length : 0)) {
            s[0]++;
        } else if (wrap) {
            s[0] = 0;
        } else {
            return 2;
        }
        s[1] = 0;
        return 1;
    }

    public final void draw(Graphics g, int seq, short[] state, int x, int y, boolean flip)
    {
        short[] f = frame(seq, state[0]);
        g.setColor(rgb);
        g.fillRect(flip ? x - f[4] - f[6] : x + f[4], y + f[5], f[6], f[7]);
    }
}
