/*
 * Drives MainActivity2 from a launcher intent until its content frame holds a BrowserFragment,
 * then checks that fragment's WebView settings, how its WebViewClient handles each kind of link,
 * and its answer to a page's location prompt. startHome is the shared entry: it launches, waits
 * for the fragment and returns the WebView once the home URL has been loaded. open hands the
 * client a built request, so each routing check reads the client's return value together with the
 * activity that the shadowed Application recorded as started.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** The in-app browser: the home page, and where each kind of link goes. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    /**
     * A fresh StandIn for each test; its server's URLs are what the home page and the outside
     * links point at.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Robolectric's Application; its shadow records the activities that the browser starts, read
     * with getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheHomePageWithScriptsAndStorage() throws Exception {
        // startHome has already checked that the home URL was loaded.
        WebView web = startHome();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The page's scripts reach the app through the interface registered under this name.
        assertNotNull(shadowOf(web).getJavascriptInterface("android"));
    }

    @Test
    public void routesLinksByTheirScheme() throws Exception {
        WebView web = startHome();
        // Calling the installed client directly stands in for the page navigating.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // web pages stay in the browser
        assertFalse(open(client, web, standIn.server.url("/home/next.html")));
        // A false return lets the WebView load the page itself, so no intent may have been sent.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the player's links start the player
        String player = "ulizaplayer://localhost:" + StandInServer.DEFAULT_PORT + "/v/a.mp4?title=A";
        // A true return means the client took the URL and sent an intent instead of loading it.
        assertTrue(open(client, web, player));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(player, started.getDataString());
        // The intent names no component; resolving it through the manifest's filters shows that it
        // reaches MovieActivity.
        assertEquals(MovieActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);

        // ulizaplayer+browser+ links go to a browser outside the app
        String outside = standIn.server.url("/pages/about.html");
        // The prefix is stripped, so the intent's data is the plain http URL.
        assertTrue(open(client, web, "ulizaplayer+browser+" + outside));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(outside, started.getDataString());
        // No activity known here resolves the plain URL, so the link leaves the app.
        assertNull(app.getPackageManager().resolveActivity(started, 0));

        // intent: URIs are started as the browsable intent they describe
        assertTrue(open(client, web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "component=com.example.scanner/.Scan;end"));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The scheme from the URI's extras replaces intent:, keeping host and path.
        assertEquals("zxing://scan/", started.getDataString());
        assertEquals("com.example.scanner", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The component in the URI is dropped and only the package is kept, so the system picks
        // the activity.
        assertNull(started.getComponent());

        // a browser link whose target no app opens is taken and nothing starts
        shadowOf(app).checkActivities(true);
        // With checkActivities on, a start that nothing resolves fails; the client still returns
        // true and nothing is recorded.
        assertTrue(open(client, web, "ulizaplayer+browser+" + outside));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void answersALocationPromptForThePagesOrigin() throws Exception {
        // The app's own location permission is granted up front, so the flow reaches the page's
        // prompt dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WebView web = startHome();
        String origin = standIn.server.url("");
        List<String> answers = new ArrayList<>();
        // The callback records each answer as origin, allow and retain in one string.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
        // The dialog appears after looper work, so poll for up to 5 s.
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the origin followed by the app's fixed text.
        assertEquals(origin + "が現在の位置情報を利用します。よろしいですか？", shadowOf(alert).getMessage().toString());
        // The positive button should answer allow and retain for the same origin.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> !answers.isEmpty(), 5000));
        // Exactly one answer, with both flags true.
        assertEquals("[" + origin + " true true]", answers.toString());
    }

    private WebView startHome() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume.
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
        // On the first launch the home URL carries firstlaunch=true.
        String home = standIn.server.url("/home/index.html?firstlaunch=true");
        // The fragment is added after setup, so poll for up to 5 s.
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof BrowserFragment, 5000));
        WebView web = ((BrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getWebView();
        // getLastLoadedUrl reports the last loadUrl call.
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    /** What the WebView asks its client when the page navigates to the URL. */
    private static boolean open(WebViewClient client, WebView web, String url) {
        // The request reads as a tapped main-frame GET of the URL, as a link followed by the user
        // would be.
        return client.shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                // No headers; the client must not need them to route.
                return null;
            }
        });
    }
}
