/*
 * Modifiable holder for one screen's parameters: width and height as ints, other fields as bytes.
 */
package cn.com.dalrevex.fidopattern.keyparams;

/**
 * 屏幕参数
 * 
 */
public final class KeyParams {
	public byte colorDepth;
	public byte channels;
	public byte reserved1;
	public byte reserved2;
	public int width;
	public int height;
	public byte reserved3;
}
