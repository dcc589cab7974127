/*
 * Shows a transparent WebView page over the player and turns the page's custom-scheme navigations
 * into playback commands for the host activity, which must implement OverlayWebViewCallback.
 * Before loading, loadUrl sends a HEAD probe to startUrl and loads the page only when that reports
 * 200. Each main-frame load arms a 30-second timer. The timer, onPageFinished and the error
 * callbacks all read or reset isPageLoadedComplete, and any failure goes to the host through
 * onErrorHttpConnection. Replies to the page are scripts built by the host's JS builder and run
 * through the WebView's loadUrl. In landscape, the navigation bar is hidden again 4 seconds after
 * it reappears or after the page is touched.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.utility.Log;

public class OverlayWebViewFragment extends Fragment implements
        View.OnSystemUiVisibilityChangeListener {
    private static final String TAG = OverlayWebViewFragment.class.getSimpleName();

    public static final String LOCAL_STORAGE_DB_DIR = "ulizaLocalStorage";
    /**
     * Combined with the remote launch scheme, this and the "+player" name form the command prefix
     * checked in isOverlayUrl. For a scheme "app" the prefix is "app+player:overlaywebview".
     */
    private static final String OVERLAY_WEBVIEW_REQUEST_HOST_NAME = "overlaywebview";
    /**
     * In milliseconds (30 s). It is re-armed for each main-frame load, from loadUrl or from an
     * http(s) navigation.
     */
    private static final long TIMEOUT_DELAY = 30000l;
    /**
     * The page sends pos in seconds as a decimal, and parseRequestParam converts it to whole
     * milliseconds.
     */
    private static final String PARAM_KEY_SEEK_POSITION = "pos";
    private static final String PARAM_KEY_EVENT = "requestEvent";
    private static final String OVERLAY_WEBVIEW_REQUEST_SCHEME_NAME = "+player";

    private WebView mWebView;

    private String startUrl = null;
    private OverlayWebViewParam overlayWebViewParam = null;
    private OverlayWebViewCallback callback = null;
    /**
     * Only onPageFinished sets this true. New http(s) navigations and every error path reset it,
     * and TimeoutCheckTask reads it from the Timer thread.
     */
    private boolean isPageLoadedComplete = false;
    private Timer timeoutChecker = null; // Page load timeout checker.
    /**
     * This Handler is bound to the looper of the thread that constructs the fragment. Timer and
     * navigation callbacks use it to run work on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Guards getResources in the visibility listener, because it cannot be called while detached.
     */
    private boolean mIsAttached = false;

    /**
     * The previous system UI flags, XORed with each new value to find which bits changed.
     */
    private int mLastSystemUiVis;

    /**
     * Throws IllegalArgumentException when the param is null or its URL is empty. The parameters
     * are stored in plain fields, not in the arguments bundle.
     */
    public static OverlayWebViewFragment newInstance(OverlayWebViewParam overlayWebViewParam,
                                                     final boolean appendFirstPlayback) {
        if (overlayWebViewParam == null || TextUtils.isEmpty(overlayWebViewParam.getUrl())) {
            throw new IllegalArgumentException("startUrl should not be empty");
        }
        OverlayWebViewFragment fragment = new OverlayWebViewFragment();
        fragment.overlayWebViewParam = overlayWebViewParam;
        fragment.startUrl = appendFirstPlaybackParam(overlayWebViewParam.getUrl(), appendFirstPlayback);
        return fragment;
    }

    /**
     * Returns the URL unchanged unless the flag is set and the remote query key is non-empty. In
     * that case it appends key=true, so a key "first" adds first=true.
     */
    private static String appendFirstPlaybackParam(final String url, final boolean appendFirstPlayback) {
        if (!appendFirstPlayback) {
            return url;
        }
        final String firstActionQueryKey = RemoteEnv.getFirstActionQueryKey();
        return TextUtils.isEmpty(firstActionQueryKey)
                ? url
                : UriUtils.appendQueryString(url, firstActionQueryKey, "true");
    }

    @Override
    public void onSystemUiVisibilityChange(final int visibility) {
        Log.enter(TAG, "onSystemUiVisibilityChange", "visibility=" + visibility);
        // For example, if the last value had SYSTEM_UI_FLAG_HIDE_NAVIGATION (0x2) set and the new
        // value is 0, diff is 0x2, which means the bar has just been shown.
        final int diff = mLastSystemUiVis ^ visibility;
        // Recorded before the attach check, so the XOR stays correct after detached periods.
        mLastSystemUiVis = visibility;
        if (!mIsAttached) {
            Log.d(TAG, "onSystemUiVisibilityChange not attached");
            return;
        }
        final Resources r = getResources();
        boolean isLandscape = r != null &&
                (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Re-hides only on the change from hidden to shown, and only while this fragment is
        // visible in landscape.
        if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 &&
                isVisible() && isLandscape) {
            setNavHider();
        }
    }

    /**
     * Removing the pending runnable first means repeated triggers postpone the hide by another 4 s
     * instead of queuing several hides.
     */
    private void setNavHider() {
        if (handler != null) {
            handler.removeCallbacks(mNavHider);
            handler.postDelayed(mNavHider, 4000);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "");
        mWebView = new WebView(getActivity());
        mWebView.setVisibility(View.INVISIBLE);
        // Passing true also clears disk-cached files, so the page is fetched fresh each time the
        // view is created.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyChromeClient());
        // Transparent so the video beneath shows through wherever the page draws nothing.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setOnSystemUiVisibilityChangeListener(this);

        WebSettings settings = mWebView.getSettings();
        // Needed by the page and by callbackEventByJavascript, which delivers builder-made script
        // through loadUrl.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Builds the custom agent from the WebView's default agent string, optionally adding app
        // info.
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            settings.setUserAgentString(
                HttpTraffic.makeUserAgent(
                    getContext(),
                    settings.getUserAgentString(),
                    RemoteEnv.isCustomUserAgentAppInfoEnabled()));
        }

        // Re-arm the navigation hider on touch without consuming the event.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                setNavHider();
                return false;
            }
        });
        return mWebView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Acts only when the fragment becomes shown. Hiding the overlay leaves the movie
        // controller alone.
        if (!hidden && callback != null) {
            callback.hideMovieController();
        }
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        // Stops a pending timeout, so it cannot report an error for a view that no longer exists.
        calcelTimer();
    }

    @Override
    public void onAttach(Context context) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(context);
        mIsAttached = true;
        // If the host does not implement the interface, callback stays null and every command
        // method returns early.
        if (context instanceof OverlayWebViewCallback) {
            callback = (OverlayWebViewCallback) context;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        // Cleared so that late Timer or WebView callbacks reach no detached activity.
        callback = null;
        mIsAttached = false;
        super.onDetach();
    }

    public void onCallbackEvent(OverlayWebViewJSBuilder jsBuilder) {
        callbackEventByJavascript(jsBuilder);
    }

    /**
     * Fills the builder with the page's registered callback name, the start URL and the current
     * visibility, then runs the built script. It does nothing when the builder is null (for
     * example, no host callback), the script is empty, or the WebView is gone.
     */
    private synchronized void callbackEventByJavascript(OverlayWebViewJSBuilder jsBuilder) {
        if (jsBuilder == null) {
            return;
        }
        jsBuilder.setFunctionName(overlayWebViewParam.getRegisterCallback());
        jsBuilder.setWebViewParam(startUrl, isVisible());
        String jscript = jsBuilder.build();
        if (TextUtils.isEmpty(jscript) || mWebView == null) {
            return;
        }
        mWebView.loadUrl(jscript);
    }

    public void onClickPlay() {
        Log.d(TAG, "onClickPlay");
        if (callback == null) {
            return;
        }
        callback.playPlayback();
    }

    public void onClickPause() {
        Log.d(TAG, "onClickPause");
        if (callback == null) {
            return;
        }
        callback.pausePlayback();
    }

    /**
     * Position is in milliseconds, already clamped by parseRequestParam. A seekTo request without
     * pos arrives as null and is ignored.
     */
    public void onClickSeek(final Integer position) {
        Log.d(TAG, "onClickSeek");
        if (callback == null || position == null) {
            return;
        }
        callback.seekPlayback(position);
    }

    public void onClickStop() {
        Log.d(TAG, "onClickStop");
        if (callback == null) {
            return;
        }
        callback.stopPlayback();
    }

    public void setPlayerInfo() {
        Log.d(TAG, "setPlayerInfo");
        callbackEventByJavascript(getJSBuilder());
    }

    /**
     * Skips requests that match the current state: showing when already visible, or hiding when
     * already hidden.
     */
    public void setVisibility(final boolean visible) {
        Log.d(TAG, "setVisibility :" + visible);
        if (callback == null) {
            return;
        }
        if (visible && isVisible()) {
            return;
        }
        if (!visible && isHidden()) {
            return;
        }
        callback.setVisibility(visible);
    }

    private OverlayWebViewJSBuilder getJSBuilder() {
        if (callback == null) {
            return null;
        }
        return callback.getJSBuilder();
    }

    /**
     * requestParam is null when parsing failed. Any non-null one always has its event name set.
     */
    private void event(RequestParam requestParam) {
        if (requestParam == null) {
            return;
        }
        switch (requestParam.getEventName()) {
            case play:
                onClickPlay();
                break;
            case pause:
                onClickPause();
                break;
            case seekTo:
                onClickSeek(requestParam.getSeekPosition());
                break;
            case stop:
                onClickStop();
                break;
            case getPlayerInfo:
                setPlayerInfo();
                break;
            case showView:
                setVisibility(true);
                break;
            case hideView:
                setVisibility(false);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when no launch scheme is configured, so no URL counts as a command then.
     */
    private boolean isOverlayUrl(String url) {
        final String scheme = RemoteEnv.getLaunchUriScheme();
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith(scheme +  OVERLAY_WEBVIEW_REQUEST_SCHEME_NAME + ":" +
                OVERLAY_WEBVIEW_REQUEST_HOST_NAME);
    }

    /**
     * For "requestEvent=seekTo&pos=12.5" this yields seekTo with 12500 ms. An unknown event name
     * makes valueOf throw, and a non-numeric pos throws NumberFormatException, a subclass of
     * IllegalArgumentException. Either way the result is null. The query stays URL-encoded.
     */
    private RequestParam parseRequestParam(Uri uri) {
        Map<String, String> params = getQueryMap(uri.getEncodedQuery());
        if (params == null) {
            return null;
        }
        RequestParam requestParam = new RequestParam();

        String value = params.get(PARAM_KEY_EVENT);
        if (value == null) {
            Log.d(TAG, "Inappropriate request parameter");
            return null;
        }
        String seekPosition = params.get(PARAM_KEY_SEEK_POSITION);

        try {
            requestParam.setEventName(RequestParam.Event.valueOf(value));
            if (seekPosition != null) {
                Float seekPos = Float.parseFloat(seekPosition);
                // Clamps to 0 to 2147483 seconds, so pos=-3 becomes 0. The upper bound keeps the
                // millisecond value near the int maximum.
                if (0 > seekPos) {
                    seekPos = 0F;
                } else if (seekPos > 2147483.0F) {
                    seekPos = 2147483.0F;
                }
                requestParam.setSeekPosition(Float.valueOf(seekPos * 1000.0f).intValue());
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Inappropriate request parameter");
            return null;
        }
        return requestParam;
    }

    /**
     * Splits on '&' and then '='. A piece that does not split into exactly two parts is dropped,
     * such as "flag", "a=" or "a=b=c". With duplicate keys the last one wins. A null query returns
     * null, and values are not URL-decoded.
     */
    public static Map<String, String> getQueryMap(String query) {
        if (query == null) {
            return null;
        }
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String[] name_value = param.split("=");
            if (name_value != null && name_value.length == 2) {
                map.put(name_value[0], name_value[1]);
            }
        }
        return map;
    }

    /**
     * Returns true only when the WebView had history to step back through, so the caller knows the
     * back press was consumed.
     */
    public boolean onBackButton() {
        if (mWebView == null) {
            return false;
        }
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    public boolean isPageLoadedComplete() {
        return isPageLoadedComplete;
    }

    /**
     * Does nothing when no timer is armed, so every error and load path can call it
     * unconditionally.
     */
    private void calcelTimer() {
        if (timeoutChecker != null) {
            timeoutChecker.cancel();
            timeoutChecker = null;
        }
    }

    /**
     * Uses the same validation as newInstance. It only updates the URL for the next loadUrl and
     * does not reload.
     */
    public void setParams(final OverlayWebViewParam overlayWebViewParam,
                          final boolean appendFirstPlayback) {
        if (overlayWebViewParam == null || TextUtils.isEmpty(overlayWebViewParam.getUrl())) {
            throw new IllegalArgumentException("startUrl should not be empty");
        }
        this.overlayWebViewParam = overlayWebViewParam;
        this.startUrl = appendFirstPlaybackParam(overlayWebViewParam.getUrl(), appendFirstPlayback);
    }

    /**
     * The HEAD probe sends an empty Accept-Encoding header. The listener compares requestId
     * against 200 as the response status. Any other value, including a failed request, is reported
     * as a connection error and nothing is loaded.
     */
    public void loadUrl() {
        Log.e(TAG, "loadUrl");
        HttpTraffic traffic = new HttpTraffic(getContext());
        traffic.method = "HEAD";
        traffic.url = startUrl;
        traffic.additionalHeaders.put("Accept-Encoding", "");
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic httpTraffic, int requestId, Exception e) {
                Log.enter(TAG, "onResponse");
                switch (requestId) {
                    case 200:
                        break;
                    default:
                        onErrorHttpConnection();
                        return;
                }

                // Cancels any earlier timer first, so a stale timeout cannot fire against this
                // load.
                if (mWebView != null && startUrl != null ) {
                    calcelTimer();
                    timeoutChecker = new Timer(true);
                    timeoutChecker.schedule(new TimeoutCheckTask(OverlayWebViewFragment.this),
                            TIMEOUT_DELAY);
                }
                if (mWebView != null) {
                    mWebView.loadUrl(startUrl);
                }
            }
        });
    }

    /**
     * After this, loadWebPage, onBackButton and script delivery become no-ops until onCreateView
     * builds a new WebView.
     */
    private void cancelLoadUrl() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Also runs from the Timer thread via TimeoutCheckTask, not only on the WebView's thread.
     */
    private void onErrorHttpConnection() {
        Log.e(TAG, "onErrorHttpConnection");
        isPageLoadedComplete = false;
        if (callback != null) {
            callback.onErrorHttpConnection();
        }
    }

    /**
     * An empty or null URL reloads the current page instead of navigating.
     */
    public void loadWebPage(String nextUrl) {
        if (mWebView == null) {
            return;
        }
        if (TextUtils.isEmpty(nextUrl)) {
            mWebView.reload();
        } else {
            mWebView.loadUrl(nextUrl);
        }
    }

    public interface OverlayWebViewCallback {
        OverlayWebViewJSBuilder getJSBuilder();
        void playPlayback();
        void pausePlayback();
        void seekPlayback(int pos);
        void stopPlayback();
        void setVisibility(boolean visible);
        void setNavVisibility(boolean visible);
        void hideMovieController();
        void onErrorHttpConnection();
    }

    /**
     * Event values must match these constant names exactly, because parsing uses case-sensitive
     * Enum.valueOf.
     */
    private static class RequestParam {
        enum Event {getPlayerInfo, play, pause, stop, seekTo, showView, hideView}

        private Event eventName = null;
        /**
         * In milliseconds. It stays null when the request had no pos value.
         */
        private Integer seekPosition = null;

        public Event getEventName() {
            return eventName;
        }

        public void setEventName(final Event eventName) {
            this.eventName = eventName;
        }

        public Integer getSeekPosition() {
            return seekPosition;
        }

        public void setSeekPosition(Integer seekPosition) {
            this.seekPosition = seekPosition;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: url=" + url);
            // With no live activity, returning false lets the WebView load the URL itself.
            if (getActivity() == null || getActivity().isFinishing()) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // http(s) pages load inside the WebView, because the method falls through to return
            // false. Each one restarts the timeout and marks the page incomplete.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                isPageLoadedComplete = false;
                if (mWebView != null) {
                    calcelTimer();
                    timeoutChecker = new Timer(true);
                    timeoutChecker.schedule(
                            new TimeoutCheckTask(
                                    OverlayWebViewFragment.this),
                            TIMEOUT_DELAY);
                }
            } else {
                // The command is posted to the handler so it runs after this callback returns. The
                // URL is consumed even if parsing failed and the posted event is ignored.
                if (isOverlayUrl(url)) {
                    // set click event
                    final RequestParam requestParam = parseRequestParam(uri);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            event(requestParam);
                        }
                    });
                    return true;
                }
                // Strips the "<launch scheme>+browser+" prefix and opens the remainder, such as an
                // https URL, in an external app. The URL is consumed even if no app can handle it.
                if (url.startsWith(AppSettings.getLaunchPlayerScheme() + "+browser+")) {
                    final Uri dataUri = Uri.parse(url.substring((AppSettings.getLaunchPlayerScheme() + "+browser+").length()));
                    final Intent i = new Intent(Intent.ACTION_VIEW, dataUri);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, e.getMessage());
                    }
                    return true;
                }
                // Other schemes are first offered to any activity. If that fails, the URL is
                // parsed as an intent URI and broadcast locally. If both fail, returning false
                // leaves the URL to the WebView.
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(uri);
                    getActivity().startActivity(i);
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    try {
                        Intent i = Intent.getIntent(url);
                        i.setAction(Intent.ACTION_VIEW);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                        return true;
                    } catch (Exception e2) {
                        Log.d(TAG, e2.getMessage());
                    }
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");
            // Once this flag is set, the pending timer still fires but only cancels itself.
            isPageLoadedComplete = true;
            super.onPageFinished(view, url);
        }

        /**
         * This older callback has no request to filter on, so every error is reported.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "onReceivedError");

            isPageLoadedComplete = false;
            calcelTimer();
            onErrorHttpConnection();
        }

        @Override
        public void onReceivedError(final WebView webView, final WebResourceRequest request, final WebResourceError error) {
            Log.e(TAG, "onReceivedError");

            // From API 21 on, errors from subresources such as images or scripts are ignored. Only
            // main-frame failures count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !request.isForMainFrame()) {
                return;
            }

            isPageLoadedComplete = false;
            calcelTimer();
            onErrorHttpConnection();
        }

        @Override
        public void onReceivedHttpError(final WebView webView, final WebResourceRequest request, final WebResourceResponse errorResponse) {
            Log.e(TAG, "onReceivedHttpError");

            // Only an HTTP error for exactly startUrl counts. Error pages on other URLs are left
            // to the page.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    !request.getUrl().toString().equals(startUrl)) {
                return;
            }

            isPageLoadedComplete = false;
            calcelTimer();
            onErrorHttpConnection();
        }
    }

    /**
     * Runs once on the Timer's daemon thread. WebView teardown is posted to the handler because
     * WebView methods must be called on its own thread. The error report goes out directly from
     * the Timer thread.
     */
    private class TimeoutCheckTask extends TimerTask {
        private OverlayWebViewFragment fragment = null;

        public TimeoutCheckTask(OverlayWebViewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            if (!isPageLoadedComplete) {
                Log.d(TAG, "WebView page load timeout");
                if (fragment != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.cancelLoadUrl();
                        }
                    });
                }
                onErrorHttpConnection();
            }
            // Cancelling also ends the Timer's thread, since each load creates a new Timer.
            calcelTimer();
        }
    }

    private class MyChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            // Returning true stops the WebView's default console logging, so messages appear only
            // through this log.
            Log.d(TAG, cmsg.sourceId() + ":" + cmsg.lineNumber() +
                    "[" + cmsg.messageLevel() + "] " +
                    cmsg.message());
            return true;
        }
    }

    /**
     * Asks the host to hide the navigation bar. It does nothing once the fragment has detached.
     */
    Runnable mNavHider = new Runnable() {
        @Override public void run() {
            Log.d(TAG, "setNavVisibility");
            if (callback == null) return;
            callback.setNavVisibility(false);
        }
    };
};
