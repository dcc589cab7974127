/*
 * Holds one linear creative: identifiers, duration and skip offset, ad parameters, click-through
 * URI, tracking entries and media files. A Builder fills a single private instance and, for
 * non-wrapper ads, checks that a media file and a duration exist. mergeWithSecondary folds another
 * ad's linear into this one. writeToParcel and CREATOR must keep one field order, and tracking
 * lists use the class-tagged form of writeTrackings and readTrackings.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.welnono.videoads.tracking.ProgressTracking;
import jp.co.welnono.videoads.tracking.Tracking;

/**
 * Linear creative of an ad: duration, skip offset, click-through, tracking and media files.
 * Duration and skip offset are in milliseconds, -1 when not given (no skip).
 */
public class LinearAd implements Parcelable {

    private String mIdentifier = null;
    private int mSequence = 0;
    private String mAdIdentifier = null;
    /**
     * -1 marks a missing duration; build for a non-wrapper linear rejects any value below 0, while
     * 0 passes.
     */
    private int mDuration = -1;
    private int mSkipOffset = -1;
    private String mAdParameters = null;
    private String mClickThroughUri = null;
    /**
     * The getters return these live lists, so changes made by callers also reach merges and the
     * parcel.
     */
    private List<Tracking> mTrackingList = new ArrayList<Tracking>();
    private List<MediaStream> mMediaStreamList = new ArrayList<MediaStream>();

    private LinearAd() {
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getSequence() {
        return mSequence;
    }

    public String getAdIdentifier() {
        return mAdIdentifier;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getSkipOffset() {
        return mSkipOffset;
    }

    public String getAdParameters() {
        return mAdParameters;
    }

    public String getClickThroughUri() {
        return mClickThroughUri;
    }

    public List<Tracking> getTrackingList() {
        return mTrackingList;
    }

    public List<MediaStream> getMediaStreamList() {
        return mMediaStreamList;
    }

    /**
     * Merges the next ad of a wrapper chain into this one: its values win where it has them,
     * tracking and media files are added.
     */
    public void mergeWithSecondary(LinearAd secondary) {
        // Each scalar is replaced only when the secondary has a usable value: strings must be
        // non-null and non-empty, ints 0 or more. For example, with this duration 15000 and the
        // secondary's -1, 15000 stays; with the secondary's 30000 it becomes 30000. The sequence
        // is never taken over.
        if (!TextUtils.isEmpty(secondary.mIdentifier)) {
            mIdentifier = secondary.mIdentifier;
        }
        if (!TextUtils.isEmpty(secondary.mAdIdentifier)) {
            mAdIdentifier = secondary.mAdIdentifier;
        }
        if (secondary.mDuration >= 0) {
            mDuration = secondary.mDuration;
        }
        if (secondary.mSkipOffset >= 0) {
            mSkipOffset = secondary.mSkipOffset;
        }
        if (!TextUtils.isEmpty(secondary.mAdParameters)) {
            mAdParameters = secondary.mAdParameters;
        }
        if (!TextUtils.isEmpty(secondary.mClickThroughUri)) {
            mClickThroughUri = secondary.mClickThroughUri;
        }
        // Lists are appended, not replaced, so this ad's tracking fires alongside the secondary's;
        // nothing removes duplicates.
        mTrackingList.addAll(secondary.mTrackingList);
        mMediaStreamList.addAll(secondary.mMediaStreamList);
    }

    public static class Builder {

        private final LinearAd mAd = new LinearAd();

        public Builder setIdentifier(String identifier) {
            mAd.mIdentifier = identifier;
            return this;
        }

        public Builder setSequence(int sequence) {
            mAd.mSequence = sequence;
            return this;
        }

        public Builder setAdIdentifier(String adIdentifier) {
            mAd.mAdIdentifier = adIdentifier;
            return this;
        }

        public Builder setDuration(int duration) {
            mAd.mDuration = duration;
            return this;
        }

        public Builder setSkipOffset(int skipOffset) {
            mAd.mSkipOffset = skipOffset;
            return this;
        }

        public Builder setAdParameters(String adParameters) {
            mAd.mAdParameters = adParameters;
            return this;
        }

        public Builder setClickThroughUri(String clickThroughUri) {
            mAd.mClickThroughUri = clickThroughUri;
            return this;
        }

        public Builder addTracking(Tracking tracking) {
            mAd.mTrackingList.add(tracking);
            return this;
        }

        public Builder addMediaStream(MediaStream mediaStream) {
            mAd.mMediaStreamList.add(mediaStream);
            return this;
        }

        /**
         * An InLine linear needs a Duration and at least one MediaFile; a wrapper's needs neither.
         */
        public LinearAd build(boolean isWrapper) throws VideoAdsException {
            // Media files are checked before duration, so an ad lacking both reports the missing
            // MediaFile; both failures carry code 1002.
            if (!isWrapper) {
                if (mAd.mMediaStreamList.isEmpty()) {
                    throw new VideoAdsException("Linear has no MediaFile", 1002);
                }
                if (mAd.mDuration < 0) {
                    throw new VideoAdsException("Linear has no valid Duration", 1002);
                }
            }
            // Returns the same instance on each call, so later setters still change it.
            return mAd;
        }
    }

    // Tracking lists are parcelled like Ad does it: the class name before each entry.
    static void writeTrackings(Parcel dest, Collection<Tracking> trackings, int flags) {
        // Layout: the count, then for each entry its runtime class name followed by its own
        // fields; readTrackings relies on this order.
        dest.writeInt(trackings.size());
        for (Tracking tracking : trackings) {
            dest.writeString(tracking.getClass().getName());
            tracking.writeToParcel(dest, flags);
        }
    }

    static void readTrackings(Parcel source, Collection<Tracking> trackings) {
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            // The class name is read on every pass, matched or not, so the stream stays aligned;
            // any name other than ProgressTracking's is read as a plain Tracking.
            if (ProgressTracking.class.getName().equals(source.readString())) {
                trackings.add(new ProgressTracking(source));
            } else {
                trackings.add(new Tracking(source));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel exactly, since a Parcel carries no field names;
        // adding a field to one side only shifts every later read.
        dest.writeString(mIdentifier);
        dest.writeInt(mSequence);
        dest.writeString(mAdIdentifier);
        dest.writeInt(mDuration);
        dest.writeInt(mSkipOffset);
        dest.writeString(mAdParameters);
        dest.writeString(mClickThroughUri);
        writeTrackings(dest, mTrackingList, flags);
        // Media files use MediaStream's package-level parcel form, which takes no flags, preceded
        // by their count.
        dest.writeInt(mMediaStreamList.size());
        for (MediaStream ms : mMediaStreamList) {
            ms.writeToParcel(dest);
        }
    }

    public static final Parcelable.Creator<LinearAd> CREATOR = new Parcelable.Creator<LinearAd>() {
        @Override
        public LinearAd createFromParcel(Parcel source) {
            LinearAd ad = new LinearAd();
            ad.mIdentifier = source.readString();
            ad.mSequence = source.readInt();
            ad.mAdIdentifier = source.readString();
            ad.mDuration = source.readInt();
            ad.mSkipOffset = source.readInt();
            ad.mAdParameters = source.readString();
            ad.mClickThroughUri = source.readString();
            readTrackings(source, ad.mTrackingList);
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                // readFromParcel creates each stream without the Builder checks, so a parcelled ad
                // keeps whatever values were written.
                ad.mMediaStreamList.add(MediaStream.readFromParcel(source));
            }
            return ad;
        }

        @Override
        public LinearAd[] newArray(int size) {
            return new LinearAd[size];
        }
    };

    @Override
    public String toString() {
        return "LinearAd [mIdentifier=" + mIdentifier + ", mDuration=" + mDuration + ", mSkipOffset=" + mSkipOffset
                + ", mClickThroughUri=" + mClickThroughUri + ", mTrackingList=" + mTrackingList
                + ", mMediaStreamList=" + mMediaStreamList + "]";
    }
}
