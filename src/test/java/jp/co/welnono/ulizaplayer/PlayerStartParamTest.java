/*
 * Builds PlayerStartParam from parsed launch URIs and checks how the scheme, host, path suffix and
 * query decide the mode, media type, asset path and title.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welnono.ulizaplayer.PlayerStartParam.MediaType;
import jp.co.welnono.ulizaplayer.PlayerStartParam.Mode;

/** How a launch URI becomes the player's mode, media type and asset URL (raw/application: no SSL). */
@RunWith(RobolectricTestRunner.class)
public class PlayerStartParamTest {

    private static PlayerStartParam param(String uri) {
        return new PlayerStartParam(Uri.parse(uri));
    }

    @Test
    public void streamingUriPlaysOverHttpWithItsWholeQuery() {
        // The ulizaplayer scheme turns into http, the whole query is kept, and the #frag fragment
        // is dropped.
        PlayerStartParam p = param("ulizaplayer://localhost:18080/v/a.m3u8?title=T&sid=S#frag");
        assertEquals(Mode.STREAMING, p.getMode());
        assertEquals(MediaType.HLS, p.getMediaType());
        assertEquals("http://localhost:18080/v/a.m3u8?title=T&sid=S", p.getAssetPath());
        assertEquals("T", p.getTitle());
    }

    @Test
    public void protocolAndVideoQueryReplaceSchemeAndQuery() {
        // videoquery is decoded (k%3D1 becomes k=1) and replaces the whole query, so protocol and
        // videoquery no longer appear in the result.
        assertEquals("https://h/v/a.mp4?k=1",
                param("ulizaplayer://h/v/a.mp4?protocol=https&videoquery=k%3D1").getAssetPath());
        // only an exact lower-case http or https is honoured
        assertEquals("http://h/v/a.mp4?protocol=HTTPS",
                param("ulizaplayer://h/v/a.mp4?protocol=HTTPS").getAssetPath());
    }

    @Test
    public void modeFollowsSchemeHostModeAndSuffix() {
        assertEquals(Mode.DOWNLOAD, param("ulizaplayer://h/a.mp4?mode=Download&wvstreamid=v1").getMode());
        // The .JSON suffix is matched ignoring case and selects playlist mode.
        assertEquals(Mode.PLAYLIST, param("ulizaplayer://h/list.JSON").getMode());
        // With an empty host (three slashes), the path is a local file and is used as given.
        assertEquals(Mode.LOCALFILE, param("ulizaplayer:///sdcard/a.mp4").getMode());
        assertEquals("/sdcard/a.mp4", param("ulizaplayer:///sdcard/a.mp4").getAssetPath());
        assertEquals(Mode.UNKNOWN, param("http://h/a.mp4").getMode());
    }

    @Test
    public void mediaTypeBySuffixIgnoringCase() {
        assertEquals(MediaType.MP4, param("ulizaplayer://h/a.MP4").getMediaType());
        assertEquals(MediaType.DASH, param("ulizaplayer://h/a.mpd").getMediaType());
        assertEquals(MediaType.WVM, param("ulizaplayer://h/a.wvm").getMediaType());
        // Only the last suffix of the path counts. ".txt" wins, and the ".mp4" in the query is
        // never looked at.
        assertEquals(MediaType.UNKNOWN, param("ulizaplayer://h/a.mp4.txt?x=.mp4").getMediaType());
    }
}
