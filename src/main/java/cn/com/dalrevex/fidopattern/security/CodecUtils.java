package cn.com.dalrevex.fidopattern.security;

import android.content.Context;

import cn.com.dalrevex.fido.bean.authenticator.KeyHandleRecord;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyPairHelper;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * 手势认证器的 KeyHandle（用户名、accessToken、密钥指纹），以及编码与密钥工具（见 {@link ByteUtils}、{@link KeyPairHelper}）
 */
public class CodecUtils extends KeyHandleRecord {
    public String keyFingerprint;

    public static String toKeyHandle(CodecUtils keyHandle) {
        keyHandle.privateKey = keyHandle.keyFingerprint;
        return KeyPairHelper.encodeKeyHandle(keyHandle);
    }

    public static CodecUtils parseKeyHandle(String keyHandle) {
        CodecUtils result = KeyPairHelper.decode(keyHandle, new CodecUtils());
        if (result != null) {
            result.keyFingerprint = result.privateKey;
        }
        return result;
    }

    public static String encode(byte[] bytes) {
        return ByteUtils.encode(bytes);
    }

    public static byte[] decode(String text) {
        return ByteUtils.decode(text);
    }

    public static boolean isNotEmpty(String text) {
        return ByteUtils.isNotEmpty(text);
    }

    public static boolean hasText(String text) {
        return ByteUtils.hasText(text);
    }

    public static byte[] toKeyIdBytes(String hex) {
        return ByteUtils.hexToBytes(hex);
    }

    public static byte[] computeUvi(String keyID, String verification) {
        return KeyPairHelper.computeUvi(keyID, verification);
    }

    public static byte[] encodePublicKey(KeyPair keyPair) {
        return KeyPairHelper.encodePublicKey(keyPair);
    }

    public static PrivateKey getPrivateKey(String alias) {
        return KeyPairHelper.loadPrivateKey(alias);
    }

    public static KeyPair generateKeyPair(String alias, Context context, byte[] challenge) {
        return KeyPairHelper.createSigningKeyPair(0, alias, context, challenge);
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /** 口令的保存形式：SHA-256 后 Base64 */
    public static String encodePassword(String password) {
        return encode(CryptoTools.digest(password, "SHA256"));
    }
}
