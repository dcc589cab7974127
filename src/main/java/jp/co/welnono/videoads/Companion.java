/*
 * Holds one companion ad creative and can be written to and read from a Parcel. Builder fills a
 * private instance, and build returns it only when at least one resource was added, otherwise
 * null. writeToParcel and CREATOR.createFromParcel walk the same fields in the same order.
 * Resources go as a count followed by uri and type pairs, and tracking goes last through the
 * paired LinearAd helpers. Any field added to one side must be added to the other at the same
 * place.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welnono.videoads.tracking.Tracking;

/**
 * One Companion of a CompanionAds element: size, resources, click-through and its tracking
 * (creativeView etc. and CompanionClickTracking). Sizes are 0 when not given.
 */
public class Companion implements Parcelable {

    private String mIdentifier = null;
    private String mApiFrameworks = null;
    private String mAdSlotId = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mAssetWidth = 0;
    private int mAssetHeight = 0;
    private int mExpandedWidth = 0;
    private int mExpandedHeight = 0;
    private String mClickThroughUrl = null;
    private String mAltText = null;
    private String mAdParameters = null;
    private final List<Resource> mResources = new ArrayList<Resource>();
    private final List<Tracking> mTrackingList = new ArrayList<Tracking>();

    private Companion() {
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns the live list, so a caller's changes show in this companion.
     */
    public List<Resource> getResources() {
        return mResources;
    }

    public List<Tracking> getTrackingList() {
        return mTrackingList;
    }

    /**
     * Kind of a resource: StaticResource creativeType (image MIME type), IFrameResource or
     * HTMLResource.
     */
    public enum ResourceType {
        GIF,
        JPG,
        PNG,
        HTML_IFRAME,
        HTML_SNIPPET;

        /**
         * Maps an image creativeType: "image/gif", "image/jpeg" (or "image/jpg"), "image/png".
         * Anything else, null included, gives null.
         */
        public static ResourceType fromString(String s) {
            if (s == null) {
                return null;
            }
            // Trimmed and lower-cased in the US locale first, so " Image/PNG " gives PNG.
            String type = s.trim().toLowerCase(Locale.US);
            if (type.equals("image/gif")) {
                return GIF;
            } else if (type.equals("image/jpeg") || type.equals("image/jpg")) {
                return JPG;
            } else if (type.equals("image/png")) {
                return PNG;
            }
            // Only the three image kinds come from here; HTML_IFRAME and HTML_SNIPPET, and types
            // such as "image/webp", never do.
            return null;
        }
    }

    /**
     * A resource's URI together with its kind; the kind may be null, which the parcel code carries
     * as a null string.
     */
    public static class Resource {
        private final String mUri;
        private final ResourceType mType;

        public Resource(String uri, ResourceType type) {
            mUri = uri;
            mType = type;
        }

        public String getUri() {
            return mUri;
        }

        public ResourceType getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "Resource [mType=" + mType + ", mUri=" + mUri + "]";
        }
    }

    public static class Builder {

        /**
         * One Builder yields one companion, and setters called after build still change the
         * instance returned.
         */
        private final Companion mCompanion = new Companion();

        public Builder setIdentifier(String identifier) {
            mCompanion.mIdentifier = identifier;
            return this;
        }

        public Builder setApiFrameworks(String apiFrameworks) {
            mCompanion.mApiFrameworks = apiFrameworks;
            return this;
        }

        public Builder setAdSlotId(String adSlotId) {
            mCompanion.mAdSlotId = adSlotId;
            return this;
        }

        public Builder setWidth(int width) {
            mCompanion.mWidth = width;
            return this;
        }

        public Builder setHeight(int height) {
            mCompanion.mHeight = height;
            return this;
        }

        public Builder setAssetWidth(int assetWidth) {
            mCompanion.mAssetWidth = assetWidth;
            return this;
        }

        public Builder setAssetHeight(int assetHeight) {
            mCompanion.mAssetHeight = assetHeight;
            return this;
        }

        public Builder setExpandedWidth(int expandedWidth) {
            mCompanion.mExpandedWidth = expandedWidth;
            return this;
        }

        public Builder setExpandedHeight(int expandedHeight) {
            mCompanion.mExpandedHeight = expandedHeight;
            return this;
        }

        public Builder setClickThroughUrl(String clickThroughUrl) {
            mCompanion.mClickThroughUrl = clickThroughUrl;
            return this;
        }

        public Builder setAltText(String altText) {
            mCompanion.mAltText = altText;
            return this;
        }

        public Builder setAdParameters(String adParameters) {
            mCompanion.mAdParameters = adParameters;
            return this;
        }

        public Builder addResource(Resource resource) {
            mCompanion.mResources.add(resource);
            return this;
        }

        public Builder addTracking(Tracking tracking) {
            mCompanion.mTrackingList.add(tracking);
            return this;
        }

        /**
         * Returns null for a companion without any resource, since there is nothing to show.
         */
        public Companion build() {
            // A companion with sizes and tracking but no resource is dropped here, so callers of
            // build must handle null.
            if (mCompanion.mResources.isEmpty()) {
                return null;
            }
            return mCompanion;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: createFromParcel reads the strings and ints back in
        // exactly this sequence.
        dest.writeString(mIdentifier);
        dest.writeString(mApiFrameworks);
        dest.writeString(mAdSlotId);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mAssetWidth);
        dest.writeInt(mAssetHeight);
        dest.writeInt(mExpandedWidth);
        dest.writeInt(mExpandedHeight);
        dest.writeString(mClickThroughUrl);
        dest.writeString(mAltText);
        dest.writeString(mAdParameters);
        // The count is written first so the reader knows how many uri and type pairs follow; an
        // empty list writes 0 and no pairs.
        dest.writeInt(mResources.size());
        for (Resource resource : mResources) {
            dest.writeString(resource.mUri);
            // The enum is stored by name, or as a null string when unset, and rebuilt with valueOf
            // on read.
            dest.writeString(resource.mType != null ? resource.mType.name() : null);
        }
        // Tracking goes last and is read back by LinearAd.readTrackings at the end of
        // createFromParcel, so both sides must stay paired.
        LinearAd.writeTrackings(dest, mTrackingList, flags);
    }

    public static final Parcelable.Creator<Companion> CREATOR = new Parcelable.Creator<Companion>() {
        @Override
        public Companion createFromParcel(Parcel source) {
            // Built directly rather than through Builder, so build's non-empty resource check is
            // not applied to parcelled data.
            Companion c = new Companion();
            c.mIdentifier = source.readString();
            c.mApiFrameworks = source.readString();
            c.mAdSlotId = source.readString();
            c.mWidth = source.readInt();
            c.mHeight = source.readInt();
            c.mAssetWidth = source.readInt();
            c.mAssetHeight = source.readInt();
            c.mExpandedWidth = source.readInt();
            c.mExpandedHeight = source.readInt();
            c.mClickThroughUrl = source.readString();
            c.mAltText = source.readString();
            c.mAdParameters = source.readString();
            // Reads the count written by writeToParcel; a 0 leaves the resource list empty.
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String uri = source.readString();
                String type = source.readString();
                // ResourceType.valueOf throws IllegalArgumentException for a name that is not one
                // of the five constants.
                c.mResources.add(new Resource(uri, type != null ? ResourceType.valueOf(type) : null));
            }
            LinearAd.readTrackings(source, c.mTrackingList);
            return c;
        }

        @Override
        public Companion[] newArray(int size) {
            // Array of null slots of the given size, as Parcelable.Creator requires.
            return new Companion[size];
        }
    };

    @Override
    public String toString() {
        // Only part of the fields appear; the asset and expanded sizes, alt text and parameters
        // are left out.
        return "Companion [mIdentifier=" + mIdentifier + ", mWidth=" + mWidth + ", mHeight=" + mHeight
                + ", mClickThroughUrl=" + mClickThroughUrl + ", mResources=" + mResources
                + ", mTrackingList=" + mTrackingList + "]";
    }
}
