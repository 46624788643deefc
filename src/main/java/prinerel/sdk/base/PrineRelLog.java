/*
 * Sends every SDK message at debug level under the fixed tag PrineRel.
 */
package prinerel.sdk.base;

import android.util.Log;

/**
 * Writes the SDK's messages to Android's log.
 */
public class PrineRelLog {

    private static final String TAG = "PrineRel";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
