package cn.com.dalrevex.fidopattern.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Signature、MAC计算&验证、AES加解密、RSA加解密、密钥随机因子生成、RSA密钥对生成
 */
public final class CryptoHelper {

    static {
        try {
            System.loadLibrary("cnsse");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static byte[] hashBytes(String text, String algo) {
        byte[] hash = null;
        byte[] bytes = null;
        if (CodecUtils.isNotEmpty(text)) {
            bytes = text.getBytes();
            hash = digest(bytes, algo);
        }
        return hash;
    }

    private static byte[] digest(byte[] bytes, String algo) {
        byte[] hash = null;
        MessageDigest algorithm;
        try {
            algorithm = MessageDigest.getInstance(algo);
            algorithm.update(bytes);
            hash = algorithm.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    // SHA256摘要16进制
    public static String sha256Hex(String text) {
        byte[] hash = null;
        byte[] bytes = null;
        String hashHex = null;
        if (CodecUtils.isNotEmpty(text)) {
            bytes = text.getBytes();
            hash = digest(bytes, "SHA256");
        }
        if (hash != null && hash.length > 0) {
            int unsignedByte;
            final StringBuilder builder = new StringBuilder(hash.length << 1);

            for (final byte theByte : hash) {
                unsignedByte = (int) theByte & 0xFF;
                if (unsignedByte < 0x10) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(unsignedByte));
            }
            hashHex = builder.toString();
        }
        return hashHex;

    }

    /**
     * Asymmetric RSA private/public key operations.
     *
     **********************************************************/

    /**
     * Generate and persist a pair of RSA keys with the 2048 size.
     *
     * @param alias the name of the pair of keys in the keystore
     * @return representation of the RSA key pair
     */
    public static KeyPair generateKeyPair(final String alias, Context context, byte[] challenge) {

        try {
            KeyPair keyPair = null;
            // Build the key generation specifications
            boolean isApi23;
            if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
                isApi23 = true;
            } else {
                isApi23 = false;
            }

            if (isApi23) {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_SIGN);
                builder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE);
                builder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, null));
                builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
                generator.initialize(builder.build());
                keyPair = generator.generateKeyPair();
            }

            if (Build.VERSION.SDK_INT >= 24) {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_SIGN);
                builder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE);
                builder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, null));
                builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
                builder.setAttestationChallenge(challenge);
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
                generator.initialize(builder.build());
                keyPair = generator.generateKeyPair();
            }

            if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 23) {
                Calendar start = new GregorianCalendar();
                Calendar end = new GregorianCalendar();
                end.add(Calendar.YEAR, 100);

                X500Principal subjectName = new X500Principal("CN=" + alias);

                KeyPairGeneratorSpec.Builder builder = null;
                builder = new KeyPairGeneratorSpec.Builder(context);
                KeyPairGeneratorSpec spec = builder.setAlias(alias).setSubject(subjectName)
                        .setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime())
                        .setKeySize(2048).setKeyType(KeyProperties.KEY_ALGORITHM_RSA).build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
                generator.initialize(spec);
                keyPair = generator.generateKeyPair();
            }

            return keyPair;
        } catch (final Exception exc) {
            throw sneakyThrow(exc);
        }

    }

    /**
     * 载入RSA Private key
     * @param alias 私钥别名
     * @return 返回私钥
     */
    public static PrivateKey loadPrivateKey(String alias) {
        KeyStore keyStore = null;
        PrivateKey privateKey = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            privateKey = (PrivateKey) keyStore.getKey(alias, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * 生成一个key id
     */
    public static String keyFingerprint(Key key) {
        String keyId = null;
        byte[] bytes = key.getEncoded();
        if (bytes != null) {
            if (bytes.length != 0) {
                keyId = CodecUtils.encode(bytes);
            } else {
                keyId = "TEEPrivateKey" + Math.random();
            }
        } else {
            keyId = "TEEPrivateKey" + Math.random();
        }
        return keyId;
    }

    /**
     * RSA encrypt with the given key.
     *
     * @param text
     *            the plain-text which will be encrypted for transmission
     * @param key
     *            the key used to encrypt
     * @return the encrypted data
     */
    public static byte[] rsaEncrypt(final byte[] text, final PublicKey key) {
        byte[] cipherText = null;
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                cipher.update(text);
                cipherText = cipher.doFinal();
            }
            // encrypt the plain text using the public key
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return cipherText;
    }

    /**
     * RSA decrypt with the private key
     *
     * @param value
     *            The text which will be decrypted
     * @param key
     *            The private key used to decrypt
     * @return the decrypted data
     */
    public static byte[] rsaDecrypt(final byte[] value, final PrivateKey key) {
        byte[] cipherText = null;
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                cipher.update(value);
                cipherText = cipher.doFinal();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return cipherText;
    }

    /**
     * 用私钥和算法名对数据计算签名
     */
    public static byte[] sign(PrivateKey key, String algo, byte[] value) {
        byte[] result = null;
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                Signature signature = Signature.getInstance(algo);
                signature.initSign(key);
                signature.update(value);
                result = signature.sign();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Symmetric AES encryption operation.
     *
     **********************************************************/

    /**
     *Generate and persist an AES key with block mode CBC and PKCS#7 padding.
     *
     * @param alias the name of the key in the keystore
     * @param requireAuth whether the user will have to authenticate to use the key
     * @param timeout the amount of seconds for which the key will be available after authentication of the user
     * @return representation of the AES key
     */
    private static SecretKey generateAesKey(final String alias, final boolean requireAuth, final int timeout) {
        try {
            SecretKey key = null;
            // Build the key generation specifications
            if (Build.VERSION.SDK_INT >= 23) {
                final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                        (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT));
                builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
                builder.setRandomizedEncryptionRequired(false);
                builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                if (requireAuth) {
                    builder.setUserAuthenticationRequired(true);
                    if (timeout > 0) {
                        builder.setUserAuthenticationValidityDurationSeconds(timeout);
                    }
                }
                generator.init(builder.build());
                key = generator.generateKey();
            }
            return key;
        } catch (final Exception exc) {
            throw sneakyThrow(exc);
        }
    }

    /**
     * Load an existing AES key from the keystore using its name, or generate a new one if not already present.
     *
     * @param alias
     *            the name to search the key for in the keystore
     * @return representation of the AES key
     */
    private static SecretKey getAesKey(final String alias) {
        SecretKey key = null;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Load the Android's keystore
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // Get the key entry using the name, if it exists
                key = (SecretKey) keyStore.getKey(alias, null);
                // Or generate it
                key = key == null ? generateAesKey(alias, false, 0) : key;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Load an existing AES key from the keystore using its name, or generate a new one requiring user
     * authentication if not already present.
     *
     * @param alias
     *            the name to search the key for in the keystore
     * @return representation of the AES key
     */
    private static SecretKey getOrCreateAesKey(final String alias, final int timeout) {
        SecretKey key = null;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Load the Android's keystore
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // Get the key entry using the name, if it exists
                key = (SecretKey) keyStore.getKey(alias, null);
                // Or generate it
                key = key == null ? generateAesKey(alias, true, timeout) : key;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * AES encryption with a key from the keystore and the first 16 characters of the alias as IV. If the key does
     * not exist, it will be newly generated.
     *
     * @param alias
     *            the name of the key to use to encrypt
     * @param value
     *            the data to be encrypted
     * @return the encoded encrypted text
     */
    public static String aesEncrypt(final String alias, final byte[] value) {
        final StringBuffer encrypted = new StringBuffer();
        byte[] cipherText = null;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Load or generate the AES key
                final SecretKey key = getAesKey(alias);
                // Use the first 16 characters of the alias as IV
                final IvParameterSpec ivSpec = new IvParameterSpec(alias.substring(0,16).getBytes());

                // Encrypt the data
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                cipherText = c.doFinal(value);
            } else {
                final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, fallbackAesKey());
                cipherText = cipher.doFinal(value);
            }
            // Encode the encrypted data
            final String cipherTextText = CodecUtils.encode(cipherText);
            encrypted.append(cipherTextText);

        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
        return encrypted.toString();
    }

    /**
     * AES decryption with a key from the keystore and the first 16 characters of the alias as IV. If the key does
     * not exist, it will be newly generated.
     *
     * @param alias
     *            the name of the key to use to decrypt
     * @param value
     *            the encoded data to be decrypted
     * @return the decrypted data
     */
    public static byte[] aesDecrypt(final String alias, final String value) {
        byte[] decrypted = null;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Load or generate the AES key
                final SecretKey key = getAesKey(alias);
                // Use the first 16 characters of the alias as IV
                final IvParameterSpec ivSpec = new IvParameterSpec(alias.substring(0,16).getBytes());

                // Decrypt the data
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                c.init(Cipher.DECRYPT_MODE, key, ivSpec);
                decrypted = c.doFinal(CodecUtils.decode(value));
            } else {
                final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, fallbackAesKey());
                decrypted = cipher.doFinal(CodecUtils.decode(value));
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public static String aesEncryptWithIv(final String alias, final byte[] value, final byte[] iv, final int timeout) {
        final StringBuffer encrypted = new StringBuffer();
        byte[] cipherText = null;
        String cipherTextText = null;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Load or generate the AES key
                final SecretKey key = getOrCreateAesKey(alias, timeout);
                // Use 16 bytes of the given IV starting at offset 10
                final IvParameterSpec ivSpec = new IvParameterSpec(iv, 10, 16);

                // Encrypt the data
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                cipherText = c.doFinal(value);
            } else {
                final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, fallbackAesKey());
                cipherText = cipher.doFinal(value);
            }
            // Encode the encrypted data
            cipherTextText = CodecUtils.encode(cipherText);
            encrypted.append(cipherTextText);

        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
        return encrypted.toString();
    }

    public static byte[] aesDecryptWithIv(final String alias, final String value, final byte[] iv, final int timeout) {
        byte[] decrypted = null;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Load or generate the AES key
                final SecretKey key = getOrCreateAesKey(alias, timeout);
                // Use 16 bytes of the given IV starting at offset 10
                final IvParameterSpec ivSpec = new IvParameterSpec(iv, 10, 16);

                // Decrypt the data
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                c.init(Cipher.DECRYPT_MODE, key, ivSpec);
                decrypted = c.doFinal(CodecUtils.decode(value));
            } else {
                final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, fallbackAesKey());
                decrypted = cipher.doFinal(CodecUtils.decode(value));
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    // Return a byte array 8 long for 64 bits
    public static byte[] randomBytes() {
        byte[] bytes = null;
        try {
            // 建立一个8字节的数组
            byte[] salt = new byte[8];
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            bytes = random.generateSeed(8);
            random.setSeed(bytes);
            random.nextBytes(salt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Generate an AES key using a string and a salt, for devices below API 23.
     *
     * @return representation of the AES key
     */
    private static SecretKey fallbackAesKey() {
        try {
            byte[] keyBytes = null;
            String password = "mykey";
            String saltString = "key";
            SecretKeySpec seckey_spec = null;
            int keystrength = 128;
            SecretKeyFactory factory = null;
            KeySpec spec = null;
            SecretKey key = null;
            keyBytes = saltString.getBytes();
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            spec = new PBEKeySpec(password.toCharArray(), keyBytes, 64, keystrength);
            key = factory.generateSecret(spec);
            final byte[] encoded = key.getEncoded();
            seckey_spec = new SecretKeySpec(encoded, "AES");
            return seckey_spec;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
