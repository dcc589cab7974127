/*
 * Builds the video player's on-screen controls: it inflates the movie_controller layout into
 * itself, and initView then looks up each child view once and wires its click handler to a single
 * MovieControllerViewListener. The host drives the view through setters and toggles.
 * toggleControllerVisibility fans out to the system UI flags, the overlay, the top bar and the
 * bottom bar, and hiding fades the overlay and bottom bar out before marking them GONE. Flags set
 * ahead of time (mControllerFlag, mSkipButtonFlag, mIsAllowHideSystemUi, mIsPanorama) are read
 * when a toggle runs. initView must have run, and setListener must have been called, before these
 * controls are used, because several paths touch fields or the listener without a null check.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * This layout contains a bottom bar, top bar and a center play-pause button.
 */
public class MovieControllerView extends FrameLayout implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Log tag shared by every Log call in the class.
     */
    private static final String TAG = MovieControllerView.class.getSimpleName();


    /**
     * The SeekBar callbacks it inherits are forwarded by mSeekListener. Every call site in this
     * class ignores the boolean these methods return.
     */
    public interface MovieControllerViewListener extends SeekBar.OnSeekBarChangeListener {
        boolean onCloseClicked();
        boolean onPlayPauseClicked();
        boolean onReplayClicked();
        boolean onSkipForwardButtonClicked();
        boolean onSkipBackwardButtonClicked();
        boolean onFullscreenClicked();
        boolean onCardBoardViewClicked();
        boolean onSkipClicked();
        boolean onOptoutClicked();
        boolean onShownNavigation();
        boolean onOpenWebPageClicked();
        boolean onChangeContentSpeed();
        boolean onChangeSubtitle();
        boolean onLiveButtonClicked();
    }

    /**
     * Length of the fade that hides the overlay and the bottom bar.
     */
    private static final int HIDING_CONTROLLER_DURATION_MILLIS = 300;

    /**
     * Guards initView so views are looked up and listeners registered only once. The constructor
     * sets it false, and initView sets it true after all wiring is done.
     */
    protected  boolean mIsInitialized;

    /**
     * When false, toggleControllerVisibility leaves the system UI flags as they are and only
     * changes this view's own children.
     */
    private boolean mIsAllowHideSystemUi = true;

    /**
     * Chooses between sticky and non-sticky immersive mode when setNavVisibility hides the bars in
     * landscape.
     */
    private boolean mIsPanorama = false;

    /**
     * Host-supplied view, set through setOverlay, that fades together with the controls. While it
     * is null, toggleOverlayVisibility does nothing.
     */
    private View mOverlay;
    private View mBottomWidget;
    private LinearLayout mTopBar;
    private ProgressBar mProgress;
    private ImageButton mPlayLargeButton;
    private ImageButton mReplayButton;
    private ImageButton mForfardButton;
    private ImageButton mBackwardButton;

    private FrameLayout mCompanionAdFrame;

    private ImageButton mCloseButton;
    private TextView mTitleView;
    private TextView mSkipView = null;
    private TextView mRemainingTimeView = null;
    private TextView mJumpOwnerPageButton = null;
    private MediaRouteButton mCastButton;
    private TextView mSkipForwardButtonText;
    private ImageButton mFullscreenButton;
    private ImageButton mCardBoardViewButton;
    private ImageButton mOptoutButton;
    private SeekBar mSeekBar;
    private TextView mSeekBarLeftLabel;
    private TextView mSeekBarRightLabel;

    /**
     * Single receiver for every control event. setListener replaces it, and only one listener is
     * held at a time.
     */
    private MovieControllerViewListener mViewListener;

    /**
     * Last system UI visibility bits reported to onSystemUiVisibilityChange. It starts at 0, so
     * isShowNavigation reports true until the first callback arrives.
     */
    private int mLastSystemUiVis;

    private TextView mSkipBackwardButtonText;
    /**
     * Both offsets are read from RemoteEnv once, when the view is constructed, and are used only
     * as the labels on the skip buttons. toggleSkipButtonVisibility reads RemoteEnv again instead
     * of using these fields.
     */
    private final long seekOffsetSecondsRewind = RemoteEnv.getSkipBackwardSeconds();
    private final long seekOffsetSecondsForward = RemoteEnv.getSkipForwardSeconds();

    /**
     * Set by isAllowSkipButton. While false, a request to show the skip buttons leaves them
     * INVISIBLE.
     */
    private boolean mSkipButtonFlag;

    private Button mSpeedButton = null;
    private Button mSubtitleButton;

    /**
     * Boxed flag set by setControllerVisibility and unboxed by isAllowShowingController, so it
     * must not be given null. While false, the bottom bar stays INVISIBLE.
     */
    private Boolean mControllerFlag = true;

    private FrameLayout mSkipBackwardButtonLayout;
    private FrameLayout mSkipForwardButtonLayout;

    private FrameLayout mThumbnailFrame;
    private ImageView mThumbnailView;
    private Button mLiveButton;

    public MovieControllerView(Context context) {
        this(context, null);
    }

    public MovieControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers the view as its own system UI listener and inflates movie_controller, attaching
     * the children directly to this FrameLayout. Child views are looked up later, by initView.
     */
    public MovieControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnSystemUiVisibilityChangeListener(this);

        Log.d(TAG, "MovieControllerView created");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.movie_controller, this, true);

        mIsInitialized = false;
    }


    /**
     * Several handlers call the listener without a null check: close, replay, the two skip buttons
     * and onSystemUiVisibilityChange. Set it before any of those can fire.
     */
    public void setListener(MovieControllerViewListener l) {
        mViewListener = l;
    }

    /**
     * The overlay is only faded or shown by toggleOverlayVisibility. Its layout and attachment
     * stay with the caller.
     */
    public void setOverlay(View overlay) {
        mOverlay = overlay;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.enter(TAG, "onSystemUiVisibilityChange", "visibility=" + visibility);

        // XOR keeps only the bits that changed. Example: the previous value held HIDE_NAVIGATION
        // (0x2) and the new value is 0, so diff is 0x2 and the flag is now clear. That means the
        // navigation bar just reappeared, and the listener is told. If the flag was already clear
        // before, diff lacks it and nothing is reported.
        int diff = mLastSystemUiVis ^ visibility;
        mLastSystemUiVis = visibility;
        if ((diff & SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                && (visibility & SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            mViewListener.onShownNavigation();
        }
    }

    /**
     * Reads the cached bits rather than asking the window, so the answer reflects the last
     * callback received.
     */
    public boolean isShowNavigation() {
        if ((mLastSystemUiVis & SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Log.enter(TAG, "onWindowVisibilityChanged", "visibility=" + visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * In portrait, every flag is cleared so the bars show normally. In landscape, the layout flags
     * are always kept so content is laid out as if the bars were hidden and does not jump when
     * they toggle. When hiding, low profile, hide-navigation, fullscreen and an immersive mode are
     * added. Non-sticky immersive clears the flags on a swipe, which reaches
     * onSystemUiVisibilityChange. Sticky mode, used for panorama, shows the bars only transiently.
     */
    public void setNavVisibility(boolean visible) {
        Log.enter(TAG, "setNavVisibility", "visible=" + visible);
        Configuration c = getResources().getConfiguration();
        if (c.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setSystemUiVisibility(0);
        } else {
            int newVis = SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!visible) {
                newVis |= SYSTEM_UI_FLAG_LOW_PROFILE
                        | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_FULLSCREEN;
                newVis |= mIsPanorama ? SYSTEM_UI_FLAG_IMMERSIVE_STICKY : SYSTEM_UI_FLAG_IMMERSIVE;
            }
            setSystemUiVisibility(newVis);
        }
    }

    /**
     * Views are wired before the superclass finishes inflation handling, so the fields are ready
     * once inflation completes.
     */
    @Override
    public void onFinishInflate() {
        Log.enter(TAG, "onFinishInflate", "");
        initView();
        super.onFinishInflate();
    }

    /**
     * Looks up each control and attaches a click handler that forwards to the matching listener
     * method. It then hides the loading progress, the large play button and the live button, and
     * finally strips the controls not used on TV. Returns at once if it already ran.
     */
    public void initView() {
        Log.enter(TAG, "initView", "");
        if (mIsInitialized) {
            return;
        }

        // Lookups through the root view search the whole attached hierarchy, so they can find
        // views outside this layout. Lookups through this.findViewById, used below, search only
        // this view's subtree.
        View view = getRootView();

        mCompanionAdFrame = (FrameLayout) view.findViewById(R.id.companion_ad_frame);

        mBottomWidget = view.findViewById(R.id.mc_bottom_widget);
        mTopBar = (LinearLayout) view.findViewById(R.id.mc_top_bar);
        mProgress = (ProgressBar) view.findViewById(R.id.mc_progress);
        // The loading progress starts hidden. The host shows it with toggleProgressVisibility.
        toggleProgressVisibility(false);

        mCloseButton = (ImageButton) view.findViewById(R.id.videoClose);
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    mViewListener.onCloseClicked();
                }
            });
        }
        mPlayLargeButton = (ImageButton) view.findViewById(R.id.mc_play_large);
        // The large play/pause button starts hidden until the host asks for it.
        togglePlayPauseButtonVisibility(false);
        if (mPlayLargeButton != null) {
            mPlayLargeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onPlayPauseClicked();
                    }
                }
            });
        }

        mReplayButton = (ImageButton) view.findViewById(R.id.mc_replay);
        // The replay handler is attached without a null check on the button, so the layout must
        // contain mc_replay.
        mReplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick", "");
                mViewListener.onReplayClicked();
            }
        });

        mForfardButton = (ImageButton) view.findViewById(R.id.mc_fw_image);
        mSkipForwardButtonText = (TextView) view.findViewById(R.id.mc_fw_text);
        // The skip labels show the configured offsets in seconds, for example "10".
        mSkipForwardButtonText.setText(String.valueOf(seekOffsetSecondsForward));
        mSkipForwardButtonLayout = (FrameLayout) view.findViewById(R.id.mc_fw);
        if (mForfardButton != null) {
            mForfardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    mViewListener.onSkipForwardButtonClicked();
                }
            });
        }

        mBackwardButton = (ImageButton) view.findViewById(R.id.mc_bw_image);
        mSkipBackwardButtonText = (TextView) view.findViewById(R.id.mc_bw_text);
        mSkipBackwardButtonText.setText(String.valueOf(seekOffsetSecondsRewind));
        mSkipBackwardButtonLayout = (FrameLayout) view.findViewById(R.id.mc_bw);

        if (mBackwardButton != null) {
            mBackwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    mViewListener.onSkipBackwardButtonClicked();
                }
            });
        }

        mTitleView = (TextView) view.findViewById(R.id.videoTitle);
        // Same color source as setTitleTextColor uses for the normal video title.
        mTitleView.setTextColor(ColorUtil.getPlayerTitleColor(getContext()));

        // The skip view is always wired. Later methods guard against it being null, except
        // clearAllFocus.
        mSkipView = (TextView) findViewById(R.id.skip_view);
        mSkipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick", "");
                if (mViewListener != null) {
                    mViewListener.onSkipClicked();
                }
            }
        });

        mRemainingTimeView = (TextView) findViewById(R.id.remaining_time_view);
        // The remaining-time text always carries a shadow so it stays readable over video.
        setTextShadow(mRemainingTimeView, true);

        mJumpOwnerPageButton = (TextView) findViewById(R.id.jump_ad_owner);
        if (mJumpOwnerPageButton != null) {
            // Single-line with an end ellipsis, so when layoutWebPageButton narrows the button the
            // text is cut off with "…" rather than wrapped.
            mJumpOwnerPageButton.setEllipsize(TextUtils.TruncateAt.END);
            mJumpOwnerPageButton.setSingleLine();
            mJumpOwnerPageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if(mViewListener != null) {
                        mViewListener.onOpenWebPageClicked();
                    }
                }
            });
        }

        mSpeedButton = (Button) findViewById(R.id.speed_button);
        mSpeedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick", "");
                if(mViewListener != null) {
                    mViewListener.onChangeContentSpeed();
                }
            }
        });

        mSubtitleButton = (Button) findViewById(R.id.subtitle_button);
        mSubtitleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick", "");
                if(mViewListener != null) {
                    mViewListener.onChangeSubtitle();
                }
            }
        });

        mFullscreenButton = (ImageButton) view.findViewById(R.id.mediacontroller_fullscreen);
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onFullscreenClicked();
                    }
                }
            });
        }

        mCardBoardViewButton = (ImageButton) view.findViewById(R.id.mediacontroller_cardboard);
        if (mCardBoardViewButton != null) {
            mCardBoardViewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onCardBoardViewClicked();
                    }
                }
            });
        }

        mCastButton = (MediaRouteButton) view.findViewById(R.id.media_route_menu_button);

        // Every seek bar event goes through mSeekListener to the host listener.
        mSeekBar = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        // Progress is a 0..1000 scale that setSeekBarProgress maps positions onto, independent of
        // the media duration.
        mSeekBar.setMax(1000); // fixed value
        mSeekBarLeftLabel = (TextView)view.findViewById(R.id.mediacontroller_seekbar_left_label);
        mSeekBarRightLabel = (TextView)view.findViewById(R.id.mediacontroller_seekbar_right_label);

        mThumbnailFrame = (FrameLayout) view.findViewById(R.id.mc_thumbnail_frame);
        mThumbnailView = (ImageView) view.findViewById(R.id.mc_thumbnail_image_view);

        mLiveButton = (Button) view.findViewById(R.id.live_button);
        if(mLiveButton != null){
            // The live button starts GONE. toggleLiveButton shows it.
            mLiveButton.setVisibility(View.GONE);
            mLiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if (mViewListener != null) {
                        mViewListener.onLiveButtonClicked();
                    }
                }
            });
        }

        mOptoutButton = (ImageButton) view.findViewById(R.id.optout_button);
        if (mOptoutButton != null) {
            mOptoutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.enter(TAG, "onClick", "");
                    if(mViewListener != null) {
                        mViewListener.onOptoutClicked();
                    }
                }
            });
        }

        // Runs after the listeners are attached, so views removed on TV go away together with
        // their handlers.
        disabledButtonsAndView();

        mIsInitialized = true;
    }

    /**
     * On Android TV, detaches the close and owner-page buttons from their parents and nulls the
     * fields. Methods that null-check those fields then skip them.
     */
    private void disabledButtonsAndView() {
        if (Util.isAndroidTv(getContext())) {
            if (mCloseButton != null) {
                ((ViewGroup)mCloseButton.getParent()).removeView(mCloseButton);
                mCloseButton = null;
            }

            if (mJumpOwnerPageButton != null) {
                ((ViewGroup)mJumpOwnerPageButton.getParent()).removeView(mJumpOwnerPageButton);
                mJumpOwnerPageButton.setVisibility(GONE);
                mJumpOwnerPageButton = null;
            }
        }
    }

    /**
     * The flag covers the large play/pause button as well as both skip buttons. Disabling tints
     * the icons and skip texts translucent white. Enabling removes the tint and restores opaque
     * white text. Needs initView to have run.
     */
    public void setDisableSkipButton(boolean isDisable){
        if(isDisable){
            mPlayLargeButton.setEnabled(false);
            mPlayLargeButton.setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.SRC_IN);
            mForfardButton.setEnabled(false);
            mBackwardButton.setEnabled(false);
            mForfardButton.setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.SRC_IN);
            mBackwardButton.setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.SRC_IN);
            mSkipForwardButtonText.setTextColor(Color.parseColor("#80FFFFFF"));
            mSkipBackwardButtonText.setTextColor(Color.parseColor("#80FFFFFF"));
        }else{
            mPlayLargeButton.setEnabled(true);
            mPlayLargeButton.setColorFilter(null);
            mForfardButton.setEnabled(true);
            mBackwardButton.setEnabled(true);
            mForfardButton.setColorFilter(null);
            mBackwardButton.setColorFilter(null);
            mSkipForwardButtonText.setTextColor(Color.parseColor("#FFFFFFFF"));
            mSkipBackwardButtonText.setTextColor(Color.parseColor("#FFFFFFFF"));
        }
    }

    /**
     * Order is system UI first (only if allowed), then the overlay, the top bar and the bottom
     * bar. The top bar switches at once, while the overlay and bottom bar fade out when hidden.
     */
    public void toggleControllerVisibility(boolean visible) {
        Log.enter(TAG, "toggleControllerVisibility", "visible=" + visible);
        if( mIsAllowHideSystemUi) {
            setNavVisibility(visible);
        }
        toggleOverlayVisibility(visible);
        toggleTopBarVisibility(visible);
        toggleBottomBarVisibility(visible);
    }

    /**
     * Leaving landscape clears every system UI flag. The companion ad frame is shown only in
     * portrait; any other orientation value hides it.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setSystemUiVisibility(0);
        }
        toggleCompanionAdFrameVisibility(newConfig.orientation ==
                Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * With a companion ad, the skip view is widened to the controller width, centered and given a
     * solid background without shadow. The background is skipped while the view has focus, so the
     * highlight set by focusSkipButton survives. Without a companion ad, it is narrower, pinned
     * bottom-end, transparent and shadowed.
     */
    public void setSkipViewLabel(String label, boolean isCompanionAdFound) {
        if (mSkipView == null) {
            return;
        }

        mSkipView.setText(label);

        if (isCompanionAdFound) {
            mSkipView.setWidth(getResources()
                    .getDimensionPixelSize(R.dimen.ad_movie_controller_width));
            mSkipView.setGravity(Gravity.CENTER);
            if (!mSkipView.hasFocus()) {
                setTextBackground(mSkipView, true);
                setTextShadow(mSkipView, false);
            }
        } else {
            mSkipView.setWidth(getResources()
                    .getDimensionPixelSize(R.dimen.ad_remaining_skip_width));
            mSkipView.setGravity(Gravity.END | Gravity.BOTTOM);
            setTextBackground(mSkipView, false);
            setTextShadow(mSkipView, true);
        }
    }

    /**
     * A null or empty label keeps the previous text instead of blanking it.
     */
    public void setRemainingTimeViewLabel(String label) {
        if (mRemainingTimeView == null || TextUtils.isEmpty(label)) {
            return;
        }
        mRemainingTimeView.setText(label);
    }

    /**
     * A null or empty label hides its side (GONE). A non-empty one makes it visible again, so
     * reset hides both labels by passing nulls.
     */
    public void updateTimeLabel(String leftLabel, String rightLabel) {
        if(mSeekBarLeftLabel != null) {
            if (TextUtils.isEmpty(leftLabel)) {
                mSeekBarLeftLabel.setVisibility(View.GONE);
            } else {
                if (mSeekBarLeftLabel.getVisibility() != View.VISIBLE) {
                    mSeekBarLeftLabel.setVisibility(View.VISIBLE);
                }
                mSeekBarLeftLabel.setText(leftLabel);
            }
        }

        if(mSeekBarRightLabel != null) {
            if (TextUtils.isEmpty(rightLabel)) {
                mSeekBarRightLabel.setVisibility(View.GONE);
            } else {
                if (mSeekBarRightLabel.getVisibility() != View.VISIBLE) {
                    mSeekBarRightLabel.setVisibility(View.VISIBLE);
                }
                mSeekBarRightLabel.setText(rightLabel);
            }
        }
    }

    /**
     * Example: current 30 and total 120 give 1000 * 30 / 120 = 250. The product is taken as long
     * so a large current cannot overflow int. A zero or negative total, or a current past the
     * total, leaves the bar where it was.
     */
    public void setSeekBarProgress(int current, int total) {
        if (total <= 0 || current > total) {
            return;
        }

        long progress = (long) mSeekBar.getMax() * current / total;
        mSeekBar.setProgress((int)progress);
    }

    /**
     * Relays seek bar events to the host listener unchanged. Nothing is sent while no listener is
     * set.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mViewListener != null) {
                mViewListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mViewListener != null) {
                mViewListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mViewListener != null) {
                mViewListener.onStopTrackingTouch(seekBar);
            }
        }
    };

    private boolean isAllowShowingController() {
        return mControllerFlag;
    }

    /**
     * Null and empty titles both end up as an empty string on the view.
     */
    public void setTitle(String title) {
        if(TextUtils.isEmpty(title)) {
            mTitleView.setText("");
        } else {
            mTitleView.setText(title);
        }
    }

    /**
     * Only an ad playing in landscape uses the ad text color with a shadow. Every other
     * combination restores the configured title color without shadow.
     */
    public void setTitleStyle(boolean isLandscapeMode, boolean isPlayingAd) {
        Log.enter(TAG, "setTitleStyle landscape:" + isLandscapeMode + " isPlayingAd:" + isPlayingAd);
        if (isPlayingAd && isLandscapeMode) {
            setTitleTextColor(mTitleView, false);
            setTextShadow(mTitleView, true);
        } else {
            setTitleTextColor(mTitleView, true);
            setTextShadow(mTitleView, false);
        }
    }

    /**
     * The default branch writes to mTitleView rather than view. The only caller passes mTitleView,
     * so both name the same view here.
     */
    private void setTitleTextColor(TextView view, boolean isVideoTitle) {
        Log.enter(TAG, "setTitleTextColor isDefault:" + isVideoTitle);
        if (isVideoTitle) {
            int titleColor = ColorUtil.getPlayerTitleColor(getContext());
            mTitleView.setTextColor(titleColor);
        } else {
            view.setTextColor(getResources().getColor(
                    R.color.text_color_movie_controller_ad_view));
        }
    }

    /**
     * Sets only a solid color: the ad background color when the flag is true, transparent
     * otherwise. No shape is applied.
     */
    private void setTextBackground(TextView view, boolean isRoundCorner) {
        Log.enter(TAG, "setTextBackground visible:" + isRoundCorner);

        if (isRoundCorner) {
            view.setBackgroundColor(getResources().getColor(
                    R.color.bg_color_movie_controller_ad_view));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * A shadow of radius 2 offset 3px right and down in black. Radius 0 with a transparent color
     * removes it.
     */
    private void setTextShadow(TextView view, boolean isShadowed) {
        Log.enter(TAG, "setTextShadow visible:" + isShadowed);
        if (isShadowed) {
            view.setShadowLayer(
                    2.0f,
                    3.0f,
                    3.0f,
                    Color.BLACK);
        } else {
            view.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }

    /**
     * Swaps the whole progress drawable, so ad playback and content playback use different seek
     * bar looks.
     */
    public void setSeekBarColor(boolean isPlayingAd) {
        Log.enter(TAG, "setSeekBarColor isPlayingAd:" + isPlayingAd);
        if (isPlayingAd) {
            mSeekBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.scrubber_progress_horizontal_holo_ad));
        } else {
            mSeekBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.scrubber_progress_horizontal_holo_light));
        }
    }

    public void toggleSpeedButtonVisibility(boolean isVisible) {

        if (mSpeedButton != null) {
            mSpeedButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The value is formatted through the string resource named format_speed_value, for example
     * 1.5.
     */
    public void setSpeedButtonValue(double value) {

        if (mSpeedButton != null) {
            mSpeedButton.setText(ResourceUtils.getString(
                    getContext(), "format_speed_value", new Object[]{value}));
        }
    }

    public void toggleSubtitleButtonVisibility(boolean isVisible) {

        if (mSubtitleButton != null) {
            mSubtitleButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike the visibility toggle, this assumes initView already found the subtitle button.
     */
    public void setSubtitle(String value) {

        mSubtitleButton.setText(value);
    }

    public void toggleWebPageButtonVisibility(boolean isVisible) {
        if (mJumpOwnerPageButton != null) {
            mJumpOwnerPageButton.setVisibility(isVisible ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null text is ignored. Otherwise the button gets the ad background, and its width is
     * recomputed for the new text.
     */
    public void setWebPageButtonText(String text) {
        if(mJumpOwnerPageButton != null && text != null) {
            mJumpOwnerPageButton.setText(text);
            setTextBackground(mJumpOwnerPageButton, true);
            layoutWebPageButton();

        }
    }

    /**
     * Before each measure pass, a visible owner-page button has its width recomputed, which may
     * hide the title. Otherwise, the title is made visible again, since an earlier
     * layoutWebPageButton call may have hidden it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mJumpOwnerPageButton != null && mJumpOwnerPageButton.getVisibility() == View.VISIBLE) {
            layoutWebPageButton();
        } else if (mTitleView != null && mTitleView.getVisibility() != View.VISIBLE) {
            mTitleView.setVisibility(View.VISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Uses the widths from the last layout pass. Example: top bar 1080, close 144, padding 16 + 16
     * and a visible cast button 144 leave 760. Content 900 → width 760 and title hidden. Content
     * 300 with a 400 area dimension → width 400 and title shown.
     */
    private void layoutWebPageButton() {
        Log.enter(TAG, "layoutWebPageButton", "");
        int topBarWidth = mTopBar.getWidth();
        int remainingWidth = topBarWidth
                - mCloseButton.getWidth()
                - mTopBar.getPaddingLeft()
                - mTopBar.getPaddingRight();
        if (mCastButton != null && mCastButton.getVisibility() == View.VISIBLE) {
            remainingWidth -= mCastButton.getWidth();
        }

        if (remainingWidth < 0) {
            return;
        }

        // Measuring with UNSPECIFIED specs gives the button's natural single-line width, before
        // any narrowing.
        mJumpOwnerPageButton.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        int contentWidth = mJumpOwnerPageButton.getMeasuredWidth();
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) mJumpOwnerPageButton.getLayoutParams();
        if (remainingWidth < contentWidth) {
            layoutParams.width = remainingWidth;
            mJumpOwnerPageButton.setLayoutParams(layoutParams);
            mTitleView.setVisibility(View.GONE);
        } else {
            int areaWidth = getResources()
                    .getDimensionPixelSize(R.dimen.ad_movie_controller_width);
            layoutParams.width = (areaWidth > contentWidth) ? areaWidth : contentWidth;
            mJumpOwnerPageButton.setLayoutParams(layoutParams);
            mTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A request to enable is ignored once the view already has text, so a labeled skip view keeps
     * its current state. Disabling always hides it, clears its text and removes its background.
     * Focusability is switched off either way; only focusSkipButton turns it back on.
     */
    public void enableSkipButton(boolean enabled) {
        if (mSkipView == null) {
            return;
        }

        if (! TextUtils.isEmpty(mSkipView.getText()) && enabled) {
            return;
        }

        mSkipView.setEnabled(enabled);
        mSkipView.setClickable(enabled);
        mSkipView.setFocusable(false);
        mSkipView.setVisibility(enabled ? VISIBLE : GONE);
        if (!enabled) {
            mSkipView.setText(null);
            setTextBackground(mSkipView, false);
        }
    }

    public void enableRemainingTimeView(boolean enabled) {
        if(mRemainingTimeView != null) {
            mRemainingTimeView.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    /**
     * Read by toggleBottomBarVisibility. Passing null would fail when isAllowShowingController
     * unboxes it.
     */
    public void setControllerVisibility(Boolean visible) {
        mControllerFlag = visible;
    }

    /**
     * Returns the controls to their idle state between contents. Focus is cleared first so the
     * skip view's highlight is removed before it is hidden. clearAllFocus reads mSkipView without
     * a null check, so initView must have run.
     */
    public void reset() {
        clearAllFocus();
        hideThumbnail();
        toggleWebPageButtonVisibility(false);
        setTitle(null);
        enableSkipButton(false);
        enableRemainingTimeView(false);
        enableSeekBar(false);
        updateTimeLabel(null, null);
    }

    /**
     * Disabling rewinds progress to 0, makes the thumb fully transparent (alpha 0 versus 255) and
     * uses INVISIBLE rather than GONE, so the bar keeps its space and the time labels do not
     * shift.
     */
    public void enableSeekBar(boolean enabled) {
        if(mSeekBar != null) {

            if (!enabled) {
                mSeekBar.setProgress(0);
            }

            mSeekBar.getThumb().setAlpha(enabled ? 255 : 0);
            mSeekBar.setEnabled(enabled);
            mSeekBar.setClickable(enabled);
            mSeekBar.setVisibility(enabled ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Only stores the flag. It takes effect on the next toggleSkipButtonVisibility call.
     */
    public void isAllowSkipButton(boolean isVisible){
        mSkipButtonFlag = isVisible;
    }

    public void toggleFullscreenButtonVisibility(boolean visible) {
        if (mFullscreenButton != null) {
            mFullscreenButton
                    .setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void toggleOptoutButtonVisibility(boolean visible) {
        if (mOptoutButton != null) {
            mOptoutButton
                    .setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * true shows the opt-in icon, false the opt-out icon.
     */
    public void toggleOptoutButtonImage(boolean enabled) {
        if(mOptoutButton != null){
            if(enabled){
                mOptoutButton
                        .setImageResource(R.drawable.uliza_ic_uvab_optin);
            }else{
                mOptoutButton
                        .setImageResource(R.drawable.uliza_ic_uvab_optout);
            }
        }
    }

    public void toggleCardBoardViewButtonVisibility(boolean visible) {
        if (mCardBoardViewButton != null) {
            mCardBoardViewButton
                    .setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void toggleReplayButtonVisibility(boolean visible) {
        if (mReplayButton != null) {
            mReplayButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks run in order: seeking by button disallowed → both hidden; show requested but
     * mSkipButtonFlag false → both hidden; otherwise each side is hidden if its configured seconds
     * is 0 and follows the flag if not. Example: forward 10, backward 0, visible true → forward
     * VISIBLE, backward INVISIBLE. INVISIBLE keeps the layout positions.
     */
    public void toggleSkipButtonVisibility(boolean visible) {

        if(!RemoteEnv.allowSeekWithButton(getContext())){
            mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
            mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);
            return;
        }

        if(visible && !mSkipButtonFlag) {
            mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
            mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);
            return;
        }

        if (mSkipBackwardButtonLayout != null) {
            if(RemoteEnv.getSkipBackwardSeconds() == 0){
                mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);
            } else {
                mSkipBackwardButtonLayout.setVisibility(visible ?
                        View.VISIBLE : View.INVISIBLE);
            }
        } else {
            mSkipBackwardButtonLayout.setVisibility(View.INVISIBLE);
        }

        if (mSkipForwardButtonLayout != null) {
            if(RemoteEnv.getSkipForwardSeconds() == 0){
                mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
            } else {
                mSkipForwardButtonLayout.setVisibility(visible ?
                        View.VISIBLE : View.INVISIBLE);
            }
        } else {
            mSkipForwardButtonLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * true shows the pause icon and false the play icon, so the caller passes whether playback is
     * running.
     */
    public void togglePlayPauseButtonImage(boolean enabled) {
        if (mPlayLargeButton != null) {
            if (enabled) {
                mPlayLargeButton
                        .setImageResource(R.drawable.uliza_ic_pause_white_48dp);
            } else {
                mPlayLargeButton
                        .setImageResource(R.drawable.uliza_ic_play_arrow_white_48dp);
            }
        }
    }

    /**
     * No null check, unlike toggleFullscreenButtonVisibility, so the layout must provide the
     * fullscreen button.
     */
    public void toggleFullscreenButtonImage(boolean enabled) {
        if (enabled) {
            mFullscreenButton
                    .setImageResource(R.drawable.uliza_ic_fullscreen_exit_white_24dp);
        } else {
            mFullscreenButton
                    .setImageResource(R.drawable.uliza_ic_fullscreen_white_24dp);
        }
    }

    public void allowHideSystemUi(boolean isAllow) {
        mIsAllowHideSystemUi = isAllow;
    }

    public void setIsPanorama(boolean isPanorama) {
        mIsPanorama = isPanorama;
    }

    /**
     * In portrait, the overlay is hidden immediately with no fade. In landscape, showing cancels
     * any pending fade first, so that fade's end cannot set GONE on the now-visible overlay.
     * Hiding fades it over 300 ms, and the animation sets it GONE at the end.
     */
    private void toggleOverlayVisibility(boolean visible) {
        if (mOverlay == null ) {
            return;
        }

        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mOverlay.setAlpha(0f);
            mOverlay.setVisibility(GONE);
            return;
        }
        if (visible) {
            cancelHidingAnimation(mOverlay);
            mOverlay.setAlpha(1f);
            mOverlay.setVisibility(VISIBLE);
        } else {
            ControllerHidingAnimation anim =
                    new ControllerHidingAnimation(1.0f, 0.0f);
            anim.targetView = mOverlay;
            anim.setDuration(HIDING_CONTROLLER_DURATION_MILLIS);
            mOverlay.startAnimation(anim);
        }
    }

    /**
     * targetView is nulled before clearAnimation because clearing a running animation can trigger
     * onAnimationEnd. Without that, the end handler would set GONE on a view that is just being
     * shown.
     */
    private void cancelHidingAnimation(View view) {
        Animation running = view.getAnimation();
        if (running instanceof ControllerHidingAnimation) {
            ((ControllerHidingAnimation) running).targetView = null;
        }
        view.clearAnimation();
    }

    public void togglePlayPauseButtonVisibility(boolean visible) {
        if (mPlayLargeButton != null) {
            mPlayLargeButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * While showing is disallowed, both the seek bar and the bar go INVISIBLE at once, without a
     * fade. Showing also forces the seek bar VISIBLE, overriding an earlier enableSeekBar(false).
     * Hiding fades only the container and leaves the seek bar's own visibility unchanged.
     */
    public void toggleBottomBarVisibility(boolean visible) {
        if (mBottomWidget == null ) {
            return;
        }

        if(!isAllowShowingController()){
            mSeekBar.setVisibility(INVISIBLE);
            mBottomWidget.setVisibility(INVISIBLE);
            return;
        }
        if (visible) {
            mSeekBar.setVisibility(View.VISIBLE);
            cancelHidingAnimation(mBottomWidget);
            mBottomWidget.setAlpha(1f);
            mBottomWidget.setVisibility(VISIBLE);
        } else {
            ControllerHidingAnimation anim =
                    new ControllerHidingAnimation(1.0f, 0.0f);
            anim.targetView = mBottomWidget;
            anim.setDuration(HIDING_CONTROLLER_DURATION_MILLIS);
            mBottomWidget.startAnimation(anim);
        }
    }

    /**
     * The top bar switches at once, with no fade.
     */
    public void toggleTopBarVisibility(boolean visible) {
        if (mTopBar == null ) {
            return;
        }
        mTopBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Initially hidden by initView. isProgressVisible reports the current state.
     */
    public void toggleProgressVisibility(boolean visible) {
        if (mProgress != null) {
            mProgress.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public boolean isProgressVisible() {
        return (mProgress != null && mProgress.getVisibility() == View.VISIBLE);
    }

    /**
     * Called on every configuration change with whether the device is now in portrait.
     */
    public void toggleCompanionAdFrameVisibility(boolean visible) {
        if (mCompanionAdFrame == null ) {
            return;
        }
        mCompanionAdFrame.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Any previous companion is removed first, so the frame holds at most one ad view. The new
     * child is top-centered. Its size comes from CompanionImageView.scaleSize, which is given the
     * ad's size, the visible window's short side, the frame's layout height and the params the
     * child is then added with.
     */
    public void setCompanionAd(View child, int width, int height) {
        if (mCompanionAdFrame == null) {
            return;
        }
        removeViewsFromCompanionAdFrame();

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        // Scale the companion to fit the short side of the visible window
        // and the height of the companion ad frame.
        Rect rect = new Rect();
        // The visible display frame excludes system bars. Taking its width in portrait and its
        // height in landscape gives the short side either way.
        getWindowVisibleDisplayFrame(rect);
        int windowWidth = 0;
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            windowWidth = rect.width();
        } else {
            windowWidth = rect.height();
        }

        int frameHeight = mCompanionAdFrame.getLayoutParams().height;
        CompanionImageView.scaleSize(width, height, windowWidth, frameHeight, layoutParams);
        mCompanionAdFrame.addView(child, layoutParams);
    }

    public void removeViewsFromCompanionAdFrame() {
        if (mCompanionAdFrame == null) {
            return;
        }
        mCompanionAdFrame.removeAllViews();
    }

    public ViewGroup getCompanionAdFrame() {
        return mCompanionAdFrame;
    }

    public ImageButton getPlayPauseButton() {
        return mPlayLargeButton;
    }

    public MediaRouteButton getCastButton() {
        return mCastButton;
    }

    /**
     * The thumbnail is hidden instead of drawn when the frame dimensions are not defined (the -1
     * default), the bitmap is null or recycled, the ratio is outside 0..1, or the frame is not in
     * a FrameLayout. Otherwise the frame is centered over the matching seek bar point. Example:
     * seek bar left 40, padding 16 each side, right 1040 → usable width 968. Ratio 0.5 gives 484 +
     * 56 − 80 (for a 160 wide frame) = 460. Results below 0 are clamped to 0.
     */
    public void updateThumbnail(Bitmap bitmap, float videoPositionRatio) {
        int width = ResourceUtils.getDimensionPixelSize(getContext(),
                "movie_controller_thumbnail_frame_width", -1);
        int height = ResourceUtils.getDimensionPixelSize(getContext(),
                "movie_controller_thumbnail_frame_height", -1);
        if (width <= 0 || height <= 0) {
            hideThumbnail();
            return;
        }
        if (bitmap == null || bitmap.isRecycled() || videoPositionRatio < 0f || videoPositionRatio > 1f) {
            hideThumbnail();
            return;
        }
        if (!(mThumbnailFrame.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            hideThumbnail();
            return;
        }

        int leftMargin =
                (int) (getValidSeekBarWidth() * videoPositionRatio)
                        + getValidSeekBarMarginLeft() - width / 2;
        if (leftMargin < 0) {
            leftMargin = 0;
        }

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) mThumbnailFrame.getLayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = leftMargin;
        mThumbnailFrame.setLayoutParams(params);

        mThumbnailView.setImageBitmap(bitmap);

        if (mThumbnailFrame.getVisibility() != View.VISIBLE) {
            mThumbnailFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * X of the start of the seek bar's track in its parent: its left edge plus left padding.
     */
    private int getValidSeekBarMarginLeft() {
        return mSeekBar.getLeft() + mSeekBar.getPaddingLeft();
    }

    /**
     * Track length: the bar's width minus both paddings. Ratio 0 maps to the track start and ratio
     * 1 to its end.
     */
    private int getValidSeekBarWidth() {
        return mSeekBar.getRight() - mSeekBar.getLeft()
                - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight();
    }

    /**
     * Clearing the bitmap drops the view's reference to the last thumbnail as well as hiding the
     * frame.
     */
    public void hideThumbnail() {
        mThumbnailView.setImageBitmap(null);
        mThumbnailFrame.setVisibility(View.GONE);
    }

    /**
     * Acts only when the skip view is enabled and visible. It is the only place that makes the
     * view focusable, and it paints the focused background before requesting focus.
     */
    public void focusSkipButton() {
        if (mSkipView == null) {
            return;
        }
        if (mSkipView.isEnabled() && mSkipView.getVisibility() == View.VISIBLE) {
            mSkipView.setFocusable(true);
            int bgColor = getResources().getColor(R.color.bg_color_movie_controller_skip_view_focused);
            mSkipView.setBackgroundColor(bgColor);
            if (!mSkipView.hasFocus()) {
                mSkipView.requestFocus();
            }
        }
    }

    /**
     * False when initView has not found a skip view.
     */
    public boolean isSkipButtonFocused() {
        return (mSkipView != null && mSkipView.hasFocus());
    }

    /**
     * Only the skip view's focus is handled. Its background goes back to transparent and it stops
     * being focusable until focusSkipButton runs again.
     */
    public void clearAllFocus() {
        if (mSkipView.hasFocus()) {
            mSkipView.clearFocus();
            mSkipView.setFocusable(false);
            setTextBackground(mSkipView, false);
        }
    }

    /**
     * No null check, unlike the other live button methods, so the layout must provide live_button.
     */
    public void toggleLiveButton(boolean enable){
        if(enable){
            mLiveButton.setVisibility(View.VISIBLE);
        }else{
            mLiveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a radial oval fading from the halo color at the center to transparent, with a radius
     * equal to the button's shorter side. It returns without change before the button has been
     * laid out (zero size). A halo color that cannot be parsed falls back to the default halo
     * color. Disabling removes the background entirely.
     */
    public void toggleHaloTolivebutton(boolean enable){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setShape(GradientDrawable.OVAL);
        if(mLiveButton == null || mLiveButton.getHeight() == 0 || mLiveButton.getWidth() == 0){
            return;
        }

        int haloColor;
        try {
            haloColor = ColorUtil.parseColor(RemoteEnv.getHaloColor());
        } catch (IllegalArgumentException e){
            haloColor = ColorUtil.parseColor(RemoteEnv.getDefaultHaloColor());
        }

        drawable.mutate();
        drawable.setColors(new int[]{haloColor, 0x00000000, 0x00000000});
        drawable.setGradientRadius(Math.min((float)mLiveButton.getHeight(),(float)mLiveButton.getWidth()));

        if(enable){
            mLiveButton.setBackgroundDrawable(drawable);
        }else{
            mLiveButton.setBackgroundDrawable(null);
        }
    }

    /**
     * Fade used to hide controls. It listens to its own end, and if it still has a target and
     * fades to 0, it sets that target GONE. Without that step the view would return to full alpha
     * when the animation ends, since no fill-after is set.
     */
    private class ControllerHidingAnimation extends AlphaAnimation
            implements Animation.AnimationListener {

        final float fromAlpha;
        final float toAlpha;
        /**
         * Null means the fade was cancelled by cancelHidingAnimation or never aimed at a view, and
         * then the end handler changes nothing.
         */
        View targetView = null;

        public ControllerHidingAnimation(float fromAlpha, float toAlpha) {
            super(fromAlpha, toAlpha);
            this.fromAlpha = fromAlpha;
            this.toAlpha = toAlpha;
            setAnimationListener(this);
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Unregistering first makes the end handling run at most once per animation.
            setAnimationListener(null);
            if (targetView == null) {
                return;
            }
            if (toAlpha == 0f) {
                targetView.setVisibility(GONE);
            }
        }
    }

}
