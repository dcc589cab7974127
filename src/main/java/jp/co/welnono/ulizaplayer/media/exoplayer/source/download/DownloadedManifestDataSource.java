/*
 * Answers DataSource requests from files in a local directory, choosing the file by the last path
 * segment of the requested uri. open checks the directory and the file, seeks to the requested
 * position and works out how many bytes remain. read hands out bytes without going past that
 * count, and close releases the file. All I/O failures are rethrown wrapped in
 * DownloadedManifestDataSourceException. A source is used open, then read, then close, and can be
 * opened again after close.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DownloadedManifestDataSource extends BaseDataSource {
    private static final String TAG = DownloadedManifestDataSource.class.getSimpleName();

    /**
     * Thrown by {@link DownloadedManifestDataSource}.
     */
    public static class DownloadedManifestDataSourceException extends IOException {
        public DownloadedManifestDataSourceException(IOException e) {
            super(e);
        }
    }

    private final String baseDirUri;

    private Uri uri;
    private RandomAccessFile file;
    private long bytesRemaining;
    private boolean opened;

    public DownloadedManifestDataSource(String baseDirUri) {
        // false marks this BaseDataSource as not a network source when it reports transfer events.
        super(false);
        this.baseDirUri = baseDirUri;
    }

    /** @deprecated Use {@link #DownloadedManifestDataSource(String)} and
     * {@link #addTransferListener(TransferListener)}. */
    @Deprecated
    public DownloadedManifestDataSource(TransferListener listener, String baseDirUri) {
        this(baseDirUri);
        if (listener != null) {
            addTransferListener(listener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws DownloadedManifestDataSourceException {
        try {
            File dirFile = new File(baseDirUri);
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                throw new IOException("Unable to find baseDir");
            }
            // Only the last segment is used, and the query is ignored. A request ending in
            // /video/seg1.ts reads baseDir/seg1.ts, so files must sit flat in the base directory.
            String filename = dataSpec.uri.getLastPathSegment();
            if (TextUtils.isEmpty(filename)) {
                throw new IOException("Unable to get filename from DataSpec");
            }
            File trackFile = new File(dirFile, filename);
            if (!trackFile.exists() || !trackFile.isFile() || !trackFile.canRead()) {
                throw new IOException("Unable to find track: path=" + trackFile.getAbsolutePath());
            }

            //dataSpec change uri (local file)
            uri = Uri.parse(trackFile.getAbsolutePath());

            // Listeners are told the transfer is starting before the file is opened. If the open
            // then fails, transferStarted is never called for it.
            transferInitializing(dataSpec);

            file = new RandomAccessFile(trackFile, "r");
            file.seek(dataSpec.position);
            // Example: a 1000-byte file with position 200 and no set length gives 800 bytes. A
            // position past the end makes the count negative and ends in EOFException.
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position
                    : dataSpec.length;
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw new DownloadedManifestDataSourceException(e);
        }

        // This is set only after a successful open, so close reports transferEnded only for
        // transfers that actually started.
        opened = true;
        transferStarted(dataSpec);

        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength)
            throws DownloadedManifestDataSourceException {
        // A zero-length request returns 0 even when the data is used up. Only a non-zero request
        // at the end gets END_OF_INPUT.
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesRead = 0;
        try {
            // The min keeps the read inside the requested range, and the cast is safe because the
            // result is never above readLength. For example, 300 bytes left and a 4096-byte
            // request reads at most 300.
            bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        } catch (IOException e) {
            throw new DownloadedManifestDataSourceException(e);
        }

        // If the file ends early, RandomAccessFile returns -1. That value is passed straight back,
        // and it equals C.RESULT_END_OF_INPUT.
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
            bytesTransferred(bytesRead);
        }

        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws DownloadedManifestDataSourceException {
        // The uri is cleared before closing, so it is gone even if the close throws.
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new DownloadedManifestDataSourceException(e);
        } finally {
            // Running in finally means the handle is dropped and transferEnded fires even when
            // file.close throws.
            file = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

}
