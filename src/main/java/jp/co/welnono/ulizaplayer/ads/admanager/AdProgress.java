/*
 * Holds four references that callers set and read; it has no logic of its own. Each getter returns
 * null until its setter has been called, and a later set replaces the stored reference as given.
 * Nothing here checks that the fields fit together, such as whether the current asset belongs to
 * the stored player.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

/**
 * Snapshot of the playback state the ad manager decides on: the player, the content asset, the
 * asset being played (content or ad) and the player parameters.
 */
public class AdProgress {

    private MoviePlayerInterface mPlayer;
    private MoviePlayerAsset mContentVideoAsset;
    /**
     * Unlike mContentVideoAsset, this is the asset on screen right now, so the two differ while an
     * ad plays.
     */
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerParam mMoviePlayerParam;

    public MoviePlayerInterface getPlayer() {
        return mPlayer;
    }

    public void setPlayer(MoviePlayerInterface player) {
        mPlayer = player;
    }

    public MoviePlayerAsset getContentVideoAsset() {
        return mContentVideoAsset;
    }

    public void setContentVideoAsset(MoviePlayerAsset contentVideoAsset) {
        mContentVideoAsset = contentVideoAsset;
    }

    public MoviePlayerAsset getCurrentMoviePlayerAsset() {
        return mCurrentMoviePlayerAsset;
    }

    /**
     * Nothing here keeps this in step with the player, so callers must set it again whenever
     * playback switches asset.
     */
    public void setCurrentMoviePlayerAsset(MoviePlayerAsset currentMoviePlayerAsset) {
        mCurrentMoviePlayerAsset = currentMoviePlayerAsset;
    }

    public MoviePlayerParam getMoviePlayerParam() {
        return mMoviePlayerParam;
    }

    public void setMoviePlayerParam(MoviePlayerParam moviePlayerParam) {
        mMoviePlayerParam = moviePlayerParam;
    }
}
