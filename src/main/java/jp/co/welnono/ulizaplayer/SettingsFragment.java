/*
 * Builds the settings screen from an XML preference resource and prunes it: the playback category
 * or one of its checkboxes is removed depending on remote and analytics flags, and the debug
 * category is removed whenever the view is created. Once the activity exists, it queries the
 * player content provider. If any downloaded item has a status other than 2 or 3, it disables the
 * whole preference screen and shows an alert whose tag the dialog callbacks match. SettingsHandler
 * lets a log-send result update the send button's label.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.android.support.v4.preference.PreferenceFragment;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 *
 * 設定画面
 *
 */
public class SettingsFragment extends PreferenceFragment
        implements AlertDialogFragment.Listener {
    /**
     * Package-visible because SendLogClickListener and ButtonEnableRunnable log under this tag.
     */
    static final String TAG = SettingsFragment.class.getSimpleName();
    private static final String SETTING_ALERT_DONWLOADING =
            "_setting_alert_downloading";

    /**
     * Matches rows whose download_status is neither 2 nor 3; a single match is enough for
     * onActivityCreated to lock the screen.
     */
    private static final String SELECTION_OF_STATUS_DOWNLOADING
            = "(download_status!=3 AND download_status!=2)";

    /**
     * Replaced by SendLogClickListener on every send-log tap; the fragment itself only holds it.
     */
    SettingsHandler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        // removeDebugButton in onViewCreated finds the debug category only because init has
        // already loaded the preference tree here.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "" + savedInstanceState);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        Context context = getContext();

        // The host activity's layout must contain mainActivityToolbar, and the toolbar is forced
        // visible each time this view is created.
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.mainActivityToolbar);
        // When the application bar should not be shown, only the up arrow is turned off; the
        // toolbar is still made visible below.
        if (!MainActivity2.shouldShowApplicationBar(context)) {
            AppCompatActivity act = ((AppCompatActivity)getActivity());
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.enter(TAG, "onViewCreated", "");
        super.onViewCreated(view, savedInstanceState);

        setupSubmitButton((ViewGroup) view);

        removeDebugButton();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // When RemoteEnv reports streaming only, no download check runs and the screen keeps the
        // enabled state the XML gives it.
        if (RemoteEnv.isStreamingOnly()) {
            return;
        }
        // 端末内ダウンロードコンテンツがあれば、設定変更を禁止する。
        Cursor cursor = null;
        try {
            String where = SELECTION_OF_STATUS_DOWNLOADING;
            Log.d(TAG, "onActivityCreated SQL:" + where);

            cursor = getActivity().getContentResolver().query(
                    PlayerContract.getContentUri(getContext()), null, where, null, null);
            // moveToFirst is true only when at least one row matched, so an empty result keeps the
            // settings editable.
            if (cursor != null && cursor.moveToFirst()) {
                Log.v(TAG, "AlartDownloading: count=" +cursor.getCount());

                PreferenceScreen ps = getPreferenceScreen();
                ps.setEnabled(false);
                String msg = getString(R.string.dlg_settings_alert_downloading);
                String pos = getString(android.R.string.ok);
                // The tag lets onPositiveClick and onNegativeClick recognise this alert; the title
                // is passed as an empty string.
                AlertDialogFragment.show(getChildFragmentManager(), SETTING_ALERT_DONWLOADING,
                        "" /* nothing title */, msg, pos, null, null);
            } else {
                PreferenceScreen ps = getPreferenceScreen();
                ps.setEnabled(true);
           }
        } finally {
            // Closed in finally so the cursor is released even if getString or the dialog call
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.enter(TAG, "onCreateOptionsMenu", "");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.enter(TAG, "onPrepareOptionsMenu", "");

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
    }


    private void init() {
        // Each call appends the resource's preferences again, which is why reloadPref clears the
        // screen before calling init.
        addPreferencesFromResource(R.xml.preferences); // 設定

        // バックグランド再生, ログ送信の有無
        PreferenceCategory category = (PreferenceCategory) findPreference(
                getString(R.string.pref_key_playback_category));
        boolean showBGPlaybackSwitch = RemoteEnv.isShowBGPlaybackSwitch(getActivity());
        boolean showGATracking = AnalyticsGA.allowShowingOptoutButton(getActivity());
        // If both flags are false, the whole category is removed. If only one is false, just that
        // checkbox is removed. If both are true, the category stays untouched.
        if (!showBGPlaybackSwitch && !showGATracking) {
            // 両方非表示のときはカテゴリごと削除
            getPreferenceScreen().removePreference(category);
        } else if (!showBGPlaybackSwitch) {
            // バックグランド再生のみ非表示のとき
            CheckBoxPreference chkBGPlayback = (CheckBoxPreference) findPreference(
                    getString(R.string.pref_key_allow_background_playback));
            category.removePreference(chkBGPlayback);
        } else if (!showGATracking) {
            CheckBoxPreference chkGATracking = (CheckBoxPreference) findPreference(
                    getString(R.string.pref_key_allow_google_analytics));
            category.removePreference(chkGATracking);
        }

        // バージョン:ビルド番号の取得
        String versionName = ResourceUtils.getString(getActivity(), "ulizaplayer.app.VERSION_NAME");
        String versionCode = ResourceUtils.getString(getActivity(), "ulizaplayer.app.VERSION_CODE");
        // If either resource string is missing or empty, both fall back to the literal pair below,
        // so the title never shows a half-filled version.
        if (TextUtils.isEmpty(versionCode) || TextUtils.isEmpty(versionName)) {
            versionName = "2.16.0";
            versionCode = String.valueOf(216010);
        }

        // バージョン:ビルド番号の表示
        findPreference(getString(R.string.pref_key_version_display))
                .setTitle(getString(R.string.pref_version_display, versionName, versionCode));
    }

    /**
     * Rebuilds the preference tree: removeAll clears the existing entries so init does not add
     * them twice, and a null or empty screen skips the clear.
     */
    private void reloadPref() {
        if (getPreferenceScreen() != null
            && getPreferenceScreen().getPreferenceCount() > 0) {
            getPreferenceScreen().removeAll();
        }
        init();
    }



    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep the
     * fragment reachable; the button is held strongly.
     */
    static class SettingsHandler extends Handler {
        private final WeakReference<SettingsFragment> mFragment;
        private Button mButton;

        public SettingsHandler(SettingsFragment fragment, Button button) {
            super();
            mFragment = new WeakReference<>(fragment);
            this.mButton = button;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only messages whose what is 1234 are acted on, and their obj must be a String, which
            // becomes the button label; any other message is ignored.
            if (msg.what == 1234) {
                String str = (String) msg.obj;
                mButton.setText(str);
            }
        }
    }

    private void setupSubmitButton(ViewGroup view) {
        Log.enter(TAG, "setupSubmitButton", "");


    }

    /**
     * Removes the debug preference category from the screen each time the view is created.
     */
    private void removeDebugButton() {
        Log.enter(TAG, "removeDebugButton", "");

        AppSettings.isUlizaPlayerApplication();

        PreferenceCategory category = (PreferenceCategory) findPreference(
                getString(R.string.pref_key_debug_category));

        getPreferenceScreen().removePreference(category);
    }

    @Override
    public void onPositiveClick(String tag, Bundle args) {
        Log.enter(TAG, "onPositiveClick");
        // A null tag returns early because a switch on a null String throws NullPointerException.
        if (tag == null) {
            return ;
        }

        switch(tag) {
            case SETTING_ALERT_DONWLOADING:
                break;
        }
    }

    @Override
    public void onNegativeClick(String tag, Bundle args) {
        Log.enter(TAG, "onNegativeClick");
        if (tag == null) {
            return ;
        }

        switch(tag) {
            case SETTING_ALERT_DONWLOADING:
                break;
        }
    }

    @Override
    public void onCancel(String tag, Bundle args) {
        // Unused
    }
}
