package jp.co.welnono.ulizaplayer.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.AdBreak.TimeOffset;

/**
 * The ad breaks of a playback and which of them were played. Breaks are told apart by identity.
 * Only SECOND offsets are placed: 0 is the pre-roll, -1 the post-roll and a positive value (ms) a
 * mid-roll; PERCENTAGE and POSITION breaks are kept and counted but never scheduled.
 */
public class AdBreakDataModel {

    public static class AdBreakDataModelConfiguration {
        /** How many of the mid-rolls reached at once (e.g. by a seek) are played. */
        public int midrollMax = 1;
    }

    public interface Condition {
        boolean evaluate(AdBreak adBreak);
    }

    private final int mMidrollMax;
    private final List<AdBreak> mAdBreaks = new ArrayList<AdBreak>();
    private final Set<AdBreak> mPlayed = new HashSet<AdBreak>();

    public AdBreakDataModel(AdBreakDataModelConfiguration configuration) {
        mMidrollMax = configuration.midrollMax;
    }

    /**
     * A null break (a live break whose build failed) is ignored.
     */
    public void add(AdBreak adBreak) {
        if (adBreak != null) {
            mAdBreaks.add(adBreak);
        }
    }

    public void clear() {
        mAdBreaks.clear();
        mPlayed.clear();
    }

    public int getAdCount() {
        return mAdBreaks.size();
    }

    /** Pre-rolls not played yet. */
    public List<AdBreak> getPreRolls() {
        return getUnplayed(AdBreak.TIME_OFFSET_START);
    }

    /** Post-rolls not played yet. */
    public List<AdBreak> getPostRolls() {
        return getUnplayed(AdBreak.TIME_OFFSET_END);
    }

    public List<AdBreak> getMidRollsWithPlayingPosition(int positionMs) {
        return getReachedMidRolls(positionMs);
    }

    public List<AdBreak> getMidRollsWithSeekPosition(int positionMs) {
        return getReachedMidRolls(positionMs);
    }

    public void markAdBreakHasBeenPlayer(AdBreak adBreak) {
        mPlayed.add(adBreak);
    }

    /**
     * Played breaks that the condition accepts become playable again.
     */
    public void unmarkAdBreak(Condition condition) {
        for (AdBreak adBreak : new ArrayList<AdBreak>(mPlayed)) {
            if (condition.evaluate(adBreak)) {
                mPlayed.remove(adBreak);
            }
        }
    }

    public boolean wasPlayedAlready(AdBreak adBreak) {
        return mPlayed.contains(adBreak);
    }

    private List<AdBreak> getUnplayed(TimeOffset offset) {
        List<AdBreak> ret = new ArrayList<AdBreak>();
        for (AdBreak adBreak : mAdBreaks) {
            if (offset.equals(adBreak.getTimeOffset()) && !wasPlayedAlready(adBreak)) {
                ret.add(adBreak);
            }
        }
        return ret;
    }

    /**
     * Unplayed mid-rolls at or before the position, in offset order. Only the last midrollMax of
     * them are returned; the earlier ones are marked played, so they are skipped for good. E.g.
     * breaks at 60 s and 120 s and a seek to 150 s with midrollMax 1 give the 120 s break.
     */
    private List<AdBreak> getReachedMidRolls(int positionMs) {
        List<AdBreak> reached = new ArrayList<AdBreak>();
        for (AdBreak adBreak : mAdBreaks) {
            TimeOffset offset = adBreak.getTimeOffset();
            if (offset.getType() == TimeOffset.Type.SECOND && offset.getValue() > 0
                    && offset.getValue() <= positionMs && !wasPlayedAlready(adBreak)) {
                reached.add(adBreak);
            }
        }
        Collections.sort(reached, new Comparator<AdBreak>() {
            @Override
            public int compare(AdBreak l, AdBreak r) {
                return Integer.compare(l.getTimeOffset().getValue(), r.getTimeOffset().getValue());
            }
        });
        int skipped = Math.max(0, reached.size() - Math.max(0, mMidrollMax));
        for (int i = 0; i < skipped; i++) {
            markAdBreakHasBeenPlayer(reached.get(i));
        }
        return new ArrayList<AdBreak>(reached.subList(skipped, reached.size()));
    }
}
