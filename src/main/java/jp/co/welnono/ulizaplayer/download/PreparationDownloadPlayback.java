/*
 * Gets downloaded content ready to play and hands it to the player through an ACTION_VIEW intent
 * with a custom-scheme URI. It reads the stored "<videoId>.j" metadata to check expiry, playback
 * rates and panorama settings. It may ask whether to resume, and for 360° HLS it decrypts the
 * stream keys into private storage before launching. prepareDownloadPlayback saves the video id,
 * path and title in fields that startDownloadPlayback reads and then clears. Dialog clicks come
 * back through the AlertDialogFragment.Listener methods, so a resume dialog must be answered on
 * the same instance before another prepare call replaces the fields.
 */
package jp.co.welnono.ulizaplayer.download;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.LocalPlaybackInfoFile;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.PanoramaParam;
import jp.co.welnono.ulizaplayer.media.PlaybackRate;
import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

public class PreparationDownloadPlayback implements AlertDialogFragment.Listener{

    private static final String TAG = PreparationDownloadPlayback.class.getSimpleName();

    /**
     * An expiration time of -1 in the metadata means the content has no time limit.
     */
    public static final long INVALID_EXPIRATION_TIME = -1;
    public static final String EXPIRATION_DIALOG_TAG = "expiration";
    public static final String RESUME_DIALOG_TAG = "resume";

    /**
     * Subdirectory under the private save path where decrypted HLS keys for 360° playback are
     * written.
     */
    public static final String PRIVATE_DIRECTORY_HLS_KEY_FOR_360 = "/Uliza360Keys";

    /**
     * Set by prepareDownloadPlayback, read by startDownloadPlayback, and reset to "" once the
     * player has launched.
     */
    private String mVideoId;
    private String mFilePath;
    private String mTitle;

    /**
     * With Intent, the expiration dialog shows a different delete message and has no negative
     * button.
     */
    public enum RequestType {
        DownloadList,
        Intent,
    }

    /**
     * onExpiration receives the position and row id that went into the expiration dialog, once the
     * user presses its positive button.
     */
    public interface DialogCallback {
        AlertDialogFragment.Listener getAlertDialogFragmentLister();
        void onExpiration(int position, long id);
    }

    /**
     * Either the fragment or the activity may be null when showing dialogs. Launching playback and
     * saving keys use mActivity directly, though, so it must be non-null on those paths.
     */
    private Fragment mFragment = null;
    private Activity mActivity = null;
    private DialogCallback mCallback = null;

    public PreparationDownloadPlayback(Fragment fragment, Activity activity, DialogCallback callback) {

        mFragment = fragment;
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * videoId is the video id used for the metadata lookup. position and rowId only travel through
     * the expiration dialog back to DialogCallback.onExpiration.
     */
    public void prepareDownloadPlayback(RequestType requestType, String videoId, String path, String title, int position, long rowId) {

        Log.enter(TAG, "startDownloadPlayback");

        // The expiry check runs before anything else, so expired content shows the dialog and
        // never starts playing.
        if (isExpiredContents(videoId)) {

            showExpirationDialog(requestType, position, rowId);
            return;
        }

        mVideoId = videoId;
        mFilePath = path;
        mTitle = title;

        // The saved resume position is looked up by content path and the media type inferred from
        // that path. A value of 0 means there is nothing to resume.
        int lastPosition = LocalPlaybackInfoFile.getResumePositionFromContentFilePath(path, MediaType.judgeMediaContentTypeFromUri(path));

        // Resuming needs both a non-zero position and the remote setting enabled. A second remote
        // setting chooses between asking the user and resuming silently.
        if (lastPosition != 0 && RemoteEnv.enableLocalPlayResumePayback()) {

            if (RemoteEnv.isShowLocalPlayResumePlaybackDialog()) {

                showResumeDialog(lastPosition);
                return;
            } else {

                startDownloadPlayback(lastPosition);
                return;
            }
        }

        startDownloadPlayback();
    }

    private void startDownloadPlayback() {

        startDownloadPlayback(0);
    }

    private void startDownloadPlayback(int lastPosition) {

        // Metadata is read again here because the expiry check did not keep it.
        String privateSavePath = AppSettings.getPrivateSavePath();

        Meta meta = createMetadata(privateSavePath, mVideoId);

        List<Float> playbackList = getPlaybackRates(meta);

        PanoramaParam panorama = getPanoramaParam(meta);
        boolean is360Hls = is360playbackOfHls(mFilePath, panorama);

        // Keys are copied only for HLS content that has panorama metadata, and this happens before
        // the player starts.
        if (is360Hls) {

            saveKeyToPrivateStorage(mFilePath, mActivity);
        }

        Uri uri = createUri(mFilePath, mVideoId, mTitle, lastPosition, playbackList, panorama);
        Log.d(TAG, "url =" + uri);
        Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mActivity.startActivity(newIntent);

        // Once these are cleared, a later startDownloadPlayback without a new prepare call would
        // build the URI from empty values.
        mVideoId = "";
        mFilePath = "";
        mTitle = "";
    }

    private void showExpirationDialog(RequestType requestType, int position, long id) {

        if (mFragment == null && mActivity == null) {
            return;
        }

        // With no fragment, the activity must be a FragmentActivity for this cast to succeed.
        // Otherwise the fragment's child manager hosts the dialog.
        FragmentManager fm = mFragment == null ? ((FragmentActivity) mActivity).getSupportFragmentManager() : mFragment.getChildFragmentManager();
        String title = "";
        String message = mFragment == null ? mActivity.getString(R.string.movie_expiration_dialog_message) : mFragment.getString(R.string.movie_expiration_dialog_message);
        String message2 = mFragment == null ? mActivity.getString(R.string.movie_delete_dialog_message) : mFragment.getString(R.string.movie_delete_dialog_message);

        String positiveLabel = mFragment == null ? mActivity.getString(R.string.dialog_button_positive) : mFragment.getString(R.string.dialog_button_positive);
        String negativeLabel = mFragment == null ? mActivity.getString(R.string.dialog_button_negative) : mFragment.getString(R.string.dialog_button_negative);

        // For requests from an Intent, only a positive button is shown, because a null negative
        // label is passed.
        if (requestType == RequestType.Intent) {

            message2 = mFragment == null ? mActivity.getString(R.string.movie_delete_request_dialog_message) : mFragment.getString(R.string.movie_delete_request_dialog_message);
            negativeLabel = null;
        }

        // These values come back unchanged in onPositiveClick and are then forwarded to
        // DialogCallback.onExpiration.
        Bundle param = new Bundle();
        param.putInt("position", position);
        param.putLong("id", id);

        AlertDialogFragment.show(fm, EXPIRATION_DIALOG_TAG, title,  message + message2, positiveLabel,  negativeLabel, param);
    }

    private void showResumeDialog(int position) {

        if (mFragment == null && mActivity == null) {
            return;
        }

        FragmentManager fm = mFragment == null ? ((FragmentActivity) mActivity).getSupportFragmentManager() : mFragment.getChildFragmentManager();
        String title = "";
        String message = mFragment == null ? mActivity.getString(R.string.movie_resume_playback_dialog_message) : mFragment.getString(R.string.movie_resume_playback_dialog_message);

        String positiveLabel = mFragment == null ? mActivity.getString(R.string.movie_resume_playback_dialog_button_positive) : mFragment.getString(R.string.movie_resume_playback_dialog_button_positive);
        String negativeLabel = mFragment == null ? mActivity.getString(R.string.movie_resume_playback_dialog_button_negative) : mFragment.getString(R.string.movie_resume_playback_dialog_button_negative);

        Bundle param = new Bundle();
        // The position comes back under "resumePos" when the user accepts resuming.
        param.putInt("resumePos", position);

        AlertDialogFragment.show(fm, RESUME_DIALOG_TAG, title,  message, positiveLabel,  negativeLabel, param);
    }

    @Override
    public void onPositiveClick(String tag, Bundle param) {

        Log.enter(TAG, "onPositiveClick");

        if (tag == null) {
            return;
        }

        // On the expiration dialog, the positive button hands the row to the callback. On the
        // resume dialog, it starts playback at the saved position.
        switch (tag) {
            case EXPIRATION_DIALOG_TAG:
                int position = param.getInt("position");
                long id = param.getLong("id");
                mCallback.onExpiration(position, id);
                break;

            case RESUME_DIALOG_TAG:
                int lastPos = param.getInt("resumePos");
                startDownloadPlayback(lastPos);
                break;

            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(String tag, Bundle param) {

        Log.enter(TAG, "onNegativeClick");

        if (tag == null) {
            return;
        }

        // On the resume dialog, the negative button plays from the start. The expiration dialog
        // has no negative action.
        switch (tag) {
            case RESUME_DIALOG_TAG:
                startDownloadPlayback();
                break;

            default:
                break;
        }

    }

    @Override
    public void onCancel(String tag, Bundle param) {

        Log.enter(TAG, "onCancel");
    }

    /**
     * Swaps the scheme for the player's launch scheme and clears the authority, keeping the path.
     * wvstreamid is always appended, possibly empty. title is added only if non-empty, start only
     * if greater than 0, playbackrates only for a non-empty list, and panorama only if present. A
     * resume position of 0 therefore leaves out "start". The method returns null if assetPath is
     * empty, or if it neither starts with "/" nor contains "://".
     */
    private Uri createUri(String assetPath, String videoId, String title, int resumePosition, List<Float> rates, PanoramaParam panoramaParam) {

        //Assetは必須パラメータ
        if (TextUtils.isEmpty(assetPath)) {

            Log.e(TAG,"AssetPath is empty");
            return null;
        }

        //AssetはLocalPath or URL 以外だと終了
        if (!assetPath.startsWith("/") && assetPath.indexOf("://") == -1) {

            Log.e(TAG,"AssetPath is neither Local Path or URL");
            return null;
        }

        Uri.Builder builder = Uri.parse(assetPath).buildUpon();
        builder.scheme(AppSettings.getLaunchPlayerScheme());
        builder.authority("");

        //No Require
        String videoid = TextUtils.isEmpty(videoId) ? "" : videoId;

        builder.appendQueryParameter("wvstreamid", videoid);

        if (!TextUtils.isEmpty(title)) {

            builder.appendQueryParameter("title", title);
        }

        if (resumePosition > 0) {

            builder.appendQueryParameter("start", String.valueOf(resumePosition));
        }

        if (rates != null && !rates.isEmpty()) {

            String jsonRates = PlaybackRate.parseToJsonFormatFromPlaybackRates(rates);

            builder.appendQueryParameter("playbackrates", jsonRates);
        }

        if (panoramaParam != null) {

            builder.appendQueryParameter("panorama", parseToJsonFormatFromPanoramaParam(panoramaParam));
        }

        return builder.build();
    }

    /**
     * Builds the JSON by concatenation, quoting each value. For example, input type A and video
     * type B give {"inputType":"A","videoType":"B"}.
     */
    private String parseToJsonFormatFromPanoramaParam(PanoramaParam panoramaParam) {

        String inputType = "\"" + panoramaParam.getInputType() + "\"";
        String vedeoType = "\"" + panoramaParam.getVideoType() + "\"";

        return "{"
                + "\"inputType\":" + inputType
                + "," + "\"videoType\":" + vedeoType
                + "}";
    }

    /**
     * Rates from the metadata pass through validation. When there is no metadata or it has no
     * rates, the remote defaults are used.
     */
    private List<Float> getPlaybackRates(Meta meta) {

        List<Float> playbackRates;
        if (meta != null && meta.getPlaybackrate() != null) {

            playbackRates = PlaybackRate.validationCheckForPlaybackrates(meta.getPlaybackrate());
        } else {

            playbackRates = RemoteEnv.getPlaybackRates();
        }

        return playbackRates;
    }

    /**
     * Reads "<path>/<videoId>.j" as UTF-8 JSON. Returns null when either argument is empty, when
     * the file is absent, or when reading or parsing throws.
     */
    private Meta createMetadata(String path, String videoId) {

        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(videoId)) {

            return null;
        }

        String fullPath = path + "/" + videoId + ".j";

        File file = new File(fullPath);
        if (!file.exists()) {

            Log.d(TAG, "json is not exist");
            return null;
        }

        try {
            FileInputStream inputStream = new FileInputStream(file);

            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            Meta meta = Meta.fromJson(reader);
            reader.close();

            return meta;
        } catch (Exception e) {
            Log.e(TAG, "createMetadata Error. ERROR=" + e.getMessage());
            return null;
        }

    }

    /**
     * Content without readable metadata counts as not expired. Times are compared in seconds: an
     * expiration of 1000 with a current time of 1001 counts as expired, while equal values do not.
     */
    private boolean isExpiredContents(String video_id) {

        Meta meta = createMetadata(AppSettings.getPrivateSavePath(), video_id);

        if (meta == null) {

            return false;
        }

        long ExpirationDate = meta.getExpirationTime();

        long unixNowTime = System.currentTimeMillis() / 1000;

        Log.d(TAG, "ExpirationDate =" + ExpirationDate + " unixNowTime =" + unixNowTime);

        if (ExpirationDate == INVALID_EXPIRATION_TIME) {

            //期限なし
            return false;
        }

        if (ExpirationDate < unixNowTime) {

            return true;
        }

        return false;
    }

    private PanoramaParam getPanoramaParam(Meta meta) {

        PanoramaParam panoramaParam;
        if (meta != null && meta.getPanoramaParam() != null) {

            panoramaParam = meta.getPanoramaParam();
        } else {

            panoramaParam = null;
        }

        return panoramaParam;
    }

    /**
     * True only for a non-empty path that Util.isHls accepts, when panorama metadata exists.
     */
    private boolean is360playbackOfHls(String filePath, PanoramaParam panorama) {

        if (TextUtils.isEmpty(filePath)) {

            return false;
        }

        return panorama != null && Util.isHls(filePath);
    }

    /**
     * Parses the local playlist and adds a key path whenever a segment's key URI differs from the
     * previous segment's. Each key is resolved to a file of the same name in the playlist's
     * folder. For example, key URIs k1, k1, k2 give [folder/k1, folder/k2], and k1, k2, k1 gives
     * k1 twice. A null segment ends the scan, and an IOException returns null.
     */
    private List<String> getExternalKeyUrls(String filePath) {

        List<String > list = new ArrayList<>();

        HlsPlaylistParser parser = new HlsPlaylistParser();
        File file = new File(filePath);
        File folder = file.getParentFile();

        HlsMediaPlaylist mediaPlaylist;
        try {
            mediaPlaylist = (HlsMediaPlaylist) parser.parse(Uri.parse(filePath), new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }

        String preKeyStr = "";
        for (HlsMediaPlaylist.Segment segment : mediaPlaylist.segments) {
            if (segment == null) {
                break;
            }

            if (segment.fullSegmentEncryptionKeyUri == null) {
                continue;
            }

            if (!preKeyStr.equals(segment.fullSegmentEncryptionKeyUri)) {
                preKeyStr = segment.fullSegmentEncryptionKeyUri;
                String keyName = Uri.parse(segment.fullSegmentEncryptionKeyUri).getLastPathSegment();
                list.add(new File(folder, keyName).getPath());
            }
        }

        return list;
    }

    /**
     * The key-encryption key and IV are Base64 strings read from the default shared preferences.
     * Each listed key file is AES-decrypted with them and written to private storage. The first
     * key that fails to load or decrypt stops the loop, but keys already written stay in place.
     */
    private void saveKeyToPrivateStorage(String filePath, Activity activity) {

        Log.enter(TAG, "saveKeyToPrivateStorage", "");

        if (filePath == null || filePath.isEmpty()) {

            return;
        }

        List<String> keyUris = getExternalKeyUrls(filePath);

        if (keyUris == null || keyUris.isEmpty()) {

            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String encKeyStr = pref.getString(activity.getString(R.string.pref_key_hls_Key_Encryption_Key), null);
        byte[] keyEncryptionKey = Base64.decode(encKeyStr, Base64.DEFAULT);

        String IvStr = pref.getString(activity.getString(R.string.pref_key_hls_Key_Encryption_IV), null);
        byte[] encryptionIv = Base64.decode(IvStr, Base64.DEFAULT);

        for (String keyUri : keyUris) {
            byte[] encryptedKeyData = loadExternalKeyData(keyUri);
            if (encryptedKeyData == null) {
                Log.d(TAG, "Encrypted Key load Error ");
                return;
            }

            byte[] decryptedKeyData = EncryptionUtil.decryptAES(keyEncryptionKey, encryptionIv, encryptedKeyData);
            if (decryptedKeyData == null) {
                Log.d(TAG, "Encryption Key Error ");
                return;
            }

            saveToPrivateStorage(decryptedKeyData, keyUri);
        }
    }

    /**
     * Reads the whole file, using a buffer the size of the file. Returns null for a missing file,
     * a directory, a zero-length file or any read error.
     */
    private byte[] loadExternalKeyData(String fullPath) {

        File file = new File(fullPath);

        if(!file.exists() || file.isDirectory()){
            Log.d(TAG,"key file is not available");
            return null;
        }
        byte[] bytes = null;
        int playlistFileSizeInt = (int) file.length();
        if(playlistFileSizeInt == 0){
            Log.e(TAG,"playlistFileSizeInt:"+playlistFileSizeInt);
            return null;
        }

        bytes = new byte[playlistFileSizeInt];
        ByteArrayOutputStream byteOut =  new ByteArrayOutputStream();
        int len = 0;

        // ストリーム作成
        try (InputStream inputStream = new FileInputStream(file)) {
            while((len = inputStream.read(bytes)) != -1 ){
                byteOut.write(bytes,0,len);
            }
            bytes = byteOut.toByteArray();
        } catch (Exception e) {
            Log.d(TAG,"key file is not available");
            return  null;
        }
        return bytes;
    }

    /**
     * Overwrites any existing file, because append is false. Returns true only when the write and
     * flush succeed.
     */
    private boolean saveToPrivateStorage(byte[] key, String keyUri) {

        Log.enter(TAG, "saveToPrivateStorage", "");

        boolean result = false;

        if (key == null) {

            return result;
        }

        String path = createKeySavePath(keyUri);

        File file = new File(path);
        Log.d(TAG, "path : " + file.getPath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            fos.write(key, 0, key.length);
            fos.flush();
            Log.d(TAG, "saveKeyDataToLocal: save key to private storage properly");
            result = true;
        } catch (IOException e) {
            Log.d(TAG, "saveKeyDataToLocal: failed to save key to private storage", e);
        } finally {
            if (fos != null) {

                try {

                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Builds "<private save path>/Uliza360Keys/<key file name>", creating the directory first if
     * needed.
     */
    private String createKeySavePath(String keyUri) {

        String keyName = Uri.parse(keyUri).getLastPathSegment();
        String privateSavePath = AppSettings.getPrivateSavePath();

        File dir = new File(privateSavePath + PRIVATE_DIRECTORY_HLS_KEY_FOR_360);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getPath() + File.separator + keyName;
    }
}
