/*
 * Calls the GPGSSupport capture queries before and after Play Games sign-in, then checks the
 * capture overlay listener. While registered, the listener sends one "OnCaptureStateChanged: "
 * message to Unity when the overlay state changes. After it is unregistered, showing the overlay
 * again sends nothing.
 */
package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.testing.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every GPGSSupport call and the overlay listener telling Unity. */
@RunWith(RobolectricTestRunner.class)
public class DestinyVideoCaptureTest {
    @Test
    public void captureCallsAnswerAndTheOverlayTellsUnity() {
        DestinyMainActivity activity = SdkTestSupport.launchWithSession();
        SdkTestSupport.signIn();
        // Before Google sign-in there is no connected client, so isAuthenticated is false.
        assertFalse(GPGSSupport.isAuthenticated());
        DestinyTests.signInToGoogle(activity, "CgkI_weekly");
        assertTrue(GPGSSupport.isAuthenticated());

        // The capabilities string is the status text of the query, and status code 0 marks
        // success.
        assertTrue(GPGSSupport.getCaptureCapabilities(), GPGSSupport.getCaptureCapabilities().startsWith("Status{statusCode=0"));
        assertTrue(GPGSSupport.getCaptureState().endsWith("CaptureState{overlayVisible=false, capturing=false}"));
        assertTrue(GPGSSupport.isCaptureSupported());
        assertTrue(GPGSSupport.isCaptureAvailableStreamMode());
        // Only the call is exercised; its answer is not asserted.
        GPGSSupport.isCaptureAvailableFileMode();
        assertFalse(GPGSSupport.isCaptureOverlayVisible());

        assertTrue(GPGSSupport.registerCaptureOverlayStateChangedListener());
        assertTrue(GPGSSupport.showCaptureOverlay(activity));
        // The overlay is started as a screen for result with the request code the library uses.
        assertEquals(161058818, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Showing the overlay changes its state, which the listener forwards once.
        assertTrue(SdkTestSupport.waitUntil(() -> DestinyTests.unityCount("OnCaptureStateChanged: ") == 1));
        assertTrue(GPGSSupport.isCaptureOverlayVisible());
        assertFalse(GPGSSupport.isCapturing());

        // After unregistering, the second show sends no message, so the count stays at 1.
        assertTrue(GPGSSupport.unregisterCaptureStateChangedListener());
        GPGSSupport.showCaptureOverlay(activity);
        SdkTestSupport.idle();
        assertEquals(1, DestinyTests.unityCount("OnCaptureStateChanged: "));
    }
}
