/*
 * STAND-IN: Games.Videos of the local Play services. Capture is supported from Android 5.0; the
 * capabilities come from the device (front camera, microphone, mounted external storage for file
 * mode; stream mode needs a connected network to be available). There is no Play Games app here to
 * draw the overlay, so the overlay counts as shown once its intent is handed out: the registered
 * listener is told CAPTURE_OVERLAY_STATE_SHOWN (1) on the main thread. A capture is started with the
 * overlay's own buttons, drawn by that app, so none ever runs here. Not connected:
 * IllegalStateException; account signed out: STATUS_CLIENT_RECONNECT_REQUIRED and no answer.
 */
package com.google.android.gms.games.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.games.video.CaptureCapabilities;
import com.google.android.gms.games.video.Videos;

public final class LocalVideos implements Videos {
    private static final int CAPTURE_MODE_STREAM = 1;
    private static final int CAPTURE_OVERLAY_STATE_SHOWN = 1;

    private volatile CaptureOverlayStateListener listener;
    private volatile boolean overlayVisible;
    /**
     * Fixed at false, so getCaptureState and isCaptureAvailable never see a capture in progress,
     * unlike Play Games during a running capture.
     */
    private final boolean capturing = false;

    @Override
    public PendingResult<CaptureCapabilitiesResult> getCaptureCapabilities(GoogleApiClient client) {
        final Status status = status(client);
        final CaptureCapabilities capabilities = status.isSuccess() ? capabilities(LocalGames.checkConnected(client).getContext()) : null;
        return new LocalPendingResult<CaptureCapabilitiesResult>(new CaptureCapabilitiesResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public CaptureCapabilities getCapabilities() {
                return capabilities;
            }
        });
    }

    @Override
    public PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client) {
        final Status status = status(client);
        final CaptureState state = status.isSuccess() ? new CaptureState(overlayVisible, capturing) : null;
        return new LocalPendingResult<CaptureStateResult>(new CaptureStateResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public CaptureState getCaptureState() {
                return state;
            }
        });
    }

    @Override
    public PendingResult<CaptureAvailableResult> isCaptureAvailable(GoogleApiClient client, int mode) {
        final Status status = status(client);
        boolean available = false;
        if (status.isSuccess() && isCaptureSupported(client) && !capturing) {
            Context context = LocalGames.checkConnected(client).getContext();
            available = capabilities(context).supportsCaptureMode(mode) && (mode != CAPTURE_MODE_STREAM || networkConnected(context));
        }
        final boolean answer = available;
        return new LocalPendingResult<CaptureAvailableResult>(new CaptureAvailableResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public boolean isAvailable() {
                return answer;
            }
        });
    }

    @Override
    public boolean isCaptureSupported(GoogleApiClient client) {
        LocalGames.checkConnected(client);
        return Build.VERSION.SDK_INT >= 21;
    }

    @Override
    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        Intent intent = LocalGames.screen(client, "com.google.android.gms.games.SHOW_VIDEO_OVERLAY");
        // Nothing here sets overlayVisible back to false or tells the listener of a dismissal, so
        // once an intent is handed out the overlay counts as shown for good on this instance.
        overlayVisible = true;
        final CaptureOverlayStateListener told = listener;
        if (told != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    told.onCaptureOverlayStateChanged(CAPTURE_OVERLAY_STATE_SHOWN);
                }
            });
        }
        return intent;
    }

    @Override
    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        LocalGames.checkConnected(client);
        this.listener = listener;
    }

    @Override
    public void unregisterCaptureOverlayStateChangedListener(GoogleApiClient client) {
        LocalGames.checkConnected(client);
        this.listener = null;
    }

    private static Status status(GoogleApiClient client) {
        return LocalGames.player(client) != null ? Status.RESULT_SUCCESS : LocalGames.RECONNECT_REQUIRED;
    }

    private static CaptureCapabilities capabilities(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean storage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return new CaptureCapabilities(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT),
                pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE), storage, new boolean[] {storage, true});
    }

    private static boolean networkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
