/*
 * Builds a license URL that carries the session id and video id as query parameters. Once
 * HttpTraffic has run the request, the response body is stored as ticket.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.content.Context;
import android.net.Uri;

import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.utility.Log;

public class LicenseController extends HttpTraffic {
    private static final String TAG = LicenseController.class.getSimpleName();
    public String ticket;
    private Uri.Builder builder;

    public LicenseController(Context context, String licenseUrl, String videoId) {
        super(context);
        Log.enter(TAG, "LicenseController");
        builder = Uri.parse(licenseUrl).buildUpon();
        builder.appendQueryParameter("sid", SessionIdManager.getSessionId(context));
        builder.appendQueryParameter("videoid", videoId);
    }

    @Override
    protected String getUrl() {
        return builder.toString();
    }

    @Override
    protected void analyzeResponse(Context context) {
        Log.enter(TAG, "analyzeResponse");
        // An earlier error is kept. A 401 becomes HttpUnauthorizedException, and any other non-200
        // status leaves ticket unchanged without setting an error.
        if (e != null) {
            return;
        }

        if (statusCode == 401) {
            e = new HttpUnauthorizedException();
            return;
        }

        if (statusCode != 200) {
            return;
        }

        ticket = getStringFromResponse();
    }
}
