// Stand-in for the swipe-lock native library (SwipeLockCryptor, smkernel, cfcaMLog), which cannot load on the JVM host: keeps each cryptor's pattern in Java.
package com.lorvatix.mobile.swipelockcryptor;

import android.util.Base64;

import com.lorvatix.mobile.swipelockview.HashDataFormatType;
import com.lorvatix.mobile.swipelockview.HashType;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each handle is one cryptor: the server random, the key algorithm, a shuffled tag for each of the
 * nine cells (new on every clear) and the cells entered, in order. The plain hash depends on the
 * cells alone; the "encrypted" value hashes the server random with the cells, as no server key
 * exists on this host to encrypt with.
 */
public class SwipeLockCryptorJni {

    public static String libraryName = "SwipeLockCryptor";

    private static final int ERROR_NO_INSTANCE = -1342111740;
    private static final int ERROR_BAD_PARAM = -1342111738;
    private static final Map<Long, State> STATES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long sNextHandle = 1;

    private static final class State {
        byte[] serverRandom = new byte[0];
        int algorithm;
        final int[] tags = new int[9];
        final List<Integer> cells = new ArrayList<>();

        State() {
            clear();
        }

        void clear() {
            cells.clear();
            for (int i = 0; i < 9; i++) {
                tags[i] = i;
            }
            for (int i = 8; i > 0; i--) {
                int j = RANDOM.nextInt(i + 1);
                int t = tags[i];
                tags[i] = tags[j];
                tags[j] = t;
            }
        }

        byte[] pattern() {
            StringBuilder builder = new StringBuilder();
            for (int cell : cells) {
                builder.append(cell);
            }
            return builder.toString().getBytes(StandardCharsets.US_ASCII);
        }
    }

    private static synchronized State state(long handle) {
        return STATES.get(handle);
    }

    /** create */
    public static synchronized JniResult _8b6be406e2df63511d31eb64fab11deab0723a986628cc8ae8747760ad6b0fab() {
        long handle = sNextHandle++;
        STATES.put(handle, new State());
        return new JniResult(handle);
    }

    /** release */
    public static synchronized JniResult _4fb0f7de34765cba6acd89cb3164785d2c673996837b16b69c11e6552fd6bc17(long handle) {
        return new JniResult(STATES.remove(handle) != null ? JniResult.jni_success : ERROR_NO_INSTANCE);
    }

    /** clear the cells entered */
    public static JniResult _6041379f4a47cd05a88bed2eb1e388986e9b89c245505b43a2f2cf91d2e81eef(long handle) {
        State state = state(handle);
        if (state == null) {
            return new JniResult(ERROR_NO_INSTANCE);
        }
        state.clear();
        return new JniResult(JniResult.jni_success);
    }

    /** the value sent for the pattern, hashed and formatted as asked */
    public static JniResult _7f89dffc9bb42e8b5ae1716ec2cbcc3f3fbc041ea1c901ece28de8cd229d3cec(long handle,
            int breakPoint, int hashType, int hashDataFormatType) {
        State state = state(handle);
        if (state == null) {
            return new JniResult(ERROR_NO_INSTANCE);
        }
        HashType type = null;
        for (HashType candidate : HashType.values()) {
            if (candidate.ordinal() == hashType) {
                type = candidate;
            }
        }
        HashDataFormatType format = null;
        for (HashDataFormatType candidate : HashDataFormatType.values()) {
            if (candidate.ordinal() == hashDataFormatType) {
                format = candidate;
            }
        }
        if (type == null || format == null) {
            return new JniResult(ERROR_BAD_PARAM);
        }
        byte[] pattern = state.pattern();
        byte[] data = new byte[state.serverRandom.length + pattern.length];
        System.arraycopy(state.serverRandom, 0, data, 0, state.serverRandom.length);
        System.arraycopy(pattern, 0, data, state.serverRandom.length, pattern.length);
        byte[] digest = digest(type, data);
        switch (format) {
            case SIPKIT_HASH_FORMAT_HEX_STRING:
                return new JniResult(hex(digest));
            case SIPKIT_HASH_FORMAT_BASE64:
                return new JniResult(Base64.encodeToString(digest, Base64.NO_WRAP));
            default:
                return new JniResult(new String(digest, StandardCharsets.ISO_8859_1));
        }
    }

    /** tags of the nine cells, by cell */
    public static JniResult _80c266d4f66aa443b2e044025a8fd68f62a45ec495478dc975e05f4b4f4bf9ae(long handle) {
        State state = state(handle);
        return state == null ? new JniResult(ERROR_NO_INSTANCE) : new JniResult(state.tags.clone());
    }

    /** whether two cryptors hold the same pattern */
    public static JniResult _9789690cffd6a2e820c2eb764a39f4e980ca52b5eeb306afcd661d91f141d507(long handle,
            long decryptValue) {
        State state = state(handle);
        State other = state(decryptValue);
        if (state == null || other == null) {
            return new JniResult(ERROR_NO_INSTANCE);
        }
        return new JniResult(state.cells.equals(other.cells));
    }

    /** set the server random (Base64) */
    public static JniResult a78a16b72f4c99f92d21680b4b8ffe68f551788be76912a1814bbdb8363de8d7(long handle,
            String base64ServerRandom) {
        State state = state(handle);
        if (state == null) {
            return new JniResult(ERROR_NO_INSTANCE);
        }
        try {
            state.serverRandom = Base64.decode(base64ServerRandom, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new JniResult(ERROR_BAD_PARAM);
        }
        return new JniResult(JniResult.jni_success);
    }

    /** the server random, Base64, to send with the value */
    public static JniResult b5891594d763911728e7083e5c8db24d98a44525a2c0122450b7cef207fa3926(long handle) {
        State state = state(handle);
        return state == null ? new JniResult(ERROR_NO_INSTANCE)
                : new JniResult(Base64.encodeToString(state.serverRandom, Base64.NO_WRAP));
    }

    /** SHA-256 of the pattern alone, hex; the same pattern always gives the same value */
    public static JniResult c485b8e7529b82018a20d54f56ccd26efac366fb9d526fe8a35745378394a9e1(long handle) {
        State state = state(handle);
        return state == null ? new JniResult(ERROR_NO_INSTANCE)
                : new JniResult(hex(digest(HashType.SIPKIT_HASH_SHA256, state.pattern())));
    }

    /** key algorithm: 0 SM2, 1 RSA */
    public static JniResult f1d2cbf3e580e8f3ac23c692263370ae8e18201c3b0f6f0f47757a8d1b84e164(long handle,
            int algorithmType) {
        State state = state(handle);
        if (state == null) {
            return new JniResult(ERROR_NO_INSTANCE);
        }
        if (algorithmType != 0 && algorithmType != 1) {
            return new JniResult(ERROR_BAD_PARAM);
        }
        state.algorithm = algorithmType;
        return new JniResult(JniResult.jni_success);
    }

    /** add an entered cell, given by its tag */
    public static JniResult fec875c7a659931be5a2ed3e9ec211a996c1316f6cf2efa60f134c780f9b27c2(long handle,
            int inputvalue, int random) {
        State state = state(handle);
        if (state == null) {
            return new JniResult(ERROR_NO_INSTANCE);
        }
        for (int cell = 0; cell < 9; cell++) {
            if (state.tags[cell] == inputvalue) {
                state.cells.add(cell);
                return new JniResult(JniResult.jni_success);
            }
        }
        return new JniResult(ERROR_BAD_PARAM);
    }

    private static byte[] digest(HashType type, byte[] data) {
        if (type == HashType.SIPKIT_HASH_SM3) {
            SM3Digest sm3 = new SM3Digest();
            sm3.update(data, 0, data.length);
            byte[] out = new byte[sm3.getDigestSize()];
            sm3.doFinal(out, 0);
            return out;
        }
        try {
            return MessageDigest.getInstance(type == HashType.SIPKIT_HASH_SHA1 ? "SHA-1" : "SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
