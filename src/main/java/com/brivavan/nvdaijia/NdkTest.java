/*
 * Loads the native library SignatureLib when the class is first used, and exposes its four static
 * native methods.
 */
package com.brivavan.nvdaijia;

public class NdkTest {

    static {
        System.loadLibrary("SignatureLib");
    }

    public static native int doAdd(int a, int b);

    public static native String getKey();

    public static native String getKeyOther();

    public static native String getString();
}
