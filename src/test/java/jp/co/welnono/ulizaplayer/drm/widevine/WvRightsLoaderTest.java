package jp.co.welnono.ulizaplayer.drm.widevine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.StandIn;

/**
 * The Widevine classic rights job as the player starts it for a downloaded .wvm: MoviePlayerFragment
 * sets up the Application's WidevineController and starts WvRightsLoader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WvRightsLoaderTest.DeviceDrmManagerClient.class)
public class WvRightsLoaderTest {

    /**
     * Stands in for the device's DRM framework, which Robolectric lacks: it holds no rights and
     * keeps each request handed to the Widevine classic plug-in, whose answer only a device has.
     */
    @Implements(DrmManagerClient.class)
    public static class DeviceDrmManagerClient {
        static final List<DrmInfoRequest> REQUESTS = new CopyOnWriteArrayList<>();

        @Implementation
        protected int _checkRightsStatus(int uniqueId, String path, int action) {
            return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
        }

        @Implementation
        protected DrmInfo _acquireDrmInfo(int uniqueId, DrmInfoRequest request) {
            REQUESTS.add(request);
            return null;
        }
    }

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void localRightsRequestCarriesTheTicketFromTicketApi() throws Exception {
        DeviceDrmManagerClient.REQUESTS.clear();
        // only the device's plug-in reads the file itself
        standIn.put("movie/a.wvm", new byte[188]);
        standIn.put("ticket/vid1.txt", "TK1");
        String path = standIn.root.getAbsolutePath() + "/movie/a.wvm";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ulizaplayer://" + path + "?wvstreamid=vid1&sid=S1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MovieActivity.class.getName(), info.activityInfo.name);
        Robolectric.buildActivity(MovieActivity.class, intent).setup();

        // the rights check, then the request that acquires them
        assertTrue(Host.idleUntil(() -> DeviceDrmManagerClient.REQUESTS.size() == 2, 10000));
        assertNull(DeviceDrmManagerClient.REQUESTS.get(0).get("WVCAUserDataKey"));
        assertTrue(standIn.requests().contains("GET /api/ticket?sid=S1&videoid=vid1"));
        DrmInfoRequest request = DeviceDrmManagerClient.REQUESTS.get(1);
        assertEquals(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, request.getInfoType());
        assertEquals("video/wvm", request.getMimeType());
        assertEquals(standIn.server.url("/drm/license"), request.get("WVDRMServerKey"));
        assertEquals("localportal", request.get("WVPortalKey"));
        assertEquals(path, request.get("WVAssetURIKey"));
        assertEquals("vid1", request.get("WVStreamIDKey"));
        assertEquals("TK1", request.get("WVCAUserDataKey"));
    }
}
