/*
 * Turns the device's active network into one of the integer status codes declared here.
 * checkNetworkStat gets the NetworkInfo from getNetworkInfo and tests availability, then
 * connection, then, only when the app setting forbids mobile data, whether the network is mobile.
 * The first failing test decides the code.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.co.welnono.ulizaplayer.AppSettings;

/**
 * ネットワーク判定ユーティリティ<br>
 * <br>
 */
public class NetworkUtils {
	public static final int NETWORK_NO_ERROR = 0;
	public static final int NETWORK_ERROR_UNKOWN = 1000;
	public static final int NETWORK_UNAVAILABLE = NETWORK_ERROR_UNKOWN + 1;
	public static final int NETWORK_NOT_CONNECTED = NETWORK_ERROR_UNKOWN + 2;
	public static final int NETWORK_NOT_ALLOWED_MOBILE = NETWORK_ERROR_UNKOWN + 3;

	// log tag
	protected static final String TAG = NetworkUtils.class.getSimpleName();

	/**
	 * ネットワーク状態を判定する<br>
	 *
	 * モバイルネットワークでの利用が許可されていない場合、モバイルネットワーク接続時はエラーとなる。
	 *
	 * @return ネットワーク状態値
	 *         <ul>
	 *         <li>0 - ネットワークは正常
	 *         <li>1000 - ネットワークエラー（その他）
	 *         <li>1001 - ネットワークは使えません
	 *         <li>1002 - インターネット接続不可
	 *         <li>1003 - モバイルネットワークで動画ダウンロードまたは再生は許可されていません
	 *         </ul>
	 */
	public static int checkNetworkStat(Context context) {

		// 現在のネットワーク状態を取得
		NetworkInfo info = getNetworkInfo(context);

		// Stays 1000 when there is no active network and info is null.
		int networkErrCode = NETWORK_ERROR_UNKOWN;
		if (info != null) {

			// Order matters: an unavailable network reports 1001 even if it is also mobile, and
			// only a connected or connecting network can reach the mobile check.
			if(!info.isAvailable()){
				networkErrCode = NETWORK_UNAVAILABLE;
			}else if(!info.isConnectedOrConnecting() ){
				networkErrCode = NETWORK_NOT_CONNECTED;
			} else if( !AppSettings.allowDownloadViaMobileNetwork()
					&& ConnectivityManager.TYPE_MOBILE == info.getType() ) {
				networkErrCode = NETWORK_NOT_ALLOWED_MOBILE;
			} else {
				networkErrCode = NETWORK_NO_ERROR;
			}
		}
		return networkErrCode;
	}


	/**
	 * 現在のネットワーク接続状態を取得する
	 *
	 * @return NetworkInfo
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns null when no default network is active, which checkNetworkStat maps to 1000.
		return manager.getActiveNetworkInfo();
	}
}
