package cn.com.dalrevex.fido.util;

import android.content.Context;

import cn.com.dalrevex.fido.bean.SecCheckResult;
import cn.com.dalrevex.fido.bean.SignResult;
import cn.com.dalrevex.fidopattern.security.CryptoHelper;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * 摘要、随机数、密钥生成、签名与安全检测
 */
public final class CryptoTools {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su"};

    public static byte[] digest(String text, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 十六进制 */
    public static String digestHex(String text) {
        return ByteUtils.toHex(digest(text, "SHA256"));
    }

    public static String digestToHex(String text) {
        return digestHex(text);
    }

    public static String hash(String text) {
        return digestHex(text);
    }

    public static byte[] generateNonce() {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    public static String encodePrivateKey(PrivateKey key) {
        return ByteUtils.encode(key.getEncoded());
    }

    public static Certificate[] getCertificateChain(String alias) {
        return KeyPairHelper.certificateChain(alias);
    }

    /**
     * 安全检测（设备未 root、别名下密钥存在）后，用指纹解锁的签名对象签证书请求与 KRD；检测不通过返回 null
     */
    public static SecCheckResult secCheck(Context context, String tablePath, Signature signature, String alias,
                                          byte[] tableKey, byte[] csrData, byte[] krd) throws GeneralSecurityException {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                LogHelper.debug("finger_log", "secCheck: " + path);
                return null;
            }
        }
        if (KeyPairHelper.load(alias) == null) {
            return null;
        }
        SecCheckResult result = new SecCheckResult();
        if (csrData != null) {
            signature.update(csrData);
            result.csrSignature = signature.sign();
            result.sessionKey = result.csrSignature;
            result.p10Signature = result.csrSignature;
        }
        signature.update(krd);
        result.signature = signature.sign();
        result.attestationSignature = result.signature;
        return result;
    }

    public static KeyPair genKeyPair(Context context, String alias, String algorithm, AlgorithmParameterSpec spec,
                                     int purposes, String[] digests, String[] paddings) {
        return KeyPairHelper.create(alias, context, algorithm, spec);
    }

    public static KeyPair genKeyPair1(Context context, String alias, String algorithm, X500Principal subject,
                                      BigInteger serial, Date start, Date end, int keySize) {
        return KeyPairHelper.create(alias, context, algorithm, new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4));
    }

    /** 手势口令：别名与手势摘要的 SHA-256 */
    public static String patternPassword(String alias, String patternHash) {
        return digestHex(alias + patternHash);
    }

    /**
     * 手势认证器签名：用别名下的私钥签 data（及证书请求 p10Data），并给出由手势导出的口令；无密钥或签名失败返回 null
     */
    public static SignResult genSign(Context context, String alias, String tablePath, byte[] patternHash, byte[] data,
                                     int type, byte[] p10Data, String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        PrivateKey key = KeyPairHelper.loadPrivateKey(alias);
        if (key == null) {
            return null;
        }
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        try {
            byte[] p10 = null;
            if (p10Data != null) {
                signer.update(p10Data);
                p10 = signer.sign();
            }
            signer.update(data);
            return new SignResult(signer.sign(), p10, patternPassword(alias, new String(patternHash, StandardCharsets.UTF_8)));
        } catch (SignatureException e) {
            return null;
        }
    }

    /** AES 加密（与 {@link CryptoHelper#aesDecryptWithIv} 配对），alias 为 IV 来源 */
    public static String encrypt(String keyAlias, byte[] value, byte[] alias) {
        return CryptoHelper.aesEncryptWithIv(keyAlias, value, alias, 30 * 60 * 1000);
    }

    public static byte[] encrypt(byte[] value, PublicKey key) {
        return CryptoHelper.rsaEncrypt(value, key);
    }
}
