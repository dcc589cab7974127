/*
 * Runs the player and the main screen with the cast flag on but without CastHost, so
 * GoogleApiAvailability is the one Robolectric offers. Before each test the once-per-process flag
 * of GooglePlayUtil is cleared, so the first activity of the test shows the dialog again. Each
 * test checks that nothing is requested while the dialog is up, and what runs once it is past.
 */
package jp.co.welnono.ulizaplayer.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import jp.co.welnono.ulizaplayer.BrowserFragment;
import jp.co.welnono.ulizaplayer.Env;
import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;

/**
 * CastFeatureEnabled where Play services are missing (as under Robolectric): the Play services
 * dialog comes once a process, then the player and the main screen run on without cast.
 */
@RunWith(RobolectricTestRunner.class)
public class NoPlayServicesTest {
    /**
     * Tag under which the Play services dialog fragment is found in the support fragment manager.
     */
    private static final String DIALOG = "GooglePlayServicesErrorDialog";

    @Rule public StandIn standIn = new StandIn();

    @Before
    public void castEnabledAndFirstCheck() throws Exception {
        Env.set(RemoteEnv.KEY_CAST_FEATURE_ENABLED, true);
        // done is private and static; setting it false by reflection stands for a new process, so
        // the dialog check runs as if for the first time.
        Field done = GooglePlayUtil.class.getDeclaredField("done");
        done.setAccessible(true);
        done.set(null, false);
    }

    @Test
    public void playerRunsOnOnceTheDialogIsCancelled() throws Exception {
        String content = standIn.put("v/a.m3u8", "#EXTM3U\n");
        Uri uri = Uri.parse(content.replace("http:", "ulizaplayer:") + "?castvideoid=cv1");
        FragmentActivity player = Robolectric.buildActivity(MovieActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Any request would show the player had gone on; while the dialog is showing the log must
        // stay empty.
        Host.idle(300);
        assertTrue(standIn.requests().isEmpty());
        ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag(DIALOG)).getDialog().cancel();

        // The HEAD request for the content, with its castvideoid kept, shows playback setup went
        // on after the cancel.
        assertTrue(Host.idleUntil(() -> standIn.requests().contains("HEAD /v/a.m3u8?castvideoid=cv1"), 5000));
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.frame_movie_player_fragment)
                instanceof MoviePlayerFragment);
        // The URI carries a castvideoid, yet no cast API is asked for without Play services.
        assertFalse(standIn.requests().stream().anyMatch(r -> r.startsWith("GET /api/cast/")));
        // only CastManager shows the controller's cast button
        assertEquals(View.GONE, player.findViewById(R.id.media_route_menu_button).getVisibility());
    }

    @Test
    public void mainScreenStopsAtTheDialogThenRunsOn() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FragmentActivity main = Robolectric.buildActivity(MainActivity2.class, launcher).setup().get();
        Host.idle(300);
        // The first launch stops at the dialog before anything is loaded.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(DIALOG));
        assertTrue(standIn.requests().isEmpty());

        // A second launch in the same test finds the flag already set: no dialog, the home
        // BrowserFragment loads, and the cast menu item stays hidden.
        main = Robolectric.buildActivity(MainActivity2.class, launcher).setup().get();
        Host.idle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof BrowserFragment);
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.media_route_menu_item).isVisible());
    }
}
