/*
 * Renders a playable ad from the model passed in the launching intent: the ad's local index.html
 * fills a WebView, with a close button and a call-to-action button on top. dispatchTouchEvent logs
 * touches and decides whether the user interacted before closing. close uses that decision to send
 * a reward or no-reward event, then reports, uploads the touch log and finishes. Every event goes
 * to PlayableAdManager as a bundle for the model's placement.
 */
package com.beldedor.playablead.scene.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.tracking.EventTracker;
import com.beldedor.playablead.business.tracking.TouchActionLog;
import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * Shows a playable ad: its index.html in a WebView, a close button and a call-to-action button.
 */
public class PlayableAdActivity extends Activity implements View.OnClickListener {

    private PlayableAdModel model;
    private TouchActionLog touchLog;
    private WebView webView;
    private Button closeButton, actionButton;
    private float downX, downY;
    private int step = 1;
    private boolean touched, closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = getIntent().getParcelableExtra("model");
        // Without a model there is nothing to show; touchLog and webView stay null, and onDestroy
        // and dispatchTouchEvent both allow for that.
        if (model == null) {
            finish();
            return;
        }
        // The log is keyed by the ad id, falling back to uid when the ad id is empty.
        touchLog = new TouchActionLog(TextUtils.isEmpty(model.adId) ? model.uid : model.adId);

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        closeButton = new Button(this);
        closeButton.setText("X");
        closeButton.setOnClickListener(this);
        root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        actionButton = new Button(this);
        actionButton.setText("Install");
        actionButton.setOnClickListener(this);
        root.addView(actionButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        webView.loadUrl("file://" + model.resourcePath + "/index.html");

        // Played and display are reported once per activity creation, not on each resume.
        dispatch("played", null, null);
        PlayableAdManager.getInstance().reportDisplay(this, model);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            close();
            return;
        }
        // Any click that is not the close button comes from the call-to-action button, the only
        // other view given this listener.
        dispatch("clicked", "status", "cta");
        PlayableAdManager.getInstance().reportClick(this, model);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + model.packageName)));
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the same package page is opened as a web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + model.packageName)));
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // The back key and the close button both end here; the flag makes a second call a no-op,
        // so the close events are sent once.
        if (closed) {
            return;
        }
        closed = true;
        // Only ad sources 1 and 3 get a reward decision, and it is dispatched before the close
        // event.
        if (model.adSource == 1 || model.adSource == 3) {
            if (touched) {
                dispatch("reward", null, null);
            } else {
                dispatch("noReward", "reason", "closed before play");
            }
        }
        PlayableAdManager.getInstance().reportClose(this, model);
        EventTracker.trackAction(this, model.adSource, touchLog.toString(), model.trackingKey);
        dispatch("close", null, null);
        finish();
    }

    // Records each touch (window coordinates); a touch ending on the call-to-action button is valid and ends a step,
    // one ending on the close button is no play
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getAction is compared whole, so the extra pointers of a multi-touch gesture are not
        // logged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && touchLog != null) {
            float dx = ev.getX() - downX, dy = ev.getY() - downY;
            int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            // A tap is a touch that moved less than the touch slop on both axes. dir is 0 for a
            // tap; otherwise the dominant axis gives 1 or 2 for left or right, and 3 or 4 for up
            // or down. E.g. down (100,200), up (40,210) with slop 16 gives dx -60 and dy 10, so
            // dir is 1.
            boolean tap = Math.abs(dx) < slop && Math.abs(dy) < slop;
            int dir = tap ? 0 : Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 1 : 2) : (dy < 0 ? 3 : 4);
            int[] at = new int[2];
            actionButton.getLocationInWindow(at);
            int valid = ev.getX() >= at[0] && ev.getX() < at[0] + actionButton.getWidth()
                    && ev.getY() >= at[1] && ev.getY() < at[1] + actionButton.getHeight() ? 1 : 0;
            // The touch is logged with the current step; step grows only after valid touches, so
            // it counts them starting from 1.
            touchLog.recordTouch(step, downX, downY, ev.getX(), ev.getY(), tap ? 0 : 1, dir, valid);
            closeButton.getLocationInWindow(at);
            // Once any touch ends outside the close button, touched stays true for the rest of the
            // activity.
            touched |= ev.getX() < at[0] || ev.getX() >= at[0] + closeButton.getWidth()
                    || ev.getY() < at[1] || ev.getY() >= at[1] + closeButton.getHeight();
            step += valid;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private void dispatch(String action, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("eventAction", "com.beldedor.playablead." + action);
        bundle.putParcelable("model", model);
        if (key != null) {
            bundle.putString(key, value);
        }
        PlayableAdManager.getInstance().dispatchEvent(this, model.placementId, bundle);
    }
}
