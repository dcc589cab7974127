package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A {@link DataSource.Factory} for {@link DownloadedManifestDataSource} instances.
 */
public final class DownloadedManifestDataSourceFactory implements DataSource.Factory {

    /**
     * The uri of directory where manifest and tracks are stored.
     */
    private final String baseDirUri;
    /**
     * The {@link TransferListener} that will be used.
     */
    private final TransferListener listener;

    /**
     * Creates an instance with no {@link TransferListener}.
     *
     * @param baseDirUri The uri of directory where manifest and tracks are stored.
     */
    public DownloadedManifestDataSourceFactory(String baseDirUri) {
        this(baseDirUri, null);
    }

    /**
     * Creates an instance.
     *
     * @param baseDirUri The uri of directory where manifest and tracks are stored.
     * @param listener   An optional listener.
     */
    public DownloadedManifestDataSourceFactory(String baseDirUri, TransferListener listener) {
        this.baseDirUri = baseDirUri;
        this.listener = listener;
    }

    @Override
    public DownloadedManifestDataSource createDataSource() {
        // Each call creates a new source over the same directory, because every source keeps its
        // own file handle and position.
        DownloadedManifestDataSource dataSource = new DownloadedManifestDataSource(baseDirUri);
        // The same listener, if any, is attached to every source.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

}
