/*
 * Decodes a PNG characteristics descriptor. A fixed 13-byte header holds width (4 bytes), height
 * (4 bytes) and five single-byte fields. Palette entries of 6 bytes follow, each holding 2-byte
 * red, green and blue values, read until the input ends.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.bean.authenticator.PaletteEntry;
import cn.com.dalrevex.fido.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * background: 特征(TAG_TC_DISPLAY_PNG_CHARACTERISTICS域部分)
 * <p>
 * tag: UAFV1TLV_TAG_TC_DISPLAY_PNG_CHARACTERISTICS
 * 
 **/
public class TAG_TC_DISPLAY_PNG_CHARACTERISTICS {
	/**
	 * tag : UAFV1TLV_TAG_TC_DISP_PNG_CHARACTERISTICS_DESCRIPTOR
	 * <p>
	 * hex-length: 13 PNG 文件的特征
	 */
	public int width; // uint32
	public int height; // uint32
	public byte bitDepth;
	public byte colorType;
	public byte compression;
	public byte filter;
	public byte interlace;

	/**
	 * tag : UAFV1TLV_TAG_TC_DISP_PNG_CHARACTERISTICS_DESCRIPTOR
	 * <p>
	 * hex-length: 可选 每一项由以下部分组成 2 个字节，红 2 个字节，绿 2 个字节，蓝
	 */
	public List<PaletteEntry> plte;

	public final void parse(byte[] input) {
		int length = input.length;
		int position = 0;
		// Fields are read in fixed order from offset 0; the header ends at offset 13, where
		// palette data begins.
		width = ByteUtils.readInt(input, 0, 4);
		position = position + 4;
		height = ByteUtils.readInt(input, position, position + 4);
		position = position + 4;
		bitDepth = input[position];
		position = position + 1;

		colorType = input[position];
		position = position + 1;

		compression = input[position];
		position = position + 1;

		filter = input[position];
		position = position + 1;

		interlace = input[position];
		position = position + 1;

		// The list is created only when null, so a second parse on the same object appends to the
		// existing entries.
		if (plte == null) {
			plte = new ArrayList<PaletteEntry>();
		}
		// Each pass consumes 6 bytes. For example, a 25-byte input has 13 header bytes and yields
		// two entries.
		while (position < length) {
			// Casting to short wraps any value above 32767 to a negative number.
			short r = (short) ByteUtils.readShort(input, position,
					position + 2);
			position = position + 2;
			short g = (short) ByteUtils.readShort(input, position,
					position + 2);
			position = position + 2;
			short b = (short) ByteUtils.readShort(input, position,
					position + 2);
			position = position + 2;
			PaletteEntry e = new PaletteEntry(r, g, b);
			plte.add(e);
		}
	}

}
