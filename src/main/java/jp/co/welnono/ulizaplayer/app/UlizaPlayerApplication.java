/*
 * Sets up process-wide state when the app starts: the logger, the RemoteEnv and AppSettings
 * instances, and an encryption key and IV that are created once, saved, and reused on later
 * launches. The created instances are kept in fields, and a PlayerStartParam is held through a
 * plain setter and getter. On termination the cast manager is released when casting is available.
 */
package jp.co.welnono.ulizaplayer.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Applicationクラス
 */
public class UlizaPlayerApplication extends Application {

	private static final String TAG = UlizaPlayerApplication.class.getSimpleName();

	private PlayerStartParam mPlayerStartParam;
	private AppSettings mAppSettings;
	private RemoteEnv mRemoteEnv;

	public void setPlayerStartParam(PlayerStartParam playerStartParam) {
		mPlayerStartParam = playerStartParam;
	}

	public PlayerStartParam getPlayerStartParam() {
		return mPlayerStartParam;
	}

	@Override
	public void onCreate() {
		// The logger is created before the first Log.enter call below.
		Log.createInstance(this);
		Log.enter(TAG, "onCreate", "");
		super.onCreate();

		// RemoteEnvの初期設定
		mRemoteEnv = RemoteEnv.createInstance(this);

		// AppSettingsの初期設定
		mAppSettings = AppSettings.createInstance(this,
				true);

		// The save paths are logged only when the app is not in streaming-only mode.
		if (!RemoteEnv.isStreamingOnly()) {
			Log.i("UlizaPlayer", "getSavedPath: " + AppSettings.getSavePath());
			Log.i("UlizaPlayer", "getCorrectSavePath: " + AppSettings.getCorrectSavePath());
		}

		// 暗号化のKey/IVの生成.
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String prefKeyKeyEncryptionKey = getString(R.string.pref_key_hls_Key_Encryption_Key);
		String prefKeyKeyEncryptionIV = getString(R.string.pref_key_hls_Key_Encryption_IV);
		String currentKey = spf.getString(prefKeyKeyEncryptionKey, null);
		String currentIv = spf.getString(prefKeyKeyEncryptionIV, null);

		// Key,IVがセットされていない場合は、再生成する.
		if (currentKey == null || currentIv == null) {
			Log.d(TAG, "Encrypt key,iv are null. Generate EncryptKey");
			byte[] key = EncryptionUtil.generateKey();
			byte[] iv = EncryptionUtil.generateIv();

			// Stored as Base64 strings because SharedPreferences holds no byte arrays, so readers
			// must decode them before use.
			spf.edit()
					.putString(prefKeyKeyEncryptionKey, Base64.encodeToString(key, Base64.DEFAULT))
					.apply();
			spf.edit()
					.putString(prefKeyKeyEncryptionIV, Base64.encodeToString(iv, Base64.DEFAULT))
					.apply();
		}
	}

	@Override
	public void onTerminate() {
		Log.enter(TAG, "onTerminate");
		// CastManager.getInstance is reached only when casting is available.
		if (CastManager.isCastAvailable(this)) {
			CastManager.getInstance().release();
		}
		super.onTerminate();
	}

}
