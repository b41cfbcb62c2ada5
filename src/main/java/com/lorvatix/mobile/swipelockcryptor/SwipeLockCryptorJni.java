/*
 * Declares static native entry points for the cryptor, each returning a JniResult. All but the
 * no-argument one take the handle plus plain values; createInstance uses that no-argument one to
 * obtain the handle. The static block loads three native libraries when the class initializes,
 * before any of these methods can be called.
 */
package com.lorvatix.mobile.swipelockcryptor;

public class SwipeLockCryptorJni {

    /**
     * Read only during class initialization, so assigning it afterwards does not change which
     * library was loaded.
     */
    public static String libraryName = "SwipeLockCryptor";

    static {
        // If any library fails to load, System.loadLibrary throws UnsatisfiedLinkError and the
        // class cannot initialize, so no native method here can then be used.
        System.loadLibrary("cfcaMLog");
        System.loadLibrary("smkernel");
        System.loadLibrary(libraryName);
    }

    public static native JniResult _4fb0f7de34765cba6acd89cb3164785d2c673996837b16b69c11e6552fd6bc17(long handle);

    public static native JniResult _6041379f4a47cd05a88bed2eb1e388986e9b89c245505b43a2f2cf91d2e81eef(long handle);

    public static native JniResult _7f89dffc9bb42e8b5ae1716ec2cbcc3f3fbc041ea1c901ece28de8cd229d3cec(long handle,
                                                     int breakPoint, int hashType, int hashDataFormatType);

    public static native JniResult _80c266d4f66aa443b2e044025a8fd68f62a45ec495478dc975e05f4b4f4bf9ae(long handle);

    public static native JniResult _8b6be406e2df63511d31eb64fab11deab0723a986628cc8ae8747760ad6b0fab();

    public static native JniResult _9789690cffd6a2e820c2eb764a39f4e980ca52b5eeb306afcd661d91f141d507(long handle,
                                                        long decryptValue);

    public static native JniResult a78a16b72f4c99f92d21680b4b8ffe68f551788be76912a1814bbdb8363de8d7(long handle,
                                                   String base64ServerRandom);

    public static native JniResult b5891594d763911728e7083e5c8db24d98a44525a2c0122450b7cef207fa3926(long handle);

    public static native JniResult c485b8e7529b82018a20d54f56ccd26efac366fb9d526fe8a35745378394a9e1(long handle);

    public static native JniResult f1d2cbf3e580e8f3ac23c692263370ae8e18201c3b0f6f0f47757a8d1b84e164(long handle,
                                                int algorithmType);

    public static native JniResult fec875c7a659931be5a2ed3e9ec211a996c1316f6cf2efa60f134c780f9b27c2(long handle,
                                                       int inputvalue, int random);
}
