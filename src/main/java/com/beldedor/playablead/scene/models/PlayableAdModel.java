/*
 * Describes one playable ad. Some fields come from the server and are filled by
 * ConfigParser.parse; others are set at run time. It is Parcelable so it can travel as an Intent
 * extra to the ad screen. The private constructor and writeToParcel must handle all 20 fields in
 * the same order and with the same types, or every field after the first mismatch is read wrong.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayableAdModel implements Parcelable {

    // from the server
    public String uid;
    public String name;
    public String resourceName;
    public String resourceUrl;
    public String resourceSize;
    public String packageName;
    public String extra;
    public int expireSeconds;
    public String adType;
    public int type;
    public String configVersion;
    public String resourceId;

    // set at run time
    public String adId;
    public String affKey;
    public String placementId;
    public int adSource;
    public String trackingKey;
    public String resourcePath;
    public String tempPath;
    public long readyTime;

    /**
     * Needed by ConfigParser, which creates an empty model and then fills its fields one by one.
     */
    public PlayableAdModel() {
    }

    /**
     * Reached only through CREATOR. Its reads mirror writeToParcel one to one, so a new field has
     * to be added at the same position in both methods.
     */
    private PlayableAdModel(Parcel in) {
        uid = in.readString();
        name = in.readString();
        resourceName = in.readString();
        resourceUrl = in.readString();
        resourceSize = in.readString();
        packageName = in.readString();
        extra = in.readString();
        expireSeconds = in.readInt();
        adType = in.readString();
        type = in.readInt();
        configVersion = in.readString();
        resourceId = in.readString();
        adId = in.readString();
        affKey = in.readString();
        placementId = in.readString();
        adSource = in.readInt();
        trackingKey = in.readString();
        resourcePath = in.readString();
        tempPath = in.readString();
        readyTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(resourceName);
        dest.writeString(resourceUrl);
        dest.writeString(resourceSize);
        dest.writeString(packageName);
        dest.writeString(extra);
        dest.writeInt(expireSeconds);
        dest.writeString(adType);
        dest.writeInt(type);
        dest.writeString(configVersion);
        dest.writeString(resourceId);
        dest.writeString(adId);
        dest.writeString(affKey);
        dest.writeString(placementId);
        dest.writeInt(adSource);
        dest.writeString(trackingKey);
        dest.writeString(resourcePath);
        dest.writeString(tempPath);
        dest.writeLong(readyTime);
    }

    /**
     * 0: the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild models from a parcel, for example from an
     * Intent extra.
     */
    public static final Creator<PlayableAdModel> CREATOR = new Creator<PlayableAdModel>() {
        @Override
        public PlayableAdModel createFromParcel(Parcel in) {
            return new PlayableAdModel(in);
        }

        @Override
        public PlayableAdModel[] newArray(int size) {
            return new PlayableAdModel[size];
        }
    };
}
