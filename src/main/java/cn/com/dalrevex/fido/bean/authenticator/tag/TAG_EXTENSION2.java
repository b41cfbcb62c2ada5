package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.ByteUtils;

/**
 * 
 * background: 扩展数据(TAG_EXTENSION域部分)
 * <p>
 * tag: TAG_EXTENSION2 = 0x3E12
 * 
 **/
public class TAG_EXTENSION2 {
	/**
	 * tag : TAG_EXTENSION2 = 0x3E12
	 */
	public short cmd = 0x3E12;

	/**
	 * tag : UAFV1TLV_TAG_EXTENSION_ID = 0x2E13
	 * <p>
	 * hex-length: 可变 扩展 ID
	 */
	public String id;

	/**
	 * tag : UAFV1TLV_TAG_EXTENSION_DATA = 0x2E14
	 * <p>
	 * hex-length: 可变 扩展内容
	 */
	public String data;

	public final void parse(byte[] input) {
		int position = 0;
		int tag = ByteUtils.readShort(input, 0, 2);
		if (0x2E13 == tag) {
			int len = ByteUtils.readShort(input, 2, 4);
			position = 4 + len;
			id = ByteUtils.readString(input, 4, position);
		}
		tag = ByteUtils.readShort(input, position, position + 2);
		if (0x2E14 == tag) {
			position = position + 2;
			int len = ByteUtils.readShort(input, position, position + 2);
			position = position + 2;
			data = ByteUtils.readString(input, position, position + len);
		}
	}

}
