/*
 * Collects a companion's tracking entries. On show, click or error, it hands each entry with the
 * matching event to the sender, with macros filled by a handler that has a VAST converter
 * registered.
 */
package jp.co.welnono.videoads.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.macro.MacroConverterHandler;
import jp.co.welnono.videoads.tracking.macro.VastMacroConverter;

/**
 * Sends the tracking of one companion: creativeView when shown, CompanionClickTracking on a click
 * and error trackings on a failure. VAST macros are filled as for linear ads.
 */
public class CompanionAdTracker {

    private final ITrackingSender mSender;
    private final MacroConverterHandler mMacroConverter;
    private final List<Tracking> mTrackingList = new ArrayList<Tracking>();

    public CompanionAdTracker(Context context, ITrackingSender sender, Companion companion) {
        mSender = sender;
        mMacroConverter = new MacroConverterHandler(context);
        // The converter is registered at construction, before any event can be sent.
        mMacroConverter.register(new VastMacroConverter(context), 1);
        // A null companion leaves the list empty; entries can still be added through addTracking.
        if (companion != null) {
            addTracking(companion.getTrackingList());
        }
    }

    public void addTracking(Collection<Tracking> trackings) {
        // Entries are appended, so adding the same collection twice sends each matching entry
        // twice per event.
        mTrackingList.addAll(trackings);
    }

    public void onStart(IAdvertisingInfo info) {
        send(info, Tracking.Event.CreativeView);
    }

    public void onError(IAdvertisingInfo info) {
        send(info, Tracking.Event.Error);
    }

    public void onOpenClickThroughUrl(IAdvertisingInfo info) {
        send(info, Tracking.Event.CompanionClickTracking);
    }

    private void send(IAdvertisingInfo info, Tracking.Event event) {
        // Every entry whose event matches is passed to Tracking.send in list order, with the same
        // info and converter.
        for (Tracking tracking : mTrackingList) {
            if (tracking.getEventType() == event) {
                tracking.send(mSender, info, mMacroConverter);
            }
        }
    }
}
