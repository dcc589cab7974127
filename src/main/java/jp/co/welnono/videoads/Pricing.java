package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pricing of an ad. The parser skips the Pricing element, so an instance carries no values and
 * its parcel form is empty.
 */
public class Pricing implements Cloneable, Parcelable {

    public Pricing() {
    }

    @Override
    public Pricing clone() {
        return new Pricing();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<Pricing> CREATOR = new Parcelable.Creator<Pricing>() {
        @Override
        public Pricing createFromParcel(Parcel source) {
            return new Pricing();
        }

        @Override
        public Pricing[] newArray(int size) {
            return new Pricing[size];
        }
    };
}
