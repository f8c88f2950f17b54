/*
 * Checks attribution and install-referrer handling, and the run-or-install dialog flow, against a
 * shared session. game() reuses the first test's session but re-binds the SDK to each new
 * application. logged() waits for a platform log with the given ids that belongs to the current
 * player.
 */
package com.zalvovan.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.testing.StubHttp;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The install referrer and attribution, and running or installing another game. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    /** The game's activity of this test, with the session (created once). */
    static Activity game() {
        // The session is created only by the first test that calls game().
        if (Session.getInstance() == null) {
            return SdkTestSupport.launchWithSession();
        }
        // Robolectric gives each test a new application, so the SDK's activity is replaced
        // whenever its context differs.
        if (ActivityManager.getInstance().getApplicationContext() != RuntimeEnvironment.getApplication()) {
            ActivityManager.getInstance().setActivity(SdkTestSupport.launch()); // each test has a new application
        }
        return ActivityManager.getInstance().getActivity();
    }

    static boolean logged(int logId, int detailId) {
        // The player ID is read once, before polling, and every log entry is matched against it.
        String pid = Session.getInstance().getPlayerID();
        return SdkTestSupport.waitUntil(() -> {
            JSONArray logs = StubHttp.logs();
            for (int i = 0; i < logs.length(); i++) {
                // An entry matches only when its log id, its detail id and its player ID all
                // agree.
                if (logs.optJSONObject(i).optInt("I_LogId") == logId && logs.optJSONObject(i).optInt("I_LogDetailId") == detailId
                        && pid.equals(logs.optJSONObject(i).optString("I_PID"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theFirstStartSendsTheLaunchAndAReferrerItsInstall() {
        Context context = game().getApplicationContext();
        // The attribution stub records "launch", the game code and the device key, so this wait
        // proves the launch was reported for this device.
        assertTrue(SdkTestSupport.waitUntil(() -> StubHttp.call("/attribution", null).contains("launch destiny " + SdkTestSupport.giveDeviceAnId())));
        // The launch is accompanied by log 104, detail 4.
        assertTrue(logged(104, 4));

        Intent other = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        // This first referrer carries adKey 66.
        context.sendBroadcast(other.putExtra("referrer", "utm_source%3Dsomeone%26adKey%3D66"));
        Intent ours = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        context.sendBroadcast(ours.putExtra("referrer", "serviceName%3Dnetmarbles%26adKey%3D77"));
        SdkTestSupport.idle();
        // After both broadcasts, the stored key is 77, from the second referrer, and not 66 from
        // the first.
        assertEquals("77", SessionDataManager.getAdKey(context));
        // Storing the referrer's key is logged as 104, detail 3.
        assertTrue(logged(104, 3));
    }

    @Test
    public void runOrInstallOpensTheStoreOrOffersToStartTheInstalledGame() {
        Activity activity = game();
        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
        // With the target game not installed, the call opens the store. The ad key 5 ends up
        // URL-encoded inside the referrer of the market link, as the next assert spells out.
        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, "Sparta", 5, null);
        assertTrue(SdkTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals("market://details?id=com.zalvovan.sparta&referrer=serviceName%3Dnetmarbles%26adKey%3D5",
                shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo sparta = new PackageInfo();
        sparta.packageName = "com.zalvovan.sparta";
        // Installing the package switches the same call from the store link to the start dialog.
        shadowOf(activity.getPackageManager()).installPackage(sparta);
        AtomicBoolean declined = new AtomicBoolean();
        // The callback runs when the player declines to start the installed game.
        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, "Sparta", 5, () -> declined.set(true));
        assertTrue(SdkTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("This game is installed. Start it now?",
                ((TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"))).getText().toString());
        // The left button is the decline button, so clicking it must run the callback once the
        // main looper is idle.
        dialog.findViewById(Utils.getViewId(activity, "dialog_left_button")).performClick();
        SdkTestSupport.idle();
        assertTrue(declined.get());
    }
}
