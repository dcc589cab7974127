/*
 * Parses one JSON object of video metadata from a Reader into a Meta whose getters return the
 * parsed values. fromJson reads the top-level keys one by one and chooses a branch by key name and
 * by the peeked token type. Text fields need STRING tokens, duration and size take numbers or
 * numeric strings, and playbackrates and panorama are nested objects read in place. A field of the
 * wrong shape sets isBadFormat, and the method then returns null, as it does on IOException or
 * IllegalStateException. Unknown keys are skipped, and absent fields keep their defaults: null, 0,
 * or -1 for the expiration time.
 */
package jp.co.welnono.ulizaplayer.net;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.media.PanoramaParam;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * 動画のメタ情報
 *
 * <br>
 */
public class Meta {
	/**
	 * Log tag for every message written by fromJson.
	 */
	private static final String TAG = Meta.class.getSimpleName();

	private String mVideoId;
	private String mTitle;
	private String mDescription;
	private long   mDuration;
	private long   mFileSize;
	private String mThumbnailUrl;
	/**
	 * Stays null unless a "playbackrates" object holds a "values" key, so callers must tell an
	 * absent list from an empty one.
	 */
	private List<Double> mPlaybackrate = null;
	/**
	 * -1 means no valid "expirationtime" was read.
	 */
	private long   mExpirationTime = -1;
	/**
	 * Null when the JSON has no "panorama" object.
	 */
	private PanoramaParam mPanoramaParam;

	/**
	 * JSONを解析してMetaインスタンスを作成する。<p>
	 *
	 * <pre>
	 * 		{
	 * 			"videoid": "文字列",
	 * 			"title": "タイトル",
	 * 			"description": "説明",
	 * 			"duration": 数値または数値の文字列,
	 * 			"size": 数値または数値の文字列,
	 * 			"thumbnail": "サムネイルURL",
	 * 			"playbackrates": { "values": [数値, ...] },
	 * 			"expirationtime": 数値,
	 * 			"panorama": { "videoType": "文字列", "inputType": "文字列" }
	 * 		}
	 * </pre>
	 *
	 * 不正な形式の場合は<code>null</code>を返却する。
	 * @param reader JSONReader
	 * @return 動画ファイル情報
	 */
	public static Meta fromJson(Reader reader) {
		// A null reader is a caller error and throws, while malformed input returns null instead.
		if (reader == null) {
			throw new IllegalArgumentException("reader should be set");
		}
		Meta instance = new Meta();

		// Set by any field of the wrong shape; once set, the result is null even if the loop goes
		// on reading.
		boolean isBadFormat = false;
		JsonReader jsonReader = null;
		try {
			jsonReader = new JsonReader(reader);

			// Any top-level value other than an object, such as an array, is rejected before any
			// field is read.
			if (jsonReader.peek() != JsonToken.BEGIN_OBJECT){
				Log.d(TAG, "Unexpected format JSON was obtained");
				return null;
			}

			jsonReader.beginObject();
			while (jsonReader.hasNext()) {

				String name = jsonReader.nextName();
				// The type is peeked without being consumed, so each branch can pick nextString,
				// nextDouble or skipValue and leave the reader on the next name.
				JsonToken type = jsonReader.peek();

				// videoid
				if ("videoid".equals(name)) {
					if (type == JsonToken.STRING) {
						instance.mVideoId = jsonReader.nextString();
					}else {
						// 想定外の動画ID
						Log.v(TAG, "Unexpected type for videoid: " + type);
						isBadFormat = true;
					}
				// title
				} else if ("title".equals(name)) {
					if (type == JsonToken.STRING) {
						instance.mTitle = jsonReader.nextString();
					}else {
						// 想定外のタイトル型
						Log.v(TAG, "Unexpected type for title: " + type);
						isBadFormat = true;
					}
				// description
				}else if ("description".equals(name)) {
					if (type == JsonToken.STRING) {
						instance.mDescription = jsonReader.nextString();
					}else {
						// 想定外のdescription型
						Log.v(TAG, "Unexpected type for description: " + type);
						isBadFormat = true;
					}
				// duration
				}else if ("duration".equals(name)) {
					if (type == JsonToken.NUMBER) {
						try {
							// Fractions are cut toward zero, and values above Integer.MAX_VALUE
							// are clamped even though the field is a long: 12.9 becomes 12, and
							// 3e9 becomes 2147483647.
							double durationDouble = jsonReader.nextDouble();
							if (durationDouble < 0d)  {
								// 想定外のduration値
								Log.v(TAG, "Duration is a negative number " );
								isBadFormat = true;
								// The continue skips the break check at the end of the loop, so
								// the remaining keys are still read, but the final isBadFormat
								// check still returns null.
								continue;
							}else{
								if( durationDouble > (double) Integer.MAX_VALUE ){
									instance.mDuration = (long) Integer.MAX_VALUE;
								}else{
									instance.mDuration = (long) durationDouble;
								}
							}
						}catch (NumberFormatException numexcp) {
							Log.e(TAG, "duration parse error to double." , numexcp);
							instance.mDuration = 0;
						}
					}else if (type == JsonToken.STRING) {
						try {
							// 全角数字の場合、変換を行う
							String value = Normalizer.normalize(jsonReader.nextString(), Normalizer.Form.NFKC);
							Double durationDouble = Double.valueOf(value);
							if (durationDouble < 0d)  {
								// 想定外のduration値
								Log.v(TAG, "Duration is a negative number " );
								isBadFormat = true;
								continue;
							}else{
								if( durationDouble > (double) Integer.MAX_VALUE ){
									instance.mDuration = (long) Integer.MAX_VALUE;
								}else{
									instance.mDuration = durationDouble.longValue();
								}
							}
						}catch (NumberFormatException numexcp) {
							Log.e(TAG, "duration parse error to double." , numexcp);
							// An unparseable string does not count as bad format: duration falls
							// back to 0 and parsing goes on.
							instance.mDuration = 0;
							continue;
						}
					}else {
						//想定外のduration型
						jsonReader.skipValue();
						// Booleans, nulls, objects and arrays are consumed and ignored, which
						// leaves duration at 0.
						instance.mDuration = 0; 
					}
				// size
				} else if ("size".equals(name)) {
					if (type == JsonToken.NUMBER) {
						// The number is cut to a whole value with no range check, unlike duration.
						instance.mFileSize = (long) jsonReader.nextDouble();
					}else if (type == JsonToken.STRING) {
						try {
							// Only integer strings parse here; "1.5" throws and leaves size at 0.
							instance.mFileSize = Long.valueOf(jsonReader.nextString());
						}catch (NumberFormatException numexcp) {
							instance.mFileSize = 0;
						}
					}else if (type == JsonToken.BEGIN_OBJECT
							|| type == JsonToken.BEGIN_ARRAY
							|| type == JsonToken.BOOLEAN
							|| type == JsonToken.NULL) {
						// 数値以外の値は読み飛ばす
						jsonReader.skipValue();
						instance.mFileSize = 0;
					} else {
						// Any other token type sets size to 0 without consuming a value.
						instance.mFileSize = 0;
					}
				// thumbnail
				}else if ("thumbnail".equals(name)) {
					if (type == JsonToken.STRING) {
						instance.mThumbnailUrl = jsonReader.nextString();
					}else {
						Log.v(TAG, "Unexpected type for thumbnail: " + type);
						isBadFormat = true;
					}
				}else if ("playbackrates".equals(name)) {
					if (type == JsonToken.BEGIN_OBJECT) {
						jsonReader.beginObject();

						// look next name
						while (jsonReader.hasNext()) {
						// Keys other than "values" are skipped, and a repeated "values" key
						// replaces the earlier list.
						if (jsonReader.nextName().equals("values")) {
							instance.mPlaybackrate = new ArrayList<Double>();

							// get array
							jsonReader.beginArray();
							while (jsonReader.hasNext()) {
								// A single non-number element marks the document bad and stops the
								// array loop.
								if (jsonReader.peek() == JsonToken.NUMBER) {
									instance.mPlaybackrate.add(jsonReader.nextDouble());
								} else {
									isBadFormat = true;
									break;
								}
							}
							jsonReader.endArray();

						} else {
							jsonReader.skipValue();
						}
						}

						jsonReader.endObject();
					} else {
						Log.v(TAG, "Unexpected type for playbackrates: " + type);
						isBadFormat = true;
					}
				}else if ("expirationtime".equals(name)) {
					if (type == JsonToken.NUMBER) {

						double expirationtimeDouble = jsonReader.nextDouble();

						// Negative values are bad format. Values above 4294967295, the unsigned
						// 32-bit maximum, are clamped, so 5e9 becomes 4294967295; all others are
						// cut to whole numbers.
						if (expirationtimeDouble < 0d)  {
							// 想定外のexpirationtime値
							isBadFormat = true;
							continue;
						}else{
							// 符号なし32ビットの最大値で上限を設ける
							if( expirationtimeDouble > 4294967295d ){
								instance.mExpirationTime = 4294967295L;
							}else{
								instance.mExpirationTime = (long) expirationtimeDouble;
							}
						}

					}else {
						Log.v(TAG, "Unexpected type for expirationTime: " + type);
						isBadFormat = true;
					}
				}else if ("panorama".equals(name)) {
					if (type == JsonToken.BEGIN_OBJECT) {
						jsonReader.beginObject();

						// A PanoramaParam is created even for an empty object, so "panorama": {}
						// gives a non-null value on which no setter has been called.
						PanoramaParam panoParam = new PanoramaParam();
						while (jsonReader.hasNext()) {
							// get name.
							String subName = jsonReader.nextName();

							if( subName.equals("videoType") ){
								try{
									if(jsonReader.peek() == JsonToken.STRING ){
										// nextString consumes the value before valueOf runs. An
										// unknown or empty name makes valueOf throw
										// IllegalArgumentException, which falls back to
										// equirectangular while the reader stays in step.
										panoParam.setVideoType(PanoramaParam.VideoType.valueOf(jsonReader.nextString()));
									}else{
										Log.d(TAG, "The value of panorama.videoType only allows String type");
										isBadFormat = true;
										continue;
									}
								}catch(MalformedJsonException malformExcep){
									Log.e(TAG, "JSON format error at panorama.videoType", malformExcep);
									isBadFormat = true;
									continue;
								}catch(IllegalArgumentException illegalExcep){
									Log.d(TAG, "panorama value is empty. set videoType equirectangular ");
									panoParam.setVideoType(PanoramaParam.VideoType.equirectangular);
								}catch(Exception ex){
									Log.e(TAG, "Failed to parse videoType", ex);
									panoParam.setVideoType(PanoramaParam.VideoType.equirectangular);
								}

							}else if(subName.equals("inputType") ){
								try{
									if(jsonReader.peek() == JsonToken.STRING ){
										// As with videoType, nextString consumes the value first,
										// and an unknown or empty name falls back to mono.
										panoParam.setInputType(PanoramaParam.InputType.valueOf(jsonReader.nextString()));
									}else{
										Log.d(TAG, "The value of panorama.inputType only allows String type");
										isBadFormat = true;
										continue;
									}
								}catch(MalformedJsonException malformExcep){
									Log.e(TAG, "JSON format error at panorama.inputType", malformExcep);
									isBadFormat = true;
									continue;
								}catch(IllegalArgumentException illegalExcep){
									Log.d(TAG, "panorama value is empty. set InputType mono ");
									panoParam.setInputType(PanoramaParam.InputType.mono);
								}catch(Exception ex){
									Log.e(TAG, "Failed to parse inputType", ex);
									panoParam.setInputType(PanoramaParam.InputType.mono);
								}
							}else{
								// skip unsupported value.
								jsonReader.skipValue();
							}
						}
						jsonReader.endObject();
						instance.mPanoramaParam =  panoParam;
					}else{
						Log.v(TAG, "Unexpected type for panorama: " + type);
						isBadFormat = true;
					}

				// 上記以外は読み飛ばす
				}else {
					Log.d(TAG, "Unknown name was included: "+name);
					// Unknown top-level keys are skipped whole, including any nested objects or
					// arrays.
					jsonReader.skipValue();
				}
				// Stops at the first bad field, except in branches that already jumped back with
				// continue.
				if ( isBadFormat )
					break;
			}
			jsonReader.endObject();
		} catch (IOException ioexcp) {
			Log.e(TAG, "Failed to parse JSON", ioexcp);
			return null;
		}catch (IllegalStateException stateexcp) {
			Log.e(TAG, "Failed to parse JSON", stateexcp);
			return null;
		}finally {
			// Closing the JsonReader also closes the Reader that was passed in, so callers cannot
			// reuse it.
			if (jsonReader != null) {
				try {
					jsonReader.close();
				} catch (IOException ioexcp) {}
			}
		}

		if(isBadFormat){
			return null;
		}else{
			Log.d(TAG, "Obtained meta: " + instance.toString());
			return instance;
		}
	}

	/**
	 * 動画ID
	 * @return
	 */
	public String getVideoId() {
		return mVideoId;
	}

	/**
	 * 動画タイトル
	 * @return
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * 動画説明文
	 * @return
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * 動画時間
	 * @return
	 */
	public long getDuration() {
		return mDuration;
	}

	/**
	 * ファイルサイズ
	 * @return
	 */
	public long getVideoSize() {
		return mFileSize;
	}

	/**
	 * サムネイルURL
	 * @return
	 */
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	/**
	 * 再生速度のリスト
	 *
	 * @return
	 */
	public List<Double> getPlaybackrate(){
		return mPlaybackrate;
	}

	/**
	 * 動画期限の情報を取得します。
	 * @return 動画期限。取得できなかった場合は-1
	 */
	public long getExpirationTime(){
		return mExpirationTime;
	}

	/**
	 * 360動画情報を取得します。
	 * 360動画情報が含まれていない場合、返り値はNULLになります。<br>
	 * また、getVideoTypeとgetInputTypeで、映像の詳細情報も取得可能です。
	 * @return 360動画情報
	 */
	public PanoramaParam getPanoramaParam(){
		return mPanoramaParam;
	}

	@Override
	public String toString() {
		// Panorama values are added only when present; fromJson uses this text for its debug log.
		StringBuilder builder = new StringBuilder();

		builder.append("videoid=");
		builder.append(mVideoId);
		builder.append(", title=");
		builder.append(mTitle);
		builder.append(", description=");
		builder.append(mDescription);
		builder.append(", duration=");
		builder.append(mDuration);
		builder.append(", size=");
		builder.append(mFileSize);
		builder.append(", thumbnail=");
		builder.append(mThumbnailUrl);
		builder.append(", Playbackrates=");
		builder.append(mPlaybackrate);
		builder.append(", mExpirationTime=");
		builder.append(mExpirationTime);
		if (mPanoramaParam != null) {
			builder.append(", mPanoramaParam.getInputType()=");
			builder.append( mPanoramaParam.getInputType() );
			builder.append(", mPanoramaParam.getVideoType()=");
			builder.append( mPanoramaParam.getVideoType() );
		}

		return builder.toString();
	}
}
