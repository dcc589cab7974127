package jp.co.welnono.ulizaplayer.media.exoplayer.source.download;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSchemeDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.download.DownloadVersion;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * A composite {@link DataSource} for downloaded content. This HlsDataSource supports downloaded
 * scheme "asset", "content", "file", "http", "https", "rawResource", "rtmp" and "data".
 */
public final class DownloadedHlsDataSource implements DataSource {
    /**
     * {@link DataSource} implementation to play Encripted HLS content.
     */

    // HLS URI
    private Uri uri;
    // Decryption key
	private byte[] mKeyToEncryptKey;
    // Decryption iv
	private byte[] mIvToEncryptKey;

	/**
	 * When non-null, read() takes bytes from here instead of from dataSource. open() sets it for
	 * key requests, and close() closes and clears it.
	 */
	InputStream is = null;

    /**
     * The scheme part of an asset URI.
     */
    private static final String SCHEME_ASSET = "asset";

    private static final String TAG = DownloadedHlsDataSource.class.getSimpleName();

    /**
     * The scheme part of a content URI.
     */
    private static final String SCHEME_CONTENT = "content";

    /**
     * The scheme part of a raw resource URI.
     */
    private static final String SCHEME_RAW = "rawresource";

    /**
     * The scheme part of an RTMP URI.
     */
    private static final String SCHEME_RTMP = "rtmp";

    private final Context context;
    private final List<TransferListener> transferListeners;
    private final DataSource baseDataSource;

    private DataSource fileDataSource;
    private DataSource assetDataSource;
    private DataSource contentDataSource;
    private DataSource rtmpDataSource;
    private DataSource dataSchemeDataSource;
    private DataSource rawResourceDataSource;

    private DataSource dataSource;

    /**
     * @param context           A context.
     * @param baseDataSource    A {@link DataSource} to use for URIs with non-null schemes.
     * @param uri			    HLS url
     * @param keyToEncryptKey   Decryption key
     * @param ivToEncryptKey    Decryption iv
     */
    public DownloadedHlsDataSource(Context context, DataSource baseDataSource, Uri uri,
            byte[] keyToEncryptKey, byte[] ivToEncryptKey) {
        this.context = context.getApplicationContext();
        this.baseDataSource = Assertions.checkNotNull(baseDataSource);
        this.uri = uri;
        this.transferListeners = new ArrayList<>();
        this.mKeyToEncryptKey = keyToEncryptKey;
        this.mIvToEncryptKey = ivToEncryptKey;
    }

    /**
     * @param context             A context.
     * @param userAgent           The User-Agent string that should be used.
     * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP to HTTPS and vice
     *                            versa) are enabled when fetching remote data.
     * @param uri			      HLS url
     * @param keyToEncryptKey     Decryption key
     * @param ivToEncryptKey      Decryption iv
     */
    public DownloadedHlsDataSource(Context context, String userAgent,
            boolean allowCrossProtocolRedirects, Uri uri, byte[] keyToEncryptKey, byte[] ivToEncryptKey) {
        // Both the connect and read timeouts default to 8000 ms.
        this(context, userAgent, 8000, 8000,
                allowCrossProtocolRedirects, uri, keyToEncryptKey, ivToEncryptKey);
    }

    /**
     * @param context               A context.
     * @param userAgent             The User-Agent string that should be used.
     * @param connectTimeoutMillis  The connection timeout that should be used when requesting remote
     *                              data, in milliseconds. A timeout of zero is interpreted as an infinite timeout.
     * @param readTimeoutMillis     The read timeout that should be used when requesting remote data,
     *                              in milliseconds. A timeout of zero is interpreted as an infinite timeout.
     * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP to HTTPS and vice
     *                            versa) are enabled when fetching remote data.
     * @param uri			      HLS url
     * @param keyToEncryptKey     Decryption key
     * @param ivToEncryptKey      Decryption iv
     */
    public DownloadedHlsDataSource(Context context, String userAgent, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects, Uri uri, byte[] keyToEncryptKey, byte[] ivToEncryptKey) {
        this(context, new DefaultHttpDataSource(userAgent, connectTimeoutMillis,
                readTimeoutMillis, allowCrossProtocolRedirects, null), uri, keyToEncryptKey, ivToEncryptKey);
    }

    /**
     * @param context           A context.
     * @param listener          An optional listener.
     * @param userAgent         The User-Agent string that should be used.
     * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP to HTTPS and vice
     *                            versa) are enabled when fetching remote data.
     * @param uri			    HLS url
     * @param keyToEncryptKey   Decryption key
     * @param ivToEncryptKey    Decryption iv
     * @deprecated Use {@link #DownloadedHlsDataSource(Context, String, boolean, Uri, byte[], byte[])} and
     *     {@link #addTransferListener(TransferListener)}.
     */
    @Deprecated
    public DownloadedHlsDataSource(Context context, TransferListener listener, String userAgent,
            boolean allowCrossProtocolRedirects, Uri uri, byte[] keyToEncryptKey, byte[] ivToEncryptKey) {
        this(context, listener, userAgent, 8000,
                8000, allowCrossProtocolRedirects, uri, keyToEncryptKey, ivToEncryptKey);
    }

    /**
     * @param context                   A context.
     * @param listener                  An optional listener.
     * @param userAgent                 The User-Agent string that should be used.
     * @param connectTimeoutMillis      The connection timeout that should be used when requesting remote
     *                                  data, in milliseconds. A timeout of zero is interpreted as an infinite timeout.
     * @param readTimeoutMillis         The read timeout that should be used when requesting remote data,
     *                                  in milliseconds. A timeout of zero is interpreted as an infinite timeout.
     * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP to HTTPS and vice
     *                            versa) are enabled when fetching remote data.
     * @param uri			            HLS url
     * @param keyToEncryptKey           Decryption key
     * @param ivToEncryptKey            Decryption iv
     * @deprecated Use {@link #DownloadedHlsDataSource(Context, String, int, int, boolean, Uri, byte[], byte[])} and
     *     {@link #addTransferListener(TransferListener)}.
     */
    @Deprecated
    public DownloadedHlsDataSource(Context context, TransferListener listener, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects,
            Uri uri, byte[] keyToEncryptKey, byte[] ivToEncryptKey) {
        this(context, listener, new DefaultHttpDataSource(userAgent,
                connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, null), uri, keyToEncryptKey, ivToEncryptKey);
        if (listener != null) {
            baseDataSource.addTransferListener(listener);
        }
    }

    /**
     * @param context           A context.
     * @param listener          An optional listener.
     * @param baseDataSource    A {@link DataSource} to use for URIs with non-null schemes.
     * @param uri			    HLS url
     * @param keyToEncryptKey   Decryption key
     * @param ivToEncryptKey       Decryption iv
     */
    @Deprecated
    public DownloadedHlsDataSource(Context context, TransferListener listener, DataSource baseDataSource, Uri uri, byte[] keyToEncryptKey, byte[] ivToEncryptKey) {
        // This listener goes only into the list, not onto baseDataSource. Per-scheme sources
        // receive it when they are first created.
        this(context, baseDataSource, uri, keyToEncryptKey, ivToEncryptKey);
        if (listener != null) {
            transferListeners.add(listener);
        }
    }

    /**
     * Goes to the base source and to every per-scheme source already created. It is also recorded
     * so that sources created later get it.
     */
    @Override public void addTransferListener(TransferListener transferListener) {
        baseDataSource.addTransferListener(transferListener);
        transferListeners.add(transferListener);
        maybeAddListenerToDataSource(fileDataSource, transferListener);
        maybeAddListenerToDataSource(assetDataSource, transferListener);
        maybeAddListenerToDataSource(contentDataSource, transferListener);
        maybeAddListenerToDataSource(rtmpDataSource, transferListener);
        maybeAddListenerToDataSource(dataSchemeDataSource, transferListener);
        maybeAddListenerToDataSource(rawResourceDataSource, transferListener);
    }

    /**
     * Only works when both the key and iv were given. Otherwise nothing is opened and 0 is
     * returned. A null dataSpec also returns 0.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {

        if (null == dataSpec) {
            Log.d(TAG, "dataSpec is not available");
            return 0;
        }

        // Encripted HLS Playing Preparation for download contents.
        if (mKeyToEncryptKey != null && mIvToEncryptKey != null) {

            if (dataSpec.uri.getLastPathSegment().endsWith("m3u8") || dataSpec.uri.getLastPathSegment().endsWith("ts")) {
                Log.d(TAG, "LastPathSegment=" + dataSpec.uri.getLastPathSegment());
                // path is uri up to and including its last '/'.
                String path = uri.toString().substring(0, uri.toString().lastIndexOf("/")) + "/";
                String contentFile = dataSpec.uri.getLastPathSegment();
                dataSpec = new DataSpec(Uri.parse(path + contentFile), dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
            } else {

                // ファイル名(ハッシュ値)を取得する
                String path = uri.toString().substring(0, uri.toString().lastIndexOf("/")) + "/";
                // Any other request is treated as a key request, stored under a hashed file name.
                // What is hashed depends on the download version: the full URI for version 2, and
                // only the last segment for versions 3 and below 2. Above version 3, keyFileName
                // stays null.
                String keyFileName = null;
                int version = DownloadVersion.getDownloadVersion(uri.getPath(), MediaType.MediaContentType.HLS);
                if (version == 3) {
                    keyFileName = Util.generateHashString(dataSpec.uri.getLastPathSegment());
                    Log.d(TAG, "version="+version+" hash : " + dataSpec.uri.getLastPathSegment() + " ->:" + keyFileName);
                } else if (version == 2) {
                    keyFileName = Util.generateHashString(dataSpec.uri.toString());
                    Log.d(TAG, "version="+version+" hash : " + dataSpec.uri.toString() + " ->:" + keyFileName);
                } else if (version <= 1) {
                    keyFileName = Util.generateHashString(dataSpec.uri.getLastPathSegment());
                    Log.d(TAG, "version="+version+" hash : " + dataSpec.uri.getLastPathSegment() + " ->:" + keyFileName);
                } else if (version > 3) {
                    Log.d(TAG, "DL version value is illegal. version="+version);
                }
                // キーを読み込み
                byte[] encryptedKey = loadKeyData(path, keyFileName);
                if (encryptedKey == null) {
                    throw new IOException("key file is not available");
                }

                // キーを複合化する
                byte[] rawKey = EncryptionUtil.decryptAES(this.mKeyToEncryptKey, this.mIvToEncryptKey, encryptedKey);

                is = new ByteArrayInputStream(rawKey);
                dataSpec = new DataSpec(Uri.parse(path + keyFileName), dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
            }

            // open must not be called again before close, which clears dataSource.
            Assertions.checkState(dataSource == null);
            String scheme = dataSpec.uri.getScheme();
            // URIs with no scheme or the "file" scheme are local files. Paths under
            // /android_asset/ go to the asset source instead.
            if (com.google.android.exoplayer2.util.Util.isLocalFileUri(dataSpec.uri)) {
                String uriPath = dataSpec.uri.getPath();
                if (uriPath != null && uriPath.startsWith("/android_asset/")) {
                    dataSource = getAssetDataSource();
                } else {
                    dataSource = getFileDataSource();
                }
            } else if (SCHEME_ASSET.equals(scheme)) {
                dataSource = getAssetDataSource();
            } else if (SCHEME_CONTENT.equals(scheme)) {
                dataSource = getContentDataSource();
            } else if (SCHEME_RTMP.equals(scheme)) {
                dataSource = getRtmpDataSource();
            } else if (DataSchemeDataSource.SCHEME_DATA.equals(scheme)) {
                dataSource = getDataSchemeDataSource();
            } else if (SCHEME_RAW.equals(scheme)) {
                dataSource = getRawResourceDataSource();
            } else {
                // All remaining schemes, such as http and https, use the base source.
                dataSource = baseDataSource;
            }
            // Open the source and return.
            return dataSource.open(dataSpec);
        }
        return 0;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Key requests are served from memory. Everything else is read from the source chosen in
        // open.
        return (is == null) ?
                Assertions.checkNotNull(dataSource).read(buffer, offset, readLength) :
                is.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Returns an empty map while nothing is open.
        return dataSource == null ? Collections.emptyMap() : dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // The finally blocks clear the fields even if closing throws, so the next open's state
        // check still passes.
        try {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } finally {
                    dataSource = null;
                }
            }
        } finally {
            if (is != null ) {
                try {
                    is.close();
                }finally {
                    is = null;
                }
            }
        }

    }

    /**
     * Per-scheme sources are created lazily and then reused. They receive all listeners added so
     * far.
     */
    private DataSource getFileDataSource() {
        if (fileDataSource == null) {
            fileDataSource = new FileDataSource();
            addListenersToDataSource(fileDataSource);
        }
        return fileDataSource;
    }

    private DataSource getAssetDataSource() {
        if (assetDataSource == null) {
            assetDataSource = new AssetDataSource(context);
            addListenersToDataSource(assetDataSource);
        }
        return assetDataSource;
    }

    private DataSource getContentDataSource() {
        if (contentDataSource == null) {
            contentDataSource = new ContentDataSource(context);
            addListenersToDataSource(contentDataSource);
        }
        return contentDataSource;
    }

    /**
     * The RTMP extension is loaded by reflection. If the class is absent, the base source is used
     * and cached, so the lookup is not repeated. Any other instantiation failure is rethrown as a
     * RuntimeException.
     */
    private DataSource getRtmpDataSource() {
        if (rtmpDataSource == null) {
            try {
                Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.rtmp.RtmpDataSource");
                rtmpDataSource = (DataSource) clazz.getConstructor().newInstance();
                addListenersToDataSource(rtmpDataSource);
            } catch (ClassNotFoundException e) {
                // RTMP サポートが組み込まれていないので RTMP を利用できません。
                Log.w(TAG, "Attempting to play RTMP stream without depending on the RTMP extension");
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating RTMP extension", e);
            }
            if (rtmpDataSource == null) {
                rtmpDataSource = baseDataSource;
            }
        }
        return rtmpDataSource;
    }

    private DataSource getDataSchemeDataSource() {
        if (dataSchemeDataSource == null) {
            dataSchemeDataSource = new DataSchemeDataSource();
            addListenersToDataSource(dataSchemeDataSource);
        }
        return dataSchemeDataSource;
    }

    private DataSource getRawResourceDataSource() {
        if (rawResourceDataSource == null) {
            rawResourceDataSource = new RawResourceDataSource(context);
            addListenersToDataSource(rawResourceDataSource);
        }
        return rawResourceDataSource;
    }

    private void addListenersToDataSource(DataSource dataSource) {
        for (int i = 0; i < transferListeners.size(); i++) {
            dataSource.addTransferListener(transferListeners.get(i));
        }
    }

    private void maybeAddListenerToDataSource(DataSource dataSource, TransferListener listener) {
        if (dataSource != null) {
            dataSource.addTransferListener(listener);
        }
    }

    /**
     * Reads the whole key file into memory and returns null if the file is missing or reading
     * fails. It reads through the is field, which open then replaces with the decrypted bytes.
     */
    private byte[] loadKeyData(String directory, String keyDataName) {

        File dstFile = new File(new File(directory), keyDataName);

        if (!dstFile.exists()) {
            Log.d(TAG, "key file is not available");
            return null;
        }

        // The file is copied in 1024-byte chunks until read returns -1.
        byte[] buf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            is = new FileInputStream(dstFile);
            for (;;) {
                int read = is.read(buf);
                if (read == -1) {
                    break;
                }
                baos.write(buf, 0, read);
            }
        } catch (Exception restoreError) {
            Log.d(TAG, "key file is not available");
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
                is = null;
            }
        }

        return baos.toByteArray();
    }
}
