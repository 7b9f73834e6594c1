import javax.microedition.lcdui.Graphics;

public final class PatrolEnemy extends Actor {

    private int mode;

    /**
     * Rows are indexed by props[3] (0..8) and columns by props[15] (0..3). Only row 1 uses frame
     * 1.
     */
    private static short[][] animFrames = {{0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    private int posX = 0;
    private int posY = 0;

    public PatrolEnemy(int mode) {
        this.mode = mode;
    }

    public final void initProperties() {
        this.stats = new short[23];
        // Every mode starts in state 0 whatever props[3] held.
        this.props[3] = 0;
        this.stats[21] = this.props[17];
        this.stats[13] = 10;  // 移动速度
        // Modes 0 and 2 track a separate drawn position, starting at the actor's own coordinates.
        // Mode 0 draws there and moves it.
        if (this.mode == 2 || this.mode == 0) {
            this.posX = this.props[8];
            this.posY = this.props[9];
        }
    }

    public final void applyFrame() {
        super.setFrame(animFrames[this.props[3]][this.props[15]]);
    }

    public final byte updateFrame() {
        if (checkDone(false)) {
            return 0;
        }
        // States 0 and 8 both run updateIdle. Any state without a case does nothing this tick.
        switch (this.props[3]) {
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
                updateAutoWalk();
                break;
            case 5:
                updateEnter();
                break;
            case 8:
                updateIdle();
                break;
            case 9:
                updateAttack();
                break;
            case 10:
                updateHurt();
                break;
            case 12:
                updateDying();
                break;
        }
        return 0;
    }

    public final void updateIdle() {
        // Mode 0 turns away from the hero: direction 0 when the hero is to the right, otherwise 1. Mode 1
        // starts moving when the hero is in range and is either in state 1 or a Hero. Mode 2 never
        // leaves idle.
        switch (this.mode) {
            case 0:
                if (playerInRange()) {
                    if (GameWorld.hero.props[8] > this.props[8]) {
                        setDirection((short) 0);
                    } else {
                        setDirection((short) 1);
                    }
                    setAction((short) 1);
                    this.props[4] = 100;
                    return;
                }
                return;
            case 1:
                Actor focusActor = GameWorld.hero;
                if (playerInRange()) {
                    if (focusActor.props[3] == 1) {
                        setAction((short) 1);
                        return;
                    } else if (focusActor instanceof Hero) {
                        setAction((short) 1);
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
                switch (this.props[15]) {
                    case 0:
                        // With stats[13]=10, x moves 10 per tick and y rises 10/2+1 = 6 per tick.
                        this.posX -= this.stats[13];
                        break;
                    case 1:
                        this.posX += this.stats[13];
                        break;
                }
                this.posY -= (this.stats[13] / 2) + 1;
                // The box is relative to props[8] and props[9], which this mode never changes.
                // Moving left, posX leaves after about 25 ticks (240/10); moving right, after
                // about 33 ticks.
                if (!GameUtil.pointInRect(this.posX, this.posY, this.props[8] - 240, this.props[9] - 320, this.props[8] + 320, this.props[9] + 320)) {
                    clearFlag(16);
                    setAction((short) 0);
                    return;
                }
                return;
            case 1:
                // On reaching the target, mode 1 goes to state 2 if the hero is still in range,
                // else back to idle.
                if (isAnimationDone()) {
                    if (!playerInRange()) {
                        setAction((short) 0);
                        return;
                    } else {
                        setAction((short) 2);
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
                    setAction((short) 0);
                    return;
                } else {
                    setAction((short) 2);
                    return;
                }
            default:
                return;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.mode == 0) {
            // The drawn position keeps the same screen offset as props[8] and props[9]. For
            // example, posX 30 left of props[8] draws 30 pixels left of x.
            super.draw(g, this.posX - (this.props[8] - x), this.posY - (this.props[9] - y));
        } else {
            super.draw(g, x, y);
        }
    }

    private boolean playerInRange() {
        // The hero's point is tested against the rectangle in props[10] to props[13]. The shared
        // gcoll_rect buffer is overwritten on every call.
        gcoll_rect[0] = this.props[10];
        gcoll_rect[1] = this.props[11];
        gcoll_rect[2] = this.props[12];
        gcoll_rect[3] = this.props[13];
        return GameUtil.pointInRect(GameWorld.hero.props[8], GameWorld.hero.props[9], gcoll_rect[0], gcoll_rect[1], gcoll_rect[2], gcoll_rect[3]);
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final void setLevel(int level, boolean recalcBase) {
    }
    
}
