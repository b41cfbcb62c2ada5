// Stand-in for jarlen photoedit's DrawAttribute: the pen kinds.
package cn.jarlen.photoedit.scrawl;

public class DrawAttribute {
    public enum DrawStatus {
        PEN_WATER
    }
}
