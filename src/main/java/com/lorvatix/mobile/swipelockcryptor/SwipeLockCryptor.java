/*
 * Wraps a native cryptor instance known by a long handle: createInstance asks native code for a
 * new handle, and each other method passes that handle plus its arguments to one
 * SwipeLockCryptorJni call. Every call returns a JniResult whose error code is compared with
 * JniResult.jni_success. Most methods turn a failure into a CodeException carrying that code,
 * while checkInputValueMatch returns false and uninitial only logs. createInstance must come
 * first, since the constructor is private and only it sets the handle. uninitial, also reached
 * from finalize, releases the native instance and sets the handle to zero.
 */
package com.lorvatix.mobile.swipelockcryptor;

import android.content.Context;

import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.swipelockview.CodeException;
import com.lorvatix.mobile.swipelockview.HashDataFormatType;
import com.lorvatix.mobile.swipelockview.HashType;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

public class SwipeLockCryptor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These are plain int algorithm codes; setPublicKey forwards whatever int it gets without
     * checking it against them.
     */
    public static final int ALGORITHM_SM2 = 0;
    public static final int ALGORITHM_RSA = 1;

    public static final int SIPKIT_OUTPUT_VALUE_TYPE_HASH_DATA = 1;
    public static final int SIPKIT_OUTPUT_VALUE_TYPE_PLAIN_DATA = 2;
    /**
     * SecureRandom supplies the extra int that updateEncryptedData sends along with every input
     * value.
     */
    private final Random randomGenerator = new SecureRandom();
    /**
     * Zero marks that no native instance is held; uninitial checks for it before releasing and
     * writes it back afterwards.
     */
    private long handle;
    private SwipeLockCryptor swipeLockCryptor;

    /**
     * Private, so createInstance is the only way to get an object, and only with a handle the
     * native side returned.
     */
    private SwipeLockCryptor() {
    }

    public static SwipeLockCryptor createInstance(Context context)
            throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni._8b6be406e2df63511d31eb64fab11deab0723a986628cc8ae8747760ad6b0fab();

        // A failed native create throws before any object is built, so no half-made instance
        // escapes to the caller.
        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.createInstance()");
        }

        SwipeLockCryptor swipeLockCryptor = new SwipeLockCryptor();
        swipeLockCryptor.handle = jniResult.getLongResult();
        return swipeLockCryptor;
    }

    public void setServerRandom(String base64ServerRandom)
            throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni.a78a16b72f4c99f92d21680b4b8ffe68f551788be76912a1814bbdb8363de8d7(handle,
                base64ServerRandom);

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.setServerRandom()");
        }
    }

    public void setPublicKey(int algorithmType) throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni.f1d2cbf3e580e8f3ac23c692263370ae8e18201c3b0f6f0f47757a8d1b84e164(handle,
                algorithmType);

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.setPublicKey()");
        }
    }

    public void clearAllCharacters() throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni._6041379f4a47cd05a88bed2eb1e388986e9b89c245505b43a2f2cf91d2e81eef(handle);

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.clearAllCharacters()");
        }
    }

    public void updateEncryptedData(int inValue) throws CodeException {
        // A new random int is drawn on each call, so repeated identical input values reach native
        // code with independently drawn companions.
        int random = randomGenerator.nextInt();

        JniResult jniResult = SwipeLockCryptorJni.fec875c7a659931be5a2ed3e9ec211a996c1316f6cf2efa60f134c780f9b27c2(handle,
                inValue, random);

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.updateEncryptedData()");
        }
    }

    public String getEncryptedValue(int breakPoint, HashType hashType,
                                    HashDataFormatType hashDataFormatType) throws CodeException {
        // Enums are sent by ordinal, so their declaration order is part of the native contract:
        // SIPKIT_HASH_SHA256 goes as 1 and SIPKIT_HASH_FORMAT_BASE64 as 2. A null hashType or
        // hashDataFormatType throws NullPointerException here, before native code runs.
        JniResult jniResult = SwipeLockCryptorJni._7f89dffc9bb42e8b5ae1716ec2cbcc3f3fbc041ea1c901ece28de8cd229d3cec(handle,
                breakPoint, hashType.ordinal(), hashDataFormatType.ordinal());

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.getEncryptedValue()");
        }

        return jniResult.getStringResult();
    }

    public String getEncryptRandomNumber() throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni
                .b5891594d763911728e7083e5c8db24d98a44525a2c0122450b7cef207fa3926(handle);

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.getEncryptRandomNumber()");
        }

        return jniResult.getStringResult();
    }

    public int[] getItemTag() throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni._80c266d4f66aa443b2e044025a8fd68f62a45ec495478dc975e05f4b4f4bf9ae(handle);

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.getEncryptedValue()");
        }

        return jniResult.getIntArrayResult();
    }

    /**
     * Releases the native instance. Errors are only logged, never thrown, so this can run from
     * finalize(). The handle field is cleared afterwards, so later calls do nothing.
     */
    public void uninitial() throws Throwable {
        MLog.traceInfo("SwipeLockCryptor.uninitial() called");
        if (handle == 0) {
            return;
        }
        JniResult jniResult = SwipeLockCryptorJni._4fb0f7de34765cba6acd89cb3164785d2c673996837b16b69c11e6552fd6bc17(handle);
        // Cleared even when the release reports an error, so a failed release is never retried on
        // this object.
        handle = 0;

        if (jniResult.getErrorCode() != JniResult.jni_success) {
            MLog.traceError("error in SwipeLockCryptor.finalize(): jniResult errorCode: "
                    + jniResult.getErrorCode());
        }
    }

    public boolean checkInputValueMatch(long decryptValue)
            throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni._9789690cffd6a2e820c2eb764a39f4e980ca52b5eeb306afcd661d91f141d507(handle,
                decryptValue);

        // Unlike the other calls, a native error is logged and reported as no match, so callers
        // cannot tell a failure from a mismatch.
        if (jniResult.getErrorCode() != JniResult.jni_success) {
            MLog.traceError("error in SwipeLockCryptor.checkInputValueMatch(): jniResult errorCode: "
                    + jniResult.getErrorCode());
            return false;
        }

        return jniResult.getBoolResult();
    }

    public String getPlainDataHashValue() throws CodeException {
        JniResult jniResult = SwipeLockCryptorJni
                .c485b8e7529b82018a20d54f56ccd26efac366fb9d526fe8a35745378394a9e1(handle);

        // The code is logged and also thrown.
        if (jniResult.getErrorCode() != JniResult.jni_success) {
            MLog.traceError("error in SwipeLockCryptor.getPlainDataHashValue(): jniResult errorCode: "
                    + jniResult.getErrorCode());
            throw new CodeException(jniResult.getErrorCode(), "error in SwipeLockCryptor.getPlainDataHashValue()");
        }

        return jniResult.getStringResult();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs after super.finalize(); if uninitial was already called explicitly, the zero handle
        // makes this a no-op.
        uninitial();
    }

    /**
     * Exposes the raw native handle, which reads zero after uninitial.
     */
    public long getHandle() {
        return handle;
    }
}
