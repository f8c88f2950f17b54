/*
 * Runs the integrity bridge against installed Play services. A prefetch starts the request, and
 * the test polls getToken until it is non-empty. The token is then decoded, and its verdict fields
 * are checked: the requesting package, the length of the nonce and the cloud project number.
 */
package com.dalrirex.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.zalvovan.testing.SdkTestSupport;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game asks the bridge for an integrity token. */
@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityBridgeTest {

    @Test
    public void theGameGetsATokenForItsPackageAndProject() throws Exception {
        Activity activity = SdkTestSupport.launch();
        SdkTestSupport.installPlayServices();
        PlayIntegrityBridge.ping();
        PlayIntegrityBridge.prefetch(activity);
        // getToken returns "" until a fetch has finished, so polling for a non-empty result waits
        // for the prefetched token.
        assertTrue(SdkTestSupport.waitUntil(() -> !PlayIntegrityBridge.getToken(activity).isEmpty()));

        String token = PlayIntegrityBridge.getToken(activity);
        // The token is URL-safe Base64 over UTF-8 JSON, so decoding it gives the verdict object
        // directly.
        JSONObject verdict = new JSONObject(new String(Base64.decode(token, Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("com.zalvovan.destiny", verdict.getJSONObject("requestDetails").getString("requestPackageName"));
        assertEquals(44, verdict.getJSONObject("requestDetails").getString("nonce").length());
        assertEquals(698192984672L, verdict.getLong("cloudProjectNumber"));
    }
}
