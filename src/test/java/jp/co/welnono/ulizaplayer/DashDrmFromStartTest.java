package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * DRM from the start, as far as Robolectric goes: a .mpd launch URI whose manifest carries a
 * Widevine PSSH reaches DashDrmLicenseLoader, and Robolectric's MediaDrm (no CDM) ends it before
 * any licence request.
 */
@RunWith(RobolectricTestRunner.class)
public class DashDrmFromStartTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void protectedManifestWithoutACdmFailsPlayback() throws Exception {
        String url = standIn.copy("drm/widevine.mpd", "dash/a.mpd");
        Activity player = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(url.replace("http:", "ulizaplayer:") + "?wvstreamid=vid1&ticket=T0"))).setup().get();
        assertTrue(Host.showsAlert(player, "Error 12002 (40003)"));
        assertTrue(standIn.requests().contains("GET /dash/a.mpd?wvstreamid=vid1&ticket=T0"));
        assertFalse(standIn.requests().toString().contains("/drm/license"));
    }
}
