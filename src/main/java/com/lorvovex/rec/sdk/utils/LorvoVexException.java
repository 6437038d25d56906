/*
 * Formats an error code and message as "code: message" text.
 */
package com.lorvovex.rec.sdk.utils;

public class LorvoVexException {

    public static String toErrorString(int code, String message) {
        return code + ": " + message;
    }

}
