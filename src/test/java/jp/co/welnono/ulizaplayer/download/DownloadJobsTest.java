package jp.co.welnono.ulizaplayer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.R;
import standin.StandInServer;

/** The download jobs from a launch URI with mode=download, through DownloadService and DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private static final String HOST = "localhost:" + StandInServer.DEFAULT_PORT;

    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    private void putMeta(String id, String title, long expiration) throws Exception {
        standIn.copy("download/thumb.png", "thumb/" + id + ".png");
        standIn.put("meta/" + id + ".json", "{\"videoid\":\"" + id + "\",\"title\":\"" + title + "\","
                + "\"description\":\"About " + title + "\",\"duration\":\"2\",\"size\":1,"
                + "\"thumbnail\":\"" + standIn.server.url("/thumb/" + id + ".png") + "\","
                + "\"playbackrates\":{\"values\":[1.0,2.0]},\"expirationtime\":" + expiration + "}");
    }

    /** Launches MovieActivity from the VIEW intent of the URI, as Android routes it, until it finishes. */
    private MovieActivity launch(String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MovieActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        assertTrue(Host.idleUntil(() -> controller.get().isFinishing(), 5000));
        return controller.get();
    }

    /** Runs the service that the app started, as Android would. */
    private DownloadService runStartedService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DownloadService.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started);
        return service.create().startCommand(0, 1).get();
    }

    private Cursor row(String id) {
        Cursor c = app.getContentResolver().query(PlayerContract.getContentUri(app), null, "videoid=?",
                new String[]{id}, null);
        c.moveToFirst();
        return c;
    }

    private int status(String id) {
        try (Cursor c = row(id)) {
            return c.getCount() == 0 ? -1 : c.getInt(c.getColumnIndex("download_status"));
        }
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    @Test
    public void mp4DownloadsIntoTheSaveFolder() throws Exception {
        standIn.copy("download/small.mp4", "v/a.mp4");
        putMeta("v1", "First", 4102444800L);

        MovieActivity activity = launch("ulizaplayer://" + HOST + "/v/a.mp4?mode=download&wvstreamid=v1");
        assertEquals(MovieActivity.ACTIVITY_RESULT_START_DOWNLOAD, shadowOf(activity).getResultCode());
        DownloadService service = runStartedService();
        assertEquals(DownloadService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.download_notification_message),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), app.getPackageManager().resolveActivity(list, 0).activityInfo.name);
        assertEquals(app.getString(R.string.ulizaplayer_intent_ACTION_ATTEMPT_DOWNLOAD), list.getAction());
        File movie = new File(AppSettings.getSavePath(), "v1.mp4");
        assertTrue(Host.idleUntil(() -> movie.length() == 14583, 10000));

        try (Cursor c = row("v1")) {
            assertEquals(3, c.getInt(c.getColumnIndex("download_status")));
            assertEquals("First", text(c, "title"));
            assertEquals("v1.mp4", text(c, "movie_file_name"));
            assertEquals("v1.t", text(c, "thumbnail_file_name"));
            assertEquals(14583, c.getLong(c.getColumnIndex("movie_byte_total")));
        }
        assertTrue(new File(AppSettings.getSavePath(), "v1.t").isFile());
        assertTrue(new File(AppSettings.getPrivateSavePath(), "v1.j").isFile());
        assertTrue(standIn.requests().contains("GET /api/meta?videoid=v1"));
    }

    /** Decrypts a stored key with the per-install key and IV (AES/CBC/PKCS5) from the preferences. */
    private byte[] decryptStoredKey(File file) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        byte[] key = Base64.decode(prefs.getString(app.getString(R.string.pref_key_hls_Key_Encryption_Key), null), 0);
        byte[] iv = Base64.decode(prefs.getString(app.getString(R.string.pref_key_hls_Key_Encryption_IV), null), 0);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(Files.readAllBytes(file.toPath()));
    }

    private static String md5(String s) throws Exception {
        return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    @Test
    public void hlsWithAesKeyDownloadsWithHashedKeyNamesAndTheKeyReEncrypted() throws Exception {
        for (String f : new String[]{"index.m3u8", "seg0.ts", "seg1.ts", "enc.key"}) {
            standIn.copy("download/hls/" + f, "hls/" + f);
        }
        putMeta("v2", "Second", 4102444800L);

        MovieActivity activity = launch("ulizaplayer://" + HOST + "/hls/index.m3u8?mode=download&wvstreamid=v2");
        assertEquals(MovieActivity.ACTIVITY_RESULT_START_DOWNLOAD, shadowOf(activity).getResultCode());
        DownloadService service = runStartedService();
        assertEquals(DownloadService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        File folder = new File(AppSettings.getSavePath(), "v2");
        assertTrue(Host.idleUntil(() -> status("v2") == 3 && new File(folder, "seg1.ts").isFile(), 10000));

        String keyUrl = standIn.server.url("/hls/enc.key");
        String playlist = new String(Files.readAllBytes(new File(folder, "media.m3u8").toPath()), StandardCharsets.UTF_8);
        assertTrue(playlist, playlist.contains("URI=\"" + md5(keyUrl) + "\""));
        assertFalse(playlist.contains("enc.key"));
        assertArrayEquals(Files.readAllBytes(new File(standIn.root, "hls/enc.key").toPath()),
                decryptStoredKey(new File(folder, md5(md5(keyUrl)))));
        assertEquals(8848, new File(folder, "seg0.ts").length());
        assertEquals(8096, new File(folder, "seg1.ts").length());
        assertEquals("{\"DownloadVersion\":3}",
                new String(Files.readAllBytes(new File(folder, "v2.v").toPath()), StandardCharsets.UTF_8));
        try (Cursor c = row("v2")) {
            assertEquals("v2/media.m3u8", text(c, "movie_file_name"));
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
        DownloadService service = runStartedService();
        assertEquals(DownloadService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        File folder = new File(AppSettings.getSavePath(), "v3");
        assertTrue(Host.idleUntil(() -> status("v3") == 3 && new File(folder, "track1.mp4").isFile(), 10000));

        assertArrayEquals(Files.readAllBytes(new File(standIn.root, "dash/media.mpd").toPath()),
                Files.readAllBytes(new File(folder, "media.mpd").toPath()));
        assertEquals(5370, new File(folder, "track0.mp4").length());
        assertEquals(9821, new File(folder, "track1.mp4").length());
        try (Cursor c = row("v3")) {
            assertEquals("v3/media.mpd", text(c, "movie_file_name"));
            assertEquals(5370 + 9821, c.getLong(c.getColumnIndex("movie_byte_total")));
            assertEquals(2, c.getLong(c.getColumnIndex("duration")));
        }
        assertTrue(standIn.requests().contains("HEAD /dash/track1.mp4"));
    }
}
