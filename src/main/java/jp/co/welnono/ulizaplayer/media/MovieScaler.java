/*
 * Sizes itself to the video's aspect ratio within the space it is given, and lets the user zoom
 * and pan the video with pinch, scroll and a tap-driven expand. Gestures feed expand or
 * moveVideoPosition. These recompute two float rectangles: the element (the whole scaled frame)
 * and the area (the part where the picture is drawn after aspect fitting). adjust clamps both
 * against the parent's bounds, and updateRect then lays the view out at the area's integer bounds,
 * which it caches in mCurrent. onMeasure and onLayout enforce mCurrent, so later layout passes
 * snap back to the zoomed position. setVideoSize must be called before the aspect-based measuring
 * and zoom math can run. Rates are percentages, where 100 means unzoomed, and save/resume keep one
 * snapshot of the zoom state.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画をスケール(拡大縮小)、移動するViewClass
 */
public class MovieScaler extends FrameLayout {
    private static final String TAG = MovieScaler.class.getSimpleName();

    /** デフォルトの倍率 */
    protected final int DEFAULT_VIDEO_RATE = 100;
    /** 拡大縮小時の倍率の上限 */
    protected final int EXPAND_VIDEO_RATE_MAX = 700;

    /** 拡大を行うかのフラグ */
    protected boolean mEnableEnlargement = false;
    /** 最大倍率 Player設定で変更可能 */
    protected int mMaxRate = EXPAND_VIDEO_RATE_MAX;
    /** 現在の倍率 */
    protected float mCurrentRate = DEFAULT_VIDEO_RATE;

    /** 動画本来のサイズ setVideoSizeでセット */
    public int mVideoWidth = 0;
    /** 動画本来のサイズ setVideoSizeでセット */
    public int mVideoHeight = 0;

    /** 今回の拡大縮小の基準の範囲情報 */
    protected UlizaExpandRect mBaseRect;

    /** 変更された映像範囲情報 */
    protected UlizaExpandRect mChangedVideoElement;
    /** 変更された映像の見える範囲 */
    protected UlizaExpandRect mChangedVideoArea;
    /** 一時的に保存されたmChangedVideoElement */
    protected UlizaExpandRect mLatestChangedVideoElement;
    /** 一時的に保存されたmChangedVideoArea */
    protected UlizaExpandRect mLatestChangedVideoArea;
    /** 一時的に保存されたmCurrentRate */
    protected float mLatestCurrentRate;

    /**
     * Queried by canEnlargementGesture without a null check, so setFragment must be called before
     * any pinch, toggle, save or resume.
     */
    protected MoviePlayerFragment mMoviePlayerFragment;

    /**
     * Width last fixed by onMeasure; it is compared with each new measurement so that children are
     * remeasured only when the fitted size changes.
     */
    private int mCurrnetWidth;

    private int mCurrentHeight;

    /**
     * Integer bounds this view is pinned to inside its parent. onMeasure sets it from the
     * aspect-fit rect and updateRect sets it from the zoomed area. While it is null, onLayout
     * behaves like a plain FrameLayout.
     */
    private Rect mCurrent;

    public MovieScaler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MovieScaler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovieScaler(Context context) {
        super(context);
    }

    /**
     * Intrinsic video size. While either value is zero, hasVideoSize is false and onMeasure falls
     * back to normal FrameLayout measuring. getContainVideoRect divides by both values, so zoom
     * math needs them set.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * 映像のサイズが取得済みか
     *
     * @return trueならセット済み
     */
    public boolean hasVideoSize() {
        if (mVideoHeight == 0 || mVideoWidth == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deliberately only logs; the reset work runs in updateConfigration, which the hosting
     * Activity must call itself.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // superは呼ばず、updateConfigrationで処理する
        Log.enter(TAG, "onConfigurationChanged newConfig =" + newConfig);
    }

    /**
     * Activity#onConfigurationChangedから呼び出されるように
     *
     * @param newConfig
     */
    public void updateConfigration(Configuration newConfig) {
        // Restores match-parent layout params, then clears both the live zoom and the saved
        // snapshot, so the video comes back unzoomed and fitted to the new parent size.
        Log.enter(TAG, "updateConfigration newConfig=" + newConfig);
        //Sizeをリセットする
        setViewRect(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Nulling mChangedVideoElement here makes the next onMeasure treat the size as changed and
        // replace mCurrent with a fresh fit rect.
        resetExpandAndPosition();
        // The saved snapshot holds coordinates computed against the previous parent bounds, so it
        // is dropped as well.
        resetLatestExpandAndPosition();
     }

    /**
     * 動画の比率にあわせた最大サイズになるように計測する
     * 動画サイズが未設定の場合は通常の計測を行う
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //サイズ固定サイズで今回設定
        int videoWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The size is taken whatever the measure mode is, so AT_MOST and EXACTLY are treated
        // alike.
        int videoHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mVideoHeight != 0 && mVideoWidth != 0) {
            //比率にあわせて描画範囲を元に作成
            boolean changedSize = false;
            // Example: a 1920x1200 spec with 1280x720 video gives a ratio of 1.6, below 1.78, so
            // the width is kept and the height becomes 1920*720/1280=1080, centred at top
            // (1200-1080)/2=60.
            UlizaExpandRect rect = getContainVideoRect(new UlizaExpandRect(0, 0, videoWidth, videoHeight));
            //レイアウトパラメータの値を動画本来のサイズにあわせる
            videoWidth = rect.rect().width();
            videoHeight = rect.rect().height();

            // Both the view and its children receive exact specs of the fitted size, so every
            // child sees the video's aspect ratio.
            int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY);
            int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY);
            setMeasuredDimension(measureSpecWidth, measureSpecHeight);

            //フレームレイアウトに複数設定されているので、それぞれに
            //サイズ変更があったら反映させる
            if (mChangedVideoElement == null ||
                videoWidth != mCurrnetWidth ||
                videoHeight != mCurrentHeight) {
                mCurrnetWidth = videoWidth;
                mCurrentHeight = videoHeight;
                // The centring offset becomes the view's position in its parent, because onLayout
                // forces layout to these bounds; in the example that is (0,60)-(1920,1140).
                mCurrent = rect.rect();
                changedSize = true;
                Log.d(
                        TAG,
                        "onMeasure: fixed size " + videoWidth + "x" + videoHeight);
            }

            //もし動画サイズ等に変更があれば反映
            if (changedSize) {
                // Children are remeasured to the fitted size only on a change; otherwise the
                // regular FrameLayout measuring runs with the incoming specs.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.measure(measureSpecWidth, measureSpecHeight);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Measures the child at the given exact size, each side clamped to the parent's dimensions.
     */
    private void mesureVisibleVideoArea(View child, int measureSpecWidth, int measureSpecHeight) {
        View parent = (View) getParent();
        int parentWidth = View.MeasureSpec.getSize(parent.getMeasuredWidth());
        int parentHeight = View.MeasureSpec.getSize(parent.getHeight());

        int childWidth = View.MeasureSpec.getSize(measureSpecWidth);
        int childHeight = View.MeasureSpec.getSize(measureSpecHeight);

        if (childHeight > parentHeight) {
            childHeight = parentHeight;
        }
        if (childWidth > parentWidth) {
            childWidth = parentWidth;
        }

        child.measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * 子Viewのレイアウトは常にこのViewと同一の範囲にして、visible_video_areaのみ見える範囲にする
     *
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mCurrent == null) {
            super.onLayout(changed, l, t, r, b);
        } else {
            // updateRect and the forced relayout below both call layout with exactly mCurrent, so
            // only those calls place the children. Any other position the parent assigns is
            // overridden by calling layout with mCurrent.
            boolean same = (l == mCurrent.left && t == mCurrent.top && r == mCurrent.right && b == mCurrent.bottom);
            if (same) {
                //保持している範囲でレイアウトされた場合のみ子ビューを配置する
                l = mCurrent.left;
                t = mCurrent.top;
                r = mCurrent.right;
                b = mCurrent.bottom;

                for (int i = 0; i < getChildCount(); i++) {
                    final View childView = getChildAt(i);

                    // The visible_video_area child is clipped to what the parent shows, while
                    // every other child fills this view in local coordinates.
                    if (childView.getId()==R.id.visible_video_area) {
                        layoutVisibleVideoArea(childView, changed, l, t, r, b);
                    } else {
                        //全面ぶち抜き
                        childView.layout(0, 0, getWidth(), getHeight());
                    }
                }
            } else {
                //保持している範囲と異なる場合はその範囲で再レイアウトする
                layout(mCurrent.left, mCurrent.top, mCurrent.right, mCurrent.bottom);
            }
        }
    }

    /**
     * 見える範囲の表示を行う
     *
     * 親Viewの範囲内で見えている部分にのみ配置する
     *
     * @param videoAreaView
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    private void layoutVisibleVideoArea(View videoAreaView, boolean changed, int l, int t, int r, int b) {
        //Layoutがマイナスになることがあるので、見えていないところに
        //表示されないように左端あるいは上端をずらす
        int left = 0;
        // l and t are this view's position in its parent and go negative once a zoom pushes its
        // edge off-screen. Example: l=-300 gives left=300 locally, which lines the child's left
        // edge up with the parent's left edge.
        int top = 0;
        if (l < 0) {
            left = (l) * -1; //マイナス値に*ーで正数に逆転して差し込み
        }
        if (t < 0) {
            top = t * -1;
        }

        //見える領域のサイズを計算
        int visibleWidth =  r - l;
        // The visible size starts as the full view size and is then clipped to the parent.
        // Example: a 2880-wide view in a 1920-wide parent is clipped to 1920, giving local
        // r=300+1920=2220, which covers parent x 0 to 1920.
        int visibleHeight = b - t;

        //さらに親Viewの大きさを考慮
        View parent = (View) getParent();
        int parentWidth = View.MeasureSpec.getSize(parent.getMeasuredWidth());
        int parentHeight = View.MeasureSpec.getSize(parent.getMeasuredHeight());

        //親Viewより大きくならないようにする
        if (visibleWidth > parentWidth) {
            visibleWidth = parentWidth;
        }
        r = left + visibleWidth;

        if (visibleHeight > parentHeight) {
            visibleHeight = parentHeight;
        }
        b = top + visibleHeight;

        // Measured with exact specs right before layout, so the child's measured size matches the
        // bounds it gets.
        videoAreaView.measure(
                MeasureSpec.makeMeasureSpec(visibleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(visibleHeight, MeasureSpec.EXACTLY));

        videoAreaView.layout(left, top, r, b);
    }

    /**
     * フラグメントを設定する
     *
     * @param fragment フラグメント
     */
    public void setFragment(MoviePlayerFragment fragment) {
        mMoviePlayerFragment = fragment;
    }

    /**
     * 機能の動作を始めるに当たって状態をリセットするために用いる
     *
     * @param enable trueなら動作する
     * @param setting Player設定
     */
    public void setParam(boolean enable, JSONObject setting) {
        // The enable argument is the fallback when the setting has no usable "enable" value.
        // {"enable":true} without a maxRate gives 700, {"enable":true,"maxRate":50} is out of
        // range and also gives 700, and {"enable":false} disables zooming with a maximum of 100
        // whatever the argument was.
        Log.enter(TAG, "setParam");
        mEnableEnlargement = enable;
        // The maximum is reset before the null check, so a null setting leaves the argument's
        // enable value with a maximum of 700.
        mMaxRate = EXPAND_VIDEO_RATE_MAX;
        if (setting == null) {
            return;
        }

        boolean settingEnable = enable;
        try {
            settingEnable = setting.getBoolean("enable");
        } catch (JSONException e) {
            Log.w(TAG, "setParam", e);
        }
        if (settingEnable) {
            mEnableEnlargement = true;
            mMaxRate = EXPAND_VIDEO_RATE_MAX;
            try {
                mMaxRate = setting.getInt("maxRate");
            } catch (JSONException e) {
                Log.w(TAG, "setParam", e);
            }
            // The maximum must lie within 100 to 700; anything else falls back to 700 instead of
            // failing.
            if (mMaxRate < DEFAULT_VIDEO_RATE || mMaxRate > EXPAND_VIDEO_RATE_MAX) {
                mMaxRate = EXPAND_VIDEO_RATE_MAX;
            }
        } else {
            mEnableEnlargement = false;
            mMaxRate = DEFAULT_VIDEO_RATE;
        }
        Log.d(TAG, "setParam mEnableEnlargement=" + mEnableEnlargement + " mMaxRate=" + mMaxRate);
    }

    /**
     * 各拡大縮小の基準となる(比率が100%の状態になる範囲を返す
     *
     * @return
     */
    protected UlizaExpandRect getBaseRect() {
        // One shared instance is refreshed from the parent's current bounds on each call, so a
        // caller that keeps it sees later overwrites; expand therefore clones it. These bounds
        // define the 100% size.
        if (mBaseRect == null) {
            mBaseRect = new UlizaExpandRect();
        }
        View parent = (View) getParent();
        mBaseRect.top = parent.getTop();
        mBaseRect.left = parent.getLeft();
        mBaseRect.width = parent.getWidth();
        mBaseRect.height = parent.getHeight();

        return mBaseRect;
    }

    /**
     * スクロールによる移動
     *
     * @param dx
     * @param dy
     */
    public void onScroll(float dx, float dy) {
        Log.enter(TAG, "onScroll");
        // Panning is gated only by the enable flag; unlike pinch it does not consult
        // canEnlargementGesture.
        if (!mEnableEnlargement) {
            Log.w(TAG, "onScroll mEnableEnlargement=" + mEnableEnlargement);
            return;
        }
        moveVideoPosition(dx, dy);
    }

    /**
     * 拡大後の移動
     * 拡大後なら移動させる
     */
    protected void moveVideoPosition(float dx, float dy) {
        Log.enter(TAG, "moveVideoPosition", "movement=" + dx + "," + dy);
        if (mChangedVideoElement == null || mChangedVideoArea == null) {
            Log.d(TAG, "mChangedVideoElement=" + mChangedVideoElement + " mChangedVideoArea="
                    + mChangedVideoArea);
            return;
        }
        // Panning does nothing at 100%, and before the first zoom the rects are null.
        if (mCurrentRate == DEFAULT_VIDEO_RATE) {
            return;
        }
        // Both rects are shifted by the same amount, opposite to dx and dy, so the picture keeps
        // its place within the element.
        mChangedVideoElement.left = mChangedVideoElement.left - dx;
        mChangedVideoElement.top = mChangedVideoElement.top - dy;
        mChangedVideoArea.left = mChangedVideoArea.left - dx;
        mChangedVideoArea.top = mChangedVideoArea.top - dy;
        // A rate of 0 makes adjust clamp the edges and copy the offsets without the shrink-time
        // rounding. The area is the same object as mChangedVideoArea, so its copy-back changes
        // nothing.
        adjust(mChangedVideoElement, mChangedVideoArea, 0);
        updateRect(mChangedVideoArea);
    }

    protected boolean canEnlargementGesture() {
        Log.enter(TAG, "canEnlargementGesture");
        // Zoom gestures, save and resume are refused during panorama playback or while an ad is
        // playing.
        boolean isPanorama = mMoviePlayerFragment.isPanorama();
        if (isPanorama) {
            Log.w(TAG, "canEnlargementGesture isPanorama=" + isPanorama);
            return false;
        }
        boolean isPlayingAd = mMoviePlayerFragment.isPlayingAdvertisement();
        if (isPlayingAd) {
            Log.w(TAG, "canEnlargementGesture isPlayingAdvertisement=" + isPlayingAd);
            return false;
        }
        return true;
    }

    /**
     * ピンチによる拡大縮小
     * @param scaleDetector
     * @return
     */
    public boolean onScale(ScaleGestureDetector scaleDetector) {
        Log.enter(TAG, "onScale");
        if (!mEnableEnlargement) {
            Log.w(TAG, "onScale mEnableEnlargement=" + mEnableEnlargement);
            // Always returns true, so ScaleGestureDetector treats each event as handled and
            // reports the next factor relative to this call.
            return true;
        }

        boolean canGesture = canEnlargementGesture();
        if (!canGesture) {
            Log.d(TAG, "onScale canGesture=" + canGesture);
            return true;
        }

        float velocity = scaleDetector.getScaleFactor();
        // The factor is turned into percentage points added to the current rate, not multiplied
        // with it. Example: a factor of 1.05 adds 5, taking 100 to 105 or 300 to 305.
        expand((velocity - 1) * 100, scaleDetector.getFocusX(), scaleDetector.getFocusY());
        return true;
    }

    /**
     * 拡大する
     *
     * @param adjustScaleRate
     * @param pointX
     * @param pointY
     */
    protected void expand(float adjustScaleRate, float pointX, float pointY) {
        Log.enter(TAG, "expand", "incrementalRate=" + adjustScaleRate + " point=" + pointX + ","
                + pointY);
        // The rate is truncated toward zero so the guards below can match the integer bounds.
        // Example: 699.7 becomes 699, which is not 700, so zooming in still proceeds and
        // changeViewScale clamps the rate to 700.
        float truncCurrentRate;
        if (mCurrentRate < 0) {
            truncCurrentRate = (float) Math.ceil(mCurrentRate);
        } else {
            truncCurrentRate = (float) Math.floor(mCurrentRate);
        }
        //これ以上縮小できない場合は何もしない
        if (adjustScaleRate < 0 && truncCurrentRate == DEFAULT_VIDEO_RATE) {
            Log.w("TAG", "return truncCurrentRate == DEFAULT_VIDEO_RATE");
            return;
        }

        //これ以上拡大できない場合は何もしない
        if (adjustScaleRate > 0 && truncCurrentRate == mMaxRate) {
            Log.w("TAG", "truncCurrentRate=" + truncCurrentRate);
            return;
        }
        // The first zoom seeds both rects as separate copies, because getBaseRect returns a shared
        // instance that is overwritten on each call.
        if (mChangedVideoArea == null) {
            //はじめて変更する場合のセット
            mChangedVideoArea = getBaseRect().clone();
            mChangedVideoElement = getBaseRect().clone();
        }
        // movePositionByExpand needs the element's position and size from before the resize.
        UlizaExpandRect oldRect = mChangedVideoElement.clone();

        // The order matters: first the new size, then a position based on the old rect and the
        // focus point, then layout at the clamped area.
        changeViewScale(adjustScaleRate);
        movePositionByExpand(oldRect, adjustScaleRate, pointX, pointY);
        updateRect(mChangedVideoArea);
    }

    /**
     * 各変更対象のVideoElementのサイズを変更する
     *
     * @param adjustScaleRate
     * @return
     */
    protected float changeViewScale(float adjustScaleRate) {
        Log.enter(TAG, "changeViewScale", "incrementalRate=" + adjustScaleRate);
        // Clamped to 100 to mMaxRate. Example: 690+20=710 becomes 700.
        float changedScaleRate = mCurrentRate + adjustScaleRate;
        if (changedScaleRate >= mMaxRate) {
            changedScaleRate = mMaxRate;
        }
        if (changedScaleRate <= DEFAULT_VIDEO_RATE) {
            changedScaleRate = DEFAULT_VIDEO_RATE;
        }
        mCurrentRate = changedScaleRate;

        //現在の状態の基準のRect
        UlizaExpandRect baseRect = getBaseRect();

        // Example: a rate of 150 gives 1.5, so a 1920x1080 base becomes a 2880x1620 element. Only
        // the size changes here; left and top are set by movePositionByExpand.
        float rateApplied = changedScaleRate / DEFAULT_VIDEO_RATE;

        //Elementの倍率のみ変更
        mChangedVideoElement.height = baseRect.height * rateApplied;
        mChangedVideoElement.width  = baseRect.width * rateApplied;

        return changedScaleRate;
    }

    /**
     * 拡大率の変更に応じてPositionの位置の調整を行う
     *
     * @param oldRect
     * @param adjustScaleRate
     * @param pointX
     * @param pointY
     */
    protected void movePositionByExpand(UlizaExpandRect oldRect, float adjustScaleRate, float pointX, float pointY) {
        Log.enter(TAG, "movePositionByExpand");
        //変更前の映像要素の範囲
        float elementTop = oldRect.top;
        float elementLeft = oldRect.left;
        float elementWidth = oldRect.width;
        float elementHeight = oldRect.height;

        // Starts from the old position with the new size, before the focus-point correction.
        UlizaExpandRect newElementBounds = new UlizaExpandRect(elementLeft, elementTop,
                mChangedVideoElement.width, mChangedVideoElement.height);

        //ピンチの位置が映像の表示領域のどの位置にあるかを割合で計算する
        float pointIndex = (pointX - mChangedVideoArea.left) / (mChangedVideoArea.width);

        // Aspect-fitting the new size at the origin gives the picture's inset within the enlarged
        // element.
        UlizaExpandRect elementVideoRect = new UlizaExpandRect(0, 0, newElementBounds.width,
                newElementBounds.height);
        //変更している映像要素の本来のアスペクト比で座標を得る
        elementVideoRect = getContainVideoRect(elementVideoRect);

        //ピンチした場所に対して、その見えている映像の座標に(割合にしたがって)選択している映像要素を合わせ、
        //選択している映像要素のTopとLeftを変更する
        newElementBounds.left = elementLeft
                + (elementWidth - mChangedVideoArea.width) / 2
                + (mChangedVideoArea.width) * pointIndex - elementVideoRect.left - elementVideoRect.width * pointIndex;

        //Index計算
        pointIndex = (pointY - mChangedVideoArea.top) / (mChangedVideoArea.height);

        newElementBounds.top = elementTop
                + (elementHeight - mChangedVideoArea.height) / 2
                + (mChangedVideoArea.height) * pointIndex - elementVideoRect.top - elementVideoRect.height * pointIndex;

        // The picture rect derived from the new element bounds is clamped and then written into
        // mChangedVideoArea and mChangedVideoElement.
        adjust(newElementBounds, getContainVideoRect(newElementBounds), adjustScaleRate);
    }

    /**
     * 引数の範囲に動画の比率を保って描画した場合に動画が表示される範囲を返す
     *
     * 描画する領域の範囲と動画の縦横比が異なることで
     * どの範囲に動画が表示されているかわからないため、その範囲を返す
     *
     * @param sourceRect
     * @return
     */
    protected UlizaExpandRect getContainVideoRect(UlizaExpandRect sourceRect) {
        Log.enter(TAG, "getContainVideoRect");
        float videoHeight = mVideoHeight;
        float videoWidth = mVideoWidth;
        UlizaExpandRect result = sourceRect.clone();
        // Compares aspect ratios and shrinks one side of the source to match the video, centring
        // it on that axis while keeping the source's left and top. Example: a 1920x1080 source
        // with 4:3 video gives width 1440 at left 240.
        if (sourceRect.width / sourceRect.height > videoWidth / videoHeight) {
            //横に余る場合縦あわせ
            result.width = sourceRect.height * videoWidth / videoHeight;
            result.left = result.left + (sourceRect.width - result.width) / 2;
        } else {
            //縦に余る場合横あわせ
            result.height = sourceRect.width * videoHeight / videoWidth;
            result.top = result.top + (sourceRect.height - result.height) / 2;
        }
        return result;
    }

    /**
     * 端末の画面外の領域まで移動してしまわないように補正をかける
     *
     * @param newElementBounds 変更させたい映像要素の範囲
     * @param newShowVideoRect 引数の範囲に変更したときに表示される映像の範囲
     * @param adjustScaleRate
     */
    protected void adjust(UlizaExpandRect newElementBounds, UlizaExpandRect newShowVideoRect,
                          float adjustScaleRate) {
        Log.enter(TAG, "adjust");
        float difference = 0;
        UlizaExpandRect baseRect = getBaseRect();

        //左右補正
        //新しい描画される映像の範囲が元のフレーム範囲よりも小さい場合中央に配置
        if (newShowVideoRect.width < baseRect.width) {
            newShowVideoRect.left = (baseRect.width - newShowVideoRect.width) / 2;
            newElementBounds.left = (baseRect.width - newElementBounds.width) / 2;
        } else if (newShowVideoRect.left > baseRect.left) {
            difference = baseRect.left - newShowVideoRect.left;
        } else if ((newShowVideoRect.left + newShowVideoRect.width) < baseRect.width) {
            difference = baseRect.width - (newShowVideoRect.left + newShowVideoRect.width);
        }

        newShowVideoRect.left += difference;
        newElementBounds.left += difference;

        //上下補正
        difference = 0;
        //新しい描画される映像の範囲が元のフレーム範囲よりも小さい場合中央に配置
        if (newShowVideoRect.height < baseRect.height) {
            newShowVideoRect.top = (baseRect.height - newShowVideoRect.height) / 2;
            newElementBounds.top = (baseRect.height - newElementBounds.height) / 2;
        } else if (newShowVideoRect.top > baseRect.top) {
            difference = baseRect.top - newShowVideoRect.top;
        } else if ((newShowVideoRect.top + newShowVideoRect.height) < baseRect.height) {
            difference = baseRect.height - (newShowVideoRect.top + newShowVideoRect.height);
        }

        newShowVideoRect.top += difference;
        newElementBounds.top += difference;

        //描画する要素を補正値を加算して設定
        mChangedVideoArea.left = newShowVideoRect.left;
        mChangedVideoArea.top = newShowVideoRect.top;
        mChangedVideoArea.width = newShowVideoRect.width;
        mChangedVideoArea.height = newShowVideoRect.height;

        // Zooming in and panning use the offsets as computed. Zooming out rounds any offset within
        // one pixel of zero to 0, so -0.4 becomes 0.
        if (adjustScaleRate >= 0) {
            mChangedVideoElement.left = newElementBounds.left;
            mChangedVideoElement.top = newElementBounds.top;
        } else {
            //縮小時は1未満の端数を切り捨てる
            if (Math.abs(newElementBounds.left) < 1) {
                newElementBounds.left = 0;
            }
            mChangedVideoElement.left = newElementBounds.left;
            if (Math.abs(newElementBounds.top) < 1) {
                newElementBounds.top = 0;
            }
            mChangedVideoElement.top = newElementBounds.top;
       }
    }

    /**
     * 縦向け拡大の切り替えを行う
     *
     * @param motionEvent
     * @param frame
     */
    public void togglePlayerPortraitExpand(MotionEvent motionEvent, View frame) {
        Log.enter(TAG, "togglePlayerPortraitExpand");

        if (!mEnableEnlargement) {
            Log.w(TAG, "togglePlayerPortraitExpand mEnableEnlargement=" + mEnableEnlargement);
            return;
        }

        boolean canGesture = canEnlargementGesture();
        if (!canGesture) {
            Log.d(TAG, "togglePlayerPortraitExpand canGesture=" + canGesture);
            return;
        }

        // Any rate above 100 means the video is zoomed, so the tap undoes the zoom; otherwise it
        // zooms to fill the frame around the tap.
        if (mCurrentRate > 100) {
            resetExpandAndPosition();
        } else {
            makePlayerPortraitExpand(motionEvent, frame);
        }
    }

    /**
     * 拡大率、拡大後位置をリセットする
     */
    public void resetExpandAndPosition() {
        Log.enter(TAG, "resetExpandAndPosition");
        // Nulling the rects makes the next onMeasure rebuild mCurrent from the fit rect. Nulling
        // mBaseRect makes getBaseRect create a new instance.
        mChangedVideoElement = null;
        mChangedVideoArea = null;
        mCurrentRate = 100;
        mBaseRect = null;
        this.requestLayout();
    }

    /**
     * 保存している拡大後位置をリセットする
     */
    public void resetLatestExpandAndPosition() {
        Log.d(TAG, "resetLatestExpandAndPosition");
        mLatestChangedVideoArea = null;
        mLatestChangedVideoElement = null;
    }

    /**
     * 拡大後の情報を保存するが、無理な場合は行わない
     */
    public void saveExpandAndPosition() {
        Log.enter(TAG, "saveExpandAndPosition");
        if (mChangedVideoElement == null || mChangedVideoArea == null) {
            Log.w(TAG, "mChangedVideoElement=" + mChangedVideoElement + " mChangedVideoArea="
                    + mChangedVideoArea);
            return;
        }
        boolean canGesture = canEnlargementGesture();
        if (!canGesture) {
            Log.d(TAG, "saveExpandAndPosition canGesture=" + canGesture);
            return;
        }
        // Stores references, not copies. Pans and pinches mutate these same objects in place, so
        // the snapshot follows them until resetExpandAndPosition replaces the live rects.
        mLatestChangedVideoElement = mChangedVideoElement;
        mLatestChangedVideoArea = mChangedVideoArea;
        mLatestCurrentRate = mCurrentRate;
    }

    /**
     * 保存した拡大後の情報を復元するが、無理な場合は行わない
     *
     * @return 復元した場合true
     */
    public boolean resumeExpandAndPosition() {
        Log.enter(TAG, "resumeExpandAndPosition");
        if (mLatestChangedVideoElement == null || mLatestChangedVideoArea == null) {
            Log.w(TAG, "resumeExpandAndPosition:latest is null");
            return false;
        }
        boolean canGesture = canEnlargementGesture();
        if (!canGesture) {
            Log.d(TAG, "resumeExpandAndPosition canGesture=" + canGesture);
            return false;
        }

        mChangedVideoElement = mLatestChangedVideoElement;
        mChangedVideoArea = mLatestChangedVideoArea;
        mCurrentRate = mLatestCurrentRate;
        // Lays the view out at the restored area right away; mBaseRect is recomputed from the
        // parent on its next use.
        updateRect(mChangedVideoArea);
        return true;
    }

    /**
     * 拡大後一時保存している拡大状態を削除する
     */
    protected void clearExpandAndPosition() {
        Log.enter(TAG, "clearExpandAndPosition");
        mLatestChangedVideoElement = null;
        mLatestChangedVideoArea = null;
        // Unlike resetLatestExpandAndPosition, this also returns the saved rate to 100.
        mLatestCurrentRate = DEFAULT_VIDEO_RATE;
    }

    /**
     * 縦拡大を行う。
     * playerの範囲に合わせた倍率で拡大する。
     */
    public void makePlayerPortraitExpand(MotionEvent event, View player) {
        if (event == null) {
            return;
        }
        Log.enter(TAG, "makePlayerPortraitExpand", event.getX() + "," + event.getY());
        if (player == null) {
            return;
        }
        // Nothing is done before this view has been laid out.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        int playerHeight = player.getHeight();
        int height = getHeight();

        int playerWidth = player.getWidth();
        int width = getWidth();

        if (height == playerHeight && width == playerWidth) {
            return;
        }
        float rate = 0;
        // A rate is found only when exactly one side is larger and the other side is equal.
        // Example: a 1920x1080 player over a 1440x1080 view gives 1.333, so expand adds 33.3. Any
        // other shape leaves the rate at 0, which means expand(-100) and a shrink back to 100%.
        if (playerWidth > width && playerHeight == height) {
            //playerの範囲に対しての拡大率にあわせる
            rate = (float) playerWidth / width;
        } else if (playerHeight > height && playerWidth == width) {
            rate = (float) playerHeight / height;
        }

        expand((rate - 1) * 100, event.getX(), event.getY());
    }

    /**
     * Rect Objectを内部でキャッシュしてView Classに指定された範囲を設定する
     *
     * @param elementBounds 設定する範囲
     */
    private void updateRect(UlizaExpandRect elementBounds) {
        Log.enter(TAG, "updateRect");
        // Each edge is cast toward zero separately, so -480.6 becomes -480, and the resulting
        // width can differ by a pixel from the float width.
        int top = (int) elementBounds.top;
        int left = (int) elementBounds.left;
        int right = (int) (elementBounds.left + elementBounds.width);
        int bottom = (int) (elementBounds.top + elementBounds.height);

        // mCurrent is set before layout so that onLayout sees matching bounds and places the
        // children.
        if (mCurrent == null) {
            mCurrent = new android.graphics.Rect();
        }
        mCurrent.set(left, top, right, bottom);

        layout(left, top, right, bottom);
    }

    /**
     * ViewのLayoutParamsにサイズを設定する
     *
     * @param view
     * @param width LayoutParamsのwidthのサイズ
     * @param height LayoutParamsのheightのサイズ
     */
    protected static void setViewRect(View view, int width, int height) {
        Log.enter(TAG, "setViewRect", width + "x" + height);
        // The view must already have layout params. setLayoutParams also requests a new layout.
        ViewGroup.LayoutParams pa = view.getLayoutParams();
        pa.width = width;
        pa.height = height;
        view.setLayoutParams(pa);
    }

    /**
     * ViewにMarginを設定する
     *
     * @param view
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    protected static void setViewMargin(View view, int left, int top, int right, int bottom) {
        // The cast requires the view's layout params to be MarginLayoutParams, otherwise it throws
        // ClassCastException.
        MarginLayoutParams pa = (MarginLayoutParams) view.getLayoutParams();
        pa.setMargins(left, top, right, bottom);
        view.setLayoutParams(pa);
    }

    /**
     * mVideoHeightとmVideoWidthからsetVideoSizeが反映後であるものとして横動画かを判定する
     *
     * @return trueなら横動画
     */
    protected boolean isHorizontalVideo() {
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        //端末の画面内で横長になっているかの判定
        double hwRarioParent = (double) outMetrics.widthPixels / (double) outMetrics.heightPixels;
        double vwRatioParent = (double) mVideoWidth / (double) mVideoHeight;
        if (getHeight() == 0 || getWidth() == 0) {
            return false;
        } else if (mVideoHeight > mVideoWidth && (hwRarioParent > vwRatioParent)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 拡大時の個別領域を扱うための計算クラス
     */
    public static class UlizaExpandRect {
        /**
         * Float fields read and written directly by the scaler. right and bottom are derived from
         * width and height. rect() truncates each edge to an int, and clone gives an independent
         * copy.
         */
        float top = 0;
        float left = 0;
        float width = 0;
        float height = 0;

        public UlizaExpandRect() {
        }

        public UlizaExpandRect(float left, float top, float width, float height) {
            super();
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public float getRight() {
            return left + width;
        }

        public float getBottom() {
            return top + height;
        }

        @Override
        public UlizaExpandRect clone() {
            return new UlizaExpandRect(left, top, width, height);
        }

        public Rect rect() {
            Rect rect = new Rect();
            rect.left = (int) left;
            rect.top = (int) top;
            rect.right = (int) (left + width);
            rect.bottom = (int) (top + height);
            return rect;
        }

        @Override
        public String toString() {
            return left + "," + top + " " + width + "x" + height;
        }
    }
}
