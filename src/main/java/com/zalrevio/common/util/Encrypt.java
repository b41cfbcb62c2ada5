/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as lowercase hex; empty or null
 * input gives an empty string.
 */
package com.zalrevio.common.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密工具类
 *
 */
public class Encrypt {
	
	// md5加密提示信息
	public static final String EXCEPTION_WHEN_STR_TO_MD5 = "exception when get String to md5 hex";

	/**
	 * md5加密算法
	 */
	public static String getMD5Str(String input) {

		StringBuffer sb = new StringBuffer();

		if (TextUtils.isEmpty(input)) {
			return sb.toString();
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");

			md.reset();
			md.update(input.getBytes("UTF-8"));

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// 加密异常
		}

		if (md != null) {
			byte[] byteData = md.digest();
			for (int i = 0; i < byteData.length; i++) {
				// toHexString drops leading zeros, so a byte whose high nibble is 0 gets a "0"
				// prefix: 0x0A becomes "0a", keeping two characters per byte and 32 in total.
				if ((byteData[i] & 0xF0) == 0) {
					sb.append("0");
					sb.append(Integer.toHexString(0xFF & byteData[i]));
				} else {
					sb.append(Integer.toHexString(0xFF & byteData[i]));
				}
			}
		} else {
			// If the digest could not be set up, the fixed message text is returned instead of a
			// hash.
			sb.append(EXCEPTION_WHEN_STR_TO_MD5);
		}

		return sb.toString();
	}
}
