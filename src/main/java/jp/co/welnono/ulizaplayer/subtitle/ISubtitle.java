package jp.co.welnono.ulizaplayer.subtitle;

import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;

/**
 * A parsed subtitle track: its cues and the times at which the shown cues change.
 */
public interface ISubtitle {

    int getCueCount();

    List getAllCue();

    long getEventTime(int index);

    int getEventTimeCount();

    /**
     * Index of the first event time after timeUs, or -1 when none follows.
     */
    int getNextEventIndex(long timeUs);

    Cue getCueOfIndex(int index);

    /**
     * Cues active at timeUs; currentCues are the cues found last time, or null to search from the
     * first cue.
     */
    List<? extends Cue> findCues(long timeUs, List<WebVttCue> currentCues);

    /**
     * Cues active at timeUs, searching from the cue at index.
     */
    List<? extends Cue> findCues(long timeUs, int index);
}
