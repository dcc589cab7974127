/*
 * Drives the movie content provider through the app's ContentResolver, the way other components
 * reach it. Rows are built by movie(), which sets the video id, the title and the download status,
 * and are read back by titles(), which joins the title column in cursor order and closes the
 * cursor. The tests cover the item and collection URIs, the constraints on a duplicate video id
 * and on wrong URIs, and the side effects of deleting a row: its files are removed and a broadcast
 * is sent.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** PlayerProvider through the ContentResolver, as registered from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PlayerProviderTest {
    private static final Uri MOVIES = Uri.parse("content://jp.co.welnono.ulizaplayer.provider/movie");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void insertQueryUpdateAndDelete() {
        Uri first = resolver.insert(MOVIES, movie("a", "First", 0));
        Uri second = resolver.insert(MOVIES, movie("b", "Second", 1));
        // Two inserts in a row get consecutive ids, and each returned URI is the collection URI
        // with that id appended, so if first ends in /1, second ends in /2.
        assertEquals(ContentUris.withAppendedId(MOVIES, ContentUris.parseId(first) + 1), second);

        // newest first by default
        assertEquals("Second,First", titles(resolver.query(MOVIES, null, null, null, null)));
        // An item URI narrows the query to that one row.
        assertEquals("First", titles(resolver.query(first, null, null, null, null)));

        ContentValues done = new ContentValues();
        done.put(PlayerContract.Movie.KEY_DOWNLOAD_STATUS, 3);
        // An update on an item URI reports the number of rows changed, here 1.
        assertEquals(1, resolver.update(second, done, null, null));
        // The selection argument "3" binds to download_status, and only Second was set to 3.
        assertEquals("Second", titles(resolver.query(MOVIES, null, "download_status=?", new String[]{"3"}, null)));
        // an item URI with a selection needs both
        assertEquals(0, resolver.update(first, done, "videoid=?", new String[]{"b"}));

        // Deleting through the item URI removes one row, so only Second is left.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals("Second", titles(resolver.query(MOVIES, null, null, null, null)));
        // An item URI reports the cursor item MIME type.
        assertEquals("vnd.android.cursor.item/vnd.uliza.wvplayer.movie", resolver.getType(second));
    }

    @Test
    public void refusesWhatTheTableAndUrisDoNotAllow() {
        Uri first = resolver.insert(MOVIES, movie("a", "First", 0));
        // A second row with video id "a" is rejected as an SQLException, so the video id must be
        // unique.
        assertThrows(SQLException.class, () -> resolver.insert(MOVIES, movie("a", "Again", 0)));
        // Inserts are accepted only on the collection URI. An item URI throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(first, movie("c", "Third", 0)));
        // A path segment that is not a numeric id matches no URI pattern, and the query throws.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.withAppendedPath(MOVIES, "x"), null, null, null, null));
    }

    @Test
    public void deleteRemovesTheFilesAndTellsTheApp() throws Exception {
        ContentValues values = movie("a", "First", 3);
        values.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, "a.mp4");
        values.put(PlayerContract.Movie.KEY_THUMBNAIL_FILE_NAME, "a.jpg");
        Uri uri = resolver.insert(MOVIES, values);
        File save = new File(AppSettings.getSavePath());
        File movie = new File(save, "a.mp4");
        File thumbnail = new File(save, "a.jpg");
        // Partial download data sits in a folder named after the video id, beside the movie and
        // thumbnail files.
        File partial = new File(save, "a/part.ts");
        partial.getParentFile().mkdirs();
        // The && chain stops at the first false, and createNewFile returns false when the file
        // already exists.
        assertTrue(movie.createNewFile() && thumbnail.createNewFile() && partial.createNewFile());

        assertEquals(1, resolver.delete(uri, null, null));
        assertFalse(movie.exists());
        assertFalse(thumbnail.exists());
        assertFalse(partial.getParentFile().exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The removal notice is the last broadcast the delete sent.
        Intent removed = sent.get(sent.size() - 1);
        assertEquals(PlayerContract.ACTION_DOWNLOAD_CONTENT_REMOVED, removed.getAction());
        assertEquals(movie.getAbsolutePath(), removed.getStringExtra(PlayerContract.EXTRA_KEY_FILE_PATH));
    }

    private static ContentValues movie(String videoId, String title, int status) {
        ContentValues values = new ContentValues();
        values.put(PlayerContract.Movie.KEY_VIDEO_ID, videoId);
        values.put(PlayerContract.Movie.KEY_TITLE, title);
        values.put(PlayerContract.Movie.KEY_DOWNLOAD_STATUS, status);
        return values;
    }

    private static String titles(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            // getColumnIndex returns -1 when there is no "title" column, and getString would then
            // fail.
            sb.append(sb.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return sb.toString();
    }
}
