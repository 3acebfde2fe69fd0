/*
 * Shows one playable ad. setModel holds the model, and isReady checks that the model's unzipped
 * resource exists on disk. activate opens PlayableAdActivity with the model, and release drops the
 * model so the scene reports not ready.
 */
package com.beldedor.playablead.scene.core;

import android.content.Context;
import android.content.Intent;

import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import java.io.File;

// One ad ready to show: its unzipped resource, shown in PlayableAdActivity
public class DefaultPlayableScene implements PlayableScene {

    private PlayableAdModel model;

    @Override
    public void setModel(PlayableAdModel model) {
        this.model = model;
    }

    @Override
    public boolean isReady() {
        return model != null && new File(model.resourcePath).exists();
    }

    @Override
    public void activate() {
        Context context = AppContextHolder.getAppContext();
        Intent intent = new Intent(context, PlayableAdActivity.class);
        // Passed as a Parcelable under the key model, so PlayableAdModel's parcel code decides
        // which fields reach the screen.
        intent.putExtra("model", model);
        // Required because the activity is started from the application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void release() {
        model = null;
    }
}
