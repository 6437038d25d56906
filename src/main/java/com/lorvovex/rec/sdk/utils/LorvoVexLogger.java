/*
 * Sends error-level messages to Android's Log under the given tag.
 */
package com.lorvovex.rec.sdk.utils;

import android.util.Log;

public class LorvoVexLogger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

}
