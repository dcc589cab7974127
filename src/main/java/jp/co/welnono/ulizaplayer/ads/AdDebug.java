/*
 * Debug logging hook for ads; log has an empty body, so calls to it have no effect.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.content.Context;

public class AdDebug {

    public static void log(Context context, String message) {
    }
}
