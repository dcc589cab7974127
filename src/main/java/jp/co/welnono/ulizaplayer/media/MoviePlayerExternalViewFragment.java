/*
 * Hosts a web page together with an inline companion ad slot whose frame height is animated open
 * and closed. Ad code calls preferResource to choose an image resource, then play with its raw
 * bytes. The bytes are decoded to a bitmap and passed to postShowCompanion, which waits through
 * the handler while a size animation is still running. showCompanion adds a CompanionImageView and
 * expands the frame from zero height to the image's scaled height; clear shrinks it back to zero
 * and removes the image. A frame layout height of exactly 0 is the collapsed state all these
 * methods test, and onAttach must have run before play because it sets the context, click handler
 * and ad manager.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import jp.co.welnono.ulizaplayer.BrowserFragment;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Companion;

public class MoviePlayerExternalViewFragment extends BrowserFragment implements CompanionAdSlotInterface {
    private static final String TAG = MoviePlayerExternalViewFragment.class.getSimpleName();

    private static final String TAG_COMPANION_AD_FRAME = "tag_companion_ad_frame";
    /**
     * Length in milliseconds of each expand or collapse animation, and also the delay before
     * postShowCompanion retries a deferred show.
     */
    private static final long DURATION_COMPANION_SHOW_HIDE_ANIMATION = 300;
    /**
     * Message code for a deferred postShowCompanion retry; handleMessage acts on no other code.
     */
    private static final int WHAT_START_COMPANION_ANIMATION = 1000;

    /**
     * Assigned in onAttach only when the host activity implements the interface, yet showCompanion
     * dereferences it to build the tracker.
     */
    private AdControllerManagerInterface mAdControllerManager;

    private Context mContext;
    /**
     * Null until onCreateView finds it; its layout height moves between 0 (collapsed) and the
     * first child's layout height (expanded).
     */
    private FrameLayout mCompanionAdFrame;
    /**
     * Replaced on every showCompanion, so listener callbacks always report to the tracker of the
     * most recently shown companion.
     */
    private CompanionAdTrackerAdapter mCompanionTracker;

    protected WebView mWebView;

    private ClickThroughHandler mClickThroughHandler;

    private final CompanionImageView.CompanionListener mCompanionListener = new CompanionImageView.CompanionListener() {
        @Override
        public void onCompanionDraw(final CompanionImageView companionImageView, final Companion companion) {
            Log.enter(TAG, "onCompanionDraw", "");
            // A draw counts as the start impression only while the image is actually shown, so
            // draws of a hidden view are not reported.
            if (companionImageView.isShown()) {
                mCompanionTracker.onStart();
            }
        }

        @Override
        public void onCompanionClicked(final CompanionImageView companionImageView, final Companion companion) {
            Log.enter(TAG, "onCompanionClicked", "");
            // The click is reported even when there is no URL to open; showCompanion disables the
            // view in that case, so this mostly runs with a URL.
            mCompanionTracker.onOpenClickThroughUrl();
            if (null != companion && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
                mClickThroughHandler.openClickThrough(companion.getClickThroughUrl());
            }
        }
    };

    private Animation.AnimationListener mCompanionAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(final Animation animation) {
            Log.enter(TAG, "onAnimationStart", "");
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
            Log.enter(TAG, "onAnimationRepeat", "");
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            Log.enter(TAG, "onAnimationEnd", "");
            // Only a finished collapse clears the images; a finished expansion leaves them in
            // place.
            if (animation instanceof CompanionAnimation && !((CompanionAnimation) animation).mIsExpanding) {
                mCompanionAdFrame.removeAllViews();
            }
        }
    };

    /**
     * Messages posted here reach this fragment's handleMessage through MyHandler.
     */
    private Handler mHandler = new MyHandler(this);

    private static class MyHandler extends WeakReferenceHandler<MoviePlayerExternalViewFragment> {
        public MyHandler(final MoviePlayerExternalViewFragment reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(final Message msg, final MoviePlayerExternalViewFragment reference) {
            reference.handleMessage(msg);
        }
    }

    @Override
    public boolean canPlay() {
        Log.enter(TAG, "canPlay", "");
        // The slot can play only after onCreateView has found the companion frame.
        return null != mCompanionAdFrame;
    }

    @Override
    public Companion.Resource preferResource(final List<Companion.Resource> resources) {
        Log.enter(TAG, "preferResource", "");
        Companion.Resource selected = null;

        // Returns the first resource in list order that is a GIF, JPG or PNG; for [HTML, PNG, GIF]
        // it returns PNG, and for an empty list or no image type it returns null.
        for (final Companion.Resource resource : resources) {
            if (resource.getType() == Companion.ResourceType.GIF ||
                    resource.getType() == Companion.ResourceType.JPG ||
                    resource.getType() == Companion.ResourceType.PNG) {
                return resource;
            }
        }

        return selected;
    }

    @Override
    public int play(final Companion companion, final byte[] data) {
        Log.enter(TAG, "play", "");

        // Missing or empty bytes throw instead of returning an error code.
        if (null == data || data.length == 0) {
            throw new IllegalArgumentException("invalid arguments");
        }

        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Returns 1 when the bytes cannot be decoded as an image, and 0 once the show has been
        // queued.
        if (null == bitmap) {
            return 1;
        }

        postShowCompanion(companion, bitmap);
        return 0;
    }

    protected void postShowCompanion(final Companion companion, final Bitmap bitmap) {
        // The "_companion" and "_bitmap" keys must match the ones read back in
        // postShowCompanion(Bundle).
        final Bundle data = new Bundle();
        data.putParcelable("_companion", companion);
        data.putParcelable("_bitmap", bitmap);
        postShowCompanion(data);
    }

    protected synchronized void postShowCompanion(final Bundle data) {
        Log.enter(TAG, "postShowCompanion", "");

        // Dropping any pending retry means that when shows arrive in quick succession, only the
        // latest companion is shown.
        mHandler.removeMessages(WHAT_START_COMPANION_ANIMATION);

        final Animation animation = mCompanionAdFrame.getAnimation();
        // Each retry re-enters this method and can defer again, so a chain of 300 ms waits lasts
        // until no size animation is running.
        if (null != animation && !animation.hasEnded()) {
            Log.d(TAG, "WHAT_START_COMPANION_ANIMATION");

            // Retry once the running animation has finished
            final Message message = mHandler.obtainMessage(WHAT_START_COMPANION_ANIMATION, data);
            mHandler.sendMessageDelayed(message, DURATION_COMPANION_SHOW_HIDE_ANIMATION);
            return;
        }

        // With no animation in progress, the companion is shown right away on the caller's thread.
        showCompanion((Companion) data.getParcelable("_companion"),
                (Bitmap) data.getParcelable("_bitmap"));
    }

    private void showCompanion(final Companion companion, final Bitmap bitmap) {
        Log.enter(TAG, "showCompanion", "");

        // With the fragment's view gone, the companion is dropped and the tracker is left
        // unchanged.
        if (null == getView()) {
            Log.w(TAG, "getView is null");
            return;
        }

        final CompanionImageView companionImageView = new CompanionImageView(mContext);
        companionImageView.setAdjustViewBounds(true);
        companionImageView.setCompanion(companion);
        // Clicking is enabled only when the companion has a non-empty click-through URL.
        final boolean enableClickThrough = !TextUtils.isEmpty(companion.getClickThroughUrl());
        companionImageView.setEnabled(enableClickThrough);
        companionImageView.setClickable(enableClickThrough);
        companionImageView.setImageBitmap(bitmap);
        companionImageView.setCompanionListener(mCompanionListener);
        mCompanionTracker = new CompanionAdTrackerAdapter(mContext, companion, mAdControllerManager.getAdvertisingInfo());

        final FrameLayout.LayoutParams familyLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        //Companion Ads position
        familyLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        // Sizes the layout params from the bitmap's pixel size and the display limits before the
        // view is added.
        scaleCompanionImageSize(bitmap, familyLayoutParams);

        mCompanionAdFrame.addView(companionImageView, familyLayoutParams);

        //Companion Ads background color
        mCompanionAdFrame.setBackgroundColor(Color.BLACK);

        // The frame grows only from the collapsed state: it animates when the fragment's view is
        // visible and jumps straight to full height otherwise. If the frame is already open, the
        // image is added without resizing.
        if (isCompanionFrameCollapsed()) {
            if (getView().isShown()) {
                startCompanionFrameAnimation(true);
            } else {
                setCompanionSizeWithoutAnimation(true);
            }
        }
    }

    /**
     * Rescales the image already in the frame to the given width and height and opens the frame if
     * it is closed; it does nothing before onCreateView or when the frame holds no image.
     */
    public void showCompanion(final int width, final int height) {
        if (mCompanionAdFrame == null) {
            return;
        }

        final View CompanionView = mCompanionAdFrame.getChildAt(0);
        if (null != CompanionView) {
            final FrameLayout.LayoutParams familyLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            familyLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            scaleCompanionImageSize(width, height, familyLayoutParams);
            CompanionView.setLayoutParams(familyLayoutParams);

            //Companion Ads background color
            mCompanionAdFrame.setBackgroundColor(Color.BLACK);

            if (isCompanionFrameCollapsed()) {
                //Companion Ads size animation
                startCompanionFrameAnimation(true);
            }
        }
    }

    private void scaleCompanionImageSize(final Bitmap bitmap, final ViewGroup.LayoutParams layoutParams) {
        scaleCompanionImageSize(bitmap.getWidth(), bitmap.getHeight(), layoutParams);
    }

    /**
     * Returns early when there is no activity, which leaves the params at MATCH_PARENT. Otherwise
     * the width limit comes from the display and the height limit from the
     * "companion_overlay_upper_height" dimension, and CompanionImageView.scaleSize works out the
     * size from these limits.
     */
    private void scaleCompanionImageSize(final int width, final int height, final ViewGroup.LayoutParams layoutParams) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        if (null == getActivity()) {
            Log.w(TAG, "activity is null");
            return;
        }
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int displayHeight = ResourceUtils.getDimensionPixelSize(mContext, "companion_overlay_upper_height");
        final Configuration configuration = getResources().getConfiguration();
        final int displayWidth;
        // Picks the same edge in both orientations: a 1080x1920 portrait screen gives 1080, and in
        // landscape (1920x1080) heightPixels also gives 1080.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            displayWidth = displayMetrics.widthPixels;
        } else {
            displayWidth = displayMetrics.heightPixels;
        }

        CompanionImageView.scaleSize(width, height, displayWidth, displayHeight, layoutParams);
    }

    @Override
    public void clear() {
        Log.enter(TAG, "clear", "");

        // Cancelling first snaps an in-progress animation to its final size, so the collapsed
        // check below sees a settled height.
        cancelCompanionAnimation();

        if (null == getView()) {
            Log.w(TAG, "getView is null");
            return;
        }

        // Shrinks only an open frame, animated while visible; a hidden view gets height 0 and
        // loses its images at once.
        if (!isCompanionFrameCollapsed()) {
            if (getView().isShown()) {
                startCompanionFrameAnimation(false);
            } else {
                setCompanionSizeWithoutAnimation(false);
            }
        }
    }

    private boolean isCompanionFrameCollapsed() {
        if (null == mCompanionAdFrame) {
            return true;
        } else {
            // The frame is collapsed exactly when its layout height is 0, and a frame that was
            // never created counts as collapsed.
            final boolean result = mCompanionAdFrame.getLayoutParams().height == 0;
            Log.d(TAG, "CompanionFrame isCompanionFrameCollapsed: " + result);
            return result;
        }
    }

    private void startCompanionFrameAnimation(final boolean isExpanding) {
        Log.enter(TAG, "startCompanionFrameAnimation", "expanding=" + isExpanding);
        final Animation animation;

        animation = new CompanionAnimation(isExpanding);
        animation.setDuration(DURATION_COMPANION_SHOW_HIDE_ANIMATION);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(mCompanionAnimationListener);
        mCompanionAdFrame.startAnimation(animation);
    }

    private void cancelCompanionAnimation() {
        Log.enter(TAG, "cancelCompanionAnimation", "");
        if (null != mCompanionAdFrame && null != mCompanionAdFrame.getAnimation()) {
            // Jumps the frame to the end size the cancelled animation was heading for, so
            // cancelling never leaves a half-open frame; a cancelled collapse sets height 0 and
            // removes the images.
            if (mCompanionAdFrame.getAnimation() instanceof CompanionAnimation) {
                setCompanionSizeWithoutAnimation(
                        ((CompanionAnimation) mCompanionAdFrame.getAnimation()).mIsExpanding);
            }
            mCompanionAdFrame.getAnimation().cancel();
            mCompanionAdFrame.getAnimation().reset();
            mCompanionAdFrame.clearAnimation();
        }
    }

    private void setCompanionSizeWithoutAnimation(final boolean isExpanding) {
        Log.enter(TAG, "setCompanionSizeWithoutAnimation", "expanding=" + isExpanding);
        if (null == mCompanionAdFrame) {
            return;
        }
        if (isExpanding) {
            // The open height is taken from the first child's scaled layout height; with no child
            // the frame height is left unchanged.
            final View companionView = mCompanionAdFrame.getChildAt(0);
            if (companionView != null) {
                final int height = companionView.getLayoutParams().height;
                mCompanionAdFrame.getLayoutParams().height = height;
            }
        } else {
            ////Companion Ads frame size
            mCompanionAdFrame.getLayoutParams().height = 0;
        }
        mCompanionAdFrame.requestLayout();

        // Removing the views after a collapse keeps the next shown image as the frame's only
        // child.
        if (!isExpanding) {
            mCompanionAdFrame.removeAllViews();
        }
    }

    /**
     * Animates the frame's layout height on each frame instead of transforming how it is drawn.
     */
    private final class CompanionAnimation extends Animation {
        private final boolean mIsExpanding;

        //Companion Ads frame size animation
        private CompanionAnimation(final boolean isExpanding) {
            mIsExpanding = isExpanding;
        }

        @Override
        public boolean willChangeBounds() {
            Log.enter(TAG, "willChangeBounds", "");
            // Reports that this animation changes the view's layout bounds.
            return true;
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            Log.enter(TAG, "applyTransformation", "");
            if (null == mCompanionAdFrame) {
                cancelCompanionAnimation();
                return;
            }
            final View childView = mCompanionAdFrame.getChildAt(0);
            // With a 300 px child at interpolatedTime 0.5, the frame is 150 px whether expanding
            // or collapsing (300 - 150); at 1.0 it is 300 or 0. A missing child, or a height that
            // is not positive such as MATCH_PARENT (-1) left by skipped scaling, cancels the
            // animation, which snaps the frame to its end state.
            if (null != childView &&
                    childView.getLayoutParams().height > 0) {
                //Companion Ads frame size animation
                final int height = mIsExpanding
                        ? (int) (interpolatedTime * childView.getLayoutParams().height)
                        : (int) (childView.getLayoutParams().height
                                - interpolatedTime * childView.getLayoutParams().height);

                mCompanionAdFrame.getLayoutParams().height = height;
                mCompanionAdFrame.requestLayout();
            } else {
                cancelCompanionAnimation();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "");
        // The layout is inflated without a parent; the vertical orientation set next stacks the
        // companion frame and the web view.
        LinearLayout llWebView = (LinearLayout) inflater.inflate(R.layout.movie_player_external_view_flagment,
                null, false);

        llWebView.setOrientation(LinearLayout.VERTICAL);

        mCompanionAdFrame = (FrameLayout) llWebView.findViewById(R.id.inline_companion_ad_frame);

        mWebView = (WebView) llWebView.findViewById(R.id.web_view);

        // The superclass call's return value is discarded; this fragment's own layout is returned,
        // and getWebView exposes the WebView found in it.
        super.onCreateView(inflater, container, savedInstanceState);
        return llWebView;
    }

    @Override
    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void onAttach(final Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);

        mContext = activity;

        // A host that does not implement ClickThroughHandler fails at attach, since companion
        // clicks are sent to it.
        if (!(activity instanceof ClickThroughHandler)) {
            throw new IllegalStateException("Activity should implement " + ClickThroughHandler.class.getSimpleName());
        }

        mClickThroughHandler = ((ClickThroughHandler) activity);

        if (activity instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface) activity;
        }
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();

        // A pending size animation is resolved to its final height when the fragment stops or the
        // configuration changes.
        cancelCompanionAnimation();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);

        cancelCompanionAnimation();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
    }

    public void handleMessage(final Message message) {
        switch (message.what) {
            case WHAT_START_COMPANION_ANIMATION:
                Log.enter(TAG, "handleMessage", "WHAT_START_COMPANION_ANIMATION");
                // A retry whose payload is missing or is not a Bundle is ignored.
                if (message.obj != null && message.obj instanceof Bundle) {
                    postShowCompanion((Bundle) message.obj);
                }
                break;
        }
    }

    public ViewGroup getCompanionAdView() {
        return mCompanionAdFrame;
    }

    @Override
    protected String getPageUrl() {
        if (null == getActivity()) {
            Log.w(TAG, "activity is null");
            return null;
        }
        // The cast assumes the host is a MovieActivity; the page URL is the external-view start
        // parameter taken from its movie player parameters.
        return ((MovieActivity) getActivity()).getMoviePlayerParam().getExternalViewStartParam();
    }

}
