/*
 * A RelativeLayout row that a list can check, recolouring its background and two child text views
 * whenever its checked state changes. setChecked and toggle both store the flag and then apply
 * background, title and thumb colours in that order. Colour strings read from RemoteEnv override
 * the resource colours. The layout must contain children with ids sidemenu_title and
 * sidemenu_thumb, since both colour methods call setTextColor on the lookup result without a
 * check.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

public class CheckableRelativeLayout2 extends RelativeLayout implements Checkable { 

	public CheckableRelativeLayout2(Context context) {
		super(context);
	}
	
	public CheckableRelativeLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CheckableRelativeLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the flag is reset; no colours are applied, so the row keeps its inflated look until
		// the first setChecked or toggle.
		isChecked = false;
	}
	
	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		isChecked = checked;
		changeBgColor(isChecked);
		changeTitleColor(isChecked);
		changeThumbColor(isChecked);
	}

	@Override
	public void toggle() {
		isChecked = !isChecked;
		changeBgColor(isChecked);
		changeTitleColor(isChecked);
		changeThumbColor(isChecked);
	}
	
	private void changeBgColor(final boolean checked) {
		Log.enter(TAG, "changeBgColor");
		// For unchecked rows the colour int stays 0, which is fully transparent, so whatever is
		// behind the row shows through.
		int bkColor = 0;
		if (checked) {
			bkColor = ColorUtil.getSelectedSideMenuItemBackgroundColor(getContext());
		}
		setBackgroundColor(bkColor);
	}
    
	private void changeTitleColor(final boolean checked) {
		TextView tv = (TextView)findViewById(R.id.sidemenu_title);
    	int textColor = 0;
    	String fontColor = RemoteEnv.getString("SideMenuTitleColorChecked");
    	String fontColor_nochecked = RemoteEnv.getString("SideMenuTitleColor");
    	// The two branches test the remote string differently: checked skips null and empty, while
    	// unchecked skips only null. An empty unchecked string therefore reaches parseColor,
    	// throws, is logged, and the resource colour stays.
    	if (checked) {
	        textColor = getResources().getColor(R.color.sidemenu_titlecolor_checked);
    		if (!TextUtils.isEmpty(fontColor)) {
    			try {
					textColor = ColorUtil.parseColor(fontColor);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, e.getMessage());
				}
    		}
    	} else {
	        textColor = getResources().getColor(R.color.sidemenu_titlecolor); 
    		if (null != fontColor_nochecked) {
    			try {
    				textColor = ColorUtil.parseColor(fontColor_nochecked);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, e.getMessage());
				}
    		}
    	}
     	tv.setTextColor(textColor);
	}
    
	/**
	 * Same rules as the title: resource colour first, remote string override, parse failure logged
	 * and ignored.
	 */
	private void changeThumbColor(final boolean checked) {
		TextView thumb = (TextView)findViewById(R.id.sidemenu_thumb);
    	int thumColor = 0;
    	String fontColor = RemoteEnv.getString("SideMenuThumbColorChecked");
    	String fontColor_nochecked = RemoteEnv.getString("SideMenuThumbColor");
    	if (checked) {
    		thumColor = getResources().getColor(R.color.sidemenu_thumcolor_checked);
    		if (!TextUtils.isEmpty(fontColor)) {
    			try {
					thumColor = ColorUtil.parseColor(fontColor);
	     		} catch (IllegalArgumentException e) {
					Log.d(TAG, e.getMessage());
				}
    		}
    	} else {
    		thumColor = getResources().getColor(R.color.sidemenu_thumcolor);
    		if (null != fontColor_nochecked) {
    			try {
    				thumColor = ColorUtil.parseColor(fontColor_nochecked);
	     		} catch (IllegalArgumentException e) {
					Log.d(TAG, e.getMessage());
				}
    		}
    	}
    	thumb.setTextColor(thumColor);
	}
	
	
	private String TAG = CheckableRelativeLayout2.class.getSimpleName();
	private boolean isChecked; 
}
