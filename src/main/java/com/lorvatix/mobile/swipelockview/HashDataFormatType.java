/*
 * Output encodings for hash data; SwipeLockCryptor sends the ordinal, so declaration order must
 * stay fixed.
 */
package com.lorvatix.mobile.swipelockview;

public enum HashDataFormatType {

    /**
     * 不使用编码，直接输出原始哈希杂凑数据
     */
    SIPKIT_HASH_FORMAT_NONE,

    /**
     * 指定哈希杂凑数据使用十六进制字符串表示
     */

    SIPKIT_HASH_FORMAT_HEX_STRING,

    /**
     * 指定哈希杂凑数据使用 base64 编码
     */

    SIPKIT_HASH_FORMAT_BASE64
}
