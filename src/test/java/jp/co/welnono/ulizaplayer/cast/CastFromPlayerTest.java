package jp.co.welnono.ulizaplayer.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.StandIn;

/**
 * A launch URI starts the player while a Cast session is connected; the player casts what the
 * cast media-info API answers, with the receiver config, beacon and analytics custom data.
 */
@RunWith(RobolectricTestRunner.class)
public class CastFromPlayerTest {
    /**
     * Custom-message namespace on which the receiver config reaches the session; both tests verify
     * sendMessage with exactly this string.
     */
    private static final String NAMESPACE = "urn:x-cast:jp.uliza.cast.mediaplayer";

    @Rule public StandIn standIn = new StandIn();
    @Rule public CastHost cast = new CastHost();

    /**
     * Returns the running player after setup. The URL that standIn.put gives for the playlist gets
     * its http scheme swapped for ulizaplayer, so the VIEW intent addresses the player. The query
     * carries castvideoid, sid=s1 and the analytics JSON, URL-encoded so its quotes and braces
     * survive parsing.
     */
    private Activity startPlayer(String castVideoId) throws Exception {
        String content = standIn.put("v/a.m3u8", "#EXTM3U\n");
        Uri uri = Uri.parse(content.replace("http:", "ulizaplayer:") + "?castvideoid=" + castVideoId
                + "&sid=s1&googleanalytics=" + Uri.encode("{\"enable\":true,\"trackingId\":\"UA-1-1\"}"));
        return Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    /**
     * Fails unless queueLoad was called exactly count times in all, each with start index 0 and
     * repeat off. Returns the item arrays of every call in call order, so get(0) is the first
     * load.
     */
    private List<MediaQueueItem[]> loads(int count) throws Exception {
        ArgumentCaptor<MediaQueueItem[]> items = ArgumentCaptor.forClass(MediaQueueItem[].class);
        verify(cast.client, times(count)).queueLoad(items.capture(), eq(0),
                eq(MediaStatus.REPEAT_MODE_REPEAT_OFF), any());
        return items.getAllValues();
    }

    @Test
    public void playerCastsTheMediaInfoFromTheApi() throws Exception {
        standIn.put("cast/mediainfo/cv1.json", "{\"videos\":[{\"url\":\"http://cdn.example/c.mpd\","
                + "\"title\":\"Cast title\",\"thumb\":\"http://cdn.example/t.jpg\",\"streamType\":\"live\","
                + "\"mediaProtocol\":\"dash\"}]}");
        standIn.put("cast/receiverconfig.json", "{\"skin\":\"dark\"}\n");
        Activity player = startPlayer("cv1");
        // The request log holds method, path and query, so waiting on this exact line proves the
        // castvideoid and sid of the launch URI reached the API. The short idle after it lets the
        // answer be parsed and the load issued.
        Host.idleUntil(() -> standIn.requests().contains("GET /api/cast/mediainfo?castvideoid=cv1&sid=s1"), 10000);
        Host.idle(200);

        MediaQueueItem item = loads(1).get(0)[0];
        MediaInfo info = item.getMedia();
        assertEquals("http://cdn.example/c.mpd", info.getContentId());
        // mediaProtocol dash comes out as the DASH MIME type and streamType live as
        // STREAM_TYPE_LIVE, while the video URL becomes the content id.
        assertEquals("application/dash+xml", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info.getStreamType());
        assertEquals("Cast title", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("http://cdn.example/t.jpg", info.getMetadata().getImages().get(0).getUrl().toString());
        assertTrue(item.getAutoplay());
        JSONObject custom = item.getCustomData();
        assertEquals(standIn.server.url("/api/track?playbackrate=1.0&sid=s1"), custom.getString("beaconUrl"));
        assertEquals(15000, custom.getInt("beaconInterval"));
        JSONObject analytics = custom.getJSONObject("googleAnalytics");
        assertEquals("UA-1-1", analytics.getString("trackingId"));
        // trackingId comes from the googleanalytics query parameter, and its enable:true shows up
        // here as optout false.
        assertFalse(analytics.getBoolean("optout"));

        // a session starting sends the receiver config, then the player casts again
        cast.sessionListeners().get(0).onSessionStarted(cast.session, "session-1");
        // Starting a session makes the app fetch the receiver config before anything is sent to
        // the receiver.
        Host.idleUntil(() -> standIn.requests().contains("GET /api/cast/receiverconfig"), 5000);
        Host.idle(200);
        // The config file was stored with a trailing newline; the message matches only without it.
        verify(cast.session).sendMessage(NAMESPACE, "{\"skin\":\"dark\"}");
        // A second mediainfo request marks the recast, and loads(2) then confirms two queueLoad
        // calls in total.
        Host.idleUntil(() -> standIn.requests().stream().filter(r -> r.startsWith("GET /api/cast/mediainfo")).count() == 2, 5000);
        Host.idle(200);
        loads(2);

        // the receiver reports the media session: the cast controller opens, the player closes
        cast.stateListeners().get(0).onCastStateChanged(CastState.CONNECTED);
        ArgumentCaptor<RemoteMediaClient.Callback> callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback.class);
        verify(cast.client).registerCallback(callback.capture());
        // Stubbed after registration but before the callback fires, so the status update reads a
        // media session and a non-null status.
        when(cast.client.hasMediaSession()).thenReturn(true);
        when(cast.client.getMediaStatus()).thenReturn(mock(MediaStatus.class));
        callback.getValue().onStatusUpdated();
        Host.idle(100);
        // The controller is the next activity the application started, and the player finishes
        // with result code 3.
        Intent next = shadowOf(player.getApplication()).getNextStartedActivity();
        assertEquals(CastControllerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(player.isFinishing());
        assertEquals(3, shadowOf(player).getResultCode());
    }

    /**
     * The failure paths share one test and the same mocks, so queueLoad counts carry over from one
     * step to the next.
     */
    @Test
    public void failedAnswersEndAsTheCodeSays() throws Exception {
        // 401: the player asks the main screen to renew the session and closes
        standIn.status("/api/cast/mediainfo", 401);
        Activity player = startPlayer("cv401");
        Host.idleUntil(player::isFinishing, 10000);
        // The player finishes with -2 and, without casting, starts the renew action for the main
        // screen.
        assertEquals(-2, shadowOf(player).getResultCode());
        Intent renew = shadowOf(player.getApplication()).getNextStartedActivity();
        assertEquals("jp.co.welnono.ulizaplayer.action.ATTEMPT_RENEW_SESSION", renew.getAction());
        // The renew intent names only an action, so resolving it through the package manager
        // checks that the manifest routes it to MainActivity2.
        assertEquals(MainActivity2.class.getName(),
                renew.resolveActivity(player.getPackageManager()).getClassName());
        // No load so far, which is why loads(1) below counts the fallback load alone.
        verify(cast.client, times(0)).queueLoad(any(), anyInt(), anyInt(), any());

        // 204: "unsupported cast content", and the content URL itself is cast
        new File(standIn.root, "status/api_cast_mediainfo").delete();
        // Deleting the status file above lifts the 401 set earlier, and no mediainfo file was put
        // for castvideoid none.
        Activity second = startPlayer("none");
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(second.getString(R.string.playbackerror_desc_unsupport_cast_content),
                ShadowToast.getTextOfLatestToast());
        MediaInfo info = loads(1).get(0)[0].getMedia();
        assertTrue(info.getContentId().startsWith(standIn.server.url("/v/a.m3u8?castvideoid=none&sid=s1")));
        // Unlike the 401 case, the player stays open.
        assertFalse(second.isFinishing());

        // no receiver config from the API: raw/cast_receiver_config is sent
        cast.sessionListeners().get(0).onSessionStarted(cast.session, "session-2");
        // The first session listener is fired again, and the config request again comes before the
        // send.
        Host.idleUntil(() -> standIn.requests().contains("GET /api/cast/receiverconfig"), 5000);
        Host.idle(200);
        verify(cast.session).sendMessage(NAMESPACE, "{}");
    }
}
