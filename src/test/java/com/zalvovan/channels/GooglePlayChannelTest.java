/*
 * Connects the GooglePlus channel through the Play services sign-in screen, and the later methods,
 * run in name order, use that sign-in. Methods a to c install Play services in their own
 * Robolectric world first; d does not, so it sees the failure answered when they are absent.
 */
package com.zalvovan.channels;

import static com.zalvovan.channels.ChannelTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.internal.LocalPlayServices;
import com.zalvovan.GooglePlus;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.testing.SdkTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Google Play Games: GoogleAuth's interactive then silent sign-in, the mapping. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GooglePlayChannelTest {

    @Test
    public void a_connectSignsInOnTheScreenMapsTheAccountAndBindsTheGamesId() {
        // Each method gets a new Robolectric world, so Play services must be installed again
        // wherever the test needs them.
        SdkTestSupport.installPlayServices();
        GooglePlus.setAddPlusScope(true);
        assertTrue(SdkTestSupport.signIn().isSuccess());
        AtomicReference<Result> answer = new AtomicReference<Result>();
        Session.getInstance().connectToChannel("GooglePlus", (result, options) -> answer.set(result));
        // The user passes the sign-in screen; the connect's answer arrives after it.
        ChannelTestSupport.passScreen(SignInHubActivity.class);

        assertEquals(0, await(answer).getCode());
        // The channel ID is the Play Games player ID, and the account was sent to
        // /auth/google/mapping.
        assertEquals(LocalPlayServices.PLAYER_ID, Session.getInstance().getChannelID("GooglePlus"));
        assertTrue(SdkTestSupport.server().getRequestLog().stream().anyMatch(line -> line.contains("/auth/google/mapping")));
        assertTrue(GooglePlus.getGoogleAPIClient().isConnected());
        assertNotNull(GooglePlus.getConnectionHint());
    }

    @Test
    public void b_profileAndAuthenticateAnswerFromTheSignedInAccount() {
        SdkTestSupport.installPlayServices();
        AtomicReference<GooglePlus.GooglePlusProfile> profile = new AtomicReference<GooglePlus.GooglePlusProfile>();
        GooglePlus.requestMyProfile((result, p) -> profile.set(p));
        assertEquals(LocalPlayServices.PLAYER_ID, await(profile).getGooglePlusID());
        // The profile ties the Games ID to this session's player.
        assertEquals(Session.getInstance().getPlayerID(), profile.get().getPlayerID());

        AtomicReference<Result> answer = new AtomicReference<Result>();
        GooglePlus.authenticate(answer::set);
        assertEquals(0, await(answer).getCode());
    }

    @Test
    public void c_signInAgainSignsTheChannelInSilently() {
        SdkTestSupport.installPlayServices();
        AtomicReference<String> signedIn = new AtomicReference<String>();
        // Records channel and code as one string, e.g. "GooglePlus 0".
        Session.getInstance().setChannelSignInListener((result, channel) -> signedIn.set(channel + " " + result.getCode()));
        // No screen is passed here: the GooglePlus sign-in that follows signIn happens without
        // one.
        assertTrue(SdkTestSupport.signIn().isSuccess());
        assertEquals("GooglePlus 0", await(signedIn));
    }

    @Test
    public void d_withoutPlayServicesTheProfileFailsWithItsStatus() {
        AtomicReference<Result> answer = new AtomicReference<Result>();
        // Play services are not installed in this method, and the profile answers code 1.
        GooglePlus.requestMyProfile((result, p) -> answer.set(result));
        assertEquals(1, await(answer).getCode());
    }
}
