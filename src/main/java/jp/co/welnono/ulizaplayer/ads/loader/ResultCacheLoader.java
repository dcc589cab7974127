/*
 * The cached value lives in mResult from deliverResult until onReset. A start redelivers it first,
 * then loads again only if nothing is cached or the content changed.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result: a restart delivers it again instead of loading
 * anew, unless the content changed.
 */
public abstract class ResultCacheLoader<D> extends AsyncTaskLoader<D> {

    private D mResult;

    public ResultCacheLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        // A result that arrives after reset is dropped and not cached.
        if (isReset()) {
            return;
        }
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        // A null result counts as nothing cached, so a load that returns null runs again on every
        // start.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
