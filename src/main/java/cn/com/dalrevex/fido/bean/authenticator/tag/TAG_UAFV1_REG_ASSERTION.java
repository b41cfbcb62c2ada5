/*
 * Serializes a registration assertion under 0x3E01: the KRD items first, then an optional full
 * attestation, an optional surrogate attestation, an optional extension and an optional second
 * extension, in that fixed order; any part whose field is null is left out. uafv1Krd must be set
 * because it is serialized unconditionally.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import android.util.Base64;

import cn.com.dalrevex.fido.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 
 * background: 注册响应数据
 * <p>
 * tag: UAFV1TLV_TAG_UAFV1_REG_ASSERTION = 0x3E01
 * 
 **/
public class TAG_UAFV1_REG_ASSERTION {
	public short cmd = 0x3E01;
	public TAG_UAFV1_KRD uafv1Krd;
	/** UAFV1TLV_TAG_ATTESTATION_BASIC_FULL = 0x3E07：签名 0x2E06 + 证书 0x2E05(DER) */
	public TAG_ATTESTATION_BASIC_FULL attestationBasicFull;
	/** UAFV1TLV_TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08：签名 0x2E06 */
	public TAG_ATTESTATION_BASIC_SURROGATE attestationBasicSurrogate;
	public TAG_EXTENSION extension;
	public TAG_EXTENSION2 extension2;

	public byte[] serialize() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] krd = uafv1Krd.serialize();
		out.write(krd, 0, krd.length);
		if (attestationBasicFull != null) {
			ByteArrayOutputStream att = new ByteArrayOutputStream();
			ByteUtils.writeTlv(att, 0x2E06, attestationBasicFull.signature);
			// Each Base64 certificate is decoded and written as its own 0x2E05 item after the
			// signature; a null list leaves only the signature.
			if (attestationBasicFull.certificate != null) {
				for (String cert : attestationBasicFull.certificate) {
					ByteUtils.writeTlv(att, 0x2E05, Base64.decode(cert, Base64.DEFAULT));
				}
			}
			ByteUtils.writeTlv(out, 0x3E07, att.toByteArray());
		}
		if (attestationBasicSurrogate != null) {
			ByteArrayOutputStream att = new ByteArrayOutputStream();
			ByteUtils.writeTlv(att, 0x2E06, attestationBasicSurrogate.signature);
			ByteUtils.writeTlv(out, 0x3E08, att.toByteArray());
		}
		if (extension != null) {
			byte[] ext = extension.serialize();
			out.write(ext, 0, ext.length);
		}
		if (extension2 != null) {
			// extension2 is built here from id under 0x2E13 and data under 0x2E14, wrapped with
			// its own cmd tag, so both id and data must be non-null.
			ByteArrayOutputStream ext = new ByteArrayOutputStream();
			ByteUtils.writeTlv(ext, 0x2E13, extension2.id.getBytes(StandardCharsets.UTF_8));
			ByteUtils.writeTlv(ext, 0x2E14, extension2.data.getBytes(StandardCharsets.UTF_8));
			ByteUtils.writeTlv(out, extension2.cmd, ext.toByteArray());
		}
		return ByteUtils.wrap(cmd, out);
	}
}
