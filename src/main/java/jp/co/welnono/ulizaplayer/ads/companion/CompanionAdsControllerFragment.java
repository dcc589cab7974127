/*
 * Receives an ad's companion list, ranks the companions by size, and fills each registered display
 * slot with at most one companion image. showCompanionAds(Ad) clears the slots and lists, sorts
 * the new companions and posts a message. The handler then runs the no-argument showCompanionAds
 * pass, which prunes consumed or unusable companions, lets each slot pick a resource and plays it
 * from the byte cache. A cache miss starts a download and ends the pass; the download callback
 * caches the bytes or marks the URL failed, then posts the message again, so passes repeat until
 * no slot can take more. onAttach must run before showCompanionAds(Ad), because it creates the
 * handler.
 */
package jp.co.welnono.ulizaplayer.ads.companion;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.AdErrorHandler;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.CompanionAds;

/**
 * コンパニオン広告を制御します
 */
public class CompanionAdsControllerFragment extends Fragment implements CompanionAdsControllerInterface {
    private static final String TAG = CompanionAdsControllerFragment.class.getSimpleName();
    private static final String KEY_RESOURCE_URL = "_resource_url";
    private static final int LOADER_ID_RESOURCE_DOWNLOADER = 1;
    private static final int WHAT_START_SHOW_COMPANION = 1;
    /**
     * Cache budget in bytes, since sizeOf below counts each entry by its array length; 10 * 1024 *
     * 1024 = 10485760.
     */
    private static final int LRU_CACHE_SIZE = 10 * 1024 * 1024;    // 10MB
    /**
     * Guards mSlotList; slot registration and the display pass both touch the list under this
     * lock.
     */
    private final Object mSlotListLock = new Object();
    private final Object mAvailableCompanionLock = new Object();    // AvailableCompanionList 動作用

    // ---------------------------------------------------------------------------------------------
    // 非staticメンバ
    // ---------------------------------------------------------------------------------------------

    private Handler mHandler;
    private CompanionAds mLatestCompanion;    // 広告として最後に受け取った有効なCompanionAds
    private List<Companion> mAvailableCompanion;    // 表示に利用可能なCompanionのリスト
    private Comparator<Companion> mCompanionComparator;
    private AdControllerManagerInterface mAdControllerManager;
    private Context mContext;
    /**
     * Cleared by the download callback; while it is true the display pass returns early.
     */
    private boolean mIsDownloadTaskRunning = false;     // ダウンロードタスク実行中フラグ

    // コンパニオン広告表示用スロット 複数登録可能
    private List<WeakReference<CompanionAdSlotInterface>> mSlotList = new ArrayList<>();

    // コンパニオン表示に使う予定のリソースで使用不可のもの
    private Set<String> mResourceNgList = new HashSet<>();

    // 一度消費されたCompanionの保持（同じものを繰り返し使わないように）
    private List<Companion> mConsumedCompanionList = new ArrayList<>();
    /**
     * Keyed by resource URI and holding the downloaded bytes; entries survive
     * discardCurrentCompanions, so a resource shared by a later ad is not downloaded again.
     */
    private LruCache<String, byte[]> mLruCache = new LruCache<String, byte[]>(LRU_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };
    /**
     * Optional; download failures are reported to it only when it is non-null.
     */
    private AdErrorHandler mAdErrorHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        // 優先するコンパニオンサイズを取得する
        final ArrayList<CompanionShape> preferableCompanionShapes = loadPreferableCompanionShape(mContext);
        mAvailableCompanion = new ArrayList<>();
        // The comparator copies the list, so later changes to preferableCompanionShapes do not
        // affect ordering.
        mCompanionComparator = new CompanionSizeComparator(preferableCompanionShapes);
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);
        mContext = activity;
        // showCompanionAds(Ad) and the download callback both use this handler, so the fragment
        // must be attached before either runs.
        mHandler = new MyHandler(this);

        // Stored only when the host activity implements the interface; otherwise the field stays
        // null.
        if (activity instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface) activity;
        }

    }

    /**
     * Entry point for messages forwarded by MyHandler; only WHAT_START_SHOW_COMPANION is acted on,
     * and other codes are ignored.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_START_SHOW_COMPANION:
                showCompanionAds();
                break;
        }
    }


    /**
     * 広告に含まれるコンパニオン情報を表示させる
     *
     * @param ad 再生対象広告
     */
    @Override
    public void showCompanionAds(Ad ad) {
        Log.enter(TAG, "showCompanionAds", "");

        // 未送信メッセージのキャンセル
        mHandler.removeCallbacksAndMessages(null);

        // 表示済みコンパニオンの破棄
        discardCurrentCompanions();

        // An ad with no companions still clears the slots above, so the previous ad's companions
        // disappear and nothing replaces them.
        if (ad.getCompanionAds() == null || ad.getCompanionAds().getCompanionList() == null
                || ad.getCompanionAds().getCompanionList().isEmpty()) {
            // Companionが無ければ何もしない。表示もされない
            return;
        }
        // Holds the last non-empty companion set; an ad without companions leaves the previous
        // value in place.
        mLatestCompanion = ad.getCompanionAds();

        synchronized (mAvailableCompanionLock) {
            mAvailableCompanion.addAll(mLatestCompanion.getCompanionList());
            // After sorting, exact preferred sizes come first, then other valid sizes from widest
            // to narrowest shape, then companions with a non-positive dimension.
            Collections.sort(mAvailableCompanion, mCompanionComparator);
        }

        // Display runs on a later handler turn rather than inline.
        mHandler.sendEmptyMessage(WHAT_START_SHOW_COMPANION);

    }


    /**
     * mAvailableCompanionから消費済みのもの、使用できるリソースが無いものを取り除く
     */
    private void updateAvailableCompanion() {
        // Removals are collected first and applied afterwards, because removing from the list
        // inside its for-each loop would throw ConcurrentModificationException.
        final ArrayList<Companion> removedCompanionList = new ArrayList<>();

        synchronized (mAvailableCompanionLock) {
            if (mAvailableCompanion.isEmpty()) {
                return;
            }

            for (Companion companion : mAvailableCompanion) {
                // 消費済みはcompanionは破棄
                if (mConsumedCompanionList.contains(companion)) {
                    removedCompanionList.add(companion);
                    continue;
                }
                // 使用できるリソースが1つも無い場合もCompanionを破棄
                boolean isUsable = false;
                // A companion stays if at least one resource URI has not failed to download; an
                // empty resource list leaves isUsable false, so that companion is removed.
                for (Companion.Resource resource : companion.getResources()) {
                    if (!mResourceNgList.contains(resource.getUri())) {
                        isUsable = true;
                        break;
                    }
                }
                if (!isUsable) {
                    removedCompanionList.add(companion);
                }
            }

            // 削除対象を除去
            for (Companion removedCompanion : removedCompanionList) {
                mAvailableCompanion.remove(removedCompanion);
            }

        }
    }

    /**
     * Copies into dst every resource whose URI is not in the failed set, keeping order; a null
     * list is rejected with IllegalArgumentException.
     */
    private void getAvailableResources(List<Companion.Resource> resourceList, List<Companion.Resource> dst) {
        if (resourceList == null || dst == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        for (Companion.Resource resource : resourceList) {
            if (mResourceNgList.contains(resource.getUri())) {
                continue;
            }
            dst.add(resource);
        }
    }


    /**
     * 使用可能な各コンパニオンをスロットに表示させる
     */
    protected void showCompanionAds() {
        Log.enter(TAG, "showCompanionAds", "");
        // Drops any other queued start messages, so several posts in a row produce one pass.
        mHandler.removeMessages(WHAT_START_SHOW_COMPANION);

        // Pruning runs before the download check, so URLs marked failed by the last callback take
        // effect at once.
        updateAvailableCompanion();

        if (mIsDownloadTaskRunning) {
            // ダウンロード中なら、何もしない
            return;
        }

        // 表示可能なコンパニオンが無ければ何もしない
        if (mAvailableCompanion.isEmpty()) {
            return;
        }

        // スロットにコンパニオンを設定する
        synchronized (mSlotListLock) {
            // Slots are visited in registration order; a slot whose referent has been collected,
            // or which reports that it cannot play, is skipped.
            for (WeakReference<CompanionAdSlotInterface> slotWeakReference : mSlotList) {
                CompanionAdSlotInterface slot = slotWeakReference.get();
                if (slot == null || !slot.canPlay()) {
                    continue;
                }

                // Companions are tried in sorted order, so each slot gets the highest-ranked
                // companion it can show that no earlier slot has taken.
                for (Companion availableCompanion : mAvailableCompanion) {
                    // Companionのリソースで使用可能なもの
                    if (availableCompanion.getResources() == null || availableCompanion.getResources().isEmpty()) {
                        // A companion with no resources ends the search for this slot; later
                        // companions are not tried for it.
                        break;
                    }

                    // 消費済みでないこと
                    if (mConsumedCompanionList.contains(availableCompanion)) {
                        continue;
                    }

                    // Companionに含まれている使用可能なリソースの取得
                    final ArrayList<Companion.Resource> availableResources = new ArrayList<>();
                    getAvailableResources(availableCompanion.getResources(), availableResources);

                    // スロットに適したリソースを選択する
                    Companion.Resource preferResource = slot.preferResource(availableResources);
                    // The slot chooses only among non-failed resources; null means none fits this
                    // slot, and the next companion is tried.
                    if (preferResource == null) {
                        // スロットのサイズに応じたリソースが無い
                        continue;
                    }

                    // キャッシュからリソースのデータを取得する
                    byte[] data = mLruCache.get(preferResource.getUri());
                    // On a miss the whole pass ends after starting one download; the callback
                    // posts a new pass that starts again from the first slot, where already
                    // consumed companions are skipped.
                    if (data == null) {
                        // キャッシュに無ければダウンロードし、完了後に再度表示を試みる
                        load(preferResource.getUri());
                        return;
                    }

                    // 表示できたら、1つのスロットに1つのCompanionのみ
                    if (slot.play(availableCompanion, data) == 0) {
                        // A zero return from play means success: the companion is consumed so no
                        // other slot shows it, and the next slot is served. A nonzero return moves
                        // on to the next companion for the same slot.
                        mConsumedCompanionList.add(availableCompanion);
                        break;
                    }
                }
            }
        }

    }

    private void load(final String url) {
        // Requests the URL through HttpTraffic; the listener receives the response data, status
        // code and any exception.
        HttpTraffic traffic = new HttpTraffic(getContext());
        traffic.url = url;
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic data, int statusCode, Exception e) {
                Log.enter(TAG, "onResponse");
                // Cleared on both outcomes so that the pass posted below is not blocked.
                mIsDownloadTaskRunning = false;
                // Success needs no exception, status 200 and a non-null body; anything else counts
                // as a failure.
                if (e == null && statusCode == 200 && data.getResponseData() != null) {
                    // Cached under the traffic's URL, which the next pass looks up as the resource
                    // URI.
                    mLruCache.put(data.url, data.getResponseData());
                    mHandler.sendEmptyMessage(WHAT_START_SHOW_COMPANION);
                } else {
                    Log.d(TAG, "No data obtained for " + data.url);
                    // Marking the URL failed removes it from later resource choices and drops
                    // companions whose resources have all failed, so the next pass does not
                    // request it again.
                    mResourceNgList.add(url);
                    if (mAdErrorHandler != null) {
                        mAdErrorHandler.sendError(data.url, 11111);
                    }
                    // A new pass is posted after a failure too, so the slot can fall back to
                    // another resource or companion.
                    mHandler.sendEmptyMessage(WHAT_START_SHOW_COMPANION);
                }
            }
        });
    }


    /**
     * スロットをクリアし、利用可能・消費済みのCompanionを破棄する
     */
    private void discardCurrentCompanions() {
        synchronized (mSlotListLock) {
            for (WeakReference<CompanionAdSlotInterface> slotWeakReference : mSlotList) {
                CompanionAdSlotInterface slot = slotWeakReference.get();
                if (slot != null) {
                    slot.clear();
                }
            }
        }
        // Only per-ad state is reset here; the failed-URL set and the byte cache are kept across
        // ads.
        mAvailableCompanion.clear();
        mConsumedCompanionList.clear();
    }

    /**
     * 各スロットの登録
     *
     * @param slot 管理対象とするコンパニオン広告表示スロット
     */
    @Override
    public void addCompanionAdSlot(CompanionAdSlotInterface slot) {
        Log.enter(TAG, "addCompanionAdSlot", "");
        // Null slots are ignored. Slots are held weakly, so registering one does not keep it
        // reachable, and a slot added twice is visited twice.
        if (slot == null) {
            return;
        }
        synchronized (mSlotListLock) {
            mSlotList.add(new WeakReference<>(slot));
        }
    }

    /**
     * 優先するコンパニオンのサイズを優先順に返す
     */
    private ArrayList<CompanionShape> loadPreferableCompanionShape(final Context context) {
        // Order matters: a shape's position becomes its rank in the comparator, so 320x50 ranks
        // first and 300x250 last.
        ArrayList<CompanionShape> preferableCompanionShape = new ArrayList<>();

        preferableCompanionShape.add(new CompanionShape(320, 50));
        preferableCompanionShape.add(new CompanionShape(320, 100));
        preferableCompanionShape.add(new CompanionShape(300, 50));
        preferableCompanionShape.add(new CompanionShape(300, 100));
        preferableCompanionShape.add(new CompanionShape(300, 60));
        preferableCompanionShape.add(new CompanionShape(300, 250));

        return preferableCompanionShape;
    }

    /**
     * Orders companions by a numeric rank, lower first; exact preferred sizes rank 100 to 105 and
     * other valid sizes 10000 or more, so every preferred size sorts ahead of every other size.
     */
    private static class CompanionSizeComparator implements Comparator<Companion> {
        private final ArrayList<CompanionShape> mPreferableCompanionShape;

        /**
         * @param preferableCompanionShape 優先すべき画面サイズ
         */
        private CompanionSizeComparator(ArrayList<CompanionShape> preferableCompanionShape) {
            mPreferableCompanionShape = new ArrayList<>(preferableCompanionShape);
        }

        /**
         * 汎用ソート
         *
         * @param companion1 -
         * @param companion2 -
         * @return 0: 等しい <0: companion1 を優先 >0: companion2 を優先
         */
        @Override
        public int compare(Companion companion1, Companion companion2) {
            Log.enter(TAG, "compare", "");

            // Identical or equal companions compare as equal before any size is read.
            if (companion1 == companion2 || companion1.equals(companion2)) {
                return 0;
            }

            // 無効なサイズを除外
            if (!isValidSize(companion1)) {
                // Invalid sizes sort after valid ones, and two invalid ones tie.
                if (!isValidSize(companion2)) {
                    return 0;
                } else {
                    return 1;
                }
            }
            if (!isValidSize(companion2)) {
                return -1;
            }

            int p1 = prioritizeCompanion(companion1);
            int p2 = prioritizeCompanion(companion2);

            // Difference of the ranks: 320x50 (rank 100) against 300x250 (rank 105) gives -5, so
            // 320x50 sorts first.
            return p1 - p2;
        }

        private int prioritizeCompanion(Companion companion) {
            int ret = 0;

            // 優先画像に設定しているサイズに完全一致するものを優先
            if (!mPreferableCompanionShape.isEmpty()) {
                for (CompanionShape shape : mPreferableCompanionShape) {
                    if (companion.getWidth() == shape.width &&
                            companion.getHeight() == shape.height) {
                        // 100 plus the shape's position in the preferred list; indexOf finds this
                        // same shape object.
                        ret = 100 + mPreferableCompanionShape.indexOf(shape);
                        break;
                    }
                }
            }

            // 完全一致サイズに設定されていないとき
            // アスペクト比（幅/高さ）が大きいものを優先
            if (ret == 0) {
                // Width over height; when called from compare, isValidSize has already excluded
                // zero dimensions.
                float aspectRatio = (float) companion.getWidth() / (float) companion.getHeight();
                // Wider shapes get smaller ranks: 728x90 has a ratio of about 8.09 and ranks
                // 11236, while 300x600 has a ratio of 0.5 and ranks 30000.
                ret = (int) (10000.0f + (10000.0f / aspectRatio));
            }

            Log.d(TAG, "CompanionSize: " + String.format(Locale.US, "%dx%d",
                    companion.getWidth(), companion.getHeight()) + ", ret=" + ret);
            return ret;
        }

    }

    /**
     * Valid only when both width and height are positive.
     */
    private static boolean isValidSize(Companion companion) {
        return companion.getHeight() > 0 && companion.getWidth() > 0;
    }

    /**
     * Width and height pair with no equals override, so list lookups match by identity.
     */
    private class CompanionShape {
        private int width;
        private int height;

        private CompanionShape(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Logs each companion numbered from 01 in two-digit form.
     */
    private static void dumpCompanionList(List<Companion> companions) {
        int index = 0;
        for (Companion companion : companions) {
            Log.d(TAG, "Companion[" + String.format(Locale.US, "%02d", ++index) + "]: " + companion);
        }

    }

    /**
     * Forwards each message to the referenced fragment's handleMessage.
     */
    private static class MyHandler extends WeakReferenceHandler<CompanionAdsControllerFragment> {

        public MyHandler(CompanionAdsControllerFragment reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(Message msg, CompanionAdsControllerFragment reference) {
            Log.enter(TAG, "handleMessage", "");
            reference.handleMessage(msg);
        }
    }

}
