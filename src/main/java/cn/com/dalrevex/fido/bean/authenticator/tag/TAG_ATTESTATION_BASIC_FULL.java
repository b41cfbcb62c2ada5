/*
 * Decodes a basic full attestation block: an optional signature TLV (tag 0x2E06, 2-byte length,
 * bytes) at offset 0, then any run of certificate TLVs (tag 0x2E05), each read as a string and
 * appended in order.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * background: “基本认证”下的备格式1：直接证明验证(TAG_ATTESTATION_BASIC_FULL域部分)
 * <p>
 * tag: UAFV1TLV_TAG_ATTESTATION_BASIC_FULL
 * 
 **/
public class TAG_ATTESTATION_BASIC_FULL {
	/**
	 * tag: UAFV1TLV_TAG_SIGNATURE = 0x2E06
	 * <p>
	 * hex-length: 2 进行验签的有效载荷
	 */
	public byte[] signature;

	/**
	 * tag : UAFV1TLV_TAG_ATTESTATION_CERT = 0x2E05
	 * <p>
	 * hex-length: 可变 若有多个，则为证书链
	 */
	public List<String> certificate;

	public final void parse(byte[] input) {
		int position = 0;
		int tag = ByteUtils.readShort(input, 0, 2);
		if (0x2E06 == tag) {
			int len = ByteUtils.readShort(input, 2, 4);
			signature = new byte[len];
			System.arraycopy(input, 4, signature, 0, signature.length);
			// The certificate scan starts after the 4 header bytes plus the signature. For
			// example, a 64-byte signature puts it at offset 68. Without a signature it starts at
			// 0.
			position = 4 + len;
		}
		// The list is replaced on each call, so certificates from an earlier parse are dropped.
		certificate = new ArrayList<String>();
		tag = ByteUtils.readShort(input, position, position + 2);
		while (0x2E05 == tag) {
			position = position + 2;
			int len = ByteUtils.readShort(input, position, position + 2);
			position = position + 2;
			certificate.add(ByteUtils.readString(input, position, position + len));
			position = position + len;
			tag = ByteUtils.readShort(input, position, position + 2);
		}
	}

}
