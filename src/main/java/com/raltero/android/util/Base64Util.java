/*
 * Thin wrappers that convert between bytes and text with android.util.Base64; the one-argument
 * encode fixes the flags to NO_WRAP.
 */
package com.raltero.android.util;

import android.util.Base64;

/**
 * Base64 on the platform's android.util.Base64; flags as there (0 is DEFAULT).
 */
public class Base64Util {

    /**
     * Flags pass through unchanged and may be combined, for example Base64.NO_WRAP |
     * Base64.URL_SAFE.
     */
    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }

    /**
     * On one line, for header values such as Basic authorization.
     */
    public static String encode(byte[] data) {
        return encode(data, Base64.NO_WRAP);
    }
}
