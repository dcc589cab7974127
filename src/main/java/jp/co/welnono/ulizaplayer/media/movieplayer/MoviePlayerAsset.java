/*
 * Holds one video's path, title, playback policies and resume state. A Builder fills it once, and
 * updateStateFromPlayer then keeps it in step with a MoviePlayerInterface. The numeric state
 * values drive the resume logic. State 5 is what isPlaybackFinished tests and it clears the start
 * position. States 3 and 4 mark the asset played, record the duration and copy the last position
 * into the start position for non-live content. Moving from below 3 to 3 or above copies the
 * player's live and DVR flags. HlsMoviePlayer reads the start position back when it prepares.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.graphics.Point;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.PanoramaParam;

/**
 * 動画プレイヤー用の動画ファイル・データクラス.
 */
public class MoviePlayerAsset {
    // CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 32 LINES

    protected String mPath;
    protected String mTitle;
    protected String mWebPageUrl;
    protected int mSkippablePosition;

    /**
     * The default rate is 1.0 when the Builder does not set one.
     */
    protected double mPlaybackRate = 1.0;
    protected MediaType.MediaContentType mContentType = MediaType.MediaContentType.UNKNOWN;

    /* for resume */
    protected int mLastPlaybackState = 0;
    /**
     * updateStateFromPlayer overwrites this only with positive positions.
     * updateLastPlaybackPosition overwrites it with any value.
     */
    protected int mLastPlaybackPosition = 0;
    /**
     * Set by the Builder. It is reset to 0 when state 5 is reported and replaced by the last
     * position on states 3 or 4 for non-live content.
     */
    protected int mStartPosition;

    /* policies */
    protected boolean mAllowSeekRewind;
    protected boolean mAllowSeekForward;
    protected boolean mAllowPause;
    protected boolean mAllowSkip;
    protected int mRewindPeriodIfSeekEnd;
    protected boolean isPlayListContents;

    /**
     * Stays -1 until the player reports state 3 or 4.
     */
    protected int mDuration = -1;
    protected boolean mPlayedOnce = false;

    /* streaming type */
    protected boolean mIsLive = true;
    /**
     * The live and DVR flags start true and are replaced by the player's values on the first
     * report of state 3 or above that follows a state below 3.
     */
    protected boolean mIsDVR = true;
    /**
     * Only updateStateFromPlayer sets this, to true, and nothing sets it back to false.
     */
    protected boolean mIsDownloadContent = false;

    /* video size */
    protected Point videoSize = null;

    /* Panorama */
    protected PanoramaParam mPanoramaParam = null;

    /**
     * The constructor is protected, so outside this package and its subclasses instances come only
     * from the Builder.
     */
    protected MoviePlayerAsset() {
    }

    /**
     * 再生速度を返す.
     *
     * @return 再生速度
     */
    public double getPlaybackRate() {
        return mPlaybackRate;
    }

    /**
     * タイトルを返す.
     *
     * @return タイトル
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * 動画のパスを返す.
     *
     * @return 動画パス
     */
    public String getPath() {
        return mPath;
    }

    /**
     * WebページのURLを返す.
     *
     * @return WebページURL
     */
    public String getWebPageUrl() {
        return mWebPageUrl;
    }

    /**
     * スキップ可能になる位置を返す.
     *
     * @return スキップ可能になる位置
     */
    public int getSkippablePosition() {
        return mSkippablePosition;
    }

    /**
     * 最後に再生したときの再生状態を返す.
     *
     * @return 再生状態
     */
    public int getLastPlaybackState() {
        return mLastPlaybackState;
    }

    /**
     * 最後に再生した位置を返す.
     * (再生準備の呼び出し前、あるいは再生時点でなければ 0 になる)
     *
     * @return 最後に再生した位置(ミリ秒)
     */
    public int getLastPlaybackPosition() {
        return mLastPlaybackPosition;
    }

    /**
     * 開始位置を返す.
     *
     * @return 開始位置(ミリ秒)
     */
    public int getStartPosition() {
        return mStartPosition;
    }

    /**
     * 巻き戻し操作が許可されているかどうかを返す.
     *
     * @return 巻き戻し操作が許可されている場合は true
     */
    public boolean isAllowSeekRewind() {
        return mAllowSeekRewind;
    }

    /**
     * 早送り操作が許可されているかどうかを返す.
     *
     * @return 早送り操作が許可されている場合は true
     */
    public boolean isAllowSeekForward() {
        return mAllowSeekForward;
    }

    /**
     * 一時停止操作が許可されているかどうかを返す.
     *
     * @return 一時停止操作が許可される場合は true 
     */
    public boolean isAllowPause() {
        return mAllowPause;
    }

    /**
     * スキップ操作が許可されているかどうかを返す.
     *
     * @return スキップが許可されている場合は、true
     */
    public boolean isAllowSkip() {
        return mAllowSkip;
    }

    /**
     * 再生が行われたかどうかを返す.
     *
     * @return 過去に1度でも再生されたことがある場合は、trueを返す
     */
    public boolean isPlayedOnce() {
        return mPlayedOnce;
    }

    /**
     * Play List かどうか
     * @return Play List なら true
     */
    public boolean isPlayListContents() {
        return isPlayListContents;
    }

    /**
     * コンテンツ時間を返す.
     *
     * @return コンテンツ時間(ミリ秒)
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * ライブコンテンツかどうかを返す.
     *
     * @return ライブなら true
     */
    public boolean isLive() {
        return mIsLive;
    }

    /**
     * DVRコンテンツかどうかを返す.
     *
     * @return DVRならtrue
     */
    public boolean isDVR() {
        return mIsDVR;
    }

    /**
     * ダウンロードコンテンツかどうかを返す.
     *
     * @return ダウンロードコンテンツならtrue.
     */
    public boolean isDownloadContent() {
        return mIsDownloadContent;
    }

    /**
     * although this asset is not allowed to seek rewind, allow a
     * player to seek rewind if the current position is near the end
     * of the content.
     *
     * @return rewind period
     */
    public int getRewindPeriodIfSeekEnd() {
        return mRewindPeriodIfSeekEnd;
    }

    /** @see PanoramaParam */
    public PanoramaParam getPanoramaParam() {
        return mPanoramaParam;
    }

    /**
     * @return video size
     */
    public Point getVideoSize() {
        return videoSize;
    }

    /**
     * プレイヤーの状態をassetにコピーする.
     *
     * @param player プレイヤー
     */
    public void updateStateFromPlayer(MoviePlayerInterface player) {
        int lastPosition = player.getCurrentPosition();
        int lastState = player.getCurrentState();
        // Once state 5 has been recorded, every later update is ignored unless the new state is 1.
        // The finished state and its position therefore stay fixed until then.
        if (mLastPlaybackState == 5
                && lastState != 1) {
            return;
        }

        // The flags are copied only when crossing the threshold. For example, going from 2 to 3
        // copies them, but going from 3 to 4 does not.
        if (mLastPlaybackState < 3
                && lastState >= 3) {
            mIsLive = player.isLive();
            mIsDVR = player.isDVR();
        }

        // Any path beginning with "file:" marks the asset as downloaded content, whatever the
        // state.
        if (mPath != null && !mPath.isEmpty() && mPath.startsWith("file:")){
            mIsDownloadContent = true;
        }
        // A zero or negative position keeps the previous resume point.
        if (lastPosition > 0) {
            mLastPlaybackPosition = lastPosition;
        }
        mLastPlaybackState = lastState;
        switch (lastState) {
        case 5:
            // Clearing the start here makes HlsMoviePlayer's prepare see a position of 0 or less
            // and seek to 0.
            mStartPosition = 0;
            break;
        case 3:
        case 4:
            mPlayedOnce = true;
            mDuration = player.getDuration();
            // This checks the player's live flag at this moment, not the cached mIsLive.
            if (mLastPlaybackPosition > 0 && !player.isLive()) {
                mStartPosition = mLastPlaybackPosition;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Updates the last playback position.
     * @param lastPlaybackPosition playback position at the time of event
     */
    public void updateLastPlaybackPosition(int lastPlaybackPosition) {
        // Unlike updateStateFromPlayer, this stores any value, including 0 or a negative one.
        mLastPlaybackPosition = lastPlaybackPosition;
    }

    /**
     * 動画ファイルの解像度を Assetインスタンスに保持する.
     * 
     * @param videoSize 動画の解像度
     */
    public void setVideoSize(Point videoSize) {
        this.videoSize = videoSize;
    }

    /**
     * 再生が完了しているかどうかを返す.
     *
     * @return 再生が完了している場合は true を返す
     */
    public boolean isPlaybackFinished() {
        return mLastPlaybackState == 5;
    }

    /**
     * スキップ可能かどうかを返す.
     *
     * @param player 対応動画プレイヤー
     * @return スキップが可能な場合は true を返す
     */
    public boolean canSkip(MoviePlayerInterface player) {
        // A negative skip position means never skippable, and 0 means skippable at once. A
        // positive value such as 5000 needs the current position to reach at least 5000. Only that
        // last case queries the player.
        if (mSkippablePosition < 0) {
            return false;
        } else if (mSkippablePosition == 0) {
            return true;
        } else {
            int currentPosition = player.getCurrentPosition();
            return mSkippablePosition <= currentPosition;
        }
    }

    public MediaType.MediaContentType getContentType() {
        return mContentType;
    }

    @Override
    public String toString() {
        // getSimpleName makes subclasses print under their own name.
        String className = getClass().getSimpleName();
        return className + "{" + "title=\"" + mTitle + "\""
                + ", path=" + mPath
                + ", lastPlaybackState=" + MoviePlayerInterface.Util.stateToString(mLastPlaybackState)
                + ", lastPlaybackPosition=" + mLastPlaybackPosition
                + ", startPosition=" + mStartPosition
                + ", isLive=" + mIsLive
                + ", isDVR=" + mIsDVR
                + ", duration=" + mDuration
                + "}";
    }

    /**
     * MoviePlayerAssetのBuilder. 再利用禁止.
     */
    public static class Builder {

        /**
         * Setters write straight into this one instance, and build returns that same object.
         * Setter calls made after build therefore change the asset already handed out, and a
         * second build returns the same asset.
         */
        private final MoviePlayerAsset newAsset;

        public Builder() {
            newAsset = new MoviePlayerAsset();
        }

        public Builder setTitle(String title) {
            newAsset.mTitle = title;
            return this;
        }

        public Builder setContentType(MediaType.MediaContentType type){
            newAsset.mContentType = type;
            return this;
        }

        public Builder setPath(String path) {
            newAsset.mPath = path;
            return this;
        }

        public Builder setWebPageUrl(String url) {
            newAsset.mWebPageUrl = url;
            return this;
        }

        public Builder setSkippablePosition(int position) {
            newAsset.mSkippablePosition = position;
            return this;
        }

        public Builder setStartPosition(int position) {
            newAsset.mStartPosition = position;
            return this;
        }

        public Builder setAllowPause(boolean allow) {
            newAsset.mAllowPause = allow;
            return this;
        }

        public Builder setAllowSeekForward(boolean allow) {
            newAsset.mAllowSeekForward = allow;
            return this;
        }

        public Builder setAllowSeekRewind(boolean allow) {
            newAsset.mAllowSeekRewind = allow;
            return this;
        }

        public Builder setAllowSkip(boolean allow) {
            newAsset.mAllowSkip = allow;
            return this;
        }

        public Builder setPlaybackRate(double rate) {
            newAsset.mPlaybackRate = rate;
            return this;
        }

        public Builder setIsPlayListContents(boolean isPlayListContents) {
            newAsset.isPlayListContents = isPlayListContents;
            return this;
        }

        /**
         * although this asset is not allowed to seek rewind, allow a
         * player to seek rewind.
         */
        public Builder setRewindPeriodIfSeekEnd(int sec) {
            // The value is stored as given, with no unit conversion, in mRewindPeriodIfSeekEnd.
            newAsset.mRewindPeriodIfSeekEnd = sec;
            return this;
        }

        public Builder setPanoramaParam(PanoramaParam param) {
            newAsset.mPanoramaParam = param;
            return this;
        }

        public MoviePlayerAsset build() {
            return newAsset;
        }
    }

}
