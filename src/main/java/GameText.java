/**
 * Fixed game texts.
 */
public final class GameText {
    /**
     * The five equipment slots 0 to 4, named as the item page's categories name them: weapon,
     * armour, shoes, headgear and ring.
     */
    public static final String[] slotNames = {"\u6b66\u5668", "\u9632\u5177", "\u978b\u5b50", "\u5934\u51a0", "\u6212\u6307"};
}
