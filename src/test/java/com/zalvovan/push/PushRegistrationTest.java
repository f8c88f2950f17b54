/*
 * Checks that after sign-in the push server holds this device's record. registered() installs Play
 * services, signs in, waits for a registration ID and polls getPushInfo until the record's userKey
 * is the player. The token is then fetched again from InstanceID with the app's google_app_id as
 * sender, and it must match PushImpl's copy, the copy stored by PushDataManager and the record's
 * pushRegistrationID.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.zalvovan.Session;
import com.zalvovan.push.impl.PushDataManager;
import com.zalvovan.push.impl.PushImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** createSession gets a GCM token through Play services; sign-in registers the device with pushUrl. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Test
    public void signInRegistersTheDeviceWithItsToken() throws Exception {
        JSONObject device = PushTestSupport.registered();

        Context context = PushTestSupport.app();
        String senderId = context.getString(context.getResources().getIdentifier("google_app_id", "string", context.getPackageName()));
        // Asking InstanceID again for the same sender and scope is expected to give the same token
        // the SDK received at session start.
        String token = InstanceID.getInstance(context).getToken(senderId, "GCM", null);
        assertEquals(token, PushImpl.getInstance().getRegistrationId());
        assertEquals(token, new PushDataManager(context).loadRegistrationId());
        assertEquals(token, device.getString("pushRegistrationID"));
        assertEquals(Session.getInstance().getPlayerID(), device.getString("userKey"));
        // "U" and the allow flag are what the sign-in registration sent, as recorded by the push
        // server.
        assertEquals("U", device.getString("operateType"));
        assertEquals(1000110, device.getInt("pushAllowFlag"));
    }
}
