/*
 * Checks how the tracking builder sends events and fills its extra config map, with reporting
 * switched on and the report server available and emptied before each test. One test logs a load
 * key and a show key and expects only the show event to reach the server, with its parameters
 * intact; the other stores a privacy status and checks which device fields the extra map then
 * holds.
 */
package com.up.ads.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.up.ads.UpBaseSdk;
import com.up.ads.stub.ReportServer;
import com.up.channel.Poll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {
    /**
     * Device fields that must be absent from the extra config map while the stored status is 2 and
     * all present once it is 1.
     */
    private static final List<String> PRIVATE = Arrays.asList("__language", "__model", "__brand", "__system_version", "__w", "__h", "__install_fb", "__device_id");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UpBaseSdk.setContext(app);
        UpBaseSdk.setOpenReporting(true);
        ReportServer.install();
        ReportServer.setAvailable(true);
        ReportServer.EVENTS.clear();
    }

    @Test
    public void logReachesTheReportServerDecodedButALoadKeyDoesNot() throws Exception {
        Map<String, String> params = Collections.singletonMap("__slot", "s 1+2");
        TrackingHelper.build().setKey("_NEW_PA_LOAD").addParams(params).log();
        TrackingHelper.build().setKey("_NEW_PA_SHOW").addParams(params).log();

        // Waits for the first event to arrive; the size check afterwards confirms the load key
        // produced none.
        Poll.until(() -> !ReportServer.EVENTS.isEmpty());
        Map<String, String> event = ReportServer.EVENTS.get(0);
        assertEquals("_NEW_PA_SHOW", event.get("__act"));
        // The space and the plus sign survive the trip, so the server sees the value exactly as
        // logged.
        assertEquals("s 1+2", event.get("__slot"));
        assertEquals(app.getPackageName(), event.get("__pkg"));
        assertEquals(1, ReportServer.EVENTS.size());
    }

    @Test
    public void refusedPrivacyKeepsThePrivateFieldsOutOfTheExtraConfigMap() {
        SpHelper.putInt(app, AccessPrivacyInfoManager.KEY_GDPR_STATUS, 2);
        TrackingHelper.removePrivacyInfoConfigDefined();
        TrackingHelper.build().withExtraConfigMap();
        assertEquals("android", TrackingHelper.EXTRA_CONFIG_MAP.get("__os"));
        for (String key : PRIVATE) {
            assertFalse(key, TrackingHelper.EXTRA_CONFIG_MAP.containsKey(key));
        }

        // Switching the stored status to 1 brings every private field back on the next rebuild of
        // the map.
        SpHelper.putInt(app, AccessPrivacyInfoManager.KEY_GDPR_STATUS, 1);
        TrackingHelper.build().withExtraConfigMap();
        assertTrue(TrackingHelper.EXTRA_CONFIG_MAP.keySet().containsAll(PRIVATE));
    }
}
