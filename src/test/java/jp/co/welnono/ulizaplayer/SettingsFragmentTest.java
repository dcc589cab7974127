/*
 * Opens MainActivity2 through its settings deep link and waits until content_frame holds a
 * SettingsFragment. It then checks which preferences the configuration shows and that a checkbox
 * tap is saved to AppSettings. It also checks that a download row with status 1 in the provider
 * disables the whole screen and shows an alert. Each openSettings() call builds a new activity, so
 * the state is read again each time.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;

/** The Settings screen, opened by its deep link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsPreferencesByTheConfigAndSavesAChange() throws Exception {
        SettingsFragment settings = openSettings();
        // raw/application enables background playback and leaves analytics off
        assertNotNull(settings.findPreference(app.getString(R.string.pref_key_allow_background_playback)));
        // These keys are missing from the screen altogether, so findPreference returns null rather
        // than a disabled preference.
        assertNull(settings.findPreference(app.getString(R.string.pref_key_allow_google_analytics)));
        assertNull(settings.findPreference(app.getString(R.string.pref_key_debug_category)));
        assertEquals("Version 2.16.0 (216010)",
                settings.findPreference(app.getString(R.string.pref_key_version_display)).getTitle());

        CheckBoxPreference mobile = (CheckBoxPreference) settings.findPreference(
                app.getString(R.string.pref_key_allow_download_via_mobile_network));
        // The checkbox and AppSettings start out agreeing. The tap must change both, which shows
        // that the change is saved and not only drawn.
        assertTrue(mobile.isChecked());
        assertTrue(AppSettings.allowDownloadViaMobileNetwork());
        tap(settings, mobile);
        assertFalse(mobile.isChecked());
        assertFalse(AppSettings.allowDownloadViaMobileNetwork());
    }

    @Test
    public void lockedWhileADownloadRuns() throws Exception {
        ContentValues row = new ContentValues();
        row.put(PlayerContract.Movie.KEY_VIDEO_ID, "a");
        row.put(PlayerContract.Movie.KEY_DOWNLOAD_STATUS, 1);
        // The row must already exist before the screen opens, because the lock is decided when
        // settings are shown.
        Uri movie = app.getContentResolver().insert(PlayerContract.getContentUri(app), row);

        SettingsFragment settings = openSettings();
        assertFalse(settings.getPreferenceScreen().isEnabled());
        assertFalse(settings.findPreference(
                app.getString(R.string.pref_key_allow_download_via_mobile_network)).isEnabled());
        // While locked, the only child fragment is the alert dialog, so index 0 is it.
        DialogFragment alert = (DialogFragment) settings.getChildFragmentManager().getFragments().get(0);
        assertEquals(app.getString(R.string.dlg_settings_alert_downloading),
                alert.getArguments().getString(AlertDialogFragment.KEY_MESSAGE));
        assertTrue(alert.getDialog().isShowing());

        // a finished download no longer locks it
        row.put(PlayerContract.Movie.KEY_DOWNLOAD_STATUS, 3);
        // The same row keeps video id "a" and changes only its status, so the update touches
        // exactly one row.
        assertEquals(1, app.getContentResolver().update(movie, row, null, null));
        // A fresh screen reads the new status, 3, and is no longer locked.
        assertTrue(openSettings().getPreferenceScreen().isEnabled());
    }

    private SettingsFragment openSettings() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ulizaplayer://openmenu?item=settings"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
        // The fragment appears only after pending main-looper work runs, so the test idles for up
        // to 5 s until it does.
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof SettingsFragment, 5000));
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the preference's row in the list. */
    private static void tap(SettingsFragment settings, CheckBoxPreference preference) {
        // The preference screen is a ListView whose items are the Preference objects. Rows are
        // found by identity, and the row's child view and id are passed to the click.
        ListView list = (ListView) settings.getView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
