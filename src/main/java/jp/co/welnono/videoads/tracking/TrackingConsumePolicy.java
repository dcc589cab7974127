package jp.co.welnono.videoads.tracking;

import jp.co.welnono.videoads.UnsupportedException;

/**
 * How often a tracking may be sent: once per ad, or on every occurrence of its event.
 */
public enum TrackingConsumePolicy {
    Once,
    Always;

    /**
     * User actions that can repeat (pause, resume, mute, clicks...) are Always; impressions,
     * progress, completion, errors and break events are Once. Unknown has no policy.
     */
    public static TrackingConsumePolicy fromTrackingEvent(Tracking.Event event) throws UnsupportedException {
        if (event == null) {
            throw new UnsupportedException("Tracking event is null");
        }
        switch (event) {
            case Unknown:
                throw new UnsupportedException("Tracking event is not supported: " + event.name());
            case Mute:
            case Unmute:
            case Pause:
            case Rewind:
            case Resume:
            case Fullscreen:
            case ExitFullscreen:
            case Expand:
            case Collapse:
            case LinearVideoClickTracking:
            case LinearVideoCustomClick:
            case CompanionClickTracking:
                return Always;
            default:
                return Once;
        }
    }
}
