/*
 * Reads panorama settings (video type and input type) from a JSON object into a PanoramaParam.
 * Rejected values fall back to equirectangular and mono rather than failing. Only a non-object top
 * level or a reader error gives null. The JSONObject overload serializes its argument and reparses
 * it through the String form.
 */
package jp.co.welnono.ulizaplayer.media;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class PanoramaParam {

    public static final String PANORAMA_PARAM_JSON_KEY_VIDEO_TYPE = "videoType";
    public static final String PANORAMA_PARAM_JSON_KEY_INPUT_TYPE = "inputType";

    public enum VideoType {
        equirectangular,
        fisheye
    }

    public enum InputType {
        mono,
        stereo
    }

    private static final String TAG = PanoramaParam.class.getSimpleName();

    /**
     * Defaults kept when a key is missing; the parser also restores them when a value is rejected.
     */
    private VideoType videoType = VideoType.equirectangular;
    private InputType inputType = InputType.mono;

    public VideoType getVideoType() {
        return videoType;
    }

    public void setVideoType(VideoType videoType) {
        this.videoType = videoType;
    }

    public InputType getInputType() {
        return inputType;
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }

    public static PanoramaParam parsePanorama(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        return parsePanorama(jsonObject.toString());
    }

    public static PanoramaParam parsePanorama(String json) {
        StringReader sr = new StringReader(json);
        JsonReader reader = null;

        try {
            reader = new JsonReader(sr);

            JsonToken token = reader.peek();
            if (token != JsonToken.BEGIN_OBJECT) {
                return null;
            }

            PanoramaParam panoramaParam = new PanoramaParam();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                if (name.equals(PANORAMA_PARAM_JSON_KEY_VIDEO_TYPE)) {
                    try {
                        String videoType = reader.nextString();
                        // valueOf needs an exact, case-sensitive constant name, so "" or "Fisheye"
                        // throw IllegalArgumentException and equirectangular is used.
                        panoramaParam.setVideoType(PanoramaParam.VideoType.valueOf(videoType));
                    } catch (IllegalArgumentException ie) {
                        Log.d(TAG, "panorama value is empty. set videoType equirectangular ");
                        panoramaParam.setVideoType(PanoramaParam.VideoType.equirectangular);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse videoType", e);
                        panoramaParam.setVideoType(PanoramaParam.VideoType.equirectangular);
                    }
                } else if (name.equals(PANORAMA_PARAM_JSON_KEY_INPUT_TYPE)) {
                    try {
                        String inputType = reader.nextString();
                        panoramaParam.setInputType(PanoramaParam.InputType.valueOf(inputType));
                    } catch (IllegalArgumentException ie) {
                        Log.d(TAG, "panorama value is empty. set InputType mono ");
                        panoramaParam.setInputType(PanoramaParam.InputType.mono);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse inputType", e);
                        panoramaParam.setInputType(PanoramaParam.InputType.mono);
                    }
                } else {
                    // Unrelated keys must hold string or number values, since anything else makes
                    // nextString throw and the parse return null.
                    reader.nextString();
                }
            }

            // No key is required, so an empty object returns a param with both defaults.
            return panoramaParam;
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSON", e);
            return null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to parse JSON", e);
            return null;
        } catch (IllegalArgumentException e) {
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
}
