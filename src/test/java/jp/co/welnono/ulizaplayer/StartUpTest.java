/*
 * Checks process start-up under Robolectric. The first test checks that the manifest's Application
 * is WidevineApplication, that the launch scheme and home URL are loaded, and that a 16-byte key
 * and IV are kept in the default preferences and made again when one is missing. The other tests
 * reset RemoteEnv with newProcess and launch MainActivity2 through the launcher intent. They then
 * poll with Host.idleUntil until the home WebView shows the URL that the environment answer, or a
 * 401, should lead to. Expected URLs are built from the StandIn rule's server, so they follow
 * whatever port it runs on.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/** The start of the process: the Application from the manifest and the Environment API. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * RuntimeEnvironment.getApplication returns the Application that Robolectric built from the
     * manifest, so the instanceof check below tests what the manifest declares.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationLoadsConfigAndCreatesKeyAndIvOnce() {
        assertTrue(app instanceof WidevineApplication);
        assertEquals("ulizaplayer", AppSettings.getLaunchPlayerScheme());
        assertEquals(standIn.server.url("/home/index.html"), RemoteEnv.getHomePageUrl());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String keyName = app.getString(R.string.pref_key_hls_Key_Encryption_Key);
        String ivName = app.getString(R.string.pref_key_hls_Key_Encryption_IV);
        String key = prefs.getString(keyName, null);
        String iv = prefs.getString(ivName, null);
        // Decoding the stored Base64 and counting 16 bytes checks only the size of the material,
        // because the values themselves are not fixed, as the re-creation below shows.
        assertEquals(16, Base64.decode(key, Base64.DEFAULT).length);
        assertEquals(16, Base64.decode(iv, Base64.DEFAULT).length);

        // a second start on the same preferences keeps them
        app.onCreate();
        assertEquals(key, prefs.getString(keyName, null));
        assertEquals(iv, prefs.getString(ivName, null));

        // with the IV lost, both are made anew
        prefs.edit().remove(ivName).commit();
        app.onCreate();
        // The key differs even though only the IV was removed, which proves the key was replaced
        // as well.
        assertNotEquals(key, prefs.getString(keyName, null));
        assertEquals(16, Base64.decode(prefs.getString(ivName, null), Base64.DEFAULT).length);
    }

    @Test
    public void environmentAnswerReplacesTheUrlsItNames() throws Exception {
        // Without this reset, the RemoteEnv built in an earlier test would keep the URLs it was
        // answered with.
        newProcess();
        // The test expects the ${base} placeholders to come out as the StandIn server's address,
        // as the URLs below show, and sets StreamingOnly to true in the answer.
        standIn.put("environment.json", "{\"homepage\":\"${base}/portal/top.html\","
                + "\"loginpage\":\"${base}/portal/login.html\",\"StreamingOnly\":true}");

        MainActivity2 activity = launchMain();
        String top = standIn.server.url("/portal/top.html?firstlaunch=true");
        // The page opens asynchronously, so the check polls for up to 5000 ms, and
        // firstlaunch=true is expected on the answered homepage URL.
        assertTrue(Host.idleUntil(() -> top.equals(MainActivity2Test.pageUrl(activity)), 5000));
        assertTrue(standIn.requests().contains("GET /api/environment"));
        assertEquals(standIn.server.url("/portal/login.html"), RemoteEnv.getLoginPageUrl());
        // what the answer doesn't name, or may not change, stays as raw/application has it
        assertEquals(standIn.server.url("/api/track"), RemoteEnv.getLogApi());
        // Even though the answer set StreamingOnly to true, isStreamingOnly stays false.
        assertFalse(RemoteEnv.isStreamingOnly());
    }

    @Test
    public void unauthorizedEnvironmentOpensTheLoginPage() throws Exception {
        newProcess();
        // With a 401 on the environment API, the test expects the configured login page with
        // firstlaunch=true and the please-login toast.
        standIn.status("/api/environment", 401);

        MainActivity2 activity = launchMain();
        String login = standIn.server.url("/login/index.html?firstlaunch=true");
        assertTrue(Host.idleUntil(() -> login.equals(MainActivity2Test.pageUrl(activity)), 5000));
        assertEquals(app.getString(R.string.msg_please_login_first), ShadowToast.getTextOfLatestToast());
    }

    /** RemoteEnv is static, and Robolectric keeps statics between tests: start it as a new process would. */
    static void newProcess() throws Exception {
        // Clearing the private static sInstance through reflection lets createInstance build a new
        // RemoteEnv, and SessionIdManager is cleared so that no session carries over.
        Field instance = RemoteEnv.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SessionIdManager.clear();
        RemoteEnv.createInstance(RuntimeEnvironment.getApplication());
    }

    private MainActivity2 launchMain() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving the launcher intent first checks that the manifest still sends a launcher tap
        // to MainActivity2, and setup then runs the activity through its create-to-resume
        // lifecycle.
        assertEquals(MainActivity2.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
    }
}
