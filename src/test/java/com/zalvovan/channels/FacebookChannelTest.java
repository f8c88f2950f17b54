/*
 * Runs the Facebook channel through the SDK in name order: a connects by passing the Facebook
 * login screen and checks the profile lookup, b connects again with that login still in place, c
 * calls a deprecated profile request, and d follows a deferred app link and waits for the SDK's
 * log request. State carries over between methods through the Session, so b depends on a's
 * binding.
 */
package com.zalvovan.channels;

import static com.zalvovan.channels.ChannelTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.internal.LocalFacebookAccount;
import com.zalvovan.Facebook;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.facebook.FacebookImpl;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.testing.StubHttp;
import com.zalvovan.unity.NMGSessionUnity;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Facebook: connect through the login screen and ids_for_business, profiles; the deferred app link's log. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacebookChannelTest {

    @Test
    public void a_connectLogsInBindsTheBusinessIdAndProfilesFindIt() throws Exception {
        assertTrue(SdkTestSupport.signIn().isSuccess());
        // Channel code 1 is Facebook here: the ID it reports below is the app-scoped Facebook ID.
        NMGSessionUnity.nmg_session_connectToChannel(1, 41);
        ChannelTestSupport.passScreen(FacebookActivity.class);

        assertEquals(0, ChannelTestSupport.unityAnswer(41).getJSONObject("result").getInt("code"));
        String facebookId = LocalFacebookAccount.appScopedId(FacebookSdk.getApplicationId());
        assertEquals(facebookId, NMGSessionUnity.nmg_session_getChannelId(1));

        AtomicReference<Map<String, String>> players = new AtomicReference<Map<String, String>>();
        // Of the two IDs asked for, only the bound one comes back, mapped to this player; the
        // other is left out of the map.
        Facebook.requestProfiles(Arrays.asList(facebookId, "100000000000009"), (result, map) -> players.set(map));
        assertEquals(Map.of(facebookId, Session.getInstance().getPlayerID()), await(players));
    }

    @Test
    public void b_secondConnectRefreshesTheTokenAndFindsTheBinding() {
        // Counts bind requests before the connect, since the log holds the whole run.
        int sets = count("/auth/channel/set");
        AtomicReference<Result> answer = new AtomicReference<Result>();
        Session.getInstance().connectToChannel("Facebook", (result, options) -> answer.set(result));
        assertEquals(0, await(answer).getCode());
        // No new bind request and no screen started: the second connect reuses the login and finds
        // the binding already on the server.
        assertEquals(sets, count("/auth/channel/set"));
        assertNull(shadowOf(ActivityManager.getInstance().getActivity()).peekNextStartedActivityForResult());
    }

    @Test
    public void c_deprecatedCallsAnswer196611() {
        AtomicReference<Result> answer = new AtomicReference<Result>();
        Facebook.requestMyProfile((result, profile) -> answer.set(result));
        // The deprecated profile call answers 196611 instead of a profile.
        assertEquals(196611, await(answer).getCode());
    }

    @Test
    public void d_theDeferredAppLinkIsLoggedWithItsAdNames() {
        // Registers the link as the deferred app link for this package before the SDK fetches it.
        AppLinkData.followLink(ActivityManager.getInstance().getApplicationContext().getPackageName(),
                Uri.parse("https://fb.example/destiny?campaignName=spring&adSetName=set2&adName=ad3"));
        FacebookImpl.getInstance().fetchDeferredAppLinkData();
        // Waits for a log carrying I_LogId 7777 and the campaign and ad names taken from the
        // link's query.
        assertTrue(SdkTestSupport.waitUntil(() -> {
            String logs = StubHttp.logs().toString();
            return logs.contains("\"I_LogId\":7777") && logs.contains("\"Campaign_Name\":\"spring\"") && logs.contains("\"AD_Name\":\"ad3\"");
        }));
    }

    /**
     * Matches " " before the path, so a line counts by the path after its method, e.g. "POST
     * /auth/channel/set".
     */
    private static int count(String path) {
        int n = 0;
        for (String line : SdkTestSupport.server().getRequestLog()) {
            n += line.contains(" " + path) ? 1 : 0;
        }
        return n;
    }
}
