/*
 * Coordinates ad playback around a content video. Player events from the listener returned by
 * getPlayerEventListener, seeks and ad client callbacks all funnel into queryAd, which posts a
 * message so that the decision runs later on the handler in _queryAd. That method plays an already
 * downloaded ad, starts downloading a queued ad break, or schedules pre-, mid- or post-roll
 * downloads from the content's progress. When a download finishes, the client calls back into
 * playAd, which pulls a matching ad and hands it to the AdEventListener. An empty download queue
 * triggers another query, so querying repeats until nothing is due and content resumes.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import jp.co.welnono.ulizaplayer.ads.AdClientInitParam;
import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.PlayerControlListenerHelper;
import jp.co.welnono.ulizaplayer.media.UserDefinedMetaData;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Ad;

public class AdManager implements AdManagerInterface {
	protected static final String TAG = AdManager.class.getSimpleName();

	/**
	 * Relays stop, completion, skip, start and pause to mAdEventListener when one is set.
	 * onPlaying instead starts an ad query, but only while the player holds the content asset, so
	 * a playing ad does not trigger another query.
	 */
	private IPlayerControlListener mPlayerControlEventListener = new PlayerControlListenerHelper() {
        @Override
		protected void onStop(final PlayerControlEvent event) {
            Log.enter(TAG, "onStop", "pos=" + event.msec);
            if(mAdEventListener != null) {
            	mAdEventListener.onStop(event);
            }
        }

        @Override
		public void onSeek(final PlayerControlEvent event) {
            Log.enter(TAG, "onSeek", "pos=" + event.msec);
        }

        @Override
		public void onPlaying(final PlayerControlEvent event) {
        	Log.enter(TAG, "onPlaying", "pos=" + event.msec);
        	if(isPlayingContentVideo()) {
        		queryAd();
        	}
        }

        @Override
		public void onCompletion(final PlayerControlEvent event) {
        	Log.enter(TAG, "onCompletion", "");
            if(mAdEventListener != null) {
            	mAdEventListener.onCompletion(event);
            }
        }

        @Override
		public void onSkip(final PlayerControlEvent event) {
            Log.enter(TAG, "onSkip", "");
            if(mAdEventListener != null) {
            	mAdEventListener.onSkip(event);
            }
        }

        @Override
		protected void onStart(final PlayerControlEvent event) {
            Log.enter(TAG, "onStart", "");
            if(mAdEventListener != null) {
            	mAdEventListener.onStart(event);
            }
        };

        @Override
		protected void onPause(final PlayerControlEvent event) {
            Log.enter(TAG, "onPause", "");
            if(mAdEventListener != null) {
            	mAdEventListener.onPause(event);
            }
        }
    };

	/**
	 * Message codes for mHandler, dispatched in handleMessage.
	 */
	private static final int WHAT_QUERY_AD = 7;
	private static final int WHAT_UPDATE_PROGRESS = 8;
	
	/**
	 * mAdClientListener is already assigned here because field initializers run before the
	 * constructor body, so the client receives a non-null listener. A null adClient is accepted,
	 * and most methods then return early.
	 */
	public AdManager(final Fragment fragment,
			final AdProgressInterface adProgress,
			final AdEventListener adEventListener,
			final AdClientInterface adClient) {
		Log.enter(TAG, "AdManager", "");
		mFragment = fragment;
		mAdProgress = adProgress;
		mAdEventListener = adEventListener;
		mAdClient = adClient;
		mHandler = new MyHandler(this);
		
		if(mAdClient != null) {
			mAdClient.setListener(mAdClientListener);
		}
    }
	
	@Override
	public void stopContent() {}
	
	@Override
	public void pause() {}
	
	@Override
	public void resume() {}
	
	@Override
	public IPlayerControlListener getPlayerEventListener() {
		Log.d(TAG, "getPlayerEventListener");
		return mPlayerControlEventListener;
	}
	
	
	/**
	 * Seek types understood by seekContent.
	 */
	public static final int START_SEEK_TYPE = 1;
	public static final int END_SEEK_TYPE = 2;
	public static final int REPLAY_SEEK_TYPE = 3;
	@Override
	public void seekContent(final int position, final int type) {
		switch (type) {
		case START_SEEK_TYPE:
			if(isPlayingContentVideo()) {
				if(position >= 0 && position > mAdProgress.getAdProgress().getPlayer().getCurrentPosition()) {
					updateAdStatus(position);
					if(mAdClient != null) {
						mAdClient.scheduleMidRollDownloadWithSeekPosition(position);
					}
					queryAd();
				}
			}
			break;
		case END_SEEK_TYPE:
			if(isPlayingContentVideo()) {
				if(position >= 0) {
					updateAdStatus(position);
					if(mAdClient != null) {
						mAdClient.scheduleMidRollDownloadWithSeekPosition(position);
					}
					queryAd();
				}
			}
			break;
		case REPLAY_SEEK_TYPE:
			// Position 1 makes every mid-roll break placed after 1 match updateAdStatus's
			// condition, so all of them become eligible again on replay.
			updateAdStatus(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Empties the download queue, then matches only breaks lying after seekPosition. 0 and -1,
	 * which pullAd treats as pre-roll and post-roll, and Integer.MIN_VALUE are rejected outright.
	 * With seekPosition 30000, a break at 60000 matches and one at 20000 does not. Matched breaks
	 * get their consumed status reset when RemoteEnv allows it, and their downloaded ads cleared.
	 */
	private void updateAdStatus(final int seekPosition) {
		if(mAdClient == null) {
			return;
		}
		
		mAdClient.clearDownloadQueue();
		if(RemoteEnv.isAllowResetMidRollStatus()) {
			mAdClient.resetAdBreakConsumeStatus(new AdClientInterface.Condition() {
				@Override
				public boolean evaluateWithPosition(int position) {
					Log.enter(TAG, "evaluateWithPosition", "");
					if(position == 0 || position == -1 || position == Integer.MIN_VALUE) {
						return false;
					}
					
					return (position > seekPosition);
				}
			});
		}
		mAdClient.clearDownloadAd(new AdClientInterface.Condition() {
			@Override
			public boolean evaluateWithPosition(int position) {
				Log.enter(TAG, "evaluateWithPosition", "");
				if(position == 0 || position == -1 || position == Integer.MIN_VALUE) {
					return false;
				}
				
				return (position > seekPosition);
			}
		});
	}

	/**
	 * A finished download leads straight to playAd, and an empty queue re-enters queryAd so the
	 * next break gets scheduled.
	 */
	private final AdClientInterface.AdClientListener mAdClientListener = new AdClientInterface.AdClientListener() {
		
		@Override
		public void onInitDone() {
			Log.enter(TAG, "onInitDone", "");
		}

		@Override
		public void onDownloadAd() {
			Log.enter(TAG, "onDownloadAd", "");
			playAd();
		}
		
		@Override
		public void onDownloadQueueEmpty() {
			Log.enter(TAG, "onDownloadQueueEmpty", "");
			queryAd();
		}
		
		@Override
		public boolean isPanorama() {
			if (mAdProgress != null && mAdProgress.getAdProgress() != null) {
	            MoviePlayerParam param = mAdProgress.getAdProgress().getMoviePlayerParam();
	            if (!(param == null || param.getPanoramaParam() == null)) {
	                return true;
	            }
	        }
	        return false;
		}
		
	};
	
	@Override
	public String getAdUrl() {
    	if(mAdClient != null) {
    		return mAdClient.getAdUri();
    	}
    	return null;
    }
	
	@Override
	public void queryAd() {
	    Log.d(TAG, "WHAT_QUERY_AD");
		mHandler.sendEmptyMessage(WHAT_QUERY_AD);
	}
	
	private void _queryAd() {
		Log.enter(TAG, "_queryAd", "");
		if(mAdProgress == null) {
			return;
		}
		if(mAdClient == null) {
			return;
		}
		
		// Queries run only while the listener reports its fragment as resumed; otherwise the query
		// is dropped and not retried.
		if(!mAdEventListener.isResumedFragment()) {
			Log.d(TAG, "Cancel query ad since fragment has already been in resume status");
			return;
		}
		
		// While the client is initializing, the query is re-posted after 1000 ms, repeating until
		// initialization ends.
		if(mAdClient.isInitializing()) {
			Log.d(TAG, "Cancel query ad since initialization has not been completed");
			mHandler.sendEmptyMessageDelayed(WHAT_QUERY_AD, 1000);
			return;
		}
		
		// A second linear ad is never started over a running one; the listener gets
		// ANOTHER_LINEARAD_PLAYING instead.
		if(isPlayingLinearAd()) {
			mAdProgress.getAdProgress().getPlayer();
			
			Log.d(TAG, "query Ad cancelled!! Already another LinearAd is playing");
			mAdEventListener.error(AdEventListener.ANOTHER_LINEARAD_PLAYING, null);
			return;
		}
		
		// Already downloaded ads take priority over queued downloads, which take priority over
		// scheduling new ones.
		int count = mAdClient.downloadedAdCount();
		if(count > 0) {
			playAd();
			return;
		}
		
		count = mAdClient.downloadQueueCount();
    	if(count > 0) {
    		mAdClient.startDownloadAdBreak();
    		return;
    	}
		
		// reserved until download timing of ad
		AdProgress adProgress = mAdProgress.getAdProgress();
		MoviePlayerAsset contentVideoAsset = adProgress.getContentVideoAsset();
		MoviePlayerParam contentVideoMoviePlayerParam = adProgress.getMoviePlayerParam();
		if(contentVideoAsset == null || contentVideoMoviePlayerParam == null) {
			return;
		}
		
		// Before the content has played once, a pre-roll is scheduled, plus mid-rolls up to the
		// start position when playback starts late. The start position is multiplied by 1000 to
		// match the scale of seek positions.
		if(!contentVideoAsset.isPlayedOnce()) {
			mAdClient.schedulePreRollDownload();
			if(contentVideoMoviePlayerParam.getStartPosition() > 0) {
				mAdClient.scheduleMidRollDownloadWithSeekPosition(contentVideoMoviePlayerParam.getStartPosition() * 1000);
			}
		}
		else {
			// After playback has begun, finished content schedules the post-roll. Otherwise
			// mid-rolls are looked up 5000 ahead of the current position, for example at 42000
			// when the position is 37000.
			if(isContentVideoCompleted()) {
				mAdClient.schedulePostRollDownload();
			}
			else {
				int playingPosition = getContentVideoCurrentPosition();
				playingPosition += 5 * 1000;
				mAdClient.scheduleMidRollDownloadWithPlayingPosition(playingPosition);
			}
		}
		
		// If scheduling queued nothing, no ad is due, so content is told to resume.
		count = mAdClient.downloadQueueCount();
    	if(count > 0) {
    		mAdClient.startDownloadAdBreak();
    	}
    	else {
    		Log.enter(TAG, "resumeContent", "");
    		mAdEventListener.resumeContent();
    	}
	}
	
	@Override
	public int getAdCount() {
		if(mAdClient == null) {
			return -1;
		}
		
    	return mAdClient.getAdCount();
    }
    
	/**
	 * Runs once a download is ready. It backs off while a linear ad is running or the content is
	 * paused; otherwise it pulls an ad the condition accepts and passes the result to loaded.
	 */
	private void playAd() {
		Log.enter(TAG, "playAd", "");
		if(mAdClient == null) {
			return;
		}
		if(mAdProgress == null) {
			return;
		}
		
		if(isPlayingLinearAd()) {
			Log.v(TAG, "playAd: isPlayingLinearAd() == true");
			return;
		}
		
		AdProgress adProgress = mAdProgress.getAdProgress();
		
		if(isPlayingContentVideo()) {
			final int currentState = adProgress.getPlayer().getCurrentState();
			// 4: paused state
			if(currentState == 4) {
				Log.v(TAG, "playAd: currentState is in pause state");
				return;
			}
		}
		
		// Pre-roll (0) and post-roll (-1) breaks are accepted in every case, with a log when they
		// come outside their usual timing. Before first play, a positive position passes only when
		// the start position is above 0 and the break is at or before it: start 30 becomes 30000,
		// so a break at 20000 passes and one at 40000 does not. After first play, a break passes
		// once the last playback position has reached it.
		Ad ad = mAdClient.pullAd(new AdClientInterface.Condition() {
			@Override
			public boolean evaluateWithPosition(int position) {
				if(mAdProgress == null || mAdProgress.getAdProgress() == null) {
					return false;
				}
				
				AdProgress adProgress = mAdProgress.getAdProgress();
				MoviePlayerAsset contentVideoAsset = adProgress.getContentVideoAsset();
				MoviePlayerParam contentVideoMoviePlayerParam = adProgress.getMoviePlayerParam();
				
				Log.enter(TAG, "evaluateWithPosition", "");
				if(position == 0) {
					if(contentVideoAsset.isPlayedOnce()) {
						Log.d(TAG, "Found PreRoll even if the playback has been already started");
					}
                    return true;
				}
				if(position == -1) {
					if(!contentVideoAsset.isPlaybackFinished()) {
						Log.d(TAG, "Found PostRoll even if the playback is not completed yet");
					}
                    return true;
				}
				
				if(position > 0) {
					if(!contentVideoAsset.isPlayedOnce()) { // start position
						int startPosition = contentVideoMoviePlayerParam.getStartPosition();
						if(startPosition > 0) {
							startPosition *= 1000;
							return (position <= startPosition);
						}
					}
					else { // mid roll position
						int lastPlaybackPosition = contentVideoAsset.getLastPlaybackPosition();
						return (lastPlaybackPosition >= position);
					}
				}
				
				return false;
			}
		});
		
		mAdEventListener.loaded(ad);
	}
    
	/**
	 * The player's asset is checked first, and the progress's current asset only when the player
	 * or its asset is missing. An unfinished LinearAdAsset counts as playing.
	 */
	private boolean isPlayingLinearAd() {
		if(mAdProgress == null || mAdProgress.getAdProgress() == null) {
    		return false;
    	}

    	AdProgress adProgress = mAdProgress.getAdProgress();
    	
    	MoviePlayerInterface moviePlayer = adProgress.getPlayer();
    	MoviePlayerAsset moviePlayerAsset = adProgress.getCurrentMoviePlayerAsset();
    	
    	if(moviePlayer != null && moviePlayer.getAsset() != null) {
    		if(moviePlayer.getAsset() instanceof LinearAdAsset) {
    			if(moviePlayer.getAsset().isPlaybackFinished()) {
    				return false;
    			}
    			return true;
    		}
    	}
    	else if(moviePlayerAsset != null && moviePlayerAsset instanceof LinearAdAsset) {
    		if(moviePlayerAsset.isPlaybackFinished()) {
    			return false;
    		}
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Missing progress or a missing content asset counts as completed, which makes _queryAd
     * schedule the post-roll.
     */
    private boolean isContentVideoCompleted() {
    	if(mAdProgress == null || mAdProgress.getAdProgress() == null) {
    		return true;
    	}
    	
    	AdProgress adProgress = mAdProgress.getAdProgress();
    	
    	MoviePlayerAsset contentVideoMoviePlayerAsset = adProgress.getContentVideoAsset();
    	if(contentVideoMoviePlayerAsset == null) {
    		return true;
    	}
    	
    	if(contentVideoMoviePlayerAsset.isPlaybackFinished()) {
    		return true;
    	}	
    	
    	return false;
    }
    
    /**
     * True only when the player's asset equals the content asset, meaning content rather than an
     * ad is loaded.
     */
    private boolean isPlayingContentVideo() {
    	if(mAdProgress == null || mAdProgress.getAdProgress() == null) {
    		return false;
    	}

    	AdProgress adProgress = mAdProgress.getAdProgress();
    	
    	MoviePlayerInterface moviePlayer = adProgress.getPlayer();
    	if(moviePlayer == null || moviePlayer.getAsset() == null) {
    		return false;
    	}
    	
    	MoviePlayerAsset contentVideoMoviePlayerAsset = adProgress.getContentVideoAsset();
    	if(contentVideoMoviePlayerAsset == null) {
    		return false;
    	}
    	
    	if(moviePlayer.getAsset().equals(contentVideoMoviePlayerAsset)) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Gives the live position while content is in the player, otherwise the content asset's last
     * playback position. Returns Integer.MIN_VALUE when neither is available.
     */
    private int getContentVideoCurrentPosition() {
    	if(mAdProgress == null || mAdProgress.getAdProgress() == null) {
    		return Integer.MIN_VALUE;
    	}

    	AdProgress adProgress = mAdProgress.getAdProgress();
    	
    	if(isPlayingContentVideo()) {
    		return adProgress.getPlayer().getCurrentPosition();
    	}
    	else {
    		MoviePlayerAsset contentVideoAsset = adProgress.getContentVideoAsset();
    		if(contentVideoAsset != null) {
    			return contentVideoAsset.getLastPlaybackPosition();
    		}
    	}
    	
    	return Integer.MIN_VALUE;
    }
    
    /**
     * Adds one live ad break per URL, each built from the same builder with VAST type, that URL
     * and the metadata's play position as mid-roll max. Downloading starts once, after all breaks
     * are added.
     */
    public void addLiveAdBreak(final UserDefinedMetaData userDefinedMetaData) {
    	AdClientInitParam.Builder builder = new AdClientInitParam.Builder();
    	for(String url : userDefinedMetaData.getUrls()) {
    		builder.setAdType(AdClientInitParam.TYPE_VAST).setAdUri(url).setMidRollMax(userDefinedMetaData.getPlayPosition());
			mAdClient.addLiveAdBreak(builder.build());
		}
    	
    	mAdClient.startDownloadAdBreak();
    }
    
    // Handler 
    private Handler mHandler;
    /**
     * Hands each message to handleMessage of the AdManager given at construction.
     */
    private static class MyHandler extends WeakReferenceHandler<AdManager> {

		public MyHandler(final AdManager object) {
			super(object);
		}

		@Override
		protected void handleMessage(Message msg, final AdManager object) {
			object.handleMessage(msg);
		}
    	
    }
    
    private void handleMessage(final Message msg) {
    	switch (msg.what) {
        case WHAT_QUERY_AD:
        	Log.enter(TAG, "handleMessage", "WHAT_QUERY_AD");
        	_queryAd();
        	break;    
        case WHAT_UPDATE_PROGRESS:
        	Log.enter(TAG, "handleMessage", "WHAT_UPDATE_PROGRESS");
        	updateProgress();    
        	break;    
       default:
    	   Log.enter(TAG, "handleMessage", "");
    	   break;      
       }
	}
	
	/**
	 * Removing any pending WHAT_UPDATE_PROGRESS first keeps only one tick scheduled. Each tick
	 * refreshes ad status from the current position and re-posts itself at the next whole-second
	 * boundary, scaled by playback speed.
	 */
	private void updateProgress() {
		Log.d(TAG, "WHAT_UPDATE_PROGRESS");
		mHandler.removeMessages(WHAT_UPDATE_PROGRESS);

		if(mAdProgress == null || mAdProgress.getAdProgress() == null) {
			return;
		}
		if (mAdProgress.getAdProgress().getPlayer() == null) {
			return;
		}

		AdProgress adProgress = mAdProgress.getAdProgress();

		int position = adProgress.getPlayer().getCurrentPosition();
		updateAdStatus(position);
		// Position 12300 gives a delay of 700, and at speed 2.0 the next tick is sent after 350
		// ms.
		double delay = 1000 - (position % 1000);
		double speed = adProgress.getMoviePlayerParam().getSpeed();
		mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_PROGRESS, (int)(delay / speed));
	}

	private Fragment mFragment;
	private AdEventListener mAdEventListener;
	private AdProgressInterface mAdProgress;
	private AdClientInterface mAdClient;
}
