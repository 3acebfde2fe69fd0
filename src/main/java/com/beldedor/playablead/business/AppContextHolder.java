/*
 * Keeps a process-wide weak reference to the application context, so code without a Context at
 * hand can reach one without keeping it alive.
 */
package com.beldedor.playablead.business;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public final class AppContextHolder {
    private static WeakReference<Context> contextRef = null;

    public static void setAppContext(Context context) {
        if (context instanceof Application) {
            contextRef = new WeakReference<>(context);
        } else {
            // Any other context is swapped for its application context, so an Activity passed in
            // is not what gets stored.
            contextRef = new WeakReference<>(context.getApplicationContext());
        }
    }

    public static Context getAppContext() {
        // Null before the first set call or once the context has been collected.
        if (contextRef == null || contextRef.get() == null) {
            return null;
        }
        return contextRef.get();
    }
}
