package cn.com.dalrevex.fido.util;

import android.content.Context;

import cn.com.dalrevex.fido.bean.authenticator.KeyHandleInfo;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * 认证器密钥，同 {@link KeyPairHelper}
 */
public class AndroidKeyPairHelper extends KeyPairHelper {

    public static String buildKeyHandle(KeyHandleInfo info) {
        return encodeKeyHandle(info);
    }

    public static KeyHandleInfo parseKeyHandle(String keyHandle) {
        return decode(keyHandle, new KeyHandleInfo());
    }

    public static byte[] createUvi(String keyID, String verification) {
        return computeUvi(keyID, verification);
    }

    public static KeyPair generateKeyPair(int algorithm, String alias, Context context, byte[] challenge) {
        return createSigningKeyPair(algorithm, alias, context, challenge);
    }

    public static PrivateKey getPrivateKey(String alias) {
        return loadPrivateKey(alias);
    }
}
