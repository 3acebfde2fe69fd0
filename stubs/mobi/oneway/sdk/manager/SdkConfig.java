// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.manager;

import android.app.Activity;
import android.content.Context;

public class SdkConfig {
    public static String appId;
    public static Context applicationContext;
    public static Activity activity;

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setActivity(Activity a) {
        activity = a;
    }
}
