/*
 * Builds the signed-data block of a UAF authentication assertion: serialize() writes each field as
 * a tag-length-value entry into one stream in a fixed order, then wraps that stream under the tag
 * held in cmd. The byte order matters because SigFingerNActivity.sign signs exactly these bytes.
 * aaid must be non-null, since getBytes is called on it, while tcHash and uvi each get their own
 * null handling.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 
 * background: 认证签名数据
 * <p>
 * tag: UAFV1TLV_TAG_UAFV1_SIGNED_DATA = 0x3E04
 * 
 **/
public class TAG_UAFV1_SIGNED_DATA {
	public short cmd = 0x3E04;
	/** UAFV1TLV_TAG_AAID = 0x2E0B */
	public String aaid;
	/** UAFV1TLV_TAG_ASSERTION_INFO = 0x2E0E：版本(2) + 认证模式(1) + 签名算法(2) */
	public int authenticatorVersion;
	public int authenticationMode;
	public int signatureAlgAndEncoding;
	/** UAFV1TLV_TAG_AUTHENTICATOR_NONCE = 0x2E0F */
	public byte[] authnrNonce;
	/** UAFV1TLV_TAG_FINAL_CHALLENGE_HASH = 0x2E0A */
	public byte[] finalChallenge;
	/** UAFV1TLV_TAG_TRANSACTION_CONTENT_HASH = 0x2E10，认证模式 1 时为空 */
	public byte[] tcHash;
	/** UAFV1TLV_TAG_KEYID = 0x2E09 */
	public byte[] keyID;
	/** UAFV1TLV_TAG_COUNTERS = 0x2E0D */
	public int signCounter;
	/** 扩展 fido.uaf.uvi (0x3E12) */
	public byte[] uvi;

	public byte[] serialize() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteUtils.writeTlv(out, 0x2E0B, aaid.getBytes(StandardCharsets.US_ASCII));
		// The assertion-info value is built in its own stream so it can be written as one 5-byte
		// entry: two bytes of version, one of mode, two of algorithm.
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write(ByteUtils.le(authenticatorVersion, 2), 0, 2);
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a mode above 255 would be
		// truncated.
		info.write(authenticationMode);
		info.write(ByteUtils.le(signatureAlgAndEncoding, 2), 0, 2);
		ByteUtils.writeTlv(out, 0x2E0E, info.toByteArray());
		ByteUtils.writeTlv(out, 0x2E0F, authnrNonce);
		ByteUtils.writeTlv(out, 0x2E0A, finalChallenge);
		// A null tcHash still produces a 0x2E10 entry with an empty value, so the entry appears in
		// both mode 1 and mode 2.
		ByteUtils.writeTlv(out, 0x2E10, tcHash != null ? tcHash : new byte[0]);
		ByteUtils.writeTlv(out, 0x2E09, keyID);
		ByteUtils.writeTlv(out, 0x2E0D, ByteUtils.le(signCounter, 4));
		writeUvi(out, uvi);
		return ByteUtils.wrap(cmd, out);
	}

	static void writeUvi(ByteArrayOutputStream out, byte[] uvi) {
		// Unlike tcHash, a null uvi writes no extension at all.
		if (uvi != null) {
			ByteArrayOutputStream ext = new ByteArrayOutputStream();
			// The extension nests an id entry and a data entry inside one 0x3E12 entry.
			ByteUtils.writeTlv(ext, 0x2E13, "fido.uaf.uvi".getBytes(StandardCharsets.US_ASCII));
			ByteUtils.writeTlv(ext, 0x2E14, uvi);
			ByteUtils.writeTlv(out, 0x3E12, ext.toByteArray());
		}
	}
}
