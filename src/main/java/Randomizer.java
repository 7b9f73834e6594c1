/**
 * Chance rolls for Hero; they draw on the game's one random source in GameUtil.
 */
public final class Randomizer {
    public static boolean chance(int percent) {
        return GameUtil.chance(percent);
    }
}
