/*
 * Holds the settings for one ad client: an ad URI, an ad type code (unknown, VMAP or VAST) and a
 * maximum midroll count that defaults to 1. Instances are built from JSON by
 * parseAdClientInitParam through a Builder, copied by the copy constructor, or restored from a
 * Parcel. createJsonObj produces the same JSON shape, with every value stored as a string under
 * the same keys. writeToParcel writes the URI, then the type, then the midroll maximum, and
 * readFromParcel must read them back in that same order.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AdClientInitParam implements Parcelable {
    private static final String TAG = AdClientInitParam.class.getSimpleName();
    private String mAdUri;
    private int mAdType;
    /**
     * Stays 1 unless the parsed JSON supplies a numeric midrollMax of zero or more.
     */
    private int mMidrollMax = 1;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_VMAP = 1;
    public static final int TYPE_VAST = 2;

    public static final String KEY_ADVERTISING_URL = "url";
    public static final String KEY_ADVERTISING_AD_TYPE = "adtype";
    public static final String KEY_ADVERTISING_MIDROLL_MAX = "midrollMax";

    /* Parcelable interface implementation */
    public AdClientInitParam() {

    }

    public AdClientInitParam(Parcel in) {
        readFromParcel(in);
    }

    public AdClientInitParam(AdClientInitParam source) {
        // The source URI must be non-null, because new String(null) throws NullPointerException.
        mAdUri = new String(source.mAdUri);
        mAdType = source.mAdType;
        mMidrollMax = source.mMidrollMax;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, so the two methods must
     * change together.
     */
    public void readFromParcel(Parcel in) {
        mAdUri = in.readString();
        mAdType = in.readInt();
        mMidrollMax = in.readInt();
    }

    @Override
    public int describeContents() {
        Log.enter(TAG, "describeContents", "");
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Log.enter(TAG, "writeToParcel", "");
        out.writeString(mAdUri);
        out.writeInt(mAdType);
        out.writeInt(mMidrollMax);
    }

    public static final Creator<AdClientInitParam> CREATOR =
            new Creator<AdClientInitParam>() {

                public AdClientInitParam createFromParcel(Parcel in) {
                    Log.enter(TAG, "createFromParcel", "");
                    return new AdClientInitParam(in);
                }

                public AdClientInitParam[] newArray(int size) {
                    Log.enter(TAG, "newArray", "");
                    return new AdClientInitParam[size];
                }
            };

    /* Getter */
    public String getAdUri() {
        return mAdUri;
    }

    public int getAdType() {
        return mAdType;
    }

    public int getMidrollMax() {
        return mMidrollMax;
    }

    /**
     * Returns null when adUri is null or empty. Type and midroll maximum are stored as strings,
     * for example ("2", uri, "3") gives {"adtype":"2","url":uri,"midrollMax":"3"}, which
     * parseAdClientInitParam parses back into numbers.
     */
    public static JSONObject createJsonObj(String adType, String adUri, String midrollMax) {
        Log.enter(TAG, "createJsonObj");
        if (TextUtils.isEmpty(adUri)) {
            return null;
        }
        JSONObject fmtobj = new JSONObject();
        try {
            fmtobj.put(KEY_ADVERTISING_AD_TYPE, adType);
            fmtobj.put(KEY_ADVERTISING_URL, adUri);
            fmtobj.put(KEY_ADVERTISING_MIDROLL_MAX, midrollMax);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return fmtobj;
    }

    public static AdClientInitParam parseAdClientInitParam(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }
        return parseAdClientInitParam(Util.newJSONObject(jsonStr));
    }

    public static AdClientInitParam parseAdClientInitParam(JSONObject advertisingObj) {
        Log.enter(TAG, "parseAdClientInitParam");
        if (advertisingObj == null) {
            return null;
        }

        String type = Util.optStringFromJson(advertisingObj, KEY_ADVERTISING_AD_TYPE);
        String url = Util.optStringFromJson(advertisingObj, KEY_ADVERTISING_URL);
        String midrollMax = Util.optStringFromJson(advertisingObj, KEY_ADVERTISING_MIDROLL_MAX);
        Log.d(TAG, "AdUri: " + url);

        AdClientInitParam.Builder builder = new AdClientInitParam.Builder();
        try {
            // A non-numeric value keeps the default of 1, and so does a negative one: "-1" gives
            // 1, while "0" gives 0.
            int maxValue = Integer.parseInt(midrollMax);
            if (maxValue >= 0) {
                builder.setMidRollMax(maxValue);
            }
        } catch (NumberFormatException ignore) {
        }
        builder.setAdUri(url);

        // A missing or empty type becomes TYPE_VMAP. A non-numeric type such as "vast" becomes
        // TYPE_UNKNOWN (0). A number is used without a range check, so "5" gives 5.
        if (TextUtils.isEmpty(type)) {
            builder.setAdType(AdClientInitParam.TYPE_VMAP);
        } else {
            int typeValue = AdClientInitParam.TYPE_UNKNOWN;
            try {
                typeValue = Integer.parseInt(type);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            builder.setAdType(typeValue);
        }

        return builder.build();
    }

    /**
     * Every setter changes the one instance created in the constructor, and build returns that
     * same object, so a setter called after build changes what was already returned.
     */
    public static class Builder {
        private AdClientInitParam instance;

        public Builder() {
            instance = new AdClientInitParam();
        }

        public Builder setMidRollMax(int max) {
            instance.mMidrollMax = max;
            return this;
        }

        public Builder setAdUri(String ad) {
            instance.mAdUri = ad;
            return this;
        }

        public Builder setAdType(int type) {
            instance.mAdType = type;
            return this;
        }

        public AdClientInitParam build() {
            return instance;
        }
    }

}
