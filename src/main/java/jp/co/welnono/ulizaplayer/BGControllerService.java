/*
 * Shows the player's state in a media-style notification while a started (unbound) service runs,
 * and passes play and pause presses back to the player. The player side sends intents whose data
 * URI uses the custom scheme and the fragment-to-controller path; onStartCommand parses that URI
 * and either posts the notification in the foreground or removes it. Media-button intents that
 * reach onStartCommand go to the MediaSessionCompat, whose callback sends a synchronous local
 * broadcast with the service-to-player path and a play or pause value. onCreate builds the session
 * and both notification actions, so they exist before any start command is handled.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class BGControllerService extends Service {

    private static final String TAG = BGControllerService.class.getSimpleName();
    private static final String LOG_TAG = BGControllerService.class.getSimpleName();

    /**
     * Passed to startForeground, so each showNotification replaces the one notification rather
     * than adding another.
     */
    public static final int NOTIFICATION_ID = 123456;
    /**
     * Registered once on Android O and later; the builder in generateNotification uses the same
     * id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "media";

    //Scheme
    public static final String SCHEME_ULIZA_BG_CONTROLLER = "scheme_uliza_bg_controller";
    //Path
    public static final String PATH_FRAGMENT_TO_BG_CONTROLLER = "fragment2BGController"; // Player Activity -> Notification
    /**
     * With the scheme, these paths form URIs such as
     * scheme_uliza_bg_controller:/service2Player?key_action=action_play; only the fragment path is
     * acted on in onStartCommand.
     */
    public static final String PATH_SERVICE_TO_PLAYER = "service2Player"; // Notification -> Player
    // Key
    public static final String QUERY_KEY_SHOW_BG_CONTROLLER = "key_show_bg_controller";
    //player info
    public static final String QUERY_KEY_PLAYER_INFO_TITLE = "player_info_title";
    /**
     * Read with getBooleanQueryParameter, which treats "false" or "0" as false and any other
     * present value as true.
     */
    public static final String QUERY_KEY_PLAYER_INFO_ISPLAYING = "player_info_isPlaying";
    //Query
    public static final String KEY_ACTION = "key_action";

    /**
     * Intent action of the local broadcast sent to the player; receivers must filter on it to get
     * play and pause requests.
     */
    public static final String ACTION_CONTROL_PLAYER = "action_control_player";
    /**
     * The two values sent under KEY_ACTION, one per session callback.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";

    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * Replaced in onCreate before the session is built; this default is only seen if that lookup
     * is skipped.
     */
    private String mediaSessionTag = "unknown";

    /**
     * Built once in onCreate and reused by every generateNotification call.
     */
    private NotificationCompat.Action mPlayAction = null;
    private NotificationCompat.Action mPauseAction = null;

    public BGControllerService() {
    }

    /**
     * The first start runs onCreate; later starts only reach onStartCommand.
     */
    public static void startBGControllerService(Context context) {
        Log.enter(TAG, "startBGControllerService");
        Intent intent = new Intent(context, BGControllerService.class);
        context.startService(intent);
    }

    /**
     * Stopping leads to onDestroy, which releases the session and removes the notification.
     */
    public static void finishBGControllerService(Context context) {
        Log.enter(TAG, "finishBGControllerService");
        Intent intent = new Intent(context, BGControllerService.class);
        context.stopService(intent);
    }

    /**
     * Only intents with a data URI are forwarded, since onStartCommand ignores data-less intents
     * apart from media-button handling.
     */
    public static void sendNotificationToService(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        Log.enter(TAG, "sendNotificationToService", "intent : " + intent.toString());
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // Must be set before createMediaSession, which uses it as the session tag.
        mediaSessionTag = Util.getApplicationName(this);

        // Each action carries a media-button pending intent, so a tap comes back as a key event
        // handled by the session.
        mPlayAction = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_play,
                getString(R.string.playback_command_on_background_controller),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_PLAY));

        mPauseAction = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_pause,
                getString(R.string.pause_command_on_background_controller),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_PAUSE));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // NotificationChannel exists only from API 26, hence the version guard around both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registers only when the channel is absent.
            if (shouldRegisterNotificationChannel(notificationManager)) {
                registerNotificationChannel(notificationManager);
            }
        }

        createMediaSession();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean shouldRegisterNotificationChannel(@NonNull NotificationManagerCompat manager) {
        if (manager == null) {
            return false;
        }
        NotificationChannel notificationChannel = manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        if (notificationChannel == null) {
            return true;
        } else {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void registerNotificationChannel(@NonNull NotificationManagerCompat manager) {
        Log.enter(TAG, "registerNotificationChannel");
        if (manager == null) {
            return;
        }
        String title = getResources().getString(R.string.background_notification_channel_name);
        // Low importance plus disabled lights, vibration and badge keeps the ongoing playback
        // notification quiet.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, NotificationManagerCompat.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private void createMediaSession() {
        Log.enter(TAG, "createMediaSession");
        mediaSession = new MediaSessionCompat(getApplicationContext(), mediaSessionTag);
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        mediaSession.setMetadata(metadataBuilder.build());
        // Only play and pause are declared, matching the two callbacks the session forwards.
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE
                );
        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setCallback(mMediaSessionCallback);
        // Activated so the session receives media-button events; onDestroy deactivates it before
        // release.
        mediaSession.setActive(true);
    }

    /**
     * Field initializers run at construction, before onCreate, so this callback is non-null when
     * createMediaSession sets it.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            Log.enter(TAG, "MediaSessionCallback:onPlay");
            sendLocalNotification(ACTION_PLAY);
        }

        @Override
        public void onPause() {
            Log.enter(TAG, "MediaSessionCallback:onPause");
            sendLocalNotification(ACTION_PAUSE);
        }

    };

    /**
     * Builds e.g. scheme_uliza_bg_controller:/service2Player?key_action=action_pause;
     * sendBroadcastSync runs the matching receivers before returning.
     */
    private void sendLocalNotification(String action) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(BGControllerService.SCHEME_ULIZA_BG_CONTROLLER)
                .path(BGControllerService.PATH_SERVICE_TO_PLAYER)
                .appendQueryParameter(BGControllerService.KEY_ACTION, action);
        Uri uri = uriBuilder.build();
        Intent playerIntent = new Intent(BGControllerService.ACTION_CONTROL_PLAYER);
        playerIntent.setData(uri);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(playerIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The session is deactivated and released before the notification is removed.
        mediaSession.setActive(false);
        mediaSession.release();

        hideNotification();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        hideNotification();
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory level : " + level);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can arrive when the system restarts the service, and there is nothing to
        // dispatch.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Log.d(TAG, "onStartCommand Flag : " + flags + " intent : " + intent.getAction());

        // Dispatch media button events to the session
        KeyEvent keyEvent = MediaButtonReceiver.handleIntent(mediaSession, intent);
        android.util.Log.d(LOG_TAG, "onStartCommand Flag=" + flags + " action=" + intent.getAction() + " keyEvent=" + keyEvent);

        // Media-button intents carry no data URI, so they stop here once the session has handled
        // them.
        Uri uri = intent.getData();
        if (uri == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (!uri.getScheme().equals(SCHEME_ULIZA_BG_CONTROLLER)) {
            return super.onStartCommand(intent, flags, startId);
        }

        // getPath keeps the leading slash, e.g. "/fragment2BGController", so the first character
        // is dropped before comparing with the constant.
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            path = path.substring(1);
        }
        if (path.equals(PATH_FRAGMENT_TO_BG_CONTROLLER)) {
            onReceiveIntentFromPlayer(uri);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void onReceiveIntentFromPlayer(@NonNull Uri uri) {
        Log.enter(TAG, "onReceiveIntentFromPlayer", "uri = " + uri);
        // A missing flag counts as false, so a URI without it hides the notification.
        boolean showBGController = uri.getBooleanQueryParameter(QUERY_KEY_SHOW_BG_CONTROLLER, false);
        if (showBGController) {
            String title = "";
            // The title stays empty when the query value is absent or empty.
            if (!TextUtils.isEmpty(uri.getQueryParameter(QUERY_KEY_PLAYER_INFO_TITLE))) {
                title = uri.getQueryParameter(QUERY_KEY_PLAYER_INFO_TITLE);
            }
            boolean isPlaying = uri.getBooleanQueryParameter(QUERY_KEY_PLAYER_INFO_ISPLAYING, false);
            showNotification(isPlaying, title);
        } else {
            hideNotification();
        }
    }

    private void showNotification(boolean isPlaying, String title) {
        Log.enter(TAG, "showNotification");
        // Repeated calls with the same id update the visible notification and keep the service in
        // the foreground.
        startForeground(NOTIFICATION_ID, generateNotification(isPlaying, title));
    }

    private Notification generateNotification(boolean isPlaying, String title) {
        int icon_id = getNotificationIcon();

        String appName = Util.getApplicationName(this);
        String nowPlaying = getString(R.string.now_playing_by_appName);
        final String message;
        // With locale id "ja" the app name comes before the now-playing text; otherwise it follows
        // it.
        if (Util.getLocaleId().equals("ja")) {
            message = appName + " " + nowPlaying;
        } else {
            message = nowPlaying + " " + appName;
        }

        PendingIntent pendingIntent = getPendingIntentWithActivities();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setSmallIcon(icon_id);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), getControllerThumb()));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setShowWhen(false);

        // Only the opposite action is shown: pause while playing, play while paused.
        if (isPlaying) {
            builder.addAction(mPauseAction);
        } else {
            builder.addAction(mPlayAction);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setMediaSession(mediaSession.getSessionToken());
            // Index 0 is the single action added above, so it also appears in the compact view.
            style.setShowActionsInCompactView(0);
            builder.setStyle(style);
        }

        return builder.build();
    }

    private int getNotificationIcon() {
        // getIdentifier returns 0 when the app has no such drawable, and the launcher icon is used
        // instead.
        int icon_id = getResources().getIdentifier("bg_statusbar_icon", "drawable", getPackageName());
        if (icon_id == 0) {
            Log.d(TAG, "Notification icon is not found");
            icon_id = ResourceUtils.getLaunchIcon(this);
        }
        return icon_id;
    }

    private int getControllerThumb() {
        int icon_id = getResources().getIdentifier("bg_controller_thumb", "drawable", getPackageName());
        if (icon_id == 0) {
            Log.d(TAG, "Controller Thumb is not found");
            icon_id = ResourceUtils.getLaunchIcon(this);
        }
        return icon_id;
    }

    private PendingIntent getPendingIntentWithActivities() {
        Intent intent = new Intent(getApplicationContext(), MovieActivity.class);
        // Tapping the notification opens MovieActivity; request code and flags are both 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(BGControllerService.this, 0, intent, 0);
        return pendingIntent;
    }

    private void hideNotification() {
        Log.enter(TAG, "hideNotification");
        // Removes the notification and leaves foreground state, but the service keeps running.
        stopForeground(true);
    }

    /**
     * Sends the same hide request the player would send, e.g.
     * scheme_uliza_bg_controller:/fragment2BGController?key_show_bg_controller=false; if the
     * service is not running, startService creates it first.
     */
    public static void forceHideNotification(Context context) {
        Log.enter(TAG, "forceHideNotification");
        if (context == null) {
            return;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(BGControllerService.SCHEME_ULIZA_BG_CONTROLLER)
                .path(BGControllerService.PATH_FRAGMENT_TO_BG_CONTROLLER)
                .appendQueryParameter(BGControllerService.QUERY_KEY_SHOW_BG_CONTROLLER, String.valueOf(false));
        Uri uri = uriBuilder.build();
        Intent bgControllerService = new Intent(context, BGControllerService.class);
        bgControllerService.setData(uri);
        BGControllerService.sendNotificationToService(context, bgControllerService);
    }
}
