package com.lorvatix.mobile.swipelockview;

/**
 * 杂凑算法类型
 */
public enum HashType {
    /**
     * Hash algorithm choice passed to SwipeLockCryptor.getEncryptedValue.
     */
    SIPKIT_HASH_SHA1,// Sha1
    SIPKIT_HASH_SHA256,// SHA256
    SIPKIT_HASH_SM3 // SM3
}
