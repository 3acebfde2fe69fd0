// Stand-in for the vendor's closed codec (UpDecode): Base64 of the UTF-8 text.
package com.sm.up.decode;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class UpDecode {

    public static void initWithContext(Context context) {
    }

    public static String encodeTextForString(String text, String key) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeTextForString(String text, String key) {
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
