/*
 * Shows one companion ad image and reports its events to a CompanionListener. A click is posted to
 * a Handler and then passed on as onCompanionClicked; each draw or visibility change while the
 * view is shown triggers onCompanionDraw. The companion can be set once, and the listener receives
 * it, or null if none was set. scaleSize is a separate helper that sizes layout params so an image
 * fits a box while keeping its aspect ratio.
 */
package jp.co.welnono.ulizaplayer.ads.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Companion;

/**
 * Companionを表示するImageView
 */
public class CompanionImageView extends ImageView {
    protected static final String TAG = CompanionImageView.class.getSimpleName();
    private CompanionListener mCompanionListener;
    private Companion mCompanion;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view.
     */
    private Handler mHandler = new Handler();

    // クリック時にリスナーへ通知する
    private OnClickListener mClickListener = new OnClickListener() {

        public void onClick(View v) {
            Log.enter(TAG, "onClick", "");
            // Posting defers the listener call until the current click dispatch has returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run", "");

                    onClickCompanion();

                }
            });
        }
    };

    public void setCompanionListener(CompanionListener listener) {
        mCompanionListener = listener;
    }

    public CompanionImageView(Context context) {
        this(context, null);
    }

    public CompanionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(mClickListener);
    }

    /**
     * Only the first companion is kept; later calls log a warning naming the rejected companion
     * and change nothing.
     */
    public synchronized void setCompanion(Companion companion) {
        Log.enter(TAG, "setCompanion", "");
        if (mCompanion != null) {
            Log.w(TAG, "Already set Companion: " + companion);
            return;
        }

        mCompanion = companion;
    }

    private void onClickCompanion() {
        Log.enter(TAG, "onClickCompanion", "");

        if (mCompanionListener == null) {
            return;
        }

        mCompanionListener.onCompanionClicked(this, mCompanion);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.enter(TAG, "onVisibilityChanged", "");
        super.onVisibilityChanged(changedView, visibility);
        // isShown is true only while this view and all its ancestors are visible and attached.
        if (isShown() && mCompanionListener != null) {
            mCompanionListener.onCompanionDraw(this, mCompanion);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.enter(TAG, "onDraw", "");
        super.onDraw(canvas);
        // Runs on every redraw while shown, so the listener may be notified many times for one
        // companion.
        if (isShown() && mCompanionListener != null) {
            mCompanionListener.onCompanionDraw(this, mCompanion);
        }
    }

    /**
     * Fits an iw x ih image into a vw x vh box. For example, a 300x250 image in a 320x100 box has
     * a ratio of 1.2 against 3.2, so the height becomes 100 and the width 100/250*300 = 120.
     */
    static public void scaleSize(int iw, int ih, int vw, int vh, ViewGroup.LayoutParams lp) {
        float viewAspectRatio = (float)vw / (float)vh;   // 表示領域のアスペクト比
        float imageAspectRatio = (float)iw / (float)ih;  // 画像自体のアスペクト比

        if (viewAspectRatio > imageAspectRatio) {
            // レイアウトファイルのアスペクト比の方が、画像のアスペクト比より幅が広い
            // 幅が若干余るので、高さをピッタリに合わせる
            lp.width = (int) ((vh / (float)ih) * iw);
            lp.height = vh;
        } else if (viewAspectRatio < imageAspectRatio) {
            // 画像のアスペクト比の方が、レイアウトファイルのアスペクト比より幅が広い
            // 左右のスペースが余ってしまうので、幅をピッタリに合わせる
            lp.width = vw;
            // For example, a 320x50 image in a 300x100 box has a ratio of 6.4 against 3, so the
            // width becomes 300 and the height 300/320*50 = 46 after truncation.
            lp.height = (int) ((vw / (float)iw) * ih);
        } else {
            // アスペクト比が等しいので、そのまま
            lp.width = vw;
            lp.height = vh;
        }
    }

    /**
     * Callbacks from the view; the companion argument is null if setCompanion was never called.
     */
    public interface CompanionListener {
        public void onCompanionDraw(CompanionImageView view, Companion companion);
        public void onCompanionClicked(CompanionImageView view, Companion companion);
    }
}
