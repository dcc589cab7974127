/*
 * Callbacks an ad manager uses to report player events, loaded ads and errors to its host. The
 * manager also uses them to ask the host to pause or resume content, to get a companion view, and
 * to ask whether the host fragment is resumed.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import android.view.ViewGroup;

import java.security.cert.Extension;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.videoads.Ad;

public interface AdEventListener {
    void onSkip(final IPlayerControlListener.PlayerControlEvent event);
    void onStart(final IPlayerControlListener.PlayerControlEvent event);
    void onPause(final IPlayerControlListener.PlayerControlEvent event);
    void onStop(final IPlayerControlListener.PlayerControlEvent event);
    void onCompletion(final IPlayerControlListener.PlayerControlEvent event);
    void loaded(final Ad ad);
    void completionAllAd();
    void onTapped();
    void error();

    void pauseContent();
    void resumeContent();
    ViewGroup getCompanionView();

    boolean isResumedFragment();

    // error
    int ANOTHER_LINEARAD_PLAYING = 1;
    void error(int errorCode, Extension ext);
}
