// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.util;

import android.util.Log;

import java.util.Arrays;

public class Logger {
    private static final String TAG = "Oneway";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static void debug(Object... msgs) {
        Log.d(TAG, Arrays.toString(msgs));
    }

    public static void logException(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }
}
