package com.dalrirex.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.testing.SdkTestSupport;

import java.lang.reflect.Field;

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

    /** Time passes: the last fetch started this long ago (the bridge reads the wall clock). */
    private static void fetchedSecondsAgo(int seconds) throws Exception {
        Field lastFetch = PlayIntegrityBridge.class.getDeclaredField("sLastFetchMs");
        lastFetch.setAccessible(true);
        lastFetch.setLong(null, System.currentTimeMillis() - seconds * 1000L);
    }

    @Test
    public void failureInFlightAndCacheRules() throws Exception {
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

        SdkTestSupport.installPlayServices();
        SdkTestSupport.idle();
        PlayIntegrityBridge.prefetch(activity);
        assertEquals(3, logged("request started"));
        SdkTestSupport.idle();
        String first = PlayIntegrityBridge.getToken(activity);
        assertTrue(first.length() > 0);

        fetchedSecondsAgo(29);
        assertEquals(first, PlayIntegrityBridge.getToken(activity));
        assertEquals(3, logged("request started"));

        fetchedSecondsAgo(31);
        PlayIntegrityBridge.prefetch(activity);
        assertEquals(4, logged("request started"));
        SdkTestSupport.idle();
        assertNotEquals(first, PlayIntegrityBridge.getToken(activity));
    }
}
