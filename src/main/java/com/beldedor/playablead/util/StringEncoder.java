/*
 * Passes text to UpDecode.encodeTextForString with null as the second argument.
 */
package com.beldedor.playablead.util;

import com.sm.up.decode.UpDecode;

public final class StringEncoder {

    public static String encode(String s) {
        return UpDecode.encodeTextForString(s, null);
    }
}
