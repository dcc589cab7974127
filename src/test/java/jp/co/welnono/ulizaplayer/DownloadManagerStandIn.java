package jp.co.welnono.ulizaplayer;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the system's download service (android.app.DownloadManager), which Robolectric's
 * ShadowDownloadManager only records: each enqueued request is fetched over HTTP to its destination
 * file on a background thread; then, on the main looper, its row gets STATUS_SUCCESSFUL with its
 * byte counts (or STATUS_FAILED) and ACTION_DOWNLOAD_COMPLETE is sent with EXTRA_DOWNLOAD_ID.
 * Registered for every test (and AppStart) in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class DownloadManagerStandIn extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) { // the service's ids start at 1
            remove(0);
            id = super.enqueue(request);
        }
        long finalId = id;
        ShadowRequest row = Shadow.extract(request);
        row.setStatus(DownloadManager.STATUS_RUNNING);
        new Thread(() -> {
            int status = DownloadManager.STATUS_FAILED;
            long bytes = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(row.getUri().toString()).openConnection();
                for (Pair<String, String> header : row.getRequestHeaders()) {
                    connection.addRequestProperty(header.first, header.second);
                }
                if (connection.getResponseCode() == 200) {
                    File destination = new File(row.getDestination().getPath());
                    destination.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream()) {
                        bytes = Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
                connection.disconnect();
            } catch (Exception e) {
                // STATUS_FAILED
            }
            int finalStatus = status;
            long finalBytes = bytes;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getRequest(finalId) != request) {
                    return; // removed meanwhile
                }
                row.setStatus(finalStatus);
                row.setTotalSize(finalBytes);
                row.setBytesSoFar(finalBytes);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, finalId));
            });
        }).start();
        return id;
    }
}
