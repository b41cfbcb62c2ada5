/*
 * Provides AES encryption and decryption of strings with a key derived from an MD5 digest, MD5 and
 * SHA-1 hex digests, an HMAC-SHA1 signed access token, and a request header map built from stored
 * settings. Public string methods turn text into UTF-8 bytes, pass them to private byte-array
 * helpers, and wrap the results in Base64 without line breaks through MysoftAesBase64. Exceptions
 * are caught inside each method and become an empty string (or a marker text for MD5), so callers
 * must check for empty results. generateHeaders reads values through SpfUtil and encrypts them
 * with the default key.
 */
package com.zalrevio.common.aes;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MysoftAesCrypt
{
    private static final String TAG = "MysoftAesCrypt";

    /**
     * getMD5Str returns this text in place of a hash when no MD5 digest could be obtained, so
     * callers can tell it from a real 32-character hex value.
     */
    public static final String EXCEPTION_WHEN_STR_TO_MD5 = "exception when get String to md5 hex";
    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * Used by the one-argument encrypt and decrypt and by generateHeaders; it is hashed by
     * getMysoftKey, never used directly as the AES key.
     */
    private static final String DEFAULT_KEY = "YOUR_AES_KEY";
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * HMAC-SHA1 key for generateAccessToken signatures.
     */
    private static final String DEFAULT_SALT = "YOUR_SIGNATURE_SALT";


    /**
     * The byte is widened to a sign-extended int, so the high nibble needs the 0x0F mask:
     * (byte)0xA3 gives 0xFFFFFFA3 >>> 4 = 0x0FFFFFFA, masked to 0xA, then low nibble 3, producing
     * "a3".
     */
    private static String byteToHexString(byte b) {
        char Digit[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        char [] tempArr = new char[2];
        tempArr[0] = Digit[(b >>> 4) & 0X0F];
        tempArr[1] = Digit[b&0X0F];

        return new String(tempArr);
    }


    /**
     * Returns the HMAC-SHA1 of data as 40 lowercase hex characters (20 bytes, two per byte), or ""
     * if any step throws; generateAccessToken treats "" as failure.
     */
    private static String getSignature(String data, String key){
        String result = "";
        byte[] keyBytes = key.getBytes();
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, HMAC_SHA1);
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(secretKey);
            byte[] text = data.getBytes();

            byte[] hash = mac.doFinal(text);

            StringBuilder builder = new StringBuilder();
            for (byte b: hash) {
                builder.append(byteToHexString(b));
            }
            result = builder.toString();
        } catch(Exception e) {
       }
        return result;
    }

    /**
     * Returns "" when either id is null per StringUtils.isNull or when signing fails. tenantId is
     * signed but not placed in the token, so a verifier must know it to recompute the signature.
     */
    public static String generateAccessToken(String userId, String tenantId) {
        String res = "";
        if (StringUtils.isNull(userId) || StringUtils.isNull(tenantId)) {
            return StringUtils.BLANK_STRING;
        }

        // Unix time in seconds; the same value goes into both the signed text and the token, so
        // they must not be read separately.
        long time = System.currentTimeMillis()/1000;

        String signature = MysoftAesCrypt.getSignature(userId + "#" + tenantId + "#" + time, DEFAULT_SALT);
        if (!StringUtils.isNull(signature)) {
            // Example: userId "u1", tenantId "t9", time 100 signs "u1#t9#100" and yields "u1.<40
            // hex chars>.100" before Base64.
            String token = userId + "." + signature + "." + time;
            try {
                res = MysoftAesBase64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                res = "";
            }
        } else {
            res = "";
        }

        return res;
    }

    /**
     * Null or empty input returns "" without touching the cipher, and any Throwable, not only
     * Exception, is turned into "".
     */
    public static  String encrypt(String plainText) {
        try {
            if(TextUtils.isEmpty(plainText)) {
                return "";
            }
            return encrypt(MysoftAesCrypt.DEFAULT_KEY, plainText);
        } catch (Throwable exp) {
            return "";
        }
    }

    public static  String encrypt(String key, String plainText) {
        String result = "";
        try {
            // The key string is hashed into a 32-byte AES key, so keys of any length are accepted.
            byte[] rawKey = MysoftAesCrypt.getMysoftKey(key.getBytes(DEFAULT_CHARSET));

            byte[] resultBytes = MysoftAesCrypt.encrypt(rawKey, plainText.getBytes(DEFAULT_CHARSET));

            // If any earlier step throws, result stays "" and the exception is only printed.
            result = MysoftAesBase64.encodeToString(resultBytes,Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Null input per StringUtils.isNull returns BLANK_STRING; otherwise delegates with the default
     * key.
     */
    public static  String decrypt(String cipherText) {
        String result = "";

        try {
            if(StringUtils.isNull(cipherText)) {
                return StringUtils.BLANK_STRING;
            }

            result = decrypt(MysoftAesCrypt.DEFAULT_KEY, cipherText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static  String decrypt(String key, String cipherText) {
        String result = "";
        try {
            if(StringUtils.isNull(cipherText)) {
                return StringUtils.BLANK_STRING;
            }

            byte[] rawKey = MysoftAesCrypt.getMysoftKey(key.getBytes(DEFAULT_CHARSET));
            // Input must be the NO_WRAP Base64 produced by encrypt(String, String); a different
            // key gives different AES bytes.
            byte[] encrypted = MysoftAesBase64.decode(cipherText,Base64.NO_WRAP);

            byte[] resultBytes = MysoftAesCrypt.decrypt(rawKey, encrypted);

            // When the private decrypt fails it returns null, and constructing a String from null
            // throws, so a wrong key or corrupt input ends in BLANK_STRING through the catch.
            result = new String(resultBytes, DEFAULT_CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
            result = StringUtils.BLANK_STRING;
        }

        return result;
    }

    // 32-byte AES key: the MD5 digest copied twice, the second copy starting at offset 15
    private static byte[] getMysoftKey(byte[] bKey){
        byte[] results = null;

        // Filled from the 16-byte MD5 digest d: bytes 0..14 are d[0..14], byte 15 is overwritten
        // with d[0], bytes 16..30 are d[1..15], and byte 31 stays 0. Changing either copy changes
        // the key and stops existing ciphertext from decrypting.
        byte[] keyMD5 = new byte[32];
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bKey);

            results = digest.digest();

            System.arraycopy(results, 0, keyMD5, 0, 16);
            System.arraycopy(results, 0, keyMD5, 15, 16);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return keyMD5;
    }


    private static  byte[] encrypt(byte[] raw, byte[] clear) {
        byte[] results = null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

            // Plain "AES" leaves mode and padding to the provider's default; decrypt uses the same
            // string, so both sides must stay identical.
            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            results =  cipher.doFinal(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    private static  byte[] decrypt(byte[] raw, byte[] encrypted) {
        byte[] results = null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Throws on bad padding or wrong length, which is caught here and reported as null.
            results =  cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;
        StringBuffer md5StrBuff = new StringBuffer();

        // Null or empty input returns "" rather than the MD5 of an empty string.
        if(TextUtils.isEmpty(str)) {
            return md5StrBuff.toString();
        }

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes(DEFAULT_CHARSET));
        } catch (NoSuchAlgorithmException e) {
            // With no digest available messageDigest stays null, so the marker text is returned
            // below.
            Log.i("md5", "NoSuchAlgorithmException caught!");
        } catch (UnsupportedEncodingException e) {
            Log.i("md5", "UnsupportedEncodingException caught!");
        }

        if(null != messageDigest) {
            byte[] byteArray = messageDigest.digest();
            for (int i = 0; i < byteArray.length; i++) {
                // Values below 0x10 give one hex digit and get a leading "0": 0x0F becomes "0f",
                // keeping the result 32 characters.
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                    md5StrBuff.append("0").append(
                            Integer.toHexString(0xFF & byteArray[i]));
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
                }
            }
        } else {
            md5StrBuff.append(EXCEPTION_WHEN_STR_TO_MD5);
        }

        return md5StrBuff.toString();
    }


    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte byteData : data) {
            int halfByte = (byteData >>> 4) & 0x0F;
            // Loop counter: the check twoHalf++ < 1 is true once (0) and false the second time
            // (1), so each byte emits exactly two digits, high nibble then low; 0x3C gives "3c".
            int twoHalf = 0;
            do {
                if ((0 <= halfByte) && (halfByte <= 9))
                    buf.append((char) ('0' + halfByte));
                else
                    buf.append((char) ('a' + (halfByte - 10)));
                halfByte = byteData & 0x0F;
            } while (twoHalf++ < 1);
        }
        return buf.toString();
    }


    public static String SHA1(String text) {
        MessageDigest md = null;
        byte[] sha1hash = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 maps each char to one byte; characters above U+00FF become the charset's
            // replacement byte. A null text throws, is swallowed, and "" is returned.
            byte[] textList = text.getBytes("iso-8859-1");
            md.update(textList, 0, textList.length);
            sha1hash = md.digest();
        } catch (Exception e) {
        }
        if(null != sha1hash){
            return convertToHex(sha1hash);
        }else {
            return "";
        }

    }

    public static Map<String, String> generateHeaders(String msgId) {
        Map<String, String> headers = new HashMap<String, String >();
        // The stored user id is sent encrypted with the default key; a missing value is stored as
        // "" and encrypt returns "" for it.
        headers.put("wzs-user-id", encrypt((String) SpfUtil.getValue("wzs_user_id", "")));
        headers.put("corpid", (String)SpfUtil.getValue("tenant_id", ""));

        JSONObject object = new JSONObject();
        try {
            object.put("wzs_user_id", SpfUtil.getValue("wzs_user_id", ""));
            // Expiry is now in seconds plus 60, so the encrypted code header is meant to be valid
            // for one minute.
            object.put("expired_time",System.currentTimeMillis() / 1000 + 60);
        } catch (JSONException e) {
        }
        headers.put("--from","wzs");
        headers.put("code", encrypt(object.toString()));
        headers.put("--language--", getCurrentLanguage());
        // The msg-id header is left out entirely for a null or empty msgId.
        if (!TextUtils.isEmpty(msgId)) {
            headers.put("msg-id", msgId);
        }
        return headers;
    }
    public static String getCurrentLanguage(){
        String language=(String)SpfUtil.getValue("__language__","");
        // Only the exact value "en" selects "en-US"; any other value, including empty or another
        // language code, falls back to "zh-CN".
        if(!TextUtils.isEmpty(language)&&"en".equals(language)){
            return "en-US";
        }else{
            return "zh-CN";
        }
    }
}
