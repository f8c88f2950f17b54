/*
 * Drives the session through the Unity bridge calls (NMGSessionUnity, NMGCipherUnity) as a game
 * would, then checks what lands in SessionImpl, SessionDataManager and the /log records of the
 * test server. The helper signInThroughUnity creates the session only when none exists and signs
 * in only while no game token is held, so tests after the first reuse the same signed-in player.
 * Tests that need a new sign-in clear the token first. The helper logged polls StubHttp.logs for a
 * record of the current player. Because the session is a shared singleton, one test's token, world
 * or player ID carries into the next.
 */
package com.zalvovan.core;

import static org.junit.Assert.*;

import android.content.Context;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.testing.StubHttp;
import com.zalvovan.unity.NMGCipherUnity;
import com.zalvovan.unity.NMGSessionUnity;
import com.zalvovan.util.CryptoUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's calls from the Unity bridge, as the game makes them. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Every SessionDataManager read in these tests goes through this application context.
     */
    static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /** createSession and signIn through NMGSessionUnity (once per player); the sign-in message. */
    static String signInThroughUnity() {
        // A held token means a player is already signed in, so nothing is sent and null comes
        // back; callers that inspect the message clear the token first.
        if (SessionImpl.getInstance().getGameToken() != null) {
            return null;
        }
        // The activity is launched before createSession, and "GameObject" is the object name that
        // later prefixes the callback message, checked as "GameObject.Callback: ".
        if (Session.getInstance() == null) {
            SdkTestSupport.launch();
            assertTrue(NMGSessionUnity.nmg_session_createSession("GameObject"));
        }
        // The handler number grows with the count of Unity messages already seen, so each sign-in
        // gets its own number; with 3 earlier messages it is 103, and the filter below matches
        // only this call's answer.
        int handler = 100 + SdkTestSupport.unityMessages().size();
        NMGSessionUnity.nmg_session_signIn(handler);
        String[] message = new String[1];
        // The one-element array lets the lambda hand out the matching message; waitUntil repeats
        // the check and returns false if it never holds, which fails the assertion.
        assertTrue(SdkTestSupport.waitUntil(() -> (message[0] = SdkTestSupport.unityMessages().stream()
                .filter(m -> m.contains("\"handlerNum\":" + handler)).findFirst().orElse(null)) != null));
        return message[0];
    }

    /** Waits until the stand-in's /log holds a record of this player with the ids. */
    static boolean logged(int logId, int detailId) {
        // The player ID is read once, so only records of the current player count and logs of
        // earlier players from the shared server cannot satisfy the wait.
        String pid = Session.getInstance().getPlayerID();
        return SdkTestSupport.waitUntil(() -> {
            JSONArray logs = StubHttp.logs();
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.optJSONObject(i);
                if (log.optInt("I_LogId") == logId && log.optInt("I_LogDetailId") == detailId && pid.equals(log.optString("I_PID"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void signInStoresTokenKeysRegionAndJoinedCountry() throws Exception {
        // With the token cleared the helper takes the sign-in path instead of returning null, so
        // the message below is non-null.
        SessionImpl.getInstance().setGameToken(null);
        String message = signInThroughUnity();
        assertTrue(message, message.startsWith("GameObject.Callback: ") && message.contains("\"code\":0"));
        assertFalse(SessionImpl.getInstance().getGameToken().isEmpty());
        assertNotNull(Session.getInstance().getCipherData(CipherType.AES_128_CBC));
        assertEquals("KOR", SessionDataManager.getRegion(context()));
        // The stand-in server's geo answer: the country of the device's locale.
        assertEquals(Locale.getDefault().getCountry(), SessionDataManager.getJoinedCountryCode(context()));
        // The NMChannelUserID header now names every channel (by code), not "{}".
        JSONObject channelUserIds = new JSONObject(SessionImpl.getInstance().getChannelUserIDJsonString());
        // There is one entry per channel key known to ChannelManager.
        assertEquals(ChannelManager.getInstance().getChannelKeys().size(), channelUserIds.length());
        // Sign-in writes a log record with log id 1 and detail id 2.
        assertTrue(logged(1, 2));
    }

    @Test
    public void playerDataReachesTheBridges() {
        signInThroughUnity();
        Session session = Session.getInstance();
        assertEquals(SessionDataManager.getPlayerID(context()), NMGSessionUnity.nmg_session_getPlayerId());
        assertEquals(session.getGameToken(), NMGSessionUnity.nmg_session_getGameToken());
        assertEquals("KOR", NMGSessionUnity.nmg_session_getRegion());
        assertEquals(Locale.getDefault().getCountry(), NMGSessionUnity.nmg_session_getCountryCode());
        assertEquals(Locale.getDefault().getCountry(), NMGSessionUnity.nmg_session_getJoinedCountryCode());
        assertEquals("127.0.0.1", NMGSessionUnity.nmg_session_getIPAddress());
        // The auth server of the test reports no connected channels, so the bridge answers with an
        // empty JSON object.
        assertEquals("{}", NMGSessionUnity.nmg_session_getConnectedChannelsByAuthServer());
    }

    @Test
    public void worldsAreLowerCasedCappedStoredAndLogged() {
        signInThroughUnity();
        // The world name is stored lower-cased both in the session and in SessionDataManager.
        NMGSessionUnity.nmg_session_setWorld("World_01");
        assertEquals("world_01", NMGSessionUnity.nmg_session_getWorld());
        assertEquals("world_01", SessionDataManager.getWorld(context()));
        // An eleven-character name is refused, so the earlier world stays in place.
        Session.getInstance().setWorld("ElevenChars");
        assertEquals("world_01", Session.getInstance().getWorld());
        // Setting a world logs 1/20, and removing it logs 1/21.
        assertTrue(logged(1, 20));

        NMGSessionUnity.nmg_session_removeWorld();
        assertNull(Session.getInstance().getWorld());
        assertNull(SessionDataManager.getWorld(context()));
        assertTrue(logged(1, 21));
    }

    @Test
    public void resetSessionMakesANewPlayerOrTheFixedOne() throws Exception {
        signInThroughUnity();
        String before = Session.getInstance().getPlayerID();
        NMGSessionUnity.nmg_session_resetSession();
        String fresh = Session.getInstance().getPlayerID();
        // A new player ID is 32 upper-case hex digits and differs from the previous one.
        assertTrue(fresh.matches("[0-9A-F]{32}") && !fresh.equals(before));
        assertEquals(fresh, SessionDataManager.getPlayerID(context()));
        // The reset drops the game token, so the next test's helper signs in again.
        assertNull(Session.getInstance().getGameToken());

        String deviceId = SdkTestSupport.giveDeviceAnId();
        // The finally block turns the fixed-ID mode off again so later resets get random IDs.
        Configuration.setUseFixedPlayerID(true);
        try {
            Session.getInstance().resetSession();
            // The expected ID is the MD5 of deviceId + "_fixedPlayerID_destiny" in UTF-8.
            // BigInteger with signum 1 keeps it positive, and %032X pads it to 32 upper-case
            // digits, so a digest whose first byte is 0x0A still starts with "0A".
            byte[] md5 = MessageDigest.getInstance("MD5").digest((deviceId + "_fixedPlayerID_destiny").getBytes("UTF-8"));
            assertEquals(String.format("%032X", new BigInteger(1, md5)), Session.getInstance().getPlayerID());
        } finally {
            Configuration.setUseFixedPlayerID(false);
        }
    }

    @Test
    public void cipherRoundTripsOnTheSignInKeys() throws Exception {
        signInThroughUnity();
        Cipher rc4 = Session.getInstance().getCipherData(CipherType.RC4_40);
        String rc4Hex = rc4.encrypt("hello destiny");
        assertEquals("hello destiny", rc4.decrypt(rc4Hex));
        javax.crypto.Cipher arcfour = javax.crypto.Cipher.getInstance("ARCFOUR");
        // The RC4 key string's raw bytes are the JCE key, with no hex decoding, and the plain
        // ARCFOUR output in hex must equal the SDK's ciphertext.
        arcfour.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(rc4.getSecretKey().getBytes(), "ARCFOUR"));
        assertEquals(rc4Hex, CryptoUtil.bytes2Hex(arcfour.doFinal("hello destiny".getBytes())));

        Cipher aes = Session.getInstance().getCipherData(CipherType.AES_128_CBC);
        // Cipher type 1 on the bridge encrypts with the AES key here, and type 0 on the last line
        // decrypts RC4 text.
        String aesHex = NMGCipherUnity.nmg_cipher_encrypt("hello destiny", 1);
        assertEquals("hello destiny", aes.decrypt(aesHex));
        javax.crypto.Cipher plain = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Unlike RC4, the AES key and IV are held as hex strings and decoded to bytes for a
        // standard CBC/PKCS5 decrypt.
        plain.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(CryptoUtil.hex2Bytes(aes.getSecretKey()), "AES"),
                new IvParameterSpec(CryptoUtil.hex2Bytes(aes.getAESInitialVector())));
        assertEquals("hello destiny", new String(plain.doFinal(CryptoUtil.hex2Bytes(aesHex))));
        assertEquals("hello destiny", NMGCipherUnity.nmg_cipher_decrypt(rc4Hex, 0));
    }
}
