/*
 * Plays a .wvm file through MovieActivity's launch URI with DrmManagerClient shadowed, so that
 * each acquireRights request is recorded and answered with a settable code. The tests check the
 * rights request built from the ticket API's answer and the alert shown when the plug-in later
 * reports an error event. They also check the alert for a failed ticket request, that the loader
 * thread ends when the player is destroyed, and the alert when acquireRights itself returns an
 * error. The shadow's list and answer are static and shared, so the first test clears the list and
 * the second restores the answer in a finally block.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.drm.DrmErrorEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;

/**
 * A launch URI of a downloaded .wvm file: WvRightsLoader takes its ticket from WvTicketURL
 * and asks WidevineController for rights.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WvmRightsFromStartTest.DevicePlugIn.class)
public class WvmRightsFromStartTest {
    /**
     * Stands in for the device's Widevine classic plug-in, which Robolectric lacks: no rights are
     * installed yet, and it takes every rights request (its answer comes later as an event).
     */
    @Implements(DrmManagerClient.class)
    public static class DevicePlugIn {
        /**
         * Every rights request the app has made, in order, kept static so that the test can read
         * it without reaching the shadow instance.
         */
        static final List<DrmInfoRequest> requests = new ArrayList<>();
        static int answer = DrmManagerClient.ERROR_NONE;

        @Implementation
        protected int checkRightsStatus(String path, int action) {
            // Reporting no rights for any path leads the app on to acquireRights, where the
            // requests are recorded.
            return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
        }

        @Implementation
        protected int acquireRights(DrmInfoRequest request) {
            requests.add(request);
            // This is ERROR_NONE unless a test changes it, and the second test sets ERROR_UNKNOWN
            // to make the request fail at once.
            return answer;
        }
    }

    @Rule public StandIn standIn = new StandIn();

    private ActivityController<MovieActivity> play(String file) throws Exception {
        Uri uri = Uri.parse("ulizaplayer://" + standIn.root.getAbsolutePath() + file + "?wvstreamid=vid1&sid=S1");
        return Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
    }

    private static long loaderThreads() {
        // Counts the live threads named WvRightsLoader, so that a test can compare the count
        // before and after closing a player.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("WvRightsLoader")).count();
    }

    @Test
    public void ticketFromTheTicketApiGoesToThePlugInWhoseRefusalFailsPlayback() throws Exception {
        DevicePlugIn.requests.clear();
        standIn.put("movie/a.wvm", "wvm");
        standIn.put("ticket/vid1.txt", "TK1");
        Activity player = play("/movie/a.wvm").get();
        // The request is made on the loader's own thread, so the test polls for up to 10 s until
        // it arrives.
        assertTrue(Host.idleUntil(() -> !DevicePlugIn.requests.isEmpty(), 10000));
        // The ticket API call carries sid and videoid taken from the launch URI's sid and
        // wvstreamid.
        assertTrue(standIn.requests().contains("GET /api/ticket?sid=S1&videoid=vid1"));
        DrmInfoRequest request = DevicePlugIn.requests.get(0);
        assertEquals("video/wvm", request.getMimeType());
        assertEquals(standIn.server.url("/drm/license"), request.get("WVDRMServerKey"));
        assertEquals("localportal", request.get("WVPortalKey"));
        assertEquals(standIn.root.getAbsolutePath() + "/movie/a.wvm", request.get("WVAssetURIKey"));
        assertEquals("vid1", request.get("WVStreamIDKey"));
        // The ticket body served for vid1, TK1, reaches the plug-in as the CA user data.
        assertEquals("TK1", request.get("WVCAUserDataKey"));
        assertNotNull(request.get("FileDescriptorKey"));

        // the plug-in reports that the licence server refused the rights
        DrmManagerClient client = ReflectionHelpers.getField(
                ((WidevineApplication) player.getApplication()).initialize(), "mDrmManager");
        DrmManagerClient.OnErrorListener plugIn = ReflectionHelpers.getField(client, "mOnErrorListener");
        plugIn.onError(client, new DrmErrorEvent(0, DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED, "rights refused"));
        assertTrue(Host.showsAlert(player, "Error 12002 (2001)"));

        // a 401 from the ticket API is a ticket error, and nothing goes to the plug-in
        standIn.put("movie/b.wvm", "wvm");
        standIn.status("/api/ticket", 401);
        player = play("/movie/b.wvm").get();
        assertTrue(Host.showsAlert(player, "Error 12001 (2)"));
        // The count stays at 1, holding only the a.wvm request, because the 401 stops b.wvm before
        // any rights request is made.
        assertEquals(1, DevicePlugIn.requests.size());
    }

    @Test
    public void aTicketOrRightsRequestThatFailsShowsItsError() throws Exception {
        // the ticket API has no ticket for this video (404)
        standIn.put("movie/c.wvm", "wvm");
        // The count is taken before this player starts, so its loader is left out, while threads
        // left from earlier tests are counted on both sides.
        long threadsBefore = loaderThreads();
        ActivityController<MovieActivity> controller = play("/movie/c.wvm");
        Activity player = controller.get();
        assertTrue(Host.showsAlert(player, "Error 12001 (2)"));
        // An error beacon must also reach the server, and the test polls for it for up to 10 s.
        assertTrue(Host.idleUntil(() -> standIn.beacons().stream()
                .anyMatch(u -> "error".equals(u.getQueryParameter("event"))), 10000));
        // closing the player ends its loader's thread
        controller.pause().stop().destroy();
        // Destroying the activity must end this loader's thread, so the count returns to its
        // earlier value within 5 s.
        assertTrue(Host.idleUntil(() -> loaderThreads() == threadsBefore, 5000));

        // a streaming .wvm whose rights request the DRM framework refuses
        DevicePlugIn.answer = DrmManagerClient.ERROR_UNKNOWN;
        try {
            // PlayerHost.launchUri turns the server URL into a launch URI, and the stream id and
            // sid are added as its query.
            Uri uri = Uri.parse(PlayerHost.launchUri(standIn.server.url("/v/s.wvm")) + "?wvstreamid=vid1&sid=S1");
            player = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
            assertTrue(Host.showsAlert(player, "Error 12002 (0)"));
        } finally {
            // Restoring ERROR_NONE in the finally block keeps the static answer from reaching
            // later tests, even when an assertion fails.
            DevicePlugIn.answer = DrmManagerClient.ERROR_NONE;
        }
    }
}
