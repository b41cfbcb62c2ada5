/*
 * Decodes a basic surrogate attestation block that holds just a signature TLV at offset 0: tag
 * 0x2E06, a 2-byte length, then that many bytes.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.ByteUtils;

/**
 * 
 * background: “基本认证”下的备格式2：隐式批量证明(TAG_ATTESTATION_BASIC_SURROGATE域部分)
 * <p>
 * tag: UAFV1TLV_TAG_ATTESTATION_BASIC_SURROGATE
 * 
 **/
public class TAG_ATTESTATION_BASIC_SURROGATE {
	/**
	 * tag: UAFV1TLV_TAG_SIGNATURE = 0x2E06
	 * <p>
	 * hex-length: 2 进行验签的有效载荷
	 */
	public byte[] signature;

	public final void parse(byte[] input) {
		int tag = ByteUtils.readShort(input, 0, 2);
		// If the first tag differs, signature keeps its previous value.
		if (0x2E06 == tag) {
			int len = ByteUtils.readShort(input, 2, 4);
			signature = new byte[len];
			System.arraycopy(input, 4, signature, 0, signature.length);
		}
	}

}
