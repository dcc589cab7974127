/*
 * Tracks audio focus for music-stream playback and forwards focus changes and becoming-noisy
 * broadcasts to one LocalAudioStateChangeListener. requestAudioFocus asks the AudioManager for
 * focus when it is not held and registers the noisy receiver once. releaseAudioFocus undoes both,
 * and onAudioFocusChange updates the stored state as the system reports gains and losses. The
 * focus state and registration flag are shared across these paths; request and release are
 * synchronized, but the focus callback and hasAudioFocus are not. Release only acts after a
 * request has registered the receiver.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Manages the audio focus and notifies when the audio becomes noisy
 *
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	
	/**
	 * Each of the first four methods matches one branch of onAudioFocusChange;
	 * onUnpluggedAudioHardware comes from the noisy receiver.
	 */
	public interface LocalAudioStateChangeListener {
		abstract void onObtainAudioFocus();
		abstract void onLossAudioFocus();
		abstract void onLossAudioFocusTransient();
		abstract void onLossAudioFocusTransientCanDuck();
		abstract void onUnpluggedAudioHardware();
	}

    /**
     * LOSS is treated like NONE by requestAudioFocus, so focus lost to another app is requested
     * again on the next call.
     */
    private static final int AUDIO_FOCUS_NONE = 0;
    private static final int AUDIO_FOCUS_OBTAINED = 1;
    private static final int AUDIO_FOCUS_LOSS = 2;
    
    private int mAudioFocusState;
    private Context mContext;
    private AudioManager mAudioManager;
    private LocalAudioStateChangeListener mLocalListener;

	/**
	 *  receiver that is called when the audio becomes noisy 
	 */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.enter(TAG, "onReceive", "");
			// Only the becoming-noisy action reaches the listener, and nothing happens while no
			// listener is set.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Log.d(TAG, "Audio becoming noisy");
				if(mLocalListener != null){
					mLocalListener.onUnpluggedAudioHardware();
				}
			}
		}
	};
	/**
	 * This flag gates both the receiver unregistration and the focus abandon in releaseAudioFocus.
	 */
	private boolean isRegistered = false;

    public AudioFocusHelper(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    public void setAudioFocusChangeListener(LocalAudioStateChangeListener listener) {
    	mLocalListener = listener;
    }

	/**
	 * Obtain audio focus
	 * If you have not yet obtained, obtain the audio focus
	 * Register the audio noise sensitive receiver
	 */
	public synchronized void requestAudioFocus() {
        // No new request is made while OBTAINED. A refused request sets NONE rather than LOSS, so
        // hasAudioFocus returns false and the next call tries again.
        if (mAudioFocusState == AUDIO_FOCUS_NONE || mAudioFocusState == AUDIO_FOCUS_LOSS) {
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            mAudioFocusState = (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ?
                    AUDIO_FOCUS_NONE : AUDIO_FOCUS_OBTAINED;
        }
        // The receiver is registered even when focus was refused, so unplug events still arrive.
        if (!isRegistered) {
			mContext.registerReceiver(mAudioNoisyReceiver, new IntentFilter(
					AudioManager.ACTION_AUDIO_BECOMING_NOISY));
           isRegistered = true;
        }
    }
    
    /**
     * Release the audio focus
     */
    public synchronized void releaseAudioFocus() {
        if(isRegistered){
        	// An unregister failure is logged and swallowed so focus is still abandoned and the
        	// state reset.
        	try {
        	   mContext.unregisterReceiver(mAudioNoisyReceiver);
        	} catch(Exception e) {
        	   Log.d(TAG, e.getMessage());
        	}
            // Focus is abandoned only inside this branch, so calling release before any request
            // changes nothing.
            mAudioManager.abandonAudioFocus(this);
            mAudioFocusState = AUDIO_FOCUS_NONE;
            isRegistered = false;
        }
    }

	/**
	 * Whether the audio focus is obtained
	 * @return true if it was obtained
	 */
	public boolean hasAudioFocus() {
        // True only after a granted request or an AUDIOFOCUS_GAIN callback, until a loss or
        // release.
        return mAudioManager != null && mAudioFocusState == AUDIO_FOCUS_OBTAINED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.enter(TAG, "onAudioFocusChange", "focusChange=" + focusChange);
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
        	mAudioFocusState = AUDIO_FOCUS_OBTAINED;
        	if(mLocalListener != null){
    			mLocalListener.onObtainAudioFocus();
    		}
        	break;
        // Ducking leaves the state at OBTAINED, so hasAudioFocus stays true; only the listener
        // learns of it.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK :
        	if(mLocalListener != null){
    			mLocalListener.onLossAudioFocusTransientCanDuck();
    		}
        	break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT :
			// Transient and permanent loss both store LOSS; only the listener callback tells them
			// apart.
			mAudioFocusState = AUDIO_FOCUS_LOSS;
        	if(mLocalListener != null){
    			mLocalListener.onLossAudioFocusTransient();
    		}
        	break;
        case AudioManager.AUDIOFOCUS_LOSS:
        	Log.d(TAG, "Stop playback since loss audio focus");
			mAudioFocusState = AUDIO_FOCUS_LOSS;
        	if(mLocalListener != null){
    			mLocalListener.onLossAudioFocus();
    		}
        	break;
				}
			}
    private static final String TAG = AudioFocusHelper.class.getSimpleName();
	}
