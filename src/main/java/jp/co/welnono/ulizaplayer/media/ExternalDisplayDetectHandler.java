/*
 * Watches for external displays through two channels and reports each connect or disconnect, with
 * its kind, to one weakly held listener. Below SDK 19, a kernel switch observer on the "hdmi"
 * switch reports plug state. On every device, a DisplayManager listener reports added and removed
 * displays, whose kind is parsed from Display.toString(). The display path keeps a cached kind,
 * display id and connected flag, and both paths notify through notifyDetected. startMonitoring
 * must run before any events arrive, and each start method returns early while its channel is
 * already held.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;

import com.nkahoang.kernelswitchobserver.GenericHardwareObserver;
import com.nkahoang.kernelswitchobserver.HardwareNotFoundException;
import com.nkahoang.kernelswitchobserver.UEventStateChangeHandler;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.utility.Log;

/** 外部ディスプレイ接続を検知したり、外部ディスプレイの種別を調べます。
 * 検知については在来のKSOとAndroid SDKの新機能の両方を使用します。
 */
public class ExternalDisplayDetectHandler {
	private static final String TAG = ExternalDisplayDetectHandler.class.getSimpleName();

	/** 外部ディスプレイ接続デバイス種別(HDMI) */
	public static final int EXTERNAL_KIND_HDMI = 2;
	/** 外部ディスプレイ接続デバイス種別(WFD) */
	public static final int EXTERNAL_KIND_WFD = 4;
	/** 外部ディスプレイ接続デバイス種別(キャスト) */
	public static final int EXTERNAL_KIND_CAST = 8;
	/** 外部ディスプレイ接続デバイス種別(レコーデイング) */
	public static final int EXTERNAL_KIND_RECORDING = 1;
	/** 外部ディスプレイ接続デバイス種別(不明) */
	public static final int EXTERNAL_KIND_UNKNOWN = 0;

	/** KSOイベント 状態ON */
	private static final String KSO_EVENT_STATE_ON = "1";
	/** KSOイベント 状態OFF */
	private static final String KSO_EVENT_STATE_OFF = "0";

	/** コンテキスト */
	private final Context mContext;
	/** 外部ディスプレイ接続通知リスナへのweakリファレンス */
	private WeakReference<ExternalDisplayDetectListener> mListener;
	/** HDMI接続状態 */
	private int mConnectionStateHdmi = 0;
	/** 現在の外部ディスプレイ接続デバイス種別 */
	private int mCurrentKind = EXTERNAL_KIND_UNKNOWN;
	/** 現在の外部ディスプレイID */
	private int mCurrentDisplayId = 0;
	/** 外部ディスプレイ接続状態 */
	private boolean mConnected = false;
	/** KSOハードウェア監視処理 */
	private GenericHardwareObserver mKsoHwObserver;
	/** ディスプレイリスナ */
	private DisplayManager.DisplayListener mDisplayMonitorListener;

	/** 外部ディスプレイ接続通知リスナインターフェース */
	public interface ExternalDisplayDetectListener {
		/** 外部ディスプレイ接続通知
		 * @param kind 外部ディスプレイ接続デバイス種別
		 * @param connected 接続状態 true = 接続 false = 切断
		 */
		public void onExternalDisplayDetected(int kind, boolean connected);
	}

	/** コンストラクタ
	 * @param context コンテキスト
	 */
	public ExternalDisplayDetectHandler(Context context) {
		mContext = context;
	}

	/** 外部ディスプレイ接続通知
	 * @param kind 外部ディスプレイ接続デバイス種別
	 * @param connected 接続状態 true = 接続 false = 切断
	 */
	private void notifyDetected(final int kind, final boolean connected) {
		// 外部ディスプレイ接続通知リスナ
		WeakReference<ExternalDisplayDetectListener> ref = mListener;
		if (ref != null) {
			// The listener may already have been garbage collected, in which case the notification
			// is silently dropped.
			ExternalDisplayDetectListener l = ref.get();
			if (l != null) {
				l.onExternalDisplayDetected(kind, connected);
			}
		}
		// This logs the display-path cache, not the kind that was just notified.
		Log.v(TAG, "Current Connectivity State: kind=" + kindString(mCurrentKind));
	}

	/** 外部ディスプレイ監視開始 */
	public void startMonitoring() {
		startKsoHdmiMonitoring();
		// This starts second because it ends with an immediate scan that may notify about a
		// display that is already attached.
		startSecondaryDisplayMonitoring();
	}
	/** 外部ディスプレイ監視停止 */
	public void stopMonitoring() {
		stopKsoHdmiMonitoring();
		stopSecondaryDisplayMonitoring();
	}

	/** 外部ディスプレイ接続取得
	 * @return 接続がある場合はtrue, それ以外はfalse
	 */
	public boolean isHdmiConnected() {
		// Only the kernel switch path writes this state, so it stays 0 on SDK 19 and up, where
		// that path never starts.
		return mConnectionStateHdmi > 0;
	}

	/** 外部ディスプレイ接続通知リスナ設定 */
	public void setListener(final ExternalDisplayDetectListener l) {
		// The previous reference is always dropped, so passing null simply detaches the current
		// listener.
		WeakReference<ExternalDisplayDetectListener> ref = mListener;
		if (ref != null) {
			ref.clear();
			mListener = null;
		}
		if (l != null) {
			mListener = new WeakReference<ExternalDisplayDetectListener>(l);
		}
	}

	/** KSO監視開始。必要なリソースを作成します。 */
	protected void startKsoHdmiMonitoring() {
		// On SDK 19 and up, only DisplayManager events are used.
		if (19 <= Build.VERSION.SDK_INT) {
			Log.v(TAG, "Device SDK is " + Build.VERSION.SDK_INT + "(>=19), disabled KSO");
			return;
		}
		if (mKsoHwObserver != null) {
			// already monitoring.
			return;
		}
		try {
			// If no "hdmi" switch exists, HardwareNotFoundException is caught below and the field
			// is reset to null, leaving only the display path.
			mKsoHwObserver = new GenericHardwareObserver("hdmi");
			mKsoHwObserver.setOnUEventChangeHandler(new UEventStateChangeHandler() {
				@Override
				public void OnUEventStateChange(String state) {
					Log.enter(TAG, "OnUEventStateChange", "hardware=" + mKsoHwObserver.getHardwareName() + ", state=" + state);
					boolean connected = false;
					// A null or empty state leaves connected false, so it counts as unplugged; any
					// value other than "1" or "0" is logged and ignored.
					if (!TextUtils.isEmpty(state)) {
						if (state.equals(KSO_EVENT_STATE_ON)) {
							connected = true;
						} else if (!state.equals(KSO_EVENT_STATE_OFF)) {
							Log.v(TAG, "Unknown Event received from observer: state=" + state);
							return;
						}
					}
					Log.v(TAG, "[KSO] HDMI State: current=" + isHdmiConnected() + ", new=" + connected);
					// Notifies only on a change. For example, from unplugged, "1" sets the state
					// to 1 and notifies (HDMI, true); a repeated "1" does nothing.
					if (isHdmiConnected() ^ connected) {
						// change state.
						mConnectionStateHdmi = connected ? 1 : 0;
						notifyDetected(EXTERNAL_KIND_HDMI, connected);
					}
				}
			});
			mKsoHwObserver.start();
		} catch (HardwareNotFoundException e) {
			mKsoHwObserver = null;
		}
	}

	/** KSO監視を終了します。 */
	protected void stopKsoHdmiMonitoring() {
		Log.enter(TAG, "stopKsoHdmiMonitoring", "");
		// Exceptions from stop are swallowed so the field is still cleared and monitoring can be
		// restarted.
		try {
			if (mKsoHwObserver != null) {
				mKsoHwObserver.stop();
			}
		} catch (Exception e) {
			Log.v(TAG, "Unexpected Exception from KSO", e);
		}
		mKsoHwObserver = null;
	}
	/** セカンダリディプレイ監視を開始します。 */
	private void startSecondaryDisplayMonitoring() {
		if (mDisplayMonitorListener != null) {
			// already monitoring
			return;
		}
		mDisplayMonitorListener = new DisplayManager.DisplayListener() {
			@Override
			public void onDisplayRemoved(int displayId) {
				Log.enter(TAG, "onDisplayRemoved", "displayId=" + displayId);
				// Removals of untracked displays are ignored; an id of 0 means nothing is tracked,
				// since 0 is the main display.
				if (displayId != mCurrentDisplayId) return;
				// Notifies before resetting so the listener receives the kind that went away.
				notifyDetected(mCurrentKind, false);
				mCurrentKind = EXTERNAL_KIND_UNKNOWN;
				mCurrentDisplayId = 0;
				mConnected = false;
			}
			@Override
			public void onDisplayChanged(int displayId) {
				Log.enter(TAG, "onDisplayChanged", "displayId=" + displayId);
			}
			@Override
			public void onDisplayAdded(int displayId) {
				Log.enter(TAG, "onDisplayAdded", "displayId=" + displayId);
				// The kind may be UNKNOWN, and the display is still cached as connected and
				// announced with that kind.
				int kind = getDisplayKind(displayId);
				mCurrentKind = kind;
				mCurrentDisplayId = displayId;
				mConnected = true;
				notifyDetected(kind, true);
			}
		};
		DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
		dm.registerDisplayListener(mDisplayMonitorListener, null);
		// This initial scan announces any secondary display that was attached before monitoring
		// began.
		updateKind(true);
	}
	/** セカンダリディプレイ監視を終了します。 */
	private void stopSecondaryDisplayMonitoring() {
		if (mDisplayMonitorListener != null) {
			DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
			dm.unregisterDisplayListener(mDisplayMonitorListener);
			mDisplayMonitorListener = null;
		}
	}

	/** 現在のセカンダリディスプレイ種別を取得します（キャッシュ）。
	 * @return セカンダリディスプレイ種別
	 */
	public int getCurrentKind() {
		return mCurrentKind;
	}
	public boolean getConnected() {
		return mConnected;
	}

	/** 現在のセカンダリディスプレイ種別を取得します（取得）。
	 * @param isReceived フックしていた場合は通知処理をします。
	 * @return セカンダリディスプレイ種別
	 */
	public int updateKind(final boolean isReceived) {
		int kind = EXTERNAL_KIND_UNKNOWN;

		DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
		// Only the first non-main display is examined, because every branch returns. With no
		// secondary display, UNKNOWN is returned and the cache is left untouched.
		for (Display d : dm.getDisplays()) {
			if (d.getDisplayId() == 0) continue;	// 0 means main display.
			Log.v(TAG, "Found Display: " + d.toString());
			kind = getDisplayKind(d);
			Log.v(TAG, "kind  " + kindString(mCurrentKind) + " -> " + kindString(kind));
			// When the kind matches the cache, nothing is updated or notified, even if the display
			// id differs.
			if (kind == mCurrentKind) {
				return kind;
			} else if (kind != EXTERNAL_KIND_UNKNOWN) {
				// For example, cached WFD and a found VIRTUAL display give CAST: the id is stored,
				// and (CAST, true) is sent when isReceived is true.
				mCurrentKind = kind;
				mCurrentDisplayId = d.getDisplayId();
				mConnected = true;

				if (isReceived) {
					notifyDetected(kind, true);
				}
			} else {
				// when switch to unknown ext-display, notify clear state.
				if (isReceived) {
					// The old kind is announced as disconnected before the cache is cleared.
					notifyDetected(mCurrentKind, false);
				}
				mCurrentKind = EXTERNAL_KIND_UNKNOWN;
				mCurrentDisplayId = 0;
				mConnected = false;
			}
			return kind;
		}
		return kind;
	}

	/** ディスプレイIDから接続タイプを取得します。 */
	private int getDisplayKind(final int displayId) {
		DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
		return getDisplayKind(dm.getDisplay(displayId));
	}

	/** ディスプレイインスタンスから接続タイプを文字列から解析して取得します。 */
	private int getDisplayKind(final Display display) {
		if (display == null) {
			// A vanished display triggers a silent rescan that re-syncs the cache without
			// notifying; the UNKNOWN result goes back to the caller.
			updateKind(false);
			return EXTERNAL_KIND_UNKNOWN;
		}
		String devInfo = display.toString();
		Log.d(TAG, devInfo);
		// For example, a string containing "type HDMI" matches with group(0) "type HDMI", and
		// substring(5) leaves "HDMI". Only the first match is used.
		Pattern p = Pattern.compile("(type (\\w+))");
		Matcher m = p.matcher(devInfo);
		if (!m.find()) return EXTERNAL_KIND_UNKNOWN;
		String strType = m.group(0);
		if (strType == null) return EXTERNAL_KIND_UNKNOWN;
		strType = strType.substring(5);
		if (strType.equalsIgnoreCase("HDMI")) {
			Log.v(TAG, "Detect Secondary Display via HDMI");
			// A display reached through HDMI is reported as RECORDING; the HDMI kind comes only
			// from the kernel switch path.
			return EXTERNAL_KIND_RECORDING;
		}
		if (strType.equalsIgnoreCase("WIFI")) {
			Log.v(TAG, "Detect Secondary Display via WIFI");
			return EXTERNAL_KIND_WFD;
		}
		if (strType.equalsIgnoreCase("VIRTUAL")) {
			Log.v(TAG, "Detect Secondary Display via VIRTUAL");
			return EXTERNAL_KIND_CAST;
		}
		Log.v(TAG, "Detect unknown Secondary Display");
		return EXTERNAL_KIND_UNKNOWN;
	}

	/** 種別->文字列のヘルパ
	 * @param kind  セカンダリディスプレイ種別
	 * @return 対応する文字列
	 */
	public static String kindString(final int kind) {
		// The kind values are compared one by one, and any unlisted value, including 0, becomes
		// "unknown".
		if (kind == EXTERNAL_KIND_RECORDING) {
			return "recording";
		} else if (kind == EXTERNAL_KIND_HDMI) {
			return "hdmi";
		} else if (kind == EXTERNAL_KIND_WFD) {
			return "miracast";
		} else if (kind == EXTERNAL_KIND_CAST) {
			return "googlecast";
		} else {
			return "unknown";
		}
	}

}
