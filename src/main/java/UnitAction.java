/*
 * Plays one Animation sequence at a point that drifts by (dx, dy) on every update, repeating it
 * loops times. The hit and event queries read the frame just entered, so they hold only between
 * one update and the next.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A running effect animation, created by Actor.spawnEffect and advanced by its owner's
 * updateMotion. A frame's hit and event are pending for the one tick the frame is entered.
 */
public final class UnitAction
{
    private final Animation anim;
    private final int seq;
    private final short[] state = { 0, -1 };
    private int x, y, dx, dy, loops;
    private final boolean flip;
    private boolean pending, finished;

    UnitAction(Animation anim, int seq, int x, int y, int dx, int dy, boolean flip, int loops)
    {
        this.anim = anim;
        this.seq = seq;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.flip = flip;
        this.loops = loops;
        // A null animation starts finished, so no method ever touches it.
        finished = anim == null;
    }

    final void update()
    {
        pending = false;
        if (finished) {
            return;
        }
        x += dx;
        y += dy;
        int r = anim.step(seq, state, false);
        // A step result of 2 ends a pass: loops 3 restarts twice and finishes on the third end,
        // while 0 or 1 finish at once.
        if (r == 2) {
            if (--loops > 0) {
                state[0] = state[1] = 0;
                // Counting the restart as a frame entry lets the first frame's hit and event fire
                // again.
                r = 1;
            } else {
                finished = true;
            }
        }
        pending = r == 1;
    }

    final void draw(Graphics g, int ox, int oy)
    {
        if (!finished) {
            anim.draw(g, seq, state, x + ox, y + oy, flip);
        }
    }

    public final boolean isActive()
    {
        return !finished;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final boolean isHitFrame()
    {
        return pending && anim.frame(seq, state[0])[2] > 0;
    }

    public final int getEventCode()
    {
        return pending ? anim.frame(seq, state[0])[3] : 0;
    }
}
