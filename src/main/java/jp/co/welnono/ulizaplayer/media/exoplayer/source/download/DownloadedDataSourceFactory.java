package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A {@link DataSource.Factory} for {@link DownloadedDataSource} instances.
 */
public final class DownloadedDataSourceFactory implements DataSource.Factory {

    /**
     * Each createDataSource call asks this factory for a new base source.
     */
    private final DataSource.Factory baseDataSourceFactory;
    private final Context context;
    private final TransferListener listener;
    private Uri uri;

    /**
     * @param context A context.
     * @param userAgent  The User-Agent string that should be used.
     */
    public DownloadedDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    /**
     * @param context            A context.
     * @param userAgent          The User-Agent string that should be used.
     * @param listener           An optional listener.
     */
    public DownloadedDataSourceFactory(Context context, String userAgent,
            TransferListener listener) {
        // The listener is passed to the HTTP factory and is also kept here for the wrapping
        // source.
        this(context, listener, new DefaultHttpDataSourceFactory(userAgent, listener),null);
    }

    /**
     * @param context                   A context.
     * @param baseDataSourceFactory     A {@link DataSource.Factory} to be used to create a base {@link DataSource}
     *                                  for {@link DownloadedDataSource}.
     */
    public DownloadedDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory, Uri uri) {
        // This factory has no listener of its own.
        this(context, null, baseDataSourceFactory, uri);
    }

    /**
     * @param context                   A context.
     * @param listener                  An optional listener.
     * @param baseDataSourceFactory     A {@link DataSource.Factory} to be used to create a base {@link DataSource}
     *                                  for {@link DownloadedDataSource}.
     */
    public DownloadedDataSourceFactory(Context context, TransferListener listener,
                               DataSource.Factory baseDataSourceFactory, Uri uri) {
        // Holds the application context, so the factory keeps no Activity alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
        this.uri = uri;
    }

    @Override
    public DownloadedDataSource createDataSource() {
        // Every source gets the same uri given at construction.
        DownloadedDataSource dataSource = new DownloadedDataSource(context,
                baseDataSourceFactory.createDataSource(), uri);
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

}
