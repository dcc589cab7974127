/*
 * Drives whole download flows under Robolectric against the StandIn server, playing the service
 * lifecycle by hand the way the system would. launch runs the VIEW intent until MovieActivity
 * finishes. runStartedService then takes the DownloadService start the app queued and hands it to
 * the one ServiceController kept in service, creating it on the first start. applyServiceStop and
 * stopService destroy that instance and empty the running-services list once the app has stopped
 * it. Progress is read back through the PlayerContract provider by videoid and through files in
 * the save folders, each awaited with Host.idleUntil.
 */
package jp.co.welnono.ulizaplayer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.StorageCapacityView;
import jp.co.welnono.ulizaplayer.net.Meta;
import standin.StandInServer;

/**
 * The download jobs from a launch URI with mode=download, through DownloadService and
 * DownloadManager (DownloadManagerStandIn). Media (test resources download/), made with ffmpeg from
 * small.mp4 (2 s, 64x48 H.264 and AAC):
 * <pre>
 * hls/: -c copy -f hls -hls_time 1 -hls_playlist_type vod -hls_key_info_file keyinfo (URI enc.key, 16 random bytes)
 * dash/: track0.mp4, track1.mp4 from -map 0 -c copy -f dash -single_file 1; media.mpd written with
 *        SegmentBase (the index ranges ffmpeg gave), since DownloadDashTask takes each Representation's index URI
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private static final String HOST = "localhost:" + StandInServer.DEFAULT_PORT;

    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null whenever no DownloadService instance exists.
     */
    private ServiceController<DownloadService> service;
    /**
     * Counts starts across the test as the system numbers them; runStartedService passes each new
     * value.
     */
    private int startId;

    private void putMeta(String id, String title, long expiration) throws Exception {
        standIn.copy("download/thumb.png", "thumb/" + id + ".png");
        standIn.put("meta/" + id + ".json", "{\"videoid\":\"" + id + "\",\"title\":\"" + title + "\","
                + "\"description\":\"About " + title + "\",\"duration\":\"2\",\"size\":1,"
                + "\"thumbnail\":\"" + standIn.server.url("/thumb/" + id + ".png") + "\","
                + "\"playbackrates\":{\"values\":[1.0,2.0]},\"expirationtime\":" + expiration + "}");
    }

    /** Launches MovieActivity from the VIEW intent of the URI, as Android routes it, until it finishes. */
    private MovieActivity launch(String uri) throws Exception {
        // Pending stops are applied first, so a start queued by this launch reaches a new instance
        // whenever the app stopped the old one.
        applyServiceStop();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest filter for the ulizaplayer
        // scheme with BROWSABLE, not just the class.
        assertEquals(MovieActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        // The player hands the job on and finishes; 5 s is the longest the launch may take before
        // the test fails.
        assertTrue(Host.idleUntil(() -> controller.get().isFinishing(), 5000));
        return controller.get();
    }

    /** The service is destroyed: it no longer hears DownloadManager; work under way goes on. */
    private void stopService() {
        service.destroy();
        service = null;
        // The running-services list is emptied too, as the system would report it.
        setServiceRunning(false);
    }

    /** The system stops the service once the app has stopped it (stopSelf or stopService). */
    private void applyServiceStop() {
        // The service counts as stopped if it stopped itself or if the app sent a stopService for
        // it. The loop drains every queued stop, those of other services too, so no stop is seen
        // twice.
        boolean stopped = service != null && shadowOf(service.get()).isStoppedBySelf();
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            stopped |= DownloadService.class.getName().equals(i.getComponent().getClassName());
        }
        // With no live instance there is nothing to destroy, and the drained stops are dropped.
        if (stopped && service != null) {
            stopService();
        }
    }

    /** Runs the service that the app started, as Android would: one instance takes every start until stopped. */
    private DownloadService runStartedService() {
        applyServiceStop();
        Intent started;
        // Starts of other services are taken off the queue and skipped until the DownloadService
        // one.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DownloadService.class.getName().equals(started.getComponent().getClassName()));
        // The first start creates the service and marks it running; later starts reuse the
        // instance with the new intent, as Android delivers onStartCommand to a live service.
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class, started).create();
            setServiceRunning(true);
        } else {
            service.withIntent(started);
        }
        // Each start gets the next id, 1, 2, 3 and so on across the test, with flags 0.
        return service.startCommand(0, ++startId).get();
    }

    /** What ActivityManager.getRunningServices reports, as the system keeps it. */
    private void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DownloadService.class);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * The cursor is left on its first row and the caller must close it. With no matching row
     * moveToFirst returns false and column reads would fail, so status checks getCount first.
     */
    private Cursor row(String id) {
        Cursor c = app.getContentResolver().query(PlayerContract.getContentUri(app), null, "videoid=?",
                new String[]{id}, null);
        c.moveToFirst();
        return c;
    }

    private int status(String id) {
        try (Cursor c = row(id)) {
            // -1 stands for a missing row, as after a delete. Otherwise 3 is what a completed item
            // shows in these tests, 2 a failed one and 1 one still under way.
            return c.getCount() == 0 ? -1 : c.getInt(c.getColumnIndex("download_status"));
        }
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    /**
     * A plain MP4 goes to DownloadManager as one file named after the id.
     */
    @Test
    public void mp4DownloadsIntoTheSaveFolder() throws Exception {
        standIn.copy("download/small.mp4", "v/a.mp4");
        putMeta("v1", "First", 4102444800L);

        MovieActivity activity = launch("ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1");
        // The activity reports the download start as its result, then opens the download list.
        assertEquals(MovieActivity.ACTIVITY_RESULT_START_DOWNLOAD, shadowOf(activity).getResultCode());
        DownloadService running = runStartedService();
        assertEquals(DownloadService.NOTIFICATION_ID, shadowOf(running).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.download_notification_message),
                shadowOf(shadowOf(running).getLastForegroundNotification()).getContentText());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), app.getPackageManager().resolveActivity(list, 0).activityInfo.name);
        // The list opens through MainActivity2 with the ATTEMPT_DOWNLOAD action.
        assertEquals(app.getString(R.string.ulizaplayer_intent_ACTION_ATTEMPT_DOWNLOAD), list.getAction());
        File movie = new File(AppSettings.getSavePath(), "v1.mp4");
        // 14583 is the length the saved copy of small.mp4 must reach; the wait ends when the file
        // under its final name has it.
        assertTrue(Host.idleUntil(() -> movie.length() == 14583, 10000));

        try (Cursor c = row("v1")) {
            assertEquals(3, c.getInt(c.getColumnIndex("download_status")));
            assertEquals("First", text(c, "title"));
            assertEquals("v1.mp4", text(c, "movie_file_name"));
            // The thumbnail is kept as v1.t beside the movie, and v1.j goes to the private folder.
            assertEquals("v1.t", text(c, "thumbnail_file_name"));
            assertEquals(14583, c.getLong(c.getColumnIndex("movie_byte_total")));
        }
        assertTrue(new File(AppSettings.getSavePath(), "v1.t").isFile());
        assertTrue(new File(AppSettings.getPrivateSavePath(), "v1.j").isFile());
        // The meta was fetched by id from the API rather than read from the launch URI.
        assertTrue(standIn.requests().contains("GET /api/meta?videoid=v1"));
    }

    @Test
    public void metaReadsPastValuesOfAnUnexpectedShape() throws Exception {
        // A null duration, a playbackrates object with an extra default and a panorama object must
        // not stop parsing; the title and the rate values still come through.
        Meta meta = Meta.fromJson(new StringReader("{\"videoid\":\"v1\",\"duration\":null,"
                + "\"playbackrates\":{\"default\":1.0,\"values\":[1.0,2.0]},"
                + "\"panorama\":{\"videoType\":\"equirectangular\",\"stereo\":false},\"title\":\"First\"}"));
        assertEquals("First", meta.getTitle());
        assertEquals(Arrays.asList(1.0, 2.0), meta.getPlaybackrate());
    }

    /** Decrypts a stored key with the per-install key and IV (AES/CBC/PKCS5) from the preferences. */
    private byte[] decryptStoredKey(File file) throws Exception {
        // Flag 0 is Base64.DEFAULT, and both values are read under the app's preference keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        byte[] key = Base64.decode(prefs.getString(app.getString(R.string.pref_key_hls_Key_Encryption_Key), null), 0);
        byte[] iv = Base64.decode(prefs.getString(app.getString(R.string.pref_key_hls_Key_Encryption_IV), null), 0);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(Files.readAllBytes(file.toPath()));
    }

    private static String md5(String s) throws Exception {
        // Lowercase hex of the UTF-8 MD5; signum 1 keeps the number positive, and as a BigInteger
        // any leading zero digits are not written.
        return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    /**
     * The key URI in the saved playlist is replaced by a hash name, and the key itself is stored
     * encrypted under the hash of that name.
     */
    @Test
    public void hlsWithAesKeyDownloadsWithHashedKeyNamesAndTheKeyReEncrypted() throws Exception {
        for (String f : new String[]{"index.m3u8", "seg0.ts", "seg1.ts", "enc.key"}) {
            standIn.copy("download/hls/" + f, "hls/" + f);
        }
        putMeta("v2", "Second", 4102444800L);

        MovieActivity activity = launch("ulizaplayer://" + HOST + "/hls/index.m3u8?mode=download&wvstreamid=v2");
        assertEquals(MovieActivity.ACTIVITY_RESULT_START_DOWNLOAD, shadowOf(activity).getResultCode());
        assertEquals(DownloadService.NOTIFICATION_ID, shadowOf(runStartedService()).getLastForegroundNotificationId());
        File folder = new File(AppSettings.getSavePath(), "v2");
        // Segments are first written as name_tmp (see the resume test), so seg1.ts existing means
        // the last segment is complete.
        assertTrue(Host.idleUntil(() -> status("v2") == 3 && new File(folder, "seg1.ts").isFile(), 10000));

        String keyUrl = standIn.server.url("/hls/enc.key");
        String playlist = new String(Files.readAllBytes(new File(folder, "media.m3u8").toPath()), StandardCharsets.UTF_8);
        // For key URL U the playlist names the key md5(U) and the stored file is md5(md5(U)); on
        // failure the assert message shows the playlist.
        assertTrue(playlist, playlist.contains("URI=\"" + md5(keyUrl) + "\""));
        assertFalse(playlist.contains("enc.key"));
        assertArrayEquals(Files.readAllBytes(new File(standIn.root, "hls/enc.key").toPath()),
                decryptStoredKey(new File(folder, md5(md5(keyUrl)))));
        // These are the expected sizes of the two source segments.
        assertEquals(8848, new File(folder, "seg0.ts").length());
        assertEquals(8096, new File(folder, "seg1.ts").length());
        assertEquals("{\"DownloadVersion\":3}",
                new String(Files.readAllBytes(new File(folder, "v2.v").toPath()), StandardCharsets.UTF_8));
        try (Cursor c = row("v2")) {
            assertEquals("v2/media.m3u8", text(c, "movie_file_name"));
            // movie_file_total counts the segments, and the byte total adds both: 8848 + 8096 =
            // 16944.
            assertEquals(2, c.getLong(c.getColumnIndex("movie_file_total")));
            assertEquals(8848 + 8096, c.getLong(c.getColumnIndex("movie_byte_total")));
            assertEquals(2, c.getLong(c.getColumnIndex("duration")));
        }
    }

    @Test
    public void dashDownloadsEveryRepresentation() throws Exception {
        for (String f : new String[]{"media.mpd", "track0.mp4", "track1.mp4"}) {
            standIn.copy("download/dash/" + f, "dash/" + f);
        }
        putMeta("v3", "Third", 4102444800L);

        MovieActivity activity = launch("ulizaplayer://" + HOST + "/dash/media.mpd?mode=download&wvstreamid=v3");
        assertEquals(MovieActivity.ACTIVITY_RESULT_START_DOWNLOAD, shadowOf(activity).getResultCode());
        assertEquals(DownloadService.NOTIFICATION_ID, shadowOf(runStartedService()).getLastForegroundNotificationId());
        File folder = new File(AppSettings.getSavePath(), "v3");
        assertTrue(Host.idleUntil(() -> status("v3") == 3 && new File(folder, "track1.mp4").isFile(), 10000));

        // The manifest is stored exactly as served.
        assertArrayEquals(Files.readAllBytes(new File(standIn.root, "dash/media.mpd").toPath()),
                Files.readAllBytes(new File(folder, "media.mpd").toPath()));
        assertEquals(5370, new File(folder, "track0.mp4").length());
        assertEquals(9821, new File(folder, "track1.mp4").length());
        try (Cursor c = row("v3")) {
            assertEquals("v3/media.mpd", text(c, "movie_file_name"));
            assertEquals(5370 + 9821, c.getLong(c.getColumnIndex("movie_byte_total")));
            assertEquals(2, c.getLong(c.getColumnIndex("duration")));
        }
        // A HEAD request for track1.mp4 shows the second Representation was requested as well.
        assertTrue(standIn.requests().contains("HEAD /dash/track1.mp4"));
    }

    /**
     * Depth-first, root first, children in index order. get(0) below therefore means the topmost
     * match in that order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        // Hidden fields read as null, so an assert on a hidden field fails instead of matching
        // leftover text.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /**
     * NATIVE graphics decode the thumbnail into real pixels, so getPixel can report its color.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadListShowsEachItemAndEditDeletesOne() throws Exception {
        standIn.copy("download/small.mp4", "v/a.mp4");
        putMeta("v1", "First", 4102491600L);
        putMeta("v9", "Missing", 4102491600L);
        MovieActivity activity = launch("ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1");
        runStartedService();
        File movie = new File(AppSettings.getSavePath(), "v1.mp4");
        assertTrue(Host.idleUntil(() -> movie.length() == 14583, 10000));
        launch("ulizaplayer://" + HOST + "/v/none.mp4?mode=download&wvstreamid=v9");
        runStartedService();
        assertTrue(Host.idleUntil(() -> status("v9") == 2, 10000));
        applyServiceStop();
        // Robolectric's StatFs uses 4096-byte blocks: 1000 blocks make 4,096,000 bytes, shown as
        // 3.91 MB (over 1,048,576). The 250 free blocks leave 750 used, 3,072,000 bytes or 2.93
        // MB, and the bar shows those 750.
        ShadowStatFs.registerStats(AppSettings.getSavePath(), 1000, 250, 250);

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // Both rows must be laid out before their views are read; the failed item is row 0 and the
        // completed one row 1.
        assertTrue(Host.idleUntil(() -> list != null && list.getChildCount() == 2, 5000));
        assertTrue(Host.describe(main).contains("fragment: MovieListFragment"));
        View failed = list.getChildAt(0);
        View done = list.getChildAt(1);
        assertEquals("Missing", text(failed, R.id.title));
        assertEquals(app.getString(R.string.download_status_failed), text(failed, R.id.description));
        assertEquals("First", text(done, R.id.title));
        assertEquals("About First", text(done, R.id.description));
        // the meta duration counts minutes; MediaExtractor, which would read the file's seconds, has no tracks here
        assertEquals("Duration: 02:00 Size: 0.0MB", text(done, R.id.details));
        // expirationtime is in seconds; times 1000 gives the milliseconds that are formatted here
        // in the default time zone.
        assertEquals("Expires: " + new SimpleDateFormat("yyyy/MM/dd kk:mm").format(new Date(4102491600000L)),
                text(done, R.id.expiration));
        ImageView thumbnail = done.findViewById(R.id.thumbnail_image);
        // The thumbnail loads asynchronously; the bitmap decoded from thumb.png must show blue at
        // its top-left pixel.
        assertTrue(Host.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE, 5000));
        StorageCapacityView storage = main.findViewById(R.id.storage_capacity);
        assertEquals(750, views(storage, ProgressBar.class).get(0).getProgress());
        assertEquals("2.93 MB used / 3.91 MB", views(storage, TextView.class).get(0).getText().toString());

        // Edit (the text button in the toolbar), check the completed item, Delete
        for (Button b : views(main.findViewById(R.id.mainActivityToolbar), Button.class)) {
            // The toolbar button whose text is the delete action enters edit mode, which turns the
            // list to multiple choice.
            if (b.getText().toString().equals(app.getString(R.string.action_delete))) {
                b.performClick();
            }
        }
        Host.idle(100);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        // Checks only the completed item at position 1, leaving v9 unchecked.
        list.performItemClick(done, 1, list.getItemIdAtPosition(1));
        shadowOf(main).clickMenuItem(R.id.action_delete);
        assertTrue(Host.idleUntil(() -> standIn.requests().contains("GET /api/delete?videoid=v1"), 5000));
        // v1's row and files are gone, a folder named v1 included, while the failed v9 keeps
        // status 2.
        assertEquals(-1, status("v1"));
        assertEquals(2, status("v9"));
        assertFalse(movie.exists());
        assertFalse(new File(AppSettings.getSavePath(), "v1.t").exists());
        assertFalse(new File(AppSettings.getSavePath(), "v1").exists());
        assertFalse(new File(AppSettings.getPrivateSavePath(), "v1.j").exists());
        // The list refreshes down to the failed row.
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 5000));
    }

    /**
     * Downloads cut off by a stopped service are taken up again once the main screen starts the
     * service.
     */
    @Test
    public void downloadsLeftRunningResumeAtTheNextStart() throws Exception {
        for (String f : new String[]{"index.m3u8", "seg0.ts", "seg1.ts", "enc.key"}) {
            standIn.copy("download/hls/" + f, "hls/" + f);
        }
        standIn.copy("download/small.mp4", "v/a.mp4");
        putMeta("v1", "First", 4102444800L);
        putMeta("v2", "Second", 4102444800L);
        File save = new File(AppSettings.getSavePath());
        // an MP4 that DownloadManager finishes while the app is closed
        launch("ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1");
        runStartedService();
        stopService(); // the app is closed (MainActivity2 destroyed stops the service)
        // With no service listening, DownloadManager still fills the _tmp file to the full 14583
        // bytes, but the row stays at 1 and the file keeps its temporary name.
        assertTrue(Host.idleUntil(() -> new File(save, "v1.mp4_tmp").length() == 14583, 10000));
        Host.idle(500);
        assertEquals(1, status("v1"));
        // an HLS stream stopped after its first segment; this start also takes up the MP4
        launch("ulizaplayer://" + HOST + "/hls/index.m3u8?mode=download&wvstreamid=v2");
        runStartedService();
        stopService(); // closed again
        // The HLS job gets its first segment to full size as _tmp after the service is gone, and
        // no second segment is begun.
        assertTrue(Host.idleUntil(() -> new File(save, "v2/seg0.ts_tmp").length() == 8848, 10000));
        Host.idle(500);
        assertEquals(1, status("v2"));
        assertFalse(new File(save, "v2/seg1.ts_tmp").exists());

        // Opening the main screen from the launcher queues the service start that
        // runStartedService then runs, so the left jobs resume.
        Robolectric.buildActivity(MainActivity2.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup().get();
        runStartedService();
        assertTrue(Host.idleUntil(() -> status("v2") == 3 && new File(save, "v2/seg1.ts").isFile(), 10000));
        assertArrayEquals(Files.readAllBytes(new File(standIn.root, "hls/seg1.ts").toPath()),
                Files.readAllBytes(new File(save, "v2/seg1.ts").toPath()));
        // the MP4 finished while the app was closed: complete, under its final name
        try (Cursor c = row("v1")) {
            assertEquals(3, c.getInt(c.getColumnIndex("download_status")));
            assertEquals("v1.mp4", text(c, "movie_file_name"));
        }
        // The MP4 finished while closed now sits under its final name at full length.
        assertEquals(14583, new File(save, "v1.mp4").length());
    }

    /**
     * Drains started services up to the first DownloadService start; any after it stay queued.
     */
    private boolean startedDownloadService() {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (DownloadService.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSecondRequestForTheSameIdIsAlreadyDownloaded() throws Exception {
        standIn.copy("download/small.mp4", "v/a.mp4");
        // Port 0 takes any free port, and accept is never called, so a thumbnail request there
        // hangs until the socket closes at the end of the try.
        try (ServerSocket silent = new ServerSocket(0)) {
            // the thumbnail host takes the connection and never answers: the first download stays under way
            standIn.put("meta/v1.json", "{\"videoid\":\"v1\",\"title\":\"First\","
                    + "\"thumbnail\":\"http://localhost:" + silent.getLocalPort() + "/t.png\"}");
            String uri = "ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1";
            launch(uri);
            runStartedService();
            // Status 1 holds while the thumbnail fetch hangs.
            assertTrue(Host.idleUntil(() -> status("v1") == 1, 5000));

            // The same URI again while v1 is under way gets the already-downloaded toast and no
            // service start, yet the result code is still the download start.
            MovieActivity second = launch(uri);
            assertEquals(MovieActivity.ACTIVITY_RESULT_START_DOWNLOAD, shadowOf(second).getResultCode());
            assertEquals(app.getString(R.string.msg_already_downloaded_movie), ShadowToast.getTextOfLatestToast());
            assertFalse(startedDownloadService());
            assertEquals(1, status("v1"));
        }
        // the thumbnail host closed: the first download fails now rather than in a later test
        assertTrue(Host.idleUntil(() -> status("v1") == 2, 30000));
    }

    @Test
    public void a401FromTheMetaApiDeletesTheRowAndAsksForANewSession() throws Exception {
        standIn.copy("download/small.mp4", "v/a.mp4");
        // Every meta request now answers 401.
        standIn.status("api/meta", 401);
        launch("ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1");
        runStartedService();
        assertTrue(Host.idleUntil(() -> standIn.requests().contains("GET /api/meta?videoid=v1"), 5000));
        String renew = app.getString(R.string.ulizaplayer_intent_ACTION_ATTEMPT_RENEW_SESSION);
        List<Intent> started = new ArrayList<>();
        // Started activities are collected over several idles, since the renew intent may follow
        // others such as the download list.
        assertTrue(Host.idleUntil(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                started.add(i);
            }
            return started.stream().anyMatch(i -> renew.equals(i.getAction()));
        }, 5000));
        Intent intent = started.stream().filter(i -> renew.equals(i.getAction())).findFirst().get();
        assertEquals(MainActivity2.class.getName(), intent.getComponent().getClassName());
        // The 401 leaves no row for v1.
        assertEquals(-1, status("v1"));
    }

    @Test
    public void noNetworkOrMobileDataWhereNotAllowedIsRefused() throws Exception {
        String uri = "ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1";
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network at all, the launch is refused before any service starts.
        network.setActiveNetworkInfo(null);
        MovieActivity activity = launch(uri);
        assertEquals(MovieActivity.ACTIVITY_RESULT_START_DOWNLOAD, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.msg_network_connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(startedDownloadService());

        // commit writes the preference synchronously, so the next launch already reads mobile data
        // as not allowed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_allow_download_via_mobile_network), false).commit();
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        launch(uri);
        assertEquals(app.getString(R.string.msg_not_allowed_3g_download), ShadowToast.getTextOfLatestToast());
        assertFalse(startedDownloadService());

        // on Wi-Fi the download starts, and DownloadManager may use Wi-Fi only
        standIn.copy("download/small.mp4", "v/a.mp4");
        putMeta("v1", "First", 4102444800L);
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch(uri);
        runStartedService();
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertTrue(Host.idleUntil(() -> status("v1") == 3, 10000));
        try (Cursor c = row("v1")) {
            // The shadow keeps each enqueued request by its download id, which the row stores in
            // movie_download_id; its allowed network types must be Wi-Fi only.
            DownloadManager.Request request = ((ShadowDownloadManager) Shadow.extract(dm))
                    .getRequest(c.getLong(c.getColumnIndex("movie_download_id")));
            assertEquals(DownloadManager.Request.NETWORK_WIFI,
                    ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getAllowedNetworkTypes());
        }
    }

    @Test
    public void anExpiredItemOffersDeletionInsteadOfPlaying() throws Exception {
        standIn.copy("download/small.mp4", "v/a.mp4");
        // An expirationtime of 1000000000 is already past here, so the downloaded item counts as
        // expired.
        putMeta("v1", "First", 1000000000L);
        String uri = "ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1";
        MovieActivity activity = launch(uri);
        runStartedService();
        File movie = new File(AppSettings.getSavePath(), "v1.mp4");
        assertTrue(Host.idleUntil(() -> movie.length() == 14583, 10000));
        applyServiceStop();
        // The list intent the first launch started, kept to open the main screen later.
        Intent list = shadowOf(activity).getNextStartedActivity();

        // requested again: downloaded, so it would play, but it has expired
        MovieActivity again = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                .setup().get();
        // Built straight from the VIEW intent; the expiry dialog comes up instead of playback.
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.movie_expiration_dialog_message)
                + app.getString(R.string.movie_delete_request_dialog_message), shadowOf(dialog).getMessage().toString());
        // With the negative button hidden, the positive one is the only way out: it closes the
        // player and keeps the item.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(again::isFinishing, 5000));
        // Still complete, so dismissing the dialog deletes nothing.
        assertEquals(3, status("v1"));

        // in the download list: delete?
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, list).setup().get();
        ListView items = main.findViewById(android.R.id.list);
        assertTrue(Host.idleUntil(() -> items != null && items.getChildCount() == 1, 5000));
        // Clicking the expired item opens a new dialog, told apart from the earlier one by
        // identity.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 5000));
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.movie_expiration_dialog_message)
                + app.getString(R.string.movie_delete_dialog_message), shadowOf(delete).getMessage().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> standIn.requests().contains("GET /api/delete?videoid=v1"), 5000));
        assertEquals(-1, status("v1"));
        assertFalse(movie.exists());
        // No player was started for the expired item.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Starts MovieActivity with what a device gives the player: H.264 and AAC decoders (copying their
     * input), window focus, and a surface for its SurfaceView.
     */
    private MovieActivity play(Intent intent) throws Exception {
        PlayerHost.addDecoders();
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        // Window focus and the surface are given after setup, as a device gives them once the
        // activity is shown.
        controller.windowFocusChanged(true);
        PlayerHost.createSurface(controller.get());
        return controller.get();
    }

    @Test
    public void aDownloadedHlsItemPlaysOfflineFromItsResumePosition() throws Exception {
        for (String f : new String[]{"index.m3u8", "seg0.ts", "seg1.ts", "enc.key"}) {
            standIn.copy("download/hls/" + f, "hls/" + f);
        }
        putMeta("v2", "Second", 4102444800L);
        MovieActivity activity = launch("ulizaplayer://" + HOST + "/hls/index.m3u8?mode=download&wvstreamid=v2");
        runStartedService();
        File folder = new File(AppSettings.getSavePath(), "v2");
        assertTrue(Host.idleUntil(() -> status("v2") == 3 && new File(folder, "seg1.ts").isFile(), 10000));
        applyServiceStop();
        // where the player stopped last time (seconds); the server no longer has the stream
        Files.write(new File(folder, "playbackInfo.info").toPath(), "{\"resumePos\":1}".getBytes(StandardCharsets.UTF_8));
        for (File f : new File(standIn.root, "hls").listFiles()) {
            assertTrue(f.delete());
        }

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView items = main.findViewById(android.R.id.list);
        assertTrue(Host.idleUntil(() -> items != null && items.getChildCount() == 1, 5000));
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        // Clicking a downloaded item starts the player with a ulizaplayer URI over the local
        // media.m3u8, carrying id, title and the resume position as start=1.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Uri uri = intent.getData();
        assertEquals("ulizaplayer", uri.getScheme());
        assertEquals(new File(folder, "media.m3u8").getPath(), uri.getPath());
        assertEquals("v2", uri.getQueryParameter("wvstreamid"));
        assertEquals("Second", uri.getQueryParameter("title"));
        assertEquals("1", uri.getQueryParameter("start"));

        // Requests up to here are left out of the offline check.
        int before = standIn.requests().size();
        MovieActivity player = play(intent);
        TextView title = player.findViewById(R.id.videoTitle);
        assertTrue(Host.idleUntil(() -> "Second".contentEquals(title.getText()), 10000));
        // The stream plays to its end, and the player finishes with PLAYBACK_COMPLETED.
        assertTrue(Host.idleUntil(player::isFinishing, 20000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_PLAYBACK_COMPLETED, shadowOf(player).getResultCode());
        assertFalse(standIn.requests().subList(before, standIn.requests().size()).stream().anyMatch(r -> r.contains("/hls/")));
    }
}
