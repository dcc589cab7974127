/*
 * Carries an ad URI and a MoviePlayerParam across a Parcel, for example between Android
 * components. A Builder fills a fresh instance. writeToParcel writes the URI and then the nested
 * parcelable, and the Parcel constructor reads them back in that same order.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.utility.Log;

public class AdsClientParam implements Parcelable {

    private static final String TAG = AdsClientParam.class.getSimpleName();
    private String mAdUri;
    private MoviePlayerParam mMoviePlayerParam;

    public AdsClientParam() {

    }

    /* Parcelable interface implementation */
    @Override
    public int describeContents() {
        Log.enter(TAG, "describeContents", "");
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Log.enter(TAG, "writeToParcel", "");
        out.writeString(mAdUri);
        out.writeParcelable(mMoviePlayerParam, flags);
    }

    public static final Creator<AdsClientParam> CREATOR =
            new Creator<AdsClientParam>() {

                public AdsClientParam createFromParcel(Parcel in) {
                    Log.enter(TAG, "createFromParcel", "");
                    return new AdsClientParam(in);
                }

                public AdsClientParam[] newArray(int size) {
                    Log.enter(TAG, "newArray", "");
                    return new AdsClientParam[size];
                }
            };

    public AdsClientParam(Parcel in) {
        mAdUri = in.readString();
        // The MoviePlayerParam class loader is passed so that the nested Parcelable can be
        // recreated when it is read.
        mMoviePlayerParam = in.readParcelable(MoviePlayerParam.class.getClassLoader());
    }

    /**
     * Each setter changes the single instance made in the constructor, and build returns that same
     * object.
     */
    public static class Builder {
        private AdsClientParam newParam;

        public Builder() {
            newParam = new AdsClientParam();
        }

        public Builder setAdUri(String ad) {
            newParam.mAdUri = ad;
            return this;
        }

        /**
         * This overload is chosen by argument type: passing a MoviePlayerParam sets the player
         * parameter, not the URI.
         */
        public Builder setAdUri(MoviePlayerParam state) {
            newParam.mMoviePlayerParam = state;
            return this;
        }

        public AdsClientParam build() {
            return newParam;
        }
    }

    /* Getter */
    public String getAdUri() {
        return mAdUri;
    }

    public MoviePlayerParam getMoviePlayerParam() {
        return mMoviePlayerParam;
    }
}
