/*
 * Creates DownloadedHlsDataSource instances, each wrapping a new base DataSource and holding the
 * factory's fixed Uri and decryption key and IV. The base DataSource comes from a supplied factory
 * or from a DefaultHttpDataSourceFactory built with the user agent. The shorter constructors fill
 * the missing arguments with null and end in the six-argument constructor. When a listener is
 * present, it is added to every source the factory creates.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class DownloadedHlsDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;
    private final Uri uri;
    private final byte[] decryptionKey;
    private final byte[] decryptionIv;

    public DownloadedHlsDataSourceFactory(Context context, String userAgent) {
        // Listener, key and IV are all null, and the next constructor also passes a null Uri, so
        // the created sources get no decryption data.
        this(context, userAgent, null, null, null);
    }

    public DownloadedHlsDataSourceFactory(Context context, String userAgent, TransferListener listener, byte[] decryptionKey, byte[] decryptionIv) {
        // The same listener goes both to the HTTP factory and to this factory. Base sources report
        // through it, and createDataSource also attaches it to each wrapping source.
        this(context, listener, new DefaultHttpDataSourceFactory(userAgent, listener), null, decryptionKey, decryptionIv);
    }

    /**
     * @param context The context.
     * @param baseDataSourceFactory A {@link DataSource.Factory} to be used to create a base {@link DataSource}
     *     for {@link DownloadedHlsDataSource}.
     */
    public DownloadedHlsDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory, Uri uri,
                                          byte[] decryptionKey, byte[] decryptionIv) {
        // No listener is stored here, so createDataSource attaches none to the wrapping source.
        // Only a listener already set on the given base factory applies.
        this(context, null, baseDataSourceFactory, uri, decryptionKey, decryptionIv);
    }

    /**
     * @param context The context.
     * @param listener An optional listener.
     * @param baseDataSourceFactory A {@link DataSource.Factory} to be used to create a base {@link DataSource}
     *     for {@link DownloadedHlsDataSource}.
     */
    public DownloadedHlsDataSourceFactory(Context context, TransferListener listener,
                                          DataSource.Factory baseDataSourceFactory, Uri uri,
                                          byte[] decryptionKey, byte[] decryptionIv) {
        // Only the application context is kept, so the factory does not hold on to a shorter-lived
        // context. A null context throws here.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
        this.uri = uri;
        this.decryptionKey = decryptionKey;
        this.decryptionIv = decryptionIv;
    }

    @Override
    public DownloadedHlsDataSource createDataSource() {
        // Each call builds a fresh base DataSource. The key and IV array references are handed to
        // every created source unchanged.
        DownloadedHlsDataSource dataSource =
                new DownloadedHlsDataSource(context, baseDataSourceFactory.createDataSource(), uri, decryptionKey, decryptionIv);
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }
}
