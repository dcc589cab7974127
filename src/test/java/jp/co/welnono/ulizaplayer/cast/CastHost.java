/*
 * A JUnit rule that, before each test, stubs the chain the app walks to reach a cast device. The
 * shared CastContext gives the SessionManager, whose current CastSession is connected and gives
 * the RemoteMediaClient. The four mocks are public so tests can verify calls on them and fire the
 * listeners the app registered, which sessionListeners and stateListeners recover from the
 * recorded calls. Mockito's static stubs apply only on the thread that created them and stay
 * active until after closes them.
 */
package jp.co.welnono.ulizaplayer.cast;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.rules.ExternalResource;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.util.List;

import jp.co.welnono.ulizaplayer.Env;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * The hosts that Robolectric lacks for Cast: Play services that report themselves available and
 * a Cast framework (CastContext.getSharedInstance) with a device whose session is connected
 * (mocks). Also sets CastFeatureEnabled where RemoteEnv reads it, and releases CastManager after.
 */
public class CastHost extends ExternalResource {
    public final CastContext castContext = mock(CastContext.class);
    public final SessionManager sessionManager = mock(SessionManager.class);
    public final CastSession session = mock(CastSession.class);
    public final RemoteMediaClient client = mock(RemoteMediaClient.class);
    /**
     * Held so after can close them; while a static mock of a class is still open on a thread,
     * another mockStatic of that class there fails.
     */
    private MockedStatic<CastContext> mCastStatic;
    private MockedStatic<GoogleApiAvailability> mPlayStatic;

    @Override
    protected void before() throws Exception {
        Env.set(RemoteEnv.KEY_CAST_FEATURE_ENABLED, true);
        GoogleApiAvailability play = mock(GoogleApiAvailability.class);
        // SUCCESS is the connection result that counts Play services as usable; any Context
        // argument matches.
        when(play.isGooglePlayServicesAvailable(any(Context.class))).thenReturn(ConnectionResult.SUCCESS);
        mPlayStatic = Mockito.mockStatic(GoogleApiAvailability.class);
        mPlayStatic.when(GoogleApiAvailability::getInstance).thenReturn(play);
        mCastStatic = Mockito.mockStatic(CastContext.class);
        mCastStatic.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(castContext);
        when(castContext.getSessionManager()).thenReturn(sessionManager);
        // The state reported up front; tests still fire onCastStateChanged by hand to drive
        // changes.
        when(castContext.getCastState()).thenReturn(CastState.CONNECTED);
        // Without this stub the mock would return null for the merged selector.
        when(castContext.getMergedSelector()).thenReturn(MediaRouteSelector.EMPTY);
        when(sessionManager.getCurrentCastSession()).thenReturn(session);
        when(session.isConnected()).thenReturn(true);
        when(session.getRemoteMediaClient()).thenReturn(client);
    }

    @Override
    protected void after() {
        // The singleton is released first, while the static mocks are still open, and only then
        // are those mocks closed.
        CastManager.getInstance().release();
        mCastStatic.close();
        mPlayStatic.close();
    }

    /** The session listeners that the app added, in order. */
    @SuppressWarnings("unchecked")
    public List<SessionManagerListener<CastSession>> sessionListeners() {
        // forClass takes the raw class, hence the unchecked cast; every call is captured, so a
        // listener added twice appears twice.
        ArgumentCaptor<SessionManagerListener<CastSession>> captor =
                ArgumentCaptor.forClass(SessionManagerListener.class);
        // atLeastOnce makes this fail when the app has added no session listener yet, and only
        // listeners added for CastSession match.
        Mockito.verify(sessionManager, Mockito.atLeastOnce())
                .addSessionManagerListener(captor.capture(), Mockito.eq(CastSession.class));
        return captor.getAllValues();
    }

    /** The cast state listeners that the app added, in order. */
    public List<CastStateListener> stateListeners() {
        ArgumentCaptor<CastStateListener> captor = ArgumentCaptor.forClass(CastStateListener.class);
        // Fails the same way when no cast state listener has been added.
        Mockito.verify(castContext, Mockito.atLeastOnce()).addCastStateListener(captor.capture());
        return captor.getAllValues();
    }
}
