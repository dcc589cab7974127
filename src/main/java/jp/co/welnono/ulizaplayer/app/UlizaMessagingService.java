/*
 * Receives FCM callbacks as an Android service and passes two of them to the shared
 * UlizaFcmNotification. Incoming messages go to reciveRemoteMessage, and refreshed tokens go to
 * updateToken. Every other override only logs its call and then runs the superclass behaviour
 * unchanged.
 */
package jp.co.welnono.ulizaplayer.app;

import android.content.Intent;
import android.content.res.Configuration;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Firebase Cloud Messaging(FCM)のメッセージを受け取るサービス.
 */
public class UlizaMessagingService extends FirebaseMessagingService {
    private static final String TAG = UlizaMessagingService.class.getSimpleName();

    /**
     * サーバからFCM経由で通知が受け取られた場合に呼ばれる.
     * このメソッドで受け取った通知をアプリを表示したりする.
     * @param remoteMessage サーバからの通知.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.enter(TAG, "onMessageReceived", "remoteMessage=" + remoteMessage);
        // Null messages stop here; the result of reciveRemoteMessage is ignored, so any message it
        // refuses is simply not shown.
        if (remoteMessage == null) {
            return;
        }
        // プロジェクト固有のFCM通知の処理をするメソッドを呼び出す
        UlizaFcmNotification.getInstance().reciveRemoteMessage(getBaseContext(), remoteMessage);
    }

    /**
     * FCMのトークンが刷新されるとコールバックされる
     * @param newToken
     */
    @Override
    public void onNewToken(final String newToken) {
        Log.enter(TAG, "onNewToken");
        // The token is saved, if notifications are allowed, before the superclass callback runs.
        UlizaFcmNotification.getInstance().updateToken(getApplicationContext(), newToken);
        super.onNewToken(newToken);
    }

    //*** 以下デバッグ用
    /**
     * Called if FCM message can't be delivered
     */
    public void onDeletedMessages() {
        Log.enter(TAG, "onNewToken");
        super.onDeletedMessages();
    }
    public void onMessageSent(String s) {
        Log.enter(TAG, "onMessageSent");
        super.onMessageSent(s);
    }
    public void onSendError(String s, Exception e) {
        Log.enter(TAG, "onSendError");
        super.onSendError(s, e);
    }
    public void onConfigurationChanged(Configuration configuration) {
        Log.enter(TAG, "onConfigurationChanged", configuration + "");
        super.onConfigurationChanged(configuration);
    }
    /**
     * From here on, each service lifecycle hook only adds an entry trace before the superclass
     * call.
     */
    public void onCreate() {
        Log.enter(TAG, "onCreate", "");
        super.onCreate();
    }
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        super.onDestroy();
    }
    public void onLowMemory() {
        Log.enter(TAG, "onLowMemory", "");
        super.onLowMemory();
    }
    public void onRebind(Intent intent) {
        Log.enter(TAG, "onRebind", "");
        super.onRebind(intent);
    }
    public void onStart(Intent intent, int i) {
        Log.enter(TAG, "onStart", intent + ", " + i);
        super.onStart(intent, i);
    }
    public void onTaskRemoved(Intent intent) {
        Log.enter(TAG, "onTaskRemoved", intent + "");
        super.onTaskRemoved(intent);
    }
    public void onTrimMemory(int i) {
        Log.enter(TAG, "onTrimMemory", i + "");
        super.onTrimMemory(i);
    }
    /**
     * Passes the superclass result back, so unbind behaviour is unchanged.
     */
    public boolean onUnbind(Intent intent) {
        Log.enter(TAG, "onUnbind", intent + "");
        return super.onUnbind(intent);
    }

}
