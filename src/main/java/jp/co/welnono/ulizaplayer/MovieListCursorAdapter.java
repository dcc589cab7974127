/*
 * Binds rows of a download cursor to list items showing a thumbnail, title, a status-dependent
 * description, progress or details text, and an expiry date. Column indexes are looked up by name
 * once per cursor in fetchCursorIndex and reused by every bindView call, so each cursor change
 * refreshes them before the base class rebinds. newView inflates a row and caches its child views
 * in a ViewHolder tag, which bindView then fills from the current cursor row. Thumbnails go
 * through a memory cache that is also handed to ThumbnailDecodeTask, and expiry dates come from a
 * per-content JSON file parsed into Meta.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MemoryBitmapCache;

public class MovieListCursorAdapter extends CursorAdapter {
    private final static String TAG = MovieListCursorAdapter.class.getSimpleName();

    /**
     * Column positions in the current cursor; getColumnIndex yields -1 for any column the cursor
     * lacks.
     */
    private int mIndexOfTitle;
    private int mIndexOfDescription;
    private int mIndexOfThumbnailFileName;
    private int mIndexOfSize;
    private int mIndexOfDlStatus;
    private int mIndexOfDuration;
    private int mIndexOfMovieByteTotal;
    private int mIndexOfMovieByteDownloaded;
    private int mIndexOfMovieFileTotal;
    private int mIndexOfMovieFileDownloaded;
    private int mIndexOfDurationUnit;
    private int mIndexOfContentId;
    /**
     * Expiration value from Meta that means no expiry date; rows carrying it hide the expiration
     * text.
     */
    private long INVALID_EXPIRATIONTIME = -1;

    private final String mTimeUnitMin;
    private final LayoutInflater mLayoutInflater;
    private final MemoryBitmapCache mThumbnailCache;
    private final Bitmap mLoadingBitmap;
    private final Bitmap mNothingBitmap;

    /**
     * Only this exact unit string makes the duration column read as seconds; any other unit, null
     * or empty, is read as minutes.
     */
    private String DURATION_UNIT_SECOND = "second";

    /**
     * When true, bindView shows each row's checkbox; when false the checkbox is GONE and takes no
     * space.
     */
    private boolean mClickable;

    public MovieListCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);

        mTimeUnitMin = context.getString(R.string.time_unit_minute);
        mLayoutInflater = LayoutInflater.from(context);

        Resources res = context.getResources();
        mLoadingBitmap = BitmapFactory.decodeResource(res, R.drawable.uliza_ic_thumbnail_loading);
        Log.d(TAG, "mLoadingBitmap: " + mLoadingBitmap.getWidth() + mLoadingBitmap.getHeight());
        mNothingBitmap = BitmapFactory.decodeResource(res, R.drawable.uliza_ic_thumbnail_nothing);
        Log.d(TAG, "mNothingBitmap: " + mNothingBitmap.getWidth() + mNothingBitmap.getHeight());


        // Cache size is a tenth of the maximum heap, capped at 10 MiB: with a 256 MiB heap, 25.6
        // MiB is capped to 10,485,760, so the int cast cannot overflow.
        final long heapSize = Runtime.getRuntime().maxMemory() / 10;
        final long maxHeapSize = 1024 * 1024 * 10;
        final long thumbnailCacheSize = (heapSize > maxHeapSize) ? maxHeapSize : heapSize;
        mThumbnailCache = new MemoryBitmapCache((int) thumbnailCacheSize);
        Log.d(TAG, "thumbnailCache size = " + thumbnailCacheSize);

        // Indexes must exist before the first bindView, which reads every column through them.
        fetchCursorIndex(cursor);
    }

    public void clearThumbnailCache() {
        Log.enter(TAG, "clearThumbnailCache","");
        mThumbnailCache.clear();
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.enter(TAG, "newView","");
        // Each new row gets its child views looked up once here and stored as the view tag, so
        // bindView avoids findViewById on recycled rows.
        View view = mLayoutInflater.inflate(R.layout.movie_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.check = (CheckBox) view.findViewById(android.R.id.checkbox);
        holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail_image);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.description = (TextView) view.findViewById(R.id.description);
        holder.dlProgress = (ProgressBar) view.findViewById(R.id.dl_progress);
        holder.details = (TextView) view.findViewById(R.id.details);
        holder.expiration = (TextView) view.findViewById(R.id.expiration);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.enter(TAG, "bindView","");
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Checkbox visibility is reset on every bind because recycled rows keep the state of their
        // previous item.
        holder.check.setVisibility(mClickable ? View.VISIBLE : View.GONE);

        final String thumbnailFileName = cursor.getString(mIndexOfThumbnailFileName);
        // A row with no thumbnail file name shows the nothing placeholder and starts no decode.
        if (TextUtils.isEmpty(thumbnailFileName)) {
            holder.thumbnail.setImageBitmap(mNothingBitmap);
        } else {
            // The full path is the cache key, so the same file name under a changed save path is a
            // cache miss.
            final String thumbnailpath = AppSettings.getSavePath() + "/" + thumbnailFileName;
            final Bitmap bitmap = mThumbnailCache.get(thumbnailpath);
            if (bitmap == null) {
                Log.d(TAG, "thumbnail async load = " + thumbnailFileName);
                // On a miss, the path, target ImageView, the loading bitmap's size, both
                // placeholder bitmaps and the shared cache are handed to ThumbnailDecodeTask.
                ThumbnailDecodeTask.createAndExecute(
                        context,
                        thumbnailpath,
                        holder.thumbnail,
                        mLoadingBitmap.getWidth(),
                        mLoadingBitmap.getHeight(),
                        mLoadingBitmap,
                        mNothingBitmap,
                        mThumbnailCache);
            } else {
                holder.thumbnail.setImageBitmap(bitmap);
            }
        }

        holder.title.setText(cursor.getString(mIndexOfTitle));

        // download status
        switch (cursor.getInt(mIndexOfDlStatus)) {
            // Status values other than 0 to 3 match no case, so a recycled row keeps the
            // visibility and text from its previous bind.
            case 0:
                holder.dlProgress.setVisibility(View.VISIBLE);
                holder.details.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the expiration line's space, so in-progress
                // rows keep their height.
                holder.expiration.setVisibility(View.INVISIBLE);
                holder.description.setText(context.getString(R.string.download_status_running));
                holder.dlProgress.setMax(100);
                holder.dlProgress.setProgress(0);
                holder.details.setText("0%");
                break;
            case 1:
                holder.dlProgress.setVisibility(View.VISIBLE);
                holder.details.setVisibility(View.VISIBLE);
                holder.expiration.setVisibility(View.INVISIBLE);
                holder.description.setText(context.getString(R.string.download_status_running));

                long movie_file_total = cursor.getLong(mIndexOfMovieFileTotal);
                long movie_byte_total = cursor.getLong(mIndexOfMovieByteTotal);
                double percent = 0;
                holder.dlProgress.setMax(100);
                // Progress is counted by files only when the byte total is 0, and by bytes only
                // when the file total is 0; with both totals set or both 0 the bar stays at 0.
                // Example: 3 of 12 files gives 25.0.
                if (movie_file_total > 0 && movie_byte_total == 0) {
                    double movieFileDownloaded = cursor.getLong(mIndexOfMovieFileDownloaded);
                    percent = (movieFileDownloaded / movie_file_total) * 100;
                } else if (movie_byte_total > 0 && movie_file_total == 0) {
                    double movieByteDownloaded = cursor.getLong(mIndexOfMovieByteDownloaded);
                    percent = (movieByteDownloaded / movie_byte_total) * 100;
                }

                // The cast truncates, so 99.9 shows as 99%.
                holder.dlProgress.setProgress((int)percent);
                holder.details.setText(String.format(Locale.US, "%d%%", (int)percent));

                break;
            case 2:
                // Failed rows hide progress, details and expiration entirely, leaving only title
                // and status text.
                holder.dlProgress.setVisibility(View.GONE);
                holder.details.setVisibility(View.GONE);
                holder.expiration.setVisibility(View.GONE);
                holder.description.setText(context.getString(R.string.download_status_failed));

                break;
            case 3:
                holder.dlProgress.setVisibility(View.GONE);
                holder.expiration.setVisibility(View.VISIBLE);
                holder.details.setVisibility(View.VISIBLE);

                holder.description.setText(cursor.getString(mIndexOfDescription));

                String durationUnit = cursor.getString(mIndexOfDurationUnit);
                long timeSec;

                // Example: duration 754 with unit "second" is 754 seconds, while 95 with any other
                // unit becomes 5700 seconds.
                if (durationUnit != null && !durationUnit.isEmpty() && durationUnit.equals(DURATION_UNIT_SECOND)){
                    timeSec = cursor.getLong(mIndexOfDuration);
                    Log.d(TAG, "durationUnit : " + durationUnit );
                } else {
                    timeSec = cursor.getLong(mIndexOfDuration) * 60;
                }
                Log.d(TAG, "timeSec :" + timeSec );

                String movieTotalMb;

                movie_byte_total = cursor.getLong(mIndexOfMovieByteTotal);
                // Byte totals use decimal megabytes: 25,300,000 bytes becomes "25.3MB".
                if(movie_byte_total > 0){
                    movieTotalMb = String.format(Locale.US, "%.1fMB", (double) movie_byte_total /1000 /1000);
                } else {
                    long size = cursor.getLong(mIndexOfSize);
                    // Without a byte total, the size column is printed as-is with one decimal and
                    // an MB suffix, with no unit conversion.
                    movieTotalMb = String.format(Locale.US, "%.1fMB", (double) size);
                }

                holder.details.setText(String.format("%s%s %s%s",
                        context.getString(R.string.download_cell_duration)
                        , toDuration(timeSec)
                        , context.getString(R.string.download_cell_size)
                        , movieTotalMb));

                // The content's JSON file is read and parsed on each bind of a status-3 row; a
                // null result hides the expiration text.
                Meta meta = createMetadata(AppSettings.getPrivateSavePath(), cursor.getString(mIndexOfContentId));
                if(meta!= null && meta.getExpirationTime() != INVALID_EXPIRATIONTIME){
                    long expirationTime = meta.getExpirationTime();
                    Log.d(TAG, "expirationTime :" + meta.getExpirationTime() );


                    // Expiration is held in seconds and multiplied by 1000 for Date, which takes
                    // milliseconds.
                    String expirationTimeMb = DateFormat.format("yyyy/MM/dd kk:mm", new Date(expirationTime * 1000)).toString();

                    holder.expiration.setText(context.getString(R.string.download_cell_expirationTime).concat(expirationTimeMb));
                } else {
                    // INVISIBLE keeps the row layout the same whether or not a date is shown.
                    holder.expiration.setVisibility(View.INVISIBLE);

                }
                break;
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Log.enter(TAG, "changeCursor","");
        // Indexes are refreshed before the base class swaps in the cursor, because that swap
        // notifies the list and may trigger bindView against the new columns.
        fetchCursorIndex(cursor);
        super.changeCursor(cursor);

    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Log.enter(TAG, "swapCursor","");
        fetchCursorIndex(newCursor);
        return super.swapCursor(newCursor);
    }

    private void fetchCursorIndex(Cursor cursor) {
        // A null cursor leaves the previous indexes in place; nothing is bound while the adapter
        // has no cursor.
        if (cursor != null) {
            mIndexOfThumbnailFileName = cursor.getColumnIndex("thumbnail_file_name");
            mIndexOfTitle = cursor.getColumnIndex("title");
            mIndexOfDescription = cursor.getColumnIndex("description");
            mIndexOfDuration = cursor.getColumnIndex("duration");
            mIndexOfSize = cursor.getColumnIndex("size");
            mIndexOfDlStatus = cursor.getColumnIndex("download_status");
            mIndexOfMovieByteTotal = cursor.getColumnIndex("movie_byte_total");
            mIndexOfMovieByteDownloaded = cursor.getColumnIndex("movie_byte_downloaded");
            mIndexOfMovieFileTotal = cursor.getColumnIndex("movie_file_total");
            mIndexOfMovieFileDownloaded = cursor.getColumnIndex("movie_file_downloaded");
            mIndexOfDurationUnit = cursor.getColumnIndex("movie_duration_unit");
            mIndexOfContentId = cursor.getColumnIndex("videoid");
        }
    }

    /**
     * Formats seconds as m:ss pieces: 754 gives "12:34", 5700 gives "1:35:00", and 36000 gives
     * "10:00:00" with a two-digit hour.
     */
    private String toDuration(long timeSec){
        long ss = timeSec % 60;
        long mm = timeSec / 60 % 60;
        long hh = timeSec / 3600;

        //動画の長さ（sec）が１時間以上の場合
        if(hh > 0 && hh < 10){
            return String.format(Locale.US, "%d:%02d:%02d", hh, mm, ss);
            //動画の長さ（sec）が１０時間以上の場合
        }else if(hh >= 10){
            return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
        }else {
            return String.format(Locale.US, "%02d:%02d", mm, ss);
        }
    }

    /**
     * Child views of one row, created in newView and reused through the view tag on each bindView.
     */
    private class ViewHolder {
        CheckBox check;
        ImageView thumbnail;
        TextView title;
        TextView description;
        ProgressBar dlProgress;
        TextView details;
        TextView expiration;
    }

    private Meta createMetadata(String path, String contentId) {
        boolean available = true;

        // Metadata lives in a file named after the content id with a ".j" suffix under the given
        // directory.
        String jsonPath = path + "/" + contentId + ".j";
        File jsonFile = new File(jsonPath);

        if (!jsonFile.exists()) {
            available = false;
            Log.d(TAG, "json is not exist");
        }

        if (available) {
            Meta meta = null;
            try {
                final InputStream in = new FileInputStream(jsonFile);
                final InputStreamReader reader;
                reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                meta = Meta.fromJson(reader);
                reader.close();
                return meta;
            } catch (Exception e) {
                // Any read or parse failure is logged and falls through to return null, same as a
                // missing file.
                Log.e(TAG, "getPlaybackRates error");
            }
        }

        return null;
    }
}
