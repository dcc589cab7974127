package jp.co.welnono.videoads.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.macro.MacroConverterHandler;
import jp.co.welnono.videoads.tracking.macro.VastMacroConverter;

/**
 * Sends the tracking of one linear ad as its playback goes on. It starts with the ad's own
 * tracking (impression, error, break start/end) and its Linear tracking; VAST macros in the URIs
 * are filled from the IAdvertisingInfo passed to each event.
 */
public class LinearAdTracker {

    private final ITrackingSender mSender;
    private final MacroConverterHandler mMacroConverter;
    private final List<Tracking> mTrackingList = new ArrayList<Tracking>();
    /** Ad duration in ms, -1 when unknown; gives the quartile offsets. */
    private int mDuration = -1;

    public LinearAdTracker(Context context, ITrackingSender sender, Ad ad) {
        mSender = sender;
        mMacroConverter = new MacroConverterHandler(context);
        mMacroConverter.register(new VastMacroConverter(context), 1);
        if (ad != null) {
            if (ad.getLinearAd() != null) {
                mDuration = ad.getLinearAd().getDuration();
                addTracking(ad.getLinearAd().getTrackingList());
            }
            addTracking(ad.getEventTracking());
        }
    }

    /**
     * Quartile trackings get their offsets from the ad duration here.
     */
    public void addTracking(Collection<Tracking> trackings) {
        for (Tracking tracking : trackings) {
            if (tracking instanceof ProgressTracking) {
                tracking = ((ProgressTracking) tracking).forDuration(mDuration);
            }
            mTrackingList.add(tracking);
        }
    }

    /** Playback started from the beginning. */
    public void onStart(IAdvertisingInfo info) {
        send(info, Tracking.Event.Impression, Tracking.Event.AdBreakStart, Tracking.Event.CreativeView,
                Tracking.Event.Start);
    }

    public void onResume(IAdvertisingInfo info) {
        send(info, Tracking.Event.Resume);
    }

    /** Called while playing; sends the progress and quartile trackings whose offset is reached. */
    public void onPlaying(IAdvertisingInfo info) {
        for (Tracking tracking : mTrackingList) {
            if (tracking instanceof ProgressTracking) {
                tracking.send(mSender, info, mMacroConverter);
            }
        }
    }

    public void onPause(IAdvertisingInfo info) {
        send(info, Tracking.Event.Pause);
    }

    /** Playback was closed before the end. */
    public void onStop(IAdvertisingInfo info) {
        send(info, Tracking.Event.CloseLinear, Tracking.Event.Close);
    }

    public void onCompletion(IAdvertisingInfo info) {
        send(info, Tracking.Event.Complete, Tracking.Event.AdBreakEnd);
    }

    public void onSkip(IAdvertisingInfo info) {
        send(info, Tracking.Event.Skip, Tracking.Event.AdBreakEnd);
    }

    public void onOpenClickThroughUrl(IAdvertisingInfo info) {
        send(info, Tracking.Event.LinearVideoClickTracking);
    }

    private void send(IAdvertisingInfo info, Tracking.Event... events) {
        for (Tracking.Event event : events) {
            for (Tracking tracking : mTrackingList) {
                if (tracking.getEventType() == event) {
                    tracking.send(mSender, info, mMacroConverter);
                }
            }
        }
    }
}
