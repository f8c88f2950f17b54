/*
 * Drives the OTP calls of Session: issuing a code for the signed-in player, looking it up, and
 * copying the player it names onto the current device. Each helper wraps one callback in an
 * AtomicReference and waits for it, failing if no answer comes. The tests change the static limits
 * OTP_LENGTH, OTP_LIFE_CYCLE and OTP_HISTORY_PERIOD, and restoreLimits sets them back after each
 * one; resetSession is used to get a new player.
 */
package com.zalvovan.core;

import static org.junit.Assert.*;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGSessionUnity;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue, look up and copy a player with an OTP, and the checks around them. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    /**
     * Signs in only when there is no session or it holds no game token, so a test switches players
     * by clearing the session or the token first.
     */
    static Session signedIn() {
        if (Session.getInstance() == null || Session.getInstance().getGameToken() == null) {
            assertTrue(SdkTestSupport.signIn().isSuccess());
        }
        return Session.getInstance();
    }

    /** The message the bridge sent to Unity for this handler, as JSON. */
    static JSONObject unityAnswer(int handler) throws Exception {
        // peek stores each matching message, so found ends with the last one; the comma after the
        // number keeps handler 41 from matching 410.
        AtomicReference<String> found = new AtomicReference<>();
        assertTrue(SdkTestSupport.waitUntil(() -> SdkTestSupport.unityMessages().stream()
                .filter(m -> m.contains("\"handlerNum\":" + handler + ",")).peek(found::set).count() > 0));
        return new JSONObject(found.get().substring(found.get().indexOf('{')));
    }

    static Object[] lookUp(String otp) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The array holds the result, the OTPInfo and the RestrictOTPInput in that order.
        Session.getInstance().requestOTPInfo(otp, (result, info, restrict) -> answer.set(new Object[]{result, info, restrict}));
        assertTrue(SdkTestSupport.waitUntil(() -> answer.get() != null));
        return answer.get();
    }

    static Result copy(String otp) {
        AtomicReference<Result> answer = new AtomicReference<>();
        Session.getInstance().copyPlayerIDWithOTP(otp, (result, restrict) -> answer.set(result));
        assertTrue(SdkTestSupport.waitUntil(() -> answer.get() != null));
        return answer.get();
    }

    static Result issue() {
        AtomicReference<Result> answer = new AtomicReference<>();
        Session.getInstance().issueOTP((result, otp, histories) -> answer.set(result));
        assertTrue(SdkTestSupport.waitUntil(() -> answer.get() != null));
        return answer.get();
    }

    @After
    public void restoreLimits() {
        // Values the other tests expect; without this a limit changed in one test would carry into
        // the next.
        Session.OTP_LENGTH = 8;
        Session.OTP_LIFE_CYCLE = 180;
        Session.OTP_HISTORY_PERIOD = 30;
    }

    @Test
    public void anOtpIssuedByOnePlayerMovesThatPlayerToAnotherDevice() throws Exception {
        String owner = signedIn().getPlayerID();
        NMGSessionUnity.nmg_session_issueOTP(41);
        String otp = unityAnswer(41).getString("otp");
        // The default OTP_LENGTH of 8 gives eight capitals or digits.
        assertTrue(otp, otp.matches("[A-Z0-9]{8}"));
        Session.OTPInfo info = (Session.OTPInfo) lookUp(otp)[1];
        assertEquals(owner, info.getPlayerID());
        assertEquals("KOR", info.getRegion());

        // A new session on this device signs in as a new player, the newcomer.
        Session.getInstance().resetSession();
        String newcomer = signedIn().getPlayerID();
        assertTrue(copy(otp).isSuccess());
        assertEquals(owner, Session.getInstance().getPlayerID());
        // Copying moves the owner's player ID here and drops the game token, so a new signIn is
        // needed.
        assertNull(Session.getInstance().getGameToken());

        signedIn(); // now as the owner, from this device
        NMGSessionUnity.nmg_session_issueOTP(42);
        // The owner's next issue lists the newcomer's player ID as the first entry of its
        // authentication history.
        JSONObject history = unityAnswer(42).getJSONArray("otpAuthenticationHistoryList").getJSONObject(0);
        assertEquals(newcomer, history.getString("playerId"));
        // A used code is answered -105102, the same as a wrong code.
        assertTrue(copy(otp).getDetailCode() == -105102); // used up
    }

    @Test
    public void otpInputsAreCheckedBeforeAnyRequest() {
        signedIn();
        Session.OTP_LENGTH = 7;
        // Length 7 and 17 are refused and 16 accepted; life cycle 179 is refused and 86400
        // accepted; history period 0 is refused and 1 accepted.
        assertEquals(-106100, issue().getDetailCode());
        Session.OTP_LENGTH = 17;
        assertEquals(-106100, issue().getDetailCode());
        Session.OTP_LENGTH = 16;
        Session.OTP_LIFE_CYCLE = 179;
        assertEquals(-106101, issue().getDetailCode());
        Session.OTP_LIFE_CYCLE = 86400;
        Session.OTP_HISTORY_PERIOD = 0;
        assertEquals(-106102, issue().getDetailCode());
        // Look-up also checks OTP_HISTORY_PERIOD: with it still 0, even a well-formed eight-letter
        // code gets -107103.
        assertEquals(-107103, ((Result) lookUp("ABCDEFGH")[0]).getDetailCode());
        Session.OTP_HISTORY_PERIOD = 1;
        // Empty, seven-character and hyphenated codes each get their own detail; copy refuses a
        // 17-character code and one with a space.
        assertEquals(-107100, ((Result) lookUp("")[0]).getDetailCode());
        assertEquals(-107101, ((Result) lookUp("ABC1234")[0]).getDetailCode());
        assertEquals(-107102, ((Result) lookUp("ABCD-1234")[0]).getDetailCode());
        assertEquals(-108101, copy("ABCDEFGHIJKLMNOPQ").getDetailCode());
        assertEquals(-108102, copy("ABCD 1234").getDetailCode());
        // 16, 86400 and 1 together pass every check.
        assertTrue(issue().isSuccess());

        // Without a game token the issue is refused with -106001.
        SessionImpl.getInstance().setGameToken(null);
        assertEquals(-106001, issue().getDetailCode());
    }

    @Test
    public void wrongOtpsEndInTheFailCountAnswer() {
        signedIn().resetSession(); // a player with no failed look-ups yet
        // The new player has no failed look-ups yet, so the count below begins at zero.
        signedIn();
        for (int i = 0; i < 3; i++) {
            Result wrong = (Result) lookUp("WRONGOTP" + i)[0];
            assertEquals(wrong.toString(), -105102, wrong.getDetailCode());
        }
        // The fourth wrong code is answered as locked, with a fail count of 3 and a retry time
        // set.
        Object[] locked = lookUp("WRONGOTP3");
        assertEquals(393219, ((Result) locked[0]).getCode());
        assertEquals(-105101, ((Result) locked[0]).getDetailCode());
        assertEquals(3, ((Session.RestrictOTPInput) locked[2]).getFailCount());
        assertFalse(((Session.RestrictOTPInput) locked[2]).getRetryDateTime().isEmpty());
        // While locked, copying is refused with the same -105101.
        assertEquals(-105101, copy("WRONGOTP4").getDetailCode());
        Session.getInstance().resetSession(); // not locked, for the other tests
    }
}
