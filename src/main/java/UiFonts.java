import javax.microedition.lcdui.Font;

public final class UiFonts {
    // 三种字号的字体
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The normal and large fonts are bold. The plain small font is the one used for popupPadding
     * and textBaselineOffset.
     */
    public static final Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    // 屏幕区域
    public static final int[] screenRect = {
        0,
        0,
        0,
        240,
        320
    };
    
    // “宽”字的像素宽度
    public static final int popupPadding = smallFont.stringWidth("\u5bbd");
    
    // 小号字体的基线位置
    private static final int baseline = smallFont.getBaselinePosition();
    // 基线位置减 7 像素
    public static final int textBaselineOffset = baseline - 7;

    static {
        String[] instructions = {
            "主菜单操作：",
            "方向键：移动选项",
            "左软键：确定",
            "右软键：返回",
            "游戏操作：",
            "2,4,6,8键及方向键：",
            "四方向移动",
            "5键：攻击和对话",
            "左软键：游戏菜单"
        };

        // 预先查询字体的高度和汉字宽度
        normalFont.getHeight();
        // Return values are discarded. These calls only touch the fonts once, during class
        // initialization.
        normalFont.stringWidth("\u5bbd");
        largeFont.getHeight();
        largeFont.stringWidth("\u5bbd");
    }
    
}
