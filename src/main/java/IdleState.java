public final class IdleState extends Actor {

    /**
     * Rows are indexed by props[3] and columns by props[15], so those must stay in 0..4 and 0..3.
     * Every entry is frame 0.
     */
    private static final short[][] frameTable = {
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };

    public final void initProperties() {
        stats = new short[23];
        stats[21] = props[16];
        setAction((short)0);
    }

    public final void applyFrame() {
        super.setFrame(frameTable[props[3]][props[15]]);
    }

    public final byte updateFrame() {
        if (checkDone(false)) {
            return 0;
        }
        return 0;
    }

    public final void setLevel(int level, boolean recalcBase) {
    }

    public final byte[][] getFrames() {
        return new byte[][]{Actor.defaultFrames, new byte[0]};
    }
    
}
