/*
 * Tests the JavaScript bridge of the home page's WebView. The test fetches the object registered
 * as android on the fragment tagged home and calls ulizaExecCastAction for startCast and two forms
 * of stopCast. It verifies the resulting calls on the cast client and session manager that the
 * CastHost rule supplies as mocks. Finally it fires the newest CastStateListener and checks the
 * script loaded back into the page.
 */
package jp.co.welnono.ulizaplayer.cast;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import jp.co.welnono.ulizaplayer.BrowserFragment;
import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.StandIn;

/** The home page casts through ulizaExecCastAction and hears the cast state back. */
@RunWith(RobolectricTestRunner.class)
public class CastFromPageTest {
    @Rule public StandIn standIn = new StandIn();
    @Rule public CastHost cast = new CastHost();

    @Test
    public void pageStartsAndStopsCastAndHearsTheState() throws Exception {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Host.idle(300);
        ShadowWebView page = shadowOf((WebView) main.getSupportFragmentManager().findFragmentByTag("home").getView());
        BrowserFragment.MainJsInterface android = (BrowserFragment.MainJsInterface) page.getJavascriptInterface("android");

        // The arguments are the action, the media as JSON, and the start position as a string.
        android.ulizaExecCastAction("startCast",
                "{\"path\":\"http://cdn.example/p.m3u8\",\"title\":\"From page\",\"castVideoId\":\"p1\"}", "12000");
        Host.idle(50);
        ArgumentCaptor<MediaQueueItem[]> items = ArgumentCaptor.forClass(MediaQueueItem[].class);
        // The media is loaded as a one-item queue starting at index 0 with repeat off; the captor
        // keeps the items for the checks below.
        verify(cast.client).queueLoad(items.capture(), eq(0), eq(MediaStatus.REPEAT_MODE_REPEAT_OFF), any());
        MediaQueueItem item = items.getValue()[0];
        MediaInfo info = item.getMedia();
        assertEquals("http://cdn.example/p.m3u8", info.getContentId());
        // A path ending in .m3u8 is sent with the HLS MIME type.
        assertEquals("application/vnd.apple.mpegurl", info.getContentType());
        assertEquals("p1", info.getCustomData().getString("castVideoId"));
        // the position is taken as milliseconds
        assertEquals(12.0, item.getStartTime(), 0);

        // With "false", only the client's stop is verified. The form without an argument, two
        // lines below, ends the session, passing true.
        android.ulizaExecCastAction("stopCast", "false");
        Host.idle(50);
        verify(cast.client).stop();
        android.ulizaExecCastAction("stopCast");
        Host.idle(50);
        verify(cast.sessionManager).endCurrentSession(true);

        // the cast state goes back to the page
        List<CastStateListener> listeners = cast.stateListeners();
        // Fires the most recently added listener as if the device had disconnected.
        listeners.get(listeners.size() - 1).onCastStateChanged(CastState.NOT_CONNECTED);
        Host.idle(50);
        // The state is pushed as a javascript: URL. Its try/catch keeps a page without
        // ulizaPlayerCallback from raising an error.
        assertEquals("javascript:try {ulizaPlayerCallback({event:'googleCast', type:'castState', value:'NOT_CONNECTED'});}"
                + " catch (error) {}", page.getLastLoadedUrl());
    }
}
