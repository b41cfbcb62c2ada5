package cn.com.dalrevex.fido.util;

import android.content.Context;
import android.util.Base64;

import cn.com.dalrevex.fido.bean.authenticator.KeyHandleData;
import cn.com.dalrevex.fido.bean.authenticator.KeyHandleRecord;
import cn.com.dalrevex.fido.util.pkcs.PKCS10;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * 认证器密钥：按别名生成并保存 RSA 密钥对（私钥与自签名证书存于 {@link PrefsStore}），
 * KeyHandle 编解码，UVI 计算
 */
public class KeyPairHelper {
    private static final String KEY_PREFIX = "fido_key_";
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encodeKeyHandle(KeyHandleData data) {
        String text = data.userName + "\n" + data.token() + "\n" + data.privateKey;
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), B64);
    }

    /** 解析 KeyHandle 到给定对象，格式不符时返回 null */
    public static <T extends KeyHandleData> T decode(String keyHandle, T into) {
        try {
            String[] parts = new String(Base64.decode(keyHandle, B64), StandardCharsets.UTF_8).split("\n", 3);
            if (parts.length != 3) {
                return null;
            }
            into.userName = parts[0];
            into.setToken(parts[1]);
            into.privateKey = parts[2];
            return into;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static KeyHandleData decodeKeyHandle(String keyHandle) {
        return decode(keyHandle, new KeyHandleData());
    }

    public static KeyHandleRecord findRecord(String keyHandle) {
        return decode(keyHandle, new KeyHandleRecord());
    }

    public static byte[] computeUvi(String keyID, String verification) {
        return CryptoTools.digest(keyID + verification, "SHA256");
    }

    public static byte[] encodePublicKey(KeyPair keyPair) {
        return keyPair.getPublic().getEncoded();
    }

    /** 别名下已保存的密钥对，没有时新建 */
    public static KeyPair generateKeyPair(int algorithm, String alias) {
        KeyPair keyPair = load(alias);
        return keyPair != null ? keyPair : createSigningKeyPair(algorithm, alias, null, null);
    }

    public static KeyPair getKeyPair(int algorithm, String alias) {
        return generateKeyPair(algorithm, alias);
    }

    public static KeyPair getKeyPair(String alias, Context context) {
        PrefsStore.getInstance(context);
        return generateKeyPair(0, alias);
    }

    public static PrivateKey loadPrivateKey(String alias) {
        KeyPair keyPair = load(alias);
        return keyPair == null ? null : keyPair.getPrivate();
    }

    /** 为别名新建签名用 RSA 2048 密钥对（替换旧的），附自签名证书 */
    public static KeyPair createSigningKeyPair(int algorithm, String alias, Context context, byte[] challenge) {
        return create(alias, context, "RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
    }

    public static KeyPair generateSigningKeyPair(int algorithm, String alias, Context context, byte[] challenge) {
        return createSigningKeyPair(algorithm, alias, context, challenge);
    }

    static KeyPair create(String alias, Context context, String algorithm, AlgorithmParameterSpec spec) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(spec);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] cert = selfSignedCertificate(alias, keyPair);
            PrefsStore.getInstance(context).put(KEY_PREFIX + alias, ByteUtils.encode(keyPair.getPrivate().getEncoded()) + "," + ByteUtils.encode(cert));
            return keyPair;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String[] entry(String alias) {
        String value = PrefsStore.getInstance(null).get(KEY_PREFIX + alias);
        return value == null || value.isEmpty() ? null : value.split(",");
    }

    static KeyPair load(String alias) {
        Certificate[] chain = certificateChain(alias);
        if (chain.length == 0) {
            return null;
        }
        try {
            PublicKey publicKey = chain[0].getPublicKey();
            PrivateKey privateKey = KeyFactory.getInstance(publicKey.getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(ByteUtils.decode(entry(alias)[0])));
            return new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            return null;
        }
    }

    static Certificate[] certificateChain(String alias) {
        String[] parts = entry(alias);
        if (parts == null) {
            return new Certificate[0];
        }
        try {
            return new Certificate[]{CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(ByteUtils.decode(parts[1])))};
        } catch (Exception e) {
            return new Certificate[0];
        }
    }

    public static void delete(String alias) {
        PrefsStore.getInstance(null).put(KEY_PREFIX + alias, null);
    }

    private static byte[] selfSignedCertificate(String alias, KeyPair keyPair) throws Exception {
        byte[] name = new X500Principal("CN=" + alias.replace(",", " ")).getEncoded();
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = PKCS10.der(0x30, PKCS10.der(0x17, utc.format(new Date(now)).getBytes()),
                PKCS10.der(0x17, utc.format(new Date(now + 20L * 365 * 24 * 3600 * 1000)).getBytes()));
        byte[] tbs = PKCS10.der(0x30, PKCS10.der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                PKCS10.algorithmId(), name, validity, name, keyPair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return PKCS10.der(0x30, tbs, PKCS10.algorithmId(), PKCS10.der(0x03, bits));
    }
}
