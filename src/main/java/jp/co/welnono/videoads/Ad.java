/*
 * Defines one ad entry of a video-ad response, built through the nested Builder, merged with the
 * ads fetched by following its secondary URI, copied by clone() and sent across processes as a
 * Parcelable. The Builder fills one private Ad and checks it in build() through validate(). A
 * non-empty mSecondaryUri marks a wrapper; mergeWithSecondary() folds the next document's ad into
 * the wrapper and adopts that ad's URI and redirect count, so repeated merges walk a chain of
 * wrappers until an inline ad clears the URI. The constructor taking a Parcel and writeToParcel()
 * must read and write the fields in the same order.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.welnono.videoads.tracking.ProgressTracking;
import jp.co.welnono.videoads.tracking.Tracking;

public class Ad implements Cloneable, Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field initializers run first, so mSequence briefly holds Integer.MIN_VALUE before being set
     * to 0 here; builder-made ads therefore start outside any pod, while the Parcel constructor
     * overwrites the value from the parcel.
     */
    private Ad() {
        mSequence = 0;
        mEventTracking = new HashSet<Tracking>();
        mExtensions = new ArrayList<String>();
    }

    public int getRedirectCount() {
        return mRedirectCount;
    }

    public void setRedirectCount(int redirectCount) {
        mRedirectCount = redirectCount;
    }

    /**
     * Every setter writes straight into the single newAd instance, and build() returns that same
     * object, so calling setters after build() changes an Ad already handed out; use one Builder
     * per ad.
     */
    public static final class Builder {

        private final Ad newAd = new Ad();

        public Builder setIdentifier(String identifier) {
            newAd.mIdentifier = identifier;
            return this;
        }

        /**
         * A negative value is accepted here and only rejected when build() runs validate().
         */
        public Builder setSequence(int sequence) throws VideoAdsException {
            newAd.mSequence = sequence;
            return this;
        }

        public Builder setAdSystem(String adSystem) {
            newAd.mAdSystem = adSystem;
            return this;
        }

        public Builder setAdTitle(String adTitle) {
            newAd.mAdTitle = adTitle;
            return this;
        }

        public Builder setDescription(String description) {
            newAd.mDescription = description;
            return this;
        }

        public Builder setAdvertiser(String advertiser) {
            newAd.mAdvertiser = advertiser;
            return this;
        }

        public Builder setPricing(Pricing pricing) {
            newAd.mPricing = pricing;
            return this;
        }

        public Builder setSurvey(String survey) {
            newAd.mSurvey = survey;
            return this;
        }

        public Builder setSecondaryUri(String secondaryUri) {
            newAd.mSecondaryUri = secondaryUri;
            return this;
        }

        public Builder addErrorTracking(String errorTrackingUri) {
            newAd.addErrorTracking(errorTrackingUri);
            return this;
        }

        public Builder addImpressionTracking(String impressionTrackingUri) {
            newAd.addImpressionTracking(impressionTrackingUri);
            return this;
        }

        public Builder setLinearAd(LinearAd linearAd) {
            newAd.mLinearAd = linearAd;
            return this;
        }

        public Builder setNonLinearAds(NonLinearAds nonLinearAds) {
            newAd.mNonLinearAds = nonLinearAds;
            return this;
        }

        public Builder setCompanionAds(CompanionAds companionAds) {
            newAd.mCompanionAds = companionAds;
            return this;
        }

        public Builder addExtension(String extension) {
            newAd.addExtension(extension);
            return this;
        }

        /**
         * Throws VideoAdsException with code 1002 when validate() finds a linear ad that has media
         * streams while a secondary URI is also set, or a negative sequence.
         */
        public Ad build() throws VideoAdsException {
            newAd.validate();
            return newAd;
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void addErrorTracking(String uri) {
        addTracking(uri, Tracking.Event.Error);
    }

    public void addImpressionTracking(String uri) {
        addTracking(uri, Tracking.Event.Impression);
    }

    /**
     * A Tracking equal to one already held is not added again; equality comes from Tracking's
     * equals and hashCode, so the same URI under a different event is kept as a separate entry.
     */
    public void addTracking(String uri, Tracking.Event event) {
        Tracking tracking = new Tracking(event, uri);
        if (!mEventTracking.contains(tracking)) {
            mEventTracking.add(tracking);
        }
    }

    public void addExtension(String extension) {
        mExtensions.add(extension);
    }

    public int getSequence() {
        return mSequence;
    }

    public String getAdSystem() {
        return mAdSystem;
    }

    public String getAdTitle() {
        return mAdTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAdvertiser() {
        return mAdvertiser;
    }

    public Pricing getPricing() {
        return mPricing;
    }

    public String getSurvey() {
        return mSurvey;
    }

    public String getSecondaryUri() {
        return mSecondaryUri;
    }

    public LinearAd getLinearAd() {
        return mLinearAd;
    }

    public NonLinearAds getNonLinearAds() {
        return mNonLinearAds;
    }

    public CompanionAds getCompanionAds() {
        return mCompanionAds;
    }

    /**
     * Returns the live list rather than a copy, so callers that add or remove entries change this
     * ad.
     */
    public List<String> getExtensions() {
        return mExtensions;
    }

    /**
     * The lock covers only the return; the set itself is live and unsynchronized, so callers
     * iterating it while tracking is added still need their own guarding.
     */
    public synchronized Set<Tracking> getEventTracking() {
        return mEventTracking;
    }

    public void setSequence(int sequence) {
        mSequence = sequence;
    }

    /**
     * For example, a linear ad with one media stream plus a secondary URI of "x" fails, while the
     * same ad with no media streams passes because it is treated as a wrapper; a sequence of -1
     * fails regardless of content.
     */
    private void validate() throws VideoAdsException {
        if (null != mLinearAd) {
            if (mLinearAd.getMediaStreamList().size() > 0) {
                if (!TextUtils.isEmpty(mSecondaryUri)) {
                    throw new VideoAdsException(
                            "Ad has any available ads, however Secondary URI was set", 1002);
                }
            }
        }

        if (mSequence < 0) {
            throw new VideoAdsException("Sequence should be more than or equals to 0",
                    1002);
        }
    }

    /**
     * Unlike mergeWithSecondary(), this needs no secondary URI, leaves every descriptive field and
     * the non-linear ads untouched, and merges only event tracking, the linear ad and the
     * companion ads.
     */
    public void mergeWithSecondaryTracking(Ad ad) throws VideoAdsException {

        mEventTracking.addAll(ad.mEventTracking);

        if (null != ad.mLinearAd) {
            // When this ad has no linear ad, the other ad's object is adopted by reference, so
            // both ads then share it and later changes show in both.
            if (null == this.mLinearAd) {
                this.mLinearAd = ad.mLinearAd;
            } else {
                mLinearAd.mergeWithSecondary(ad.mLinearAd);
            }
        }

        if (null != ad.mCompanionAds) {
            if (null == this.mCompanionAds) {
                this.mCompanionAds = ad.mCompanionAds;
            } else {
                mCompanionAds.mergeWithSecondary(ad.mCompanionAds);
            }
        }
    }

    /**
     * Throws code 1002 unless this ad is a wrapper, so it must only be called on an ad whose
     * secondary URI was set.
     */
    public void mergeWithSecondary(Ad ad) throws VideoAdsException {

        if (TextUtils.isEmpty(mSecondaryUri)) {
            throw new VideoAdsException("Secondary URI was not set, maybe it's not wrapper Ad",
                    1002);
        }
        // Descriptive fields are taken only from an inline ad (one without a secondary URI); when
        // the other ad is a further wrapper, this ad keeps its own identifier, sequence, title and
        // extensions.
        if (TextUtils.isEmpty(ad.mSecondaryUri)) {
            mIdentifier = ad.mIdentifier;
            mSequence = ad.mSequence;
            mAdTitle = ad.mAdTitle;
            mDescription = ad.mDescription;
            mAdvertiser = ad.mAdvertiser;
            mPricing = ad.mPricing;
            mSurvey = ad.mSurvey;
            mExtensions = ad.mExtensions;
        }
        // Always adopted, so merging an inline ad makes isWrapper() false, while merging another
        // wrapper points at the next hop and takes its redirect count.
        mSecondaryUri = ad.mSecondaryUri;
        mRedirectCount = ad.mRedirectCount;

        // Builds a chain of ad systems across redirects, for example "A" merged with "B" gives
        // "A/B", and a further merge with "C" gives "A/B/C".
        mAdSystem += "/" + ad.mAdSystem;
        mEventTracking.addAll(ad.mEventTracking);

        // Same adopt-or-merge rule for all three creative groups: a missing group is taken by
        // reference, an existing one merges the other's content into itself.
        if (null != ad.mLinearAd) {
            if (null == this.mLinearAd) {
                this.mLinearAd = ad.mLinearAd;
            } else {
                mLinearAd.mergeWithSecondary(ad.mLinearAd);
            }
        }

        if (null != ad.mNonLinearAds) {
            if (null == this.mNonLinearAds) {
                this.mNonLinearAds = ad.mNonLinearAds;
            } else {
                mNonLinearAds.mergeWithSecondary(ad.mNonLinearAds);
            }
        }

        if (null != ad.mCompanionAds) {
            if (null == this.mCompanionAds) {
                this.mCompanionAds = ad.mCompanionAds;
            } else {
                mCompanionAds.mergeWithSecondary(ad.mCompanionAds);
            }
        }
    }

    /**
     * Strings and Pricing are copied, the tracking set and extension list are new collections
     * holding the same elements, and companion and linear ads are rebuilt through their builders
     * while reusing the same Companion, Tracking and MediaStream objects.
     */
    @Override
    public Ad clone() {

        Ad clone = null;

        try {
            // super.clone() copies every field reference, so mNonLinearAds stays shared with the
            // original, and if a rebuild below throws, the clone silently keeps the original's
            // companion or linear ad object.
            clone = (Ad) super.clone();
        } catch (CloneNotSupportedException e) {
            // won't happen
            return null;
        }
        clone.mIdentifier = mIdentifier != null ? new String(mIdentifier) : null;
        clone.mSequence = mSequence;
        clone.mAdSystem = mAdSystem != null ? new String(mAdSystem) : null;
        clone.mAdTitle = mAdTitle != null ? new String(mAdTitle) : null;
        clone.mDescription = mDescription != null ? new String(mDescription) : null;
        clone.mAdvertiser = mAdvertiser != null ? new String(mAdvertiser) : null;
        clone.mPricing = mPricing != null ? mPricing.clone() : null;
        clone.mSurvey = mSurvey != null ? new String(mSurvey) : null;
        clone.mSecondaryUri = mSecondaryUri != null ? new String(mSecondaryUri) : null;
        clone.mEventTracking = new HashSet<Tracking>(mEventTracking);

        if (mCompanionAds != null) {
            try {
                CompanionAds.Builder builder = new CompanionAds.Builder();
                builder.setIdentifier(mCompanionAds.getIdentifier());
                builder.setAdIdentifier(mCompanionAds.getAdIdentifier());
                builder.setSequence(mCompanionAds.getSequence());
                builder.setRequired(mCompanionAds.getRequired());
                for (Companion companion : mCompanionAds.getCompanionList()) {
                    builder.addCompanion(companion);
                }

                clone.mCompanionAds = builder.build();
            } catch (VideoAdsException e) {
            }
        }

        if (mLinearAd != null) {
            LinearAd.Builder builder = new LinearAd.Builder();
            builder.setIdentifier(mLinearAd.getIdentifier())
                    .setSequence(mLinearAd.getSequence())
                    .setAdIdentifier(mLinearAd.getAdIdentifier())
                    .setDuration(mLinearAd.getDuration())
                    .setSkipOffset(mLinearAd.getSkipOffset())
                    .setAdParameters(mLinearAd.getAdParameters())
                    .setClickThroughUri(mLinearAd.getClickThroughUri());
            for (Tracking t : mLinearAd.getTrackingList()) {
                builder.addTracking(t);
            }
            for (MediaStream m : mLinearAd.getMediaStreamList()) {
                builder.addMediaStream(m);
            }
            try {
                // The flag is true whenever mSecondaryUri is non-null, even when it is empty,
                // which differs from the emptiness test used by isWrapper().
                clone.mLinearAd = builder.build(mSecondaryUri != null);
            } catch (VideoAdsException e) {
            }
        }

        // A new list, so adding extensions to the clone leaves the original's list unchanged.
        clone.mExtensions = new ArrayList<String>(mExtensions);

        return clone;
    }

    /**
     * Which redirect following this ad as a wrapper would be: 1 for an ad of the first document,
     * one more than its wrapper's for an ad that a VASTAdTagURI led to.
     */
    private int mRedirectCount = 1;

    private String mIdentifier = null;
    /**
     * Integer.MIN_VALUE serves as the "never set" marker that isAdPods() treats like 0;
     * builder-made ads replace it with 0 in the constructor.
     */
    private int mSequence = Integer.MIN_VALUE;
    private String mAdSystem = null;
    private String mAdTitle = null;
    private String mDescription = null;
    private String mAdvertiser = null;
    private Pricing mPricing = null;
    private String mSurvey = null;
    /**
     * Non-empty means this ad is a wrapper whose content must be fetched from this URI and merged
     * in via mergeWithSecondary().
     */
    private String mSecondaryUri = null;
    private Set<Tracking> mEventTracking = null;

    private LinearAd mLinearAd = null;
    private NonLinearAds mNonLinearAds = null;
    private CompanionAds mCompanionAds = null;
    private List<String> mExtensions = null;

    public boolean isWrapper() {
        return !TextUtils.isEmpty(mSecondaryUri);
    }

    /**
     * For example, sequence 2 gives true, while 0 or the unset Integer.MIN_VALUE gives false.
     */
    public boolean isAdPods() {
        return mSequence != 0 && mSequence != Integer.MIN_VALUE;
    }

    public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }

        @Override
        public Ad createFromParcel(Parcel source) {
            return new Ad(source);
        }
    };

    /**
     * Each optional object is preceded by an int flag, where any value above 0 means the object
     * follows; collections are preceded by their element count.
     */
    public Ad(Parcel source) {
        mIdentifier = source.readString();
        mSequence = source.readInt();
        mAdSystem = source.readString();
        mAdTitle = source.readString();
        mDescription = source.readString();
        mAdvertiser = source.readString();
        if (source.readInt() > 0) {
            mPricing = Pricing.CREATOR.createFromParcel(source);
        }
        mSurvey = source.readString();
        mSecondaryUri = source.readString();
        mEventTracking = new HashSet<Tracking>();
        int numOfTracking = source.readInt();
        for (int i = 0; i < numOfTracking; i++) {
            // Each tracking entry carries its class name, so a ProgressTracking is rebuilt as that
            // subclass; an entry whose name matches neither class is not added to the set.
            String className = source.readString();
            if (Tracking.class.getName().equals(className)) {
                mEventTracking.add(new Tracking(source));
            } else if (ProgressTracking.class.getName().equals(className)) {
                mEventTracking.add(new ProgressTracking(source));
            }
        }
        if (source.readInt() > 0) {
            mLinearAd = LinearAd.CREATOR.createFromParcel(source);
        }
        if (source.readInt() > 0) {
            mNonLinearAds = NonLinearAds.CREATOR.createFromParcel(source);
        }
        if (source.readInt() > 0) {
            mCompanionAds = CompanionAds.CREATOR.createFromParcel(source);
        }
        mExtensions = new ArrayList<String>();
        int numOfExtensions = source.readInt();
        for (int i = 0; i < numOfExtensions; i++) {
            mExtensions.add(source.readString());
        }
        // Read last because writeToParcel() writes it last; moving either side alone shifts every
        // later read.
        mRedirectCount = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mIdentifier);
        dest.writeInt(mSequence);
        dest.writeString(mAdSystem);
        dest.writeString(mAdTitle);
        dest.writeString(mDescription);
        dest.writeString(mAdvertiser);
        if (null != mPricing) {
            dest.writeInt(1);
            mPricing.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(mSurvey);
        dest.writeString(mSecondaryUri);
        // A null or empty set is written as a count of 0, so it comes back as an empty set, never
        // null; the extension list below follows the same rule.
        if (null != mEventTracking && !mEventTracking.isEmpty()) {
            dest.writeInt(mEventTracking.size());
            for (Tracking tracking : mEventTracking) {
                // The runtime class name is written before each entry so the reader can tell
                // ProgressTracking apart from plain Tracking.
                dest.writeString(tracking.getClass().getName());
                tracking.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
        if (null != mLinearAd) {
            dest.writeInt(1);
            mLinearAd.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (null != mNonLinearAds) {
            dest.writeInt(1);
            mNonLinearAds.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (null != mCompanionAds) {
            dest.writeInt(1);
            mCompanionAds.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (null != mExtensions && !mExtensions.isEmpty()) {
            dest.writeInt(mExtensions.size());
            for (String extension : mExtensions) {
                dest.writeString(extension);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(mRedirectCount);
    }

    @Override
    public String toString() {
        // Includes every field, so the nested ads and tracking entries appear through their own
        // toString() output.
        return "Ad [mIdentifier=" + mIdentifier + ", mSequence=" + mSequence + ", mAdSystem=" + mAdSystem
                + ", mAdTitle=" + mAdTitle + ", mDescription=" + mDescription + ", mAdvertiser=" + mAdvertiser
                + ", mPricing=" + mPricing + ", mSurvey=" + mSurvey + ", mSecondaryUri=" + mSecondaryUri
                + ", mEventTracking=" + mEventTracking + ", mLinearAd=" + mLinearAd + ", mNonLinearAds="
                + mNonLinearAds + ", mCompanionAds=" + mCompanionAds + ", mExtensions=" + mExtensions
                + ", mRedirectCount=" + mRedirectCount + "]";
    }
}
