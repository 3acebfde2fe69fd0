/*
 * Prints log messages to Android's log under two static switches and forwards each message to an
 * optional LogListener on the main thread. The switches and listener are process-wide static state
 * shared by every caller.
 */
package com.beldedor.playablead.business.tracking;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class Logger {
    public static boolean verbose;
    public static boolean enabled;

    private static LogListener listener;
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void setVerbose(boolean bl) {
        verbose = bl;
    }

    public static void setEnabled(boolean bl) {
        enabled = bl;
    }
    public static void log(final String message) {
        logFiltered(message, false);
    }

    public static void log(String message, boolean feature) {
        logFiltered(message, feature);
    }

    /**
     * A feature message prints only when verbose is set, and any other message only when enabled
     * is set. For example, log("a") with enabled false prints nothing. The listener check is
     * separate from both flags, so a set listener still receives "a".
     */
    public static void logFiltered(final String message, boolean feature) {
        if (feature) {
            if (verbose) {
                Log.i("BELDEDOR_PLAYABLEAD", message);
            }
        } else if (enabled) {
            Log.i("BELDEDOR_PLAYABLEAD", message);
        }

        if (listener != null) {
            // Posting to the main-looper handler makes onLog run later on the main thread, not on
            // the caller's thread, and the listener field is read again at that time.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLog(message);
                }
            });
        }
    }

}
