/*
 * Builds a Google Cast MediaInfo and a custom-data JSON object for a video that is sent to a Cast
 * receiver. There are two ways to fill it: parse(String) reads a JSON message and takes either the
 * first entry of its "videos" array or the message itself, or the public buildMediaInfo builds
 * both from explicit values. setBeaconParam and setGoogleAnalyticsParams then add fields to
 * customData, creating it if it is null. Those two methods are synchronized, but parse and
 * buildMediaInfo are not. In the parse path, the MediaInfo's own custom data comes from a separate
 * parse of the raw string, so later additions to the customData field do not appear in it.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video Data object for cast.
 */
public class CastVideoData {
    private static final String TAG = CastVideoData.class.getSimpleName();

    /**
     * JSON keys read from the incoming message and written into customData. A video is located by
     * "url" first and by "path" only when "url" is empty.
     */
    private static final String KEY_VIDEOS = "videos";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT_PATH = "path";
    private static final String KEY_CONTENT_URL = "url";
    private static final String KEY_THUMBNAIL_URL = "thumb";
    private static final String KEY_ARTWORK_URL = "artwork";
    private static final String KEY_STREAM_TYPE = "streamType";
    private static final String KEY_MEDIA_PROTOCOL = "mediaProtocol";
    private static final String KEY_URL = "url";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_MANIFEST_REQUEST = "manifestRequest";
    private static final String KEY_QUERY = "query";
    private static final String KEY_SEGMENT_REQUEST = "segmentRequest";
    private static final String KEY_AUDIO_QUALITY_INDEX = "audioQualityIndex";
    private static final String KEY_VIDEO_QUALITY_INDEX = "videoQualityIndex";
    private static final String KEY_LICENSE_REQUEST = "licenseRequest";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final String KEY_CUSTOM_DATA = "customData";
    private static final String KEY_BEACON_INTERVAL = "beaconInterval";
    private static final String KEY_BEACON_URL = "beaconUrl";
    private static final String KEY_GOOGLE_ANALYTICS_OBJECT = "googleAnalytics";

    /**
     * Protocol names from the message. Any value other than "smooth" or "dash" maps to HLS.
     */
    private static final String MEDIA_PROTOCOL_HLS = "hls";
    private static final String MEDIA_PROTOCOL_DASH = "dash";
    private static final String MEDIA_PROTOCOL_HSS = "smooth";

    private static final String STREAM_TYPE_VOD = "vod";
    private static final String STREAM_TYPE_LIVE = "live";

    /**
     * MIME types given to Cast as the media content type.
     */
    public static final String CONTENT_TYPE_HLS = "application/vnd.apple.mpegurl";
    public static final String CONTENT_TYPE_DASH = "application/dash+xml";
    public static final String CONTENT_TYPE_HSS = "application/vnd.ms-sstr+xml";

    /**
     * mediaInfo is set by parse or by the public buildMediaInfo. videoArray is the "videos" array
     * from the last parse, or null when the message had none. customData is the chosen video
     * object, or the object assembled by the public buildMediaInfo, and is extended by the
     * setters.
     */
    private MediaInfo mediaInfo;
    private JSONArray videoArray;
    private JSONObject customData;

    /**
     * Returns false on empty or unparsable input, an empty "videos" array, a non-object first
     * element, or a video with no url or path. For example, {"videos":[{"url":"a"},{"url":"b"}]}
     * uses "a" and ignores "b".
     */
    public boolean parse(String data) {
        Log.enter(TAG, "parse");
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        JSONObject browserMessage = Util.newJSONObject(data);
        if (browserMessage == null) {
            return false;
        }

        // videos:[ {...} ] の形式なら先頭の要素を使う
        videoArray = browserMessage.optJSONArray(KEY_VIDEOS);
        JSONObject object = null;
        if (videoArray != null) {
            if (videoArray.length() == 0) {
                return false;
            }
            Object o = videoArray.opt(0);
            if (o instanceof JSONObject) {
                object = (JSONObject) o;
            } else {
                Log.d(TAG, "Unable build MediaInfo");
                return false;
            }
        } else {
            object = browserMessage;
        }

        // The raw string is passed too, so the Cast custom data is the whole message, including
        // any "videos" array, not only the chosen element. A null result also overwrites any
        // earlier mediaInfo.
        mediaInfo = buildMediaInfo(object, data);
        if (mediaInfo == null) {
            return false;
        }
        // customData is replaced only on success, so a failed parse leaves the previous value in
        // place.
        customData = object;
        return true;
    }

    /**
     * Returns null when neither "url" nor "path" has text. The title defaults to an empty string,
     * and the thumbnail is added as an image before the artwork.
     */
    private MediaInfo buildMediaInfo(JSONObject object, String data) {
        Log.enter(TAG, "buildMediaInfo");
        if (object == null) {
            return null;
        }
        String url = Util.optStringFromJson(object, KEY_CONTENT_URL, "");
        if (url.length() == 0) {
            url = Util.optStringFromJson(object, KEY_CONTENT_PATH, "");
        }
        if (url.length() == 0) {
            return null;
        }

        String thumbUrl = Util.optStringFromJson(object, KEY_THUMBNAIL_URL, "");
        // Only the first element of the "artwork" array is used.
        String artworkUrl = Util.optStringFromJson(object.optJSONArray(KEY_ARTWORK_URL), 0, "");

        int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, Util.optStringFromJson(object, KEY_TITLE, ""));
        if (!TextUtils.isEmpty(thumbUrl)) {
            mediaMetadata.addImage(new WebImage(Uri.parse(thumbUrl)));
        }
        if (!TextUtils.isEmpty(artworkUrl)) {
            mediaMetadata.addImage(new WebImage(Uri.parse(artworkUrl)));
        }

        // The comparison is exact and case-sensitive: only "live" gives a live stream, and any
        // other value, such as "LIVE" or a missing key, stays buffered.
        if (Util.optStringFromJson(object, KEY_STREAM_TYPE, "").equals(STREAM_TYPE_LIVE)) {
            streamType = MediaInfo.STREAM_TYPE_LIVE;
        }
        String protocolType = Util.optStringFromJson(object, KEY_MEDIA_PROTOCOL, "");
        String contentType;
        if (protocolType.equals(MEDIA_PROTOCOL_HSS)) {
            contentType = CONTENT_TYPE_HSS;
        } else if (protocolType.equals(MEDIA_PROTOCOL_DASH)) {
            contentType = CONTENT_TYPE_DASH;
        } else {
            contentType = CONTENT_TYPE_HLS;
        }
        // The custom data is a separate parse of the raw message and does not reference the
        // customData field.
        JSONObject customData = Util.newJSONObject(data);
        if (customData == null) {
            return null;
        }
        return new MediaInfo.Builder(url)
                        .setStreamType(streamType)
                        .setMetadata(mediaMetadata)
                        .setContentType(contentType)
                        .setCustomData(customData)    // Do not use getCustomData()
                        .build();
    }

    /**
     * Replaces customData with a new object holding path, stream type, title and protocol in the
     * same keys that parse reads. Any streamType other than BUFFERED is written as "live". Any
     * contentType other than HLS, including CONTENT_TYPE_HSS, is written as "dash".
     */
    public MediaInfo buildMediaInfo(String path, int streamType, String title, String contentType) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
        customData = new JSONObject();
        try {
            customData.put(KEY_CONTENT_PATH, path);
            String strStreamType = (streamType == MediaInfo.STREAM_TYPE_BUFFERED) ? STREAM_TYPE_VOD : STREAM_TYPE_LIVE;
            customData.put(KEY_STREAM_TYPE, strStreamType);
            customData.put(KEY_TITLE, title);
            String protocol;
            if (CONTENT_TYPE_HLS.equals(contentType)) {
                protocol = MEDIA_PROTOCOL_HLS;
            } else {
                protocol = MEDIA_PROTOCOL_DASH;
            }
            customData.put(KEY_MEDIA_PROTOCOL, protocol);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set param", e);
        }
        mediaInfo = new MediaInfo.Builder(path)
                .setStreamType(streamType)
                .setMetadata(mediaMetadata)
                .setContentType(contentType)
                .setCustomData(null)    // CustomData is null
                .build();
        return mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /**
     * Stores the tracker's beacon URL without its "deviceid" parameter, together with the playing
     * interval. For example, ?a=1&deviceid=x&b=2 becomes ?a=1&b=2.
     */
    public synchronized void setBeaconParam(ContentVideoTracker tracker) {
        Log.enter(TAG, "setBeaconParam");
        if (tracker == null) {
            return;
        }
        String beaconUrl = tracker.generateUriString(null);
        Uri uri = Uri.parse(beaconUrl);
        Uri.Builder builder = uri.buildUpon();
        // The query is cleared and then rebuilt from the parameter names. Because
        // getQueryParameter returns the first value for a name, a repeated name collapses: a=1&a=2
        // becomes a=1.
        builder.clearQuery();

        for (String key: uri.getQueryParameterNames()) {
            if ("deviceid".equals(key)) {
                // Leave out "deviceid"
                continue;
            }
            String value = uri.getQueryParameter(key);
            builder.appendQueryParameter(key, value);
        }
        uri = builder.build();

        // Beacon interval
        int intervalTime = 15;  // default value
        // Without a spec, the interval stays at 15.
        if (tracker.getSpec() != null) {
            intervalTime = tracker.getSpec().intervalPlaying;
        }

        // customData is null when neither parse nor the public buildMediaInfo has succeeded or
        // run.
        if (customData == null) {
            customData = new JSONObject();
        }
        try {
            customData.put(KEY_BEACON_URL, uri.toString());
            customData.put(KEY_BEACON_INTERVAL, intervalTime);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set beacon param", e);
        }
    }

    /**
     * Writes a "googleAnalytics" object into customData and returns early when analytics is
     * disabled for playerParam.
     */
    public synchronized void setGoogleAnalyticsParams(MoviePlayerParam playerParam, Context context) {
        Log.enter(TAG, "setGoogleAnalyticsParams");
        if (! AnalyticsGA.enableGoogleAnalytics(playerParam)) {
            Log.d(TAG, "UVAB is disabled by playerParam or buildParam.");
            return;
        }
        JSONObject paramsJsonObject = playerParam.getAnalyticsGACustomData();

        if (customData == null) {
            customData = new JSONObject ();
        }
        try {
            // The old object is removed before validation, so an invalid playerParam leaves
            // customData with no "googleAnalytics" entry at all.
            if (customData.has(KEY_GOOGLE_ANALYTICS_OBJECT)) {
                customData.remove(KEY_GOOGLE_ANALYTICS_OBJECT);
            }
            JSONObject googleAnalyticsObject = new JSONObject();

            String trackingId = AnalyticsGA.resolveTrackingId(playerParam);
            String contentId = AnalyticsGA.resolveContentId(playerParam);
            if (! AnalyticsGA.validateOptions(playerParam, trackingId, contentId)) {
                Log.d(TAG, "PlayerParam is an invalid values.");
                return;
            }
            // The tracking, content, user and category IDs are added only when they are non-empty.
            // The remaining settings are always written with whatever the resolvers return.
            if (! TextUtils.isEmpty(trackingId)) {
                googleAnalyticsObject.put("trackingId", trackingId);
            }
            if (! TextUtils.isEmpty(contentId)) {
                googleAnalyticsObject.put("contentId", contentId);
            }

            // The user ID is resolved from the custom params, with the locally generated ID as the
            // other input.
            String userId = AnalyticsGA.resolveUserId(paramsJsonObject, MovieActivity.syncLocalGeneratedId(context));
            if (! TextUtils.isEmpty(userId)) {
                googleAnalyticsObject.put("userId", userId);
            }

            String resolveCategoryId = AnalyticsGA.extractCategoryId(paramsJsonObject);
            if (! TextUtils.isEmpty(resolveCategoryId)) {
                googleAnalyticsObject.put("categoryId", resolveCategoryId);
            }

            googleAnalyticsObject.put("endpointUrl", AnalyticsGA.resolveEndPointUrl(paramsJsonObject));
            googleAnalyticsObject.put("splitNum", AnalyticsGA.resolveSplitNum(paramsJsonObject));
            googleAnalyticsObject.put("engagementPoint", AnalyticsGA.resolveEngagementPoint(paramsJsonObject));
            googleAnalyticsObject.put("keepAliveTime", AnalyticsGA.resolveKeepAliveTime(paramsJsonObject));
            googleAnalyticsObject.put("liveBeaconInterval", AnalyticsGA.resolveLiveBeaconInterval(paramsJsonObject));
            googleAnalyticsObject.put("maxSendableBeaconCount", AnalyticsGA.resolveMaxSendableBeaconCount(paramsJsonObject));
            googleAnalyticsObject.put("continuousKeepAliveTimeLimit", AnalyticsGA.resolveContinuousKeepAliveTimeLimit(paramsJsonObject));
            googleAnalyticsObject.put("applicationName", "ULIZA_Player_Android");
            // optout is true when sending is disabled in preferences.
            googleAnalyticsObject.put("optout", !AnalyticsGA.getEnableSendingInPreferences(context));
            // The object is attached only after every put succeeds. A JSONException leaves the
            // earlier removal in effect and attaches nothing.
            customData.put(KEY_GOOGLE_ANALYTICS_OBJECT, googleAnalyticsObject);
            Log.d(TAG, "update customData: " + customData.toString());
        } catch (JSONException e) {
            Log.d(TAG, "Unable to set Google Analytics param", e);
        }
    }
}
