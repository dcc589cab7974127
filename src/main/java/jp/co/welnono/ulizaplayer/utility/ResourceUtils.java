package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.welnono.ulizaplayer.Util;

import org.json.JSONObject;

/**
 * Resources are looked up by name with getIdentifier. A missing name gives a default or null
 * instead of throwing.
 */
public class ResourceUtils {

	private static final String TAG = ResourceUtils.class.getSimpleName();

	/**
	 * リソースからブール(bool)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース値 または false
	 */
	public static boolean getBoolean(Context context, String idName) {
		return getBoolean(context, idName, false);
	}

	/**
	 * リソースからブール(bool)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @param defaultValue
	 *            デフォルトのブール
	 * @return 取得したリソース値 または defaultValue
	 */
	public static boolean getBoolean(Context context, String idName,
			boolean defaultValue) {

		// A null context or null Resources returns false, not defaultValue.
		if (context == null || context.getResources() == null) {
			return false;
		}

		Resources res = context.getResources();

		int resId = res.getIdentifier(idName, "bool",
				context.getPackageName());

		// getIdentifier returns 0 when the name is not found in the package.
		if (resId <= 0) {

			return defaultValue;
		}

		return res.getBoolean(resId);
	}

	/**
	 * リソースから文字列(string)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース値
	 */
	public static String getString(Context context, String idName) {
		return getString(context, idName, new Object[] {});
	}

	/**
	 * リソースから文字列(string)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @param arg1
	 *            フォーマット
	 *            指定する場合、getStringメソッドでフォーマットした文字列を取得します
	 * @return 取得したリソース値
	 */
	public static String getString(Context context, String idName,
			Object... arg1) {

		if (context == null || context.getResources() == null) {
			return null;
		}

		Resources res = context.getResources();

		int resId = res.getIdentifier(idName, "string",
				context.getPackageName());

		if (resId <= 0) {

			return null;
		}

		// With null or no arguments, the string is returned unformatted, so format specifiers stay
		// as written.
		if (arg1 == null || arg1.length <= 0) {

			return res.getString(resId);
		}

		return res.getString(resId, arg1);
	}

	/**
	 * リソースから次元(dimen)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース値 または -1.0f
	 */
	public static float getDimension(Context context, String idName) {
		return getDimension(context, idName, -1.0f);
	}

	/**
	 * リソースから次元(dimen)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @param defaultValue
	 *            デフォルトの次元
	 * @return 取得したリソース値 または defaultValue
	 */
	public static float getDimension(Context context, String idName,
			float defaultValue) throws Resources.NotFoundException {

		if (context == null || context.getResources() == null) {
			// A null context returns -1.0f, not defaultValue.
			return -1.0f;
		}

		Resources res = context.getResources();

		int resId = res.getIdentifier(idName, "dimen",
				context.getPackageName());

		if (resId <= 0) {

			return defaultValue;
		}

		return res.getDimension(resId);
	}

	/**
	 * リソースから整数(integer)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース値 または Integer.MIN_VALUE
	 */
	public static int getInteger(Context context, String idName) {
		return getInteger(context, idName, Integer.MIN_VALUE);
	}

	/**
	 * リソースから整数(integer)を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @param defaultValue
	 *            デフォルト値
	 * @return 取得したリソース値 または defaultValue
	 */
	public static int getInteger(Context context, String idName,
			int defaultValue) throws Resources.NotFoundException {

		if (context == null || context.getResources() == null) {
			// A null context returns -1, not defaultValue or Integer.MIN_VALUE.
			return -1;
		}

		Resources res = context.getResources();

		int resId = res.getIdentifier(idName, "integer",
				context.getPackageName());

		if (resId <= 0) {

			return defaultValue;
		}

		return res.getInteger(resId);
	}

	/**
	 * リソースから次元を(dimen)取得してピクセルサイズに変換します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース値 または -1
	 */
	public static int getDimensionPixelSize(Context context, String idName) {
		return getDimensionPixelSize(context, idName, -1);
	}

	/**
	 * リソースから次元を(dimen)取得してピクセルサイズに変換します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @param defaultValue
	 *            デフォルトの次元
	 * @return 取得したリソース値 または defaultValue
	 */
	public static int getDimensionPixelSize(Context context, String idName,
			int defaultValue) {

		if (context == null || context.getResources() == null) {
			// A null context returns -1, not defaultValue.
			return -1;
		}

		Resources res = context.getResources();

		int resId = res.getIdentifier(idName, "dimen",
				context.getPackageName());

		if (resId <= 0) {

			return defaultValue;
		}

		// Unlike getDimension, the value is converted to a whole pixel size.
		return res.getDimensionPixelSize(resId);
	}

	/**
	 * リソース(raw)を入力ファイルストリームとして取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース または null
	 */
	public static InputStream openInputStreamFromRawResource(Context context, String idName) {

		if (context == null || context.getResources() == null) {
			return null;
		}

		Resources res = context.getResources();

		int resId = res.getIdentifier(idName, "raw", context.getPackageName());

		if (resId <= 0) {
			return null;
		}

		// The caller must close the returned stream.
		return res.openRawResource(resId);

	}

	/**
	 * ローカルのリソース(raw)から、JSONObjectを取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したJSONObject または null
	 */
	public static JSONObject loadJsonObjFromLocal(Context context, String idName) {
		
		Log.enter(TAG, "loadJsonObjFromLocal");

		// A missing raw resource passes a null stream to Util.loadString.
		return Util.newJSONObject(Util.loadString(openInputStreamFromRawResource(context, idName)));
	}

	/**
	 * リソースから文字列(string)の配列を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース値 または null
	 */
	public static String[] getStringArray(Context context, String idName) {

		if (context == null || context.getResources() == null) {
			return null;
		}

		Resources res = context.getResources();

		int resId = res.getIdentifier(idName, "array", context.getPackageName());
		if (resId <= 0) {

			return null;
		}

		return res.getStringArray(resId);
	}

	/**
	 * リソース(drawable)をビットマップとして取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param idName
	 *            リソースID
	 * @return 取得したリソース または null
	 */
	public static Bitmap getBitmap(Context context, String idName) {
		// do/while(false) lets each failed check break out and fall through to null.
		do {
			if (context == null) {
				break;
			}
			Resources res = context.getResources();

			if (res == null) {
				break;
			}

			int resID = res.getIdentifier(idName, "drawable", context.getPackageName());
			if (resID <= 0) {
				break;
			}

			// decodeResource returns null when the drawable cannot be decoded as a bitmap.
			return BitmapFactory.decodeResource(res, resID);
		} while (false);

		return null;
	}

	/**
	 * Assets内ファイルの入力ストリームを取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名称
	 * @return 取得したストリーム または null
	 */
	public static InputStream openInputStreamFromAssets(Context context,
			String fileName) {

		InputStream inputStream = null;

		try {

			// context must not be null. An IOException is logged and null is returned. The caller
			// closes a non-null stream.
			inputStream = context.getResources().getAssets().open(fileName);

		} catch (IOException e) {

			Log.e(TAG, e.getMessage());
		}

		return inputStream;
	}

	/**
	 * AssetsファイルをLocalにコピーします
	 * 
	 * @param context
	 *            コンテキスト
	 * @param ext
	 *            ファイル名の拡張子
	 */
	public static void assetsFilesToLocal(Context context, String ext) {

		Log.enter(TAG, "assetsFilesToLocal");

		Resources res = context.getResources();

		AssetManager as = res.getAssets();

		String[] fileNames = null;

		try {

			// Only top-level asset names are listed.
			fileNames = as.list("");

			if (fileNames == null || fileNames.length == 0) {

				return;
			}

			InputStream is = null;
			FileOutputStream os = null;

			for (String fileName : fileNames) {

				// An empty ext matches every listed name.
				if (!fileName.endsWith(ext)) {

					continue;
				}

				try {

					is = as.open(fileName);
					// MODE_PRIVATE replaces any existing file of the same name. A failure on one
					// file is logged and the loop moves on to the next.
					os = context.openFileOutput(fileName,
							Context.MODE_PRIVATE);

					byte[] buf = new byte[1024 * 4];
					int n = 0;

					while (-1 != (n = is.read(buf))) {

						os.write(buf, 0, n);
					}

				} catch (Exception e) {

					Log.e(TAG, e.getMessage());

				} finally {

					if (is != null) {

						try {
							is.close();
						} catch (Exception e) {

						}
					}

					if (os != null) {

						try {
							os.close();
						} catch (Exception e) {

						}
					}

				}

			}

		} catch (IOException e) {

			Log.e(TAG, e.getMessage());
		}

	}

	public static int getLaunchIcon(Context context) {

		ApplicationInfo ai = context.getApplicationInfo();

		// This is the manifest icon's resource id, or 0 when none is set.
		return ai.icon;
	}

	
	/**
	 * バイナリから指定ファイルを作成します
	 * 
	 * @param data
	 *            書き込みバイナリ
	 * @param path
	 *            ファイルパス
	 * @return true: 保存成功, false: 保存失敗
	 */
	public static boolean saveToFile(byte[] data, File path) {
		
		Log.enter(TAG, "saveToFile", "path="+path);

		do {
			FileOutputStream out = null;

			try {

				int val;

				// An existing file at path is overwritten. A null data throws
				// NullPointerException, which is not caught here.
				out = new FileOutputStream(path);

				byte[] buf = new byte[512];
				InputStream in2 = new ByteArrayInputStream(data);

				// read returns -1 at the end. 1300 bytes are copied in chunks of 512, 512 and 276.
				// Empty data creates an empty file and returns true.
				while (0 <= (val = in2.read(buf))) {

					out.write(buf, 0, val);
				}

				// The finally block still closes out before true is returned.
				return true;

			} catch (IOException e) {

				Log.e(TAG, e.getMessage());

			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {

					}
				}

			}

		} while (false);

		return false;
	}

}
