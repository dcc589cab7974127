package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Non-linear ads of a creative. NonLinearAdsParser does not read them yet, so an instance carries
 * no values and its parcel form is empty.
 */
public class NonLinearAds implements Parcelable {

    public NonLinearAds() {
    }

    /**
     * Nothing to merge while the class carries no values.
     */
    public void mergeWithSecondary(NonLinearAds secondary) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<NonLinearAds> CREATOR = new Parcelable.Creator<NonLinearAds>() {
        @Override
        public NonLinearAds createFromParcel(Parcel source) {
            return new NonLinearAds();
        }

        @Override
        public NonLinearAds[] newArray(int size) {
            return new NonLinearAds[size];
        }
    };
}
