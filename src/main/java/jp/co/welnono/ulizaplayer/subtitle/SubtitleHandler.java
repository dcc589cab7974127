/*
 * Manages subtitle tracks during playback. parseJson collects (language, URL) pairs and applies
 * text colour, background colour and font to the SubtitleLayout. loadLangs then starts a
 * background thread that parses each WebVTT URL and appends it to the index-aligned subtitles and
 * labels lists, where slot 0 is the "off" entry. After the first track loads, onReady runs on the
 * main thread. While playing with a track other than 0 selected, handleMessage calls
 * refreshContent every 50 ms on the loader thread; it reads the media clock, finds the cues and
 * posts them to the layout on the main thread. Calls need the order parseJson, loadLangs, then
 * setLanguage or startWhenReady.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttSubtitleParser;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleHandler implements Handler.Callback {

	public static final String KEY_SUBTITLE_BACKGROUND_COLOR = "backgroundColor";
	public static final String KEY_SUBTITLE_COLOR = "color";
	public static final String KEY_SUBTITLE_SRC = "src";
	public static final String KEY_SUBTITLE_FONT_FAMILY = "fontFamily";

	public static final String KEY_SUBTITLE_SRC_LABEL = "label";
	public static final String KEY_SUBTITLE_SRC_URL   = "url";
	
	private static final String TAG = SubtitleHandler.class.getSimpleName();
	private static final int DEFAULT_LABEL   = 0;
	/**
	 * This field is static and each constructor overwrites it with the localized "off" string, so
	 * all instances share the last value.
	 */
	private static       String OFF_LABEL    = "OFF";
	private static final int    UPDATE_INTERVAL = 50;
	private final int UPDATE_TEXT_MESSAGE_WHAT = 1;
	
	private static final String KEY_BG_COLOR_OLD = "background_color";
	private static final String KEY_FONT_OLD     = "font_family";
	
	
	public interface SubtitleStateListener {
		void onReady();
	}
	
	private Context       mContext;
	private SubtitleLayout subtitleView;
	private ArrayList<ISubtitle> subtitles               = new ArrayList<ISubtitle>();
	/**
	 * parseJson appends to this list and nothing here clears it, so parsing twice adds the sources
	 * twice.
	 */
	private ArrayList<SubItem>   jsonLangs               = new ArrayList<SubItem>();
	private ArrayList<String>    labels                  = new ArrayList<String>();
	private int                  currentLangIndex        = DEFAULT_LABEL;
	private IMediaClock          mMediaClock;
	/**
	 * Every setCues call goes through this main-thread handler because the layout is a view.
	 */
	private Handler mUpdateHandler                       = new Handler(Looper.getMainLooper());
	
    private HandlerThread       mLoadCueThread;
    private Handler             mLoadCueHandler;
	
    private List<? extends Cue> currentCues;
    private int                 mNextEventIndex = -2;
    /**
     * Forces one render even if the event index has not changed; setLanguage and refresh set it.
     */
    private boolean             doUpdate = false;
    private boolean             isPaused = true;
    private SubtitleStateListener stateListener;
	
	public SubtitleHandler(Context context, SubtitleLayout layout) {
		Log.v(TAG, "SubtitleHandler");
		mContext = context;
		OFF_LABEL = context.getString(R.string.subtitle_label_off);
		clearSubtitles();
		
		this.subtitleView = layout;
		// A handler made with no argument binds to the caller's looper and has no callback, so
		// update messages reach handleMessage only after loadLangs replaces it.
		mLoadCueHandler   = new Handler();
		isPaused = true;
	}
	
	/*
	 * subtitles にnullを追加する
	 * labels に Off を追加する
	 * 表示言語インデックスを初期値にする
	 * 
	 * */
	private void clearSubtitles() {
		subtitles.clear();
		subtitles.add(null);
		labels.clear();
		labels.add(OFF_LABEL);
		currentLangIndex = DEFAULT_LABEL;
	}
	
	public int getLanguage() {
		return currentLangIndex;
	}

	public synchronized void setLanguage(int l) {
		Log.enter(TAG, "setLanguage", "lang=" + l);
		if(subtitles.size() == 0) {
			return;
		}
		
		// The range is checked against labels; it matches subtitles because load() grows both
		// lists together.
		if(l < 0 || labels.size() <= l) {
			return;
		}
		
		currentLangIndex = l;
		doUpdate = true;
		// Dropping the previous cues keeps the old track's cues from being passed to the new
		// track's findCues.
		currentCues = null;
		// Removing pending messages before sending one keeps a single update loop running instead
		// of several.
		mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
		mLoadCueHandler.sendEmptyMessage(UPDATE_TEXT_MESSAGE_WHAT);
	}
	
	public int setDefaultLanguage() {
		Log.enter(TAG, "setDefaultLanguage");
		int defLang = DEFAULT_LABEL;
		setLanguage(DEFAULT_LABEL);
		return defLang;
	}
	
	public synchronized int toggleLanguage() {
		Log.enter(TAG, "toggleLanguage");
		// Wraps around: with labels [OFF, Eng, Jap], index 2 goes to 0 and index 0 goes to 1.
		int l = currentLangIndex == labels.size() - 1 ? 0 : currentLangIndex + 1;
		setLanguage(l);
		return l;
	}
	
	public synchronized void refresh() {
		Log.enter(TAG, "refresh");
		doUpdate = true;
		refreshContent();
	}
	
	public void setMediaClock(IMediaClock c) {
		Log.enter(TAG, "setMediaClock");
		this.mMediaClock = c;
	}
	
	public void startWhenReady() {
		Log.enter(TAG, "startWhenReady");
		isPaused = false;
		mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
		mLoadCueHandler.sendEmptyMessage(UPDATE_TEXT_MESSAGE_WHAT);
	}
	
	public void pause() {
		Log.enter(TAG, "pause");
		isPaused = true;
		mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
		// After the loop is stopped, one last refresh runs on the caller's thread so the screen
		// matches the paused position.
		refreshContent();
	}
	
	public void release() {
		Log.enter(TAG, "release");
		// quit() ends the loader looper and discards any queued update messages.
		pause();
    	if(mLoadCueThread != null) {
    		mLoadCueThread.quit();
    	}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what != UPDATE_TEXT_MESSAGE_WHAT) {
			return false;
		}
		
		refreshContent();
		
		if(isPaused) {
			return true;
		}
		
		// The loop stops while "off" is selected; the next setLanguage sends a new message to
		// restart it.
		if(currentLangIndex == 0) {
			return true;
		}

		/** DOES NOT wait for frame, may spin the CPU up **/
		mLoadCueHandler.sendEmptyMessageDelayed(UPDATE_TEXT_MESSAGE_WHAT, UPDATE_INTERVAL);
		return true;
	}
	
    private synchronized void refreshContent() {
    	// With only the "off" slot present, no track has loaded yet, so even the clearing step is
    	// skipped.
    	if(subtitles.size()<= 1) return;
    	
    	ISubtitle subtitle = subtitles.get(currentLangIndex);
    	if(subtitle == null) {
			// Posting at the front of the queue clears the subtitles ahead of other pending
			// main-thread work.
			mUpdateHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					List<Cue> emptyCues = Collections.emptyList();
	                subtitleView.setCues(emptyCues);
				}
			});
			return;
    	}
    	if(mMediaClock == null) return;
    	
        long currentPositionUs = mMediaClock.getCurrentPosition();
        int nextEventIndex = subtitle.getNextEventIndex(currentPositionUs);
        // If the clock stays inside the same event interval and no forced update is pending, the
        // method returns without posting anything.
        boolean needsRender = nextEventIndex != mNextEventIndex || doUpdate;
        if (!needsRender) return;
        doUpdate = false;
        
        // Render current cues.
        if (mNextEventIndex > nextEventIndex) {
            // We're seeking or playing backwards. Clear currentCues so that the cue load
            // logic in the block below can apply correctly.
            currentCues = null;
        }
        mNextEventIndex = nextEventIndex;
        
        // The previous cue list is passed back in; after a language change or a backward seek it
        // is null.
        List<? extends Cue> newCues = subtitle.findCues(currentPositionUs, (List<WebVttCue>)currentCues);
        // mNextEventIndex has already moved on, so a null result is not retried until the index
        // changes or doUpdate is set.
        if(newCues == null) {
        	Log.d(TAG, "find cues is null");
        	return;
        }
        currentCues = newCues;
        
		// The runnable reads currentCues when it runs, so it shows whatever list is newest at that
		// moment.
		mUpdateHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
                subtitleView.setCues(currentCues);
			}
		});
	}
    
	public boolean parseJson(JSONObject subJson) throws JSONException {
		Log.enter(TAG, "parseJson");
		Log.v(TAG, subJson + "");
		//
		// json parse 
		//
		if(subJson == null) return false;
		// A missing or non-array "src" throws JSONException out of this method.
		JSONArray src = subJson.getJSONArray(KEY_SUBTITLE_SRC);
		if( src.length() == 0 ) return false;
		for(int i = 0 ; i < src.length(); i++) {
			String label;
			String url;
			String lang;
			// Entries missing a label or URL are logged and skipped.
			try {
				JSONObject s = src.getJSONObject(i);
				label = s.getString(KEY_SUBTITLE_SRC_LABEL);
				url = s.getString(KEY_SUBTITLE_SRC_URL);
			}catch(Exception e) {
				Log.e(TAG, e.getMessage());
				continue;
			}
			// The label cut to three characters becomes the language shown; an empty label drops
			// the entry.
			lang = cut(label);
			if(TextUtils.isEmpty(lang) == false) {
				jsonLangs.add(new SubItem(lang, url));
			}
		}
		// With no usable source, the styles below are not applied.
		if(jsonLangs.size() == 0) return false;
		
		
		//
		// COLOR
		try {
			// Only the first array element is used; any failure here is logged and the other
			// styles still apply.
			JSONArray color = subJson.getJSONArray(KEY_SUBTITLE_COLOR);
			String c = color.getString(0);
			subtitleView.setSubtitleTextColor(c);
		}catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		// BACKGROUND COLOR
		try {
			// new version : backgroundColor
			JSONArray bgc = subJson.optJSONArray(KEY_SUBTITLE_BACKGROUND_COLOR);
			if(bgc == null) {
				// old version : background_color
				bgc = subJson.getJSONArray(KEY_BG_COLOR_OLD);
			}
			String backgroundColor = bgc.getString(0);
			subtitleView.setSubtitleBgColor(backgroundColor);
		}catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		// FONT
		try {
			// new version : fontFamily
			JSONArray fam = subJson.optJSONArray(KEY_SUBTITLE_FONT_FAMILY);
			if(fam == null) {
				// old version : font_family
				fam = subJson.getJSONArray(KEY_FONT_OLD);
			}
			String family = fam.getString(0);
			// 0: normal, 1: sans, 2: serif, 3: monospace, -1: unknown
			int style = -1;
			style = "normal".equals(family)    ? 0 : style;
			style = "sans".equals(family)      ? 1 : style;
			style = "serif".equals(family)     ? 2 : style;
			style = "monospace".equals(family) ? 3 : style;
			Typeface font = null;
			switch (style) {
				case 0: {
					font = Typeface.DEFAULT;
					break;
				}
				case 1: {
					font = Typeface.SANS_SERIF;
					break;
				}
				case 2: {
					font = Typeface.SERIF;
					break;
				}
				case 3: {
					font = Typeface.MONOSPACE;
					break;
				}
			}
			if(font != null) {
				subtitleView.setSubtitleFont(font);
			}
			
		}catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		return true;
	}
	
	public synchronized ArrayList<String> getLabels() {
		// A copy is returned so callers cannot change the list that the loader thread adds to.
		return new ArrayList<String>(labels);
	}
	
	private String cut(String l) {
		if(TextUtils.isEmpty(l)) return null;
		// For example "English" becomes "Eng" and "ja" stays "ja".
		return l.substring(0, l.length() < 3 ? l.length() : 3);
	}
	
	public void loadLangs(SubtitleStateListener l) {
		Log.enter(TAG, "loadLangs");
		stateListener = l;
		mLoadCueThread = new HandlerThread("textParser") {
			@Override
			protected void onLooperPrepared() {
				Log.enter(TAG, "onLooperPrepared");
				for(int i = 0; i < jsonLangs.size(); i++) {
					if(jsonLangs.get(i) != null) {
						load(i);
					}
				}
				if(subtitles.size() <= 1) {
					this.quit();
				}
			}
		};
		mLoadCueThread.start();
		// getLooper waits until the new thread has prepared its looper, so this handler delivers
		// to handleMessage on the loader thread.
		mLoadCueHandler = new Handler(mLoadCueThread.getLooper(), this);
	}
	
	private void load(int index) {
		Log.enter(TAG, "load");
		ISubtitle subtitle = null;
		WebVttSubtitleParser parser = new WebVttSubtitleParser();
		
		SubItem subItem = jsonLangs.get(index);
		try {
			Log.v(TAG, "start parse subtitle: index=" + index);
			subtitle = parser.parse(mContext, subItem.getURL());
		}catch(ParserException e) {
			Log.e(TAG, e.getMessage());
			subtitle = null;
		}
    	
    	if(subtitle == null) return;
    	
    	int loadedSize;
    	// Both lists change under the same lock that setLanguage and refreshContent hold, so they
    	// are never seen with different sizes.
    	synchronized (this) {
    		subtitles.add(subtitle);
    		labels.add(subItem.getLanguage());
    		loadedSize = subtitles.size();
    	}
    	
    	// Only the first track to load, making the size 2 with the "off" slot, triggers the
    	// callback below.
    	if(loadedSize > 2) {
    		return;
    	}
    	
		mUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.enter(TAG, "run");
				if(stateListener != null) {
					stateListener.onReady();
				}
				// If playback was already started, the update message is sent again now that a
				// track exists to render.
				if(!isPaused) {
					startWhenReady();
				}
			}
		});
	}
	
}
