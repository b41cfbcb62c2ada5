/*
 * Serializes key registration data as nested TLV items under 0x3E03: the AAID as ASCII, a
 * seven-byte assertion info block, the final challenge, the key ID, an eight-byte counter block,
 * the public key, and the uvi extension through TAG_UAFV1_SIGNED_DATA.writeUvi. aaid and keyID
 * must be set, since both are dereferenced.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 
 * background: 注册数据(Key Registration Data)
 * <p>
 * tag: UAFV1TLV_TAG_UAFV1_KRD = 0x3E03
 * 
 **/
public class TAG_UAFV1_KRD {
	public short cmd = 0x3E03;
	/** UAFV1TLV_TAG_AAID = 0x2E0B */
	public String aaid;
	/** UAFV1TLV_TAG_ASSERTION_INFO = 0x2E0E：版本(2) + 认证模式(1) + 签名算法(2) + 公钥算法(2) */
	public int authenticatorVersion;
	public int authenticationMode;
	public int signatureAlgAndEncoding;
	public int publicKeyAlgAndEncoding;
	/** UAFV1TLV_TAG_FINAL_CHALLENGE_HASH = 0x2E0A */
	public byte[] finalChallenge;
	/** UAFV1TLV_TAG_KEYID = 0x2E09，十六进制 */
	public String keyID;
	/** UAFV1TLV_TAG_COUNTERS = 0x2E0D */
	public int signCounter;
	public int regCounter;
	/** UAFV1TLV_TAG_PUB_KEY = 0x2E0C */
	public byte[] publicKey;
	/** 扩展 fido.uaf.uvi (0x3E12) */
	public byte[] uvi;

	public byte[] serialize() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteUtils.writeTlv(out, 0x2E0B, aaid.getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write(ByteUtils.le(authenticatorVersion, 2), 0, 2);
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so authenticationMode
		// fills one byte, making info 2 + 1 + 2 + 2 = 7 bytes.
		info.write(authenticationMode);
		info.write(ByteUtils.le(signatureAlgAndEncoding, 2), 0, 2);
		info.write(ByteUtils.le(publicKeyAlgAndEncoding, 2), 0, 2);
		ByteUtils.writeTlv(out, 0x2E0E, info.toByteArray());
		ByteUtils.writeTlv(out, 0x2E0A, finalChallenge);
		// keyID is hex text, converted to raw bytes for the item.
		ByteUtils.writeTlv(out, 0x2E09, ByteUtils.hexToBytes(keyID));
		// Bytes 0 to 3 hold signCounter and bytes 4 to 7 hold regCounter, each taken from
		// ByteUtils.le.
		byte[] counters = new byte[8];
		System.arraycopy(ByteUtils.le(signCounter, 4), 0, counters, 0, 4);
		System.arraycopy(ByteUtils.le(regCounter, 4), 0, counters, 4, 4);
		ByteUtils.writeTlv(out, 0x2E0D, counters);
		ByteUtils.writeTlv(out, 0x2E0C, publicKey);
		TAG_UAFV1_SIGNED_DATA.writeUvi(out, uvi);
		return ByteUtils.wrap(cmd, out);
	}
}
