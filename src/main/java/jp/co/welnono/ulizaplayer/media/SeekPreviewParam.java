/*
 * Holds the settings for seek-preview thumbnails: an image URL, thumbnail width and height, a
 * thumbnail count and a horizontal count. Instances are made from JSON through the Builder, whose
 * build step returns null for an empty URL or a count of zero or less, so callers must null-check.
 * The object is Parcelable, writing URL, width, height and count in that order and reading them
 * back in the same order.
 */
package jp.co.welnono.ulizaplayer.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class SeekPreviewParam implements Parcelable {

    private static final String TAG = "SeekPreviewParam";

    private static final int DEFAULT_THUMBNAIL_COUNT = 200;
    private static final int DEFAULT_THUMBNAIL_COUNT_HORIZONTAL = 10;

    public static final String KEY_SEEKPREVIEW_URL = "url";
    public static final String KEY_SEEKPREVIEW_THUMBNAIL_WIDTH = "thumbnailWidth";
    public static final String KEY_SEEKPREVIEW_THUMBNAIL_HEIGHT = "thumbnailHeight";
    public static final String KEY_SEEKPREVIEW_COUNT = "count";

    private String mUrl;
    /**
     * -1 marks a width or height absent from the JSON; validate does not reject it.
     */
    private int mThumbnailWidth = -1;
    private int mThumbnailHeight = -1;
    private int mCount = DEFAULT_THUMBNAIL_COUNT;
    /**
     * No setter, JSON key or parcel slot touches this field, so it stays at 10 on every instance,
     * including those rebuilt from a Parcel.
     */
    private int mCountHorizontal = DEFAULT_THUMBNAIL_COUNT_HORIZONTAL;

    public static class Builder {

        /**
         * Each Builder owns one instance, and build returns that same object. Setters called after
         * build therefore change parameters that were already handed out.
         */
        SeekPreviewParam param = new SeekPreviewParam();

        public Builder setUrl(String url) {
            param.mUrl = url;
            return this;
        }

        public Builder setThumbnailWidth(int width) {
            param.mThumbnailWidth = width;
            return this;
        }

        public Builder setThumbnailHeight(int height) {
            param.mThumbnailHeight = height;
            return this;
        }

        public Builder setCount(int count) {
            param.mCount = count;
            return this;
        }

        public SeekPreviewParam build() {
            return param.validate();
        }
    }

    public SeekPreviewParam() {
    }

    /**
     * Absent width and height become -1 and an absent count becomes 200. An empty URL, or a count
     * of 0 or less from the JSON, makes the result null.
     */
    public static SeekPreviewParam parseSeekPreviwParam(JSONObject json) {
        if (json == null) {
            return null;
        }
        Builder builder = new Builder();
        builder.setUrl(Util.optStringFromJson(json, KEY_SEEKPREVIEW_URL));
        builder.setThumbnailWidth(json.optInt(KEY_SEEKPREVIEW_THUMBNAIL_WIDTH, -1));
        builder.setThumbnailHeight(json.optInt(KEY_SEEKPREVIEW_THUMBNAIL_HEIGHT, -1));
        builder.setCount(json.optInt(KEY_SEEKPREVIEW_COUNT, DEFAULT_THUMBNAIL_COUNT));
        return builder.build();
    }

    public String getUrl() {
        return mUrl;
    }

    public int getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public int getThumbnailHeight() {
        return mThumbnailHeight;
    }

    public int getCount() {
        return mCount;
    }

    public int getCountHorizontal() {
        return mCountHorizontal;
    }

    private SeekPreviewParam validate() {
        if (TextUtils.isEmpty(mUrl)) {
            Log.d(TAG, "URL is empty");
            return null;
        }
        if (mCount <= 0) {
            Log.d(TAG, "count is less than or equal to zero");
            return null;
        }
        return this;
    }

    /**
     * Fields must be read in the order writeToParcel writes them; the horizontal count is not in
     * the parcel and keeps its default.
     */
    public SeekPreviewParam(Parcel in) {
        mUrl = in.readString();
        mThumbnailWidth = in.readInt();
        mThumbnailHeight = in.readInt();
        mCount = in.readInt();
    }

    public static final Parcelable.Creator<SeekPreviewParam> CREATOR = new Parcelable.Creator<SeekPreviewParam>() {
        public SeekPreviewParam createFromParcel(Parcel in) {
            return new SeekPreviewParam(in);
        }

        public SeekPreviewParam[] newArray(int size) {
            return new SeekPreviewParam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeInt(mThumbnailWidth);
        dest.writeInt(mThumbnailHeight);
        dest.writeInt(mCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
