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
				// A surrogate pair is one character and is encoded as a whole.
				if (Character.isHighSurrogate(cs[i]) && i + 1 < cs.length
						&& Character.isLowSurrogate(cs[i + 1])) {
					str = new String(cs, i, 2);
					i++;
				}
				byte[] bs = null;
				try {
					bs = str.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Every byte of the character's UTF-8 form is escaped here.
				if (bs != null) {
					for (int j = 0; j < bs.length; j++) {
						// Each byte is written as "=" and its two uppercase hex digits, for
						// example 0xE4 becomes "=E4" and 0x20 becomes "=20".
						sb.append(String.format("=%02X", bs[j] & 0xFF));
					}
				}
			}
		}
		return sb.toString();
	}
}
