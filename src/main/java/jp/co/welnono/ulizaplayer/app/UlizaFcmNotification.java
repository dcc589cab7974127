/*
 * Turns incoming FCM notification messages into system notifications and keeps the current FCM
 * registration token. getInstance creates one shared instance on first use. The messaging service
 * passes each message to reciveRemoteMessage, which checks whether notifications are allowed,
 * picks the title and sound, and copies the data payload into a Bundle through
 * remoteMessageDataToBundle. It then calls sendNotification, an overridable step that builds a
 * notification which opens the app's launch activity. Each notification gets a fresh id from a
 * counter seeded at random when the instance is built, and tokens arriving through either
 * updateToken are kept both in a field and in the default SharedPreferences.
 */
package jp.co.welnono.ulizaplayer.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Firebase Cloud Messaging(FCM)の通知を表示・更新するためのユーティリティ.
 */
public class UlizaFcmNotification {
    public static final String TAG = UlizaFcmNotification.class.getName();

    /**
     * Compared with the message's sound name; any other non-null name still gets the default sound
     * but is logged as a warning.
     */
    private String FIREBASE_SOUND_DEFAULT = "default";

    // 通知の更新可否 trueの場合、通知を押したら通知を消去する。
    public static final boolean IS_AUTO_CANCEL = true;
    // MainActivity起動時のリクエストコード.
    public static final int REQUEST_CODE = 0;

    // FCM通知のトークン保存先名.
    private static final String PREF_KEY_FCMTOKEN = "FcmnotificationToken";

    /**
     * Holds the shared instance; releaseInstance clears it, so the next getInstance builds a new
     * one and reseeds DEFAULT_NOTIFICATION_ID.
     */
    public static UlizaFcmNotification _ulizaFcmNotification = null;

    /**
     * Random start for notification ids, set again by every constructor; the ids handed out are
     * this value plus one, plus two and so on.
     */
    public static int DEFAULT_NOTIFICATION_ID = 0;

    // notification にセットされるSmallIconのリソースID.
    protected int _smallIconId = -1;
    // notification にセットされるtitle.
    protected String _notificationTitle = " ";
    // FCMのトークン.
    protected String _fcmToken = null;
    // FCMの通知に組み込まれる音.
    protected Uri _defaultSoundUri = null;
    // 新規に生成される通知のID(内部では非公開).
    protected AtomicInteger _notificationId = null;

    /**
     * Returns the shared instance, creating it on the first call or after releaseInstance.
     */
    public static UlizaFcmNotification getInstance() {
        Log.enter(TAG , "getInstance", "");
        if (_ulizaFcmNotification == null) {
            _ulizaFcmNotification = new UlizaFcmNotification();
        }
        return _ulizaFcmNotification;
    }

    /**
     * Resets the instance's settings through release and then drops the reference; when no
     * instance exists it does nothing.
     */
    public static void releaseInstance() {
        Log.enter(TAG, "releaseInstance", "");
        if (_ulizaFcmNotification != null) {
            _ulizaFcmNotification.release();
            _ulizaFcmNotification = null;
        }
    }

    /**
     * Loads the device's default notification sound URI, which is used whenever a message names a
     * sound, and picks a new random id seed.
     */
    protected UlizaFcmNotification() {
        Log.enter(TAG, "UlizaFcmNotification", "");
        _defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        setDefaultNotificationId();
    }
    /**
     * 通知が不要になった時にメソッドを呼び出すことにより、解放処理を実行する。
     */
    public void release() {
        Log.enter(TAG, "releaase", "");
        // Settings return to their construction values, except that the sound URI becomes null, so
        // messages after release play no sound; the id counter keeps counting.
        _fcmToken = null;
        _smallIconId = -1;
        _defaultSoundUri = null;
        _notificationTitle = " ";
    }

    /**
     * SmallIcon(タイトルに表示されるアイコン)のリソースIDをセットする.
     * @param id リソースID.
     */
    public void setSmallIconId(int id) {
        Log.enter(TAG, "setSmallIconId", "id=" + id);
        _smallIconId = id;
    }

    /**
     * タイトル文字列を変更する.
     * @param title タイトル文字列.
     */
    public void setNotificationTitle(final String title) {
        Log.enter(TAG, "setNotificationTitle", "setNotificationTitle=" + title);
        _notificationTitle = title;
    }

    /**
     * FirebaseMessagingServiceより呼ばれる.
     * @param remoteMessage FCMの通知.
     * @return true:通知を受け取った/false:通知を受け取らなかった.
     */
    public boolean reciveRemoteMessage(final Context context, final RemoteMessage remoteMessage) {
        Log.enter(TAG, "reciveRemoteMessage", "remoteMessage=" + remoteMessage);
        // Returns false without showing anything for a null message, when notifications are not
        // allowed, or when the message has no notification part (data only).
        if (remoteMessage == null) {
            return false;
        }
        if (!RemoteEnv.isAllowNotification(context)) {
            return false;
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) {
            Log.e(TAG, "notification is null");
            return false;
        }

        // The server's title wins; otherwise the title set by setNotificationTitle is used, a
        // single space until one is set.
        String message = _notificationTitle;
        if (notification.getTitle() != null) {
            message = notification.getTitle();
        }

        String messageBody = notification.getBody();
        Uri uri = null;
        Bundle bundle = remoteMessageDataToBundle(remoteMessage);

        // Any sound name, "default" or not, maps to the device default notification sound; with no
        // sound name uri stays null and the builder is given no sound.
        if (notification.getSound() != null) {
            uri = _defaultSoundUri;
            if (!notification.getSound().equals(FIREBASE_SOUND_DEFAULT)) {
                Log.w(TAG, "getSound is " + notification.getSound());
            }
        }

        // Returns true even when sendNotification then skips the message because its body is null.
        sendNotification(context, _smallIconId, message, messageBody, bundle, IS_AUTO_CANCEL, uri);
        return true;
    }


    /**
     * dataとして設定された内容をbundleに変換する.
     * @param remoteMessage
     * @return FCMのdataのbundleデータ.
     */
    protected Bundle remoteMessageDataToBundle(final RemoteMessage remoteMessage) {
        Log.enter(TAG, "remoteMessageDataToBundle", "remoteMessage=" + remoteMessage);
        Bundle bundle = new Bundle();

        // Each data entry becomes a string extra under the same key; an empty data map gives an
        // empty Bundle, never null.
        if (remoteMessage.getData().size() > 0) {
            Set<String> keys = remoteMessage.getData().keySet();
            for (String key : keys) {
                String value = remoteMessage.getData().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
                bundle.putString(key, value);
            }
        }

        Log.exit(TAG, "remoteMessageDataToBundle", "bundle=" + bundle);
        return bundle;
    }

    /**
     * 通知を受け取った際にアクションを起こさせたい場合は継承し本メソッドをオーバーライドする.
     * オーバーライドのメソッドに受け取った通知を表示したり、ユーザーのアクションを起こさせる
     * ための処理を記述する.
     * @param smallIconResId SmallIconのリソースID.
     * @param messageTitle 通知のタイトル.
     * @param messageBody  タイトルの下に表示されるテキスト.Title欄が折りたたまれると1行のみ表示される。
     *                     また、本メッセージに長いテキストが指定されたときも表示が省略される.
     * @param customData  本データは通知を受け取ったユーザーに表示されないが、FCM通知とともに
     *                     Intent に渡されるデータ.
     * @param isAutoCancel 通知を自動で消すか否か trueの場合、通知を押すと通知はすぐに消去される.
     * @param soundUri  通知に組み込まれた音.
     */
    protected void sendNotification(final Context context, final int smallIconResId, final String messageTitle, final String messageBody,
                                    Bundle customData, final boolean isAutoCancel, final Uri soundUri) {
        Log.enter(TAG, "sendNotification", "title=" + messageTitle + " message=" + messageBody + " customDataBundle=" + customData +
        " isAutoCancel=" + isAutoCancel + " soundUri=" + soundUri);

        if (messageTitle == null || messageBody == null) {
            // 通知のタイトルとメッセージが存在しない場合は、表示しない.
            return;
        }
        // タップ時に特定の Activity を開く PendingIntent の 作成
        PackageManager pm = context.getPackageManager();
        // Launch intent for this app's own package, so a tap opens its launcher activity with the
        // FCM data attached as extras.
        Intent intent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        if (customData != null) {
            intent.putExtras(customData);
        }

        // Using the new notification id as the request code keeps each notification's
        // PendingIntent distinct, so one message's extras do not replace another's; FLAG_ONE_SHOT
        // lets it be sent only once.
        int id = getNotificationID();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_ONE_SHOT);
        //デフォルトのNotificationChannel
        final String NOTIFICATION_CHANNEL_DEFAULT = "fcm_fallback_notification_channel";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                NOTIFICATION_CHANNEL_DEFAULT)
                .setSmallIcon(smallIconResId)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(isAutoCancel)
                .setContentIntent(pendingIntent);

        if (soundUri != null) {
            notificationBuilder.setSound(soundUri);
        }


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // A new id on every call means that notifications stack up instead of replacing
            // earlier ones.
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * FirebaseのトークンをFCMNotificationに再生成させる.
     * @param context
     */
    public void updateToken(final Context context) {
        Log.enter(TAG, "updateToken");
        if (!RemoteEnv.isAllowNotification(context)) {
            return;

        }
        // Asks Firebase for the current token asynchronously; the token is saved only when the
        // success listener runs later.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        saveToken(context, newToken);
                    }
                });
    }

    /**
     * FirebaseのトークンをFCMNotificationに指定して再生成させる.
     * @param context, newToken セットするトークン.
     */
    public void updateToken(final Context context, final String newToken) {
        Log.enter(TAG, "updateToken", "token = " + newToken);
        if (!RemoteEnv.isAllowNotification(context)) {
            return;
        }
        saveToken(context, newToken);
    }

    /**
     * トークンのセーブ
     * @param context
     * @param newToken
     */
    private void saveToken(final Context context, final String newToken) {
        Log.enter(TAG, "saveToken", "newToken=" + newToken);
        if (context == null) {
            return;
        }

        String newTokenStr = newToken;
        // Null and empty tokens are both stored as an empty string.
        if (TextUtils.isEmpty(newTokenStr)) {
            newTokenStr = "";
        }
        _fcmToken = newTokenStr;

        // apply writes to disk in the background, while _fcmToken already holds the value for
        // reads within the process.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_FCMTOKEN, newTokenStr)
                .apply();
    }

    /**
     * Notificationの通知IDを取得する.
     * @return Notificationの通知ID.
     */
    private int getNotificationID() {
        // Created on first use from DEFAULT_NOTIFICATION_ID: a seed of 500 gives ids 501, 502 and
        // so on; when the seed is near Integer.MAX_VALUE, later increments wrap to negative ids.
        if (_notificationId == null) {
            _notificationId
                    = new AtomicInteger(DEFAULT_NOTIFICATION_ID);
        }
        // Logs the value that incrementAndGet is about to return.
        Log.d(TAG, "id=" + (_notificationId.get() + 1));

        // 呼び出しごとに新しいIDを返す
        return _notificationId.incrementAndGet();
    }

    private void setDefaultNotificationId() {
        Random rnd = new Random();
        // nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE - 1, so the seed is never
        // negative.
        DEFAULT_NOTIFICATION_ID = rnd.nextInt(Integer.MAX_VALUE);
    }

}
