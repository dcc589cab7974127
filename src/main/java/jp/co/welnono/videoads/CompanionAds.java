/*
 * Holds a creative's companions together with its required value. The nested Builder fills a
 * single private instance in place, and build only checks that a required value is present.
 * mergeWithSecondary then appends companions from another instance. writeToParcel and CREATOR must
 * keep the same field order.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * CompanionAds element of a creative: the companions and how many of them must be shown.
 */
public class CompanionAds implements Parcelable {

    /** Value of the required attribute. */
    public enum Required {
        ALL,
        ANY,
        NONE
    }

    private String mIdentifier = null;
    private String mAdIdentifier = null;
    private int mSequence = 0;
    /**
     * Defaults to NONE, so build only fails when setRequired(null) was called.
     */
    private Required mRequired = Required.NONE;
    private final List<Companion> mCompanionList = new ArrayList<Companion>();

    private CompanionAds() {
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getAdIdentifier() {
        return mAdIdentifier;
    }

    public int getSequence() {
        return mSequence;
    }

    public Required getRequired() {
        return mRequired;
    }

    /**
     * Returns the live list, not a copy, so a caller adding or removing entries changes this
     * object and what it parcels.
     */
    public List<Companion> getCompanionList() {
        return mCompanionList;
    }

    /**
     * Adds the companions of the next ad of a wrapper chain.
     */
    public void mergeWithSecondary(CompanionAds secondary) {
        // Only companions are taken; identifiers, sequence and required value stay those of this
        // instance, and companions already present are not checked for duplicates.
        mCompanionList.addAll(secondary.mCompanionList);
    }

    public static class Builder {

        private final CompanionAds mAds = new CompanionAds();

        public Builder setIdentifier(String identifier) {
            mAds.mIdentifier = identifier;
            return this;
        }

        public Builder setAdIdentifier(String adIdentifier) {
            mAds.mAdIdentifier = adIdentifier;
            return this;
        }

        public Builder setSequence(int sequence) {
            mAds.mSequence = sequence;
            return this;
        }

        public Builder setRequired(Required required) {
            mAds.mRequired = required;
            return this;
        }

        public Builder addCompanion(Companion companion) {
            mAds.mCompanionList.add(companion);
            return this;
        }

        /**
         * A required value must be set.
         */
        public CompanionAds build() throws VideoAdsException {
            if (mAds.mRequired == null) {
                throw new VideoAdsException("CompanionAds has no required value");
            }
            // The same instance is returned on every call, so setters called after build still
            // change the built object.
            return mAds;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIdentifier);
        dest.writeString(mAdIdentifier);
        dest.writeInt(mSequence);
        // The enum is written as its name, or null, and read back with valueOf; a null written
        // here restores null, not NONE.
        dest.writeString(mRequired != null ? mRequired.name() : null);
        // The count goes first so createFromParcel knows how many companions follow, each in
        // Companion's own parcel form.
        dest.writeInt(mCompanionList.size());
        for (Companion companion : mCompanionList) {
            companion.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<CompanionAds> CREATOR = new Parcelable.Creator<CompanionAds>() {
        @Override
        public CompanionAds createFromParcel(Parcel source) {
            CompanionAds ads = new CompanionAds();
            ads.mIdentifier = source.readString();
            ads.mAdIdentifier = source.readString();
            ads.mSequence = source.readInt();
            String required = source.readString();
            ads.mRequired = required != null ? Required.valueOf(required) : null;
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                ads.mCompanionList.add(Companion.CREATOR.createFromParcel(source));
            }
            return ads;
        }

        @Override
        public CompanionAds[] newArray(int size) {
            return new CompanionAds[size];
        }
    };

    @Override
    public String toString() {
        return "CompanionAds [mRequired=" + mRequired + ", mCompanionList=" + mCompanionList + "]";
    }
}
