// Stand-in for the app's backend: the AES body wrapping of MysoftAesCrypt, its access-token signature, MD5 and OSS CRC64.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    static final String KEY = "YOUR_AES_KEY", SALT = "YOUR_SIGNATURE_SALT";
    private static final long[] CRC_TABLE = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
            CRC_TABLE[n] = c;
        }
    }

    /** The 32-byte key MysoftAesCrypt derives: MD5(key) at 0 and again at 15, byte 31 left 0. */
    private static SecretKeySpec key() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8)), k = new byte[32];
        System.arraycopy(md5, 0, k, 0, 16);
        System.arraycopy(md5, 0, k, 15, 16);
        return new SecretKeySpec(k, "AES");
    }

    /** AES/ECB/PKCS5 (the provider default for "AES"), standard Base64 without line breaks. */
    static String enc(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key());
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String cipher) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key());
        return new String(c.doFinal(Base64.getDecoder().decode(cipher.trim())), StandardCharsets.UTF_8);
    }

    /** MysoftAesCrypt.getSignature: lower-case hex HmacSHA1 of data keyed by the salt. */
    static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SALT.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parts [userId, signature, time] of a token made by MysoftAesCrypt.generateAccessToken, or null. */
    static String[] tokenParts(String token) {
        try {
            String[] p = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.UTF_8).split("\\.");
            return p.length == 3 ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String md5(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** CRC-64/ECMA as the OSS SDK's CRC64 computes it (x-oss-hash-crc64ecma). */
    static long crc64(byte[] b) {
        long c = -1;
        for (byte x : b) c = CRC_TABLE[(int) ((c ^ x) & 0xff)] ^ (c >>> 8);
        return ~c;
    }
}
