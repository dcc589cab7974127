/*
 * Describes one media file of a linear ad: URI, container, codec, delivery, size, bitrates and
 * scaling flags. Values are set through the Builder, whose build requires a non-empty URI and a
 * non-null format. Only URI, bitrate and format have getters. LinearAd parcels each stream through
 * the package-level writeToParcel and readFromParcel, which must keep the same field order.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * One MediaFile of a linear ad. Bitrates are in kbps, 0 when not given.
 */
public class MediaStream {

    private String mIdentifier = null;
    private MediaDelivery mDeliveryType = null;
    /**
     * Null means no type was given, which build rejects; UNKNOWN still passes, so a stream with a
     * non-MP4 type can be built.
     */
    private MediaFormat mMediaFormat = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private MediaCodec mCodec = null;
    private int mBitrate = 0;
    private int mMinBitrate = 0;
    private int mMaxBitrate = 0;
    private boolean mScalable = false;
    private boolean mMaintainAspectRatio = false;
    private String mUri = null;
    private String mApiFramework = null;

    private MediaStream() {
    }

    public String getUri() {
        return mUri;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    public static class Builder {

        private final MediaStream mStream = new MediaStream();

        public Builder setIdentifier(String identifier) {
            mStream.mIdentifier = identifier;
            return this;
        }

        public Builder setDeliveryType(MediaDelivery deliveryType) {
            mStream.mDeliveryType = deliveryType;
            return this;
        }

        public Builder setMediaFormat(MediaFormat mediaFormat) {
            mStream.mMediaFormat = mediaFormat;
            return this;
        }

        public Builder setWidth(int width) {
            mStream.mWidth = width;
            return this;
        }

        public Builder setHeight(int height) {
            mStream.mHeight = height;
            return this;
        }

        public Builder setCodec(MediaCodec codec) {
            mStream.mCodec = codec;
            return this;
        }

        public Builder setBitrate(int bitrate) {
            mStream.mBitrate = bitrate;
            return this;
        }

        public Builder setMinBitrate(int minBitrate) {
            mStream.mMinBitrate = minBitrate;
            return this;
        }

        public Builder setMaxBitrate(int maxBitrate) {
            mStream.mMaxBitrate = maxBitrate;
            return this;
        }

        public Builder setScalable(boolean scalable) {
            mStream.mScalable = scalable;
            return this;
        }

        public Builder setMaintainAspectRatio(boolean maintainAspectRatio) {
            mStream.mMaintainAspectRatio = maintainAspectRatio;
            return this;
        }

        public Builder setUri(String uri) {
            mStream.mUri = uri;
            return this;
        }

        public Builder setApiFramework(String apiFramework) {
            mStream.mApiFramework = apiFramework;
            return this;
        }

        /**
         * A stream needs a URI and a type (MediaFormat); without either it is rejected.
         */
        public MediaStream build() throws VideoAdsException {
            // TextUtils.isEmpty covers both null and "", so an empty URI fails here before the
            // format check.
            if (TextUtils.isEmpty(mStream.mUri)) {
                throw new VideoAdsException("MediaFile has no URI");
            }
            if (mStream.mMediaFormat == null) {
                // The URI goes into the message to tell which file lacked a type.
                throw new VideoAdsException("MediaFile has no type: " + mStream.mUri);
            }
            // The same instance is returned on every call, so setters used afterwards change the
            // built stream.
            return mStream;
        }
    }

    // Parcel form, written and read by LinearAd in this order.
    void writeToParcel(Parcel dest) {
        dest.writeString(mIdentifier);
        // Enums are written as their names or null; readFromParcel maps them back with valueOf,
        // which throws IllegalArgumentException for a name the enum does not have.
        dest.writeString(mDeliveryType != null ? mDeliveryType.name() : null);
        dest.writeString(mMediaFormat != null ? mMediaFormat.name() : null);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeString(mCodec != null ? mCodec.name() : null);
        dest.writeInt(mBitrate);
        dest.writeInt(mMinBitrate);
        dest.writeInt(mMaxBitrate);
        // Booleans go as 1 or 0 and are read back with any non-zero value as true.
        dest.writeInt(mScalable ? 1 : 0);
        dest.writeInt(mMaintainAspectRatio ? 1 : 0);
        dest.writeString(mUri);
        dest.writeString(mApiFramework);
    }

    /**
     * Builds the stream directly, skipping Builder.build, so its URI and format checks are not
     * rerun on parcelled values.
     */
    static MediaStream readFromParcel(Parcel source) {
        MediaStream ms = new MediaStream();
        ms.mIdentifier = source.readString();
        String s = source.readString();
        // A null string restores null rather than a default, the same as a value that was never
        // set.
        ms.mDeliveryType = s != null ? MediaDelivery.valueOf(s) : null;
        s = source.readString();
        ms.mMediaFormat = s != null ? MediaFormat.valueOf(s) : null;
        ms.mWidth = source.readInt();
        ms.mHeight = source.readInt();
        s = source.readString();
        ms.mCodec = s != null ? MediaCodec.valueOf(s) : null;
        ms.mBitrate = source.readInt();
        ms.mMinBitrate = source.readInt();
        ms.mMaxBitrate = source.readInt();
        ms.mScalable = source.readInt() != 0;
        ms.mMaintainAspectRatio = source.readInt() != 0;
        ms.mUri = source.readString();
        ms.mApiFramework = source.readString();
        return ms;
    }

    @Override
    public String toString() {
        return "MediaStream [mUri=" + mUri + ", mMediaFormat=" + mMediaFormat + ", mBitrate=" + mBitrate
                + ", mWidth=" + mWidth + ", mHeight=" + mHeight + "]";
    }
}
