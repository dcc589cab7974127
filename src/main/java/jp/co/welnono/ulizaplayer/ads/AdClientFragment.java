/*
 * Loads an ad playlist once, queues its ad breaks for download, and holds the downloaded ads until
 * the player pulls one for the current playback position. onCreate parses init parameters from the
 * fragment arguments, builds the AdBreakDataModel and starts the playlist loader. That loader's
 * callback fills the model and reports init done to a weakly held listener. Callers then schedule
 * pre-, mid- or post-roll breaks into the queue and call startDownloadAdBreak, which goes through
 * the handler so breaks download one at a time. Each finished break either stores its ads, tagged
 * with origin break and offset, or is marked consumed.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;

import jp.co.welnono.ulizaplayer.ads.loader.AdBreakLoader;
import jp.co.welnono.ulizaplayer.ads.loader.AdPlaylistLoader;
import jp.co.welnono.ulizaplayer.ads.loader.LoaderErrors;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.AdBreak.TimeOffset;
import jp.co.welnono.videoads.AdTemplateType;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.VideoAdsException;

/**
 * Both loader launchers, init and _startDownloadAdBreak, check isDownloadInProgress over both
 * loader IDs, so the playlist loader and the break loader never run at the same time.
 */
public class AdClientFragment extends Fragment implements AdClientInterface {

    /**
     * Argument key whose string value onCreate passes to AdClientInitParam.parseAdClientInitParam.
     */
    public static final String KEY_PARAM = "_param";
    protected static final String TAG = AdClientFragment.class.getSimpleName();
    private final boolean DDEBUG = false;

    /**
     * Loader IDs that isDownloadInProgress, isInitializing and stopLoader look up; a loader exists
     * under an ID from restartLoader until it is destroyed.
     */
    private static final int LOADER_ID_ADPLAYLIST_LOADER = 1000;
    private static final int LOADER_ID_ADBREAK_LOADER    = 1001;

    /**
     * Message codes sent through mHandler and dispatched in handleMessage; the break loader's
     * onLoadFinished chooses among them.
     */
    private static final int WHAT_NOTIFY_DOWNLOAD_AD          = 1;
    private static final int WHAT_START_DOWNLOAD_ADBREAK      = 2;
    private static final int WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY = 3;

    /////////////////////////////
    // dependencies
    /////////////////////////////
    private Context                    mContext;
    private AdClientInitParam          mAdClientInitParam;
    private AdControllerManagerInterface mAdControllerManager;

    /////////////////////////////
    // states
    /////////////////////////////
    private Handler mHandler;
    /**
     * Becomes true when the playlist loader finishes, even with a null result; it then blocks
     * later init calls and makes setListener replay onInitDone.
     */
    private boolean                                                                                mAdPlaylistLoadDone;
    /**
     * Weak, so every notify path reads it through get() and does nothing once the listener is
     * gone.
     */
    private WeakReference<AdClientListener>                                                        mListener;
    /**
     * Filled by the schedule methods and drained one break at a time by popAdBreak when the break
     * loader is created.
     */
    private final AdBreakDownloadQueue                                                           mAdBreakDownloadQueue = new AdBreakDownloadQueue();
    private       AdBreakDataModel                                                                  mAdBreakDataModel;
    /**
     * Every ad put here by storeAd is a TimedAd, kept in offset order by the comparator given to
     * stackAd.
     */
    private final AdStore                                                                          mAdStore              =
            new AdStore();
    private       LoaderManager.LoaderCallbacks<AdPlaylistLoader.Result> mAdPlaylistLoaderCb;
    private       LoaderManager.LoaderCallbacks<AdBreakLoader.Result>    mAdBreakLoaderCb;

    // Ad copy that remembers the AdBreak it was loaded from
    private static class TimedAd extends Ad {
        /**
         * Checked and marked in pullAd against mAdBreakDataModel, so one pulled ad can consume its
         * whole break.
         */
        AdBreak    originAdBreak;
        /**
         * Copied from the origin break; pullAd and clearDownloadAd match positions against its
         * value, and storeAd's comparator orders by it.
         */
        TimeOffset timeOffset;

        /**
         * Reads the Ad fields back from a parcel that storeAd filled with Ad.writeToParcel and
         * rewound to position 0.
         */
        public TimedAd(Parcel parcel) {
            super(parcel);
        }
    }

    /**
     * Routes each message to handleMessage on the fragment given at construction, so posted work
     * runs in the fragment's own switch.
     */
    private static class MyHandler extends WeakReferenceHandler<AdClientFragment> {
        public MyHandler(AdClientFragment ref) {
            super(ref);
        }

        @Override
        @MainThread
        protected void handleMessage(Message msg, @NonNull AdClientFragment ownerInstance) {
            // Delegates to the fragment's handleMessage, which ignores any unknown what code.
            ownerInstance.handleMessage(msg);
        }
    }

    public AdClientFragment() {
        // The callbacks are built in the constructor, so they already exist when onCreate calls
        // init.
        mAdPlaylistLoaderCb = new LoaderManager.LoaderCallbacks<AdPlaylistLoader.Result>() {
            @NonNull
            @Override
            public Loader<AdPlaylistLoader.Result> onCreateLoader(int id, @Nullable Bundle args) {
                Log.enter(TAG, "onCreateLoader", "");
                // The advertising info may be null when the host activity does not implement
                // AdControllerManagerInterface.
                return new AdPlaylistLoader(mContext, getAdvertisingInfo(), mAdClientInitParam);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<AdPlaylistLoader.Result> loader, AdPlaylistLoader.Result result) {
                Log.enter(TAG, "onLoadFinished", "");

                // Destroying the finished loader makes getLoader return null again, which lets
                // isInitializing and isDownloadInProgress report idle.
                getLoaderManager().destroyLoader(loader.getId());

                // Set before the result is checked, so a failed load still counts as done and init
                // will not retry it.
                mAdPlaylistLoadDone = true;
                if (result != null && result.playlist != null) {
                    List<AdBreak> adBreaksList = result.playlist.allAdBreak();
                    for (AdBreak ab : adBreaksList) {
                        AdClientListener listener = null;
                        if (mListener != null) {
                            listener = mListener.get();
                        }
                        // In panorama mode only pre-roll breaks are kept; for example, a playlist
                        // with a pre-roll, two mid-rolls and a post-roll adds only the pre-roll to
                        // the model.
                        if (listener != null && listener.isPanorama()) {
                            if (ab.isPreRoll()) {
                                mAdBreakDataModel.add(ab);
                            }
                        } else {
                            mAdBreakDataModel.add(ab);
                        }
                    }
                }
                // Called even when the result or playlist was null, so the listener always learns
                // that init has finished.
                notifyVmapLoadDone();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<AdPlaylistLoader.Result> loader) {
                Log.enter(TAG, "onLoaderReset", "");
            }
        };

        mAdBreakLoaderCb = new LoaderManager.LoaderCallbacks<AdBreakLoader.Result>() {
            @NonNull
            @Override
            public Loader<AdBreakLoader.Result> onCreateLoader(int id, @Nullable Bundle args) {
                Log.enter(TAG, "onCreateLoader", "");
                // popAdBreak skips breaks already marked played and returns null when nothing is
                // left; the loader is then created with a null break.
                final AdBreak adBreak = popAdBreak();
                if (adBreak != null) {
                    AdDebug.log(mContext, "START: position=" + adBreak.getTimeOffset().getValue());
                }
                return new AdBreakLoader(mContext, getAdvertisingInfo(), adBreak);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<AdBreakLoader.Result> loader, final AdBreakLoader.Result result) {
                Log.enter(TAG, "onLoadFinished", "");

                // Destroyed first so the isDownloadInProgress check inside the next
                // WHAT_START_DOWNLOAD_ADBREAK finds no running loader.
                getLoaderManager().destroyLoader(loader.getId());

                // The break is read back from the loader, because the queue has already moved past
                // it.
                final AdBreak adBreak = ((AdBreakLoader) loader).getAdBreak();
                if (adBreak != null) {
                    if (!result.adList.isEmpty()) {
                        AdDebug.log(mContext, "COMPLETED: position=" + adBreak.getTimeOffset().getValue());
                        storeAd(adBreak, result.adList);
                    } else {
                        AdDebug.log(mContext, "FAILED: position=" + adBreak.getTimeOffset().getValue() + ", status=" + LoaderErrors.stringFromLoaderError(result.status));
                        // A break that yields no ads is marked played, so popAdBreak will skip it
                        // if it is queued again, until resetAdBreakConsumeStatus unmarks it.
                        mAdBreakDataModel.markAdBreakHasBeenPlayer(adBreak);
                    }
                }

                // Stored ads take priority: while the store holds any ad, only the download notice
                // is sent and the next break does not start until startDownloadAdBreak is called
                // again.
                if (!mAdStore.isEmpty()) {
                    Log.d(TAG, "WHAT_NOTIFY_DOWNLOAD_AD");
                    mHandler.sendEmptyMessage(WHAT_NOTIFY_DOWNLOAD_AD);
                } else if (!mAdBreakDownloadQueue.isEmpty()) {
                    Log.d(TAG, "WHAT_START_DOWNLOAD_ADBREAK");
                    mHandler.sendEmptyMessage(WHAT_START_DOWNLOAD_ADBREAK);
                } else {
                    Log.d(TAG, "WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY 1");
                    // Sent only when the store is empty and no break is left in the queue.
                    mHandler.sendEmptyMessage(WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<AdBreakLoader.Result> loader) {
                Log.enter(TAG, "onLoaderReset", "");
            }
        };
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        Log.enter(TAG, "onAttach", "");

        super.onAttach(activity);

        // The activity is kept as the Context passed to both loaders and to AdDebug.log.
        mContext = activity;

        // Optional: without this interface getAdvertisingInfo returns null.
        if (activity instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");

        // Cleared on detach so getAdvertisingInfo returns null rather than using the old activity.
        mAdControllerManager = null;

        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);

        // Created before init, because the loader callbacks and setListener post to it.
        mHandler = new MyHandler(this);

        // With no arguments or no KEY_PARAM, mAdClientInitParam stays null and midrollMax falls
        // back to 1.
        if (getArguments() != null && getArguments().containsKey(KEY_PARAM)) {
            mAdClientInitParam = AdClientInitParam.parseAdClientInitParam(getArguments().getString(KEY_PARAM));
        }

        AdBreakDataModel.AdBreakDataModelConfiguration configuration = new AdBreakDataModel.AdBreakDataModelConfiguration();
        if (mAdClientInitParam != null) {
            configuration.midrollMax = mAdClientInitParam.getMidrollMax();
        } else {
            configuration.midrollMax = 1;
        }
        mAdBreakDataModel = new AdBreakDataModel(configuration);

        mAdPlaylistLoadDone = false;

        // Starts the playlist load during onCreate, so clients normally only need to check
        // isInitDone or wait for onInitDone.
        init();
    }

    /*
     * AdClientInterface method
     */

    @Override
    public void init() {
        Log.enter(TAG, "init");
        // No reload once the playlist is loaded, and no start while either loader is running.
        if (mAdPlaylistLoadDone) return;
        if (isDownloadInProgress()) return;
        getLoaderManager().restartLoader(LOADER_ID_ADPLAYLIST_LOADER, null, mAdPlaylistLoaderCb);
    }

    @Override
    public boolean isInitDone() {
        return mAdPlaylistLoadDone;
    }

    @Override
    public boolean isInitializing() {
        // True only while the playlist loader exists and has not yet finished.
        if (mAdPlaylistLoadDone) {
            return false;
        }
        Loader loader = getLoaderManager().getLoader(LOADER_ID_ADPLAYLIST_LOADER);
        return loader != null;
    }

    /**
     * condition.evaluateWithPosition() が true を返したAdBreakを再生済み状態から未再生に状態を変える。
     * 再度同じAdBreakをリクエストする為に使う。
     *
     * @param condition
     */
    @Override
    public void resetAdBreakConsumeStatus(@NonNull final Condition condition) {
        Log.enter(TAG, "resetAdBreakConsumeStatus", "");

        // Checked despite the annotation, so a null condition is a no-op.
        if (condition == null) {
            return;
        }

        mAdBreakDataModel.unmarkAdBreak(new AdBreakDataModel.Condition() {
            @Override
            public boolean evaluate(@NonNull AdBreak adBreak) {
                Log.enter(TAG, "evaluate", "");
                TimeOffset timeOffset = adBreak.getTimeOffset();
                // Only breaks with a SECOND offset are offered to the condition; any other kind of
                // offset is never reset.
                if (timeOffset != null && timeOffset.getType() == TimeOffset.Type.SECOND) {
                    return condition.evaluateWithPosition(timeOffset.getValue());
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * condition.evaluateWithPosition() が true を返したAdをダウンロード済みキューからすべて削除する。
     *
     * @param condition
     */
    @Override
    public void clearDownloadAd(@NonNull final Condition condition) {
        Log.enter(TAG, "clearDownloadAd", "");

        if (condition == null) {
            return;
        }

        mAdStore.removeAds(new AdStore.Condition() {
            @Override
            public boolean evaluate(@NonNull Ad ad) {
                Log.enter(TAG, "evaluate", "");
                // Non-timed ads and ads with non-SECOND offsets are always removed; for example,
                // with a condition of position < 30, a timed ad at 10 s is removed while one at 60
                // s stays.
                if (!(ad instanceof TimedAd)) {
                    return true;
                }
                TimedAd timed = (TimedAd) ad;
                if (timed.timeOffset.getType() != TimeOffset.Type.SECOND) {
                    return true;
                }
                return condition.evaluateWithPosition(timed.timeOffset.getValue());
            }
        });
    }

    /**
     * AdBreakのダウンロードqueueをクリアする。
     */
    @Override
    public void clearDownloadQueue() {
        Log.enter(TAG, "clearDownloadQueue", "");
        // Only the pending breaks are dropped; stored ads and any running loader are untouched.
        mAdBreakDownloadQueue.clearQueue();
    }

    /**
     * ロード済みのAdをコンテンツの再生時間にマッチする一つのAdを返す。
     *
     * @param condition
     */
    @Nullable
    @Override
    public Ad pullAd(@NonNull final Condition condition) {
        Log.enter(TAG, "pullAd", "");
        // Returns null at once when the store is empty, without evaluating anything.
        if (mAdStore.isEmpty()) {
            return null;
        }

        // The store's sort by offset decides which matching ad is tested first; the evaluate below
        // both filters and records consumption.
        return mAdStore.pullWithCondition(new AdStore.Condition() {
            @Override
            public boolean evaluate(@NonNull Ad ad) {
                Log.enter(TAG, "evaluate", "");

                // Ads that are not timed or not SECOND-based never match, so pullAd can't return
                // them.
                if (!(ad instanceof TimedAd)) {
                    return false;
                }

                final TimedAd timed = (TimedAd) ad;
                if (timed.timeOffset.getType() != TimeOffset.Type.SECOND) {
                    return false;
                }

                if (!condition.evaluateWithPosition(timed.timeOffset.getValue())) {
                    return false;
                }

                final AdBreak originAdBreak = timed.originAdBreak;
                // An ad whose break was already consumed is removed from the store by identity and
                // rejected, so it cannot be pulled later either.
                if (mAdBreakDataModel.wasPlayedAlready(originAdBreak)) {
                    // このメッソドで返す時に、すでに再生済みかをチェックする。
                    mAdStore.removeAds(new AdStore.Condition() {
                        @Override
                        public boolean evaluate(@NonNull Ad ad) {
                            Log.enter(TAG, "evaluate", "");
                            return ad == timed;
                        }
                    });
                    return false;
                }

                // AdPodsが含まれる場合はマークしない
                if (!mAdStore.isAdPods(ad)) {
                    mAdBreakDataModel.markAdBreakHasBeenPlayer(originAdBreak);
                }

                return true;
            }
        });
    }

    @Override
    public void setListener(@NonNull AdClientListener listener) {
        Log.enter(TAG, "setListener", "");
        // Setting the same listener again is ignored, which avoids a duplicate onInitDone.
        if (mListener != null && listener == mListener.get()) {
            return;
        }
        mListener = new WeakReference<>(listener);

        // The replay is posted rather than called, so the new listener gets onInitDone after
        // setListener has returned.
        if (mAdPlaylistLoadDone) {
            // すでにloadは完了している。
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run", "");
                    notifyVmapLoadDone();
                }
            });
        }
    }

    private void notifyVmapLoadDone() {
        AdClientListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null) {
            listener.onInitDone();
        }
    }

    private void notifyDownloadAd() {
        Log.enter(TAG, "notifyDownloadAd", "");
        AdClientListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null) {
            listener.onDownloadAd();
        }
    }

    private void notifyDownloadQueueEmpty() {
        Log.enter(TAG, "notifyDownloadQueueEmpty", "");
        AdClientListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null) {
            listener.onDownloadQueueEmpty();
        }
    }

    /**
     * Checks the playlist loader first, then the break loader; either one existing counts as in
     * progress.
     */
    boolean isDownloadInProgress() {
        Loader loader = getLoaderManager().getLoader(LOADER_ID_ADPLAYLIST_LOADER);
        if (loader != null) {
            return true;
        } else {
            loader = getLoaderManager().getLoader(LOADER_ID_ADBREAK_LOADER);
            return loader != null;
        }
    }

    @Override
    public void startDownloadAdBreak() {
        Log.d(TAG, "WHAT_START_DOWNLOAD_ADBREAK");
        // The actual start always runs from handleMessage, the same path onLoadFinished uses to
        // chain the next break.
        mHandler.sendEmptyMessage(WHAT_START_DOWNLOAD_ADBREAK);
    }

    // 起動しているLoaderがある場合は起動しない。
    private void _startDownloadAdBreak() {
        Log.enter(TAG, "_startDownloadAdBreak", "");
        // A second request while a loader runs is dropped; the running break loader's
        // onLoadFinished continues the queue itself.
        if (isDownloadInProgress()) return;
        getLoaderManager().restartLoader(LOADER_ID_ADBREAK_LOADER, null, mAdBreakLoaderCb);
    }

    @Override
    public int getAdCount() {
        Log.enter(TAG, "getAdCount");
        // Counts breaks in the data model, not downloaded ads; downloadedAdCount counts the store.
        return mAdBreakDataModel.getAdCount();
    }

    @Override
    public int downloadedAdCount() {
        return mAdStore.size();
    }

    @Override
    public int downloadQueueCount() {
        return mAdBreakDownloadQueue.size();
    }

    @Override
    public void schedulePostRollDownload() {
        Log.enter(TAG, "schedulePostRollDownload", "");
        // The schedule methods only enqueue; nothing downloads until startDownloadAdBreak is
        // called.
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getPostRolls());
    }

    @Override
    public void schedulePreRollDownload() {
        Log.enter(TAG, "schedulePreRollDownload", "");
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getPreRolls());
    }

    @Override
    public void scheduleMidRollDownloadWithPlayingPosition(int playingPosition) {
        // The playing position is passed straight to the model to choose which mid-rolls to
        // enqueue.
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getMidRollsWithPlayingPosition(playingPosition));
    }

    @Override
    public void scheduleMidRollDownloadWithSeekPosition(int seekPosition) {
        Log.enter(TAG, "scheduleMidRollDownloadWithSeekPosition", "");
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getMidRollsWithSeekPosition(seekPosition));
    }

    /*
     * Lifecycles
     */

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        if (mHandler != null) {
            // Pending messages are removed before cancel, so a queued WHAT_START_DOWNLOAD_ADBREAK
            // cannot restart a loader after the stop.
            mHandler.removeCallbacksAndMessages(null);
        }
        cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        // The model, queue and store are all emptied; the condition that is always true removes
        // every stored ad.
        mAdBreakDataModel.clear();
        mAdBreakDownloadQueue.clearQueue();
        mAdStore.removeAds(new AdStore.Condition() {
            @Override
            public boolean evaluate(@NonNull Ad ad) {
                Log.enter(TAG, "evaluate", "");
                return true;
            }
        });
        super.onDestroy();
    }

    @Override
    public void cancel() {
        Log.enter(TAG, "cancel", "");
        stopLoader(LOADER_ID_ADBREAK_LOADER);
        stopLoader(LOADER_ID_ADPLAYLIST_LOADER);
    }

    /**
     * stopLoading followed by destroyLoader leaves getLoader null, so isDownloadInProgress returns
     * false afterwards.
     */
    private void stopLoader(final int loaderId) {
        Loader loader = getLoaderManager().getLoader(loaderId);
        if (loader != null) {
            loader.stopLoading();
            getLoaderManager().destroyLoader(loaderId);
        }
    }

    private IAdvertisingInfo getAdvertisingInfo() {
        if (mAdControllerManager != null) {
            return mAdControllerManager.getAdvertisingInfo();
        }
        return null;
    }

    private void storeAd(@Nullable final AdBreak originAdBreak, @Nullable final List<Ad> adList) {
        // Ads from breaks with non-SECOND offsets are not stored, since pullAd could never match
        // them.
        if (originAdBreak == null || originAdBreak.getTimeOffset().getType() != TimeOffset.Type.SECOND || adList == null || adList.isEmpty()) {
            return;
        }
        for (Ad ad : adList) {
            // copy the Ad through a Parcel
            Parcel p = Parcel.obtain();
            ad.writeToParcel(p, 1);
            // Rewinding to 0 is needed, or the TimedAd constructor would read from the end of what
            // was just written.
            p.setDataPosition(0);
            TimedAd timed = new TimedAd(p);
            // The parcel is recycled once the constructor has read it; the TimedAd holds the
            // copied fields.
            p.recycle();
            timed.originAdBreak = originAdBreak;
            timed.timeOffset = originAdBreak.getTimeOffset();

            // Sorting by offset seconds: a 30 s ad against a 90 s ad gives 30 - 90 = -60, so the
            // 30 s ad goes first; equal offsets compare as 0.
            mAdStore.stackAd(timed, new Comparator<Ad>() {
                @Override
                public int compare(Ad l, Ad r) {
                    Log.enter(TAG, "compare", "");
                    TimedAd lp = (TimedAd) l;
                    TimedAd rp = (TimedAd) r;
                    if (lp.timeOffset.equals(rp.timeOffset)) {
                        return 0;
                    }
                    return lp.timeOffset.getValue() - rp.timeOffset.getValue();
                }
            });
        }
    }

    @Nullable
    private AdBreak popAdBreak() {
        Log.enter(TAG, "popAdBreak");
        // Played breaks are popped and discarded; for example, a queue of [A played, B] drops A
        // and returns B, and a queue of only played breaks ends empty and returns null.
        while(!mAdBreakDownloadQueue.isEmpty()) {
            AdBreak ab = mAdBreakDownloadQueue.popQueue();
            if (!mAdBreakDataModel.wasPlayedAlready(ab)) {
                return ab;
            }
        }
        return null;
    }

    //////////////////////////
    // Handler callback
    //////////////////////////

    @MainThread
    protected void handleMessage(@NonNull Message msg) {
        // An unknown what code falls through the switch and does nothing.
        switch (msg.what) {
            case WHAT_NOTIFY_DOWNLOAD_AD:
                Log.enter(TAG, "handleMessage", "WHAT_NOTIFY_DOWNLOAD_AD");
                notifyDownloadAd();
                break;

            case WHAT_START_DOWNLOAD_ADBREAK:
                Log.enter(TAG, "handleMessage", "WHAT_START_DOWNLOAD_ADBREAK");
                _startDownloadAdBreak();
                break;

            case WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY:
                Log.enter(TAG, "handleMessage", "WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY");
                notifyDownloadQueueEmpty();
                break;
        }
    }

    /**
     * 広告枠生成機能
     * @param mAdClientInitParam
     */
    @Override
    public void addLiveAdBreak(AdClientInitParam mAdClientInitParam) {
        Log.d(TAG, "addLiveAdBreak");

        boolean isPanorama = false;
        AdClientListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null && listener.isPanorama()) {
            isPanorama = true;
        }
        // In panorama mode the call returns before the init param is replaced and before any break
        // is added.
        if (isPanorama) return;

        // Replaces the init param, so getAdUri afterwards returns this call's URI even if the
        // build below fails.
        this.mAdClientInitParam = mAdClientInitParam;

        AdBreak staticAdBreak = null;
        try {
            // The getMidrollMax value becomes a SECOND offset; for example, 30 gives a break at 30
            // s, which then passes the SECOND checks in storeAd and pullAd.
            staticAdBreak = new AdBreak.Builder()
                    .setUri(mAdClientInitParam.getAdUri())
                    .setAdTemplateType(AdTemplateType.VAST)
                    .setTimeOffset(new TimeOffset(mAdClientInitParam.getMidrollMax(), TimeOffset.Type.SECOND))
                    .setBreakType(7)
                    .build();

        } catch (VideoAdsException e) {
            // On a build failure the break is not added, and the failure is only logged.
            Log.d(TAG, "Failed to create static AdBreak", e);
            return;
        }
        mAdBreakDataModel.add(staticAdBreak);
    }

    @Override
    public String getAdUri() {
        // Null when onCreate got no parameter and addLiveAdBreak has not supplied one.
        if (mAdClientInitParam == null) {
            return null;
        }

        return mAdClientInitParam.getAdUri();

    }

}
