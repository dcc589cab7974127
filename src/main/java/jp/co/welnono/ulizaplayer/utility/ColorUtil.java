/*
 * Colour helpers that parse hex colour strings prefixed with "0x", scale an ARGB int or make it
 * opaque, and resolve theme colours from RemoteEnv keys. Most getters start from a resource
 * colour, read a remote string, and replace the colour only when that string is non-empty and
 * parseColor accepts it; a parse failure is logged and the fallback kept.
 * getSelectedSideMenuItemBackgroundColor falls back instead to a darkened application theme
 * colour. In the string form alpha comes last, while Android colour ints put it first.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

public class ColorUtil {
    public static final String TAG = ColorUtil.class.getSimpleName();
    /**
     * Lengths include the two-character "0x" prefix: 2 + 6 hex digits for RGB and 2 + 8 for RGBA.
     */
    public static final int RGBA_LENGTH = 10;
    public static final int RGB_LENGTH = 8;
    public static final float MORE_DARKER_FACTOR = 0.8f;

    /**
     * Half-open substring indices into the full string, starting after the prefix; alpha occupies
     * the last two digits.
     */
    private static final int RED_POSITION_START = 2;
    private static final int RED_POSITION_END = 4;
    private static final int GREEN_POSITION_START = 4;
    private static final int GREEN_POSITION_END = 6;
    private static final int BLUE_POSITION_START = 6;
    private static final int BLUE_POSITION_END = 8;
    private static final int ALPHA_POSITION_START = 8;
    private static final int ALPHA_POSITION_END = 10;

    /**
     * Scales the RGB channels of a color by the given factor, keeping alpha.
     */
    public static int manipulateColor(int color, float factor) {
        // Zero is allowed and gives black with the original alpha; factors above 1 brighten, with
        // each channel clamped at 255, for example red 200 × 1.5 = 300 becomes 255.
        if (factor < 0) {
            throw new IllegalArgumentException("factor must be positive value");
        }
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        // With factor 0.8, channels (r 100, g 50, b 0) become (80, 40, 0) and alpha is unchanged.
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Parses a color written as "0xRRGGBB" or "0xRRGGBBAA".
     *
     * @throws IllegalArgumentException if the string is not in that form
     */
    public static int parseColor(String colorString) throws IllegalArgumentException {
        if (colorString == null)
            throw new IllegalArgumentException("");

        // Examples: "0xFF8000" (length 8) gives argb(255, 255, 128, 0); "0xFF800080" (length 10)
        // gives alpha 0x80 = 128; "#FF8000" (length 7) is rejected.
        if (colorString.length() != RGB_LENGTH && colorString.length() != RGBA_LENGTH)
            throw new IllegalArgumentException("");

        if (!colorString.substring(0, 2).equals("0x"))
            throw new IllegalArgumentException();

        int red;
        int green;
        int blue;
        int alpha;
        int color = 0;

        try {
            red = Integer.parseInt(colorString.substring(RED_POSITION_START, RED_POSITION_END), 16);
            green = Integer.parseInt(colorString.substring(GREEN_POSITION_START, GREEN_POSITION_END), 16);
            blue = Integer.parseInt(colorString.substring(BLUE_POSITION_START, BLUE_POSITION_END), 16);

            if (colorString.length() == RGB_LENGTH) {
                alpha = 255;
                color = Color.argb(alpha, red, green, blue);
            } else if (colorString.length() == RGBA_LENGTH) {
                alpha = Integer.parseInt(colorString.substring(ALPHA_POSITION_START, ALPHA_POSITION_END), 16);
                color = Color.argb(alpha, red, green, blue);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
        return color;
    }

    /**
     * Example: an empty remote value returns the resource default, while "0x336699" returns
     * argb(255, 0x33, 0x66, 0x99).
     */
    public static int getApplicationThemeColor(Context context) {
        int color = context.getResources().getColor(R.color.uliza_default_Application_theme_color);
        String strColor = RemoteEnv.getString("ApplicationThemeColor");
        if (TextUtils.isEmpty(strColor))
            return color;

        try {
            color = ColorUtil.parseColor(strColor);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }
        return color;
    }

    public static int generateDarkColor(int color) {
        return manipulateColor(color, MORE_DARKER_FACTOR);
    }

    public static int generateOpaqueColor(int color) {
        // Only alpha changes, to 0xFF; the RGB channels are kept.
        return Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getApplicationTextThemeColor(Context context) {
        int color = context.getResources().getColor(R.color.uliza_default_Application_title_color);
        String strColor = RemoteEnv.getString("ApplicationTextThemeColor");
        if (TextUtils.isEmpty(strColor))
            return color;

        try {
            color = ColorUtil.parseColor(strColor);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }
        return color;
    }

    public static int getSelectedSideMenuItemBackgroundColor(Context context) {
        String strColor = RemoteEnv.getString("SideMenuBgColorChecked");
        if (!TextUtils.isEmpty(strColor)) {
            try {
                return ColorUtil.parseColor(strColor);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        // Without a usable remote value the theme colour is scaled by MORE_DARKER_FACTOR, so the
        // selected row is a darker shade of the theme.
        return generateDarkColor(getApplicationThemeColor(context));
    }

    public static int getSideMenuItemBackgroundColor(Context context) {
        int color = context.getResources().getColor(R.color.sidemenu_bgcolor);
        String strColor = RemoteEnv.getString("SideMenuBgColor");
        if (TextUtils.isEmpty(strColor))
            return color;

        try {
            color = ColorUtil.parseColor(strColor);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }
        return color;
    }

    public static int getPlayerTitleColor(Context context) {
        int color = context.getResources().getColor(R.color.uliza_default_player_font_color);
        String fontColor = RemoteEnv.getString("PlayerTitleFontColor");
        if (!TextUtils.isEmpty(fontColor)) {
            // This getter also accepts "#RRGGBB" by rewriting it, for example "#FF0000" becomes
            // "0xFF0000"; on a parse failure the resource colour is returned.
            if (fontColor.startsWith("#")) {
                fontColor = "0x" + fontColor.substring(1);
            }
            try {
                color = ColorUtil.parseColor(fontColor);
                return color;
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return color;
    }
}
