package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.ByteUtils;

/**
 * 
 * background: 认证响应数据
 * <p>
 * tag: UAFV1TLV_TAG_AUTHENTICATION_ASSERTION = 0x3E02
 * 
 **/
public class TAG_UAFV1_AUTH_ASSERTION {
	/**
	 * tag : UAFV1TLV_TAG_AUTHENTICATION_ASSERTION = 0x3E02
	 */
	public short cmd = 0x3E02;

	/**
	 * UAFV1TLV_TAG_UAFV1_SIGNED_DATA
	 */
	public TAG_UAFV1_SIGNED_DATA signedData;

	/**
	 * UAFV1TLV_TAG_SIGNATURE = 0x2E06
	 */
	public byte[] signature;

	/**
	 * UAFV1TLV_TAG_EXTENSION
	 */
	public TAG_EXTENSION extension;

	/**
	 * <h1>序列化</h1><br>
	 * <pre>
	 * 每个 TLV 对象的结构如下：
	 *     |-----------|----------|--------|
	 * 	  | LV_TAG_ID | LV_Length| Value  |
     *    |-----------|----------|--------|
     *    LV_TAG_ID 
     *    	  hex-length : 2
    		  内容为 TAG 中的对应的 ID
     *    LV_Length
     *    	  hex-length : 2
    		  Value 中所占的字节数
     *    Value
     *    	  大小不确定
     *       Value 的内容分为嵌套的 LV 对象和普通内容。
     *       若为嵌套的 LV 对象，则 Value 的内容为多个 LV 对象。
     *       若为普通内容，则 Value 的内容为相应的字串或数据，以字节的形式存储。
     * </pre>
	 */
	public byte[] serialize() {
		byte[] output = new byte[2048];
		int length = 0;
		ByteUtils.writeShort(output, length, cmd);
		length = length + 4;
		if (null != signedData) {
			byte[] temp = signedData.serialize();
			System.arraycopy(temp, 0, output, length, temp.length);
			length = length + temp.length;
		}
		if (ByteUtils.hasBytes(signature)) {
			ByteUtils.writeShort(output, length, 0x2E06);
			length = length + 2;
			int l = signature.length;
			ByteUtils.writeShort(output, length, l);
			length = length + 2;
			System.arraycopy(signature, 0, output, length, signature.length);
			length = length + l;
		}
		if (null != extension) {
			byte[] temp = extension.serialize();
			System.arraycopy(temp, 0, output, length, temp.length);
			length = length + temp.length;
		}
		ByteUtils.writeShort(output, 2, length - 4);
		byte[] out = new byte[length];
		System.arraycopy(output, 0, out, 0, out.length);
		return out;
	}
}
