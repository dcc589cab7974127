package jp.co.welnono.ulizaplayer.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
}
