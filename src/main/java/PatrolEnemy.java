import javax.microedition.lcdui.Graphics;

public final class PatrolEnemy extends Actor {

    private int mode;

    /**
     * Rows are indexed by attrs[3] (0..8) and columns by attrs[15] (0..3). Only row 1 uses frame
     * 1.
     */
    private static short[][] animFrames = {{0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    private int posX = 0;
    private int posY = 0;

    public PatrolEnemy(int modeParam) {
        this.mode = modeParam;
    }

    public final void initState() {
        this.props = new short[23];
        // Every mode starts in state 0 whatever attrs[3] held.
        this.attrs[3] = 0;
        this.attrs[15] = this.attrs[15];
        this.props[21] = this.attrs[17];
        this.props[13] = 10;  // 移动速度
        // Modes 0 and 2 track a separate drawn position, starting at the actor's own coordinates.
        // Mode 0 draws there and moves it.
        if (this.mode == 2 || this.mode == 0) {
            this.posX = this.attrs[8];
            this.posY = this.attrs[9];
        }
    }

    public final void applyFrame() {
        short[] fa = animFrames[this.attrs[3]];
        int frameIndex = this.attrs[15];
        super.setFrame(fa[frameIndex]);
    }

    public final byte tick() {
        if (checkDone(false)) {
            return (byte) 0;
        }
        // States 0 and 8 both run updateIdle. Any state without a case does nothing this tick.
        switch (this.attrs[3]) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateMove();
                break;
            case 2:
                updateAction();
                break;
            case 4:
                onTouch();
                break;
            case 5:
                tryAttack();
                break;
            case 8:
                updateIdle();
                break;
            case 9:
                slam();
                break;
            case 10:
                pound();
                break;
            case 12:
                summon();
                break;
        }
        return (byte) 0;
    }

    public final void updateIdle() {
        // Mode 0 faces the hero: action 0 when the hero is to the right, otherwise 1. Mode 1
        // starts moving when the hero is in range and is either in state 1 or a Hero. Mode 2 never
        // leaves idle.
        switch (this.mode) {
            case 0:
                if (playerInRange()) {
                    if (GameWorld.hero.attrs[8] > this.attrs[8]) {
                        setAction((short) 0);
                    } else {
                        setAction((short) 1);
                    }
                    setState((short) 1);
                    this.attrs[4] = 100;
                    return;
                }
                return;
            case 1:
                Actor focusActor = GameWorld.hero;
                if (playerInRange()) {
                    if (focusActor.attrs[3] == 1) {
                        setState((short) 1);
                        return;
                    } else if (focusActor instanceof Hero) {
                        setState((short) 1);
                        return;
                    }
                    return;
                }
                return;
            case 2:
            default:
                return;
        }
    }

    public final void updateMove() {
        switch (this.mode) {
            case 0:
                switch (this.attrs[15]) {
                    case 0:
                        // With props[13]=10, x moves 10 per tick and y rises 10/2+1 = 6 per tick.
                        this.posX -= this.props[13];
                        break;
                    case 1:
                        this.posX += this.props[13];
                        break;
                }
                this.posY -= (this.props[13] / 2) + 1;
                // The box is relative to attrs[8] and attrs[9], which this mode never changes.
                // Moving left, posX leaves after about 25 ticks (240/10); moving right, after
                // about 33 ticks.
                if (!GameUtil.pointInRect(this.posX, this.posY, this.attrs[8] - 240, this.attrs[9] - 320, this.attrs[8] + 320, this.attrs[9] + 320)) {
                    turnAround(16);
                    setState((short) 0);
                    return;
                }
                return;
            case 1:
                // On reaching the target, mode 1 goes to state 2 if the hero is still in range,
                // else back to idle.
                if (isAtTarget()) {
                    if (!playerInRange()) {
                        setState((short) 0);
                        return;
                    } else {
                        setState((short) 2);
                        return;
                    }
                }
                return;
            case 2:
            default:
                return;
        }
    }

    public final void updateAction() {
        switch (this.mode) {
            case 1:
                // Mode 1 stays in state 2 only while the hero remains in range.
                if (!playerInRange()) {
                    setState((short) 0);
                    return;
                } else {
                    setState((short) 2);
                    return;
                }
            default:
                return;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.mode == 0) {
            // The drawn position keeps the same screen offset as attrs[8] and attrs[9]. For
            // example, posX 30 left of attrs[8] draws 30 pixels left of x.
            super.draw(g, this.posX - (this.attrs[8] - x), this.posY - (this.attrs[9] - y));
        } else {
            super.draw(g, x, y);
        }
    }

    private boolean playerInRange() {
        // The hero's point is tested against the rectangle in attrs[10] to attrs[13]. The shared
        // gcoll_rect buffer is overwritten on every call.
        gcoll_rect[0] = this.attrs[10];
        gcoll_rect[1] = this.attrs[11];
        gcoll_rect[2] = this.attrs[12];
        gcoll_rect[3] = this.attrs[13];
        return GameUtil.pointInRect(GameWorld.hero.attrs[8], GameWorld.hero.attrs[9], gcoll_rect[0], gcoll_rect[1], gcoll_rect[2], gcoll_rect[3]);
    }

    public final byte[][] getDefaults() {
        return null;
    }

    public final void onEvent(int event, boolean fromServer) {
    }
    
}
