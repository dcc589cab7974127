/*
 * A frame layout that, once a video size is set, shrinks itself and its children to the largest
 * size with the video's aspect ratio that fits the size it is given. Until both dimensions are
 * nonzero it measures like a plain FrameLayout. SubtitleLayout children get the fitted size
 * clamped to the display size and, in onLayout, are shifted right by the amount the container sits
 * to the left of its parent.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.utility.Log;

public class MovieSurfaceContainer extends FrameLayout {
	private static final String TAG = MovieSurfaceContainer.class.getSimpleName();
	public int mVideoWidth = 0;
	public int mVideoHeight = 0;

	public MovieSurfaceContainer(Context context) {
		super(context);
	}

	public MovieSurfaceContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MovieSurfaceContainer(Context context, AttributeSet attrs, int deffStyle) {
		super(context, attrs, deffStyle);
	}

	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
	}

	public boolean hasVideoSize() {
		return (mVideoHeight != 0) && (mVideoWidth != 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mVideoHeight != 0 && mVideoWidth != 0) {
			// getDefaultSize uses the video size only when the spec is UNSPECIFIED; otherwise it
			// uses the spec's size.
			int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
			int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
			if (mVideoWidth > 0 && mVideoHeight > 0) {

				// Compares aspect ratios by cross-multiplying. With a 1920x1080 video in a
				// 1000x1000 space, height becomes 1000*1080/1920 = 562; in a 1000x400 space, width
				// becomes 400*1920/1080 = 711.
				if (mVideoWidth * height > width * mVideoHeight) {
					height = width * mVideoHeight / mVideoWidth;
				} else if (mVideoWidth * height < width * mVideoHeight) {
					width = height * mVideoWidth / mVideoHeight;
				}
			}

			Log.d(TAG, "onMeasure: fixed size width=" + width + ", height=" + height);

			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

				if (child instanceof SubtitleLayout) {
					mesureSubtitle(child, childWidthMeasureSpec, childHeightMeasureSpec);
				} else {
					child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				}
			}
			// The container reports the fitted size, not the size offered by its parent.
			setMeasuredDimension(width, height);
		} else {
			// no size yet, just adopt the given spec sizes
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Caps each dimension at the display metrics; for example, a fitted width of 2400 on a
	 * 1080-pixel-wide display becomes 1080.
	 */
	private void mesureSubtitle(View child, int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = Util.getDisplayMetrics(getContext());

		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (newWidth > dm.widthPixels) {
			newWidth = dm.widthPixels;
		}
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (newHeight > dm.heightPixels) {
			newHeight = dm.heightPixels;
		}

		Log.d(TAG, "newWidth=" + newWidth + " " + "newHeight=" + newHeight);

		child.measure(
				MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.enter(TAG, "onMeasure", "l=" + l + " t=" + t + " r=" + r + " b=" + b);

		// The normal FrameLayout layout runs first; subtitle children are then laid out again over
		// it.
		super.onLayout(changed, l, t, r, b);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof SubtitleLayout) {
				layoutSubtitle(child, changed, l, t, r, b);
			}
		}
	}

	private void layoutSubtitle(View child, boolean changed, int l, int t, int r, int b) {
		Log.enter(TAG, "layoutSubtitle", "l=" + l + " t=" + t + " r=" + r + " b=" + b);
		// A negative x means the container starts left of its parent's edge. With x = -200 the
		// subtitle's left becomes 200 and its right grows by 200, while its top and bottom stay
		// the same; for x >= 0 the child is not moved.
		float x = getX();
		if (x < 0) {
			int offset = (int) (-1 * x);
			Log.d(TAG, "child: l=" + offset + " t=" + child.getTop() + " r=" + offset + child.getRight() + " b=" + child.getBottom());
			child.layout(offset, child.getTop(), offset + child.getRight(), child.getBottom());
		}
	}
}
