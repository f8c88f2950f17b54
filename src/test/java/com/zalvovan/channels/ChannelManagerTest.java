/*
 * Drives EveryZalvovan channel connects through the Unity bridge and the Session API, with a
 * scripted web sign-in in place of the user, and checks the result codes and the connect options
 * offered after each sign-in. The methods run in name order and build on each other: b binds dave
 * to the first player and keeps its IDs in static fields, c creates a second player holding erin,
 * d loads the first player back through dave, and e has the server forget dave's ID. Each Unity
 * call uses its own handler number because answers are looked up as the latest message carrying
 * that number.
 */
package com.zalvovan.channels;

import static com.zalvovan.channels.ChannelTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGSessionUnity;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Connecting channels and ChannelManager's rules, with EveryZalvovan (whose web sign-in can bring
 * other members): the decision table after /channel/get, the connect options, the error answers.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelManagerTest {
    /**
     * Set in b and read in b, c and d; static so it outlives the test instance JUnit makes for
     * each method.
     */
    private static String firstPlayer;
    /**
     * dave's EveryZalvovan ID as bound in b; e asks the server to forget it.
     */
    private static String daveCn;

    @Before
    public void newHostActivity() {
        ChannelTestSupport.newHostActivity();
    }

    private static Result connect(String channel) {
        // connectToChannel answers through its callback; await blocks until the reference is set
        // and fails with "no answer" if the wait gives up.
        AtomicReference<Result> answer = new AtomicReference<Result>();
        Session.getInstance().connectToChannel(channel, (result, options) -> answer.set(result));
        return await(answer);
    }

    /** Connects EveryZalvovan as Unity does, signs in on the web page, returns the answer. */
    private static JSONObject connectAs(String member, int handler) throws Exception {
        // Channel code 0 is the one getChannelID("EveryZalvovan") reports for in these tests; the
        // connect starts the sign-in screen that everyZalvovanLogin then waits for.
        NMGSessionUnity.nmg_session_connectToChannel(0, handler);
        ChannelTestSupport.everyZalvovanLogin(member, "pw-" + member);
        return ChannelTestSupport.unityAnswer(handler);
    }

    /**
     * Passes the chosen option's fields back to the bridge; an option without a playerId sends
     * null, and a missing region is sent as optString's default. Only the answer's result code is
     * returned.
     */
    private static int select(JSONObject option, int handler) throws Exception {
        NMGSessionUnity.nmg_session_selectChannelConnectOption(option.getInt("type"), option.getInt("channelCode"),
                option.optString("playerId", null), option.getString("channelId"), option.optString("region"), handler);
        return ChannelTestSupport.unityAnswer(handler).getJSONObject("result").getInt("code");
    }

    /**
     * One string checks code and detail code together, e.g. "196609/-102001" in a.
     */
    private static String codes(Result result) {
        return result.getCode() + "/" + result.getDetailCode();
    }

    @Test
    public void a_connectWithoutSignInOrToAnUnknownChannelFails() {
        // There is no signIn here, only a launched session, so the EveryZalvovan connect fails;
        // "Twitter" is a channel name the manager refuses.
        SdkTestSupport.launchWithSession();
        assertEquals("196609/-102001", codes(connect("EveryZalvovan")));
        assertEquals("196611/-102100", codes(connect("Twitter")));
    }

    @Test
    public void b_aFreeIdIsBoundThenAnotherFreeIdOffersCancelOrCreate() throws Exception {
        SdkTestSupport.signIn();
        firstPlayer = Session.getInstance().getPlayerID();
        assertEquals(0, connectAs("dave", 61).getJSONObject("result").getInt("code"));
        daveCn = Session.getInstance().getChannelID("EveryZalvovan");
        // The disconnect answers to handler 0, which no test reads.
        NMGSessionUnity.nmg_session_disconnectFromChannel(0, 0);

        // This connect stays pending on its sign-in screen, so the Facebook connect below is
        // refused with 196614/-102104 while it waits.
        NMGSessionUnity.nmg_session_connectToChannel(0, 62);
        assertEquals("196614/-102104", codes(connect("Facebook")));
        ChannelTestSupport.everyZalvovanLogin("erin", "pw-erin");
        JSONObject answer = ChannelTestSupport.unityAnswer(62);
        // Signing in as erin answers 327683 instead of 0 and lists a type 0 option followed by a
        // type 3 option.
        assertEquals(327683, answer.getJSONObject("result").getInt("code"));
        JSONArray options = answer.getJSONArray("channelConnectOptionList");
        assertEquals(0, options.getJSONObject(0).getInt("type"));
        assertEquals(3, options.getJSONObject(1).getInt("type"));

        // Taking the type 0 option ends the connect with code 0 yet binds nothing and keeps the
        // same player.
        assertEquals(0, select(options.getJSONObject(0), 63));
        assertNull(Session.getInstance().getChannelID("EveryZalvovan"));
        assertEquals(firstPlayer, Session.getInstance().getPlayerID());
    }

    @Test
    public void c_createMakesANewPlayerHoldingTheId() throws Exception {
        JSONObject answer = connectAs("erin", 64);
        // The second option, type 3, creates a player: the player ID changes and the new player
        // holds the option's channelId for erin.
        assertEquals(0, select(answer.getJSONArray("channelConnectOptionList").getJSONObject(1), 65));
        assertNotEquals(firstPlayer, Session.getInstance().getPlayerID());
        assertEquals(answer.getJSONArray("channelConnectOptionList").getJSONObject(1).getString("channelId"),
                Session.getInstance().getChannelID("EveryZalvovan"));
    }

    @Test
    public void d_anIdHeldByAnotherPlayerOffersToLoadThatPlayer() throws Exception {
        // Drops erin from the new player first, so dave is offered to a player with no
        // EveryZalvovan binding.
        NMGSessionUnity.nmg_session_disconnectFromChannel(0, 0);
        JSONObject answer = connectAs("dave", 66);
        assertEquals(327682, answer.getJSONObject("result").getInt("code"));
        JSONObject load = answer.getJSONArray("channelConnectOptionList").getJSONObject(1);
        // Joins playerId and type so one check shows option 1 is type 2 and names the first
        // player.
        assertEquals(firstPlayer + " 2", load.getString("playerId") + " " + load.getInt("type"));
        AtomicReference<Result> signedIn = new AtomicReference<Result>();
        // The listener goes in before the selection, since the channel sign-in that follows
        // loading could otherwise finish before anything listens.
        Session.getInstance().setChannelSignInListener((result, channel) -> signedIn.set(result));
        assertEquals(0, select(load, 67));
        assertEquals(firstPlayer, Session.getInstance().getPlayerID());
        // The loaded player's EveryZalvovan signs in again by itself: the next test starts after it.
        assertEquals(0, await(signedIn).getCode());
    }

    @Test
    public void e_anIdTheServerLostTrackOfIsAnError() throws Exception {
        // The form names channel code 0 and dave's ID from b; the connect below, made without a
        // new web sign-in, then gets 65537/-102000.
        ChannelTestSupport.http("POST", SdkTestSupport.server().baseUrl() + "/admin/channel/forget",
                "channelCode=0&channelId=" + daveCn, null);
        assertEquals("65537/-102000", codes(connect("EveryZalvovan")));
    }
}
