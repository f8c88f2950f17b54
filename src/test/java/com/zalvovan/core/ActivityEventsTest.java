/*
 * Checks what the SDK does with the game activity's lifecycle, with deep links the activity
 * receives, and with a TCP session driven through the Unity bridge. Each test builds its own game
 * activity through game, which signs in only when no session with a game token exists yet. Results
 * are checked by recording what reaches listeners and by counting messages the SDK has sent to
 * Unity or requests it has made.
 */
package com.zalvovan.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalvovan.AppEvents;
import com.zalvovan.Session;
import com.zalvovan.destiny.DestinyMainActivity;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.testing.StubHttp;
import com.zalvovan.unity.NMGTCPSessionUnity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The lifecycle, app events through deep links, and the TCP session. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEventsTest {

    /**
     * Signs in only when there is no session or no game token, then creates, starts and resumes a
     * DestinyMainActivity through setup.
     */
    static ActivityController<DestinyMainActivity> game() {
        if (Session.getInstance() == null || Session.getInstance().getGameToken() == null) {
            assertTrue(SdkTestSupport.signIn().isSuccess());
        }
        return Robolectric.buildActivity(DestinyMainActivity.class).setup();
    }

    /** An ApplicationCallback that writes down what reaches it. */
    static class Recorder implements ApplicationCallback {
        /**
         * Copy-on-write, so entries added while the test reads the list cause no
         * ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The test delivers Activity.RESULT_OK, which is -1, giving "result 5 -1".
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode + " " + resultCode); }
        public void onConfigurationChanged(android.content.res.Configuration c) { events.add("configuration"); }
        public void onDestroy() { events.add("destroy"); }
        public void onPause() { events.add("pause"); }
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { events.add("permissions " + requestCode); }
        public void onResume() { events.add("resume"); }
        public void onStop() { events.add("stop"); }
    }

    @Test
    public void lifecycleReachesEveryCallbackAndPauseRefreshesTheToken() {
        ActivityController<DestinyMainActivity> controller = game();
        Recorder recorder = new Recorder();
        // Added after setup, so create, start and resume from game are not recorded and the list
        // begins with the explicit pause.
        ActivityManager.getInstance().addApplicationCallback(recorder);
        controller.pause().resume();
        DestinyMainActivity activity = controller.get();
        activity.startActivityForResult(new Intent("com.example.PICK"), 5);
        // Delivers RESULT_OK for the request with code 5, as if the started screen had returned.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        assertEquals(List.of("pause", "resume", "result 5 -1", "pause", "stop", "destroy"), recorder.events);
        String token = Session.getInstance().getGameToken();
        // The pause triggers a token refresh; the wait looks for an /auth/refresh request carrying
        // the game token.
        assertTrue(SdkTestSupport.waitUntil(() -> StubHttp.requests().contains("/auth/refresh?") && StubHttp.requests().contains(token)));
    }

    @Test
    public void appEventLinksRewardAlertOrReachTheListener() {
        ActivityController<DestinyMainActivity> controller = game();
        List<String> events = new CopyOnWriteArrayList<>();
        AppEvents.setRewardListener(() -> events.add("rewarded"));
        AppEvents.setDeepLinkListener(uri -> events.add(uri.toString()));
        // resultCode 0 on the game's scheme rewards, the event path reaches the deep-link listener
        // whole, and the nmother scheme reaches neither listener.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmdestiny://app.event.manager/purchase?resultCode=0")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmdestiny://app.event.manager/event?id=3")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmother://app.event.manager/purchase?resultCode=0")));
        SdkTestSupport.idle();
        assertEquals(List.of("rewarded", "nmdestiny://app.event.manager/event?id=3"), events);

        // A non-zero resultCode shows an alert with the code in parentheses instead of a reward.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmdestiny://app.event.manager/purchase?resultCode=7")));
        SdkTestSupport.idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The purchase failed.(7)", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    /** Unity's messages for this handler with this ResponseType. */
    static long tcpEvents(int handlerNum, String type) {
        // Counts every matching message in the run, so the totals checked later are cumulative.
        return SdkTestSupport.unityMessages().stream()
                .filter(m -> m.contains("\"handlerNum\":" + handlerNum) && m.contains("\"ResponseType\":\"" + type + "\"")).count();
    }

    @Test
    public void tcpSessionRunsThroughTheKitNmpluginRegisters() {
        ActivityController<DestinyMainActivity> game = game();
        // Handler 9 receives onConnected and onDisconnected as Unity messages.
        assertTrue(NMGTCPSessionUnity.nmg_tcpsession_setTCPSessionListener(9));
        assertEquals(0, NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData("{\"room\":\"r1\"}"));
        assertTrue(NMGTCPSessionUnity.nmg_tcpsession_isConnected());
        // A second connect while connected returns -1 and adds no onConnected.
        assertEquals(-1, NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData("{\"room\":\"r2\"}"));
        assertEquals(1, tcpEvents(9, "onConnected"));
        // A sessionID of 36 hex digits and hyphens, the UUID text form, is sent to Unity.
        assertTrue(SdkTestSupport.unityMessages().stream().anyMatch(m -> m.matches(".*\"sessionID\":\"[0-9a-f-]{36}\".*")));

        assertTrue(NMGTCPSessionUnity.nmg_tcpsession_disconnect());
        assertFalse(NMGTCPSessionUnity.nmg_tcpsession_isConnected());
        // Disconnecting when not connected returns false and sends no event.
        assertFalse(NMGTCPSessionUnity.nmg_tcpsession_disconnect());
        assertEquals(1, tcpEvents(9, "onDisconnected"));

        // The game's activity ending closes an open session; a removed listener hears nothing more.
        assertEquals(0, NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData(null));
        game.pause().stop().destroy();
        assertFalse(NMGTCPSessionUnity.nmg_tcpsession_isConnected());
        // The destroy closed the session opened with null user data, giving the second
        // onDisconnected.
        assertEquals(2, tcpEvents(9, "onDisconnected"));
        assertTrue(NMGTCPSessionUnity.nmg_tcpsession_removeTCPSessionListener(9));
        // Removing the same listener twice: the second call returns false.
        assertFalse(NMGTCPSessionUnity.nmg_tcpsession_removeTCPSessionListener(9));
        NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData("{}");
        // Still 2: one from the first connect, one from the null-data connect; the connect after
        // removal adds none.
        assertEquals(2, tcpEvents(9, "onConnected"));
    }
}
