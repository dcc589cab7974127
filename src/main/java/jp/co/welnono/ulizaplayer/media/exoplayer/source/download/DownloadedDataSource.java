package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;

/**
 * A {@link DataSource} for the tracks of downloaded DASH content. The tracks are stored flat next
 * to the manifest, named by the last segment of their URL, so every request is read from there.
 */
public final class DownloadedDataSource implements DataSource {

    private final DataSource baseDataSource;
    private final DataSource fileDataSource = new FileDataSource();
    // manifest uri, whose directory holds the tracks
    private final Uri uri;

    private DataSource dataSource;

    /**
     * @param context           A context.
     * @param baseDataSource    A {@link DataSource} for a manifest uri that is not a local file.
     * @param uri               Manifest uri.
     */
    public DownloadedDataSource(Context context, DataSource baseDataSource, Uri uri) {
        this.baseDataSource = Assertions.checkNotNull(baseDataSource);
        this.uri = uri;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        baseDataSource.addTransferListener(transferListener);
        fileDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String dir = uri.toString().substring(0, uri.toString().lastIndexOf("/") + 1);
        Uri trackUri = Uri.parse(dir + dataSpec.uri.getLastPathSegment());
        Assertions.checkState(dataSource == null);
        dataSource = com.google.android.exoplayer2.util.Util.isLocalFileUri(trackUri) ? fileDataSource : baseDataSource;
        return dataSource.open(dataSpec.withUri(trackUri));
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return Assertions.checkNotNull(dataSource).read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }
}
