/*
 * Follows one EveryZalvovan binding through its life, with the methods run in name order: a binds
 * alice through the web sign-in, b reads her profile and buddies, c checks that a later session
 * sign-in brings the channel back, and d disconnects it. The other members, bob and carol, are set
 * up with plain HTTP calls to the server the way another device would make them, so only alice
 * goes through the SDK.
 */
package com.zalvovan.channels;

import static com.zalvovan.channels.ChannelTestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Session;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGEveryZalvovanUnity;
import com.zalvovan.unity.NMGSessionUnity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** EveryZalvovan: the web sign-in, profile and buddies (AES), auto sign-in, channel ID, disconnect. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EveryZalvovanChannelTest {
    /**
     * alice's channel ID from a, compared again in b and c.
     */
    private static String aliceCn;

    @Test
    public void a_connectSignsInOnTheWebPage() throws Exception {
        assertTrue(SdkTestSupport.signIn().isSuccess());
        NMGSessionUnity.nmg_session_connectToChannel(0, 51);
        ChannelTestSupport.everyZalvovanLogin("alice", "pw-a");

        assertEquals(0, ChannelTestSupport.unityAnswer(51).getJSONObject("result").getInt("code"));
        aliceCn = NMGSessionUnity.nmg_session_getChannelId(0);
        // The channel ID comes back as digits only.
        assertTrue(aliceCn.matches("\\d+"));
        // Connecting also sends this access PUT, which the server's request log records.
        assertTrue(logged("PUT /ezprofile/v2-2/access/destiny"));
    }

    @Test
    public void b_myProfileAndBuddiesComeBackDecrypted() throws Exception {
        String base = SdkTestSupport.server().baseUrl();
        // bob and carol sign in on the web; only bob also signs into the game as BOBPLAYER and
        // binds his channel, so he is listed as playing and carol is not.
        ChannelTestSupport.Http bob = http("POST", base + "/ez/login", "userId=bob&password=pw-b&gameCode=destiny", null);
        http("POST", base + "/ez/login", "userId=carol&password=pw-c&gameCode=destiny", null);
        JSONObject bobSignIn = new JSONObject(http("POST", base + "/auth/signin",
                "deviceKey=BOBDEVICE&gameCode=destiny&playerId=BOBPLAYER", null).body);
        String bobPublicToken = ChannelTestSupport.cookie(bob, "PublicToken");
        // The bind request carries the gameToken from bob's game sign-in and the PublicToken
        // cookie from his web sign-in.
        http("POST", base + "/auth/channel/set", "channelCode=0&gameCode=destiny&playerId=BOBPLAYER&targetPlayerId=BOBPLAYER"
                + "&deviceKey=BOBDEVICE&gameToken=" + bobSignIn.getJSONObject("resultData").getString("gameToken")
                + "&channelAccessToken=" + bobPublicToken, null);

        NMGEveryZalvovanUnity.nmg_everyZalvovan_requestMyProfile(52);
        JSONObject profile = ChannelTestSupport.unityAnswer(52).getJSONObject("everyZalvovanProfile");
        assertEquals("alice", profile.getString("nickname"));
        // The profile carries the channel ID from a and the player ID this device holds.
        assertEquals(aliceCn, profile.getString("everyZalvovanId"));
        assertEquals(Session.getInstance().getPlayerID(), profile.getString("playerId"));

        NMGEveryZalvovanUnity.nmg_everyZalvovan_requestFriends(53);
        JSONObject friends = ChannelTestSupport.unityAnswer(53);
        JSONArray playing = friends.getJSONArray("appFriendProfileList");
        JSONArray notPlaying = friends.getJSONArray("nonAppFriendProfileList");
        assertEquals("bob BOBPLAYER", playing.getJSONObject(0).getString("nickname") + " " + playing.getJSONObject(0).getString("playerId"));
        assertEquals("carol", notPlaying.getJSONObject(0).getString("nickname"));
        // Together the two lists hold exactly two profiles, bob's and carol's.
        assertEquals(1, playing.length() + notPlaying.length() - 1);
    }

    @Test
    public void c_sessionSignInSignsTheChannelInWithThePersistentToken() throws Exception {
        // Registers handler 54 for the channel sign-in that follows a session sign-in.
        NMGSessionUnity.nmg_session_setChannelSignIn(54);
        assertTrue(SdkTestSupport.signIn().isSuccess());
        JSONObject answer = ChannelTestSupport.unityAnswer(54);
        assertEquals(0, answer.getInt("channelCode"));
        assertEquals(0, answer.getJSONObject("result").getInt("code"));
        // The channel signs in through POST /appsign without any web page, and keeps alice's ID.
        assertTrue(logged("POST /appsign"));
        assertEquals(aliceCn, NMGSessionUnity.nmg_session_getChannelId(0));
    }

    @Test
    public void d_disconnectForgetsTheChannel() throws Exception {
        NMGSessionUnity.nmg_session_disconnectFromChannel(0, 55);
        assertEquals(0, ChannelTestSupport.unityAnswer(55).getJSONObject("result").getInt("code"));
        // After the disconnect the bridge reports no channel ID.
        assertNull(NMGSessionUnity.nmg_session_getChannelId(0));
    }

    private static boolean logged(String request) {
        // The log covers every request the server has seen in the run, so a match may come from an
        // earlier method; startsWith compares the method and path prefix.
        List<String> log = SdkTestSupport.server().getRequestLog();
        return log.stream().anyMatch(line -> line.startsWith(request));
    }
}
