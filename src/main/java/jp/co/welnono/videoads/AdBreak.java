/*
 * Describes one ad break of a playlist: where in the content it plays and the VAST tag URI to load
 * for it. Fields are filled only through Builder, which writes into a single private instance and
 * returns that same instance from build after checking the offset and the tag. Setters called
 * after build therefore still change the returned break. TimeOffset is a value type with equals
 * and hashCode, which isPreRoll relies on.
 */
package jp.co.welnono.videoads;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.videoads.tracking.Tracking;

/**
 * One VMAP AdBreak: where it plays (time offset) and the VAST tag to load for it.
 */
public class AdBreak {

    /** Pre-roll: SECOND offset 0. */
    public static final TimeOffset TIME_OFFSET_START = new TimeOffset(0, TimeOffset.Type.SECOND);
    /** Post-roll: SECOND offset -1. */
    public static final TimeOffset TIME_OFFSET_END = new TimeOffset(-1, TimeOffset.Type.SECOND);

    private String mUri = null;
    private AdTemplateType mAdTemplateType = null;
    private TimeOffset mTimeOffset = null;
    private String mBreakId = null;
    /** Bit mask: linear 1, nonlinear 2, display 4. */
    private int mBreakType = 0;
    private boolean mAllowMultipleAds = true;
    private boolean mFollowRedirects = true;
    /**
     * Returned as is by getTrackingList, so callers add to and see this same list.
     */
    private final List<Tracking> mTrackingList = new ArrayList<Tracking>();

    private AdBreak() {
    }

    public TimeOffset getTimeOffset() {
        return mTimeOffset;
    }

    public List<Tracking> getTrackingList() {
        return mTrackingList;
    }

    public String getUri() {
        return mUri;
    }

    public boolean isPreRoll() {
        // True only for a SECOND offset of exactly 0; a PERCENTAGE offset of 0 or a null offset is
        // not pre-roll.
        return TIME_OFFSET_START.equals(mTimeOffset);
    }

    public static class Builder {

        /**
         * Every setter writes straight into this object, so one Builder yields one break.
         */
        private final AdBreak mAdBreak = new AdBreak();

        public Builder setUri(String uri) {
            mAdBreak.mUri = uri;
            return this;
        }

        public Builder setAdTemplateType(AdTemplateType adTemplateType) {
            mAdBreak.mAdTemplateType = adTemplateType;
            return this;
        }

        public Builder setTimeOffset(TimeOffset timeOffset) {
            mAdBreak.mTimeOffset = timeOffset;
            return this;
        }

        /**
         * Shorthand for wrapping the pair in a new TimeOffset; setTimeOffset(0, SECOND) gives a
         * pre-roll.
         */
        public Builder setTimeOffset(int value, TimeOffset.Type type) {
            mAdBreak.mTimeOffset = new TimeOffset(value, type);
            return this;
        }

        public Builder setBreakId(String breakId) {
            mAdBreak.mBreakId = breakId;
            return this;
        }

        public Builder setBreakType(int breakType) {
            mAdBreak.mBreakType = breakType;
            return this;
        }

        public Builder setAllowMultipleAds(boolean allowMultipleAds) {
            mAdBreak.mAllowMultipleAds = allowMultipleAds;
            return this;
        }

        public Builder setFollowRedirects(boolean followRedirects) {
            mAdBreak.mFollowRedirects = followRedirects;
            return this;
        }

        public Builder addTracking(Tracking tracking) {
            mAdBreak.mTrackingList.add(tracking);
            return this;
        }

        /**
         * A break needs a time offset and a VAST tag URI (an AdSource with inline VASTAdData or
         * a custom template is not supported).
         */
        public AdBreak build() throws VideoAdsException {
            if (mAdBreak.mTimeOffset == null) {
                throw new VideoAdsException("AdBreak has no timeOffset");
            }
            // A null or empty URI, a null template type and UNKNOWN all fail this check.
            if (TextUtils.isEmpty(mAdBreak.mUri) || mAdBreak.mAdTemplateType != AdTemplateType.VAST) {
                throw new VideoAdsException("AdBreak has no VAST AdTagURI");
            }
            return mAdBreak;
        }
    }

    /**
     * Offset of a break. SECOND values are in milliseconds (0 pre-roll, -1 post-roll), PERCENTAGE
     * values 0-100 of the content, POSITION values the n-th position ("3m").
     */
    public static class TimeOffset {

        public enum Type {
            SECOND,
            PERCENTAGE,
            POSITION
        }

        private final int mValue;
        private final Type mType;

        public TimeOffset(int value, Type type) {
            mValue = value;
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TimeOffset)) {
                return false;
            }
            TimeOffset other = (TimeOffset) obj;
            // Value equality on both fields, so a TimeOffset built elsewhere matches the
            // TIME_OFFSET constants.
            return mValue == other.mValue && mType == other.mType;
        }

        @Override
        public int hashCode() {
            // Hash comes from the same two fields as equals, keeping the two consistent; a null
            // type counts as 0.
            return 31 * mValue + (mType != null ? mType.hashCode() : 0);
        }

        @Override
        public String toString() {
            // The pre-roll constant prints as SECOND:0.
            return mType + ":" + mValue;
        }
    }

    @Override
    public String toString() {
        // The template type and the two flag fields are left out of this text.
        return "AdBreak [mBreakId=" + mBreakId + ", mTimeOffset=" + mTimeOffset + ", mBreakType=" + mBreakType
                + ", mUri=" + mUri + ", mTrackingList=" + mTrackingList + "]";
    }
}
