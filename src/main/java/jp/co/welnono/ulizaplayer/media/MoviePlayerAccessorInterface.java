package jp.co.welnono.ulizaplayer.media;

import android.view.KeyEvent;

/**
 * What the activity may ask of the movie player fragment.
 */
public interface MoviePlayerAccessorInterface {

    String getAssetUrl();

    int getCurrentPosition();

    boolean isPlayingAdvertise();

    boolean dispatchKeyEvent(KeyEvent event);
}
