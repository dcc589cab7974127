/*
 * Represents one ad tracking beacon, an event type paired with a URI, and decides when and how to
 * fire it. send() asks TrackingConsumePolicy whether the event may fire more than once, consults
 * the isIgnoreSending hook, fills bracketed macros in the URI through an IMacroConverter, checks
 * the result parses as a URI, and hands it to an ITrackingSender. The only mutable state is the
 * sent flag, which send() sets after a successful hand-off and which gates later "once" events.
 * Equality, hashing, cloning and parceling all use only the event and the URI, so a copy always
 * starts as not sent.
 */
package jp.co.welnono.videoads.tracking;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.UnsupportedException;
import jp.co.welnono.videoads.tracking.macro.IMacroConverter;

/**
 * Instances are meant to be immutable apart from mIsSent, which only send() changes.
 */
public class Tracking
    implements Cloneable, Parcelable {

    // Member variables
    //==========================================================

    /**
     * This value identifies Event
     */
    protected final Event mEventType;

    /**
     * This value identifies URI related with Event
     */
    protected final String mUri;

    /**
     * This flag identifies whether this tracking is sent or not
     */
    protected boolean mIsSent;

    // Constructor
    //==========================================================

    /**
     * @param eventType It must not be null
     * @param uri It must not be null
     */
    public Tracking(Event eventType
            , String uri) {
        // Both values are stored as given; the URI keeps its macros, and substitution happens on
        // each send without changing mUri.
        this.mEventType = eventType;
        this.mUri = uri;
        // A new tracking starts unsent, so its first send() is never skipped by the once policy.
        this.mIsSent = false;
    }

    // getter method
    //==========================================================

    public Event getEventType() {
        return this.mEventType;
    }

    public String getUri() {
        return this.mUri;
    }

    public boolean isSent() {
        return this.mIsSent;
    }

    // public method
    //==========================================================

    /**
     * Send a request to track event defined
     * If adsInfoData or macroConverter is null, macro strings in the URI are not converted.
     * @param sender
     * @param adsInfoData
     * @param macroConverter
     */
    public void send(ITrackingSender sender,
            IAdvertisingInfo adsInfoData,
            IMacroConverter macroConverter) {
        // A missing sender is a caller error and fails fast, before any policy lookup or macro
        // work.
        if (null == sender) {
            throw new IllegalArgumentException("handler must be set");
        }

        TrackingConsumePolicy consumePolicy = null;
        try {
            // The policy comes from the event type; an event with no policy is logged and dropped
            // without sending or marking as sent.
            consumePolicy = TrackingConsumePolicy.fromTrackingEvent(this.mEventType);
        } catch (UnsupportedException e) {
            Log.w(TAG, e.getMessage());
            return;
        }

        // Only the once policy looks at mIsSent; under any other policy the tracking may fire on
        // every call.
        if (TrackingConsumePolicy.Once == consumePolicy) {
            // ignore this tracking if "once" policy tracking already been sent
            if (this.mIsSent) {
                return;
            }
        }

        // Subclasses can veto sending based on the ad info; the base hook never does, so this
        // check only matters when it is overridden.
        if (isIgnoreSending(adsInfoData)) {
            return;
        }

        // Replace macro defined in VAST URI
        String uri = null;
        // Macro substitution needs both the ad info and a converter, so with either missing the
        // raw URI, macros included, is sent.
        if (null == adsInfoData || null == macroConverter) {
            uri = this.mUri;
        } else {
            uri = this.convertUri(adsInfoData,
                    macroConverter);
        }

        // Send tracking with adequate error handling
        try {
            // Check URI validation
            new URI(uri);

            // URI is valid and try to send Tracking
            sender.send(
                    uri,
                    null,
                    null);

            // Mark that this tracking has been sent
            this.mIsSent = true;
        } catch (URISyntaxException e) {
            // An unparsable URI is logged and not sent, and mIsSent stays false, so a once event
            // can still be retried.
            Log.w(TAG, "Uri was illegal", e);
        }
    }

    protected String convertUri(IAdvertisingInfo adsInfo,
            IMacroConverter macroConverter) {

        // The matcher scans this unchanged copy while uri is reassigned below, so each replacement
        // cannot shift the positions find() works on.
        String uri = new String(this.mUri);

        Pattern pattern = Pattern.compile(MACRO_STRING_REGEX);
        Matcher matcher = pattern.matcher(uri);

        while (matcher.find()) {
            String macro = matcher.group();
            String converted = null;

            // The converter's value is URL-encoded as UTF-8 so it can sit inside a query string;
            // unsupported macros leave converted null.
            if (macroConverter.isSupportedMacro(macro)) {
                try {
                    converted = URLEncoder.encode(
                            macroConverter.convertMacroString(macro, adsInfo),
                            "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "Unexpected Problem happened", e);
                }
            }

            // Replacement covers every occurrence of the macro text, and a macro that cannot be
            // resolved or yields an empty string is removed. For example
            // "a=[CACHEBUSTING]&b=[FOO]" with only CACHEBUSTING supported becomes "a=00000042&b=".
            if (!TextUtils.isEmpty(converted)) {
                uri = uri.replace(macro, converted);
            } else {
                // no macro found which can solve
                uri = uri.replace(macro, "");
            }
        }

        return uri;
    }

    @Override
    public String toString() {
        return "Tracking [mEventType=" + mEventType.name() + ", mUri=" + mUri
                + "]";
    }

    // implements Clonable
    //==========================================================

    @Override
    public Tracking clone() {
        // The copy is built through the constructor, so the sent flag is not carried over and the
        // clone can fire again.
        return new Tracking(this.mEventType, new String(this.mUri));
    }

    // implements Object
    //==========================================================

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals and ignores mIsSent, which keeps the
        // hashCode/equals contract.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mEventType == null) ? 0 : mEventType.hashCode());
        result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Tracking other = (Tracking) obj;
        // Enum constants are singletons, so comparing by reference is enough here.
        if (mEventType != other.mEventType)
            return false;
        if (mUri == null) {
            if (other.mUri != null)
                return false;
        } else if (!mUri.equals(other.mUri))
            return false;
        return true;
    }

    // implements Parcelable
    //==========================================================

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Only the event name and the URI are written, in this order; the parcel constructor must
        // read them back in the same order.
        dest.writeString(this.mEventType.name());
        dest.writeString(this.mUri);
    };

    public Tracking(android.os.Parcel parcel) {
        // Event.valueOf throws IllegalArgumentException if the name read does not match a
        // constant; mIsSent is not restored and stays false.
        this.mEventType = Event.valueOf(parcel.readString());
        this.mUri = parcel.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    };

    public static final Parcelable.Creator<Tracking> CREATOR = new Parcelable.Creator<Tracking>() {
        @Override
        public Tracking createFromParcel(android.os.Parcel source) {
            return new Tracking(source);
        }

        @Override
        public Tracking[] newArray(int size) {
            return new Tracking[size];
        }
    };

    // inner class definition
    //==========================================================

    /**
     * Trackable Event enumeration.
     */
    public enum Event {
        Unknown,
        CreativeView,
        Start,
        FirstQuartile,
        Midpoint,
        ThirdQuartile,
        Complete,
        Mute,
        Unmute,
        Pause,
        Rewind,
        Resume,
        Fullscreen,
        ExitFullscreen,
        Expand,
        Collapse,
        AcceptInvitation,
        AcceptInvitationLinear,
        Close,
        CloseLinear,
        Skip,
        Progress,
        Impression,
        Error,
        LinearVideoClickTracking,
        LinearVideoCustomClick,
        AdBreakStart,
        AdBreakEnd,

        CompanionClickTracking,
        ;

        public static Event fromString(String str) {
            // Null or empty input maps to Unknown instead of throwing.
            if (TextUtils.isEmpty(str)) {
                return Unknown;
            }

            // Matching is case-sensitive and uses fixed spellings, so "Impression" and "Error" are
            // capitalised and "error" is also accepted. "VideoClick" and "VideoCustomClick" map to
            // the linear click events, and no string maps to CompanionClickTracking.
            if (str.equals("creativeView")) return CreativeView;
            if (str.equals("start")) return Start;
            if (str.equals("firstQuartile")) return FirstQuartile;
            if (str.equals("midpoint")) return Midpoint;
            if (str.equals("thirdQuartile")) return ThirdQuartile;
            if (str.equals("complete")) return Complete;
            if (str.equals("mute")) return Mute;
            if (str.equals("unmute")) return Unmute;
            if (str.equals("pause")) return Pause;
            if (str.equals("rewind")) return Rewind;
            if (str.equals("resume")) return Resume;
            if (str.equals("fullscreen")) return Fullscreen;
            if (str.equals("exitFullscreen")) return ExitFullscreen;
            if (str.equals("expand")) return Expand;
            if (str.equals("collapse")) return Collapse;
            if (str.equals("acceptInvitation")) return AcceptInvitation;
            if (str.equals("acceptInvitationLinear")) return AcceptInvitationLinear;
            if (str.equals("close")) return Close;
            if (str.equals("closeLinear")) return CloseLinear;
            if (str.equals("skip")) return Skip;
            if (str.equals("progress")) return Progress;
            if (str.equals("Impression")) return Impression;
            if (str.equals("Error") || str.equals("error")) return Error;
            if (str.equals("VideoClick")) return LinearVideoClickTracking;
            if (str.equals("VideoCustomClick")) return LinearVideoCustomClick;
            if (str.equals("breakStart")) return AdBreakStart;
            if (str.equals("breakEnd")) return AdBreakEnd;

            // Any unrecognised name falls back to Unknown, so callers must handle that value.
            return Unknown;
        }

    }
    
    /**
     * This is an override point for subclasses that need to skip sending in some ad states; it is
     * evaluated after the once check and before macro conversion.
     */
    protected boolean isIgnoreSending(IAdvertisingInfo adsInfo) {
        return false;
    }

    // Static final variables
    //==========================================================

    private static final String TAG = Tracking.class.getSimpleName();

    /**
     * The pattern matches a bracketed run of letters, digits and underscores such as "[ASSETURI]";
     * anything else in brackets is left untouched.
     */
    private static final String MACRO_STRING_REGEX = "\\[[A-Za-z0-9\\_]+\\]";

}
