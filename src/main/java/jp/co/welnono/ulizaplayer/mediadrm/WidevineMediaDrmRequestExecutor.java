/*
 * Sends the HTTP POSTs a DRM session needs: device provisioning requests and license key requests.
 * executeKeyRequest may first fetch a ticket through acquireTicket, which writes it back into the
 * shared Params so later key requests reuse it. It then adds ticket, stream id and base64 PSSH as
 * query parameters and posts the key request body through doPost. doPost runs an HttpTraffic
 * synchronously and turns connection errors, non-200 statuses and empty bodies into
 * MediaDrmRequestFailedException. clipLicenseStatus then strips a 4-byte status prefix from the
 * license, but only when RemoteEnv enables it.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WidevineMediaDrmRequestExecutor implements DashDrmLicenseLoader.LicenseRequestExecutor {
    private static final String TAG = WidevineMediaDrmRequestExecutor.class.getSimpleName();

    /**
     * Query parameter names appended to the license server URL by executeKeyRequest.
     */
    private static final String QUERY_NAME_OTT = "optdata";
    private static final String QUERY_NAME_PSSH = "pssh";
    private static final String QUERY_NAME_STREAMID = "streamid";

    /**
     * Execute parameters
     *   QUERY_NAME_OTT:  Ticket string retrieved from Ticket server
     *   QUERY_NAME_PSSH: Pssh retrieved from MP4
     */
    public static class Params {
        /** Required Uri to request License from the license server */
        public String licenseServerUrl;

        /**
         * Sent as the optdata query parameter. When empty and needTicketAcquisition is true,
         * acquireTicket fills it before the first key request, and later requests reuse it.
         */
        public String ticket;

        /**
         * Endpoint handed to LicenseController in acquireTicket; when empty, no ticket is fetched
         * and the key request goes out without optdata.
         */
        public String ticketApi;

        /**
         * Sent as the streamid query parameter and also passed to LicenseController as the asset
         * id.
         */
        public String videoId;

        public boolean needTicketAcquisition;

        @Override
        public String toString() {
            // The ticket is masked as *** (a null ticket still prints null), so the params logging
            // in executeKeyRequest never writes the ticket value.
            return "Params{" +
                    "licenseServerUrl='" + licenseServerUrl + '\'' +
                    ", ticket='" + (ticket == null ? null : "***") + '\'' +
                    ", ticketApi='" + ticketApi + '\'' +
                    ", videoId='" + videoId + '\'' +
                    ", needTicketAcquisition=" + needTicketAcquisition +
                    '}';
        }
    }

    private final Context context;
    private final Params params;

    public WidevineMediaDrmRequestExecutor(final Context context,
                                    final Params params) {
        this.context = context;
        this.params = params;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmRequestFailedException {
        Log.enter(TAG, "executeProvisionRequest", "");
        StringBuilder stringData = new StringBuilder();

        // Returns null instead of throwing when there is no URL to provision against.
        if(request == null || TextUtils.isEmpty(request.getDefaultUrl())) {
            Log.d(TAG, "executeProvisionRequest: request is empty, or defaultUrl is empty");
            return null;
        }

        String url = request.getDefaultUrl();

        if(request.getData() != null && request.getData().length > 0) {
            // The signed request bytes are turned into a String with the platform charset and
            // appended with "&", so the default URL is expected to already carry a query string.
            // The request is then posted with no body or headers.
            url = url + "&signedRequest=" + new String(request.getData());
        }

        Log.d(TAG, "executeProvisionRequest: URL=" + url);

        return doPost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(final UUID uuid, final ExoMediaDrm.KeyRequest request, final byte[] initData) throws MediaDrmRequestFailedException {

        Log.enter(TAG, "executeKeyRequest", "params=" + params);

        // A license server URL is required; without one the key request fails before any network
        // work.
        if (params == null || TextUtils.isEmpty(params.licenseServerUrl)) {
            throw new MediaDrmRequestFailedException("Invalid params, abandon executeKeyRequest");
        }

        // A failed fetch surfaces as TicketAcquisitionFailedException, a subtype callers can catch
        // apart from license failures. A fetch that returns an empty ticket throws nothing, and
        // the request continues without optdata.
        if(TextUtils.isEmpty(params.ticket) && params.needTicketAcquisition) {
            try {
                acquireTicket();
            } catch (IOException e) {
                throw new TicketAcquisitionFailedException(e.getMessage(), e);
            }
        }

        Uri.Builder builder = Uri.parse(params.licenseServerUrl).buildUpon();

        // Set "KeyRequest message" in POST body
        final byte[] requestBody = request.getData();
        Log.d(TAG, "KeyRequest data: " + requestBody.length);

        // Set "ticket", "streamid" and "pssh" in query
        if (!TextUtils.isEmpty(params.ticket)) {
            Log.d(TAG, "Set ticket in query");
            builder.appendQueryParameter(QUERY_NAME_OTT, params.ticket);
        }

        if (!TextUtils.isEmpty(params.videoId)) {
            Log.d(TAG, "Set videoid as streamid in query: " + params.videoId);
            builder.appendQueryParameter(QUERY_NAME_STREAMID, params.videoId);
        }

        if(initData != null && initData.length > 0) {
            // Wrap raw init data in a PSSH atom when it is not one already
            byte[] checkedInitData = PsshAtomUtil.parseUuid(initData) == null ? PsshAtomUtil.buildPsshAtom(uuid, initData) : initData;
            final String pssh = Base64.encodeToString(checkedInitData, Base64.NO_WRAP);
            Log.d(TAG, "Set pssh in query: " + pssh);
            builder.appendQueryParameter(QUERY_NAME_PSSH, pssh);
        }

        Log.d(TAG, "LicenseRequest URL: " + builder);

        // Left empty, so the POST carries only the content type that doPost sets.
        HashMap<String,String> requestHeaderProperties  = new HashMap<String, String>();

        final byte[] responseBody = doPost(builder.build().toString(), requestHeaderProperties, requestBody);
        if (responseBody != null && responseBody.length != 0) {
            return clipLicenseStatus(responseBody);
        } else {
            Log.d(TAG, "LicenseRequest was successful, but no data was obtained");
            throw new MediaDrmRequestFailedException("No license response was obtained from Server");
        }

    }

    /**
     * When RemoteEnv enables custom license status, the body is a 4-byte big-endian status
     * followed by the license. For example, 00 00 00 01 plus 300 bytes returns those 300 bytes. A
     * status of 00 00 00 02 throws with licenseStatus=2. Exactly four bytes with status 1 throws
     * for missing license data.
     */
    private byte[] clipLicenseStatus(byte[] responseBody) throws MediaDrmRequestFailedException {
        Log.enter(TAG, "clipLicenseStatus", "");

        if(!RemoteEnv.enableCustomLicenseStatus()) {
            return responseBody;
        }

        if (responseBody.length < 4) {
            Log.d(TAG, "LicenseRequest was successful, but data was unexpected length: len=" + responseBody.length);
            throw new MediaDrmRequestFailedException("License response is in illegal format");
        }

        final ByteBuffer byteBuffer = ByteBuffer.wrap(responseBody);
        // getInt reads a signed int, so a status with the top bit set is logged as a negative
        // number.
        long licenseStatus = byteBuffer.getInt();

        if(licenseStatus != 1) {
            Log.d(TAG, "LicenseRequest was successful, but license status was not OK: licenseStatus=" + licenseStatus);
            throw new MediaDrmRequestFailedException("License request was failed: licenseStatus=" + licenseStatus);
        }

        // check license data
        {
            if(byteBuffer.remaining() == 0) {
                Log.d(TAG, "LicenseRequest was successful, but no License data was obtained");
                throw new MediaDrmRequestFailedException("No license data was obtained");
            }

            // take license data
            final byte[] licenseData = new byte[byteBuffer.remaining()];
            byteBuffer.get(licenseData);
            return licenseData;
        }
    }

    /**
     * Blocks the calling thread until the exchange ends. On success it returns a non-empty body;
     * every other outcome throws MediaDrmRequestFailedException.
     */
    private byte[] doPost(String url, HashMap<String,String> headers, byte[] body) throws MediaDrmRequestFailedException {
        HttpTraffic traffic = new HttpTraffic(context);
        traffic.url = url;
        traffic.method = HttpClient.POST;
        traffic.requestData = body;
        // The content type is text/plain for both provisioning and key requests, whatever the body
        // holds.
        traffic.requestContentType = "text/plain; charset=UTF-8";
        if(headers != null) {
            traffic.additionalHeaders.putAll(headers);
        }
        traffic.sendRequestSync();

        if(traffic.e != null) {
            Log.d(TAG, "Exception caught while connecting", traffic.e);
            throw new MediaDrmRequestFailedException("Exception caught while connecting", traffic.e);
        }

        int statusCode = traffic.statusCode;
        if (statusCode != 200) {

            if( statusCode == 401 ) {
                // A 401 carries HttpUnauthorizedException as its cause, so callers can spot an
                // authentication failure by its cause rather than by parsing the message.
                throw new MediaDrmRequestFailedException("License request was failed, statusCode=" + statusCode, new HttpUnauthorizedException());
            } else {
                throw new MediaDrmRequestFailedException("License request was failed, statusCode=" + statusCode);
            }
        } else {
            Log.d(TAG, "doPost: request was successful");
            WebApiHelper.dumpHttpResponseHeaders(TAG, traffic.responseHeaders);
        }

        byte[] responseData = traffic.getResponseData();
        if(responseData == null || responseData.length == 0) {
            throw new MediaDrmRequestFailedException("No license response was obtained from Server");
        } else {
            Log.d(TAG, "doPost: Response data length=" + responseData.length);
        }

        return responseData;
    }

    /**
     * Runs LicenseController synchronously. Only a non-empty result is stored in params.ticket,
     * which is shared with executeKeyRequest and makes later key requests skip this step.
     */
    private void acquireTicket() throws IOException {
        Log.enter(TAG, "acquireTicket", "");
        String ticketApi = params.ticketApi;
        String assetId = params.videoId;

        if (TextUtils.isEmpty(ticketApi)) {
            Log.d(TAG, "acquireTicket: No ticketApi was specified");
            return;
        }

        Log.d(TAG, "acquireTicket: param{ticketApi="+ticketApi+", videoId="+assetId+"}");

        LicenseController controller = new LicenseController(context, ticketApi, assetId);
        controller.sendRequestSync();
        String ticketStr = controller.ticket;

        if(controller.e != null) {
            // The controller's error is rethrown as IOException, which executeKeyRequest wraps
            // into TicketAcquisitionFailedException.
            throw (IOException)controller.e;
        } else {
            if (TextUtils.isEmpty(ticketStr)) {
                Log.d(TAG, "acquireTicket: Ticket request failed");
            } else {
                Log.d(TAG, "acquireTicket: acquire Ticket successfully");
                params.ticket = ticketStr;
            }
        }
    }

    private byte[] getResponseData(HttpURLConnection conn) throws IOException {
        InputStream is = null;
        byte[] responseData = null;
        try {
            is = conn.getInputStream();
            final ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] buf = new byte[10240];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            responseData = os.toByteArray();
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return responseData;
    }

    /**
     * Subclassing MediaDrmRequestFailedException keeps ticket failures inside the executor's
     * contract while still letting callers tell them apart.
     */
    public static class TicketAcquisitionFailedException extends MediaDrmRequestFailedException {
        public TicketAcquisitionFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
