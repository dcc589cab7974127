/*
 * Runs the app's main screen: a toolbar, a side-menu drawer and a content frame that holds a
 * browser, movie list or settings fragment. onCreate fills the menu, then routes the launch intent
 * to a menu entry, an extended-scheme web page or a "launch" notification extra, and shows content
 * once RemoteEnv has loaded. The menu holds a home entry, the items parsed from the raw "sidemenu"
 * JSON resource, a download entry unless RemoteEnv is streaming-only, and a settings entry.
 * Fragment starts, content display and loader results go through a weak-reference Handler, so they
 * run as later main-thread messages. One browser fragment is kept in mBrowserFragment and reused
 * by openPage.
 */
package jp.co.welnono.ulizaplayer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.download.DownloadService;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuArrayAdapter;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuItem;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuItemInterface;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

import org.json.JSONException;

/**
 * Of the listener and AlertDialogControlInterface callbacks below, only onNegativeClick does any
 * work; the others only log, and isShowingAlertDialog always returns false.
 */
public class MainActivity2 extends AppCompatActivity implements AlertDialogFragment
        .Listener, AlertDialogControlInterface{

    private static final String TAG = MainActivity2.class.getSimpleName();
    private static final String FRAGMENT_TAG_ALERT_DIALOG = "AlertDialog";
    public static final String FRAGMENT_TAG_BROWSER = "home";
    public static final String FRAGMENT_TAG_MOVIE_LIST = "movielist";
    public static final String FRAGMENT_TAG_SETTINGS = "setting";
    public static final String KEY_FRAGMENT_TAG = "show_fragment";
    private static final String KEY_NOTIFICAITON_SCHEME = "launch";
    /**
     * Evaluates to "show_fragment:movielist"; selectSidemenuItem strips the prefix and its colon
     * to recover the fragment tag.
     */
    private static final String URL_MOVIE_LIST = String.format("%s:%s", KEY_FRAGMENT_TAG,
            FRAGMENT_TAG_MOVIE_LIST);
    private static final String URL_SETTINGS = String.format("%s:%s", KEY_FRAGMENT_TAG,
            FRAGMENT_TAG_SETTINGS);
    private static final String KEY_WEBVIEW_TAG = "webview";
    /**
     * "webview:homepage" and "webview:login" are matched as whole strings by
     * openPageWithWebviewTag, not by prefix.
     */
    private static final String WEBVIEW_URL_HOMEPAGE = String.format("%s:%s", KEY_WEBVIEW_TAG,
            "homepage");
    private static final String WEBVIEW_URL_LOGINPAGE = String.format("%s:%s", KEY_WEBVIEW_TAG,
            "login");

    /**
     * A launch URI of the form <scheme>://openmenu?item=settings selects the matching menu entry
     * through openMenuWithIntent.
     */
    public static final String KEY_SCHEME_OPENMENU_HOST = "openmenu";
    public static final String KEY_SCHEME_OPENMENU_QUERY_KEY = "item";
    public static final String KEY_SCHEME_OPENMENU_ITEM_DOWNLOAD = "download";
    public static final String KEY_SCHEME_OPENMENU_ITEM_HOMEPAGE = "homepage";
    public static final String KEY_SCHEME_OPENMENU_ITEM_SETTINGS = "settings";

    private Context mContext;
    private Toolbar toolbar;
    private TextView titleView;
    private DrawerLayout mDrawerLayout;
    private ListView mSidemenuList;
    private ActionBarDrawerToggle mSidemenuToggle;
    private SidemenuArrayAdapter mSidemenuArrayAdapter;
    private Handler mHandler;
    private BroadcastReceiver mDlContentRemoveNotificationReceiver;

    private PlayerStartParam mPlayerStartParam;

    protected String mTitle;

    /**
     * Index of the latest selection made by selectSidemenuItem; it starts at 0.
     */
    private int mLastSelectedMenu;
    /*
     * サイドメニューのそれぞれの項目の位置を保持する変数
     */
    private int sidemenuHomePagePosition = -1;
    /**
     * -1 means the entry was not added; only the download entry can be missing (streaming-only).
     * openMenuWithIntent treats -1 as unavailable, and selectSidemenuItem ignores it.
     */
    private int sidemenuDownloadPosition = -1;
    private int sidemenuSettingsPosition = -1;

    /**
     * Created by the first openPage call and reused afterwards; onBackPressed uses its presence to
     * choose between returning to the home entry and exiting.
     */
    private BrowserFragment mBrowserFragment = null;

    /**
     * Set only when back exits with no stacked fragment; onDestroy then leaves the download
     * service running.
     */
    private boolean isBackPressed = false;
    /**
     * Allows at most one appendFirstLaunchParam attempt per activity instance, shared by
     * openLoginPage, openHomePage and openPageOnBrowserWithIntent. Whichever opens first uses it
     * up, even if nothing is appended.
     */
    private boolean isSendQueryParametaOnce = false;

    /*
     * サイドメニューが選択されたときのリスナー
     * 位置を渡す
     */
    private AdapterView.OnItemClickListener mDrawerClickListener = new AdapterView
            .OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.enter(TAG, "onItemClick", "position=" + position);

            // Taps go through the same path used by state restore, back handling and intents.
            selectSidemenuItem(position);
        }
    };

    /**
     * Returns false for null or empty input or when starting the activity throws. Callers clear
     * the intent only on true, so a failed launch leaves the intent for later handling.
     */
    protected boolean openScheme(String uri_scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(uri_scheme != null && !uri_scheme.isEmpty()){
            intent.setData(Uri.parse(uri_scheme));
        } else {
            return false;
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Could not find activity " , e);
            return false;
        } catch (Exception e) {
            return false;
        }
        
        return true;
    }

    protected void openPage(String url) {
        Log.enter(TAG, "openPage", "url is " + url);
        // On the first call the URL travels in the "_url" argument, so the new fragment loads it
        // itself; loadpage is used only for the kept instance.
        if (mBrowserFragment == null) {
            Bundle data = new Bundle();
            data.putString("_url", url);
            mBrowserFragment = new BrowserFragment();
            mBrowserFragment.setArguments(data);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mBrowserFragment, FRAGMENT_TAG_BROWSER)
                    .commitAllowingStateLoss();
        } else {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            if (!mBrowserFragment.isVisible()) {
                t.replace(R.id.content_frame, mBrowserFragment, FRAGMENT_TAG_BROWSER).commit();
                // Forces the replace to run now, so the fragment is attached again before loadpage
                // is called on it.
                getSupportFragmentManager().executePendingTransactions();
            }
            mBrowserFragment.loadpage(url);
        }
    }

    private void openPageWithWebviewTag(final String target) {
        if (TextUtils.isEmpty(target)) {
            return;
        }
        
        // Anything other than these two exact values is logged and ignored.
        if (WEBVIEW_URL_HOMEPAGE.equals(target)) {
            openHomePage();
        } else if (WEBVIEW_URL_LOGINPAGE.equals(target)) {
            openLoginPage();
        } else {
            Log.w(TAG, "Unknown webview url: " + target);
        }
    }

    private void openLoginPage() {
        Log.enter(TAG, "openLoginPage", "");
        // With no login URL configured, nothing happens, not even the toast.
        if (TextUtils.isEmpty(RemoteEnv.getLoginPageUrl())) {
            return;
        }

        Toast.makeText(mContext, R.string.msg_please_login_first, Toast.LENGTH_LONG).show();

        String url = RemoteEnv.getLoginPageUrl();
        if (!isSendQueryParametaOnce) {
            isSendQueryParametaOnce = true;
            url = appendFirstLaunchParam(url);
        }
        openPage(url);
    }

    private void openHomePage() {
        if (TextUtils.isEmpty(RemoteEnv.getHomePageUrl())) {
            return;
        }
        String url = RemoteEnv.getHomePageUrl();
        if (!isSendQueryParametaOnce) {
            isSendQueryParametaOnce = true;
            url = appendFirstLaunchParam(url);
        }
        openPage(url);
    }

    /**
     * Resolves the target first. If a permission name is configured in the
     * "perm_name_receive_intent" resource, the target package must hold that permission. Returns
     * false when nothing resolves, the permission is denied, or the launch throws
     * ActivityNotFoundException.
     */
    public static boolean startActivityWithPrivateAction(Context context, Intent intent) {
        Log.enter(TAG, "startActivityWithPrivateAction", "intent=" + intent);
        final PackageManager pm = context.getPackageManager();
        final ComponentName component = intent.resolveActivity(pm);
        if (component == null) {
            return false;
        }

        final String perm_name = ResourceUtils.getString(context, "perm_name_receive_intent");
        if (!TextUtils.isEmpty(perm_name)
                && pm.checkPermission(perm_name, component.getPackageName()) ==
                PackageManager.PERMISSION_DENIED) {
            
            Log.w(TAG, "Not granted receiving intent: intent=" + intent +
                    ", component=" + component);
            return false;
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Could not start activity: " + intent);
            return false;
        }
        return true;
    }

    /**
     * Both guards must pass. isApplicationFirstLaunch also records the launch, so after its first
     * call on an install this returns the URL unchanged. Otherwise the configured key is added
     * with the value "true".
     */
    private String appendFirstLaunchParam(String url) {
        if (!isApplicationFirstLaunch()) {
            return url;
        }
        
        if (TextUtils.isEmpty(RemoteEnv.getFirstActionQueryKey())) {
            return url;
        }

        return UriUtils.appendQueryString(url, RemoteEnv.getFirstActionQueryKey(), "true");
    }

    /**
     * Builds a new instance for one of the three known tags and replaces the content frame with it
     * under that tag; an unknown tag returns before any transaction. Non-null data becomes the
     * fragment's arguments.
     */
    protected void startFragment(String tag, Bundle data) {
        Log.enter(TAG, "startFragment", "");
        final String type = tag;
        final FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(type);

        if (FRAGMENT_TAG_BROWSER.equals(type)) {
            fragment = new BrowserFragment();
        } else if (FRAGMENT_TAG_MOVIE_LIST.equals(type)) {
            fragment = new MovieListFragment();
        } else if (FRAGMENT_TAG_SETTINGS.equals(type)) {
            fragment = new SettingsFragment();
        } else {
            Log.d(TAG, "Specified unknown tag=" + type);
            return;
        }

        FragmentTransaction t = manager.beginTransaction();
        if (data != null) {
            fragment.setArguments(data);
        }
        t.replace(R.id.content_frame, fragment, type).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        if (getIntent() != null) {
            Log.d(TAG, "onCreate : intent=" + getIntent());
        }
        super.onCreate(savedInstanceState);

        Log.d(TAG, "set FLAG_SECURE");
        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (!(Util.isAndroidTv(getApplicationContext()))) {
            // Orientation is fixed from RemoteEnv on phones and tablets only; TVs keep their
            // default.
            setRequestedOrientation(RemoteEnv.getAppFixedOrientation());
        }
        // Close Player Fragment if this Activity is recreated
        sendClosePlayerIntent("action_close_player");

        // Clears any background-controller notification and service left over from playback before
        // this screen takes over.
        BGControllerService.forceHideNotification(this);
        BGControllerService.finishBGControllerService(this);

        // Must come before setContentView, because setTheme only affects views inflated after it.
        applyApplicationTextColorForCastIcon();
        setContentView(R.layout.activity_main);
        mContext = this;
        // Created before any code below can post a message, including selectSidemenuItem triggered
        // by the intent routing.
        mHandler = new MyHandler(this);

        // Starts empty; addDefaultMenuItem fills it after the list and drawer are wired.
        mSidemenuArrayAdapter = new SidemenuArrayAdapter(this, new ArrayList<SidemenuItemInterface>());

        toolbar = (Toolbar) findViewById(R.id.mainActivityToolbar);
        titleView = (TextView) toolbar.findViewById(R.id.mainActivityToolbarTitle);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.container);
        mSidemenuList = (ListView) findViewById(R.id.left_drawer);

        /*
         * サイドメニュー自体の色を設定
         */
        mSidemenuList.setBackgroundColor(ColorUtil.getSideMenuItemBackgroundColor(mContext));

        /*
         * サイドメニューの影
         */
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        /*
         * サイドメニューをクリックしたときの処理(= onItemClicked)
         */
        mSidemenuList.setAdapter(mSidemenuArrayAdapter);
        mSidemenuList.setOnItemClickListener(mDrawerClickListener);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mSidemenuToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close){

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        
        mDrawerLayout.setDrawerListener(mSidemenuToggle);

        // When the side menu is hidden, the drawer is also locked closed, so an edge swipe cannot
        // open it.
        if(shouldShowSideMenu(mContext)){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else{
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        mLastSelectedMenu = 0;
        
        addDefaultMenuItem();

        final Intent i = getIntent();
        String notification_scheme = getSchemeFromNotificationWithIntent(i);

        // Routing order: an openmenu URI, then an extended http(s) scheme, then the "launch"
        // extra. The intent is cleared only when openScheme starts an activity, so
        // showContentWithIntent cannot act on it again.
        if (!openMenuWithIntent(i) &&
                !openPageOnBrowserWithIntent(i)) {
            if(notification_scheme != null){
                if(openScheme(notification_scheme)){
                    this.setIntent(null);
                }
            }
        }

        applyApplicationThemeColor();
        applyApplicationTextColor();

        if (RemoteEnv.isAllowGoogleCast(getApplicationContext())) {
            // When this returns true, onCreate stops here, skipping cast setup, the download
            // restart and the content load.
            if (GooglePlayUtil.updateGooglePlayServices(this, null, true)) {
                return;
            } 
        }

        if (CastManager.isCastAvailable(mContext)) {
            CastManager.getInstance().initialize(this, RemoteEnv.getCastAppId());
        }

        // Must run after the intent is read, since it passes the launch URI, which may be null.
        restartDownload();

        if (RemoteEnv.getInstance().isRemoteCompleted()) {
            // Posted, so that it runs after the menu item or page that the intent chose
            mHandler.sendEmptyMessage(ACTION_SHOW_CONTENT);
        } else {
            // Its completion posts either ACTION_OPEN_LOGIN_PAGE or ACTION_SHOW_CONTENT.
            loadRemoteEnv();
        }
    }

    private boolean restartDownload() {
        Uri intentUri = (getIntent() == null) ? null : getIntent().getData();
        // The service is started only when checkDownload returns exactly 6 for the launch URI; any
        // other result does nothing and returns false.
        if (DownloadService.checkDownload(mContext, intentUri) == 6) {
            DownloadService.startDownloadService(mContext, intentUri);
            return true;
        }
        return false;
    }


    private void sendClosePlayerIntent(final String action) {
        Uri.Builder builder = new Uri.Builder();
        final Uri intentUri = builder.scheme("scheme_from_main_activity")
                .path("mainactivity2movieplayerfragment")
                .appendQueryParameter("movie_player_key_action", action)
                .build();
        final Intent intent = new Intent("action_from_main_activity");
        intent.setData(intentUri);
        
        // sendBroadcastSync delivers to the local receivers before it returns, so the player
        // fragment has handled the close before onCreate goes on.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
    }

    private void updateTitleWithSelectedMenuItem() {

        // getCheckedItemPosition can be -1; the range check then skips the title update, but the
        // options menu is still invalidated.
        int position = mSidemenuList.getCheckedItemPosition();

        if (mSidemenuArrayAdapter.getCount() > position && position >= 0) {

            SidemenuItemInterface item = mSidemenuArrayAdapter.getItem(position);

            // An item with an empty title keeps the previous mTitle, which is then applied again.
            if (!TextUtils.isEmpty(item.getTitle())) {
                mTitle = item.getTitle();
            }
            setTitle(mTitle);
        }
        invalidateOptionsMenu();
    }


    @Override
    public void onBackPressed() {
        Log.enter(TAG, "onBackPressed", "");

        /*
         * サイドメニューが展開されているかどうかの調査
         */
        if (mDrawerLayout != null && mSidemenuList != null && mDrawerLayout.isDrawerOpen(mSidemenuList)) {
            mDrawerLayout.closeDrawer(mSidemenuList);
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        final int resId = R.id.content_frame;
        Fragment frag = manager.findFragmentById(resId);
        if (frag != null && frag instanceof BackActionInterface) {

            BackActionInterface bai = (BackActionInterface)frag;

            if (bai.canBack()) {
                Log.d(TAG, "Fragment(" + frag.getTag() + ") can go back");
                bai.doBack();
                return;
            }
        }

        if (manager.getBackStackEntryCount() > 0) {
            Log.d(TAG, "Pop the previous fragment");
            manager.popBackStack();
            return;
        }

        if ((frag instanceof MovieListFragment) || (frag instanceof SettingsFragment)) {
            if(mBrowserFragment != null){
                // Position 0 is always the home entry, because addDefaultMenuItem adds it first.
                selectSidemenuItem(0);
                // Runs 200 ms later on a Handler for the current thread, after openPage has run,
                // so the history cleared is the reused WebView's.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebView webView = mBrowserFragment.getWebView();
                        if(webView == null){
                            return;
                        }
                        webView.clearHistory();
                    }
                }, 200);
            } else {
                exitApplication();
            }
        } else {
            Log.d(TAG, "No stacked fragment was found, Activity will be finished");
            // Set only on this path. Exiting from movie list or settings without a browser
            // fragment leaves it false, so onDestroy still stops downloads.
            isBackPressed = true;
            exitApplication();
        }
    }

    private void exitApplication() {
        Log.enter(TAG, "exitApplication", "");
        // Finishes at once unless RemoteEnv asks for a confirmation; the negative button only
        // closes the dialog.
        if (RemoteEnv.showApplicationExitDialog() == false) {
            finish();
            return;
        }

        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.ask_to_exit_app))
            .setPositiveButton(getString(R.string.dialog_button_positive),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
            .setNegativeButton(getString(R.string.dialog_button_negative), 
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
            .show();
    }

    @Override
    protected void onResume() {
        Log.enter(TAG, "onResume", "");

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.enter(TAG, "onSaveInstanceState", "");
        // Stores -1 when nothing is checked; onRestoreInstanceState passes it to
        // selectSidemenuItem, which ignores negative positions.
        outState.putInt("title_index", mSidemenuList.getCheckedItemPosition());
    }

    @Override
    protected void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
    }

    private void showContent() {
        Log.enter(TAG, "showContent", "");
        // An action carried by the intent takes priority over the default entry.
        if (showContentWithIntent()) {
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        // Runs any queued transaction first, so a fragment already committed, such as one from
        // intent routing, counts and is not replaced.
        manager.executePendingTransactions();
        Fragment frag = manager.findFragmentById(R.id.content_frame);
        if (frag == null) {
            // Falls back to the home entry only when the content frame is empty.
            selectSidemenuItem(0);
        }
    }

    private boolean showContentWithIntent() {
        Log.d(TAG, "showContentWithIntent");
        final Intent intent = getIntent();

        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();

            // The action strings come from resources looked up by these names. Each match clears
            // the intent so the action runs once.
            if (action.equals(ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION"))) {
                setIntent(null);
                openLoginPage();
                return true;
            } else if (action.equals(ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_DOWNLOAD"))) {
                
                // Below API 21, a download intent relaunched from recents is left in place and not
                // acted on.
                if (Build.VERSION.SDK_INT < 21 && intent.getFlags() != 0 &&
                        (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                    Log.d(TAG, "not open download page because Android4.4 and "
                            + "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY exist");
                    return false;            
                }
                
                setIntent(null);
                openDownloadingPage();
                return true;
            }
            return false;
        }
        
        return false;
    }

    @Override
    protected void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();

        // Created in each onStart and unregistered in onStop, so it receives broadcasts only while
        // the activity is started.
        mDlContentRemoveNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.enter(TAG, "onReceive", "");
                String filepath = intent.getStringExtra("_file_path");
                if (TextUtils.isEmpty(filepath)) {
                    return;
                }

                Log.d(TAG, "Notified removing download content: " + filepath);

                // The extension check ignores case. The stored save path is replaced with the
                // corrected one before the rights are removed, and the controller is released
                // after every use.
                if (filepath.toLowerCase().endsWith(".wvm")) {
                    final WidevineController controller = getWidevineController();
                    if (controller != null) {
                        filepath = filepath.replace(AppSettings.getSavePath(),
                                AppSettings.getCorrectSavePath());
                        controller.removeRights(filepath);
                        controller.release();
                    }
                }
            }
        };
        registerReceiver(mDlContentRemoveNotificationReceiver, new IntentFilter(
                    "jp.co.welnono.ulizaplayer.action.DOWNLOAD_CONTENT_REMOVED"));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.enter(TAG, "onRestoreInstanceState");
        // Runs after onStart and selects the saved entry again, which repeats that entry's action,
        // such as reopening its page or fragment.
        selectSidemenuItem(savedInstanceState.getInt("title_index"));
    }

    private WidevineController getWidevineController() {
        // Returns null when the application class does not provide the controller. Otherwise each
        // call initializes a new controller with the "video/wvm" type and the server URL and
        // portal key from RemoteEnv; the caller must release it.
        if (mContext.getApplicationContext() instanceof WidevineApplication) {
            final WidevineApplication app =
                    (WidevineApplication)mContext.getApplicationContext();
            WidevineController controller = app.initialize();
            controller.setWidevineSettings(
                    new WidevineSettings.Builder(mContext)
                        .setMimeType("video/wvm")
                        .setDrmServerUri(RemoteEnv.getWvDrmServerUrl())
                        .setPortal(RemoteEnv.getWvPortalKey())
                        .build());
            return controller;
        }

        Log.e(TAG, "Unexpected application context");
        return null;
    }

    @Override
    protected void onStop() {
        Log.enter(TAG, "onStop", "");
        // The progress dialog is hidden through a posted runnable, so it may close after onStop
        // returns.
        hideProgressDialog();
        // Matches the registration in onStart; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(mDlContentRemoveNotificationReceiver);
        super.onStop();
    }

    @Override
    public void onPositiveClick(final String tag, final Bundle bundle) {
        Log.enter(TAG, "onPositiveClick", null);
    }

    @Override
    public void onNegativeClick(final String tag, final Bundle bundle) {
        Log.enter(TAG, "onNegativeClick", "tag=" + tag);
        // Any negative answer is treated as a connection failure: progress is hidden and an error
        // toast is shown.
        hideProgressDialog();
        Toast.makeText(this, getString(R.string.msg_network_connection_error), Toast.LENGTH_LONG)
            .show();
    }

    @Override
    public void onCancel(final String tag, final Bundle bundle) {
        Log.enter(TAG, "onCancel", null);
    }

    /*
     * サイドメニューに表示するアイテムの登録
     * sidemenu.jsonのアイテムを読み込む
     */
    private void addDefaultMenuItem() {
        Log.enter(TAG, "addDefaultMenuItem", "");
        // The list is rebuilt from scratch. With two JSON items and streaming allowed, the
        // positions are home=0, items 1 and 2, download=3 and settings=4.
        mSidemenuArrayAdapter.clear();

        SidemenuItemInterface homepageItemData = new SidemenuItem.Builder()
            .setThumbnailAlias(getString(R.string.sidemenu_thumbnail_home))
            .setDisplayName(getString(R.string.sidemenu_homepage_display_name))
            .setTitle(getString(R.string.sidemenu_homepage_title_actionbar))
            .setUrl(WEBVIEW_URL_HOMEPAGE)
            .create();
        mSidemenuArrayAdapter.add(homepageItemData);

        /*
         * ホームページの位置を保持する
         */
        sidemenuHomePagePosition = mSidemenuArrayAdapter.getPosition(homepageItemData);

        // The JSON items sit between home and the download and settings entries.
        loadMenuItemFromLocal();

        if (!RemoteEnv.isStreamingOnly()) {
            SidemenuItemInterface secondItemData = new SidemenuItem.Builder()
                    .setThumbnailAlias(getString(R.string.sidemenu_thumbnail_download))
                    .setDisplayName(getString(R.string.sidemenu_download_display_name))
                    .setTitle(getString(R.string.sidemenu_download_title_actionbar))
                    .setUrl(URL_MOVIE_LIST)
                    .create();
            mSidemenuArrayAdapter.add(secondItemData);

            /*
             * sidemenudownload の位置を保持する
             */
            sidemenuDownloadPosition = mSidemenuArrayAdapter.getPosition(secondItemData);
        }

        SidemenuItemInterface thirdItemData = new SidemenuItem.Builder()
                .setThumbnailAlias(getString(R.string.sidemenu_thumbnail_settings))
                .setDisplayName(getString(R.string.sidemenu_settings_display_name))
                .setTitle(getString(R.string.sidemenu_settings_title_actionbar))
                .setUrl(URL_SETTINGS)
                .create();
        mSidemenuArrayAdapter.add(thirdItemData);

        /*
         * 設定の位置を保持する
         */
        sidemenuSettingsPosition = mSidemenuArrayAdapter.getPosition(thirdItemData);

        mSidemenuArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the raw "sidemenu" resource in 1 KB chunks into a fixed 10 KB (10240-byte) buffer, so
     * the resource must fit in that size. A missing resource gives a null stream and leaves the
     * buffer empty.
     */
    private void loadMenuItemFromLocal() {

        final ByteBuffer bb = ByteBuffer.allocate(10 * 1024);
        final byte[] temp = new byte[1024];
        InputStream in = null;

        try {
            in = ResourceUtils.openInputStreamFromRawResource(mContext, "sidemenu");
            if (in != null) {
                for (int readlen = 0; (readlen = in.read(temp)) != -1; ) {
                    bb.put(temp, 0, readlen);
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "Could not read file", e);
            return;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) {
                }
            }
        }

        // The position counts the bytes read; zero covers both a missing resource and an empty
        // one.
        if (bb.position() == 0) {
            Log.e(TAG, "No data was obtained from file");
            return;
        }

        try {
            final List<SidemenuItemInterface> items = new ArrayList<SidemenuItemInterface>();
            // Parse errors are logged and only the built-in entries remain; an empty result adds
            // nothing.
            SidemenuItem.parse(this, items, bb.array());

            if (items.size() > 0) {
                mSidemenuArrayAdapter.addAll(items);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON Data", e);
        }
    }
    
    /**
    * Show the progress bar
    */
    protected void showProgressDialog() {
        // The show override commits with state loss allowed, so this can be called after
        // onSaveInstanceState.
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
    }

    /**
    *Hide the progress bar
    */
    protected void hideProgressDialog() {
        // Posting defers the lookup to a later main-thread turn, so it can find a dialog whose
        // show transaction is committed but not yet run. When no dialog is found, nothing happens.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "run", "");
                ProgressDialogFragment fragment =
                        (ProgressDialogFragment)getSupportFragmentManager().
                        findFragmentByTag(ProgressDialogFragment.TAG);
                if (fragment != null) {
                    fragment.dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onPostCreate", "");
        super.onPostCreate(savedInstanceState);
        // Runs after onRestoreInstanceState, so the toolbar indicator matches the restored drawer
        // state.
        mSidemenuToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);
        mSidemenuToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        Log.enter(TAG, "onActivityResult",
                "requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request code 8811 finishes the activity, whatever the result code.
        if (requestCode == 8811) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");

        // The toggle takes taps on the toolbar's home/drawer button; other items go to the default
        // handling.
        if (mSidemenuToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * サイドメニューをクリックした時の処理
     * 登録したサイドメニューの項目の処理を行う
     * 1. メニューのUrlがshow_fragmentで始まっていたらFragmentを開始
     * 2. webviewのタグがついていたらホームページまたはログインページを開く
     * 3. http または https で始まっていたら WebViewでページを開く
     */
    private void selectSidemenuItem(int positionInMenu) {
        Log.enter(TAG, "selectSidemenuItem", "position=" + positionInMenu);

        // Out-of-range and -1 positions do nothing, so callers may pass unset positions safely.
        if (mSidemenuList.getCount() <=  positionInMenu || positionInMenu < 0) {
            return;
        }

        SidemenuItemInterface item = mSidemenuArrayAdapter
                .getItem(positionInMenu);
        final String url = item.getUrl();

        if (url == null || TextUtils.isEmpty(url)) {
            Log.e(TAG, "selected item position=" + positionInMenu + ", but url is empty");
        } else if (url.startsWith(KEY_FRAGMENT_TAG)) {
            // Skips the prefix plus its colon: "show_fragment:movielist" becomes "movielist".
            final String fragment = url.substring(KEY_FRAGMENT_TAG.length() + 1);
            Log.d(TAG, "ACTION_START_FRAGMENT");
            // The fragment is started from a posted message, so the checked state, title and
            // drawer below are updated before the transaction.
            mHandler.obtainMessage(
                    ACTION_START_FRAGMENT, fragment).sendToTarget();
        } else if (url.startsWith(KEY_WEBVIEW_TAG)) {
            openPageWithWebviewTag(url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            openPage(url);
        } else {
            Log.w(TAG, "URL has Unknown Scheme: " + url);
        }

        // The item is marked checked even when its URL was empty or unknown.
        mSidemenuList.setItemChecked(positionInMenu, true);
        mDrawerLayout.closeDrawer(mSidemenuList);
        mSidemenuArrayAdapter.notifyDataSetChanged();
        updateTitleWithSelectedMenuItem();

        mLastSelectedMenu = positionInMenu;
        hideProgressDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.enter(TAG, "onNewIntent", "intent=" + intent);
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        // Same routing order as onCreate. Only an intent no router claims becomes the current
        // intent for startTaskByIntent.
        if (openMenuWithIntent(intent)) {
            return;
        }

        if (openPageOnBrowserWithIntent(intent)) {
            return;
        }
        String notification_scheme = getSchemeFromNotificationWithIntent(intent);
        if(notification_scheme != null){
            if(this.openScheme(notification_scheme)){
                this.setIntent(null);
                return;
            }
        }

        setIntent(intent);
        startTaskByIntent(intent.getData());
    }

    private boolean openMenuWithIntent(Intent intent) {
        Log.enter(TAG, "openMenuWithIntent", "intent=" + intent);
        // Requires a URI with a scheme, a configured launch scheme, host "openmenu" and an "item"
        // query. The URI's scheme itself is not compared with the launch scheme.
        if (intent == null || intent.getData() == null) {
            return false;
        }

        Uri uri = intent.getData();
        if(TextUtils.isEmpty(uri.getScheme())){
            return false;
        }

        String uri_scheme = RemoteEnv.getLaunchUriScheme();
        if (TextUtils.isEmpty(uri_scheme)) {
            return false;
        }

        if (!KEY_SCHEME_OPENMENU_HOST.equals(uri.getHost())) {
            return false;
        }

        int position = -1;

        final String menuItem = uri.getQueryParameter(KEY_SCHEME_OPENMENU_QUERY_KEY);
        if (menuItem == null) {
            return false;
        }

        // Unknown item values leave position at -1, so the method returns false. For example,
        // "item=download" in a streaming-only setup also returns false.
        switch (menuItem) {

            case KEY_SCHEME_OPENMENU_ITEM_HOMEPAGE:
                position = (sidemenuHomePagePosition > -1) ? sidemenuHomePagePosition : -1;
                break;

            case KEY_SCHEME_OPENMENU_ITEM_DOWNLOAD:
                position = (sidemenuDownloadPosition > -1) ? sidemenuDownloadPosition : -1;
                break;

            case KEY_SCHEME_OPENMENU_ITEM_SETTINGS:
                position = (sidemenuSettingsPosition > -1) ? sidemenuSettingsPosition : -1;
                break;

        }

        if (position > -1) {
            selectSidemenuItem(position);
            return true;
        } else {
            return false;
        }

    }

    private boolean openPageOnBrowserWithIntent(Intent intent) {
        Log.enter(TAG, "openPageOnBrowserWithIntent", "intent=" + intent);
        if (intent == null || intent.getData() == null) {
           return false;
        }

        Uri uri = intent.getData();
        if(TextUtils.isEmpty(uri.getScheme())){
            return false;
        }

        final String uri_scheme = RemoteEnv.getLaunchUriScheme();
        if (TextUtils.isEmpty(uri_scheme)) {
            return false;
        }

        final String scheme = uri_scheme + "+";
        if (!uri.getScheme().startsWith(scheme)) {
            Log.d(TAG, "Scheme is not extended: scheme=" + uri.getScheme());
            return false;
        }
        
        final String httpScheme = uri.getScheme().substring(scheme.length());
        if (!"http".equals(httpScheme) && !"https".equals(httpScheme)) {
            return false;
        }
        
        // Clears the toolbar title, since the opened page belongs to no menu entry.
        setTitle("");
        final String relativeUrl = uri.toString().substring(scheme.length());
        String url = relativeUrl;
        if (!isSendQueryParametaOnce) {
            isSendQueryParametaOnce = true;
            url = appendFirstLaunchParam(url);
        }
        Log.d(TAG, "Open page with intent: URL=" + url);
        openPage(url);
        return true;
    }

    private void openDownloadingPage() {
        Log.enter(TAG, "openDownloadingPage");
        // Guards a call made before onCreate has created the handler.
        if (mHandler == null) {
            return;
        }
        // With moving enabled, the download entry opens whenever it exists. With moving disabled,
        // it opens only before any browser page exists; if the entry is missing, the -1 makes
        // selectSidemenuItem do nothing.
        if(sidemenuDownloadPosition > -1 && RemoteEnv.enableMoveToDownloadScreen()){
            selectSidemenuItem(sidemenuDownloadPosition);
        }else if(mBrowserFragment == null && !RemoteEnv.enableMoveToDownloadScreen()){
            selectSidemenuItem(sidemenuDownloadPosition);
        }               
    }

    private String getSchemeFromNotificationWithIntent(Intent i){
        Log.enter(TAG, "getSchemeFromNotificationWithIntent", "intent=" + i);
        if (i != null && i.getExtras() != null){
            // Returns the String stored under "launch". Bundle.getString gives null when that
            // value is not a String, which callers treat as absent.
            for (String key : i.getExtras().keySet()) 
            {
                String value = i.getExtras().getString(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
                if (key.equals(KEY_NOTIFICAITON_SCHEME)){
                    return value;
                }
            }
        }
        return null;
    }
    private void startTaskByIntent(Uri uri) {
        Log.enter(TAG, "startTaskByIntent");
        // A start parameter held by the application wins over one built from the URI. The session
        // id is always cleared first, so a null parameter leaves no session.
        PlayerStartParam param = ((UlizaPlayerApplication)getApplicationContext()).getPlayerStartParam();
        if (param == null && uri != null) {
            param = new PlayerStartParam(uri);
        }

        SessionIdManager.clear();
        if (param != null) {
            SessionIdManager.setSessionId(param.getSid());
        }

        // Its boolean result is ignored here; unmatched actions simply leave the current screen.
        showContentWithIntent();
    }
    
    @Override
    public void setTitle(CharSequence title){
        Log.enter(TAG, "setTitle", "");
        // Writes to the custom toolbar TextView instead of the action bar title, which onCreate
        // hides. Calls before titleView is found do nothing.
        if(titleView != null){
            titleView.setText(title);
        }
    }

    private static class MyHandler extends WeakReferenceHandler<MainActivity2> {

        public MyHandler(MainActivity2 activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(Message msg, MainActivity2 activity) {
            // Forwards every message to the activity, where the switch on what decides the action.
            activity.handleMessage(msg);
        }
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case ACTION_START_FRAGMENT:
            Log.enter(TAG, "handleMessage", "ACTION_START_FRAGMENT");
            // ACTION_START_FRAGMENT needs a String tag in obj. getData returns an empty Bundle
            // when none was set, so the fragment then receives empty arguments.
            if (msg.obj == null || !(msg.obj instanceof String)) {
                Log.d(TAG, "obj is unknown type");
                break;
            }

            final String tag = (String)msg.obj;
            startFragment(tag, msg.getData());
            break;

        case ACTION_SELECT_SIDEMENU:
            Log.enter(TAG, "handleMessage", "ACTION_SELECT_SIDEMENU");
            // The menu position travels in arg1.
            selectSidemenuItem(msg.arg1);
            break;

        case ACTION_SHOW_ALERT_DIALOG:
            Log.enter(TAG, "handleMessage", "ACTION_SHOW_ALERT_DIALOG");
            AlertDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ALERT_DIALOG,
                    msg.getData());
            break;
        case ACTION_START_ENV_LOADER:
            Log.enter(TAG, "handleMessage", "ACTION_START_ENV_LOADER");
            loadRemoteEnv();
            break;
        case ACTION_SHOW_CONTENT:
            Log.enter(TAG, "handleMessage", "ACTION_SHOW_CONTENT");
            showContent();
            break;
        case ACTION_OPEN_LOGIN_PAGE:
            Log.enter(TAG, "handleMessage", "ACTION_OPEN_LOGIN_PAGE");
            openLoginPage();
            break;
        default:
            break;
        }
    }

    /**
     * Message codes for handleMessage; values not listed there are ignored.
     */
    private static final int ACTION_START_FRAGMENT = 1;
    private static final int ACTION_SELECT_SIDEMENU = 2;
    private static final int ACTION_SHOW_ALERT_DIALOG = 8;
    private static final int ACTION_START_ENV_LOADER = 16;
    private static final int ACTION_SHOW_CONTENT = 1000;
    private static final int ACTION_OPEN_LOGIN_PAGE = 2000;
    private static final int LOADER_ID_ACQUIRE_REMOTE_ENV = 10;

    private void loadRemoteEnv() {
        Log.enter(TAG, "loadRemoteEnv");
        RemoteEnv.getInstance().loadRemoteEnv(mContext, null, new RemoteEnv.RemoteEnvListener() {

            @Override
            public void onCompletion(final int stausCode, final Exception ex) {
                Log.enter(TAG, "onCompletion");
                // A result that arrives while finishing is dropped, so no fragment transaction is
                // attempted on a closing activity.
                if (isFinishing()) {
                    return;
                }
         
                hideProgressDialog();
         
                final FragmentManager fm = getSupportFragmentManager();
                final String tag = MainActivity2.FRAGMENT_TAG_BROWSER;
                final Fragment f = fm.findFragmentByTag(tag);
                // A browser fragment committed under the "home" tag means intent routing already
                // opened a page, so the default content is not shown over it.
                if (f != null) {
                    Log.d(TAG, "Already another page has been loaded");
                    return;
                }
         
                // Only HTTP 401 leads to the login page; every other status, including a failure
                // with an exception, shows the default content.
                if (stausCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.d(TAG, "ACTION_OPEN_LOGIN_PAGE");
                    mHandler.sendEmptyMessage(ACTION_OPEN_LOGIN_PAGE);
                } else {
                    Log.d(TAG, "ACTION_SHOW_CONTENT");
                    mHandler.sendEmptyMessage(ACTION_SHOW_CONTENT);
                }
            }
        });
    }

    @Override
    public void showAlertDialog(String title, String message,
                    String positiveLabel, String negativeLabel) {
        Log.enter(TAG, "showAlertDialog", "");
    }

    @Override
    public boolean isShowingAlertDialog() {
        Log.enter(TAG, "isShowingAlertDialog", "");
        return false;
    }

    @Override
    public void dismissAlertDialogFragment() {
        Log.enter(TAG, "dismissAlertDialogFragment", "");
    }

    @Override
    protected void onDestroy() {
       Log.enter(TAG, "onDestroy", "");

       // Cancels any load still in progress before the activity is torn down.
       RemoteEnv.getInstance().cancelLoad();

       super.onDestroy();
        // Downloads are stopped on every destroy except the back-press exit path that sets
        // isBackPressed.
        if (mContext != null && !isBackPressed) {
            DownloadService.forceStopDonwloadService(mContext);
        }
    }

    /**
     * ActionBar(Sidebar)の表示有無を取得
     */
    public static boolean shouldShowSideMenu(Context context) {
        // The side menu requires the app bar, so hiding the bar also hides the menu. A null
        // context yields true, with no RemoteEnv lookup.
        if(!shouldShowApplicationBar(context)) {
            return false;
        }

        if (context == null) {
            return true;
        }
        if (Util.isAndroidTv(context)) {
            return RemoteEnv.getBoolean("ShowSideMenu_Television", false);
        } else {
            return RemoteEnv.getBoolean("ShowSideMenu", true);
        }
    }

    /**
     * ActionBar(Titlebar)の表示有無を取得
     */
    public static boolean shouldShowApplicationBar(Context context) {
        if (context == null) {
            return true;
        }
        // TVs read a separate key that defaults to false; other devices default to true.
        if (Util.isAndroidTv(context)) {
            return RemoteEnv.getBoolean("ShowApplicationBar_Television", false);
        } else {
            return RemoteEnv.getBoolean("ShowApplicationBar", true);
        }
    }
    
    /**
     * ActionBar(Titlebar)の背景色を変更する
     * SDKレベルが21以上ならステータスバーの色とタスクリストの色も変更する
     */
    private void applyApplicationThemeColor() {
        int backgroundColor = ColorUtil.getApplicationThemeColor(getApplicationContext());
        toolbar.setBackgroundColor(backgroundColor);

        // Before API 21, only the toolbar is tinted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        int darkColor = backgroundColor;
        // If deriving the darker shade throws, the status bar uses the base color.
        try {
            darkColor = ColorUtil.generateDarkColor(backgroundColor);
        } catch (RuntimeException re) {
            darkColor = backgroundColor;
        }
        getWindow().setStatusBarColor(darkColor);
        String title = ResourceUtils.getString(getApplicationContext(), "app_name");
        Bitmap icon = ResourceUtils.getBitmap(this, "ic_launcher");

        // The task description is set only when both the app name and the launcher icon resolve.
        if (title == null || icon == null) {
            return;
        }

        // The color is made opaque because TaskDescription rejects translucent primary colors.
        ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
                title, icon, ColorUtil.generateOpaqueColor(backgroundColor));
        setTaskDescription(taskDesc);
    }

    private void applyApplicationTextColor() {
        int textColor = ColorUtil.getApplicationTextThemeColor(this);
        titleView.setTextColor(textColor);
        // Needs mSidemenuToggle, so this must run after onCreate creates it.
        mSidemenuToggle.getDrawerArrowDrawable().setColor(textColor);
    }

    private void applyApplicationTextColorForCastIcon() {
        int textColor = ColorUtil.getApplicationTextThemeColor(this);
        // Cast Iconの色はThemeを切り替えることで対応(黒か白)
        if(textColor!=0xFF000000){
            setTheme(R.style.UlizaMainActivityTheme);
        } else {
            setTheme(R.style.UlizaMainActivityThemeBlack);
        }
    }

    private boolean isApplicationFirstLaunch() {
        final String key = getString(R.string.pref_key_is_first_launch);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only presence of the key matters; the stored true is never read. The first call on an
        // install returns true and records the key, and every later call returns false.
        if (!pref.contains(key)) {
            pref.edit().putBoolean(key, true).apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A progress dialog that does not close on an outside touch. Its show and dismiss use the
     * state-loss-allowing variants, so they can run after onSaveInstanceState without throwing
     * IllegalStateException.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        public static final String TAG = ProgressDialogFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.enter(TAG, "onCreateDialog", "");

            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.progress_message));
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void dismiss() {
            super.dismissAllowingStateLoss();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            final FragmentTransaction t = manager.beginTransaction();
            t.add(this, tag);
            t.commitAllowingStateLoss();
        }
    }
}
