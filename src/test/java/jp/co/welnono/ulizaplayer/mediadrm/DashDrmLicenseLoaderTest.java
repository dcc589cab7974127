/*
 * Launches the player activity through PlayerHost with DASH manifests and checks the licence and
 * ticket requests logged by the StandIn server, along with the alert each refusal brings up. A
 * Robolectric shadow of MediaDrm opens a session and returns the init data as the key request, so
 * the licence request is built from the manifest's PSSH. The first test covers a streaming launch
 * carrying a ticket, with and without a clear audio set. The second checks that a manifest without
 * protection requests neither a licence nor a ticket. The third covers a local file whose ticket
 * comes from the ticket2 API, and that API's refusal.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaDrm;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.StandIn;

/**
 * The DASH licence job as the player starts it from a launch URI: MoviePlayerFragment builds the
 * loader and its request executor, the stand-in serves the manifest and the ticket and refuses
 * every licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DashDrmLicenseLoaderTest.DeviceMediaDrm.class)
public class DashDrmLicenseLoaderTest {
    /** The Widevine PSSH box in mediadrm/protected.mpd. */
    private static final String PSSH =
            "AAAAOHBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAABgSEFoeC3w9n04hqLbE0uDxmjciBHZpZDE=";

    /**
     * Stands in for the device's Widevine CDM, which Robolectric lacks: it opens a session and
     * makes the key request from the init data it is given.
     */
    @Implements(MediaDrm.class)
    public static class DeviceMediaDrm {
        /**
         * Every session gets the same one-byte id, which is enough for a single licence request.
         */
        @Implementation
        protected byte[] openSessionNative(int securityLevel) {
            return new byte[] {1};
        }

        /**
         * Passes the init data through unchanged as the request body and leaves the default URL
         * empty.
         */
        @Implementation
        protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType,
                int keyType, HashMap<String, String> optionalParameters) {
            // KeyRequest cannot be built through a public constructor, so it is made and filled by
            // reflection.
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            ReflectionHelpers.setField(request, "mData", init);
            ReflectionHelpers.setField(request, "mDefaultUrl", "");
            return request;
        }
    }

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Closes the activities launched by the test, so none carries over into the next test.
     */
    @After
    public void tearDown() throws Exception {
        PlayerHost.closeAll();
    }

    /**
     * PSSH is URL-encoded because its base64 text holds characters that are reserved in a query.
     */
    private static String licenceRequest(String ticket) {
        return "POST /drm/license2?optdata=" + ticket + "&streamid=vid1&pssh=" + Uri.encode(PSSH);
    }

    /** The licence request line of the stand-in's log, without its body, or "". */
    private String licenceRequest() {
        // indexOf(' ', 5) skips the space after "POST", so the substring stops at the space after
        // the path and query.
        return standIn.requests().stream().filter(r -> r.startsWith("POST /drm/license2"))
                .map(r -> r.substring(0, r.indexOf(' ', 5))).findFirst().orElse("");
    }

    @Test
    public void streamingLicenceRequestCarriesTicketStreamIdAndPsshAndItsRefusalFailsPlayback()
            throws Exception {
        String url = standIn.copy("mediadrm/protected.mpd", "dash/protected.mpd");
        Activity activity = PlayerHost.launch(PlayerHost.launchUri(url) + "?wvstreamid=vid1&ticket=T0").get();

        assertTrue(Host.showsAlert(activity, "Error 12002 (40003)\nLicense request was failed, statusCode=403"));
        // The licence request carries the launch ticket as optdata and the wvstreamid value as
        // streamid.
        assertEquals(licenceRequest("T0"), licenceRequest());

        // a clear audio set after the protected video set: the licence is still requested
        String mpd = new String(Files.readAllBytes(new File(standIn.root, "dash/protected.mpd").toPath()), StandardCharsets.UTF_8);
        // The audio set is spliced in before the Period's closing tag; the replace only matches
        // that exact indentation, and if it does not match the manifest stays unchanged.
        String withAudio = standIn.put("dash/audio.mpd", mpd.replace("  </Period>",
                "    <AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\">\n"
                + "      <Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"><BaseURL>a1.mp4</BaseURL></Representation>\n"
                + "    </AdaptationSet>\n  </Period>"));
        activity = PlayerHost.launch(PlayerHost.launchUri(withAudio) + "?wvstreamid=vid1&ticket=T1").get();
        assertTrue(Host.showsAlert(activity, "Error 12002 (40003)\nLicense request was failed, statusCode=403"));
        // The trailing space keeps a longer ticket such as T10 from matching T1.
        assertTrue(standIn.requests().stream().anyMatch(r -> r.startsWith(licenceRequest("T1") + " ")));
    }

    @Test
    public void manifestWithoutProtectionPlaysWithoutLicence() throws Exception {
        String url = standIn.copy("mediadrm/clear.mpd", "dash/clear.mpd");
        Activity activity = PlayerHost.launch(PlayerHost.launchUri(url) + "?wvstreamid=vid1&ticket=T0").get();

        // after the manifest, the player goes on to prepare playback, which first checks the URL
        assertTrue(Host.idleUntil(() -> {
            List<String> requests = standIn.requests();
            int manifest = requests.indexOf("GET /dash/clear.mpd?wvstreamid=vid1&ticket=T0");
            return manifest >= 0 && requests.lastIndexOf("HEAD /dash/clear.mpd?wvstreamid=vid1&ticket=T0") > manifest;
        }, 10000));
        assertFalse(Host.describe(activity).contains("Error"));
        assertFalse(standIn.requests().toString().contains("/drm/"));
        assertFalse(standIn.requests().toString().contains("/api/ticket"));
    }

    @Test
    public void localMediaTakesTicketFromTicketApi2AndItsRefusalIsATicketError() throws Exception {
        standIn.copy("mediadrm/protected.mpd", "movie/protected.mpd");
        // The ticket2 API serves this file's text as the ticket for vid1.
        standIn.put("ticket2/vid1.txt", "TK2");
        // A ulizaplayer URI with an absolute file path names local media; sid takes the place of a
        // ticket.
        String uri = "ulizaplayer://" + standIn.root.getAbsolutePath() + "/movie/protected.mpd?wvstreamid=vid1&sid=S1";

        Activity activity = PlayerHost.launch(uri).get();
        assertTrue(Host.showsAlert(activity, "Error 12002 (40003)\nLicense request was failed, statusCode=403"));
        assertTrue(standIn.requests().contains("GET /api/ticket2?sid=S1&videoid=vid1"));
        // The ticket from ticket2 is sent as the licence request's optdata.
        assertEquals(licenceRequest("TK2"), licenceRequest());

        // From here on, the ticket2 API answers with 401.
        standIn.status("/api/ticket2", 401);
        activity = PlayerHost.launch(uri).get();
        assertTrue(Host.showsAlert(activity, "Error 12001 (2)\nHTTP StatusCode=401"));
        // The count stays at the first launch's one request, so the second launch never asked for
        // a licence.
        assertEquals(1, standIn.requests().stream().filter(r -> r.startsWith("POST /drm/license2")).count());
    }
}
