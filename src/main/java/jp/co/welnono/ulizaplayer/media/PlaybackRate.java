/*
 * Parses and validates selectable playback rates given as {"values":[...]}, and writes such a list
 * back in the same shape. Each rate is truncated to one decimal and duplicates are dropped. The
 * list is accepted only if it contains 1.0 and at least two distinct rates; otherwise null is
 * returned.
 */
package jp.co.welnono.ulizaplayer.media;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class PlaybackRate {

    public static final String KEY_PLAYBACKRATE_VALUES = "values";
    private static final String TAG = PlaybackRate.class.getSimpleName();

    public static List<Float> parsePlaybackRates(JSONObject jsonObject) {
        if (null == jsonObject)
            return null;
        return parsePlaybackRates(jsonObject.toString());
    }

    public static List<Float> parsePlaybackRates(String values) {
        StringReader sr = new StringReader(values);
        JsonReader reader = null;
        try {
            reader = new JsonReader(sr);

            JsonToken token = reader.peek();
            if (token != JsonToken.BEGIN_OBJECT) {
                return null;
            }
            reader.beginObject();

            // Only the first key is examined. If it is not "values" the result is null even when
            // "values" appears later, and keys after the array are never read.
            String name = reader.nextName();
            if (name.equals(KEY_PLAYBACKRATE_VALUES)) {
                List<Double> rates = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) rates.add(reader.nextDouble());
                reader.endArray();

                return validationCheckForPlaybackrates(rates);
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSON", e);
            return null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to parse JSON", e);
            return null;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to parse JSON", e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static List<Float> validationCheckForPlaybackrates(List<Double> rates) {

        List<Float> newRates = new ArrayList<>();

        if (rates == null)
            return null;

        for (Double rate : rates) {

            // Converting through the decimal string avoids binary artifacts, and ROUND_DOWN
            // truncates toward zero, so 1.25 becomes 1.2 and 0.99 becomes 0.9. A single negative
            // result rejects the whole list.
            Float newRate = (new BigDecimal(String.valueOf(rate)).setScale(1, BigDecimal.ROUND_DOWN)).floatValue();

            // 0以上のみサポート
            if (newRate < 0)
                return null;

            // Rates that become equal after truncation are kept once, in first-seen order: [1.0,
            // 1.04, 2.0] gives [1.0, 2.0].
            if (!newRates.contains(newRate)) {
                newRates.add(newRate);
            }
        }

        // 1.0を含むか確認
        if (!newRates.contains(1f)
                || newRates.isEmpty()
                || newRates.size() == 1) {
            // Lists such as [1.0] or [0.5, 2.0] end here, while [0.5, 1.0] passes.
            return null;
        }
        return newRates;
    }

    public static String parseToJsonFormatFromPlaybackRates(List<Float> rates) {
        // Expects at least one rate, because removing the trailing comma relies on one having been
        // appended. For example [0.5, 1.0] gives {"values":[0.5,1.0]}.
        StringBuilder builder = new StringBuilder();
        builder.append("{\"");
        builder.append(KEY_PLAYBACKRATE_VALUES);
        builder.append("\":[");
        for (Float value : rates) {
            builder.append(value);
            builder.append(",");
        }
        builder.deleteCharAt(builder.lastIndexOf(","));
        builder.append("]}");
        return builder.toString();
    }
}
