/*
 * Sets the player's allow settings and each world's allow settings on the push server, then reads
 * them back through the Java API and the Unity bridge. registered() must finish first so the
 * device record exists. Entering a world registers it, and its flag appears in PushDataManager.
 * The world calls go through the bridge as JSON and come back as Unity messages matched by handler
 * number.
 */
package com.zalvovan.push;

import static com.zalvovan.Push.AllowPushNotification.NONE;
import static com.zalvovan.Push.AllowPushNotification.OFF;
import static com.zalvovan.Push.AllowPushNotification.ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Push;
import com.zalvovan.Session;
import com.zalvovan.push.impl.PushDataManager;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGPushUnity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's and the worlds' allow settings, on the push server and back. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    @Test
    public void settingsAreSetAndReadBack() throws Exception {
        PushTestSupport.registered();
        String playerId = Session.getInstance().getPlayerID();

        assertTrue(PushTestSupport.awaitResult(done -> Push.setAllowPushNotification(ON, OFF, ON, done::accept)).isSuccess());
        // ON, OFF, ON is saved locally as 1000101 once the server accepts it.
        assertEquals(1000101, new PushDataManager(PushTestSupport.app()).loadPushAllowFlag(playerId));
        // NONE keeps what the server has.
        assertTrue(PushTestSupport.awaitResult(done -> Push.setAllowPushNotification(NONE, ON, NONE, done::accept)).isSuccess());
        Object[] got = PushTestSupport.await(done -> Push.getAllowPushNotification(
                (result, notice, game, night) -> done.accept(new Object[]{result, notice, game, night})));
        // The notice ON is newly set, and NONE leaves the stored ON for game and night, so all
        // three read ON.
        assertEquals(Arrays.asList(ON, ON, ON), Arrays.asList(got[1], got[2], got[3]));

        // A world the player enters is registered (NMWorld) and gets its own settings.
        Session.getInstance().setWorld("w1");
        // Registration after setWorld is asynchronous, so the test polls until a flag for w1 is
        // stored.
        assertTrue(SdkTestSupport.waitUntil(() -> new PushDataManager(PushTestSupport.app()).isContainPushAllowFlag(playerId, "w1")));
        // The bridge's JSON: an entry missing a setting ends the list; the entries before it are sent.
        NMGPushUnity.nmg_push_setWorldsAllowPushNotification(
                "[{\"WorldID\":\"w1\",\"Notice\":2,\"Game\":0,\"NightNotice\":1},{\"WorldID\":\"w2\",\"Notice\":1}]", 11);
        assertEquals(0, PushTestSupport.unityAnswer(11).getJSONObject("result").getInt("code"));
        NMGPushUnity.nmg_push_getWorldsAllowPushNotification(12);
        JSONObject world = PushTestSupport.unityAnswer(12).getJSONArray("worldAllowPushNotificationList").getJSONObject(0);
        assertEquals("w1", world.getString("worldId"));
        // Game 0 comes back as 1, while Notice 2 and NightNotice 1 come back unchanged.
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(world.getInt("notice"), world.getInt("game"), world.getInt("nightNotice")));

        List<Push.WorldAllowPushNotification> worlds = PushTestSupport.await(done -> Push.getWorldsAllowPushNotification((result, list) -> done.accept(list)));
        assertEquals(1, worlds.size());
        // In the Java list, the bridge's notice value 2 reads as OFF, and only w1 is listed.
        assertEquals(OFF, worlds.get(0).getNotice());
    }
}
