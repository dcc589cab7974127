/*
 * Holds the cues of one parsed WebVTT file in their parse order, and a sorted array of every start
 * and end time that serves as the list of event times. findCues returns the cues active at a given
 * time by scanning the cue list forward from a remembered position. This relies on start times
 * never going down, which WebVttSubtitleParser enforces. mCurrentIndex is shared between calls of
 * findCues(long, List), and the regions are attached after construction through setRegions.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.Cue;
import jp.co.welnono.ulizaplayer.subtitle.ISubtitle;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WebVttSubtitle implements ISubtitle {

    private final static String TAG = WebVttSubtitle.class.getSimpleName();

    private final int mNumCues;
    /**
     * Two entries per cue, sorted ascending, with duplicates kept: cues [0,5) and [3,8) give
     * {0,3,5,8}.
     */
    private final long[] mSortedCueTimesArr;
    private final List<WebVttCue> mCuesList;

    /**
     * Index in mCuesList of the last active cue that was returned; the next lookup with a
     * null-or-empty list starts its scan here.
     */
    private int mCurrentIndex;

    private HashMap<String, WebVttRegion> mRegions;

    public HashMap<String, WebVttRegion> getRegions() {
        return mRegions;
    }

    public void setRegions(HashMap<String, WebVttRegion> mRegions) {
        Log.enter(TAG, "setRegions");
        this.mRegions = mRegions;
    }

    /**
     * {@link WebVttCue}のリストから{@link ISubtitle}を新しく作成する。
     *
     * @param webVttCuesList {@link Cue}のリスト
     */
    public WebVttSubtitle(List<WebVttCue> webVttCuesList) {
        Log.enter(TAG,"WebVttSubtitle");
        // A copy, so later changes to the caller's list do not change the cues or their count.
        mCuesList = new ArrayList<WebVttCue>(webVttCuesList);
        mNumCues = mCuesList.size();
        long[] cueTimes = new long[mNumCues*2];
        int arraycounter = 0;

        for (int i=0; i < mNumCues; ++i){
            WebVttCue webVttCue =  mCuesList.get(i);
            cueTimes[arraycounter++] = webVttCue.startTime;
            cueTimes[arraycounter++] = webVttCue.endTime;
        }

        // Copies the filled array before sorting; the sort changes only the time array, and
        // mCuesList stays in parse order.
        mSortedCueTimesArr =  Arrays.copyOf(cueTimes,mNumCues*2);

        Arrays.sort(mSortedCueTimesArr);
    }

    @Override
    public int getCueCount() {
        return mNumCues;
    }

    @Override
    public List getAllCue() {
        Log.enter(TAG,"getAllCue");
        return mCuesList;
    }

    @Override
    public long getEventTime(int i) {
        Log.enter(TAG,"getEventTime");
        // Valid indices run from 0 to 2 × cue count − 1.
        if (i < 0 || i >= mSortedCueTimesArr.length) {
            throw new IllegalArgumentException();
        }
        return mSortedCueTimesArr[i];
    }

    @Override
    public int getEventTimeCount() {
        return mSortedCueTimesArr.length;
    }

    @Override
    public int getNextEventIndex(long time) {
        // With times {0,3,5,8}: time 5 gives 3 (time 8), time 4 gives 2 (time 5), and time 8 gives
        // 4, which is past the end, so -1.
        int nextEventIndex = binarySearchCeil(mSortedCueTimesArr, time, false, false);
        return nextEventIndex < mSortedCueTimesArr.length ? nextEventIndex : -1;
    }


    @Override
    public List<WebVttCue> findCues(long timeUs,List<WebVttCue> nextCues) {
        // A null list restarts the scan from cue 0, while an empty list continues from
        // mCurrentIndex.
        if (nextCues == null || nextCues.isEmpty()) {
            if (nextCues == null) {
                mCurrentIndex = 0;
            }

            List<WebVttCue> cues = findCues(timeUs,mCurrentIndex);
            if (!cues.isEmpty()){
                // The last cue in the result has the highest index, because the scan runs forward.
                WebVttCue currentCue = cues.get(cues.size() - 1);
                mCurrentIndex = currentCue.index;
            }
            return cues;
        }
        ArrayList<WebVttCue> cues = new ArrayList<WebVttCue>();
        int nextEventTimeIndex = 0;

        // Cues that were active before are checked again, and only those that still cover timeUs
        // are kept.
        while (nextEventTimeIndex < nextCues.size()) {
            WebVttCue next = nextCues. get(nextEventTimeIndex);
            if (next.startTime <= timeUs && timeUs < next.endTime) {
                cues.add(next);
            }
            nextEventTimeIndex += 1;
        }

        // The scan goes on from the cue after the last element of nextCues, so that list is
        // expected in index order; earlier cues that are not in it are not looked at again.
        List<WebVttCue> findcues = findCues(timeUs,nextCues.get(nextCues.size() - 1).index + 1);
        if (!findcues.isEmpty()){
            WebVttCue currentCue = findcues.get(findcues.size() - 1);
            mCurrentIndex = currentCue.index;
        }
        cues.addAll(findcues);

        return cues;
    }

    @Override
    public List<WebVttCue> findCues(long timeUs, int nextEventTimeIndex) {
        Log.enter(TAG, "findCues", "startIndex="+nextEventTimeIndex);
        List<WebVttCue> nextCues = new ArrayList<WebVttCue>();

        // Ended cues are passed over, and the scan stops at the first cue that starts after
        // timeUs. For cues [0,5), [3,8), [9,12) at time 4, the first two are returned and the scan
        // stops at the third.
        while (nextEventTimeIndex < mNumCues) {
            WebVttCue next = mCuesList. get(nextEventTimeIndex);
            if (next.startTime <= timeUs && timeUs < next.endTime) {
                nextCues.add(next);
            } else if (next.startTime > timeUs) {
                break;
            }
            nextEventTimeIndex += 1;
        }
        return nextCues;
    }

    @Override
    public Cue getCueOfIndex(int index) {

        // An out-of-range index throws IndexOutOfBoundsException from the list.
        return mCuesList.get(index);
    }


    /**
     * Returns the position of the first element greater than key, or of the first element not less
     * than key when inclusive is true; stayInBounds clamps the result to the last position.
     */
    private static int binarySearchCeil(long[] sortedList, long key, boolean inclusive, boolean stayInBounds) {
        int index = Arrays.binarySearch(sortedList, key);
        if (index >= 0 && !inclusive) {
            // Arrays.binarySearch may land on any of several equal values, so the index moves
            // forward past every copy of key.
            while (index + 1 < sortedList.length && sortedList[index + 1] == key) {
                index++;
            }
        }
        // For a missing key, binarySearch returns −(insertion point) − 1, and ~ turns that back
        // into the insertion point.
        index = index < 0 ? ~index : (inclusive ? index : index + 1);
        return stayInBounds ? Math.min(sortedList.length - 1, index) : index;
    }
}
