package jp.co.welnono.videoads.tracking;

import android.os.Parcel;

import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Tracking sent once the ad has played up to an offset: a progress event with its own offset, or
 * a quartile event whose offset comes from the ad duration (forDuration).
 */
public class ProgressTracking extends Tracking {

    /** Milliseconds from the start of the ad; -1 while unknown. */
    private final int mOffset;

    public ProgressTracking(Parcel source) {
        super(source);
        mOffset = source.readInt();
    }

    public ProgressTracking(Event event, String uri) {
        this(event, uri, -1);
    }

    public ProgressTracking(Event event, String uri, int offsetMs) {
        super(event, uri);
        mOffset = offsetMs;
    }

    /**
     * A quartile tracking without offset gets 1/4, 1/2 or 3/4 of the duration as a new instance;
     * any other (or a negative duration) is returned as it is.
     */
    public ProgressTracking forDuration(int durationMs) {
        if (mOffset >= 0 || durationMs < 0) {
            return this;
        }
        long offset;
        switch (mEventType) {
            case FirstQuartile:
                offset = durationMs / 4L;
                break;
            case Midpoint:
                offset = durationMs / 2L;
                break;
            case ThirdQuartile:
                offset = durationMs * 3L / 4L;
                break;
            default:
                return this;
        }
        return new ProgressTracking(mEventType, mUri, (int) offset);
    }

    /**
     * Held back until the playing ad's position reaches the offset; never sent while the offset
     * or the position is unknown.
     */
    @Override
    protected boolean isIgnoreSending(IAdvertisingInfo adsInfo) {
        if (mOffset < 0 || adsInfo == null) {
            return true;
        }
        return adsInfo.getAdvertiseVideoPosition() < mOffset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mOffset);
    }

    @Override
    public String toString() {
        return "ProgressTracking [mEventType=" + mEventType.name() + ", mUri=" + mUri + ", mOffset=" + mOffset + "]";
    }
}
