/*
 * Checks whether Google Play services are usable and, when they are not, shows Google's resolution
 * dialog inside a support DialogFragment. Android TV is always reported as unavailable and never
 * prompted. A static done flag records that an update check has run, so the fOnce overload can
 * skip repeat prompts for the rest of the process.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SupportErrorDialogFragment;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.Util;

public class GooglePlayUtil {
	
	/**
	 * Request code passed to getErrorDialog; the result of the resolution flow comes back to the
	 * activity under this code.
	 */
	public static final int REQUEST_CODE_GOOGLE_PLAY = 8811;

	public static boolean isGooglePlayServicesAvailable(Context con) {
		if (Util.isAndroidTv(con)) {
			return false;
		}
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(con);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}

	public static boolean updateGooglePlayServices(Activity activity,
			DialogInterface.OnCancelListener listener, boolean fOnce) {
		Log.enter(TAG, "updateGooglePlayServices");
		// With fOnce false the check always runs. done is set by any earlier two-argument call
		// that got past the TV check, even when services were fine.
		if (fOnce && done) {
			return false;
		}
		return updateGooglePlayServices(activity, listener);
	}

	public static boolean updateGooglePlayServices(Activity activity,
			DialogInterface.OnCancelListener listener) {
		Log.enter(TAG, "updateGooglePlayServices");
		if (Util.isAndroidTv(activity)) {
			return false;
		}
		// Set before the availability check, so a successful check also counts as done.
		done = true;
		GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
		int code = gapi.isGooglePlayServicesAvailable(activity);

		if (code != ConnectionResult.SUCCESS) {
			String message = "Google Play 開発者サービスのエラー code=" + code;
			Log.e(TAG, message);
			if (BuildConfig.DEBUG_TOAST) {
				Toast.makeText(activity, "[DBG]" + message, Toast.LENGTH_SHORT)
						.show();
			}
			
			showErrorDialogFragment(activity, code,
					REQUEST_CODE_GOOGLE_PLAY, listener);
			// True means a problem was detected, even when getErrorDialog gave no dialog for that
			// code and nothing was shown.
			return true;
		}
		return false;
	}
	

	private static boolean showErrorDialogFragment(Activity activity, int error_code, int request_code, DialogInterface.OnCancelListener listener) {
		Log.enter(TAG,"showErrorDialogFragment");

		GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
		Dialog errorDialog = gapi.getErrorDialog(activity, error_code, request_code, listener);
		if (errorDialog != null) {
			// Outside touches cannot dismiss the dialog, so it closes through its button or a
			// cancel that reaches the listener.
			errorDialog.setCanceledOnTouchOutside(false);
			// The activity must be a FragmentActivity; any other Activity fails this cast with
			// ClassCastException.
			FragmentActivity fragmentActivity = (FragmentActivity) activity;
			FragmentManager manager = fragmentActivity.getSupportFragmentManager();
			SupportErrorDialogFragment errorFragment = SupportErrorDialogFragment.newInstance(errorDialog, listener);
			errorFragment.show(manager, "GooglePlayServicesErrorDialog");
			return true;
		}
		return false;
	}

	private static final String TAG = GooglePlayUtil.class.getSimpleName();
	private static boolean done = false;
}
