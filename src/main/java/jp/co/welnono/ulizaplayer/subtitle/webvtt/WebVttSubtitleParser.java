/*
 * Turns WebVTT text into a WebVttSubtitle. The URL variant downloads the bytes with HttpTraffic
 * and passes them to the stream variant. The stream variant checks the header, takes cues one at a
 * time through the shared WebVttCueParser and the reusable WebVttCue.Builder, drops cues with bad
 * timing and numbers the ones it keeps. It then attaches the regions collected by the cue parser's
 * region parser. Both calls share these fields, so one instance handles one parse at a time.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.subtitle.ISubtitle;
import jp.co.welnono.ulizaplayer.subtitle.ISubtitleParser;
import jp.co.welnono.ulizaplayer.subtitle.ParserException;
import jp.co.welnono.ulizaplayer.utility.Log;

public final class WebVttSubtitleParser implements ISubtitleParser {
	
	private final static String TAG = WebVttSubtitleParser.class.getSimpleName();
	

	// - Parser States.

	private final WebVttCueParser mCueParser;
	/**
	 * Reused for every cue; it is reset at the start of each parse and after each cue that is
	 * kept.
	 */
	private final WebVttCue.Builder mCueBuilder;

	/**
     * {@link WebVttSubtitleParser}を新しく作成する
     */
	public WebVttSubtitleParser() {
		mCueParser = new WebVttCueParser();
		mCueBuilder = new WebVttCue.Builder();
	}

	/**
	 * 指定されたURLにあるWebVTTファイルをダウンロードし、解析し、対応する{@link ISubtitle}
	 * を返却する
	 *
	 * @param context　アプリケーションのコンテキスト
	 * @param url　解析するWebVTTファイルのURL
	 * @return WebVTTファイルを解析することで得られた{@link ISubtitle}
	 * @throws ParserException　解析で例外が発生した場合
	 */
	public ISubtitle parse(Context context, String url) throws ParserException {
		Log.v(TAG, "parse");

		final HttpTraffic traffic = new HttpTraffic(context);
		traffic.url = url;

		// Download failures break out of this labeled block to the final return null, so the
		// caller gets null instead of a ParserException.
		side_effect:
		{
			traffic.sendRequestSync();
			Exception ex = null;
			// HttpTraffic reports failures through its e field rather than by throwing.
			if ((ex = traffic.e) != null) {
				Log.w(TAG, "An error happend during downloading the VTT file.\u00a5n" + ex.getMessage());
				break side_effect;
			}

			final byte[] webvtt = traffic.getResponseData();
			if (webvtt == null) {
				Log.w(TAG, "Failed to download VTT file.");
				break side_effect;
			}

			ByteArrayInputStream is = null;
			try {
				is = new ByteArrayInputStream(webvtt);
				return parse(is);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * 指定された{@link InputStream}を解析し、対応する{@link ISubtitle}を返却する
	 *
	 * @param webVttFileInputStream WebVTTファイルを示す{@link InputStream}
	 * @return 指定された{@link InputStream}を解析することで得られた{@link ISubtitle}
	 * @throws ParserException　解析で例外が発生した場合
	 */
	@Override
	public ISubtitle parse(InputStream webVttFileInputStream) throws ParserException {
		Log.v(TAG, "parse");

		// Clears any builder state left over from an earlier parse on this instance.
		mCueBuilder.reset();

		final InputStreamReader inputReader = new InputStreamReader(webVttFileInputStream);
		final BufferedReader webVttReader = new BufferedReader(inputReader);
		final ArrayList<WebVttCue> cuesList = new ArrayList<WebVttCue>();
		// Start time of the last kept cue; keeping start times non-decreasing lets
		// WebVttSubtitle.findCues stop at the first cue that starts later.
		long previousCueStartTime = 0L;
		try {
			WebVttParserUtil.validateWebVttHeaderLine(webVttReader);
			while (mCueParser.parseNextValidCue(webVttReader, mCueBuilder)) {
				final WebVttCue cue = mCueBuilder.build();
				// 時間設定が不正なキューは読み飛ばす
				if (cue.startTime < previousCueStartTime
						|| cue.endTime <= cue.startTime) {
					// For example, after a kept cue that starts at 10, a cue [8,12) is dropped,
					// and so is a zero-length cue [10,10).
					continue;
				}

				previousCueStartTime = cue.startTime;
				cuesList.add(cue);
				// The index is the cue's position in the list; findCues uses it to resume
				// scanning.
				cue.index = cuesList.size() - 1;
				mCueBuilder.reset();
			}

			// The region parser is filled by the cue parser while it reads cues; if no REGION
			// block was parsed, the map it returns is null.
			WebVttRegionParser mRegionParser = mCueParser.getRegionParser();
			WebVttSubtitle subtitle =  new WebVttSubtitle(cuesList);
			subtitle.setRegions(mRegionParser.getRegions());

			return subtitle;
		} catch (IOException e) {
			// Only the message of the IOException is carried into the ParserException.
			throw new ParserException(e.getMessage());
		}
	}
}
