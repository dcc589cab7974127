package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;

/**
 * Player for Widevine classic (.wvm) assets. MediaPlayer plays the "widevine://" path the player
 * fragment builds for remote assets (or the local file), once the rights have been acquired
 * through the DRM framework (WvRightsLoader).
 */
public class WidevineWvmMoviePlayer extends MoviePlayer {

    public WidevineWvmMoviePlayer(Context context, MoviePlayerAsset asset) {
        super(context, asset);
    }
}
