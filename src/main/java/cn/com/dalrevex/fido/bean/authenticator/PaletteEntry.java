/*
 * One colour entry whose components are shorts, so values above 127 stay positive.
 */
package cn.com.dalrevex.fido.bean.authenticator;

/**
 * PNG 调色板项
 */
public class PaletteEntry {
    public short r;
    public short g;
    public short b;

    public PaletteEntry(short r, short g, short b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
