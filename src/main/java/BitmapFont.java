/*
 * Loads a glyph table from the /font.bin resource into static arrays and draws strings with it by
 * rasterizing each character's bits into an ARGB buffer that is drawn as an image. load must run
 * before measureWidth or drawString, since both read glyphHeight and drawString also reads
 * charCodes and glyphData. drawString measures the string, shifts the origin for the anchor, finds
 * each glyph by binary search over the sorted codes, sets foreground pixels left to right, then
 * hands the buffer to drawPixels. The working buffer, colours and lengths are static fields
 * overwritten on every call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 静态位图字体数据
public final class BitmapFont {
    // 字体高度；ASCII 字符宽度为字高的一半，其他字符宽度等于字高
    public static byte glyphHeight;
    /**
     * Bytes per glyph row, rounded up to whole bytes: height 12 gives ((12-1)>>3)+1 = 2.
     */
    private static byte glyphStride;

    // 字符代码表（有序）
    private static short[] charCodes;
    /**
     * All glyph bitmaps back to back, glyphHeight*glyphStride bytes each, in the same order as
     * charCodes.
     */
    private static byte[] glyphData;        
    private static String fontPath = "/font.bin";                    // 字库文件路径

    private static int[] pixels;            // 像素缓冲
    private static int fgColor;             // 前景色
    private static int bgColor;             // 背景色
    
    private static int textLength;            // 输入字符串长度值
    private static int textWidth;            // 字符串的像素宽度
    
    private static final int[] PALETTE = {
        -4456704, -5570799, -6684894, -7798989, -8913084, -10027179,
        -11141274, -12255369, -13369464, -14483559, -15597654, -16711749
    };
    
    // 载入字库
    public static void load() {
        short glyphcount;
        int i;

        DataInputStream dis = new DataInputStream(BitmapFont.class.getResourceAsStream(fontPath));
        try {
            // height
            glyphHeight = dis.readByte();
            // stride
            glyphStride = (byte)(((glyphHeight - 1) >> 3) + 1);
            
            // charcodes
            glyphcount = dis.readShort();
            // Codes are stored in the order read, so the file must list them in ascending order
            // for findGlyph's binary search.
            charCodes = new short[glyphcount];
            for (i = 0; i < glyphcount; i++) {
                charCodes[i] = dis.readShort();
            }

            // glyphs
            glyphData = new byte[glyphcount * (glyphHeight * glyphStride)];
            for (i = 0; i < glyphcount; i++) {
                dis.readFully(glyphData, i * glyphHeight * glyphStride, glyphHeight * glyphStride);
            }

            dis.close();
        } catch (Exception e) {
            // On a read failure only a message is printed; fields keep whatever was assigned
            // before the failure.
            System.out.println("字库初始化失败！");
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }
    
    public final static short measureWidth(String str)
    {
        short wd = 0;
        // Half width for codes below 0x7F, full width otherwise: with height 16, "A中" gives 8 + 16
        // = 24.
        for (int i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) < 0x7F) {
                wd += glyphHeight >> 1;
            } else {
                wd += glyphHeight;
            }
        }
        return wd;
    }
    
    //### FUNCTION ### 绘制字符串
    protected final static void drawString(Graphics g, String str, int x, int y, int anchor, int fgcolor, int bgcolor, byte transparency) {
        int i, j, k, glyph;
        
        textLength = str.length();
        if (textLength == 0) return;

        textWidth = measureWidth(str);
        //显示字符串
        //需要先根据不同的anchor决定文字开始坐标
        x -= ((anchor & Graphics.HCENTER) != 0) ? (textWidth >> 1) : 
              ( ((anchor & Graphics.RIGHT) != 0) ? textWidth : 0 );

        y -= ((anchor & Graphics.VCENTER) != 0) ? (glyphHeight >> 1) : 
             (((anchor & Graphics.BOTTOM) != 0)? glyphHeight  : 
             (((anchor & Graphics.BASELINE) != 0)? (glyphHeight >> 1) : 0 ) );
        //生成像素缓冲
        pixels = null;
        // A fresh buffer is made each call. Untouched entries stay 0, which the RGB image with alpha
        // processing draws fully transparent.
        pixels = new int[textWidth * glyphHeight];
        fgColor = toOpaque(fgcolor);     //前景色
        bgColor = toOpaque(-1);    //背景色
        //像素缓冲区设置像素值
        j = 0;
        for (i = 0; i < textLength; i++) {
            k = str.charAt(i);
            // A character missing from the table still gets the index findGlyph ends on, so some
            // glyph is drawn for it.
            glyph = findGlyph((short)k);
            k = str.charAt(i);
            //第i个字符实际的像素宽度
            int wd =(k < 0x7F)? (glyphHeight >> 1) : glyphHeight;
            for(int r = glyphHeight - 1; r >= 0 ; r--) {
                for (int c = wd - 1; c >= 0; c--) {
                    // A glyph starts at glyph*glyphHeight*glyphStride bytes. Column bits run from the
                    // high bit.
                    k = glyph * glyphHeight * glyphStride + r * glyphStride + (c >> 3);
                    if ((glyphData[k] & (0x80 >> (c & 7))) != 0 ) {
                        //修改像素数据
                        pixels[j + c + r * textWidth] = fgColor;
                    }
                }
            }

            // j is the x offset of the next character inside each buffer row.
            j += wd;
        }


        //最终绘制
        drawPixels(g, pixels, 0, textWidth, x, y, textWidth, glyphHeight);
    }
    
    
    //### FUNCTION ### 查找字符代码对应的像素数据索引
    private final static int findGlyph(short chrcode) {
        int i = 0;
        int j = (charCodes.length) - 1;
        int k = -1;
        while (i <= j) {
            k = (i + j) >> 1;
            if (charCodes[k] == chrcode) {
                return k;
            } else
            if (charCodes[k] > chrcode) {
                j = k - 1;
            } else if (charCodes[k] < chrcode) {
                i = k + 1;
            }
        }
        // On a miss this is the last midpoint probed, or -1 when charCodes is empty.
        return k;
    }
    
    
    //### FUNCTION ### 绘制像素缓冲区
    private final static void drawPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        // Drawn through an RGB image: the emulator's drawRGB ignores the clip, translation and alpha.
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    //### FUNCTION ### 没有 alpha 值的颜色补为不透明
    private final static int toOpaque(int rgb) {
        // Only colours whose alpha byte is zero are forced opaque: 0x00FF0000 becomes 0xFFFF0000,
        // while -1 passes through unchanged.
        return ((rgb & 0xFF000000) == 0) ? (0xFF000000 | rgb) : rgb;
    }
    
}
