package jp.co.welnono.videoads.tracking.macro;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Random;

import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.AdsError;

/**
 * Converts the four VAST macros registered below. Each returns "" when adsInfo is null, and
 * Tracking then drops the macro from the URI.
 */
public class VastMacroConverter
    extends MacroConverterBase {

    // Member variables
    //==========================================================

    private final Context mContext;

    // Constructor
    //==========================================================

    /**
     * VastMacroConverter constructor
     * @param context It must not be null
     */
    public VastMacroConverter(Context context) {
        super(MACRO_CONVERTER_NAME);

        this.mContext = context;

        this.addSupportedMacro(_MACRO_CACHEBUSTING);
        this.addSupportedMacro(_MACRO_ASSETURI);
        this.addSupportedMacro(_MACRO_CONTENTPLAYHEAD);
        this.addSupportedMacro(_MACRO_ERRORCODE);
    }

    // implements MacroConverter
    //==========================================================

    @Override
    public String convertMacroString(
            String macroString,
            IAdvertisingInfo adsInfo) {

        // Macro triggered by playback errors
        if (macroString.equals(_MACRO_ERRORCODE)) {
            // No error result in empty values
            if (null == adsInfo) {
                return "";
            }

            // A last error of 0 means no error. Any non-zero error is reported as
            // AdsError.UNDEFINED_ERROR, not as its own value.
            if (0 == adsInfo.getLastError()) {
                return "";
            }

            return String.valueOf(AdsError.UNDEFINED_ERROR);
        }

        // Macro which provide the current video playback head position in the content file with %H:%M:%S.mmm format
        if (macroString.equals(_MACRO_CONTENTPLAYHEAD)) {
            if (null == adsInfo) {
                return "";
            }

            // Request current video playback position for converting
            int videoPlaybackPos = adsInfo.getAdvertiseVideoPosition() / 1000;

            // No way to convert if playback position is negative
            if (videoPlaybackPos < 0) {
                return "";
            }

            // The position in milliseconds is cut to whole seconds, so the fraction is always
            // ".000". For example, 3725400 ms becomes 3725 s, which is "01:02:05.000". Hours do
            // not wrap: 100 hours or more prints three or more digits.
            int hour = videoPlaybackPos / 60 / 60;
            int minute = videoPlaybackPos / 60 % 60;
            int second = videoPlaybackPos % 60;

            return String.format(Locale.US, "%02d", hour)
                    + ":"
                    + String.format(Locale.US, "%02d", minute)
                    + ":"
                    + String.format(Locale.US, "%02d", second)
                    + ".000";
        }

        // Macro which provide the URI of the linear creative file used for serving obtained from MediaFile elements
        if (macroString.equals(_MACRO_ASSETURI)) {
            if (null == adsInfo) {
                return "";
            }

            if (TextUtils.isEmpty(adsInfo.getAdvertiseAssetUrl())) {
                return "";
            }

            return adsInfo.getAdvertiseAssetUrl();
        }

        // Being replaced by a random number, which should be used to enforce the serving of non-cached video/audio assets
        if (macroString.equals(_MACRO_CACHEBUSTING)) {

            // A new Random with a distinct default seed is created on every call. The remainder is taken before
            // Math.abs, so the value is below 100000000 and Long.MIN_VALUE never reaches abs. It
            // is padded to 8 digits, e.g. 42 becomes "00000042".
            Random rand = new Random();
            Long randomKey = Math.abs(rand.nextLong() % 100000000);
            return String.format(Locale.US, "%08d", randomKey);
        }

        // Reached only for strings other than the four registered macros; "" makes the caller drop
        // them.
        return "";
    }

    // Static final variables
    //==========================================================

    /**
     * Converter name used by log only
     */
    private static final String MACRO_CONVERTER_NAME = "MacroConverter_VAST";

    /**
     * Macros for VAST
     */
    private static final String _MACRO_CACHEBUSTING   = "[CACHEBUSTING]";
    /**
     * The brackets are part of each constant, matching the tokens Tracking's regex extracts.
     */
    private static final String _MACRO_ASSETURI       = "[ASSETURI]";
    private static final String _MACRO_CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]";
    private static final String _MACRO_ERRORCODE = "[ERRORCODE]";

}
