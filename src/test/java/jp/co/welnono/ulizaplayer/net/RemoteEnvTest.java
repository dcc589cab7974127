/*
 * Checks RemoteEnv's static getters against the values the Application loads from raw/application,
 * then passes a JSON answer through fromJson and checks which of those values the answer may
 * change. A key missing from raw/application falls back to the default passed to getString.
 */
package jp.co.welnono.ulizaplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInServer;

/** RemoteEnv as the Application loads it from raw/application, and what a remote answer may change. */
@RunWith(RobolectricTestRunner.class)
public class RemoteEnvTest {
    private static final String BASE = "http://localhost:" + StandInServer.DEFAULT_PORT;

    @Test
    public void loadsRawApplicationAtStart() {
        assertEquals("ulizaplayer", RemoteEnv.getLaunchUriScheme());
        assertEquals(BASE + "/api/environment", RemoteEnv.getEnvironmentApi());
        assertFalse(RemoteEnv.isStreamingOnly());
        assertEquals(Arrays.asList(0.5f, 1.0f, 1.5f, 2.0f), RemoteEnv.getPlaybackRates());
        // a key that raw/application doesn't hold gives its default
        assertEquals("sid", RemoteEnv.getString("NoSuchKey", "sid"));
    }

    @Test
    public void remoteAnswerReplacesOnlyItsConfigurableUrls() {
        // The answer sets homepage, StreamingOnly and logapi, but only homepage is expected to
        // change; StreamingOnly stays false and the array-valued logapi leaves the loaded track
        // URL, /api/track, in place.
        RemoteEnv env = RemoteEnv.getInstance().fromJson(
                "{\"homepage\":\"" + BASE + "/other.html\",\"StreamingOnly\":true,\"logapi\":[1]}");
        assertTrue(env.isRemoteCompleted());
        assertEquals(BASE + "/other.html", RemoteEnv.getHomePageUrl());
        assertFalse(RemoteEnv.isStreamingOnly());
        assertEquals(BASE + "/api/track", RemoteEnv.getLogApi());
    }
}
