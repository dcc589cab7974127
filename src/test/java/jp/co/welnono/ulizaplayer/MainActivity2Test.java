/*
 * Launches MainActivity2 with the intents Android would send (launcher, VIEW deep links and the
 * app's private actions), each first checked by routed to resolve to it without a chooser, and
 * then polls the main looper through Host until the expected page, fragment or toolbar title
 * appears. The helpers read the screen: pageUrl is the last URL loaded by the BrowserFragment
 * found by tag (or null without one), shown is whatever fragment sits in content_frame, title is
 * the toolbar text and menu builds each drawer row from the adapter. choose opens the drawer with
 * the toolbar's home button, taps the named entry and waits until the drawer has closed, so every
 * step starts from a closed drawer.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.download.DownloadService;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuArrayAdapter;
import standin.StandInServer;

/** The main screen, its deep links and private actions, from Android's intents. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    /**
     * A fresh StandIn for each test, serving the pages that the app opens.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Its shadow records started services and activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsToolbarDrawerAndHomePage() throws Exception {
        // launch checks the routing and then runs the activity through setup().
        MainActivity2 activity = launch(launcher()).get();
        String home = standIn.server.url("/home/index.html?firstlaunch=true");
        // The page loads after looper work, so poll for up to 5 s.
        assertTrue(Host.idleUntil(() -> home.equals(pageUrl(activity)), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainActivityToolbar).getVisibility());
        assertEquals("Home", title(activity));
        // Home, the entries of raw/sidemenu, Download list and Settings
        assertEquals(Arrays.asList("Home", "Login", "Help", "Downloads", "Settings"), menu(activity));
        // pending downloads are resumed
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(service ->
                service.getComponent().getClassName().equals(DownloadService.class.getName())
                        && DownloadService.ACTION_DOWNLOAD_REQUEST.equals(service.getAction())));
    }

    /**
     * Needs native graphics because the drawer is actually drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerItemsShowTheirScreensAndBackGoesHome() throws Exception {
        // the drawer slides in and out as it is drawn
        ShadowView.setUseRealDrawTraversals(true);
        MainActivity2 activity = launch(launcher()).get();
        String home = standIn.server.url("/home/index.html?firstlaunch=true");
        assertTrue(Host.idleUntil(() -> home.equals(pageUrl(activity)), 5000));
        // container is the DrawerLayout and left_drawer is its list; the back steps below check
        // the list's visibility.
        DrawerLayout drawer = activity.findViewById(R.id.container);
        ListView list = activity.findViewById(R.id.left_drawer);

        // Each entry is chosen from a closed drawer; choose returns only once the drawer has
        // closed again.
        choose(activity, "Settings");
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals("Settings", title(activity));
        choose(activity, "Downloads");
        assertTrue(shown(activity) instanceof MovieListFragment);
        assertEquals("Downloads", title(activity));
        // Login loads the login page (without firstlaunch) and shows the please-login toast.
        choose(activity, "Login");
        assertEquals(standIn.server.url("/login/index.html"), pageUrl(activity));
        assertEquals(app.getString(R.string.msg_please_login_first), ShadowToast.getTextOfLatestToast());
        assertEquals("Login", title(activity));
        choose(activity, "Help");
        // Help is the third row, so its URL is read from the adapter's item at index 2.
        assertEquals(((SidemenuArrayAdapter) list.getAdapter()).getItem(2).getUrl(), pageUrl(activity));

        // back closes the open drawer, then goes back in the browser
        openDrawer(activity);
        // With the drawer open, back only closes it.
        activity.onBackPressed();
        assertTrue(Host.idleUntil(() -> !drawer.isDrawerVisible(list), 2000));
        WebView web = browser(activity).getWebView();
        // Two history entries make the WebView able to go back, so the next back goes back in the
        // page.
        shadowOf(web).pushEntryToHistory(pageUrl(activity));
        shadowOf(web).pushEntryToHistory(standIn.server.url("/help/next.html"));
        activity.onBackPressed();
        Host.idle(100);
        // Exactly one goBack, and the activity keeps running.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // from Settings back leads Home, and from Home out of the app
        choose(activity, "Settings");
        // Back from Settings brings the BrowserFragment back with the plain home URL and the title
        // Home.
        activity.onBackPressed();
        Host.idle(500);
        assertTrue(shown(activity) instanceof BrowserFragment);
        assertEquals("Home", title(activity));
        assertEquals(standIn.server.url("/home/index.html"), pageUrl(activity));
        assertFalse(activity.isFinishing());
        // Back on the home page with no history finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openMenuLinksChooseTheirItem() throws Exception {
        // a link starts the app
        StartUpTest.newProcess();
        // A deep link starts the activity.
        ActivityController<MainActivity2> controller = launch(view("ulizaplayer://openmenu?item=download"));
        MainActivity2 activity = controller.get();
        // The item is applied only once RemoteEnv reports that its remote load is complete; the
        // extra 200 ms lets the fragment change run.
        assertTrue(Host.idleUntil(() -> RemoteEnv.getInstance().isRemoteCompleted(), 5000));
        Host.idle(200);
        assertTrue(shown(activity) instanceof MovieListFragment);
        assertEquals("Downloads", title(activity));

        // a link while it runs
        controller.newIntent(routed(view("ulizaplayer://openmenu?item=homepage")));
        // A homepage link to the running activity reloads the home page with firstlaunch=true.
        String home = standIn.server.url("/home/index.html?firstlaunch=true");
        assertTrue(Host.idleUntil(() -> home.equals(pageUrl(activity)), 5000));
        assertEquals("Home", title(activity));
        // a link without an item leaves the page as it is
        controller.newIntent(routed(view("ulizaplayer://openmenu")));
        // An openmenu link without an item changes nothing, so the title stays Home.
        Host.idle(200);
        assertEquals("Home", title(activity));

        // the user left it, and a link starts it again in the same process
        activity.onBackPressed();
        // The activity is destroyed, but the process state from the first launch remains for the
        // next one.
        controller.pause().stop().destroy();
        // A fresh activity in the same process applies its link's item without waiting for another
        // remote load.
        MainActivity2 again = launch(view("ulizaplayer://openmenu?item=settings")).get();
        Host.idle(200);
        assertTrue(shown(again) instanceof SettingsFragment);
        assertEquals("Settings", title(again));
    }

    @Test
    public void extendedSchemeOpensThePageInTheAppBrowser() throws Exception {
        // put serves the page and returns its URL on the server.
        String page = standIn.put("pages/news.html", "<html><body>News</body></html>");
        // The ulizaplayer+ prefix wraps a plain http URL that already has a query.
        MainActivity2 activity = launch(view("ulizaplayer+" + page + "?id=7")).get();
        // firstlaunch=true is appended with & because the URL already has a query.
        String expected = page + "?id=7&firstlaunch=true";
        assertTrue(Host.idleUntil(() -> expected.equals(pageUrl(activity)), 5000));
        // After 200 ms more the page is still the linked one and has not been replaced by the home
        // page.
        Host.idle(200);
        assertEquals(expected, pageUrl(activity));
    }

    @Test
    public void privateActionsOpenLoginPageAndDownloadList() throws Exception {
        // as MovieActivity sends it when the session has expired
        Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
        // The private action's name comes from the app's resources.
        Intent renew = new Intent(app.getString(R.string.ulizaplayer_intent_ACTION_ATTEMPT_RENEW_SESSION));
        // true means an activity was started; the recorded intent is then launched as Android
        // would.
        assertTrue(MainActivity2.startActivityWithPrivateAction(sender, renew));
        ActivityController<MainActivity2> controller = launch(shadowOf(app).getNextStartedActivity());
        MainActivity2 activity = controller.get();
        String login = standIn.server.url("/login/index.html?firstlaunch=true");
        assertTrue(Host.idleUntil(() -> login.equals(pageUrl(activity)), 5000));
        // The login page comes with the please-login toast.
        assertEquals(app.getString(R.string.msg_please_login_first), ShadowToast.getTextOfLatestToast());

        // as MovieActivity sends it once a download has started
        Intent download = new Intent(app.getString(R.string.ulizaplayer_intent_ACTION_ATTEMPT_DOWNLOAD),
                Uri.parse("ulizaplayer://localhost:" + StandInServer.DEFAULT_PORT
                        + "/v/a.mp4?mode=download&wvstreamid=a"));
        // The download action carries the movie's ulizaplayer URI.
        assertTrue(MainActivity2.startActivityWithPrivateAction(sender, download));
        // Delivered to the running activity as a new intent, it switches to the download list.
        controller.newIntent(routed(shadowOf(app).getNextStartedActivity()));
        assertTrue(Host.idleUntil(() -> shown(activity) instanceof MovieListFragment, 5000));
        assertEquals("Downloads", title(activity));
    }

    /**
     * The intent the home screen sends for the app's icon.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * The intent a browser sends for a link, hence BROWSABLE.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * Checks that Android starts MainActivity2 for the intent without a chooser: it does so only
     * when the first match outranks the next (PackageManager's chooseBestActivity).
     */
    private Intent routed(Intent intent) {
        // All matches, highest priority first.
        List<ResolveInfo> matches = app.getPackageManager().queryIntentActivities(intent, 0);
        // MainActivity2 must come first, e.g. ahead of MovieActivity for a player URI.
        assertEquals(MainActivity2.class.getName(), matches.get(0).activityInfo.name);
        // A tie at the top would make Android show a chooser.
        assertTrue(matches.size() == 1 || matches.get(0).priority > matches.get(1).priority);
        return intent;
    }

    private ActivityController<MainActivity2> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity2.class, routed(intent)).setup();
    }

    /**
     * Whatever fragment content_frame currently holds.
     */
    private static Fragment shown(MainActivity2 activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Found by tag, so it is returned even while another fragment is shown.
     */
    private static BrowserFragment browser(MainActivity2 activity) {
        return (BrowserFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity2.FRAGMENT_TAG_BROWSER);
    }

    static String pageUrl(MainActivity2 activity) {
        BrowserFragment browser = browser(activity);
        // null until the BrowserFragment exists.
        return browser == null ? null : shadowOf(browser.getWebView()).getLastLoadedUrl();
    }

    private static String title(MainActivity2 activity) {
        return ((TextView) activity.findViewById(R.id.mainActivityToolbarTitle)).getText().toString();
    }

    /**
     * Each row is built by the adapter with no view to reuse, so rows that are not laid out are
     * still read.
     */
    private static List<String> menu(MainActivity2 activity) {
        ListView list = activity.findViewById(R.id.left_drawer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.sidemenu_title)).getText().toString());
        }
        return names;
    }

    /** Opens the drawer with the toolbar's menu button, as the user would. */
    private static void openDrawer(MainActivity2 activity) throws Exception {
        // The toolbar's home button, which opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = activity.findViewById(R.id.container);
        assertTrue(Host.idleUntil(() -> drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)), 2000));
    }

    /** Taps the drawer's entry. */
    private static void choose(MainActivity2 activity, String name) throws Exception {
        openDrawer(activity);
        ListView list = activity.findViewById(R.id.left_drawer);
        // The position comes from menu's order, which matches the adapter's rows.
        int position = menu(activity).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        DrawerLayout drawer = activity.findViewById(R.id.container);
        // The tap must close the drawer within 2 s.
        assertTrue(Host.idleUntil(() -> !drawer.isDrawerVisible(list), 2000));
    }
}
