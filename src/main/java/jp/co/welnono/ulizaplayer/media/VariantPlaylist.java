/*
 * A list of playback variants of one video, built from a JSON array; each variant is a
 * MoviePlayerParam carrying an index, a playback speed and a URL. buildFromJson validates every
 * entry and returns null for the whole list at the first bad one. After sorting with
 * IndexComparator, getFirstIndex finds the entry at speed 1.0 to start from and
 * checkDuplicateIndex rejects repeated indices. getNextIndex then steps through list positions in
 * a loop.
 */
package jp.co.welnono.ulizaplayer.media;

import android.net.Uri;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;

import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantPlaylist extends ArrayList<MoviePlayerParam> {

    private static final String TAG = VariantPlaylist.class.getSimpleName();

    private static final String KEY_INDEX = "index";
    private static final String KEY_PLAYBACK_RATE = "playbackrate";
    private static final String KEY_CONTENTS_URL = "url";

    /**
     * The speed that marks the normal-rate entry; getFirstIndex and isPlaybackrateList compare
     * each speed against it exactly.
     */
    public static final Double FIRST_INDEX_KEYVALUE = 1.0;
    public static final Double MIN_PLAYBACKRATE_VALUE = 0.1;
    public static final int MIN_INDEX_VALUE = 0;
    public static final int FIRST_INDEX_NOT_FOUND = -1;


    public static class IndexComparator implements Comparator<MoviePlayerParam> {

        @Override
        public int compare(MoviePlayerParam arg0, MoviePlayerParam arg1) {

            Log.enter(TAG, "compare", "");
            return Integer.compare(arg0.getIndex(),
                                     arg1.getIndex());
        }

    }

    public static class PlaybackrateComparator implements Comparator<MoviePlayerParam> {

        @Override
        public int compare(MoviePlayerParam o1, MoviePlayerParam o2) {

            Log.enter(TAG, "compare", "");
            return Double.compare(o1.getSpeed(),
                                     o2.getSpeed());
        }

    }

    /**
     * A null or empty string returns null, while an empty JSON array returns an empty, non-null
     * list.
     */
    public static VariantPlaylist buildFromJson(String jsonString) {
        VariantPlaylist result = new VariantPlaylist();
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                int index = -1;
                double playbackrate = Double.valueOf(1.0);
                String url = null;

                // The index must be a JSON number parsed as Integer. A decimal, or a value too
                // large for int, leaves it at -1, which fails the check below.
                if(jsonObj.has(KEY_INDEX)) {
                    Object jsonInt = jsonObj.get(KEY_INDEX);
                    Log.d(TAG, "indexObj.getClass()=" + jsonInt.getClass());
                    if(jsonInt instanceof Integer) {
                        index = Integer.valueOf(((Integer)jsonInt).intValue());
                    }
                }

                if(index < 0) {
                    Log.d(TAG, "invalid index=" + index);
                    result = null;
                    break;
                }

                if(jsonObj.has(KEY_PLAYBACK_RATE)) {
                    BigDecimal bigDecimal = new BigDecimal(jsonObj.getDouble(KEY_PLAYBACK_RATE));
                    // A missing key keeps speed 1.0. Otherwise the rate is rounded up at two
                    // decimals and then truncated to one: 1.25 becomes 1.2, 1.999 becomes 2.00 and
                    // then 2.0, and 0.09 becomes 0.0, which the minimum check rejects.
                    playbackrate = bigDecimal
                                      .setScale(2, BigDecimal.ROUND_CEILING)
                                      .setScale(1, BigDecimal.ROUND_DOWN)
                                      .doubleValue();

                    // A rate of exactly 0.1 passes; any rate that rounds below it makes the whole
                    // list null.
                    if(MIN_PLAYBACKRATE_VALUE.compareTo(playbackrate) > 0) {
                        Log.d(TAG, "Invalid Value Playbackrate=" + playbackrate);
                        result = null;
                        break;
                    }
                }

                if(jsonObj.has(KEY_CONTENTS_URL)) {
                    Object urlObj = jsonObj.get(KEY_CONTENTS_URL);
                    Log.d(TAG, "urlObj.getClass()=" + urlObj.getClass());
                    if(urlObj instanceof String) {
                        url = new String((String)urlObj);
                    }
                }

                if(TextUtils.isEmpty(url)) {
                    Log.d(TAG, "invalid url.");
                    result = null;
                    break;
                }

                Log.d(TAG, "index=" + index);
                Log.d(TAG, "playbackrate=" + playbackrate);
                Log.d(TAG, "url=" + url);

                // Each entry starts from a fresh PlayerStartParam for its URL, with panorama
                // settings cleared, and is marked as a non-local playlist item.
                Uri uri = Uri.parse(url);
                PlayerStartParam startParam = new PlayerStartParam(uri);
                startParam.clearPanoramaParam();

                MoviePlayerParam.Builder builder = MoviePlayerParam.Builder.builderFromAppStartParam(startParam);
                builder.setIndex(index);
                builder.setIsPlayList(true);
                builder.setIsLocalMedia(false);
                builder.setSpeed(playbackrate);

                result.add(builder.build());
            }
        } catch (JSONException ex) {
            Log.d(TAG, "JSONException=" + ex);
            result = null;
        }
        return result;
    }

    /**
     * Returns the list position, not the index field, of the first entry whose speed is exactly
     * 1.0, or FIRST_INDEX_NOT_FOUND; for example, speeds [0.5, 1.0, 2.0] give 1. The loop leaves i
     * equal to size only when nothing matched.
     */
    public int getFirstIndex() {
        int result = 0;
        int i;
        for(i=0; i<this.size(); i++) {
            if(Double.valueOf(this.get(i).getSpeed()).compareTo(FIRST_INDEX_KEYVALUE) == 0) {
                result =  i;
                break;
            }
        }
        if(this.size() <= i) {
            result = FIRST_INDEX_NOT_FOUND;
        }

        Log.d(TAG, "getFirstIndex() resultIndex=" + result);

        return result;
    }

    /**
     * Advances a position and wraps at the end: with 3 entries, 2 gives 0. Only a step that lands
     * exactly on size wraps.
     */
    public int getNextIndex(int current) {
        current++;
        if(this.size() == current) {
            current = 0;
        }

        return current;
    }

    /**
     * True when at least one entry has a speed other than 1.0; a list whose speeds are all 1.0, or
     * an empty list, gives false.
     */
    public boolean isPlaybackrateList() {
        boolean result = true;
        int i;
        for(i=0; i<this.size(); i++) {
            if(Double.valueOf(this.get(i).getSpeed()).compareTo(FIRST_INDEX_KEYVALUE) != 0) {
                break;
            }
        }

        if(this.size() <= i) {
            result = false;
        }

        Log.d(TAG, "isPlaybackrateList() result=" + result);

        return result;
    }

    /**
     * Compares each index only with the one before it, so it catches duplicates only in a list
     * sorted by index, as PlaylistLoader sorts it. The first entry is skipped because it has no
     * predecessor.
     */
    public boolean checkDuplicateIndex() {
        boolean result = true;
        int src;
        int dst = 0;
        for(src=0; src<this.size(); src++) {
            int srcIndex = this.get(src).getIndex();
            if(src != 0) {
                if(dst == srcIndex) {
                    result = false;
                    Log.d(TAG, "checkDuplicateIndex() Duplicate index.");
                    break;
                }
            }
            Log.d(TAG, "checkDuplicateIndex() i=" + src + ", index=" + srcIndex);
            dst = srcIndex;
        }
        return result;
    }
}
