/*
 * Drives the JavaScript bridge that the home WebView exposes as "android". The test hands the app
 * an FCM token, launches MainActivity2 and takes the interface object from Robolectric's
 * ShadowWebView. It then checks the javascript: URL the app loads back into the page and the
 * effect of fullscreen calls on the toolbar.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.co.welnono.ulizaplayer.app.UlizaMessagingService;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/** The home page calls the app through the "android" object that BrowserFragment adds to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebPageBridgeTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void pageGetsTheAppInfoAndTogglesTheToolbar() throws Exception {
        // Notifications are allowed before the token arrives, and the app info expected below
        // carries that token, token-1.
        Env.set(RemoteEnv.KEY_ALLOW_NOTIFICATION, true);
        Robolectric.buildService(UlizaMessagingService.class).create().get().onNewToken("token-1");
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The pause lets the home fragment set up its WebView before it is looked up by the "home"
        // tag.
        Host.idle(300);
        WebView webView = (WebView) main.getSupportFragmentManager().findFragmentByTag("home").getView();
        ShadowWebView page = shadowOf(webView);
        BrowserFragment.MainJsInterface android = (BrowserFragment.MainJsInterface) page.getJavascriptInterface("android");

        // the token that FCM handed to the app, and firstlaunch=true on the home page's URL
        android.ulizaGetAppInfo("onAppInfo");
        Host.idle(50);
        assertEquals("javascript:onAppInfo({event:'getAppInfo',appVersion:'2.16.0',fcmDeviceToken:'token-1',"
                + "isFirstLaunch:true,externalDisplayConnected:false,externalDisplayType:'unknown',"
                + "castDeviceConnected:false,castSessionConnected:false});", page.getLastLoadedUrl());

        View toolbar = main.findViewById(R.id.mainActivityToolbar);
        // "true" hides the toolbar with GONE and "false" makes it VISIBLE again, and each change
        // is checked only after Host.idle rather than right after the call.
        android.ulizaFullscreenChange("window", "true");
        Host.idle(50);
        assertEquals(View.GONE, toolbar.getVisibility());
        android.ulizaFullscreenChange("window", "false");
        Host.idle(50);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }
}
