/*
 * Keeps one process-wide settings object built from a Context and exposes static accessors for the
 * player launch URI scheme, download and background-playback permissions, and storage paths.
 * createInstance must run before most accessors return real values; while no instance exists they
 * fall back to RemoteEnv, return null, or return a fixed true or false. The Context is held in a
 * static field that all accessors share and that is replaced each time an instance is built. User
 * choices are read from the default SharedPreferences, using keys looked up through ResourceUtils
 * or R.string.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class AppSettings {
    private static final String ULIZA_PLAYER_APPLICATION_ID = "jp.co.welnono.ulizaplayer.app";
    private static AppSettings sInstance = null;
    /**
     * The constructor sets this before the scheme check, so it keeps the new Context even when
     * that constructor throws and sInstance stays unchanged.
     */
    private static Context mContext;
    private static final String TAG = AppSettings.class.getSimpleName();

    private String mLaunchPlayerScheme;

    private static final String[] STORAGE_PATHS_CANDIDATE = {"/mnt/sdcard", "/sdcard"};

    /**
     * Synchronized so that concurrent first calls build only one instance, while forceCreate
     * replaces the existing instance and its Context.
     */
    public static synchronized AppSettings createInstance(Context context, boolean forceCreate) {
        if (sInstance == null || forceCreate) {
            Log.d(TAG, "createInstance: " + Arrays.toString(Thread.currentThread().getStackTrace()));
            sInstance = new AppSettings(context);
        }
        return sInstance;
    }

    private AppSettings(Context context) {
        mContext = context;
        // The scheme comes from the app's string resource first and then from RemoteEnv, and if
        // both are empty the constructor throws IllegalStateException.
        mLaunchPlayerScheme = ResourceUtils.getString(context, "ulizaplayer.intent.LAUNCH_PLAYER_SCHEME");

        if (TextUtils.isEmpty(mLaunchPlayerScheme)) {
            mLaunchPlayerScheme = RemoteEnv.getLaunchUriScheme();
        }

        if (TextUtils.isEmpty(mLaunchPlayerScheme)) {
            throw new IllegalStateException("Player Launch Scheme is not specified");
        }
    }

    public static String getLaunchPlayerScheme() {
        if (sInstance == null) {
            return RemoteEnv.getLaunchUriScheme();
        }
        return sInstance._getLaunchPlayerScheme();
    }

    private String _getLaunchPlayerScheme() {
        if (!TextUtils.isEmpty(mLaunchPlayerScheme)) {
            return mLaunchPlayerScheme;
        }

        return RemoteEnv.getLaunchUriScheme();
    }

    /**
     * アプリ設定から動画ダウンロードを3G通信できるかどうかを返す.
     *
     * @return 3Gを許可するなら{@code true}
     */
    public static boolean allowDownloadViaMobileNetwork() {
        // Without an instance or Context, mobile downloads are allowed; otherwise the stored user
        // preference wins, and RemoteEnv's 3G setting is only the default when none is stored.
        if (sInstance == null || mContext == null) {
            return true;
        }
        final boolean _enable3G = RemoteEnv.enableDownloadWhen3G();
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(ResourceUtils.getString(mContext, "pref_key_allow_download_via_mobile_network"), _enable3G);
    }

    /**
     * アプリ設定からバックグランド再生をユーザーが許可しているかを返す。
     *
     * @return バックグラウンド再生を許可するなら{@code true}
     */
    public static boolean allowBackgroundPlaybackByUser() {
        if (sInstance == null || mContext == null) {
            return false;
        }
        // When RemoteEnv hides the switch, background playback is refused whatever the user
        // stored.
        if (!RemoteEnv.isShowBGPlaybackSwitch(mContext)) {
            return false;
        }

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);

        String key = ResourceUtils.getString(mContext, "pref_key_allow_background_playback");
        // With no stored choice, the result is RemoteEnv's switch-visibility check again rather
        // than a fixed default.
        if (!p.contains(key)) { // 設定項目が無い場合
            return RemoteEnv.isShowBGPlaybackSwitch(mContext);
        }
        return p.getBoolean(key, false);
    }

    public static boolean isUlizaPlayerApplication() {
        if (sInstance == null || mContext == null) {
            return false;
        }
        Log.d(TAG, "application id = " + mContext.getPackageName());
        return mContext.getPackageName().equals(ULIZA_PLAYER_APPLICATION_ID);
    }

    /**
     * Returns false whether or not an instance exists, so the debug-mode branches in AppOption
     * resolve to their non-debug results.
     */
    public static boolean allowDebugMode() {
        if (sInstance == null || mContext == null) {
            return false;
        }

        return false;
    }

    public static String getSavePath() {
        if (sInstance == null) {
            return null;
        }
        return sInstance._getSavePath();
    }

    private String _getSavePath() {
        if (mContext == null) {
            return null;
        }

        String savePath = null;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A user-chosen path is used only when the use-specified toggle is on, and an empty or
        // missing path falls back to the app-specific external Movies directory, which is null
        // when external storage is unavailable.
        if (p.getBoolean(mContext.getString(R.string.pref_key_use_specified_save), false)) {
            savePath = p.getString(mContext.getString(R.string.pref_key_specified_save_path), null);
        }

        if (TextUtils.isEmpty(savePath)) {
            File saveDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (saveDir != null) {
                savePath = saveDir.getPath();
            }
        }

        return savePath;
    }

    public static String getCorrectSavePath() {
        if (sInstance == null) {
            return null;
        }
        return sInstance.getCorrectExternalDir();
    }

    private String getCorrectExternalDir() {
        if (mContext == null) {
            return null;
        }

        // Tries EXTERNAL_STORAGE, EXTERNAL_STORAGE2 and EXTERNAL_ALT_STORAGE, then /mnt/sdcard and
        // /sdcard, and takes the first root that exists, so root /sdcard gives
        // /sdcard/Android/data/<package>/files/Movies. Only the root is checked, not the folder
        // built from it.
        String path = System.getenv("EXTERNAL_STORAGE");
        if (path != null && isDirectoryExisting(path)) {
            String folder = String.format("%s/Android/data/%s/files/Movies", path, mContext.getPackageName());
            Log.d(TAG, "getCorrectExternalDir : " + folder);
            return folder;
        }
        path = System.getenv("EXTERNAL_STORAGE2");
        if (path != null && isDirectoryExisting(path)) {
            String folder = String.format("%s/Android/data/%s/files/Movies", path, mContext.getPackageName());
            Log.d(TAG, "getCorrectExternalDir : " + folder);
            return folder;
        }

        path = System.getenv("EXTERNAL_ALT_STORAGE");
        if (path != null && isDirectoryExisting(path)) {
            String folder = String.format("%s/Android/data/%s/files/Movies", path, mContext.getPackageName());
            Log.d(TAG, "getCorrectExternalDir : " + folder);
            return folder;
        }

        // test directories
        for (int i = 0; i < STORAGE_PATHS_CANDIDATE.length; i++) {
            path = STORAGE_PATHS_CANDIDATE[i];
            if (path != null && isDirectoryExisting(path)) {
                String folder = String.format("%s/Android/data/%s/files/Movies", path, mContext.getPackageName());
                Log.d(TAG, "getCorrectExternalDir : " + folder);
                return folder;
            }
        }
        // none of the candidate directories exists
        path = null;

        // Reached only when no candidate root exists, so the result is the Context's external
        // Movies directory or null.
        if (TextUtils.isEmpty(path)) {
            File saveDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (saveDir != null) {
                path = saveDir.getPath();
            }
        }

        return path;
    }

    /**
     * File.exists is true for files as well as directories, so any existing path passes.
     */
    private boolean isDirectoryExisting(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            return true;
        }
        return false;
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getPrivateSavePath() {
        if (sInstance == null) {
            return null;
        }
        return sInstance._getPrivateSavePath();
    }

    private String _getPrivateSavePath() {
        if (mContext == null) {
            return null;
        }

        // This is the internal app-private files directory, unlike the external paths above.
        return mContext.getFilesDir().getPath();
    }

    public static int getSeekPreviewMaxMemory() {
        // 16 * 1024 * 1024 = 16,777,216 bytes, returned whether or not an instance exists.
        return 16 * 1024 * 1024; // 16MB
    }
}
