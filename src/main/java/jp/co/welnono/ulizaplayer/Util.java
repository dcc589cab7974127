/*
 * Static helpers for a video player. They read local files and streams into strings, count files
 * or total bytes by extension under a directory, and classify media URIs by the extension of their
 * path. They also measure the display and usable layout area, read app and device information,
 * hash strings with MD5, fetch JSON values with defaults, write files, and read codec limits.
 * Several helpers build on one another: the URI checks all go through isMatchExtension and
 * getExtension, the JSON file parser chains loadFileToString into newJSONObject, and
 * getVideoCapabilities depends on getVideoBlockCountRange. The only shared state is the log tag.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * ローカルファイルをString文字列に読み出した結果を返す.
     *
     * @param playlistFileDir 再生する動画に紐づいたローカルのPlaylistFile
     * @return 読み出されたStirng.
     */
    public static String loadFileToString(File playlistFileDir) {
        Log.enter(TAG, "loadFileToString", "");

        String ret = null;
        InputStream in = null;
        byte[] data = null;
        // A null argument or a directory is only logged, and null is returned.
        if (playlistFileDir != null && !playlistFileDir.isDirectory()) {
            // The whole file is read into one array, so its length is cast to int to size that
            // array.
            int size = (int)playlistFileDir.length();
            // An empty file returns null rather than an empty string.
            if (size == 0) {
                Log.e(TAG, "FileSize:" + size);
                return null;
            }

            try {
                data = new byte[size];
                in = new FileInputStream(playlistFileDir);
                // Only one read call is made; if it returns fewer bytes than the file length, the
                // data is dropped and the method returns null.
                int readSize = in.read(data, 0, size);
                if (size != readSize) {
                    Log.e(TAG, "FileSize:" + size + " readFileSize:" + readSize);
                    data = null;
                }
            } catch (Exception e) {
                Log.d(TAG, "Failed to load local playlistFile ", e);
                data = null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } else {
            Log.e(TAG, "NotFoundFile:" + playlistFileDir);
        }

        if (data != null) {
            Log.exit(TAG, "loadFileToString", "data.length:" + data.length);
            String playlistString = null;
            try {
                // Bytes are decoded as UTF-8; if decoding throws, ret stays null.
                playlistString = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "can't create playlistString. ", e);
            }

            ret = playlistString;
        }
        return ret;
    }

    /**
     * byte列を16進数表記の文字列に変換する
     */
    public static String dumpByteAsHex(byte[] items) {
        // Both null and an empty array give an empty string.
        if (items == null || items.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned, so
            // {0x0A, -1} gives "0aff".
            builder.append(String.format("%02x", items[i]));
        }
        return builder.toString();
    }

    /**
     * 拡張子取得.
     * @param fileName ファイル名
     * @return 拡張子
     */
    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        // The last dot wins, so "a.tar.gz" gives "gz", "name." gives "", and a name with no dot
        // gives "". Case is kept, and a dot in a directory part also counts: "dir.v1/file" gives
        // "v1/file".
        final int pos = fileName.lastIndexOf(".");
        if (pos == -1) {
            return "";
        }

        return fileName.substring(pos + 1);
    }

    //再帰処理なし + 除外ファイル指定 をオーバーロード
    public static long getTotalFilesUnderDir(File rootDir, String extension, File excludeFile) {
        return getTotalFilesUnderDir(rootDir, extension, false, excludeFile);
    }

    //再帰処理なし をオーバーロード
    public static long getTotalFilesUnderDir(File rootDir, String extension) {
        return getTotalFilesUnderDir(rootDir, extension, false, null);
    }

    /**
     * The match is a plain suffix test on the lower-cased file name, so extension must be lower
     * case to match at all. It should include the leading dot, because "ts" alone would also match
     * "parts". Subdirectories are skipped unless recursive is true.
     */
    public static long getTotalFilesUnderDir(File rootDir, String extension, boolean recursive, File excludeFile) {
        // listFiles returns null when rootDir is not a readable directory, and that case counts as
        // 0.
        File[] files = rootDir.listFiles();
        if (files == null) {
            return 0;
        }

        long cnt = 0;

        for (File file : files) {
            if (file.isDirectory()) {
                if (!recursive) {
                    continue;
                }
                // Recursion passes the same extension and exclusion down, so the result counts all
                // matching files in the subtree.
                cnt += getTotalFilesUnderDir(file, extension, recursive, excludeFile);
            }
            else {
                //拡張子が同じなら計算の対象
                String fileName = file.getName().toLowerCase();
                if (fileName.endsWith(extension)) {
                    //除外指定があり除外対象の場合スキップ
                    if (excludeFile != null && file.getPath().equals(excludeFile.getPath())) {
                        continue;
                    }
                    cnt++;
                }
            }
        }

        return cnt;
    }

    //再帰処理なし + 除外ファイル指定
    public static long getTotalBytesUnderDir(File rootDir, String extension, File excludeFile) {
        return getTotalBytesUnderDir(rootDir, extension, false, excludeFile);
    }

    //再帰処理なし
    public static long getTotalBytesUnderDir(File rootDir, String extension) {
        return getTotalBytesUnderDir(rootDir, extension, false, null);
    }

    //ディレクトリ以下の中のファイルサイズを再帰的に取得
    //extension が一致するリスト ".ts" (必ず .を入れる)
    public static long getTotalBytesUnderDir(File rootDir, String extension, boolean recursive, File excludeFile) {
        // The filtering is the same as in getTotalFilesUnderDir, but it sums file lengths instead
        // of counting files; a non-directory root gives 0.
        File[] files = rootDir.listFiles();
        if (files == null) {
            return 0;
        }

        long cnt = 0;

        for (File file : files) {
            if (file.isDirectory()) {
                if (!recursive) {
                    continue;
                }
                cnt += getTotalBytesUnderDir(file, extension, recursive, excludeFile);
            }
            else {
                //拡張子が同じなら計算の対象
                String fileName = file.getName().toLowerCase();
                if (fileName.endsWith(extension)) {
                    //除外指定があり除外対象の場合スキップ
                    if (excludeFile != null && file.getPath().equals(excludeFile.getPath())) {
                        continue;
                    }
                    // file.length() is 0 for a file that cannot be read, so such a file adds
                    // nothing to the total.
                    cnt += file.length();
                }
            }
        }

        return cnt;
    }

    /**
     * These checks look only at the extension of the URI path, and the match is case-sensitive, so
     * ".MPD" is not treated as DASH.
     */
    public static boolean isDash(String videoUri) {
        return isMatchExtension(videoUri, "mpd");
    }

    public static boolean isHls(String videoUri) {
        return isMatchExtension(videoUri, "m3u8");
    }

    public static boolean isMp4(String videoUri) {
        return isMatchExtension(videoUri, "mp4");
    }

    public static boolean isWvm(String videoUri) {
        return isMatchExtension(videoUri, "wvm");
    }

    /**
     * Hlsトラックかどうかを判定する.
     * @param videoUri URI
     * @return true の場合はHlsトラック
     */
    public static boolean isHlsTrack(String videoUri) {
        return isMatchExtension(videoUri, "ts");
    }

    /**
     * Dashトラックかどうかを判定する.
     * @param videoUri URI
     * @return true の場合はDashトラック
     */
    public static boolean isDashTrack(String videoUri) {
        // This tests "mp4" just as isMp4 does, so the two methods return the same result for any
        // input.
        return isMatchExtension(videoUri, "mp4");
    }

    public static boolean isMatchExtension(String videoUri, String extension) {
        if (extension == null) {
            return false;
        }

        if (TextUtils.isEmpty(videoUri)) {
            return false;
        }

        String str = Uri.parse(videoUri).getPath();
        String tmpStr = Util.getExtension(str);
        if (extension.equals(tmpStr)) {
            return true;
        }

        return false;
    }

    /**
     * ディスプレイのサイズを取得.
     * @param context コンテキスト
     * @return ディスプレイのサイズ
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // getMetrics reports the size available to the app, which leaves out the area taken by
        // system decorations.
        disp.getMetrics(metrics);
        return metrics;
    }

    /**
     * ディスプレイのサイズを取得（ステータスバー、ナビゲーションバーを含む）.
     * @param context コンテキスト
     * @return ディスプレイのサイズ
     */
    public static DisplayMetrics getRealDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // getRealMetrics reports the full physical display, including the status and navigation
        // bars.
        disp.getRealMetrics(metrics);
        return metrics;
    }

    /**
     * ビューのステータスバーを除いたステータスバー高さを取得.
     * @param v ビュー
     * @return ステータスバーの高さ
     */
    public static int getStatusBarHeight(View v) {
        Rect r = new Rect();
        v.getWindowVisibleDisplayFrame(r);
        // The top edge of the window's visible frame is taken as the status bar height.
        return r.top;
    }

    /**
     * ビューの使用可能領域の計算
     *
     * FULL_SCREEN_FLAG の使い方によって使用可能な領域が変化する.
     * View#SYSTEM_UI_FLAG_IMMERSIVE を指定していない場合、ステータスバーは非表示にならず、
     * 表示される。
     * ステータスバー領域をレイアウト領域から除外する計算
     *
     * (注) android:windowFullscreen="false"を指定した場合、ステータスバー領域はレイアウト領域から除外した
     * サイズが渡されてくるが、ステータスバー領域を使用できる。
     * @param anyview windowを所属するビュー
     * @return 使用可能領域のサイズ
     */
    public static Rect getLayoutArea(View anyview) {
        return getLayoutArea(anyview, anyview.getResources().getConfiguration().orientation);
    }

    /**
     * ビューの使用可能領域の計算 (orientation 引数指定版)
     *
     * (注) android:windowFullscreen="false"を指定した場合、ステータスバー領域はレイアウト領域から除外した
     * サイズが渡されてくるが、ステータスバー領域を使用できる。
     * @param anyview windowを所属するビュー
     * @param orientation 画面の向き
     * @return 使用可能領域のサイズ
     */
    public static Rect getLayoutArea(View anyview, int orientation) {
        DisplayMetrics metrics = null;
        int statusBarHeight = 0;
        // In portrait, the app-area metrics are used and the status bar height is subtracted. In
        // any other orientation, the real full-screen metrics are used with nothing subtracted.
        // Example: with portrait metrics of 1080x1920 and r.top of 63, the result is Rect(0, 0,
        // 1080, 1857).
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            metrics = getDisplayMetrics(anyview.getContext());
            statusBarHeight = getStatusBarHeight(anyview);
        } else {
            metrics = getRealDisplayMetrics(anyview.getContext());
        }

        Rect videoViewArea = new Rect();
        videoViewArea.left   = 0;
        videoViewArea.top    = 0;
        videoViewArea.right  = metrics.widthPixels;
        videoViewArea.bottom = metrics.heightPixels - statusBarHeight;
        return videoViewArea;
    }

    /**
     * アプリケーション名取得
     *
     * @param context Context
     * @return アプリケーション名
     */
    public static String getApplicationName(Context context) {
        String applicationName = "";
        PackageManager pm = context.getPackageManager();
        try {
            // The label is cast to String. If the package lookup throws NameNotFoundException, the
            // result stays "".
            applicationName = (String) pm.getApplicationLabel(pm.getApplicationInfo(
                    context.getApplicationInfo().packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
        return applicationName;
    }

    /**
     * ロケールに対応する id を返す.
     */
    public static String getLocaleId() {
        String id = "unknown";

        // Only the language code is checked, so "ja_JP" maps to "ja"; any language other than
        // Japanese or English gives "unknown".
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ja")) {
            id = "ja";
        }
        else if (language.equals("en")) {
            id = "en";
        }

        return id;
    }

    /**
     * MD5 のハッシュ値を作成する
     */
    public static String generateHashString(String server) {
        // A null or empty input returns null without hashing.
        if (server == null || server.isEmpty()) return null;

        String hash = null;
        try {
            byte[] bsrcServer = server.getBytes("UTF-8");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(bsrcServer);
            // Signum 1 makes the digest a positive number. toString(16) drops leading zeros, so a
            // digest whose first byte is 0x0f produces a string that begins with "f" and is
            // shorter than 32 characters.
            BigInteger bi = new BigInteger(1, digest);
            hash = bi.toString(16);
            Log.d(TAG, "hash : " + server + " -> " + hash);
        }
        catch (Exception e) {
            // Any exception is only logged, and the method returns null.
            Log.d(TAG, e.getMessage());
        }

        return hash;
    }

    /**
     * Values that are non-numeric, null, out of int range or negative all return defaultValue.
     * Example: "12" gives 12, while "-5" and "abc" give the default.
     */
    public static int stringToUint(String s, int defaultValue) {
        int i = -1;
        try {
            i = Integer.valueOf(s);
        } catch (NumberFormatException ignored) {
        }

        return i >= 0 ? i : defaultValue;
    }

    public static String loadString(InputStream is) {
        String result = null;
        if (is == null) {
            return result;
        }

        StringBuilder sb = new StringBuilder(10240);

        // The stream is decoded with the platform default charset. Closing the BufferedReader in
        // the finally block also closes the given stream.
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        try {
            String line = br.readLine();
            while (line != null) {
                // A newline is put before each line and the first character is cut off at the end.
                // The lines are therefore joined by "\n" with no trailing newline, and "\r\n"
                // endings become "\n".
                sb.append('\n');
                sb.append(line);
                line = br.readLine();
            }

            // An empty stream gives "", and an IOException leaves the result null.
            result = sb.length() > 0 ? sb.substring(1) : "";
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                br.close();
            } catch (Exception ignored) {}
        }

        return result;
    }

    public static String loadStringLegacy(InputStream is) {
        String result = null;
        // The buffer starts at 10240 bytes and is refilled in chunks of up to 1024 bytes.
        ByteBuffer dst = ByteBuffer.allocate(10240);
        byte[] buffer = new byte[1024];
        try {
            if (is != null) {
                int readSize;
                while ((readSize = is.read(buffer)) != -1) {
                    if (dst.remaining() < readSize) {
                        // When a chunk does not fit, the new capacity is twice the old one plus
                        // the chunk size. Example: a full 10240-byte buffer followed by a
                        // 1024-byte read grows to 21504. Flipping before the copy moves exactly
                        // the bytes written so far.
                        ByteBuffer grown = ByteBuffer.allocate(dst.capacity() * 2 + readSize);
                        dst.flip();
                        grown.put(dst);
                        dst = grown;
                    }
                    dst.put(buffer, 0, readSize);
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "loadJsonObjFromLocal() failed open resource. " + e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Unlike loadString, an empty or null input returns null here, not "".
        if (dst.position() == 0) {
            Log.e(TAG, "loadJsonObjFromLocal() input file is null.");
            return null;
        }
        // Only the bytes up to the buffer position are decoded, using the platform default
        // charset.
        result = new String(dst.array(), 0, dst.position());

        return result;
    }

    /**
     * Json ファイルからJsonオブジェクトを生成する
     * @param jsonFile Json ファイルのルートパス
     * @return JSONObject
     */
    public static JSONObject parseJsonFromFile(final String jsonFile) {
        // Any failure, whether a missing file, an empty file, a short read or bad JSON, ends in
        // null.
        String strJson = loadFileToString(new File(jsonFile));
        return newJSONObject(strJson);
    }

    public static JSONObject newJSONObject(final String s) {
        JSONObject output = null;

        // Null or empty text returns null without parsing; a parse error is logged and also
        // returns null.
        if (s != null && s.length() != 0) {
            try {
                output = new JSONObject(s);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return output;
    }

    public static String optStringFromJson(JSONObject json, String key) {
        return optStringFromJson(json, key, null);
    }

    public static String optStringFromJson(JSONObject json, String key, String def) {
        if (json == null) {
            return def;
        }

        // Only a String value is returned. Numbers, nested objects, JSONObject.NULL or a missing
        // key give def, so {"t":5} yields def rather than "5".
        Object tmpTitle = json.opt(key);
        if (!(tmpTitle instanceof String)) {
            return def;
        }

        return (String) tmpTitle;
    }

    public static String optStringFromJson(JSONArray jsonArray, int index) {
        return optStringFromJson(jsonArray, index, null);
    }

    public static String optStringFromJson(JSONArray jsonArray, int index, String def) {
        if (jsonArray == null) {
            return def;
        }

        // The same rule applies to arrays; an index out of range makes opt return null, which also
        // gives def.
        Object object = jsonArray.opt(index);
        if (!(object instanceof String)) {
            return def;
        }

        return (String) object;
    }

    /**
     * コンテンツをファイルに保存
     *
     * @return true:success false:failed
     */
    public static boolean saveFile(File fullPath, String contents) {
        Log.enter(TAG, "saveFile", "PATH=" + fullPath.getAbsolutePath());
        // The text is encoded with the platform default charset. A null contents throws here,
        // outside the try block of the byte overload.
        return saveFile(fullPath, contents.getBytes());
    }

    /**
     * コンテンツをファイルに保存
     */
    public static boolean saveFile(File fullPath, byte[] contents) {
        Log.enter(TAG, "saveFile", "PATH=" + fullPath.getAbsolutePath());

        boolean _ret = false;
        FileOutputStream os = null;
        try {
            // Append mode is false, so an existing file is truncated and overwritten. Any
            // exception gives false, and a failure to close is ignored.
            os = new FileOutputStream(fullPath, false);
            os.write(contents, 0, contents.length);
            os.flush();
            _ret = true;
        } catch (Exception e) {
            Log.d(TAG, "exception " + e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
        }

        return _ret;
    }

    /**
     * MediaCodecInfo から必要な{width,height,block_count}を返す.
     *
     * @param codecInfo VideoCodecInfo を持つ MediaCodecInfo
     * @return width,height,block_count の順に並んだリスト
     */
    public static List<Integer> getVideoCapabilities(MediaCodecInfo codecInfo) {
        List<Integer> result = new ArrayList<>();
        // On devices below Lollipop the result is null. Otherwise the list holds, in order, the
        // maximum width, the maximum height and the lower bound of the block count range.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        if (codecInfo == null) {
            return null;
        }

        try {
            // The private "capabilities" field of ExoPlayer's MediaCodecInfo is read through
            // reflection. Its value must be a platform CodecCapabilities, or the result is null.
            Field capabilitiesField = MediaCodecInfo.class.getDeclaredField("capabilities");
            capabilitiesField.setAccessible(true);
            Object codecCapabilities = capabilitiesField.get(codecInfo);
            if (codecCapabilities != null && (codecCapabilities instanceof android.media.MediaCodecInfo.CodecCapabilities)) {
                android.media.MediaCodecInfo.VideoCapabilities videoCapabilities =
                        ((android.media.MediaCodecInfo.CodecCapabilities) codecCapabilities).getVideoCapabilities();
                result.add(videoCapabilities.getSupportedWidths().getUpper());
                result.add(videoCapabilities.getSupportedHeights().getUpper());
                Range<Integer> blockCountRange = getVideoBlockCountRange(videoCapabilities);
                // If the block count range cannot be read, the whole result is null, not a
                // two-element list.
                if (blockCountRange == null) {
                    return null;
                }
                result.add(blockCountRange.getLower());
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any exception, including a missing field or a failure while reading the
            // capabilities, is logged and gives null.
            Log.e(TAG, "getVideoCapabilities failed", e);
            return null;
        }

        return result;
    }

    /**
     * 利用可能なリソース領域範囲を返す
     *
     * @param videoCapabilities VideoCapabilities
     * @return 範囲
     */
    public static Range<Integer> getVideoBlockCountRange(android.media.MediaCodecInfo.VideoCapabilities videoCapabilities) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        if (videoCapabilities == null) {
            return null;
        }

        try {
            // The private platform field mBlockCountRange is read through reflection. Any value
            // that is not a Range, or any exception, gives null.
            Field blockCountRange = android.media.MediaCodecInfo.VideoCapabilities.class.getDeclaredField("mBlockCountRange");
            blockCountRange.setAccessible(true);
            Object range = blockCountRange.get(videoCapabilities);
            if (range != null && range instanceof Range) {
                return (Range<Integer>) range;
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideoBlockCountRange failed", e);
            return null;
        }

        return null;
    }

    /**
     * サポートしている動画サイズのログ出力用 (処理なし)
     *
     * @param point 動画のサイズ
     */
    public static void logSupportVideoSize(android.graphics.Point point) {
    }

    /**
     * AppバージョンNameの取得.
     *
     * @param context アクティビティ
     * @return appのversionName
     */
    public static String getAppVersionName(Context context) {
        // A null context gives "", and so does a NameNotFoundException.
        if (context == null) {
            return "";
        }

        String versionName = "";

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo =packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionName;
    }

    /**
     * アプリの モード を取得する.
     *
     * @param context アクティビティ
     * @return UI_MODE_TYPE_*
     */
    public static int getUiMode(Context context) {
        if (context == null) {
            return Configuration.UI_MODE_TYPE_UNDEFINED;
        }

        // The current mode type comes from the UiModeManager system service. A null context gives
        // UI_MODE_TYPE_UNDEFINED instead.
        UiModeManager mode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        return mode.getCurrentModeType();
    }

    /**
     * AndroidTvかどうかを判定する.
     *
     * @param context アクティビティ
     * @return AndroidTvならば true
     */
    public static boolean isAndroidTv(Context context) {
        // The result is true only for the television mode type, so a null context, which reports
        // undefined, gives false.
        if (getUiMode(context) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        return false;
    }

    /**
     * 1ピクセルあたりのcmを返す.
     * @param activity アクティビティ
     * @return 1ピクセルあたりのcm
     */
    public static double getCentimeterK(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // There are 2.54 cm in an inch, so dividing by the horizontal dpi gives centimetres per
        // pixel. Example: an xdpi of 254 gives 0.01 cm.
        return 2.54/metrics.xdpi;
    }

    /**
     * ドット毎インチを取得する
     * @param activity アクティビティ
     * @return ドット毎インチ
     */
    public static float getDpi(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only the horizontal density xdpi is returned; the vertical ydpi can differ.
        return metrics.xdpi;
    }
}
