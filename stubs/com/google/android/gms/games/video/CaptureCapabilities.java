/*
 * STAND-IN: Google Play Games' video capture capabilities of the device.
 */
package com.google.android.gms.games.video;

/**
 * Camera, mic and storage flags are readable only through toString here; the public class has
 * getters for them and quality-level checks.
 */
public final class CaptureCapabilities {
    private final boolean cameraSupported;
    private final boolean micSupported;
    private final boolean writeStorageSupported;
    private final boolean[] captureModes;

    /** captureModes[mode]: whether the mode (0 file, 1 stream) is supported. */
    public CaptureCapabilities(boolean cameraSupported, boolean micSupported, boolean writeStorageSupported, boolean[] captureModes) {
        this.cameraSupported = cameraSupported;
        this.micSupported = micSupported;
        this.writeStorageSupported = writeStorageSupported;
        this.captureModes = captureModes.clone();
    }

    public boolean supportsCaptureMode(int captureMode) {
        return captureMode >= 0 && captureMode < captureModes.length && captureModes[captureMode];
    }

    @Override
    public String toString() {
        return "CaptureCapabilities{camera=" + cameraSupported + ", mic=" + micSupported + ", writeStorage=" + writeStorageSupported
                + ", fileMode=" + supportsCaptureMode(0) + ", streamMode=" + supportsCaptureMode(1) + "}";
    }
}
