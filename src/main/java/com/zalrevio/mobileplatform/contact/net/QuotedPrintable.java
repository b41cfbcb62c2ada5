package com.zalrevio.mobileplatform.contact.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class QuotedPrintable {
	/**
	 * Decodes quoted-printable text whose byte values are read as UTF-8. Null or any exception
	 * gives "".
	 */
	public static String qpDecoding(String word) {
		if (word == null) {
			return "";
		}
		try {
			// Soft line breaks ("=" at a line end) are joined first, so that a split "=E4" still
			// decodes.
			word = word.replaceAll("=\n", "");
			byte[] bytes = word.getBytes("US-ASCII");
			if (bytes == null) {
				return "";
			}
			// Replace underscore with space
			for (int i = 0; i < bytes.length; i++) {
				byte b = bytes[i];
				// Underscore means space, as in the Q form used in mail headers. This runs before
				// decoding, so an encoded "=5F" stays an underscore.
				if (b == '_') {
					bytes[i] = ' ';
				} else {
					bytes[i] = b;
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i = 0; i < bytes.length; i++) {
				byte b = bytes[i];
				int u, l;
				if (b == '=') {
					try {
						// Both hex characters are consumed even when they are invalid, and then
						// the pair is dropped. A "=" at the very end throws, is caught, and ends
						// the loop.
						u = Character.digit((char) bytes[++i], 16);
						l = Character.digit((char) bytes[++i], 16);
						if ((u == -1) || (l == -1)) {
							continue;
						}
						// Example: "=E4" gives u=14 and l=4, so (14<<4)+4 = 228 is written as the
						// byte 0xE4.
						baos.write((char) ((u << 4) + l));
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				} else {
					baos.write(b);
				}
			}
			return new String(baos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * quoted-printable编码实现
	 * @param originWord
	 * @return
	 */
	public static String qpEncodeing(String originWord) {
		char[] cs = originWord.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cs.length; i++) {
			// Printable ASCII other than '=' passes through unchanged. '=' must itself be escaped
			// as =3D.
			if (cs[i] >= 33 && cs[i] <= 126 && cs[i] != '=') {
				sb.append(cs[i]);
			} else if (cs[i] == '=') {
				sb.append("=" + "3D");
			} else if (cs[i] == '\n') {
				sb.append("\n");
			} else {
				String str = new StringBuffer().append(cs[i]).toString();
				byte[] bs = null;
				try {
					bs = str.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Only characters whose UTF-8 form is exactly three bytes are escaped here.
				if (bs != null && bs.length == 3) {
					for (int j = 0; j < 3; j++) {
						// Every byte of a three-byte UTF-8 sequence is at least 0x80, so it is
						// negative as a Java byte. toHexString then gives eight characters, for
						// example 0xE4 becomes "ffffffe4", and characters 6 and 7 are the byte's
						// two hex digits, uppercased to "E4".
						String s4 = String.valueOf(Integer.toHexString(bs[j]));
						sb.append("="
								+ (s4.charAt(6) >= 97 && s4.charAt(6) <= 122 ? (char) (s4
										.charAt(6) - 32) : s4.charAt(6))
								+ (s4.charAt(7) >= 97 && s4.charAt(7) <= 122 ? (char) (s4
										.charAt(7) - 32) : s4.charAt(7)));
					}
				}
			}
		}
		return sb.toString();
	}
}
