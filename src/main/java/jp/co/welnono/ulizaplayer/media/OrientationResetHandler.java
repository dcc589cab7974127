/*
 * Releases a temporarily forced screen orientation: once the device is physically held in the
 * orientation the activity requested, it sets the request back to unspecified and disables itself,
 * so normal auto-rotation takes over. setActivity must come first, because the auto-rotate check
 * and onOrientationChanged read the activity. setActivity also starts watching the auto-rotate
 * system setting, whose changes enable or disable the listener; panorama playback in MovieActivity
 * always disables it. release stops watching and drops the activity.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.utility.Log;

class OrientationResetHandler extends OrientationEventListener {
  private static final String TAG = OrientationResetHandler.class.getSimpleName();
  private static final boolean DDEBUG = false;

  private Activity mActivity = null;
  private int mDefaultOrientation;

  private final ContentObserver mAutoRotateChangedObserver = new ContentObserver(null){
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      Log.enter(TAG, "onChange", "");
      if (mActivity instanceof MovieActivity && ((MovieActivity) mActivity).isPanorama()) {
        disable();
        return;
      }
      if (isAutoRotateEnabled()) {
        enable();
      } else {
        disable();
      }
    }
  };

  public OrientationResetHandler(Context context, int rate) {
    super(context, rate);
  }

  public OrientationResetHandler(Context context) {
    this(context, SensorManager.SENSOR_DELAY_NORMAL);
  }

  synchronized void setActivity(Activity activity) {
    if (activity == null) {
      return;
    }
    // Only the first non-null activity is kept; later calls are ignored until release clears it.
    if (mActivity != null) {
      Log.w(TAG, "Already set the activity");
      return;
    }
    mActivity = activity;

    if (mActivity != null) {
      mActivity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, mAutoRotateChangedObserver);
      checkDefaultDisplayOrientation(mActivity);
    }
  }

  @SuppressWarnings("deprecation")
  private void checkDefaultDisplayOrientation(Context context) {
    // The results are markers, not angles. ROTATION_180 means the natural orientation is
    // landscape, for example a landscape configuration at rotation 0, and ROTATION_90 means
    // portrait. Any other configuration leaves ROTATION_0.
    mDefaultOrientation = Surface.ROTATION_0;
    if (context == null) {
      return;
    }
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    int currentOrientationValue = context.getResources().getConfiguration().orientation;
    int currentRotationValue = wm.getDefaultDisplay().getRotation();

    // 現在の向きとDisplayの向きを見る
    if (currentOrientationValue == Configuration.ORIENTATION_LANDSCAPE) {
      if (currentRotationValue == Surface.ROTATION_0 || currentRotationValue == Surface.ROTATION_180) {
        mDefaultOrientation = Surface.ROTATION_180;
      }
      else {
        mDefaultOrientation = Surface.ROTATION_90;
      }
    }
    else if (currentOrientationValue == Configuration.ORIENTATION_PORTRAIT) {
      if (currentRotationValue == Surface.ROTATION_90 || currentRotationValue == Surface.ROTATION_270) {
        mDefaultOrientation = Surface.ROTATION_180;
      }
      else {
        mDefaultOrientation = Surface.ROTATION_90;
      }
    }
  }

  synchronized void release() {
    if (mActivity != null) {
      mActivity.getContentResolver().unregisterContentObserver(mAutoRotateChangedObserver);
    }
    mActivity = null;
  }

  @Override
  public void onOrientationChanged(int orientation) {
    Log.enter(TAG, "onOrientationChanged", "");
    if (orientation == ORIENTATION_UNKNOWN || orientation < 0) {
      return;
    }
    // After release, the listener turns itself off on its next reading.
    if (mActivity == null) {
      disable();
      return;
    }

    // 端末の自然な向きが横向きの場合、センサー値を90度補正する
    if (mDefaultOrientation == Surface.ROTATION_180) {
      orientation = (orientation + 90) % 360;
    }

    // 端末の実際の向きが要求された向きと一致したら、向きの固定を解除する
    boolean fix = false;
    int requestedOrientation = mActivity.getRequestedOrientation();
    switch (requestedOrientation) {
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: {
        // Landscape counts as reached when the reading is 75 to 105 degrees away from 180, that is
        // 75–105 or 255–285; for example, 270 is 90 away.
        int offsetFrom180 = orientation - 180;
        int distanceFrom180 = Math.abs(offsetFrom180);
        if (75 <= distanceFrom180 && distanceFrom180 <= 105) {
          fix = true;
        }
        break;
      }
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: {
        // Portrait counts as reached within 15 degrees of 0 or 180; for example, 350 gives 170,
        // which is 165 or more, so the lock is released. Any other requested orientation never
        // releases it.
        int angleMod180 = orientation % 180;
        if (angleMod180 > 15 && angleMod180 < 165) {
          break;
        }
        fix = true;
        break;
      }
    }
    if (fix) {
      Log.d(TAG, "make disable the Orientation Event Listener");
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // 自動回転を有効にするために、sensorを止める前に設定
      disable();
    }
  }

  public void enableIfNecessary() {
    if (isAutoRotateEnabled()) {
      enable();
    }
  }

  @Override
  public void enable() {
    Log.enter(TAG, "enable", "make enable the Orientation Event Listener");
    super.enable();
  }

  @Override
  public void disable() {
    Log.enter(TAG, "disable", "make disable the Orientation Event Listener");
    super.disable();
  }

  private boolean isAutoRotateEnabled() {
    // Reads the ACCELEROMETER_ROTATION setting; 1 means auto-rotate is on, and a missing value
    // counts as off.
    return Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
  }
}
