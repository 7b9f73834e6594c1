/**
 * Wandering actor: idle ticks first count down cooldown, then, when GameUtil.chance(3) succeeds,
 * pick a direction and switch to action 1. Move ticks call tryMove and, while still inside the box
 * around homeX and homeY, may return to idle with a 30-tick cooldown; otherwise they turn via
 * nextDirection. Mode 1 only switches to attackFrames. Mode 2 also sets persistent, which never
 * starts moves from idle and ends a move once its animation finishes. Both frame tables are
 * indexed by props[3] in 0..4 and props[15] in 0..3.
 */
public final class WanderEnemy extends Actor {

    private boolean aggressive = false;

    private static final short[][] idleFrames = {{0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}};
    private static final short[][] attackFrames = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}};

    private int cooldown;
    private boolean persistent = false;

    public WanderEnemy() {
    }

    public WanderEnemy(int mode) {
        if (mode == 1) {
            aggressive = true;
        }
        if (mode == 2) {
            aggressive = true;
            persistent = true;
        }
    }

    public final void initProperties() {
        stats = new short[25];
        stats[21] = props[16];
        stats[13] = 6;
        stats[22] = 0;
        stats[23] = 0;
        stats[24] = 0;
        if (stats[13] < 0) {
            stats[13] = 4;
        }
        setAction((short) 0);
    }

    public final void applyFrame() {
        if (aggressive) {
            super.setFrame(attackFrames[props[3]][props[15]]);
        } else {
            super.setFrame(idleFrames[props[3]][props[15]]);
        }
    }

    public final byte updateFrame() {
        if (checkDone(false)) {
            return 0;
        }
        // Non-persistent instances only run the base update while engaged, and otherwise report 0
        // without it.
        if (persistent || this.engaged) {
            super.updateFrame();
            return this.result;
        }
        return 0;
    }

    public final void updateAction() {
    }

    public final void updateIdle() {
        if (this.cooldown > 0) {
            this.cooldown--;
            return;
        }
        if (this.persistent) {
            return;
        }
        if (GameUtil.chance(3)) {
            int direction;
            // A zero-width range allows only directions 2 or 3, and a zero-height range allows
            // only 0 or 1. initProperties zeroes both, so all four directions are possible.
            if (stats[23] == 0 && stats[24] != 0) {
                direction = GameUtil.chance(50) ? 3 : 2;
            } else if (stats[24] == 0 && stats[23] != 0) {
                direction = GameUtil.chance(50) ? 0 : 1;
            } else {
                direction = GameUtil.random(4);
            }
            setDirection((short) direction);
            setAction((short) 1);
        }
    }

    public final void updateMove() {
        boolean moved = tryMove(this.props[15], 0, 0);
        if (persistent) {
            if (isAnimationDone()) {
                setAction((short) 0);
            }
            return;
        }
        // 仍在以 (homeX, homeY) 为中心的活动范围内
        if (GameUtil.pointInRect(this.props[8], this.props[9], this.homeX - stats[23] / 2, this.homeY - stats[24] / 2, this.homeX + stats[23] / 2, this.homeY + stats[24] / 2) && moved) {
            // Still inside the box after a successful step: the box spans homeX ± stats[23]/2, so
            // stats[23] 40 and homeX 100 give x from 80 to 120.
            if (isAnimationDone() && GameUtil.chance(20)) {
                this.cooldown = 30;
                setAction((short) 0);
                return;
            }
            return;
        }
        // A blocked step or leaving the box keeps action 1 but turns to a new direction.
        setDirection((short) nextDirection());
    }

    public final void updateAutoWalk() {
        followPath();
    }

    public final byte[][] getFrames() {
        return new byte[][]{Actor.defaultFrames, new byte[0]};
    }

    public final void setLevel(int level, boolean recalcBase) {
    }
    
}
