/*
 * Hosts a WebView screen whose page talks to the app through a JavaScript bridge named "android",
 * and pushes external-display and Chromecast state changes back into that page as JavaScript
 * callback calls. The call order matters: onCreate creates the handler, registers the Cast
 * listeners and starts display monitoring; onCreateView builds and configures the WebView through
 * getWebView; onActivityCreated then restores saved state or loads a URL. The WebViewClient sends
 * non-http links to other activities or to a local broadcast. The chrome client handles fullscreen
 * video, popup windows and a geolocation prompt whose answer is completed later by the permission
 * result or by dialog buttons. A static sInstance lets the bridge reach the live fragment, and
 * onDestroy removes the listeners and clears it.
 */
package jp.co.welnono.ulizaplayer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.ExternalDisplayDetectHandler;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * BackActionInterface lets the host ask canBack and doBack for WebView history, and
 * AlertDialogFragment.Listener receives the buttons of the geolocation dialog shown by
 * showGeolocationPermissionAlert.
 */
public class BrowserFragment extends Fragment implements BackActionInterface, AlertDialogFragment.Listener {
    private static final String TAG = BrowserFragment.class.getSimpleName();
    private static final boolean DDEBUG = false;

    /**
     * Preference key that holds the FCM token. The fcmtoken mail branch and
     * MainJsInterface.loadFcmToken both read it from the default shared preferences, with "" as
     * the value when nothing is stored.
     */
    private static final String FCMTOKEN = "FcmnotificationToken";

    /**
     * Subject of the ACTION_SEND intent that carries the stored token in shouldOverrideUrlLoading.
     */
    private final String FCM_SUBJECT = "ULIZA Player FCM registration token";
    private static final boolean IS_SUPPORT_ULIZA_PLAYER_HTML5_IN_WEBVIEW = true;
    /**
     * Argument key for the start URL, read by getPageUrl both at first load and when MyHandler
     * handles ACTION_WEBVIEW_OPEN.
     */
    protected static final String ARG_URL = "_url";

    private WebView mWebView;
    /**
     * Filled by onStop through saveState. While non-null, onActivityCreated restores history from
     * it instead of loading a URL again, so coming back to the screen does not reset navigation.
     */
    private Bundle mWebViewBundle = null;
    /**
     * Created in onCreate, before any callback that posts to it. It serves the back action, the
     * delayed popup destroy and the geolocation dialog.
     */
    private Handler mHandler;

    /**
     * Message codes for MyHandler. onStop removes pending go-back messages so none runs after the
     * fragment stops.
     */
    private static final int ACTION_WEBVIEW_GO_BACK = 1;
    private static final int ACTION_WEBVIEW_OPEN = 2;

    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;

    private MainJsInterface mMainJsInterface;
    /**
     * Only one pending geolocation request is held: the origin and callback stored by
     * onGeolocationPermissionsShowPrompt. A new prompt overwrites them, and the permission result
     * or a dialog button answers whichever request is stored at that moment.
     */
    private String mGeolocationPermissionsShowPromptOrigin;
    private GeolocationPermissions.Callback mGeolocationPermissionsShowPromptCallback;
    private AlertDialogControlInterface mAlertDialogController;

    /**
     * Set only when Cast is available; it is the anchor passed to the introductory overlay in the
     * cast state listener and stays null otherwise.
     */
    private MenuItem mediaRouteMenuItem;

    /**
     * Points to the most recently created fragment. It is assigned at the end of onCreate and
     * cleared in onDestroy only while it still points to this instance, so destroying an older
     * fragment keeps a newer one reachable.
     */
    private static BrowserFragment sInstance;

    public static BrowserFragment getInstance() {
        return sInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);
        // Only a host that implements the interface is kept. With any other activity the field
        // stays null until onDetach.
        if (activity instanceof AlertDialogControlInterface) {
            this.mAlertDialogController = (AlertDialogControlInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        this.mAlertDialogController = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "" + savedInstanceState);
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler(this);

        // Runs after mHandler exists and before the view is built, so Cast listeners may fire
        // before mMainJsInterface is created in onCreateView.
        setupCast();

        setHasOptionsMenu(true);

        // Monitoring starts here and stops in onDestroy. The observer forwards events through
        // mMainJsInterface, which is created only in onCreateView, so events that arrive before
        // then are dropped by the observer's null check.
        mExternalDisplayDetectHandler = new ExternalDisplayDetectHandler(getContext());
        mExternalDisplayDetectHandler.setListener(mExternalDisplayDetectObserver);
        mExternalDisplayDetectHandler.startMonitoring();

        sInstance = this;
    }

    // Chromecast
    private void setupCast() {
        // Registers the cast state, session and remote media listeners only when Cast is available
        // and a CastContext is returned. Either early return leaves nothing registered, and
        // onDestroy repeats the same checks before it removes them.
        Log.enter(TAG, "setupCast");
        if (!CastManager.isCastAvailable(getContext())) {
            return;
        }
        // The manager is initialized with the activity and the remote Cast app id before the
        // context is fetched, so getCastContext below sees an initialized manager.
        CastManager.getInstance().initialize(getActivity(), RemoteEnv.getCastAppId());

        CastContext castContext = CastManager.getCastContext(getContext());
        if (castContext == null) {
            return;
        }
        castContext.addCastStateListener(mCastStateListener);
        castContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        // This callback is global to the CastManager singleton. onDestroy resets it to null only
        // when this fragment is still sInstance.
        CastManager.getInstance().setRemoteMediaClientCallback(mRemoteMediaClientCallback);
    }

    private void setApplicationBarVisible(Boolean visible) {
        // Does nothing unless the application bar is enabled and the host is MainActivity2. Called
        // with false when video or page fullscreen starts, and with true when it ends.
        if (!MainActivity2.shouldShowApplicationBar(getContext())) {
            return;
        }
        int visiblility = visible ? View.VISIBLE : View.GONE;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MainActivity2)) {
            return;
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.mainActivityToolbar);
        toolbar.setVisibility(visiblility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "" + savedInstanceState);

        // The toolbar visibility is reset each time the view is created, because fullscreen
        // handling may have left it hidden.
        if (getActivity() instanceof MainActivity2) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.mainActivityToolbar);
            if (MainActivity2.shouldShowApplicationBar(getContext())) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }

        // getWebView creates a ScrollCallbackWebView when mWebView is null, so this cast holds for
        // the instance built here and for one kept from an earlier view creation.
        ScrollCallbackWebView webView = (ScrollCallbackWebView) getWebView();
        // With multiple windows supported, target=_blank links and window.open reach
        // onCreateWindow below instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebViewClient(new MyWebViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ScrollCallbackWebView.setWebContentsDebuggingEnabled(true);
        }

        // Extends MyChromeClient, so console logging and the geolocation prompt stay in effect
        // while fullscreen video, popups and DRM permission are added here. mVideoView keeps the
        // fullscreen view between show and hide.
        webView.setWebChromeClient(new MyChromeClient() {
            View mVideoView;

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest");
                // The request is granted only when it includes the protected media id, and then
                // only that resource. Any other request returns without grant or deny, so it stays
                // unanswered.
                if (Build.VERSION.SDK_INT < 21) {
                    Log.w(TAG, "Not supported OS version.");
                    return;
                }
                List<String> requestList = Arrays.asList(request.getResources());
                if (!requestList.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                    Log.w(TAG, "Not requested RESOURCE_PROTECTED_MEDIA_ID");
                    return;
                }
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.enter(TAG, "onShowCustomView");
                super.onShowCustomView(view, callback);
                // Fullscreen video hides the app bar, sets fullscreen and hide-navigation flags,
                // and puts the player view on top of the host container. Only MainActivity2 and
                // MovieActivity are handled; in any other activity the view is kept but not
                // attached.
                Activity activity = getActivity();
                if (null == activity) {
                    Log.w(TAG, "No activity could be obtained. Finish this processing.");
                    return;
                }
                BrowserFragment browser = BrowserFragment.getInstance();
                if (null != browser) {
                    browser.setApplicationBarVisible(false);
                }
                Window window = activity.getWindow();
                if (null != window) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    // Hide-navigation alone is cleared by the first touch. The immersive flag,
                    // added from KitKat on, keeps the bars hidden until the user swipes.
                    int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE;
                    }

                    window.getDecorView().setSystemUiVisibility(flags);
                }
                // Kept so that onHideCustomView removes the same view from the same container.
                mVideoView = view;
                if (activity instanceof MainActivity2) {
                    FrameLayout content = (FrameLayout) activity.findViewById(R.id.content_frame);
                    content.addView(mVideoView);
                } else if (activity instanceof MovieActivity) {
                    FrameLayout content = (FrameLayout) activity.findViewById(R.id.root_view);
                    content.addView(mVideoView);
                }
            }

            @Override
            public void onHideCustomView() {
                Log.enter(TAG, "onHideCustomView");
                super.onHideCustomView();
                // Reverses onShowCustomView: the bar comes back, fullscreen is cleared, the system
                // UI is made visible and the stored view is removed from the container that
                // matches the activity type.
                Activity activity = getActivity();
                if (null == activity) {
                    Log.w(TAG, "No activity could be obtained. Finish this processing.");
                    return;
                }
                BrowserFragment browser = BrowserFragment.getInstance();
                if (null != browser) {
                    browser.setApplicationBarVisible(true);
                }
                Window window = activity.getWindow();
                if (null != window) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

                if (activity instanceof MainActivity2) {
                    FrameLayout content = (FrameLayout) activity.findViewById(R.id.content_frame);
                    content.removeView(mVideoView);
                } else if (activity instanceof MovieActivity) {
                    FrameLayout content = (FrameLayout) activity.findViewById(R.id.root_view);
                    content.removeView(mVideoView);
                }

                mVideoView = null;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                Log.enter(TAG, "onCreateWindow");
                // Hands back a WebView that only captures the popup URL. Its client stops the
                // first load, opens that URL with ACTION_VIEW in another app, then destroys the
                // WebView. mStarted makes this happen once even if more page starts are reported.
                // The destroy is posted to mHandler instead of being called inside the WebView's
                // own callback.
                final WebView newWebView = new WebView(getActivity());
                newWebView.setWebViewClient(new WebViewClient() {
                    private boolean mStarted = false;

                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        if (mStarted) return;
                        mStarted = true;
                        view.stopLoading();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.d(TAG, "Could not find activity ", e);
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                newWebView.destroy();
                            }
                        });
                    }
                });
                // Hands the new WebView to the opener through the transport in resultMsg. Sending
                // the message makes the WebView start loading the popup URL into newWebView, which
                // triggers onPageStarted above. Returning true tells the WebView a window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.d(TAG, "getDefaultVideoPoster");
                // A 1x1 ARGB bitmap stands in for the default poster shown before a video plays.
                return (Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
        });
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBuiltInZoomControls(false);
        // Needed together with setSupportMultipleWindows so that window.open calls from scripts
        // reach onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  // enable window.open in JavaScript
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true); // for Geolocation
        // The bridge is exposed to page scripts as window.android, but only its
        // @JavascriptInterface methods can be called from JavaScript. It shares the display
        // handler so getAppInfo can report the current display state.
        mMainJsInterface = new MainJsInterface(webView, mExternalDisplayDetectHandler);
        webView.addJavascriptInterface(mMainJsInterface, "android");

        // Both switches come from RemoteEnv. The WebView's default agent string is passed to
        // HttpTraffic.makeUserAgent, and the app-info flag decides whether app details are
        // appended.
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            boolean isAppInfoAppendRequired = RemoteEnv.isCustomUserAgentAppInfoEnabled();
            String userAgent = HttpTraffic.makeUserAgent(getContext(), webSettings.getUserAgentString(), isAppInfoAppendRequired);
            webSettings.setUserAgentString(userAgent);
        }

        mWebView = webView;

        // In streaming-only mode the long press is consumed and long clicks are disabled, so the
        // WebView shows no text selection or context menu.
        if (RemoteEnv.isStreamingOnly()) {
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            mWebView.setLongClickable(false);
        }

        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // A bundle saved by onStop wins over every URL source, and restoreState brings back the
        // history list, including the current page.
        if (mWebViewBundle != null) {
            getWebView().restoreState(mWebViewBundle);
            return;
        }

        // URLs are tried in order: the ARG_URL argument, then the RemoteEnv login page. An empty
        // or null value falls through to the next one, and when both are empty the WebView stays
        // blank.
        String url = getPageUrl();

        boolean isValidUrl = !TextUtils.isEmpty(url);
        if (isValidUrl) {
            getWebView().loadUrl(url);
            return;
        }

        String defaultUrl = RemoteEnv.getLoginPageUrl();

        boolean isValidDefalutUrl = !TextUtils.isEmpty(defaultUrl);

        if (isValidDefalutUrl) {
            getWebView().loadUrl(defaultUrl);
        } else  {
            Log.w(TAG, "NO specific URL could be obatained. Show blank page...");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.enter(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.browser, menu);
        // The reload icon is tinted with the app text color. applyApplicationColorForIcon ignores
        // a null item.
        applyApplicationColorForIcon(menu.findItem(R.id.action_reload));

        // The cast button is set up only when Cast is available, which leaves mediaRouteMenuItem
        // null otherwise.
        if (CastManager.isCastAvailable(getContext())) {
            mediaRouteMenuItem =
                    CastManager.getInstance().setUpCastButton(menu, R.id.media_route_menu_item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");
        switch (item.getItemId()) {
            case R.id.action_reload:
                getWebView().reload();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        // Pending go-back messages are dropped so none runs after stop. A new bundle is saved on
        // each stop, replacing the previous snapshot that onActivityCreated would restore.
        mHandler.removeMessages(ACTION_WEBVIEW_GO_BACK);
        WebView webView = getWebView();
        if (webView != null) {
            mWebViewBundle = new Bundle();
            webView.saveState(mWebViewBundle);
        }
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");

        // The client is detached before the listeners are removed, so page callbacks stop reaching
        // this fragment while it is being destroyed.
        WebView webView = getWebView();
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
        }
        if (mExternalDisplayDetectHandler != null) {
            mExternalDisplayDetectHandler.setListener(null);
            mExternalDisplayDetectHandler.stopMonitoring();
        }
        if (CastManager.isCastAvailable(getContext())) {
            CastContext castContext = CastManager.getCastContext(getContext());
            if (castContext != null) {
                castContext.removeCastStateListener(mCastStateListener);
                castContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
            }
        }
        // The shared callback is cleared only by the instance that still owns sInstance, so a
        // newer fragment's registration is not removed.
        if (sInstance == this) {
            sInstance = null;
            CastManager.getInstance().setRemoteMediaClientCallback(null);
        }

        super.onDestroy();
    }

    protected String getPageUrl() {
        // Returns null when the fragment has no arguments or no ARG_URL entry; callers treat null
        // and empty as "no URL".
        return getArguments() != null ? getArguments().getString(ARG_URL) : null;
    }

    /**
     * Opens the launch-player URI with ACTION_VIEW. It returns false only when detached. A failed
     * start is logged and still returns true, so the WebView never tries to load the scheme URL
     * itself.
     */
    private boolean startSchemeAction(Uri uri) {
        Log.enter(TAG, "startSchemeAction");

        if (getActivity() == null) return false;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Could not find activity ", e);
        }
        return true;
    }

    public void loadpage(String url) {
        if (null == mWebView) return;

        mWebView.loadUrl(url);
    }

    /**
     * Decides which URLs the WebView loads itself. shouldOverrideUrlLoading returns false to let
     * the WebView load and true when the URL was handed elsewhere. Prefixes are checked in order:
     * http and https, then the launch-player scheme followed by ":", "+browser+" or "+mailto:",
     * then anything else.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.enter(TAG, "shouldOverrideUrlLoading", "url=" + url);
            // The lowercase copy is used only for prefix tests; substrings and parsing use the
            // original url so the case of paths and queries is kept.
            String _url = url.toLowerCase(Locale.getDefault());
            if (_url.startsWith("http:") || _url.startsWith("https:")) {
                return false;
            } else if (_url.startsWith(AppSettings.getLaunchPlayerScheme() + ":")) {
                Uri uri = Uri.parse(url);
                return startSchemeAction(uri);
            } else if (_url.startsWith(AppSettings.getLaunchPlayerScheme() + "+browser+")) {
                String strScheme = AppSettings.getLaunchPlayerScheme() + "+browser+";
                Uri browserUri = Uri.parse(url.substring(strScheme.length()));
                Intent intent = new Intent(Intent.ACTION_VIEW, browserUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "Could not find activity ", e);
                }

                return true;
            } else if (_url.startsWith(AppSettings.getLaunchPlayerScheme() + "+mailto:")) {
                String strScheme = AppSettings.getLaunchPlayerScheme() + "+mailto:";
                Uri mailtoUri = Uri.parse(url.substring(strScheme.length()));

                // Only a payload equal to "fcmtoken" triggers the share intent, which mails the
                // stored token (or "" when none is stored). Any other payload, or a failed start,
                // returns false and leaves the URL to the WebView.
                if (mailtoUri != null && !mailtoUri.toString().isEmpty() && mailtoUri.toString().equals("fcmtoken")) {

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String token = pref.getString(FCMTOKEN, "");

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");

                    intent.putExtra(Intent.EXTRA_SUBJECT, FCM_SUBJECT);
                    intent.putExtra(Intent.EXTRA_TEXT, token);

                    try {
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                return false;
            } else {
                Log.d(TAG, "Dispatch URL to ActivityManager: " + url);

                try {
                    // URLs like intent: are parsed as intents. The component and selector are
                    // cleared and BROWSABLE is added, so the target is resolved only from the
                    // action, data and category. A missing activity or parse error falls through
                    // to the local broadcast below.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "Could not find activity ", e);
                } catch (URISyntaxException e) {
                    Log.d(TAG, "Could not handle URL starting with \"intent:\"", e);
                }

                try {
                    // Fallback path: the URL is turned into an intent with ACTION_VIEW and sent as
                    // a local broadcast inside the app. When even that throws, false lets the
                    // WebView try to load the URL itself.
                    Intent uliza = Intent.getIntent(url);
                    uliza.setAction(Intent.ACTION_VIEW);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(uliza);
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are only logged; the WebView keeps its own error page.
            Log.enter(TAG, "onReceivedError", "errorCode=" + errorCode + ", url=" + failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.enter(TAG, "onPageStarted", "url=" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.enter(TAG, "onPageFinished", "");
            super.onPageFinished(view, url);

            // On Android TV the finished page takes focus, so D-pad input goes to the WebView.
            if (Util.isAndroidTv(getContext())) {
                if ( !view.hasFocus() ) {
                    view.requestFocus();
                }
            }
        }
    }

    private class MyChromeClient extends WebChromeClient {
        /**
         * Page console output goes to the app log as source:line[level] message. Returning true
         * marks the message as handled.
         */
        public boolean onConsoleMessage (ConsoleMessage consoleMessage) {
            Log.d(TAG, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()
                    + "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message());
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Log.enter(TAG, "onGeolocationPermissionsShowPrompt", "origin=" + origin);
            // The origin and callback are stored before the permission flow starts, because the
            // answer can come later from onRequestPermissionsResult or from the dialog buttons.
            mGeolocationPermissionsShowPromptOrigin = origin;
            mGeolocationPermissionsShowPromptCallback = callback;

            handleGeolocationPermissionsShowPrompt();
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            Log.enter(TAG, "onGeolocationPermissionsHidePrompt");
            // Hiding the prompt is answered like a dialog cancel: the stored callback is invoked
            // with allow=false and retain=false.
            BrowserFragment.this.onCancel(null, null);
        }
    }

    private void handleGeolocationPermissionsShowPrompt() {
        // Three outcomes: when location permission is held, the in-app dialog asks the user; when
        // it is missing and Android says to show a rationale, the page is denied at once without
        // remembering; otherwise runtime permission is requested with code 1 and the answer
        // arrives in onRequestPermissionsResult.
        int permission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Permissionなし
            Log.d(TAG, "checkSelfPermission() == PERMISSION_DENIED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                Log.d(TAG, "shouldShowRequestPermissionRationale() == ture");

                mGeolocationPermissionsShowPromptCallback.invoke(
                        mGeolocationPermissionsShowPromptOrigin, false, false);
            } else {
                Log.d(TAG, "shouldShowRequestPermissionRationale() == false");

                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        } else {
            Log.d(TAG, "checkSelfPermission() == PERMISSION_GRANTED");
            showGeolocationPermissionAlert();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.enter(TAG, "onRequestPermissionsResult");

        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial. A grant leads to the in-app dialog, so the user confirms twice: once for
                // the app and once for the page origin.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 選択結果が返ってきたときの処理
                    Log.d(TAG, "grantResult == PERMISSION_GRANTED");
                    showGeolocationPermissionAlert();
                } else {
                    // 許可されなかったときの処理
                    Log.d(TAG, "grantResult == PERMISSION_DENIED");

                    mGeolocationPermissionsShowPromptCallback.invoke(
                            mGeolocationPermissionsShowPromptOrigin, false, false);
                }
                // Only request code 1 is handled; any other code returns without effect.
                return;
        }
    }

    private void showGeolocationPermissionAlert() {
        // Posted to mHandler so the dialog is shown through the child fragment manager from the
        // main looper. The message is built from the stored origin, and the dialog's buttons come
        // back to onPositiveClick, onNegativeClick and onCancel.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialogFragment.show(getChildFragmentManager(),
                        "SETTING_ALERT_DONWLOADING", "", mGeolocationPermissionsShowPromptOrigin + "が現在の位置情報を利用します。よろしいですか？", "OK", "許可しない", null);
            }
        });
    }

    @Override
    public void onPositiveClick(String tag, Bundle args) {
        Log.enter(TAG, "onPositiveClick");
        // GeolocationPermissions.Callback.invoke takes origin, allow and retain. Here the origin
        // is allowed and the choice is remembered; the negative button below denies and remembers,
        // and cancel denies without remembering, so the page can ask again.
        mGeolocationPermissionsShowPromptCallback.invoke(mGeolocationPermissionsShowPromptOrigin, true, true);
    }

    @Override
    public void onNegativeClick(String tag, Bundle args) {
        Log.enter(TAG, "onNegativeClick");
        mGeolocationPermissionsShowPromptCallback.invoke(mGeolocationPermissionsShowPromptOrigin, false, true);
    }

    @Override
    public void onCancel(String tag, Bundle args) {
        Log.enter(TAG, "onCancel");
        mGeolocationPermissionsShowPromptCallback.invoke(mGeolocationPermissionsShowPromptOrigin, false, false);
    }

    @Override
    public boolean canBack() {
        WebView webView = getWebView();
        return webView != null && webView.canGoBack();

    }

    @Override
    public void doBack() {
        Log.enter(TAG, "doBack", "");
        // The back action is queued on mHandler rather than run directly. MyHandler checks
        // canGoBack again when the message runs, and onStop drops it if it is still pending.
        mHandler.sendEmptyMessage(ACTION_WEBVIEW_GO_BACK);
    }

    /**
     * Creates the WebView lazily on the first call while attached and returns the same instance
     * afterwards. It returns null only when no WebView exists yet and there is no activity.
     */
    protected WebView getWebView() {
        if (mWebView == null) {
            FragmentActivity activity = getActivity();
            if (activity == null) return null;
            mWebView = new ScrollCallbackWebView(activity);
        }
        return mWebView;
    }

    private static class MyHandler extends WeakReferenceHandler<BrowserFragment> {
        public MyHandler(BrowserFragment referencedObject) {
            super(referencedObject);
        }

        @Override
        protected void handleMessage(Message msg, BrowserFragment browserFragment) {
            switch (msg.what) {
                case ACTION_WEBVIEW_GO_BACK:
                    Log.enter(TAG, "handleMessage", "ACTION_WEBVIEW_GO_BACK");
                    WebView webView = browserFragment.getWebView();
                    if (webView == null) return;
                    if (webView.canGoBack()) webView.goBack();

                    break;
                case ACTION_WEBVIEW_OPEN:
                    Log.enter(TAG, "handleMessage", "ACTION_WEBVIEW_OPEN");
                    webView = browserFragment.getWebView();
                    if (webView == null) return;
                    // The argument URL is loaded only when it differs from the page being shown,
                    // so repeating the message does not reload the same page.
                    String url = browserFragment.getPageUrl();
                    if (url != null && !url.equals(webView.getUrl())) {
                        Log.d(TAG, "load url=" + url);
                        webView.loadUrl(url);
                    }
                    break;
            }
        }
    }

    private void applyApplicationColorForIcon(final MenuItem item) {
        if (item == null) return;
        // mutate gives this item its own drawable state, so the color filter does not tint other
        // users of the same icon resource.
        int color = ColorUtil.getApplicationTextThemeColor(getActivity());
        item.getIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A WebView subclass whose scroll hook only calls the superclass. Every WebView in this
     * fragment, apart from popup catchers, is created as this type, which the cast in onCreateView
     * relies on.
     */
    public static class ScrollCallbackWebView extends WebView {
        private static final boolean DDEBUG = false;

        public ScrollCallbackWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ScrollCallbackWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ScrollCallbackWebView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface WebViewScrollListener {
        void onScrollDown();
        void onScrollUp();
    }

    /**
     * Bridge object exposed to the page. Annotated methods are called from JavaScript on a thread
     * that is not the main thread, so each one posts its WebView or Cast work to a main-looper
     * Handler. Results go back to the page by loading javascript: URLs into the same WebView.
     */
    public static class MainJsInterface {
        private WebView mWebView;
        private ExternalDisplayDetectHandler mExternalDisplayDetectHandlerInner;

        MainJsInterface(WebView webView, ExternalDisplayDetectHandler externalDisplayDetectHandler) {
            mWebView = webView;
            mExternalDisplayDetectHandlerInner = externalDisplayDetectHandler;
        }

        /**
         * Called from Java only, since it has no annotation. For "{event:'x'}" it loads
         * "javascript:try {ulizaAppCallback({event:'x'});} catch (error) {}" and then the same
         * call for ulizaPlayerCallback. The try block keeps a page that defines only one of the
         * two functions from throwing.
         */
        public void sendEvent(final String eventInfoScript) {
            Log.enter(TAG, "sendEvent", eventInfoScript);
            if (eventInfoScript == null) {
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:try {ulizaAppCallback("+eventInfoScript+");} catch (error) {}");

                    mWebView.loadUrl("javascript:try {ulizaPlayerCallback("+eventInfoScript+");} catch (error) {}");
                }
            });
        }

        @JavascriptInterface
        public void ulizaGetAppInfo() {
            // The no-argument form passes an empty array, so the reply goes to the default
            // ulizaAppCallback.
            ulizaGetAppInfo(new String[0]);
        }

        @JavascriptInterface
        public void ulizaGetAppInfo(final String ... params){
            Log.enter(TAG, "ulizaGetAppInfo callback="+params);
            // The first parameter, when present, names the page function that receives the info
            // object; it is inserted into the script as given.
            final String callback = (params.length > 0)? params[0] : null;

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                @Override
                public void run() {
                    String script = createAppInfoScript("getAppInfo");
                    String callbackName = (callback != null)? callback : "ulizaAppCallback";
                    mWebView.loadUrl("javascript:" + callbackName + "(" + script + ");");
                }
            });
        }

        /**
         * Builds a JavaScript object literal by string concatenation. String values are wrapped in
         * single quotes without escaping. Example:
         * {event:'getAppInfo',appVersion:'1.0',fcmDeviceToken:'',isFirstLaunch:false,externalDisplayConnected:false,externalDisplayType:'…',castDeviceConnected:false,castSessionConnected:false}.
         * The two external display keys appear only when a display handler was given.
         */
        private String createAppInfoScript(String event) {
            String script = "{";
            script += "event:" + "'" + event + "'";
            script += ",";

            script += "appVersion:" + "'" + Util.getAppVersionName(mWebView.getContext()) + "'";
            script += ",";

            String deviceToken = loadFcmToken();
            script += "fcmDeviceToken:" + "'" + deviceToken + "'";
            script += ",";
            script += "isFirstLaunch:" + isFirstLaunch();

            if (mExternalDisplayDetectHandlerInner != null) {
                String kindString = ExternalDisplayDetectHandler.kindString(mExternalDisplayDetectHandlerInner.getCurrentKind());
                boolean connected = mExternalDisplayDetectHandlerInner.getConnected();

                script += ",";
                script += "externalDisplayConnected:" + connected;

                script += ",";
                script += "externalDisplayType:" + "'" + kindString + "'";
            }

            boolean deviceConnected = CastManager.getInstance().isDeviceConnected();
            boolean sessionConnected = CastManager.getInstance().isSessionConnected();

            script += ",";
            script += "castDeviceConnected:" + deviceConnected;
            script += ",";
            script += "castSessionConnected:" + sessionConnected;

            script += "}";
            return script;
        }

        @JavascriptInterface
        public void ulizaExecCastAction(final String ... params) {
            Log.enter(TAG, "ulizaExecCastAction");
            // The first parameter is the action and the rest become its arguments. Only
            // pressCastButton, startCast and stopCast are recognized; any other action is ignored.
            if (params == null) return;

            String action = (params.length > 0)? params[0] : null;
            String[] args = Arrays.copyOfRange(params, 1, params.length);
            if ("pressCastButton".equals(action)) {
                pressCastButton();
            } else if ("startCast".equals(action)) {
                startCast(args);
            } else if ("stopCast".equals(action)) {
                stopCast(args);
            }
        }

        private void pressCastButton() {
            Log.enter(TAG, "pressCastButton");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                @Override
                public void run() {
                    CastManager.getInstance().performClickCastButton();
                }
            });
        }

        private void startCast(String ... params) {
            Log.enter(TAG, "startCast");
            // params[0] is the media info JSON. A position is parsed only when there are exactly
            // two parameters: ["{…}","30"] gives 30, ["{…}","abc"] logs and gives 0, and three
            // parameters also give 0. The third argument to CastManager.startCast is always false
            // here.
            if (params.length < 1) return;
            final String mediaInfoJson = params[0];
            int tmp = 0;
            if (params.length == 2) {
                try {
                    tmp = Integer.parseInt(params[1]);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }

            final int position = tmp;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                @Override
                public void run() {
                    CastManager.getInstance().startCast(mediaInfoJson, position, false);
                }
            });
        }

        private void stopCast(String ... params) {
            Log.enter(TAG, "stopCast");
            // Disconnecting is the default. Boolean.parseBoolean is true only for "true" ignoring
            // case, so "false" or "yes" both release the current session instead of stopping the
            // cast.
            boolean tmp = true; // デフォルトは disconnect
            if (params.length >= 1) {
                tmp = Boolean.parseBoolean(params[0]);
            }

            final boolean disconnect = tmp;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                @Override
                public void run() {
                    CastManager castManager = CastManager.getInstance();
                    if (disconnect) {
                        castManager.stopCast();
                    } else {
                        castManager.releaseCurrentSession();
                    }
                }
            });
        }

        @JavascriptInterface
        public void ulizaFullscreenChange(String ... params) {
            Log.enter(TAG, "ulizaFullscreenChange");
            if (params == null) return;
            // Needs at least a type and a flag, and acts only on type "window". Boolean.valueOf
            // treats anything other than "true" (ignoring case) as leaving fullscreen. On entry
            // the app bar is hidden, and it is shown again on exit, through the live fragment.
            if (params.length < 2) return;
            String type = params[0];
            final Boolean isEnter = Boolean.valueOf(params[1]);
            if (!"window".equals(type)) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                @Override
                public void run() {
                    BrowserFragment browser = BrowserFragment.getInstance();
                    if (browser == null) return;
                    browser.setApplicationBarVisible(!isEnter);
                }
            });
        }

        /**
         * Reads the token from the WebView's context using the same key as the fragment; it
         * returns "" when none is stored.
         */
        private String loadFcmToken() {
            WebView webView = this.mWebView;
            Context context = webView.getContext();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String token = pref.getString(FCMTOKEN, "");
            return token;
        }

        /**
         * True when the current page URL has the query parameter named by RemoteEnv's first-action
         * key, with any value. Uri.getQueryParameter returns "" for a key with no value, which
         * still counts. Example: key "a" and URL "…?a=1" give true.
         */
        private boolean isFirstLaunch() {
            boolean firstLaunch = false;
            Uri uri = Uri.parse(mWebView.getUrl());
            String key = RemoteEnv.getFirstActionQueryKey();
            String valueActionId = uri.getQueryParameter(key);
            if (valueActionId != null) firstLaunch = true;
            return firstLaunch;
        }
    }

    private ExternalDisplayDetectHandler.ExternalDisplayDetectListener mExternalDisplayDetectObserver
            = new ExternalDisplayDetectHandler.ExternalDisplayDetectListener() {
        // Converts a display change into {event: 'externalDisplay', type: '<kind name>',
        // connected: <bool>} and pushes it to the page through sendEvent.
        @Override
        public void onExternalDisplayDetected(int kind, boolean connected) {
            Log.enter(TAG, "onExternalDisplayDetected", "kind=" + kind + " connected=" + connected);
            final String eventInfoScript = "{event: 'externalDisplay', type: '" + ExternalDisplayDetectHandler.kindString(kind) + "', connected: " + connected + "}";
            if (mMainJsInterface != null) {
                mMainJsInterface.sendEvent(eventInfoScript);
            }
        }
    };

    // Chromecast 用-----------------------------------------------------------
    private CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int castState) {
            // The introductory overlay is requested on every state change except
            // NO_DEVICES_AVAILABLE, anchored on the cast menu item. The page then receives the
            // state name as a googleCast castState event.
            Log.enter(TAG, "onCastStateChanged newState=" + CastState.toString(castState));

            if (castState != CastState.NO_DEVICES_AVAILABLE) {
                CastManager.showIntroductoryOverlay(getActivity(), mediaRouteMenuItem);
            }
            final String eventInfoScript = "{event:'googleCast', type:'castState', value:'" + CastState.toString(castState) + "'}";
            mMainJsInterface.sendEvent(eventInfoScript);
        }
    };

    // Chromecast 用
    private SessionManagerListener<CastSession> mSessionManagerListener
            = new SessionManagerListener<CastSession>() {
        // Every session callback goes through this helper with its own type string. The position
        // is the remote client's approximate stream position when a client with media status
        // exists, and 0 otherwise. Example: {event:'googleCast', type:'castSession',
        // value:'started', position:0}.
        private void sendEvent(String type, CastSession session) {
            RemoteMediaClient client = session.getRemoteMediaClient();
            long position = (client != null && client.getMediaStatus() != null)? client.getApproximateStreamPosition() : 0L;
            final String eventInfoScript = "{event:'googleCast', type:'castSession', value:'"
                    + type + "', position:" + position + "}";
            mMainJsInterface.sendEvent(eventInfoScript);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            Log.enter(TAG, "onSessionEnded");
            sendEvent("ended", session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            Log.enter(TAG, "onSessionResumed");
            sendEvent("resumed", session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Log.enter(TAG, "onSessionResumeFailed");
            sendEvent("resumeFailed", session);
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Log.enter(TAG, "onSessionStarted", "sessionId=" + sessionId);
            sendEvent("started", session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.enter(TAG, "onSessionStartFailed");
            sendEvent("startFailed", session);
        }

        @Override
        public void onSessionStarting(CastSession session) {
            Log.enter(TAG, "onSessionStarting");
            sendEvent("starting", session);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            Log.enter(TAG, "onSessionEnding");
            sendEvent("ending", session);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Log.enter(TAG, "onSessionResuming", "sessionId=" + sessionId);
            sendEvent("resuming", session);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.enter(TAG, "onSessionSuspended");
            sendEvent("suspended", session);
        }
    };

    // Chromecast のメディア状態が更新された際
    private RemoteMediaClient.Callback mRemoteMediaClientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            Log.enter(TAG, "onStatusUpdated");
            CastSession session = CastManager.getInstance().getCastSession();
            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            if (remoteMediaClient == null) return;
            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaStatus == null) return;
            final String eventInfoScript = "{event:'googleCast', type:'remotePlayerState', value:'"
                    + CastManager.playerState(mediaStatus.getPlayerState()) + "', " + "position:" + remoteMediaClient.getApproximateStreamPosition() + "}";
            mMainJsInterface.sendEvent(eventInfoScript);
        }
    };
    // Chromecast 用----------------------------------------------------------------
}
