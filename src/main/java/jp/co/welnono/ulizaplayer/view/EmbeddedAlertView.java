/*
 * An inline alert panel with a title, a description and two buttons, shown and hidden by
 * animations. A button click posts a message through MyHandler, and handleMessage then calls
 * onClickButton, which starts hiding the panel and then tells the Listener which button was
 * chosen; selectPositive and selectNegative call onClickButton directly. mIsShowing becomes true
 * as soon as show() runs, but becomes false only when the hide animation ends, and mIsAnimating
 * blocks a new show or hide while an animation runs. show(Param, ...) builds the texts from a
 * Param (usually made by ParamBuilder) before showing.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class EmbeddedAlertView extends FrameLayout {
	
	/**
	 * 詳細エラーメッセージ内のURL隠し文字
	 */
	public static final String DETAIL_ERROR_URL_HIDDEN_LETTER = "<URL>";
	
	/**
	 * 詳細エラーメッセージ内のURLパターン
	 */
	public static final String DETAIL_ERROR_URL_PATTERN = "[\\-.0-9A-Z_a-z~]+://[!\"#$%&'()*+,\\-./0-9:;<=>?@A-Z\\[\\]_a-z~]+";

	private static final String TAG = EmbeddedAlertView.class.getSimpleName();

	/**
	 * Message code; arg1 carries the id of the clicked button.
	 */
	protected static final int WHAT_BUTTON_CLICK = 1;
	private Listener mListener;
	private Handler mHandler;

	private TextView mTitle;
	private TextView mDesc;
	private Button mPositiveButton;
	private Button mNegativeButton;

	private Animation mAnimShowing;
	private Animation mAnimHiding;
	private boolean mIsShowing;
	private boolean mIsAnimating;

	public interface Listener {
		void onChangeVisibility(boolean isShowing);

		void onClickPositive();

		void onClickNegative();
	}

	/**
	 * Forwards each message it handles to the enclosing view's handleMessage.
	 */
	private static class MyHandler extends WeakReferenceHandler<EmbeddedAlertView> {
		public MyHandler(EmbeddedAlertView activity) {
			super(activity);
		}

		@Override
		protected void handleMessage(Message msg, EmbeddedAlertView t) {
			t.handleMessage(msg);
		}
	}

	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_BUTTON_CLICK:
			Log.enter(TAG, "handleMessage", "WHAT_BUTTON_CLICK");
			onClickButton(msg.arg1);
			break;
		default:
			Log.enter(TAG, "handleMessage", "");
			break;
		}

	}

	/**
	 * Clicks are not handled here but queued on mHandler, so the hide and the listener callback
	 * run on a later turn of the handler's queue.
	 */
	private OnClickListener mButtonClickListen = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.enter(TAG, "onClick", "");
			if (mHandler != null) {
				Log.d(TAG, "WHAT_BUTTON_CLICK");
				mHandler.obtainMessage(WHAT_BUTTON_CLICK, v.getId(), 0).sendToTarget();
			}
		}
	};

	/**
	 * Does nothing unless the panel is showing. It starts the hide before the callback, and an id
	 * that is neither button only hides the panel.
	 */
	private void onClickButton(int viewId) {
		Log.enter(TAG, "onClickButton", "");
		if (!isShowing()) {
			return;
		}

		hide();

		if (mListener == null) {
			return;
		}

		if (viewId == R.id.alert_button_positive) {
			mListener.onClickPositive();
		} else if (viewId == R.id.alert_button_negative) {
			mListener.onClickNegative();
		}
	}
	
	/**
	 * Same path as a click on the positive button, but synchronous, with no handler message.
	 */
	public void selectPositive() {
		onClickButton(R.id.alert_button_positive);
	}
	
	public void selectNegative() {
		onClickButton(R.id.alert_button_negative);
	}

	public EmbeddedAlertView(Context context) {
		this(context, null);
	}

	public EmbeddedAlertView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Animation loading may throw Resources.NotFoundException, which is swallowed so the view can
	 * still be built.
	 */
	public EmbeddedAlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflateView(context);
		mHandler = new MyHandler(this);
		try {
			mAnimShowing = AnimationUtils.loadAnimation(context,
					R.anim.alertview_show);
			mAnimHiding = AnimationUtils.loadAnimation(context,
					R.anim.alertview_hide);

			mAnimShowing.setAnimationListener(mShowHideAnimationListener);
			mAnimHiding.setAnimationListener(mShowHideAnimationListener);

		} catch (Resources.NotFoundException e) {
			// missing animations are cleared in the finally block
		} finally {
			// Keeps the animations all-or-nothing: if either failed to load, both are cleared.
			if (mAnimShowing == null || mAnimHiding == null) {
				mAnimShowing = null;
				mAnimHiding = null;
			}
		}
	}

	protected void inflateView(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.view_embedded_alert, this, true);

		mTitle = (TextView)root.findViewById(R.id.alert_text_title);
		mDesc = (TextView)root.findViewById(R.id.alert_text_description);
		mPositiveButton = (Button)root.findViewById(R.id.alert_button_positive);
		mNegativeButton = (Button)root.findViewById(R.id.alert_button_negative);

		mPositiveButton.setOnClickListener(mButtonClickListen);
		mNegativeButton.setOnClickListener(mButtonClickListen);

		// The panel starts hidden, so the first show() passes its isShowing() guard.
		setVisibility(View.GONE);
		mIsShowing = false;
	}

	/**
	 * A null or empty text hides the widget instead of leaving an empty row; this also works for
	 * the buttons, since Button extends TextView.
	 */
	protected void setText(TextView textView, String text) {
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	public void setTitle(String text) {
		if (mTitle != null) {
			setText(mTitle, text);
		}
	}

	public void setDescription(String text) {
		if (mDesc != null) {
			setText(mDesc, text);
		}
	}

	public void setPositiveButtonText(String text) {
		if (mPositiveButton != null) {
			setText(mPositiveButton, text);
		}
	}

	public void setNegativeButtonText(String text) {
		if (mNegativeButton != null) {
			setText(mNegativeButton, text);
		}
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Falls back to a default title when param.title is empty.
	 */
	public void show(Param param, String positiveText, String negativeText) {
		Resources resources = getResources();
		
		String title = param.title;
		if (TextUtils.isEmpty(title)) {
			title = resources.getString(R.string.playbackerror_title_fail_playback);
		}
		setTitle(title);
		
		StringBuilder sb = new StringBuilder();
		// Status 0 means there is no status line, and then the description starts with the newline
		// added for the detail message. If both parts are absent, the description is empty and
		// setText hides it.
		if (param.status != 0) {
			sb.append(resources.getString(R.string.playbackerror_desc_status_detail, param.status, param.detailCode));
		}
		
		if (!TextUtils.isEmpty(param.detailMessage)) {
			sb.append(String.format("\n%s", replaceErrorUrl(param.detailMessage)));
		}

		setDescription(sb.toString());
		
		setPositiveButtonText(positiveText);
		setNegativeButtonText(negativeText);

		show();
	}
	
	private String replaceErrorUrl(String orgMsg) {
		Log.enter(TAG, "replaceErrorUrl");
		// 詳細エラーメッセージ内のURLを隠し文字に置換する
		return orgMsg.replaceAll(DETAIL_ERROR_URL_PATTERN, DETAIL_ERROR_URL_HIDDEN_LETTER);
	}

	/**
	 * Marks the panel as showing (notifying the listener) before the animation starts, so
	 * isShowing() is already true during the show animation.
	 */
	public void show() {
		if (!isShowing() && !mIsAnimating) {
			setIsShowing(true);
			setVisibility(View.VISIBLE);
			// animation start
			this.startAnimation(mAnimShowing);

			// Gives focus to the positive button each time the panel appears.
			mPositiveButton.requestFocus();
		}
	}
	
	private void setIsShowing(boolean isShowing) {
		mIsShowing = isShowing;
		// 表示状態変化通知
		if (mListener != null) {
			mListener.onChangeVisibility(mIsShowing);
		}
	}

	/**
	 * Does not clear mIsShowing; that happens in onAnimationEnd for the hide animation, so
	 * isShowing() stays true until the panel is gone.
	 */
	public void hide() {
		if (isShowing() && !mIsAnimating) {
			// animation start
			this.startAnimation(mAnimHiding);
		}
	}

	public boolean isShowing() {
		return mIsShowing ? true : false;
	}
	
	private Animation.AnimationListener mShowHideAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			Log.enter(TAG, "onAnimationStart", "");
			// Stays true from animation start to end, which makes show() and hide() ignore calls
			// made in between.
			mIsAnimating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			Log.enter(TAG, "onAnimationRepeat", "");
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.enter(TAG, "onAnimationEnd", "");
			mIsAnimating = false;
			// Only the end of the hide animation hides the view and reports it as not showing; the
			// end of the show animation only clears the animating flag.
			if (animation.equals(mAnimHiding)) {
				setVisibility(View.GONE);
				setIsShowing(false);
			}
		}
	};
	
	/**
	 * build() returns the same Param instance each time, so setters called after build() still
	 * change that Param.
	 */
	public static final class ParamBuilder {
		private final Param param;
		
		public ParamBuilder() {
			param = new Param();
		}
		
		public ParamBuilder setTitle(String title) {
			param.title = title;
			return this;
		}
		
		public ParamBuilder setStatus(int status) {
			param.status = status;
			return this;
		}
		
		public ParamBuilder setDetailCode(String detailCode) {
			param.detailCode = detailCode;
			return this;
		}
		
		public ParamBuilder setDetailMessage(String detailMessage) {
			param.detailMessage = detailMessage;
			return this;
		}
		
		public Param build() {
			return param;
		}
	}

	public static class Param {
		public String title;
		public String detailMessage;
		public int status = 0;
		/**
		 * Default detail code is the string "0", matching the default status of 0.
		 */
		public String detailCode = String.valueOf(0);
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(title);
			sb.append("  ");
			sb.append(status);
			sb.append("  ");
			sb.append(detailCode);
			sb.append("  ");
			sb.append(detailMessage);
			
			return sb.toString();
		}
	}

}
