package jp.co.welnono.ulizaplayer.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its owner weakly and hands each message on to it while the owner is alive.
 */
public abstract class WeakReferenceHandler<T> extends Handler {
    private final WeakReference<T> mReference;

    public WeakReferenceHandler(T reference) {
        super();
        mReference = new WeakReference<>(reference);
    }

    public WeakReferenceHandler(T reference, Looper looper) {
        super(looper);
        mReference = new WeakReference<>(reference);
    }

    @Override
    public void handleMessage(Message msg) {
        T reference = mReference.get();
        if (reference != null) {
            handleMessage(msg, reference);
        }
    }

    protected abstract void handleMessage(Message msg, T reference);
}
