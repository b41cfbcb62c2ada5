/*
 * Holds static configuration filled in when the class loads: a public, modifiable list with one
 * magic number, and a private list holding one 320 by 240 screen parameter record built field by
 * field.
 */
package cn.com.dalrevex.fidopattern.config;

import cn.com.dalrevex.fidopattern.keyparams.KeyParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Config
 */

public final class FidoConfig {

	/**
	 * 魔数
	 */
	public static final List<Short> magicNumbers = new ArrayList<Short>();
	static {
		magicNumbers.add((short) 0x3e07);
	}

	/**
	 * 屏幕参数 320 * 240
	 */
	private static List<KeyParams> keyParamList = new ArrayList<KeyParams>();
	static {
		KeyParams key = new KeyParams();
		key.colorDepth = (byte) 0x10;
		key.channels = (byte) 0x02;
		key.reserved1 = (byte) 0x00;
		key.reserved2 = (byte) 0x00;
		key.height = 240;
		key.reserved3 = (byte) 0x00;
		key.width = 320;
		keyParamList.add(key);
	}

}
