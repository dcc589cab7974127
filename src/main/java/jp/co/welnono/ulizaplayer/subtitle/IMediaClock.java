package jp.co.welnono.ulizaplayer.subtitle;

/**
 * Playback position that the subtitles follow, in the unit of the cue times (milliseconds).
 */
public interface IMediaClock {

    long getCurrentPosition();
}
