package com.beldedor.playablead;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.beldedor.playablead.app.PlayableAd;
import com.beldedor.playablead.business.PathUtil;
import com.beldedor.playablead.business.PlayableBaseSdk;
import com.beldedor.playablead.scene.core.PlayableAdActivity;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.up.ads.stub.PlayableApiServer;
import com.up.ads.stub.PlayableResServer;
import com.up.ads.stub.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdTest extends PlayableRig {

    @Test
    public void interstitialLoadsShowsAndReports() throws Exception {
        PlayableAd ad = newAd("pa_demo_il", "INTERSTITIAL_demo", PlayableBaseSdk.IL_AD);
        ad.load();
        waitForCall("loaded");
        assertTrue(ad.isReady());
        assertEquals(1, PlayableApiServer.REQUESTS.size());
        assertEquals("pa_demo_il", PlayableApiServer.REQUESTS.get(0).get("__app_key"));
        assertEquals(1, PlayableResServer.REQUESTS.size());
        assertTrue(new File(PathUtil.getStorageDir(app, "pa_il_1"), "index.html").exists());

        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        PlayableAdModel model = intent.getParcelableExtra("model");
        assertEquals("INTERSTITIAL_demo", model.placementId);
        Activity activity = Robolectric.buildActivity(PlayableAdActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(2).performClick();
        assertEquals("market://details?id=com.example.game.one", shadowOf(app).getNextStartedActivity().getDataString());
        root.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "closed"), calls);
        waitFor(() -> ReportServer.EVENTS.size() >= 9);
        for (Map<String, String> e : ReportServer.EVENTS) System.out.println(e.get("__act") + " " + e.get("__ad_type") + " " + e.get("__aff_key") + " " + e.get("__place"));
        waitFor(() -> PlayableApiServer.REQUESTS.size() == 2 && ad.isReady());
        assertEquals(1, PlayableResServer.REQUESTS.size());
    }
}
