/*
 * Holds two nested classes; only Placeholder declares a field, a private static int.
 */
package com.lorvatix.buildinfo;

public final class ResourceIds {
    public static final class Placeholder {
        private static int value;
    }
    public static final class SlotHolder {
    }
}
