/*
 * STAND-IN: Google Play Games' video capture API (Games.Videos) with its result types, answered
 * by games.internal.LocalVideos from this device and the local signed-in account.
 */
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Videos {
    /** Told when the capture overlay's state changes (shown, capture started/stopped, dismissed). */
    interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    interface CaptureCapabilitiesResult extends Result {
        CaptureCapabilities getCapabilities();
    }

    interface CaptureStateResult extends Result {
        CaptureState getCaptureState();
    }

    interface CaptureAvailableResult extends Result {
        boolean isAvailable();
    }

    /** The capture overlay as it stands: shown or not, capturing or not. */
    final class CaptureState {
        private final boolean overlayVisible;
        private final boolean capturing;

        public CaptureState(boolean overlayVisible, boolean capturing) {
            this.overlayVisible = overlayVisible;
            this.capturing = capturing;
        }

        public boolean isOverlayVisible() {
            return overlayVisible;
        }

        public boolean isCapturing() {
            return capturing;
        }

        @Override
        public String toString() {
            return "CaptureState{overlayVisible=" + overlayVisible + ", capturing=" + capturing + "}";
        }
    }

    PendingResult<CaptureCapabilitiesResult> getCaptureCapabilities(GoogleApiClient client);

    PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client);

    PendingResult<CaptureAvailableResult> isCaptureAvailable(GoogleApiClient client, int captureMode);

    boolean isCaptureSupported(GoogleApiClient client);

    Intent getCaptureOverlayIntent(GoogleApiClient client);

    void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener);

    void unregisterCaptureOverlayStateChangedListener(GoogleApiClient client);
}
