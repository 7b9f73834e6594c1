public final class IdleState extends Actor {

    /**
     * Rows are indexed by attrs[3] and columns by attrs[15], so those must stay in 0..4 and 0..3.
     * Every entry is frame 0.
     */
    private static final short[][] frameTable = {
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };

    public final void initState() {
        props = new short[23];
        props[21] = attrs[16];
        attrs[15] = attrs[15];
        setState((short)0);
    }

    public final void applyFrame() {
        super.setFrame(frameTable[attrs[3]][attrs[15]]);
    }

    public final byte tick() {
        if (checkDone(false)) {
            return 0;
        }
        return 0;
    }

    public final void onEvent(int event, boolean fromServer) {
    }

    public final byte[][] getDefaults() {
        return new byte[][]{Actor.DEFAULT_DATA, new byte[0]};
    }
    
}
