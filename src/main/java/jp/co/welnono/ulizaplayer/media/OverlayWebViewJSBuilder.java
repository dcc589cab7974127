/*
 * Assembles a "javascript:" URL for an overlay WebView that defines the player-info constructors,
 * fills one info object with player state and passes it to a page function. The constructor starts
 * the script with those definitions and "var info = new UlizaPlayerInfo();". Each setter appends
 * assignment statements to the same buffer and returns the builder for chaining. build() then ends
 * the script with the function name followed by "(info);". Statements run in append order, so
 * setting a field twice keeps the later value, and build() returns null until setFunctionName has
 * been given a non-empty name.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OverlayWebViewJSBuilder {
    /**
     * Event names passed to the page through setEvent; setEvent takes any string and does not
     * check it against these.
     */
    public static final String GET_PLAYER_INFO_EVENT = "getplayerinfo";

    public static final String CONFIGURATION_CHANGED_EVENT = "orientationchange";
    public static final String PLAY_EVENT = "play";
    public static final String PAUSE_EVENT = "pause";
    public static final String STOP_EVENT = "stop";
    public static final String AD_START_EVENT = "adstart";
    public static final String AD_STOP_EVENT = "adstop";
    public static final String COMPLETE_EVENT = "complete";
    public static final String APP_STATUS_CHANGED_EVENT = "appstatuschange";
    public static final String SKIP_EVENT = "adskip";
    public static final String CUETONE = "cuetone";

    /**
     * JavaScript source for the VideoSize, WebView and UlizaPlayerInfo constructors, placed once
     * at the start of every script so the appended statements can create these objects.
     */
    private static final String PLAYER_INFO_CLASS_DEFINITION =
        "function VideoSize() {var width = 0;var height  = 0;};function WebView() {var url = new String(\"\");var visibility = new String(\"\");};function UlizaPlayerInfo() {var streamType = new String(\"\");var isPlaying  = false;var currentPosition = 0;var duration = 0;var title = new String(\"\");var url = new String(\"\");var isAd = false;var sid = new String(\"\");var videoSize = new VideoSize();var orientation = new String(\"\");var event = new String(\"\");var webview = new WebView();var appStatus = new String();"
                + "var cuetone = {};};";

    private StringBuilder playerInfoStrBuilder = new StringBuilder();
    private String functionName = null;
    /**
     * Records whether info.cuetone has been assigned, so build() adds the empty default at most
     * once.
     */
    private boolean settingCuetone = false;

    /**
     * Constant names are written as the JavaScript string values, so renaming a constant changes
     * what the page receives.
     */
    enum StreamType {
        live,
        vod,
        dvr,
        unknown
    }

    enum Orientation {
        landscape,
        portrait
    }

    enum Visibility {
        visible,
        hidden
    }

    OverlayWebViewJSBuilder() {

        playerInfoStrBuilder = new StringBuilder();

        playerInfoStrBuilder.append(PLAYER_INFO_CLASS_DEFINITION);
        playerInfoStrBuilder.append("var info = new UlizaPlayerInfo();");
    }

    // Escapes a value placed inside a double-quoted JavaScript string literal
    private static String escapeJsString(final String value) {
        // Backslashes are doubled first; escaping quotes first would double the backslash added
        // before each quote. For example a"b\ becomes a\"b\\, and line breaks become \n or \r so
        // the literal stays on one line.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // Parses a JSON value and serializes it again as a JavaScript literal
    private static String toJsonLiteral(final String json) {
        // Only the first JSON value in the text is read. A String result is re-quoted with
        // JSONObject.quote, while objects, arrays, numbers and booleans print as JSON text, so
        // {"a":1} stays {"a":1}. Empty or malformed input yields "{}".
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            return "{}";
        }
    }

    OverlayWebViewJSBuilder setContentsType(final StreamType type) {
        if (type != null && this.playerInfoStrBuilder != null) {
            String info = "info.streamType = \"" + type.name() + "\";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setPlaybackStatus(final boolean playbackStatus) {
        if (this.playerInfoStrBuilder != null) {
            String info = "info.isPlaying = " + playbackStatus + ";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setDuration(final float duration) {
        if (this.playerInfoStrBuilder != null) {
            // The float uses Java's string form, so 12.5f gives info.duration = 12.5; setPosition
            // works the same way.
            String info = "info.duration = " + duration + ";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setPosition(final float position) {
        if (this.playerInfoStrBuilder != null) {
            String info = "info.currentPosition = " + position + ";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setTitle(final String title) {
        if (this.playerInfoStrBuilder != null) {
            String info;
            // A null title still assigns an empty string, whereas setUrl and setSid append nothing
            // for null.
            if (title != null) {
                info = "info.title = \"" + escapeJsString(title) + "\";";
            } else {
                info = "info.title = \"\";";

            }
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setUrl(final String url) {
        if (url != null && this.playerInfoStrBuilder != null) {
            String info = "info.url = \"" + escapeJsString(url) + "\";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setIsAd(final boolean isAd) {
        if (this.playerInfoStrBuilder != null) {
            String info = "info.isAd = " + isAd + ";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setSid(final String sid) {
        if (sid != null && this.playerInfoStrBuilder != null) {
            String info = "info.sid = \"" + escapeJsString(sid) + "\";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setVideoSize(final Point size) {
        if (size != null && this.playerInfoStrBuilder != null) {
            // Each call redeclares the script-level videoSize and points info.videoSize at the new
            // one, so Point(1280, 720) gives width 1280 and height 720.
            String info = "var videoSize = new VideoSize();"
                    + "videoSize.width = " + size.x + ";"
                    + "videoSize.height = " + size.y
                    + ";info.videoSize = videoSize;";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setOrientation(final int orientation) {
        if (this.playerInfoStrBuilder != null) {
            // Any value other than portrait or landscape appends an empty string, leaving
            // info.orientation unassigned.
            String info = "";
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                info = "info.orientation = \"" + Orientation.portrait.toString() + "\";";
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                info = "info.orientation = \"" + Orientation.landscape.toString() + "\";";
            }

            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setAppStatus(final int appStatus) {
        if (this.playerInfoStrBuilder != null) {
            // The int is written inside quotes, so status 2 reaches the page as the string "2".
            String info = "info.appStatus = \"" + appStatus + "\";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setEvent(final String event) {
        if (event != null && this.playerInfoStrBuilder != null) {
            String info = "info.event = \"" + escapeJsString(event) + "\";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setWebViewParam(final String url, final boolean visibility) {
        if (this.playerInfoStrBuilder != null) {
            // The url is omitted for null, but visibility is always written: true gives "visible"
            // and false gives "hidden".
            String info = "var webview = new WebView();";
            if (url != null) {
                info += "webview.url = \"" + escapeJsString(url) + "\";";
            }

            if (visibility) {
                info += "webview.visibility = \""
                        + Visibility.visible.toString() + "\";";
            } else {
                info += "webview.visibility = \""
                        + Visibility.hidden.toString() + "\";";
            }

            info += "info.webview = webview;";

            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setCuetone(final String cuetone) {
        if (this.playerInfoStrBuilder != null) {

            // The flag is set before appending so build() adds no default afterwards. A null
            // argument assigns {} directly.
            this.settingCuetone = true;
            String info;
            if (cuetone != null) {
                info = "info.cuetone = " + toJsonLiteral(cuetone) + ";";
            } else {
                info = "info.cuetone = {};";
            }

            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    OverlayWebViewJSBuilder setIsFirstPlayback(final boolean isFirstPlayback) {
        if (this.playerInfoStrBuilder != null) {
            // Written as the quoted string "true" or "false", not as a JavaScript boolean.
            String info = "info.isFirstPlayback = \""
                    + isFirstPlayback + "\";";
            this.playerInfoStrBuilder.append(info);
        }
        return this;
    }

    public OverlayWebViewJSBuilder setFunctionName(final String name) {
        // The name is pasted verbatim before "(info);" and is not escaped.
        this.functionName = name;
        return this;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    String build() {
        // The constructor always fills the buffer, so only a null or empty function name triggers
        // this.
        if (TextUtils.isEmpty(getFunctionName())
                || TextUtils.isEmpty(playerInfoStrBuilder.toString())) {
            return null;
        }

        // Guarantees the script assigns info.cuetone. Because setCuetone sets the flag, a second
        // build() call does not append the default again.
        if (!this.settingCuetone) {
            setCuetone(null);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append(playerInfoStrBuilder.toString());
        sb.append(getFunctionName());
        sb.append("(info);");

        return sb.toString();
    }
}
