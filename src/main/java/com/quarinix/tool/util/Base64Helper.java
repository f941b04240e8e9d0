package com.quarinix.tool.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64文本解码
 */
public class Base64Helper {

    /**
     * Returns the UTF-8 text the input encodes. Input that is not valid Base64 comes back
     * unchanged.
     */
    public static String decodeBase64(String text) {
        // android.util.Base64 skips characters outside its alphabet instead of rejecting them.
        if (!text.matches("[A-Za-z0-9+/=\\s]*")) {
            return text;
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
