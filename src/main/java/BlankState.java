public final class BlankState extends Actor {

    public final void initState() {
    }

    public final void applyFrame() {
    }

    public final byte[][] getDefaults() {
        return null;
    }

    /**
     * Only checkDone runs, and the tick always returns 0.
     */
    public final byte tick() {
        checkDone(false);
        return (byte) 0;
    }

    public final void onEvent(int event, boolean fromServer) {
    }
    
}
