/*
 * Reads overlay WebView settings from a JSON object into a url, a visibility and a
 * registerCallback string. Both parse methods return null instead of throwing, and the JSONObject
 * form serializes its argument and reparses it through the String form. Every returned param has a
 * non-null url and visibility, with visibility defaulting to visible.
 */
package jp.co.welnono.ulizaplayer.media;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class OverlayWebViewParam {

    public static final String KEY_OVERLAYWEBVIEW_VISIBILITY = "visibility";
    public static final String KEY_OVERLAYWEBVIEW_URL = "url";
    public static final String KEY_OVERLAYWEBVIEW_REGISTER_CALLBACK = "registerCallback";

    public enum Visibility {
        visible,
        hidden
    }

    private static final String TAG = OverlayWebViewParam.class.getSimpleName();

    private String url = null;

    private Visibility visibility = null;

    private String registerCallback = null;

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRegisterCallback() {
        return registerCallback;
    }

    public void setRegisterCallback(String registerCallback) {
        this.registerCallback = registerCallback;
    }

    public static OverlayWebViewParam parseOverlayWebView(JSONObject jsonObject) {
        if (null == jsonObject)
            return null;
        return parseOverlayWebView(jsonObject.toString());
    }

    public static OverlayWebViewParam parseOverlayWebView(String json) {
        StringReader sr = new StringReader(json);
        JsonReader reader = null;
        try {
            reader = new JsonReader(sr);
            JsonToken token = reader.peek();
            // A top level that is not an object, such as an array, gives null.
            if (token != JsonToken.BEGIN_OBJECT) {
                return null;
            }

            OverlayWebViewParam param = new OverlayWebViewParam();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                if (name.equals(KEY_OVERLAYWEBVIEW_VISIBILITY)) {
                    // An unknown name such as "shown" makes valueOf throw after the string is
                    // consumed. Parsing then continues with visible, and a later visibility key
                    // still overrides it.
                    try {
                        String value = reader.nextString();
                        param.setVisibility(Visibility.valueOf(value));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse visibility", e);
                        param.setVisibility(Visibility.visible);
                    }
                } else if (name.equals(KEY_OVERLAYWEBVIEW_URL)) {
                    String value = reader.nextString();
                    param.setUrl(value);
                } else if (name.equals(KEY_OVERLAYWEBVIEW_REGISTER_CALLBACK)) {
                    // If this value cannot be read, the remaining keys are skipped and the param
                    // built so far is returned under the same url and visibility rules.
                    try {
                        String value = reader.nextString();
                        param.setRegisterCallback(value);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse registerCallback", e);
                        if (null == param.getUrl())
                            return null;
                        if (null == param.getVisibility())
                            param.setVisibility(Visibility.visible);
                        return param;
                    }
                } else {
                    // Other keys are read with nextString, so a nested object, array or boolean
                    // there fails the whole parse and returns null.
                    reader.nextString();
                }
            }
            // A url is required, so {"visibility":"hidden"} alone gives null.
            if (null == param.getUrl()) {
                return null;
            }

            if (null == param.getVisibility()) {
                param.setVisibility(Visibility.visible);
            }

            return param;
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
            // Errors while closing are ignored because the result is already decided.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
