/*
 * Runs HTTP requests over HttpURLConnection, driven by an HttpTraffic that carries both request
 * settings and results. execSync runs send on the caller's thread, while execAsync submits this
 * Callable to a shared cached thread pool and reports through a Listener on a Handler. send loops
 * through connect, body write and status read, retries only failed status reads up to retryMax and
 * follows 301/302/303 redirects up to MAX_REDIRECTS. It then reads headers and body and always
 * ends in finish, which disconnects, records any error, calls the success or failure hooks and,
 * for async requests, posts the callback. A server certificate taken from assets builds one static
 * SSLSocketFactory, which is reused for all later HTTPS connections.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * T only types the Listener; send and finish work on the plain HttpTraffic. An instance handles
 * one request at a time, held in mContext and mTraffic, which are cleared after send returns.
 */
public class HttpClient<T extends HttpTraffic> implements Callable<Integer> {

    private static String TAG = HttpClient.class.getSimpleName();

    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String HEAD = "HEAD";
    /** Redirects followed per request, as many as the platform's own connection follows. */
    private static final int MAX_REDIRECTS = 20;

    /**
     * Created lazily in callback and shared by all instances for main-thread delivery.
     */
    private static Handler sMainHandler;

    protected Listener<T> mListener;
    private Context mContext;
    protected HttpTraffic mTraffic;

    /**
     * createConnection rejects any method not listed here with an IOException; subclasses can
     * change the list because it is protected.
     */
    protected ArrayList<String> mAllowMethods = new ArrayList<String>(){
        {
            add(GET);
            add(POST);
            add(HEAD);
        }
    };

    /**
     * volatile because cancel is usually called from another thread while send runs on a pool
     * thread.
     */
    protected volatile boolean mIsCanceled = false;
    /**
     * When true, finish stops after the hooks and skips the listener callback.
     */
    protected boolean isSync = false;
    /**
     * Static and built once from the first certificate loaded. Later requests with a different
     * certificate path still get this first factory.
     */
    protected static SSLSocketFactory sSSLSocketFactory;

    protected static final ExecutorService sExecutor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

    /**
     * Cancel request.
     */
    public void cancel(){
        Log.enter(TAG, "cancel");
        // Once set, the flag is never cleared. send returns at the next attempt, input abandons
        // the body, and finish and the posted runnable return early, so a canceled request gets no
        // hook or onResponse call.
        mIsCanceled = true;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.enter(TAG, "finalize");
    }

    /**
     * Execute a request synchronously.
     */
    public void execSync(Context context, HttpTraffic obj){
        Log.enter(TAG, "execSync");
        mContext = context;
        mTraffic = obj;
        isSync = true;
        send(context, obj);
        mContext = null;
        mTraffic = null;
    }

    /**
     * Execute a request asynchronously.
     */
    public void execAsync(Context context, HttpTraffic obj, Listener<T> listener){
        Log.enter(TAG, "execAsync");
        mContext = context;
        mTraffic = obj;
        isSync = false;
        mListener = listener;
        // Runs call() on a pool thread; the Future is discarded, and results reach the caller only
        // through the listener.
        sExecutor.submit(this);
    }

    @Override
    public Integer call() {
        Log.enter(TAG, "call");
        send(mContext, mTraffic);
        mContext = null;
        mTraffic = null;
        // The return value carries no result; everything is written to the traffic object.
        return -1;
    }

    protected void send(final Context context, final HttpTraffic obj){
        URLConnection conn = null;
        HttpURLConnection httpConn = null;
        boolean fromFile = false;
        IOException e_retry = null;
        int statusCode = 0;

        // Only failures while reading the status code count as retries; redirects are counted apart
        int i = 0;
        int redirects = 0;
        // i counts only failed status reads, so there are at most retryMax + 1 of them. For
        // example, with retryMax=2, three IOExceptions end the loop with statusCode 0, and finish
        // receives the last exception.
        while(i <= obj.retryMax) {
            if(i > 0) {
                Log.d(TAG, "Retry count="+i);
            }
            if (httpConn != null) {
                // Closes the previous attempt's connection before a retry or a redirect opens a
                // new one.
                httpConn.disconnect();
            }
            if( isCanceled() ) return;
            try {
                conn = createConnection(obj);
                if (!(conn instanceof HttpURLConnection)) {
                    // For file URL connection
                    fromFile = true;
                    break;
                }
                httpConn = (HttpURLConnection) conn;
            } catch (IOException e) {
                // Failing to open a connection is reported at once and is never retried.
                finish(httpConn, obj, e);
                return;
            }

            if(obj.httpAuthUserName != null) {
                // Authenticator.setDefault is process-wide, so these credentials also apply to
                // other connections in the process.
                Authenticator.setDefault(obj.authenticator);
            }

            if (httpConn instanceof HttpsURLConnection) {
                setPrivateCertificate(context, (HttpsURLConnection)httpConn);
            }

            if(POST.equals(obj.method)){
                try {
                    // The body is written on every pass, so a retry or redirect of a POST sends it
                    // again; a write failure ends the request without a retry.
                    output(httpConn, obj);
                } catch (IOException e) {
                    finish(httpConn, obj, e);
                    return;
                }
            }

            try {
                statusCode = getStatusCode(httpConn);
                obj.responseContentType = httpConn.getContentType();

                if(statusCode == 200) {
                    Log.i(TAG, "HTTP statusCode=" + statusCode + " contentType=" + obj.responseContentType);
                } else {
                    Log.e(TAG, "HTTP statusCode=" + statusCode + " contentType=" + obj.responseContentType);
                }
            } catch (IOException e) {
                e_retry = e;
                ++i;
                continue;
            }

            // Any status but 301, 302 or 303 ends the loop, and so does a redirect past
            // MAX_REDIRECTS, whose status is then the answer. On a redirect only the first URL is
            // kept in originalUrl. The next pass reconnects to Location without counting an
            // attempt and, for POST, writes the body again.
            if((statusCode != 302
                    && statusCode != 301
                    && statusCode != 303) || ++redirects > MAX_REDIRECTS) {
                // read from stream
                break;
            }

            // Moved
            if(obj.originalUrl == null) {
                obj.originalUrl = obj.url;
            }
            obj.url = httpConn.getHeaderField("Location");
        }

        if (fromFile) {
            try {
                loadFromFile(conn, obj);
            } catch (IOException e) {
                finish(conn, obj, e);
                return;
            }
            finish(conn, obj, null);
            return;
        }

        //connection error
        if (statusCode == 0) {
            finish(httpConn, obj, e_retry);
            return;
        }

        obj.statusCode = statusCode;

        {
            //first read headers
            obj.responseHeaders = httpConn.getHeaderFields();
            obj.responseContentLength = httpConn.getContentLength();
            Log.i(TAG, "HTTP ContentLength=" + obj.responseContentLength);
            if (HEAD.equals(obj.method)) {
                finish(httpConn, obj, null);
                return;
            }
        }

        byte[] dataArray = null;
        try {
            // A non-200 response with no declared length (getContentLength gives -1 when unknown)
            // skips the read and leaves responseData null. For a 4xx or 5xx status with a body,
            // the platform's getInputStream throws, so the request finishes with that exception
            // while statusCode keeps the status.
            if(obj.responseContentLength <= 0 && statusCode != 200) {

            } else {
                dataArray = input(httpConn, obj);
                // input returns null only when the request was canceled mid-read.
                if (dataArray == null) {
                    finish(httpConn, obj, null);
                    return;
                }
                // Replaces the declared length with the number of bytes actually read.
                obj.responseContentLength = dataArray.length;
                obj.countOfBytesReceived = obj.responseContentLength;
            }
        } catch (IOException e) {
            finish(httpConn, obj, e);
            return;
        }

        obj.responseData = dataArray;

        finish(httpConn, obj, null);
        return;
    }

    /**
     * A null traffic object or a method missing from mAllowMethods raises an IOException with no
     * message. A non-HTTP URL is returned unconfigured, while HTTP connections get the method,
     * timeouts, disabled caching and every additionalHeaders entry.
     */
    protected URLConnection createConnection(final HttpTraffic obj) throws IOException {
        if(obj == null){
            throw new IOException();
        }

        Log.enter(TAG, "createConnection", " method="+obj.method+" url="+obj.url);

        if(!mAllowMethods.contains(obj.method)){
            throw new IOException();
        }

        URLConnection conn = new URL(obj.url).openConnection();

        if(!(conn instanceof HttpURLConnection)) {
            return conn;
        }

        ((HttpURLConnection) conn).setRequestMethod(obj.method);
        ((HttpURLConnection) conn).setConnectTimeout(obj.timeoutMilli);
        ((HttpURLConnection) conn).setReadTimeout(obj.readTimeoutMilli);

        ((HttpURLConnection) conn).setUseCaches(false);

        for (Map.Entry<String, String> entry : obj.additionalHeaders.entrySet()) {
            ((HttpURLConnection) conn).setRequestProperty(entry.getKey(), entry.getValue());
        }

        return conn;
    }

    /**
     * Reads the certificate path from mTraffic, which exec sets to the same traffic object that
     * send receives. Failing to open or parse the asset only logs, and the connection keeps its
     * default factory.
     */
    private void setPrivateCertificate(Context context, HttpsURLConnection conn) {
        if(context == null || conn == null) return;

        Log.enter(TAG, "setPrivateCertificate","certificatePath="+mTraffic.sereverCertificationPath);
        if (TextUtils.isEmpty(mTraffic.sereverCertificationPath)) return;

        InputStream inStream;

        try {
            inStream = context.getResources().getAssets().open(mTraffic.sereverCertificationPath);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        try {
            if(sSSLSocketFactory == null) {
                sSSLSocketFactory = getSSLSocketFactory(context, inStream);
            } else {
                // A factory already exists, so this asset is only closed and its certificate is
                // never loaded.
                try { inStream.close(); } catch (IOException e) {}
            }

            if (sSSLSocketFactory == null) {
                return;
            }
        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException | KeyManagementException e) {
            Log.e(TAG, "setPrivateCertificate", e);
            return;
        }
        // The factory also becomes the process-wide default, which affects HttpsURLConnections
        // opened elsewhere.
        HttpsURLConnection.setDefaultSSLSocketFactory(sSSLSocketFactory);
        conn.setSSLSocketFactory(sSSLSocketFactory);
    }

    /**
     * requestDataStr, when set, overrides requestData and is encoded with the platform charset. An
     * empty or missing body returns before setDoOutput, so no Content-Length or Content-Type is
     * sent.
     */
    private void output(final HttpURLConnection conn, final HttpTraffic obj) throws IOException {
        if(conn == null) return;

        byte[] requestData = obj.requestData;
        if(obj.requestDataStr != null){
            requestData = obj.requestDataStr.getBytes();
        }

        if(requestData == null || requestData.length == 0){
            return;
        }

        DataOutputStream dos = null;

        long size = requestData.length;

        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Length", String.valueOf(size));
        if(obj.requestContentType != null){
            conn.setRequestProperty("Content-Type", obj.requestContentType);
        }

        Log.d(TAG, "output  Content-Length="+size+" Content-Type="+obj.requestContentType);
        if(obj.requestDataStr != null) {
            Log.d(TAG, "body="+obj.requestDataStr);
        }

        try {
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(requestData);
            dos.flush();
        } finally {
            if(dos != null){
                try {
                    dos.close();
                } catch(Exception e){
                }
            }
        }
    }

    /**
     * Reads 1024 bytes at a time and updates countOfBytesReceived on each chunk, so progress is
     * visible while the read runs. Cancellation is checked after every read and returns null.
     */
    private byte[] input(final URLConnection conn, HttpTraffic obj) throws IOException {
        if(conn == null) return null;

        BufferedInputStream bis = null;

        ByteArrayOutputStream responseData = new ByteArrayOutputStream();

        try {
            byte[] buff = new byte[1024];
            bis= new BufferedInputStream(conn.getInputStream());
            while(true) {
                int size = bis.read(buff);
                if(size == -1) {
                    break;
                }
                if( isCanceled() ) return null;
                if (size > 0) {
                    responseData.write(buff, 0, size);
                    obj.countOfBytesReceived += size;
                }
            }

            Log.d(TAG, "byte size="+responseData.size());
            return responseData.toByteArray();

        } finally {
            if (bis != null) {
                try{
                    bis.close();
                }catch(Exception e){
                }
            }
        }
    }

    /**
     * Asks for the response code twice. If both tries fail and the first message contains the
     * authentication-challenge text, the result is taken as 401. Otherwise the second exception
     * propagates, and a null first message always rethrows.
     */
    public static int getStatusCode(final HttpURLConnection conn) throws IOException {
        int statusCode = 0;
        try {
            statusCode = conn.getResponseCode();
        } catch (IOException first_e) {
            try {
                statusCode = conn.getResponseCode();
            } catch (IOException second_e) {
                String message = first_e.getMessage();
                Log.d(TAG, "message=" + message);
                if(message == null) throw second_e;
                if (message.contains("Received authentication challenge is null")) {
                    statusCode = 401;
                } else {
                    throw second_e;
                }
            }
        }

        return statusCode;
    }

    /**
     * Non-HTTP responses get a status of 200 and null headers. A false return means the read was
     * canceled, and send then finishes without an error.
     */
    private boolean loadFromFile(final URLConnection conn, final HttpTraffic obj) throws IOException {
        Log.enter(TAG, "loadFromFile");
        byte[] dataArray = null;
        try {
            dataArray = input(conn, obj);
        } catch (IOException e) {
            throw e;
        }
        if (dataArray == null) return false;
        obj.statusCode = 200;
        obj.responseHeaders = null;
        obj.responseData = dataArray;
        obj.responseContentLength = dataArray.length;
        obj.countOfBytesReceived = obj.responseContentLength;
        return true;
    }

    /**
     * Disconnects before the cancel check, so a canceled request still releases its connection.
     * obj.e is set only on error, and success receives obj.statusCode, which a connect or write
     * failure leaves unset.
     */
    protected void finish(final URLConnection conn, final HttpTraffic obj, final IOException e){
        Log.enter(TAG, "finish");

        if(conn != null) {
            if(conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).disconnect();
            }
        }

        if(isCanceled()) return;

        if(e == null){
            success(obj, obj.statusCode);
        } else {
            obj.e = e;
            if(e instanceof SocketTimeoutException) {
                Log.e(TAG, "Communication Timeout: " + e.getClass() + " " +e.getMessage());
            }
            else {
                Log.e(TAG, "Communication Error: " + e.getClass() + " " +e.getMessage());
            }
            failure(obj, e);
        }

        if(isSync){
            return;
        }

        callback(obj, e);
    }

    /**
     * Empty hook for subclasses, run on the request thread before any listener callback.
     */
    protected void failure(final HttpTraffic obj, final Exception e){

    }

    protected void success(final HttpTraffic obj, final int statusCode){

    }

    /**
     * postAtFrontOfQueue runs the response ahead of messages already queued on obj.looper, or on
     * the main looper when none is set. Cancellation is checked again when the runnable runs, so a
     * cancel after posting still suppresses onResponse.
     */
    protected void callback(final HttpTraffic obj, final Exception e){
        Log.enter(TAG, "callback");
        if(mListener == null){
            Log.d(TAG, "mListener == null");
            return;
        }

        if(sMainHandler == null){
            sMainHandler = new Handler(Looper.getMainLooper());
        }

        Handler handler = null;
        if(obj.looper == null){
            handler = sMainHandler;
        } else {
            handler = new Handler(obj.looper);
        }

        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if(isCanceled()) return;
                ((Listener) mListener).onResponse(obj, obj.statusCode, e);
            }
        });
    }

    public interface Listener<T extends HttpTraffic> {
        void onResponse(T response, int statusCode, Exception e);
    }

    /**
     * A null context or stream returns a TLSSocketFactory. Otherwise the trust store holds only
     * the one certificate, so only servers whose chain reaches it pass verification.
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context, InputStream cerInputStream) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        Log.enter(TAG, "getSSLSocketFactory");
        if(context == null || cerInputStream == null) {
            return new TLSSocketFactory();
        }

        KeyStore keyStore = getEmptyKeyStore();
        loadX509Certificate(keyStore, cerInputStream);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        SSLContext context1 = null;
        context1 = SSLContext.getInstance("TLS");
        context1.init(null, tmf.getTrustManagers(), new SecureRandom());
        return context1.getSocketFactory();
    }

    public static KeyStore getEmptyKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        Log.enter(TAG, "getEmptyKeyStore");
        // BKS is the keystore type on Android; load(null) creates it empty.
        KeyStore localKeyStore = KeyStore.getInstance("BKS");
        localKeyStore.load(null);
        return localKeyStore;
    }

    public static void loadX509Certificate(KeyStore keyStore, InputStream certInputStream) throws CertificateException, KeyStoreException {
        Log.enter(TAG, "loadX509Certificate");
        X509Certificate localX509Certificate = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            localX509Certificate = (X509Certificate) cf.generateCertificate(certInputStream);
            // The subject DN string is used as the entry alias; the stream is closed in every
            // case, including a parse failure.
            keyStore.setCertificateEntry(localX509Certificate.getSubjectDN().getName(), localX509Certificate);
        } finally {
            try { certInputStream.close(); } catch(IOException e){}
        }
    }
}
