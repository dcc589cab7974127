/*
 * Shows side-menu entries as list rows. getView inflates sidemenu_list_item when no recycled row
 * is passed in, fills the thumb view through AwesomeFontUtil with the item's thumbnail alias, and
 * sets the title view to the display name. notifyDataSetChanged only logs the item count and then
 * hands over to ArrayAdapter.
 */
package jp.co.welnono.ulizaplayer.sidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.utility.AwesomeFontUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

public class SidemenuArrayAdapter extends ArrayAdapter<SidemenuItemInterface> {
	private static final String TAG = SidemenuArrayAdapter.class.getSimpleName();
	
	private AwesomeFontUtil mAwesomeFontUtil;
	private Context mContext;
	
	public SidemenuArrayAdapter(Context context, List<SidemenuItemInterface> objects) {
		// Resource id 0 is passed because getView builds each row itself, so ArrayAdapter's own
		// row creation is never reached.
		super(context, 0, objects);
		mContext = context;
		mAwesomeFontUtil = new AwesomeFontUtil(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.enter(TAG, "getView", "");
		
		if(this.getCount() == 0) {
			return null;
		}
		
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sidemenu_list_item, parent, false);
		}
		
		SidemenuItemInterface data = this.getItem(position);
		// A null entry gets a null row instead of a filled one.
		if(data == null) {
			return null;
		}
		
		TextView thumbv = (TextView)convertView.findViewById(R.id.sidemenu_thumb);
		// Each field is filled only if the inflated layout contains that id, so a layout without
		// one of the views still works.
		if(thumbv != null) {
			mAwesomeFontUtil.writeThumb(thumbv, data.getThumbnailAlias());
		}
		
		TextView titlev = (TextView)convertView.findViewById(R.id.sidemenu_title);
		if(titlev != null) {
			titlev.setText(data.getDisplayName());
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		Log.enter(TAG, "notifyDataSetChanged", "List was set: count=" + getCount());
		super.notifyDataSetChanged();
	}
	
}
