/**
 * Inert actor: every hook is empty, getFrames returns null, and updateFrame only runs
 * checkDone(false) before returning 0.
 */
public final class BlankState extends Actor {

    public final void initProperties() {
    }

    public final void applyFrame() {
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final byte updateFrame() {
        checkDone(false);
        return 0;
    }

    public final void setLevel(int level, boolean recalcBase) {
    }
    
}
