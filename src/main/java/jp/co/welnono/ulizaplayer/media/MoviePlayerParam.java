/*
 * Carries the settings for one movie playback session: content URL and protocol, media type, start
 * position, DRM and cast identifiers, a token, speed, control mask, beacon, seek-preview,
 * panorama, analytics and JSON option blocks. A nested Builder fills a fresh instance either field
 * by field or in one pass from a PlayerStartParam, deriving type, locality and fallbacks along the
 * way, and build() hands back that same instance. The object can be sent through a Parcel, but
 * only a subset of its fields is written, and the Parcel constructor must read them in exactly the
 * order writeToParcel writes them.
 */
package jp.co.welnono.ulizaplayer.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.PlayerStartParam;

import org.json.JSONObject;

public class MoviePlayerParam implements Parcelable {

    private String mTitle;
    private String mContentUrl;
    private String mContentProtocol;
    /**
     * Decided by the builder from the asset URI or forced to PLAYLIST; writeToParcel writes its
     * name(), so it must be set before the object is parceled.
     */
    private MediaType.MediaContentType mContentType;
    private boolean mIsLocalMedia;
    private int mStartPosition;
    private String mWidevineStreamId;
    private String mCastVideoId;
    private String mSecureToken;
    private PanoramaParam mPanoramaParam = null;
    /**
     * Starts at the same constant the builder later passes to setSpeed, so an object made with the
     * no-arg constructor and a built one agree on speed.
     */
    private double mSpeed = VariantPlaylist.FIRST_INDEX_KEYVALUE;
    private int mPlayerControlMask;
    private String mBeaconPresetParam;
    private boolean mIsPlayList = false;

    private SeekPreviewParam mSeekPreviewParam;
    private String mSid = null;
    /**
     * Null or empty means fullscreen playback; see isFullscreenMode.
     */
    private String mExternalViewStartParam = null;
    private int mIndex = 0;
    private JSONObject mAnalyticsGACustomData;
    private List<Float> playbackRates;
    private boolean mDisableBackgroundPlayback = false;  //default: false (enable background play back)
    public JSONObject mSubtitleParam;
    public JSONObject mPlaylistParam;
    public JSONObject mEnlargementParam;

    //------------------------------------------------------------------------
    public static class Builder {
        /**
         * The single instance every setter writes into; build() returns it without copying, so
         * setter calls made after build() still change the returned object.
         */
        private MoviePlayerParam newParam;
        public Builder() {
            newParam = new MoviePlayerParam();
        }

        /**
         * Shortcut for builderFromAppStartParam followed by build(), for callers that need no
         * further adjustments.
         */
        public static MoviePlayerParam buildFromAppStartParam(PlayerStartParam param) {
            return (builderFromAppStartParam(param).build());
        }

        /**
         * Maps a PlayerStartParam onto a new builder and returns the builder, so callers can
         * adjust fields before build(). The asset path is dereferenced several times, so it must
         * be non-null.
         */
        public static MoviePlayerParam.Builder builderFromAppStartParam(PlayerStartParam param) {
            MoviePlayerParam.Builder builder = new MoviePlayerParam.Builder();

            // param利用出来るもの
            builder.setIndex(0);
            builder.setTitle(param.getTitle());
            builder.setContentUrl(param.getAssetPath());
            builder.setContentProtocol(param.getProtocol());

            // A playlist URL forces the PLAYLIST type directly; otherwise the type is judged from
            // the asset URI. mIsPlayList is not touched on this path and stays false.
            if (param.isPlayListUrl()) {
                builder.newParam.mContentType = MediaType.MediaContentType.PLAYLIST;
            } else {
                builder.setMediaContentTypeFromContentUri(param.getAssetPath());
            }

            if (!param.getAssetPath().startsWith("http:") && !param.getAssetPath().startsWith("https:")) {
                builder.setIsLocalMedia(true);
            } else {
                builder.setIsLocalMedia(false);
            }

            // Negative start values are clamped to zero; for example -5 becomes 0 and 30 stays 30.
            builder.setStartPosition(param.getStart() > 0 ? param.getStart() : 0);

            // The cast id falls back to the video id when no separate cast id is given, while the
            // Widevine stream id always takes the video id.
            builder.setCastVideoId((param.getCastVideoid()!=null) ? param.getCastVideoid() : param.getVideoId());
            builder.setWidevineStreamId(param.getVideoId());

            builder.setSeekPreviewParam(SeekPreviewParam.parseSeekPreviwParam(param.getSeekPreviewParam()));

            builder.setSecureToken(param.getTicket());
            // Speed is reset to the same default as the field initializer rather than taken from
            // param.
            builder.setSpeed(VariantPlaylist.FIRST_INDEX_KEYVALUE);
            builder.setPlayerControlMask(param.getPlayerCtrlMask());
            builder.setBeaconPresetParam(param.getBeaconPresetParam());

            builder.setSid(param.getSid());

            builder.setExternalViewStartParam(param.getExternalViewStartParam());

            builder.setAnalyticsGACustomData(param.getAnalyticsGaCustomData());
            builder.setPlaybackRates(PlaybackRate.parsePlaybackRates(param.getPlaybackRates()));

            builder.setPanoramaParam(PanoramaParam.parsePanorama(param.getPanoramaParam()));


            builder.setSubtitleParam(param.getSubtitleParam());
            builder.setDisableBackgroundPlayback(param.isDisableBackgroundPlayback());

            builder.setPlaylistParam(param.getPlaylistParam());
            builder.setEnlargementParam(param.getEnlargementParam());

            return builder;
        }

        private Builder setSeekPreviewParam(SeekPreviewParam seekPreviewParam) {
            this.newParam.mSeekPreviewParam = seekPreviewParam;
            return this;
        }

        public Builder setAnalyticsGACustomData(JSONObject keyValuePairs) {
            this.newParam.mAnalyticsGACustomData = keyValuePairs;
            return this;
        }
        private Builder setCastVideoId(String castVideoId) {
            this.newParam.mCastVideoId = castVideoId;
            return this;
        }

        public Builder setExternalViewStartParam(String param) {
            this.newParam.mExternalViewStartParam = param;
            return this;
        }

        public Builder setBeaconPresetParam(String beaconPresetParam) {
            this.newParam.mBeaconPresetParam = beaconPresetParam;
            return this;
        }

        public MoviePlayerParam build() {
            return newParam;
        }

        public Builder setIsLocalMedia(boolean isLocal) {
            this.newParam.mIsLocalMedia = isLocal;
            return this;
        }

        public Builder setPlayerControlMask(int playerCtrlMask) {
            this.newParam.mPlayerControlMask = playerCtrlMask;
            return this;
        }

        public Builder setSecureToken(String secureToken) {
            this.newParam.mSecureToken = secureToken;
            return this;
        }

        public Builder setSpeed(double playSpeed) {
            this.newParam.mSpeed = playSpeed;
            return this;
        }

        public Builder setWidevineStreamId(String widevineStreamId) {
            this.newParam.mWidevineStreamId = widevineStreamId;
            return this;
        }

        public Builder setTitle(String title) {
            this.newParam.mTitle = title;
            return this;
        }

        public Builder setStartPosition(int startPosition) {
            this.newParam.mStartPosition = startPosition;
            return this;
        }

        /**
         * Delegates the type decision to MediaType.judgeMediaContentTypeFromUri;
         * builderFromAppStartParam skips this call for playlist URLs.
         */
        public Builder setMediaContentTypeFromContentUri(String contentUri) {
            // TODO: 連続再生などを入れなければならない
            this.newParam.mContentType = MediaType.judgeMediaContentTypeFromUri(contentUri);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.newParam.mContentUrl = contentUrl;
            return this;
        }
        public Builder setContentProtocol(String contentProtocol) {
            this.newParam.mContentProtocol = contentProtocol;
            return this;
        }

        public Builder setIsPlayList(boolean isPlayList) {
            this.newParam.mIsPlayList = isPlayList;
            return this;
        }

        public Builder setSid(String sid) {
            this.newParam.mSid = sid;
            return this;
        }
        public Builder setIndex(int index) {
            this.newParam.mIndex = index;
            return this;
        }

        public Builder setPlaybackRates(List<Float> speed) {
            this.newParam.playbackRates = speed;
            return this;
        }
        public Builder setPanoramaParam(PanoramaParam panoramaParam) {
            this.newParam.mPanoramaParam = panoramaParam;
            return this;
        }

        public Builder setSubtitleParam(JSONObject param) {
            this.newParam.mSubtitleParam = param;
            return this;
        }

        public Builder setDisableBackgroundPlayback(boolean disableBackgroundPlayback) {
            this.newParam.mDisableBackgroundPlayback = disableBackgroundPlayback;
            return this;
        }

        public Builder setPlaylistParam(JSONObject param) {
            this.newParam.mPlaylistParam = param;
            return this;
        }

        public Builder setEnlargementParam(JSONObject param) {
            this.newParam.mEnlargementParam = param;
            return this;
        }
    }


    //--------------------------------------------------------------------
    public MoviePlayerParam(){}

    /**
     * Rebuilds an object by reading values in the exact order writeToParcel wrote them, so any
     * change to one side must be mirrored on the other. Fields not written there (sid, index,
     * analytics data, playback rates, panorama, background flag and the three JSON blocks) come
     * back at their field defaults.
     */
    public MoviePlayerParam(Parcel in) {
        this.mTitle = in.readString();
        this.mContentUrl = in.readString();
        this.mContentProtocol = in.readString();
        // The type travels as its constant name; valueOf needs an exact match, so renaming a
        // MediaContentType constant breaks reading it back.
        this.mContentType = MediaType.MediaContentType.valueOf(in.readString());
        // Booleans travel as the strings true or false; parseBoolean yields true only for "true"
        // in any letter case, so any other string reads as false.
        this.mIsLocalMedia = Boolean.parseBoolean(in.readString());
        this.mStartPosition = in.readInt();
        this.mWidevineStreamId = in.readString();
        this.mCastVideoId = in.readString();
        this.mSecureToken = in.readString();
        this.mSpeed = in.readDouble();
        this.mPlayerControlMask = in.readInt();
        this.mBeaconPresetParam = in.readString();
        this.mExternalViewStartParam = in.readString();
        this.mIsPlayList = Boolean.parseBoolean(in.readString());
        // written with writeParcelable, so the class name precedes the contents
        this.mSeekPreviewParam = in.readParcelable(SeekPreviewParam.class.getClassLoader());
    }

    /**
     * Zero signals that the parceled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parceled subset in a fixed order. The seek-preview value goes last through
     * writeParcelable with flag 1, which is PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTitle);
        dest.writeString(this.mContentUrl);
        dest.writeString(this.mContentProtocol);
        dest.writeString(this.mContentType.name());
        dest.writeString(Boolean.toString(this.mIsLocalMedia));
        dest.writeInt(this.mStartPosition);
        dest.writeString(this.mWidevineStreamId);
        dest.writeString(this.mCastVideoId);
        dest.writeString(this.mSecureToken);
        dest.writeDouble(this.mSpeed);
        dest.writeInt(this.mPlayerControlMask);
        dest.writeString(this.mBeaconPresetParam);
        dest.writeString(this.mExternalViewStartParam);
        dest.writeString(Boolean.toString(this.mIsPlayList));
        dest.writeParcelable(mSeekPreviewParam, 1);
    }

    /**
     * Required by Parcelable so the framework can recreate single instances and arrays from a
     * Parcel; createFromParcel simply delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<MoviePlayerParam> CREATOR = new Parcelable.Creator<MoviePlayerParam>() {

        @Override
        public MoviePlayerParam createFromParcel(Parcel in) {
            return new MoviePlayerParam(in);
        }

        @Override
        public MoviePlayerParam[] newArray(int size) {
            return new MoviePlayerParam[size];
        }
    };

    //---
    public String getTitle() {
        return mTitle;
    }
    public String getContentUrl() {
        return mContentUrl;
    }
    public String getContentProtocol() {
        return mContentProtocol;
    }
    public MediaType.MediaContentType getContentType() {
        return mContentType;
    }
    public boolean isLocalMedia() {
        return mIsLocalMedia;
    }
    public int getStartPosition() {
        return mStartPosition;
    }
    public String getWidevineStreamId() {
        return mWidevineStreamId;
    }
    public String getCastVideoId() {
        return mCastVideoId;
    }
    public String getSecureToken() {
        return mSecureToken;
    }
    public double getSpeed() {
        return mSpeed;
    }
    /**
     * Formats with one decimal place and a US locale so the separator is a dot whatever the device
     * locale; for example 2.0 gives "2.0" and 0.5 gives "0.5".
     */
    public String getSpeedString() {
        return String.format(Locale.US, "%1.1f", mSpeed);
    }
    public int getPlayerControlMask() {
        return mPlayerControlMask;
    }
    public String getBeaconPresetParam() {
        return mBeaconPresetParam;
    }
    /**
     * Fullscreen means no external view start parameter: null or an empty string both return true,
     * and any non-empty value returns false.
     */
    public boolean isFullscreenMode() {
        return (TextUtils.isEmpty(mExternalViewStartParam));
    }
    public boolean isPlayList() {
        return mIsPlayList;
    }
    public String getSid() {
        return mSid;
    }
    public String getExternalViewStartParam() {
        return mExternalViewStartParam;
    }
    public int getIndex() {
        return mIndex;
    }
    public SeekPreviewParam getSeekPreviewParam() {
        return mSeekPreviewParam;
    }

    public JSONObject getAnalyticsGACustomData () {
        return mAnalyticsGACustomData;
    }

    public List<Float> getPlaybackRates() {
        return playbackRates;
    }
    public PanoramaParam getPanoramaParam() {
        return mPanoramaParam;
    }
    /**
     * Returns the flag as set by the builder; after a Parcel round trip it reads false because it
     * is not parceled.
     */
    public boolean ismDisableBackgroundPlayback() {
        return mDisableBackgroundPlayback;
    }
}
