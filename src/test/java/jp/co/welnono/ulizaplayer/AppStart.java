package jp.co.welnono.ulizaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * Starts the program in its host, Robolectric, the way Android would: the stand-in server serving
 * -Dcontent (a folder), the Application that the manifest names, then the launcher activity from a
 * MAIN/LAUNCHER intent or, given -Duri, the activity that the manifest's filters route a VIEW intent
 * of that URI to, with window focus (and for the player, decoders and a video surface: PlayerHost),
 * and the services it starts. Prints what the screen shows and saves target/start.png;
 * -Dlog=true prints the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File content = new File(System.getProperty("content", "target/content"));
        content.mkdirs();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        StandInServer server = new StandInServer(content, StandInServer.DEFAULT_PORT);
        server.start();
        try {
            String uri = System.getProperty("uri", "");
            Intent intent;
            if (uri.isEmpty()) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
            }
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            System.out.println("intent: " + intent + " -> " + info.activityInfo.name);
            Class<? extends Activity> cls =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            PlayerHost.addDecoders();
            Activity activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
            if (activity instanceof MovieActivity) {
                PlayerHost.createSurface(activity);
            }
            // Robolectric only records startService: the services that the program starts run here
            Map<String, ServiceController<? extends Service>> services = new HashMap<>();
            Host.idleUntil(() -> {
                for (Intent s; (s = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                    ServiceController<? extends Service> service = services.get(s.getComponent().getClassName());
                    if (service == null) {
                        service = Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                                .asSubclass(Service.class), s).create();
                        services.put(s.getComponent().getClassName(), service);
                    }
                    service.withIntent(s).startCommand(0, 1);
                }
                return false;
            }, Long.getLong("wait", 3000));
            System.out.println(Host.describe(activity));
            Host.screenshot(activity, new File("target/start.png"));
            System.out.println("screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }
}
