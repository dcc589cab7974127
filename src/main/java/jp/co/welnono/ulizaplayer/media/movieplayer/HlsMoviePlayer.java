/*
 * Adds a start-position step to MoviePlayer's prepare. After the base prepare, it reads the
 * asset's start position. A value of zero or below sets the inherited mSeekWhenPrepared to 0. A
 * positive value is handed to updateResumePosition, which changes mSeekWhenPrepared only on
 * devices whose model name starts with "nexus ". The base prepare result is returned unchanged in
 * every path.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;
import android.os.Build;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 *
 * Player for HLS streaming.
 *
 */
public class HlsMoviePlayer extends MoviePlayer {

    private static final String TAG = HlsMoviePlayer.class.getSimpleName();

    public HlsMoviePlayer(Context context, MoviePlayerAsset asset) {
        super(context, asset);
    }

    @Override
    public int prepare() throws Exception {
        int result = super.prepare();
        MoviePlayerAsset asset = getAsset();
        if (asset == null) {
            Log.w(TAG, "asset is null, why?");
            return result;
        }
        int startPosition = asset.getStartPosition();
        if (startPosition <= 0) {
            mSeekWhenPrepared = 0;
            return result;
        }

        updateResumePosition(startPosition);

        return result;
    }

    // On Nexus devices, moves the resume position to the nearest half second.
    private void updateResumePosition(int startPosition) {
        // The lowercased model must start with "nexus" followed by a space. Other devices keep
        // whatever mSeekWhenPrepared the base prepare left.
        if (!Build.MODEL.toLowerCase().startsWith("nexus ")) {
            return;
        }

        // Start positions under 1500 ms seek to 0.
        if (startPosition < 1500) {
            mSeekWhenPrepared = 0;
        } else {
            // Example: 2300 has remainder 300, giving 2300 - 300 - 500 = 1500. 2700 has remainder
            // 700, giving 2700 - 700 + 500 = 2500. With a remainder of exactly 500, neither branch
            // assigns, so mSeekWhenPrepared keeps its earlier value.
            int remainder = startPosition % 1000;
            if (remainder < 500) {
                mSeekWhenPrepared = startPosition - remainder - 500;
            } else if (remainder > 500) {
                mSeekWhenPrepared = startPosition - remainder + 500;
            }
        }
        Log.d(TAG, "update startPosition: before=" + startPosition + ", after=" + mSeekWhenPrepared);
    }
}
