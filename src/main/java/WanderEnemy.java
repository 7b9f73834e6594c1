public final class WanderEnemy extends Actor {

    private boolean aggressive = false;

    /**
     * Both tables are 5 by 4 like IdleState's. attackFrames uses frames 3 to 5 in rows 1 and 4.
     */
    private static final short[][] idleFrames = {{0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}};
    private static final short[][] attackFrames = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}};

    private int cooldown;
    private boolean persistent = false;

    public WanderEnemy() {
    }

    /**
     * 1 sets aggressive only, 2 sets aggressive and persistent, and any other value leaves both
     * false.
     */
    public WanderEnemy(int param) {
        if (param == 1) {
            aggressive = true;
        }
        if (param == 2) {
            aggressive = true;
            persistent = true;
        }
    }

    public final void initState() {
        props = new short[25];
        props[21] = attrs[16];
        attrs[15] = attrs[15];
        props[13] = 6;
        props[22] = 0;
        props[23] = 0;
        props[24] = 0;
        if (props[13] < 0) {
            props[13] = 4;
        }
        setState((short) 0);
    }

    public final void applyFrame() {
        if (aggressive) {
            super.setFrame(attackFrames[attrs[3]][attrs[15]]);
        } else {
            super.setFrame(idleFrames[attrs[3]][attrs[15]]);
        }
    }

    public final byte tick() {
        if (checkDone(false)) {
            return 0;
        }
        // Only persistent or engaged actors run the base tick and report its result. Others return
        // 0 every frame.
        if (persistent || this.engaged) {
            super.tick();
            return this.resultCode;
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
            // only 0 or 1. initState zeroes both, so all four directions are possible.
            if (props[23] == 0 && props[24] != 0) {
                direction = GameUtil.chance(50) ? 3 : 2;
            } else if (props[24] == 0 && props[23] != 0) {
                direction = GameUtil.chance(50) ? 0 : 1;
            } else {
                direction = GameUtil.randomInt(4);
            }
            setAction((short) direction);
            setState((short) 1);
        }
    }

    public final void updateMove() {
        boolean moved = moveBy(this.attrs[15], 0, 0);
        if (persistent) {
            if (isAtTarget()) {
                setState((short) 0);
            }
            return;
        }
        // 仍在以 (homeX, homeY) 为中心的活动范围内
        if (GameUtil.pointInRect(this.attrs[8], this.attrs[9], this.homeX - props[23] / 2, this.homeY - props[24] / 2, this.homeX + props[23] / 2, this.homeY + props[24] / 2) && moved) {
            if (isAtTarget() && GameUtil.chance(20)) {
                // updateIdle counts this down one per tick before it may roll a new wander.
                this.cooldown = 30;
                setState((short) 0);
                return;
            }
            return;
        }
        // Leaving the range or being blocked picks a new direction and keeps the state at 1.
        setAction((short) chooseDirection());
    }

    public final void onTouch() {
        finishStep();
    }

    public final byte[][] getDefaults() {
        return new byte[][]{Actor.DEFAULT_DATA, new byte[0]};
    }

    public final void onEvent(int event, boolean fromServer) {
    }
    
}
