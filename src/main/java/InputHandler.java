/**
 * Key state as bits: 1 up, 2 down, 4 left, 8 right (arrows and 2/8/4/6), 128 key 5, 4096 select,
 * 1024 *, 2048 #, 8192 clear, 16384 left soft and 32768 right soft. 20608 is the accept mask and
 * 40960 the back mask. The canvas feeds press and release from its key events, and the game loop
 * calls poll once at the start of every tick.
 */
public final class InputHandler {
    /**
     * Raw key codes and their bits. Codes -101 to -108 stand for the canvas game actions UP,
     * LEFT, RIGHT, DOWN and FIRE (-100 - action), used for codes not listed.
     */
    private static final int[] codes = {50, -1, -101, 56, -2, -106, 52, -3, -102, 54, -4, -105, 53, -5, -108, 42, 35, -8,
            -6, -7};
    private static final int[] bits = {1, 1, 1, 2, 2, 2, 4, 4, 4, 8, 8, 8, 128, 4096, 4096, 1024, 2048, 8192, 16384, 32768};
    private static int held;
    /**
     * Presses since the last poll. poll moves them to latched, so a press released before the
     * tick still counts for that one tick.
     */
    private static int pending;
    private static int latched;
    private static int edge;
    /**
     * Held keys that clear swallowed; a key leaves this set when it is released or pressed again.
     */
    private static int consumed;

    public static int bitOf(int code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return bits[i];
            }
        }
        return 0;
    }

    public static synchronized void press(int bit) {
        held |= bit;
        pending |= bit;
        consumed &= ~bit;
    }

    public static synchronized void release(int bit) {
        held &= ~bit;
        consumed &= ~bit;
    }

    public static synchronized void poll() {
        latched = edge = pending;
        pending = 0;
    }

    /**
     * Level-triggered: true while any key of the mask is held, or was pressed since the last
     * poll, unless clear swallowed it.
     */
    public static synchronized boolean isPressed(int mask) {
        return ((latched | held) & ~consumed & mask) != 0;
    }

    /**
     * Swallows the current presses: held keys stay false until pressed again.
     */
    public static synchronized void clear() {
        consumed |= held | latched;
        latched = edge = 0;
    }

    /**
     * True once per press, in the tick after it.
     */
    public static synchronized boolean wasPressed(int mask) {
        boolean pressed = (edge & mask) != 0;
        edge &= ~mask;
        return pressed;
    }

    public static synchronized boolean isKeyHeld() {
        return held != 0;
    }

    public static synchronized void reset() {
        held = pending = latched = edge = consumed = 0;
    }
}
