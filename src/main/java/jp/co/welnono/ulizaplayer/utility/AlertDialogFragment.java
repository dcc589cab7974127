/*
 * Shows an alert dialog whose title, message, button labels and an extra bundle travel as fragment
 * arguments, and reports clicks and cancels to a Listener. The static show methods pack the
 * strings into a Bundle under the KEY_ constants, attach it to a new instance and show it under a
 * tag. onCreateDialog then reads the same keys back through onCreateDialogByBuilder. Button clicks
 * look up the listener only when they fire, through findAlertDialogLister, and cancels use a
 * separate lookup that tries the parent fragment first. The tag given to show is what listeners
 * receive, so one listener can tell several dialogs apart.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.welnono.ulizaplayer.download.PreparationDownloadPlayback;

public class AlertDialogFragment extends DialogFragment {

	/**
	 * Button callbacks receive the fragment tag and the KEY_EXTPARAMS bundle; onCancel in this
	 * class always passes null as args.
	 */
	public interface Listener {
        void onPositiveClick(String tag, Bundle args);
        void onNegativeClick(String tag, Bundle args);
        void onCancel(String tag, Bundle args);
    }
	
    /**
     * These keys are shared by show and onCreateDialogByBuilder, so renaming one on only one side
     * breaks the round trip.
     */
    public static final String KEY_TITLE = "_title";
    public static final String KEY_MESSAGE = "_message";
    public static final String KEY_POSITIVE_BTN = "_positive_btn";
    public static final String KEY_NEGATIVE_BTN = "_negative_btn";
    public static final String KEY_EXTPARAMS = "_ext_params";
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateDialog", "");
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Argument handling sits in the protected onCreateDialogByBuilder, so a subclass can
        // change the content while keeping this builder bound to the hosting activity.
        return onCreateDialogByBuilder(builder, args);
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.enter(TAG, "onCancel", "");
        // The parent fragment wins over the activity here; unlike the click path, DialogCallback
        // is not consulted and no extra bundle is passed.
        Fragment parent = getParentFragment();
        if (parent instanceof Listener) {
            ((Listener) parent).onCancel(getTag(), null);
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof Listener) {
            ((Listener) activity).onCancel(getTag(), null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside no longer dismiss the dialog, so it closes through a button or
            // through a cancel that reaches onCancel.
            dialog.setCanceledOnTouchOutside(false);
        }
    }
    

    /**
     * Each later match overwrites the earlier one, so priority from lowest to highest is activity
     * as Listener, the activity's DialogCallback, parent as Listener, and the parent's
     * DialogCallback. Returns null when nothing matches, and a DialogCallback returning null also
     * overrides an earlier Listener match.
     */
    public Listener findAlertDialogLister() {
		Listener listener = null;
		FragmentActivity activity = getActivity();
		if (activity instanceof Listener) {
			listener = (Listener) activity;
		}
		if (activity instanceof PreparationDownloadPlayback.DialogCallback) {
			listener = ((PreparationDownloadPlayback.DialogCallback) activity)
			.getAlertDialogFragmentLister();
		}
		
		final Fragment parent = getParentFragment();
		if (parent instanceof Listener) {
			listener = (Listener) parent;
		}
		if (parent instanceof PreparationDownloadPlayback.DialogCallback) {
			listener = ((PreparationDownloadPlayback.DialogCallback) parent)
			.getAlertDialogFragmentLister();
		}
		
		return listener;
    }
    
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialogByBuilder(AlertDialog.Builder builder, final Bundle args) {
        // A missing or empty title or message is simply not set on the builder.
        String title = args.getString(KEY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String msg = args.getString(KEY_MESSAGE);
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        // Buttons are added only for non-null labels; an empty label still creates a button. For
        // example, show(..., "OK", null, extras) gives a single positive button.
        if (args.getString(KEY_POSITIVE_BTN) != null) {
            builder.setPositiveButton(args.getString(KEY_POSITIVE_BTN), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.enter(TAG, "onClick", "PositiveButton-onClick");
                    // When no listener is found the click is ignored and the dialog just closes.
                    Listener listener = findAlertDialogLister();
					if (listener == null) {
						return;
					}
					listener.onPositiveClick(getTag(),
							args.getBundle(KEY_EXTPARAMS));
                }
            });
        }
        if (args.getString(KEY_NEGATIVE_BTN) != null) {
            builder.setNegativeButton(args.getString(KEY_NEGATIVE_BTN), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.enter(TAG, "onClick", "NegativeButton-onClick");
                    Listener listener = findAlertDialogLister();
					if (listener == null) {
						return;
					}
					listener.onNegativeClick(getTag(),
							args.getBundle(KEY_EXTPARAMS));
                }
            });
        }
        return builder.create();
    }
    
	/**
	 * extParams may be null; listeners then receive null as args.
	 */
	public static void show(FragmentManager fm, String fragmentTag,
			String title, String message, String positiveBtn,
			String negativeBtn, Bundle extParams) {
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_POSITIVE_BTN, positiveBtn);
		args.putString(KEY_NEGATIVE_BTN, negativeBtn);
		args.putBundle(KEY_EXTPARAMS, extParams);

		show(fm, fragmentTag, args);
	}
	
	public static void show(FragmentManager fm, String fragmentTag,
			Bundle args) {
		// The title is logged under the label "message".
		Log.enter(TAG,
				"show",
				"message=" + args.getString(KEY_TITLE));
		AlertDialogFragment f = new AlertDialogFragment();
		f.setArguments(args);
		// fragmentTag becomes the getTag() value reported to every listener callback.
		f.show(fm, fragmentTag);
	}
	
    private static final String TAG = AlertDialogFragment.class.getSimpleName();
}
