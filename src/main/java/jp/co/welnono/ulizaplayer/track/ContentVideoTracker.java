/*
 * Builds content-playback beacon URLs and sends them over HTTP. The sendXxx calls inherited from
 * VideoTracker queue messages. The handlers here cancel conflicting pending messages, turn the
 * position into a pos value, and call sendEvent, which merges default, per-event and fixed query
 * parameters onto the base URL. A start schedules a repeating playing heartbeat every
 * BeaconSpec.intervalPlaying ms, which pause, stop, complete and error cancel. Event names, query
 * keys and timing come from the mutable BeaconSpec, which is read on each send, and failed sends
 * are reported as a broadcast intent.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.utility.Log;

public class ContentVideoTracker extends VideoTracker {
    protected static final String TAG = ContentVideoTracker.class.getSimpleName();

    private static final String EVENT_NAME_START = "play";

    private static final String EVENT_NAME_PAUSE = "pause";

    private static final String EVENT_NAME_RESUME = "resume";

    private static final String EVENT_NAME_SEEK = "seek";

    private static final String EVENT_NAME_PLAYING = "playing";

    private static final String EVENT_NAME_STOP = "stop";

    /**
     * Completion reuses the stop event name; it is told apart only by the predefined pos value
     * sent with it.
     */
    private static final String EVENT_NAME_COMPLETION = "stop";

    private static final String EVENT_NAME_PLAYBACKRATE = "playing";

    private static final String EVENT_NAME_ERROR = "error";

    private static final String QNAME_EVENT = "event";

    private static final String QNAME_POSITION = "pos";

    private static final String QNAME_ERROR_CODE = "errorcode";

    /** Tracking イベント送信に失敗した場合のブロードキャスト */
    public static final String ACTION_SEND_FAILED = "jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED";
    /**
     * Extras carried by the ACTION_SEND_FAILED broadcast: the request URL and the HTTP status that
     * was not 200.
     */
    public static final String PARAM_KEY_REQUEST_URL = "request_url";
    public static final String PARAM_KEY_STATUS_CODE = "status_code";
    public static final int STATUS_UNKNOWN = 1000;

    // onComplete で送信する pos 値の既定値です.
    private static final int COMPLETE_POS_VALUE = -2;

    // プレイヤー再生中である旨の情報送信を行う間隔 (ミリ秒)
    private static final int INTERVAL_PLAYING = 15000;
    private final Context mContext;
    private final String mBaseUrl;
    /**
     * Key/value pairs added to every beacon; per-event parameters with the same key override them.
     */
    private final Map<String, String> mDefaultQueryMap;
    /**
     * Pre-built query strings appended verbatim, without encoding, after the encoded parameters.
     */
    private final List<String> mFixedQueryStringList = new ArrayList<String>();
    private BeaconSpec mSpec;

    public interface ContentVideoAccessorInterface {
        /**
         * @return boolean ライブコンテンツの場合はtrue
         */
        public boolean isLive();

        /**
         * @return boolean DVRコンテンツの場合はtrue
         */
        public boolean isDVR();

		public long getCurrentPosition();

        public long getDuration();

        public int getApplicationStatus();
    }

    private final ContentVideoAccessorInterface contentVideoAccessor;

    /**
     * baseUrl must be non-empty or this throws; accessor is not checked here, but sendEvent calls
     * it on every beacon.
     */
    public ContentVideoTracker(Context context, String baseUrl, ContentVideoAccessorInterface accessor) {
        super(context);
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalArgumentException("wrong arguments");
        }
        this.mContext = context;
        this.mBaseUrl = baseUrl;
        mDefaultQueryMap = new HashMap<String, String>();
        mSpec = new BeaconSpec();
        this.contentVideoAccessor = accessor;
    }

    public BeaconSpec getSpec() {
        return mSpec;
    }

    /**
     * A later put with the same key replaces the earlier value.
     */
    public synchronized void addQueryParam(String key, String value) {
        mDefaultQueryMap.put(key, value);
    }

    /**
     * Each non-empty string is kept in insertion order and may repeat; an empty or null string is
     * ignored.
     */
    public synchronized void addQueryParams(String queryString) {
        if (TextUtils.isEmpty(queryString)) {
            return;
        }
        mFixedQueryStringList.add(queryString);
    }

    /**
     * Merges mDefaultQueryMap first and then queryMap, so queryMap wins on key clashes. Each entry
     * is appended as an encoded parameter in HashMap iteration order, and then each fixed string
     * is added as '&' plus the string. For example, base .../b with {event=play} and the fixed
     * string "a=1" gives .../b?event=play&a=1. Returns null only when the base URL is empty.
     */
    public String generateUriString(Map<String, String> queryMap) {
        if (TextUtils.isEmpty(mBaseUrl)) {
            Log.e(TAG, "mBaseUrl is empty");
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        if (mDefaultQueryMap != null && !mDefaultQueryMap.isEmpty()) {
            map.putAll(mDefaultQueryMap);
        }
        if (queryMap != null && !queryMap.isEmpty()) {
            map.putAll(queryMap);
        }
        Uri.Builder uriBuilder = Uri.parse(mBaseUrl).buildUpon();
        if (!map.isEmpty()) {
            for (String key : map.keySet()) {
                uriBuilder.appendQueryParameter(key, map.get(key));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(uriBuilder.build().toString());
        for (String s : mFixedQueryStringList) {
            sb.append("&").append(s);
        }
		return sb.toString();
    }


    /**
     * Integer.MIN_VALUE signals that no player is set or it has been collected.
     */
    public int getDuration() {
        MoviePlayerInterface player = getMoviePlayer();
        if (player == null) {
			return Integer.MIN_VALUE;
		}
		return player.getDuration();
	}


    /**
     * Returns pos paramete.
	 * Currently, returns minus-one value in the case of DVR contents or LIVE contents
     * 
     * <ul>
     * <li>In VOD case, returns same value as requested position</li>
     * <li><span color="red">In DVR/LIVE case, returns minus-one. </span></li>
     * </ul>
     *
     * @param currentPosTime
     * @return position
     */
    private int correctPosition(final int currentPosTime) {
        // A missing accessor is treated like live content: -1.
        if (contentVideoAccessor == null) {
			return -1;
		}

        if (contentVideoAccessor.isLive()) {
			// In LIVE case, always return minus-one.
			return -1;
		}
        if (contentVideoAccessor.isDVR()) {
			// In DVR case, always return minus-one.
			return -1;
		}
		// Only VOD positions pass through unchanged, still in milliseconds; sendEvent converts
		// them to seconds.
		return currentPosTime;
	}


    @Override
	protected void onStart(int pos) {
		Log.enter(TAG, "onStart", "msec=" + pos);

		// Drops any other queued START so this call is the one that decides whether a start beacon
		// goes out.
		handler.removeMessages(WHAT_SEND_START);

		// A queued heartbeat means playback is already being tracked, so no second start beacon is
		// sent and the heartbeat keeps its schedule.
		if (handler.hasMessages(WHAT_SEND_PLAYING)) {
			Log.d(TAG, "Cancel sending start event because sending the playing event has been queued");
			return;
		}

		sendEvent(mSpec.eventNameStart, correctPosition(pos));
		// Schedules the first heartbeat; with the default spec it fires 15000 ms after the start
		// beacon.
		handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
    }

    @Override
	protected void onPlaying() {
		Log.enter(TAG, "onPlaying", "");

		// Clearing before rescheduling keeps at most one heartbeat pending.
		handler.removeMessages(WHAT_SEND_PLAYING);

		// Returning here without rescheduling ends the heartbeat loop once the player is gone.
		if (getMoviePlayer() == null) {
			Log.w(TAG, "MoviePlayer reference has been already absent");
			return;
		}

		sendEvent(mSpec.eventNamePlaying, correctPosition(getPlayerCurrentPosition()));
		// Re-arms itself, so heartbeats repeat every intervalPlaying ms until another handler
		// removes WHAT_SEND_PLAYING.
		handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
	}

    @Override
	protected void onPause(int pos) {
		Log.enter(TAG, "onPause", "msec=" + pos);

		handler.removeMessages(WHAT_SEND_START);
		// Pausing cancels the heartbeat; a later start, or a seek during playback, rearms it.
		handler.removeMessages(WHAT_SEND_PLAYING);
		handler.removeMessages(WHAT_SEND_PAUSE);

		sendEvent(mSpec.eventNamePause, correctPosition(pos));
	}

    @Override
	protected void onSeek(int pos) {
		Log.enter(TAG, "onSeek", "msec=" + pos);

		handler.removeMessages(WHAT_SEND_SEEK);
		handler.removeMessages(WHAT_SEND_PLAYING);

        // Seek skips correctPosition: DVR sends -1, but live and VOD content send the raw
        // position.
        if (contentVideoAccessor.isDVR()) {
            // In DVR case, the position is sent as minus-one
            pos = -1;
        }

		sendEvent(mSpec.eventNameSeek, pos);

		MoviePlayerInterface player = null;
		if (moviePlayerRef != null) {
			player = moviePlayerRef.get();
		}

		/*
		 * Start sending playing event when seeked during the playing
		 */
		if (!handler.hasMessages(WHAT_SEND_START) && !handler.hasMessages(WHAT_SEND_PAUSE) && player != null
				&& player.isPlaying()) {
			// The heartbeat resumes only when the player is playing and no queued START or PAUSE
			// will decide the state instead.
			handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
		}
	}

    @Override
	protected void onStop(int pos) {
		Log.enter(TAG, "onStop", "msec=" + pos);

		handler.removeMessages(WHAT_SEND_START);
		handler.removeMessages(WHAT_SEND_PLAYING);
		handler.removeMessages(WHAT_SEND_STOP);
		handler.removeMessages(WHAT_SEND_SEEK);
		// Pending start, heartbeat, stop, seek and complete messages are cleared so none of them
		// is sent after this stop.
		handler.removeMessages(WHAT_SEND_COMPLETE);

        sendEvent(mSpec.eventNameStop, correctPosition(pos));
    }

    @Override
	protected void onComplete(int pos) {
		Log.enter(TAG, "onComplete", "msec=" + pos);

		handler.removeMessages(WHAT_SEND_START);
		handler.removeMessages(WHAT_SEND_PLAYING);
		handler.removeMessages(WHAT_SEND_STOP);
		handler.removeMessages(WHAT_SEND_SEEK);
		// The completion beacon below sends completeTimePredefined unboxed to int, so that field
		// must not be null. The default -2 is not positive and reaches the server unchanged as
		// pos=-2.
		handler.removeMessages(WHAT_SEND_COMPLETE);

		// 完了時は実際の位置ではなく completeTimePredefined の値を送信します
		sendEvent(mSpec.eventNameCompletion, mSpec.completeTimePredefined);
	}

    @Override
	protected void onChangePlaybackRate() {
		Log.enter(TAG, "onChangePlaybackRate", "");

		handler.removeMessages(WHAT_SEND_PLAYING);
		handler.removeMessages(WHAT_SEND_PAYBACKRATE);

		if (getMoviePlayer() == null) {
			Log.w(TAG, "MoviePlayer reference has been already absent");
			return;
		}

		// Uses the current player position rather than the message's msec, and restarts the
		// heartbeat interval from this beacon.
		sendEvent(mSpec.eventNamePlaybackrate, correctPosition(getPlayerCurrentPosition()));
		handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
	}

    @Override
    protected void onError(Object obj) {
        // Only ErrorEvent payloads are sent; the null obj produced when sendErrorEvent gets a
        // non-String code ends here.
        if (obj == null || !(obj instanceof ErrorEvent)) {
            return;
        }
        ErrorEvent errorEvent = (ErrorEvent) obj;
        Log.enter(TAG, "onError", "errorEvent=" + errorEvent);

        handler.removeMessages(WHAT_SEND_START);
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_STOP);
        handler.removeMessages(WHAT_SEND_SEEK);
        handler.removeMessages(WHAT_SEND_COMPLETE);
        handler.removeMessages(WHAT_SEND_ERROR);

        Map<String, String> eventParam = new HashMap<String, String>();
        // The error text goes under the qnameErrorCode key, and the position is errorEvent.msec as
        // given, without the live/DVR correction.
        eventParam.put(mSpec.qnameErrorCode, errorEvent.errorMessage);

		sendEvent(mSpec.eventNameError, errorEvent.msec, eventParam);
	}

    @Override
    public void sendErrorEvent(Object errorCode, int msec) {
		// Only a String code is wrapped; any other type leaves obj null, which onError then
		// ignores. The position travels both in arg1 and inside the ErrorEvent, and onError reads
		// the latter.
		ErrorEvent errorEvent = null;
        if (errorCode instanceof String) {
            errorEvent = new ErrorEvent((String) errorCode, msec);
        }
		Message message = handler.obtainMessage(WHAT_SEND_ERROR, msec, 0, errorEvent);
		message.sendToTarget();
	}

	/**
     * イベントを送信します. 追加パラメータなしで送信する際のラッパーです.
     * @param eventName
     * @param posImmidiate
     */
    private void sendEvent(String eventName, int posImmidiate) {
        sendEvent(eventName, posImmidiate, null);
    }

    private void sendEvent(String eventName, int posImmidiate, Map<String, String> eventParam) {
        Log.enter(TAG, "sendEvent", "");
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        Map<String, String> queryParams = new HashMap<String, String>();
        if (eventParam != null) {
            queryParams.putAll(eventParam);
        }
        // Every beacon carries appstatus from the accessor, so the accessor must be non-null here.
        queryParams.put("appstatus", String.valueOf(contentVideoAccessor.getApplicationStatus()));
		// Positive positions become whole seconds by integer division, while zero and negatives
		// stay as they are so sentinels survive. Examples: 15500 gives "15", 999 gives "0", -1
		// gives "-1".
		String posImmidiateStr = String.valueOf(posImmidiate > 0 ? posImmidiate / 1000 : posImmidiate);

		// pos and event are written after eventParam, so extra parameters cannot override them.
		queryParams.put(mSpec.qnamePosition, posImmidiateStr);
        queryParams.put(mSpec.qnameEvent, eventName);
        // generateUriString may return null; the static sendEvent then only logs.
        sendEvent(mContext, generateUriString(queryParams));
    }

    /**
     * 指定のURLへイベント通知のリクエストを送信します. ネットワークが使えない場合は何もしません.
     * ステータスが200以外の場合は失敗のブロードキャストを送信します.
     * 
     * @param context
     * @param requestUrl
     */
    public static void sendEvent(final Context context, final String requestUrl) {
        Log.enter(TAG, "sendEvent", "requestUrl=" + requestUrl);
        if (TextUtils.isEmpty(requestUrl)) {
            Log.d(TAG, "Unable to create request URL");
            return;
        }

        // Without a usable network the beacon is dropped silently, with no failure broadcast.
        final int networkStat = NetworkUtils.checkNetworkStat(context);
        if (networkStat != NetworkUtils.NETWORK_NO_ERROR) {
            return;
        }

        HttpTraffic traffic = new HttpTraffic(context);
        traffic.url = requestUrl;
        traffic.timeoutMilli = 5 * 1000;
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic caller, int status, Exception localException) {
                // Any status other than 200, including other 2xx codes, is broadcast as a failure
                // with the URL and status.
                if (status != 200) {
                    sendErrorBroadcast(context, caller.url, status);
                    return;
                }
                Log.v(TAG, "Sent Tracking Completely: " + caller.url);
            }

        });
    }

    /**
     * Receivers filter on ACTION_SEND_FAILED and read PARAM_KEY_REQUEST_URL and
     * PARAM_KEY_STATUS_CODE.
     */
    public static void sendErrorBroadcast(Context context, String requestUrl, int statusCode) {
        Intent intent = new Intent(ACTION_SEND_FAILED);
        intent.putExtra(PARAM_KEY_REQUEST_URL, requestUrl);
        intent.putExtra(PARAM_KEY_STATUS_CODE, statusCode);
        context.sendBroadcast(intent);
    }

    /**
     * Non-static inner class whose public fields are read at each send, so edits made through
     * getSpec() take effect on the next beacon or heartbeat scheduling.
     */
    public class BeaconSpec {
        public BeaconSpec() {
        };

        public String eventNameStart = EVENT_NAME_START;

        public String eventNamePause = EVENT_NAME_PAUSE;

        public String eventNameResume = EVENT_NAME_RESUME;

        public String eventNameSeek = EVENT_NAME_SEEK;

        public String eventNamePlaying = EVENT_NAME_PLAYING;

        public String eventNameStop = EVENT_NAME_STOP;

        public String eventNameCompletion = EVENT_NAME_COMPLETION;

        public String eventNamePlaybackrate = EVENT_NAME_PLAYBACKRATE;

        public String eventNameError = EVENT_NAME_ERROR;

        public String qnameEvent = QNAME_EVENT;

        public String qnamePosition = QNAME_POSITION;

        public String qnameErrorCode = QNAME_ERROR_CODE;

        public Integer completeTimePredefined = COMPLETE_POS_VALUE;

        /**
         * Heartbeat period in ms, read each time a heartbeat is scheduled.
         */
        public int intervalPlaying = INTERVAL_PLAYING;
    }

    /**
     * Payload for WHAT_SEND_ERROR messages, pairing the error text with its position in ms.
     */
    private static class ErrorEvent implements Parcelable
    {
        final String errorMessage;
        final int msec;

        private ErrorEvent(String errorMessage, int msec)
        {
            this.errorMessage = errorMessage;
            this.msec = msec;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: string, then int.
         */
        private ErrorEvent(Parcel in) {
            this.errorMessage = in.readString();
            this.msec = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(errorMessage);
            dest.writeInt(msec);
        }

        public static final Parcelable.Creator<ErrorEvent> CREATOR = new Parcelable.Creator<ErrorEvent>() {
            @Override
            public ErrorEvent createFromParcel(Parcel in) {
                return new ErrorEvent(in);
            }

            @Override
            public ErrorEvent[] newArray(int size) {
                return new ErrorEvent[size];
            }
        };

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append("errorMessage=").append(errorMessage).append(", ").append("msec=").append(msec).append("]");
            return sb.toString();
        }
    }
}
