package jp.co.welnono.ulizaplayer.mediadrm;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;

/**
 * Loads a manifest once. singleLoad posts the load to the given looper: the url is read through
 * the data source and parsed there, and the callback is called on that looper, which is blocked
 * while the load runs.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);
        void onSingleManifestError(IOException e);
    }

    private final String url;
    private final DataSource dataSource;
    private final ParsingLoadable.Parser<T> parser;

    public ManifestFetcher(String url, DataSource dataSource, ParsingLoadable.Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper looper, final ManifestCallback<T> callback) {
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                T manifest;
                try {
                    manifest = ParsingLoadable.load(dataSource, parser, Uri.parse(url), C.DATA_TYPE_MANIFEST);
                } catch (IOException e) {
                    callback.onSingleManifestError(e);
                    return;
                }
                callback.onSingleManifest(manifest);
            }
        });
    }
}
