package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What a device gives the player and Robolectric does not: decoders for H.264 and AAC (they copy
 * their input), window focus once the activity shows, and a valid surface for the SurfaceView.
 * Without the last two MoviePlayerFragment.preparePlayer3 retries every second, HEAD check first.
 */
public final class PlayerHost {
    private PlayerHost() {
    }

    public static void addDecoders() {
        // ExoPlayer keeps the decoders it found in a static cache that outlives a test
        MediaCodecUtil.clearDecoderInfoCache();
        addDecoder("host.decoder.avc", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        addDecoder("host.decoder.aac", MediaFormat.MIMETYPE_AUDIO_AAC,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0);
    }

    private static void addDecoder(String name, String mime, int profile, int level) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        boolean video = mime.startsWith("video/");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel})
                        .setColorFormats(video
                                ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64000, 64000, (in, out) -> out.put(in)));
    }

    /** A VIEW intent of the launch URI, as a browser or another app sends it. */
    public static Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * Starts MovieActivity from a launch URI (checking that the manifest routes it there), gives the
     * window focus and creates the video surface.
     */
    public static ActivityController<MovieActivity> launch(String uri) {
        Intent intent = viewIntent(uri);
        assertEquals(MovieActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        LAUNCHED.add(controller);
        return controller;
    }

    /**
     * Destroys the activities launched, so that their players stop: one left playing would go on into
     * the next test (its threads and beacons outlive the test's looper and server).
     */
    public static void closeAll() throws Exception {
        for (ActivityController<MovieActivity> controller : LAUNCHED) {
            controller.close();
        }
        LAUNCHED.clear();
        Host.idle(100);
    }

    private static final List<ActivityController<MovieActivity>> LAUNCHED = new ArrayList<>();
    private static final Set<SurfaceView> SURFACED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Waits for a SurfaceView of the player to be shown (after the Environment API; again after a new
     * intent) and creates its surface.
     */
    public static void createSurface(Activity activity) throws Exception {
        assertTrue(Host.idleUntil(() -> {
            SurfaceView v = activity.findViewById(R.id.surface_view);
            return v != null && !SURFACED.contains(v) && !shadowOf(v).getFakeSurfaceHolder().getCallbacks().isEmpty();
        }, 10000));
        SurfaceView view = activity.findViewById(R.id.surface_view);
        SURFACED.add(view);
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** launch() and createSurface(): the player starts. */
    public static MovieActivity play(String uri) throws Exception {
        MovieActivity activity = launch(uri).get();
        createSurface(activity);
        return activity;
    }

    /** Converts a stand-in URL (http://localhost:port/...) to the player's launch URI. */
    public static String launchUri(String url) {
        return url.replaceFirst("^http:", "ulizaplayer:");
    }
}
