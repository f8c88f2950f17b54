package com.dalrirex.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalvovan.testing.SdkTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** "" with the error code on failure, one request in flight, a token kept for 30 seconds. */
@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityRulesTest {
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void failureInFlightAndCacheRules() {
        Activity activity = SdkTestSupport.launch();
        // No Play services on the device: the request fails, "" comes back and the code is logged.
        assertEquals("", PlayIntegrityBridge.getToken(activity));
        SdkTestSupport.idle();
        assertEquals(1, logged("[Integrity] FAIL errorCode=-6"));
        assertEquals("", PlayIntegrityBridge.getToken(activity));
        assertEquals(2, logged("request started"));

        PlayIntegrityBridge.prefetch(activity);
        assertEquals(1, logged("already in flight"));
        assertEquals(2, logged("request started"));

        PlayIntegrityBridgeTest.installPlayServices();
        SdkTestSupport.idle();
        PlayIntegrityBridge.prefetch(activity);
        assertEquals(3, logged("request started"));
        SdkTestSupport.idle();
        String first = PlayIntegrityBridge.getToken(activity);
        assertTrue(first.length() > 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(first, PlayIntegrityBridge.getToken(activity));
        assertEquals(3, logged("request started"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PlayIntegrityBridge.prefetch(activity);
        assertEquals(4, logged("request started"));
        SdkTestSupport.idle();
        assertNotEquals(first, PlayIntegrityBridge.getToken(activity));
    }
}
