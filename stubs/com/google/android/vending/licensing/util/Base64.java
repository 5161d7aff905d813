// Stand-in for the Play Licensing library's Base64: hands on to java.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
