/*
 * A player listener that only writes log lines. It records state changes and position
 * discontinuities at debug level and errors at error level. On a track change it logs the renderer
 * count from the track selector and the format of each selected track. Apart from the selector it
 * keeps no state and changes nothing in the player.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Logs the player's state changes, errors and selected tracks.
 */
public class EventLogger implements Player.EventListener {

    private static final String TAG = EventLogger.class.getSimpleName();

    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state: playWhenReady=" + playWhenReady + ", playbackState=" + playbackState);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d(TAG, "positionDiscontinuity: reason=" + reason);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.e(TAG, "playerFailed: type=" + e.type, e);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // getCurrentMappedTrackInfo is null until a selection has been made, which is logged as 0
        // renderers.
        Log.d(TAG, "tracksChanged: renderers=" + (info == null ? 0 : info.getRendererCount()));
        for (int i = 0; i < trackSelections.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            // A renderer with no selection leaves a null entry in the array and is skipped.
            if (selection != null) {
                // Only format 0 of each selection is logged, so an adaptive selection with several
                // formats shows just its first.
                Format format = selection.getFormat(0);
                Log.d(TAG, "  renderer " + i + ": " + Format.toLogString(format));
            }
        }
    }
}
