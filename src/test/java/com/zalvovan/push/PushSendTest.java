/*
 * Sends in-game pushes to other players after sign-in, through both the Java API and the Unity
 * bridge. It then reads the recipient's inbox back from the test server's /push/v2/messages/ingame
 * endpoint. A random friend key keeps the inbox limited to this test's two messages, so their
 * count and order can be checked. It also checks that an empty recipient list fails with its own
 * detail code.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGPushUnity;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A push to other players goes to <pushUrl>/v2/messages/ingame. */
@RunWith(RobolectricTestRunner.class)
public class PushSendTest {
    @Test
    public void sendsInGameMessagesToPlayers() throws Exception {
        assertTrue(SdkTestSupport.signIn().isSuccess());
        String friend = "friend-" + UUID.randomUUID();

        // The second argument is the notificationID placed in the payload; the bridge call below
        // passes none.
        Result sent = PushTestSupport.awaitResult(done -> Push.sendPushNotification("Raid at 9", 5, Arrays.asList(friend, "other"), done::accept));
        assertTrue(sent.toString(), sent.isSuccess());
        NMGPushUnity.nmg_push_sendPushNotification("Boss down", "[\"" + friend + "\"]", 21);
        // The bridge answers through a Unity message tagged with handler number 21, and code 0
        // there means success.
        assertEquals(0, PushTestSupport.unityAnswer(21).getJSONObject("result").getInt("code"));

        JSONArray inbox = new JSONObject(PushTestSupport.get("/push/v2/messages/ingame?userKey=" + friend)).getJSONArray("messages");
        assertEquals(2, inbox.length());
        JSONObject first = inbox.getJSONObject(0);
        assertEquals("Raid at 9", first.getJSONObject("payload").getString("alert"));
        assertEquals(5, first.getJSONObject("payload").getInt("notificationID"));
        assertEquals(Session.getInstance().getPlayerID(), first.getString("userKey"));
        assertEquals("destiny", first.getString("serviceCode"));
        // Only the first message carries a notificationID, because the bridge send gave none.
        assertFalse(inbox.getJSONObject(1).getJSONObject("payload").has("notificationID"));

        Result empty = PushTestSupport.awaitResult(done -> Push.sendPushNotification("x", Collections.<String>emptyList(), done::accept));
        // An empty recipient list is refused with detail code -109101.
        assertEquals(-109101, empty.getDetailCode());
    }
}
