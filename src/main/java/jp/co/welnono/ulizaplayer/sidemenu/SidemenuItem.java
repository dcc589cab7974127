/*
 * Holds one side-menu entry: a display name, title, thumbnail alias and URL. Items are made
 * through the nested Builder, whose create() rejects an item whose display name or URL is null or
 * empty. parse() reads a JSON array of objects from raw bytes and skips any object that lacks
 * either "display-name" or "url". For the display name and title it uses the string resource named
 * by the JSON text when ResourceUtils returns a non-empty value, and the text itself otherwise.
 * Each item it builds is appended to the caller's list. equals and hashCode cover all four fields
 * and accept nulls.
 */
package jp.co.welnono.ulizaplayer.sidemenu;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidemenuItem implements SidemenuItemInterface {

	public String mDisplayName;
	public String mThumbnailAlias;
	public String mTitle;
	public String mUrl;
	
	@Override
	public String getThumbnailAlias() {
		return mThumbnailAlias;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	public static class Builder {

		/**
		 * One builder fills a single instance and create() returns that same object, so setters
		 * called after create() change an item already handed out.
		 */
		private final SidemenuItem mItem = new SidemenuItem();
		
		public Builder setDisplayName(String displayName) {
			mItem.mDisplayName = displayName;
			return this;
		}
		
		public Builder setTitle(String title) {
			mItem.mTitle = title;
			return this;
		}
		
		public Builder setThumbnailAlias(String thumbnailAlias) {
			mItem.mThumbnailAlias = thumbnailAlias;
			return this;
		}
		
		public Builder setUrl(String url) {
			mItem.mUrl = url;
			return this;
		}
		
		public SidemenuItem create() {
			// An empty string counts as unset, so an object with "url": "" makes create() throw
			// out of parse(), and items added before it stay in the output list.
			if(TextUtils.isEmpty(mItem.mDisplayName) || TextUtils.isEmpty(mItem.mUrl)) {
				throw new IllegalStateException("DisplayName and URL must be set");
			}
			return mItem;
		}
	}
	
	/**
	 * A private constructor means instances outside this class can only come from Builder.
	 */
	private SidemenuItem() {
		//Do nothing
	}
	
	@Override
	public int hashCode() {
		// Each field adds to a running value multiplied by 31, with null fields adding 0, so items
		// that are equal give equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
		result = prime * result
				+ ((mThumbnailAlias == null) ? 0 : mThumbnailAlias.hashCode());
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: a subclass instance is never equal to this class.
		if (getClass() != obj.getClass())
			return false;
		SidemenuItem other = (SidemenuItem) obj;
		if (mDisplayName == null) {
			if (other.mDisplayName != null)
				return false;
		} else if (!mDisplayName.equals(other.mDisplayName))
			return false;
		if (mThumbnailAlias == null) {
			if (other.mThumbnailAlias != null)
				return false;
		} else if (!mThumbnailAlias.equals(other.mThumbnailAlias))
			return false;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		if (mUrl == null) {
			if (other.mUrl != null)
				return false;
		} else if (!mUrl.equals(other.mUrl))
			return false;
		return true;
	}

	private static final String JSON_KEY_DISPLAY_NAME = "display-name";
	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_THUMBNAIL_ALIAS = "thumbnail-alias";
	private static final String JSON_KEY_URL = "url";

	public static void parse(Context context, List<SidemenuItemInterface> output, byte[] data) throws JSONException {
		// A null list, null bytes or zero-length bytes throw IllegalArgumentException before any
		// JSON is read.
		if(output == null || data == null || data.length == 0) {
			throw new IllegalArgumentException();
		}
		
		// The bytes are decoded with the platform default charset.
		JSONArray jsonArray = new JSONArray(new String(data));
		if(jsonArray.length() == 0) {
			return;
		}
		
		for(int i = 0; i < jsonArray.length(); i++) {
			// An element that is not an object throws JSONException, which stops the parse and
			// leaves the items added so far in place.
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			if(jsonObj.has(JSON_KEY_DISPLAY_NAME) && jsonObj.has(JSON_KEY_URL)) {
				Builder builder = new Builder();
				if(jsonObj.has(JSON_KEY_DISPLAY_NAME)) {
					String displayName = jsonObj.getString(JSON_KEY_DISPLAY_NAME);
					// The JSON value is treated as a resource name; if the lookup comes back
					// empty, the raw text is shown instead.
					String localizedName = ResourceUtils.getString(context, displayName);
					builder.setDisplayName(TextUtils.isEmpty(localizedName) ? displayName : localizedName);
				}
				
				if(jsonObj.has(JSON_KEY_TITLE)) {
					String title = jsonObj.getString(JSON_KEY_TITLE);
					String localizedName = ResourceUtils.getString(context, title);
					builder.setTitle(TextUtils.isEmpty(localizedName) ? title : localizedName);
				}
				
				if(jsonObj.has(JSON_KEY_THUMBNAIL_ALIAS)) {
					builder.setThumbnailAlias(jsonObj.getString(JSON_KEY_THUMBNAIL_ALIAS));
				}
				
				builder.setUrl(jsonObj.getString(JSON_KEY_URL));
				
				output.add(builder.create());
			}
		}
	}
}
