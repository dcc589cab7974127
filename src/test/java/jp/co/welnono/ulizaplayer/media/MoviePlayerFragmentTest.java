/*
 * Drives the player activity end to end from launch URIs: each test serves media, subtitles,
 * sprites or pages through the StandIn rule, starts MovieActivity with PlayerHost, then presses
 * views, keys, touches or broadcasts and checks the result on screen and in the beacon URIs the
 * player sends. The beacons and the request log live in the same StandIn instance for a whole
 * test, so a test that starts a second activity sees the first one's entries too and counts from a
 * snapshot. Every wait goes through Host.idleUntil with a timeout, so a missing beacon fails an
 * assertTrue instead of hanging.
 */
package jp.co.welnono.ulizaplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.vr.sdk.widgets.video.VrVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.StandIn;

/**
 * The player's controls and features from a launch URI, watched through the screen
 * and the beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerFragmentTest {
    /**
     * The rule serves the files put or copied in each test and records both the HTTP requests and
     * the beacons, which the helpers below filter.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        PlayerHost.addDecoders();
    }

    /**
     * Runs after each test even when an assertion failed, including tests that leave a first
     * activity open or finish it and start another.
     */
    @After
    public void tearDown() throws Exception {
        PlayerHost.closeAll();
    }

    /** The beacons of this event so far. */
    private List<Uri> beacons(String event) {
        // Keeps only beacons whose event parameter equals the name, in the order the rule reports
        // them; calling equals on event avoids a null when a beacon has no event parameter. For
        // example beacons("play").size() counts each start of playback so far.
        return standIn.beacons().stream().filter(u -> event.equals(u.getQueryParameter("event")))
                .collect(Collectors.toList());
    }

    /** Waits for a beacon of this event (at this position in seconds, if not null). */
    private boolean beacon(String event, Integer pos) throws Exception {
        // Polls for up to 10 s. The position is compared as text, so pos 30 matches "pos=30" and
        // -2 matches the end-of-video stop beacon; a null pos accepts any position. On timeout it
        // returns false and the caller's assertTrue fails.
        return Host.idleUntil(() -> beacons(event).stream()
                .anyMatch(u -> pos == null || pos.toString().equals(u.getQueryParameter("pos"))), 10000);
    }

    @Test
    public void controllerPausesSkipsSeeksHidesAndCloses() throws Exception {
        // copy returns the served URL, which launchUri turns into the player's own URI.
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http");
        assertTrue(beacon("play", 0));
        // shown as playback starts, hidden after 4 s (raw/application)
        View top = activity.findViewById(R.id.mc_top_bar);
        assertEquals(View.VISIBLE, top.getVisibility());
        // The 4500 ms limit leaves half a second over the 4 s hide delay.
        assertTrue(Host.idleUntil(() -> top.getVisibility() == View.GONE, 4500));

        // pause, skip forward 45 s and back 15 s (raw/application), the seek bar to a quarter and to the
        // end (kept 5 s off the end for MP4), then play on
        activity.findViewById(R.id.mc_play_large).performClick();
        assertTrue(beacon("pause", null));
        // The video is paused before skipping so the position stays put; seek positions are
        // counted from the first pause beacon, e.g. paused at 2 s gives seeks at 47 s and then 32
        // s.
        int paused = Integer.parseInt(beacons("pause").get(0).getQueryParameter("pos"));
        activity.findViewById(R.id.mc_fw_image).performClick();
        assertTrue(beacon("seek", paused + 45));
        activity.findViewById(R.id.mc_bw_image).performClick();
        assertTrue(beacon("seek", paused + 30));
        SeekBar bar = activity.findViewById(R.id.mediacontroller_progress);
        // Setting the progress alone does not seek; the listener's onStopTrackingTouch does. A
        // quarter landing at 15 s means a 60 s clip, so the bar's end is held back to 55 s.
        bar.setProgress(bar.getMax() / 4);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(beacon("seek", 15));
        bar.setProgress(bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(beacon("seek", 55));
        activity.findViewById(R.id.mc_play_large).performClick();
        // Play resumes from the clamped end position, not from where it was paused.
        assertTrue(beacon("play", 55));

        activity.findViewById(R.id.videoClose).performClick();
        assertTrue(Host.idleUntil(activity::isFinishing, 5000));
        // Closing through the close button leaves the stop-by-user result code on the finished
        // activity.
        assertEquals(MovieActivity.ACTIVITY_RESULT_STOP_BY_USER, shadowOf(activity).getResultCode());
        assertTrue(beacon("stop", null));
    }

    @Test
    public void speedButtonCyclesThroughPlaybackRatesThatInclude1() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        // start=20 begins playback at 20 s, and the rate list is URI-encoded JSON in the query.
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&start=20&playbackrates="
                + Uri.encode("{\"values\":[1.0,1.5,2.0]}"));
        assertTrue(beacon("play", 20));
        Button speed = activity.findViewById(R.id.speed_button);
        assertEquals(View.VISIBLE, speed.getVisibility());
        assertEquals("x1.0", speed.getText().toString());
        speed.performClick();
        assertEquals("x1.5", speed.getText().toString());
        // Playing beacons carry the current rate, so the 1.5 press reaches the player, not just
        // the button label.
        assertTrue(Host.idleUntil(() -> beacons("playing").stream()
                .anyMatch(u -> "1.5".equals(u.getQueryParameter("playbackrate"))), 5000));
        // presses within 500 ms of each other are thinned out
        speed.performClick();
        // The second press came right after the first, so the label does not move.
        assertEquals("x1.5", speed.getText().toString());
        // 600 ms is past the 500 ms window, so the next press counts.
        Host.idle(600);
        speed.performClick();
        assertEquals("x2.0", speed.getText().toString());
        Host.idle(600);
        speed.performClick();
        // After the last rate, 2.0, the cycle wraps to the first, 1.0.
        assertEquals("x1.0", speed.getText().toString());
        // The first activity is finished before the next launch, but its beacons stay in the log.
        activity.finish();

        // without 1.0 the list is ignored: no speed button
        MovieActivity without = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&playbackrates="
                + Uri.encode("{\"values\":[0.5,2.0]}"));
        View play = without.findViewById(R.id.mc_play_large);
        // With no speed button to wait on, the visible play button shows the player got far enough
        // to build its controls.
        assertTrue(Host.idleUntil(() -> play.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, without.findViewById(R.id.speed_button).getVisibility());

        // nor is a list with an entry that isn't a number
        MovieActivity notNumbers = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&playbackrates="
                + Uri.encode("{\"values\":[\"x\",1.0,2.0]}"));
        View playToo = notNumbers.findViewById(R.id.mc_play_large);
        assertTrue(Host.idleUntil(() -> playToo.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, notNumbers.findViewById(R.id.speed_button).getVisibility());
    }

    @Test
    public void variantPlaylistSwitchesVariantAndKeepsPosition() throws Exception {
        String normal = PlayerHost.launchUri(standIn.copy("player/long.mp4", "v/normal.mp4"));
        String fast = PlayerHost.launchUri(standIn.copy("player/long.mp4", "v/fast.mp4"));
        // The playlist lists the 2.0 variant first with index 1, and only that variant's URL
        // carries a sid.
        String list = standIn.put("pl/list.json", "[{\"videos\":["
                + "{\"index\":1,\"playbackrate\":2.0,\"url\":\"" + fast + "?protocol=http&sid=S2\"},"
                + "{\"index\":0,\"playbackrate\":1.0,\"url\":\"" + normal + "?protocol=http\"}]}]");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(list));
        assertTrue(beacon("play", 0));
        // Playback starts with the index 0, rate 1.0 variant even though it is listed second.
        assertTrue(standIn.requests().contains("GET /v/normal.mp4?protocol=http"));
        Button speed = activity.findViewById(R.id.speed_button);
        assertEquals("x1.0", speed.getText().toString());

        // at 30 s of the 1.0 variant, the 2.0 variant starts at 15 s, with the variant's sid as cookie
        activity.findViewById(R.id.mc_play_large).performClick();
        SeekBar bar = activity.findViewById(R.id.mediacontroller_progress);
        // Half of the 60 s clip is 30 s.
        bar.setProgress(bar.getMax() / 2);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(beacon("seek", 30));
        // In variant mode the speed button switches to the other variant's URL rather than only
        // changing the rate.
        speed.performClick();
        assertTrue(Host.idleUntil(() -> standIn.requests().contains("GET /v/fast.mp4?protocol=http&sid=S2"), 10000));
        assertTrue(Host.idleUntil(() -> "x2.0".contentEquals(speed.getText()), 10000));
        // the beacon counts in the 1.0 timeline: 15 s at 2.0 is 30
        assertTrue(Host.idleUntil(() -> beacons("play").stream().anyMatch(u -> "2.0".equals(u.getQueryParameter(
                "playbackrate")) && "30".equals(u.getQueryParameter("pos"))), 10000));
        // The sid from the variant URL ends up as a cookie for the server's host.
        assertEquals("sid=S2", CookieManager.getInstance().getCookie(standIn.server.url("/")));
    }

    /** A key pressed and let go on the remote (the press is read after the double-press time). */
    private static void press(MovieActivity activity, int keyCode) throws Exception {
        // Down and up share a down time and are 50 ms apart, a short press.
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0));
        Host.idle(400);
    }

    @Test
    public void nextAndPreviousKeysOpenThePlaylistUris() throws Exception {
        // Both videos are the same file under different paths, so the request log tells which one
        // plays.
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        // the next video's own playlist has a previous page in the browser
        String next = PlayerHost.launchUri(standIn.copy("player/long.mp4", "v/next.mp4")) + "?playlist="
                + Uri.encode("{\"previousUrl\":\"http://localhost/prev.html\"}");
        // The outer video's playlist parameter names the next video's launch URI as nextUrl.
        ActivityController<MovieActivity> controller = PlayerHost.launch(PlayerHost.launchUri(url)
                + "?protocol=http&playlist=" + Uri.encode("{\"nextUrl\":\"" + next + "\"}"));
        MovieActivity activity = controller.get();
        // The controller is kept so a new intent can be delivered later; the surface is created by
        // hand after launch and again after that intent.
        PlayerHost.createSurface(activity);
        assertTrue(beacon("play", 0));

        // the next URI is the player's own: the activity stays and gets it as a new intent
        press(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        // The next key starts a VIEW intent carrying exactly the nextUrl string.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(next, started.getDataString());
        assertFalse(activity.isFinishing());
        // Delivers the started intent to the same activity, as Android would for the player's own
        // URI.
        controller.newIntent(started);
        PlayerHost.createSurface(activity);
        assertTrue(Host.idleUntil(() -> standIn.requests().stream()
                .anyMatch(r -> r.startsWith("GET /v/next.mp4")), 10000));

        // another scheme: it opens elsewhere and the player closes
        assertTrue(Host.idleUntil(() -> beacons("play").size() == 2, 10000));
        // The previous key now follows the next video's own playlist, whose previousUrl is a plain
        // http page.
        press(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("http://localhost/prev.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // Leaving to another scheme finishes the player within a second.
        assertTrue(Host.idleUntil(activity::isFinishing, 1000));
    }

    /** The text the view draws. */
    private static String drawnText(View view) {
        // The view must already be laid out: a zero width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder text = new StringBuilder();
        // The shadow canvas records each drawText call; the pieces are joined in drawing order,
        // and nothing drawn gives the empty string.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text.append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return text.toString();
    }

    @Test
    public void ccButtonSwitchesSubtitleLanguages() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        // Both cues cover the whole first minute, so whichever track is chosen shows at once.
        String en = standIn.put("sub/en.vtt", "WEBVTT\n\n00:00:00.000 --> 00:01:00.000\nHello\n");
        String ja = standIn.put("sub/ja.vtt", "WEBVTT\n\n00:00:00.000 --> 00:01:00.000\nKonnichiwa\n");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&subtitle=" + Uri.encode(
                "{\"subtitles\":{\"src\":[{\"label\":\"english\",\"url\":\"" + en + "\"},"
                + "{\"label\":\"japanese\",\"url\":\"" + ja + "\"}]}}"));
        assertTrue(beacon("play", 0));
        // Both subtitle files are fetched at start, before any track is picked.
        assertTrue(standIn.requests().contains("GET /sub/en.vtt") && standIn.requests().contains("GET /sub/ja.vtt"));
        Button cc = activity.findViewById(R.id.subtitle_button);
        View text = activity.findViewById(R.id.subtitle);
        assertEquals(View.VISIBLE, cc.getVisibility());
        assertEquals("Off", cc.getText().toString());
        assertEquals("", drawnText(text));

        // Off -> eng -> jap -> Off (labels cut to 3 characters)
        cc.performClick();
        assertEquals("eng", cc.getText().toString());
        assertTrue(Host.idleUntil(() -> drawnText(text).equals("Hello"), 1000));
        // Presses are kept more than 500 ms apart, as with the speed button.
        Host.idle(600);
        cc.performClick();
        assertEquals("jap", cc.getText().toString());
        assertTrue(Host.idleUntil(() -> drawnText(text).equals("Konnichiwa"), 1000));
        Host.idle(600);
        cc.performClick();
        assertEquals("Off", cc.getText().toString());
        assertTrue(Host.idleUntil(() -> drawnText(text).isEmpty(), 1000));
    }

    @Test
    public void seekBarDragShowsTheSpriteCellAsPreview() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        // a sprite of 10 columns and 2 rows of 16x9 cells
        String sprite = standIn.copy("player/sprite.png", "sp/sprite.png");
        // count 20 fills the 10 by 2 sprite exactly.
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&seekpreview="
                + Uri.encode("{\"url\":\"" + sprite + "\",\"thumbnailWidth\":16,\"thumbnailHeight\":9,\"count\":20}"));
        assertTrue(beacon("play", 0));
        assertTrue(standIn.requests().contains("GET /sp/sprite.png"));

        SeekBar bar = activity.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Start tracking, then a user progress change, is the order that makes the preview show.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() * 3 / 4);
        drag.onProgressChanged(bar, bar.getProgress(), true);
        // at 3/4 of the video: cell 15, column 5 of the second row
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mc_thumbnail_frame).getVisibility());
        ImageView preview = activity.findViewById(R.id.mc_thumbnail_image_view);
        Bitmap cell = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Worked through: 20 cells times 3/4 is cell 15; 15 / 10 gives row 1 and 15 % 10 gives
        // column 5, so the cell starts at x 5 * 16 = 80 and y 1 * 9 = 9.
        assertEquals(80, shadowOf(cell).getCreatedFromX());
        assertEquals(9, shadowOf(cell).getCreatedFromY());
        assertEquals(16, cell.getWidth());
        drag.onStopTrackingTouch(bar);
        // Releasing hides the preview and seeks to 3/4 of 60 s, 45 s.
        assertEquals(View.GONE, activity.findViewById(R.id.mc_thumbnail_frame).getVisibility());
        assertTrue(beacon("seek", 45));
        activity.finish();

        // 15 cells: the second row is half full and the cells keep their height
        MovieActivity half = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&seekpreview="
                + Uri.encode("{\"url\":\"" + sprite + "\",\"thumbnailWidth\":16,\"thumbnailHeight\":9,\"count\":15}"));
        SeekBar halfBar = half.findViewById(R.id.mediacontroller_progress);
        // The log already holds the first activity's fetch, so two fetches mean the new player has
        // loaded the sprite too.
        assertTrue(Host.idleUntil(() -> standIn.requests().stream().filter("GET /sp/sprite.png"::equals).count() == 2, 5000));
        Host.idle(500);
        // The new activity has its own bar and listener.
        drag = shadowOf(halfBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(halfBar);
        halfBar.setProgress(halfBar.getMax() * 3 / 4);
        drag.onProgressChanged(halfBar, halfBar.getProgress(), true);
        // cell 11, column 1 of the second row
        cell = ((BitmapDrawable) ((ImageView) half.findViewById(R.id.mc_thumbnail_image_view)).getDrawable()).getBitmap();
        // 15 times 3/4 is 11.25, so cell 11: row 1, column 1, giving x 16 and y 9 with the full 9
        // px height.
        assertEquals(16, shadowOf(cell).getCreatedFromX());
        assertEquals(9, shadowOf(cell).getCreatedFromY());
        assertEquals(9, cell.getHeight());
    }

    /**
     * Depth-first search for the first WebView at or under the view; null if there is none. The
     * loop condition also stops at views that are not groups.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void overlayPageControlsThePlayerAndGetsItsCallbacks() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        String page = standIn.put("ov/page.html", "<html><body>overlay</body></html>");
        // The overlay JSON gives the page URL, starts it visible and names the page function the
        // player calls back.
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&overlaywebview="
                + Uri.encode("{\"url\":\"" + page + "\",\"visibility\":\"visible\","
                + "\"registerCallback\":\"onPlayer\"}"));
        // after a HEAD check the page loads, marked as the first playback
        WebView web = webView(activity.findViewById(R.id.frame_overlaywebview_fragment));
        // The player appends firstlaunch=true to the page URL, both for the HEAD check and for the
        // load.
        assertTrue(Host.idleUntil(() -> (page + "?firstlaunch=true").equals(shadowOf(web).getLastLoadedUrl()),
                10000));
        assertTrue(standIn.requests().contains("HEAD /ov/page.html?firstlaunch=true"));
        // No page really loads in the test, so the client is told the page finished, as the player
        // waits for that before the play beacon.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertTrue(beacon("play", 0));

        // the page's requests, and the player's answers to its registered function
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Requests from the page are URLs on the player's own scheme; returning true means the
        // client handled them and the web view does not navigate.
        assertTrue(client.shouldOverrideUrlLoading(web, "ulizaplayer+player:overlaywebview?requestEvent=pause"));
        assertTrue(beacon("pause", null));
        // The player answers by loading a script URL that fills an info object, with the event
        // name in lower case, and ends by calling the registered function.
        assertTrue(Host.idleUntil(() -> shadowOf(web).getLastLoadedUrl().contains("info.event = \"pause\";"), 1000));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("onPlayer(info);"));
        // pos is in seconds, as the seek beacon at 30 shows.
        client.shouldOverrideUrlLoading(web, "ulizaplayer+player:overlaywebview?requestEvent=seekTo&pos=30");
        assertTrue(beacon("seek", 30));
        client.shouldOverrideUrlLoading(web, "ulizaplayer+player:overlaywebview?requestEvent=getPlayerInfo");
        assertTrue(Host.idleUntil(() -> shadowOf(web).getLastLoadedUrl()
                .contains("info.event = \"getplayerinfo\";"), 1000));
        // After the seek, getPlayerInfo reports the new position.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("info.currentPosition = 30"));
        client.shouldOverrideUrlLoading(web, "ulizaplayer+player:overlaywebview?requestEvent=play");
        assertTrue(beacon("play", 30));

        View overlay = activity.findViewById(R.id.frame_overlaywebview_fragment);
        // hideView and showView change the overlay frame's visibility, checked on the frame
        // itself.
        client.shouldOverrideUrlLoading(web, "ulizaplayer+player:overlaywebview?requestEvent=hideView");
        assertTrue(Host.idleUntil(() -> overlay.getVisibility() == View.GONE, 1000));
        client.shouldOverrideUrlLoading(web, "ulizaplayer+player:overlaywebview?requestEvent=showView");
        assertTrue(Host.idleUntil(() -> overlay.getVisibility() == View.VISIBLE, 1000));
        client.shouldOverrideUrlLoading(web, "ulizaplayer+player:overlaywebview?requestEvent=stop");
        assertTrue(beacon("stop", null));
    }

    @Test
    public void inlineLayoutShowsTheExternalPageStaysAfterTheEndAndReplays() throws Exception {
        String url = standIn.copy("player/clip.mp4", "v/clip.mp4");
        String page = standIn.put("ext/page.html", "<html><body>about the video</body></html>");
        ActivityController<MovieActivity> controller = PlayerHost.launch(PlayerHost.launchUri(url)
                + "?protocol=http&extviewparams=" + Uri.encode(page));
        MovieActivity activity = controller.get();
        PlayerHost.createSurface(activity);
        // 16:9 player above the page
        View player = activity.findViewById(R.id.frame_movie_player_fragment);
        // The player frame gets a 16:9 height from the screen width with integer division, e.g.
        // 1080 px wide gives 607 px.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 9 / 16, player.getLayoutParams().height);
        View external = activity.findViewById(R.id.frame_external_view_fragment);
        assertEquals(View.VISIBLE, external.getVisibility());
        assertEquals(page, shadowOf(webView(external)).getLastLoadedUrl());

        // the fullscreen button turns the screen; in landscape the player covers the page
        activity.findViewById(R.id.mediacontroller_fullscreen).performClick();
        // The short idle lets the posted orientation request run.
        Host.idle(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The test rotates by itself: new qualifiers, then a configuration change delivered to the
        // activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, external.getVisibility());
        // In landscape the external page is gone and the player fills the height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, external.getVisibility());

        // at the end the activity stays, with the replay button
        assertTrue(beacon("stop", -2));
        View replay = activity.findViewById(R.id.mc_replay);
        assertTrue(Host.idleUntil(() -> replay.getVisibility() == View.VISIBLE, 1000));
        // Half a second after the replay button shows, the activity has still not finished.
        Host.idle(500);
        assertFalse(activity.isFinishing());
        replay.performClick();
        assertTrue(Host.idleUntil(() -> beacons("play").size() == 2, 10000));
    }

    @Test
    public void panoramaPlaysThroughTheVrViewInLandscape() throws Exception {
        // The panorama JSON asks for an equirectangular mono video.
        String url = standIn.copy("player/clip.mp4", "v/clip.mp4") + "?protocol=http&panorama="
                + Uri.encode("{\"videoType\":\"equirectangular\",\"inputType\":\"mono\"}");
        // the duration the VR widget reads from the stream
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(url)), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url));
        // Landscape is requested as soon as the panorama player starts.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(beacon("play", 0));
        // The VR view is placed as the first child of the surface container, and the normal
        // surface view is hidden but keeps its space.
        VrVideoView vr = (VrVideoView) ((ViewGroup) activity.findViewById(R.id.surface_container)).getChildAt(0);
        assertEquals(View.VISIBLE, vr.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.surface_view).getVisibility());

        // the end: panorama playback leaves the activity open
        assertTrue(beacon("stop", -2));
        Host.idle(500);
        assertFalse(activity.isFinishing());
    }

    /** Runs the intents the app sent to BGControllerService, as Android would (creating it at first). */
    private static BGControllerService runService(BGControllerService service) {
        Intent intent;
        // Drains every started service intent, skipping those for other components. The service is
        // created on the first matching intent and the same instance is returned for reuse, so
        // later calls reach the same service; with null in and no matching intent it returns null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BGControllerService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(BGControllerService.class).create().get();
                }
                // Flags 0 and start id 1 are used for every intent.
                service.onStartCommand(intent, 0, 1);
            }
        }
        return service;
    }

    @Test
    public void backgroundPlaybackGoesOnWithANotificationThatPausesAndPlays() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        // The title parameter becomes the notification's title.
        ActivityController<MovieActivity> controller = PlayerHost.launch(PlayerHost.launchUri(url)
                + "?protocol=http&title=Bg");
        MovieActivity activity = controller.get();
        PlayerHost.createSurface(activity);
        assertTrue(beacon("play", 0));

        // home: the video plays on (beacons with appstatus=0), its notification has a pause button
        controller.pause().stop();
        BGControllerService service = runService(null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bg", notification.extras.getString(Notification.EXTRA_TITLE));
        // While playing the notification has one action, the pause button.
        assertEquals(1, notification.actions.length);
        assertEquals(activity.getString(R.string.pause_command_on_background_controller),
                notification.actions[0].title);
        // Beacons sent while in the background carry appstatus=0; the wait is long because they
        // arrive only at the playing interval.
        assertTrue(Host.idleUntil(() -> beacons("playing").stream().anyMatch(u -> "0".equals(u.getQueryParameter(
                "appstatus"))), 20000));

        // the button sends the pause key through MediaButtonReceiver to the service
        notification.actions[0].actionIntent.send();
        Host.idle(100);
        // Peek leaves the intent in the queue so runService below still consumes it.
        Intent button = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE,
                ((KeyEvent) button.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        runService(service);
        // its media session hands the key to the session callback only on a device; what that callback
        // broadcasts to the player:
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("action_control_player",
                Uri.parse("scheme_uliza_bg_controller:/service2Player?key_action=action_pause")));
        assertTrue(beacon("pause", null));
        // Pausing makes the app start the service again, and the new notification's only action
        // becomes the play button.
        runService(service);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.playback_command_on_background_controller),
                notification.actions[0].title);
        // Counted before playing so the check below needs a new play beacon.
        int plays = beacons("play").size();
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("action_control_player",
                Uri.parse("scheme_uliza_bg_controller:/service2Player?key_action=action_play")));
        assertTrue(Host.idleUntil(() -> beacons("play").size() > plays, 5000));

        // back in the app the notification goes
        controller.start().resume();
        runService(service);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void disallowedExternalDisplayStopsPlaybackWithError12007() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http");
        assertTrue(beacon("play", 0));

        // a Wi-Fi display (Miracast, disallowed in raw/application); the handler reads the kind from the
        // display's description, where Android 15 shows the type only to the system, so the name carries it
        int display = ShadowDisplayManager.addDisplay("w640dp-h480dp", "type WIFI");
        View alert = activity.findViewById(R.id.alert_view);
        assertTrue(Host.idleUntil(() -> alert.getVisibility() == View.VISIBLE, 2000));
        TextView description = activity.findViewById(R.id.alert_text_description);
        // The alert text is the code with its detail in parentheses, a newline, then the localized
        // description.
        assertEquals("Error 12007 (0)\n" + activity.getString(R.string.playbackerror_desc_not_allowed_external_display),
                description.getText().toString());
        // The error beacon's code starts with 12007 and an underscore, followed by a detail part.
        assertTrue(Host.idleUntil(() -> beacons("error").stream().anyMatch(u -> u.getQueryParameter("errorcode")
                .startsWith("12007_")), 2000));

        // without it, Retry plays again
        ShadowDisplayManager.removeDisplay(display);
        // With the display gone, the positive alert button restarts playback and a second play
        // beacon follows.
        activity.findViewById(R.id.alert_button_positive).performClick();
        assertTrue(Host.idleUntil(() -> beacons("play").size() == 2, 10000));
    }

    /** A touch event with the fingers at these x positions (one line across the middle). */
    private static MotionEvent touch(long down, long time, int action, float y, float... xs) {
        // Each finger gets its index as pointer id, all at the same y.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Meta state, button state, device id, edge flags, source and flags are 0, and x and y
        // precision are 1.
        return MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers spread from 180 px apart (above the platform's minimum span) to 300 px. */
    private static void pinchOut(View view) {
        float c = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, y, c - 90));
        // The second finger's index goes into the action bits for its pointer down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, y, c - 90, c + 90));
        // Six moves widen each side by 10 px, taking the span from 180 px to 300 px, where the
        // pointer up happens.
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, y, c - 90 - 10 * i,
                    c + 90 + 10 * i));
        }
        view.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | second, y, c - 150, c + 150));
        view.dispatchTouchEvent(touch(t, t + 210, MotionEvent.ACTION_UP, y, c - 150));
    }

    /** One finger held, then moved slowly to the left. */
    private static void slideLeft(View view) {
        // The moves start 420 ms after the down, so the finger is held first.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, y, x));
        // Five steps of 10 px take the finger 50 px left, released at 600 ms.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(touch(t, t + 400 + 20 * i, MotionEvent.ACTION_MOVE, y, x - 10 * i));
        }
        view.dispatchTouchEvent(touch(t, t + 600, MotionEvent.ACTION_UP, y, x - 50));
    }

    @Test
    public void pinchZoomsAndSlidePansWhereEnlargementAllows() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        // maxRate 300 allows up to three times the size, the bound asserted below.
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&enlargement="
                + Uri.encode("{\"enable\":true,\"maxRate\":300}"));
        assertTrue(beacon("play", 0));
        View gesture = activity.findViewById(R.id.gesture);
        View video = activity.findViewById(R.id.surface_container);
        int width = video.getWidth();
        pinchOut(gesture);
        // The short idle lets the zoom lay out the surface container again.
        Host.idle(200);
        assertTrue(video.getWidth() > width);
        assertTrue(video.getWidth() <= 3 * width);
        int left = video.getLeft();
        slideLeft(gesture);
        // A slide to the left moves the enlarged video left.
        assertTrue(video.getLeft() < left);
        activity.finish();

        // raw/application does not allow it (AllowEnlargementFunction), and no parameter enables it
        int plays = beacons("play").size();
        MovieActivity plain = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http");
        assertTrue(Host.idleUntil(() -> beacons("play").size() > plays, 10000));
        View plainVideo = plain.findViewById(R.id.surface_container);
        width = plainVideo.getWidth();
        pinchOut(plain.findViewById(R.id.gesture));
        Host.idle(200);
        // Without enlargement the same pinch leaves the width as it was.
        assertEquals(width, plainVideo.getWidth());
    }

    /** A key held down for a second on the remote. */
    private static void hold(MovieActivity activity, int keyCode) throws Exception {
        // Down and up share a down time a second apart with no repeat events, so the player sees
        // one long press.
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        Host.idle(1000);
        activity.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        Host.idle(100);
    }

    @Test
    public void actionBindMapsHeldSkipKeysToSkips() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http");
        assertTrue(beacon("play", 0));
        // raw/action_bind: RemoteSkipForwardLong -> SkipForward (45 s), RemoteSkipBackwardLong -> SkipBackward (15 s)
        press(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(beacon("pause", null));
        int paused = Integer.parseInt(beacons("pause").get(0).getQueryParameter("pos"));
        hold(activity, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
        assertTrue(beacon("seek", paused + 45));
        hold(activity, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
        assertTrue(beacon("seek", paused + 30));
    }
}
