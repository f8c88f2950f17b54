/*
 * Drives GCMIntentService with hand-built message bundles and follows what each kind of push leads
 * to. A plain push is posted under its notificationID, and tapping it reaches GCMPopupService. An
 * image push is fetched from the test server. A popup push received while the screen is off starts
 * GCMPopupService, which adds a window. A reserved push sets an AlarmManager alarm whose
 * PendingIntent carries the pushId as its request code; the alarm later starts GCMIntentService
 * again, and a "D" push with the same pushId removes it.
 */
package com.zalvovan.push;

import static com.zalvovan.push.PushTestSupport.app;
import static com.zalvovan.push.PushTestSupport.notification;
import static com.zalvovan.push.PushTestSupport.receive;
import static com.zalvovan.push.PushTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvovan.testing.SdkTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** GCMIntentService posts a received push, shows the pop-up, and reserves "C" pushes for later. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    @Test
    public void receivedPushesArePostedShownAndReserved() throws Exception {
        SdkTestSupport.launchWithSession();

        // The alert arrives URL-encoded, and the assertion below shows "%20" decoded to spaces
        // before posting.
        receive("alert", "Your%20crops%20are%20ready", "title", "Farm", "notificationID", "31");
        assertEquals("Farm", PushTestSupport.title(notification(31)));
        assertEquals("Your crops are ready", text(notification(31)));
        // A tap opens the game in a new task, as a Service must, and clears the notification.
        PushTestSupport.runStartedService(GCMPopupService.class, shadowOf(notification(31).contentIntent).getSavedIntent());
        Intent game = shadowOf(app()).getNextStartedActivity();
        assertEquals(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent(), game.getComponent());
        // An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // Android refuses the start.
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(31));

        // An image push: the image is fetched and shown big.
        receive("alert", "New skin", "pushImageFilePath", SdkTestSupport.server().baseUrl() + "/push/image/skin.png", "notificationID", "33");
        // The style is read from the compat template extra because NotificationCompat records it
        // there; a fetch that failed would leave a plain notification.
        assertEquals("androidx.core.app.NotificationCompat$BigPictureStyle",
                notification(33).extras.getString("androidx.core.app.extra.COMPAT_TEMPLATE"));

        // A pop-up type while the screen is off: GCMPopupService shows it over other apps.
        shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
        receive("alert", "Your guild waits", "title", "Boss", "popupType", "text", "notificationID", "32");
        // This only waits for the post, so the popup service has been started before the next
        // started service is read.
        notification(32);
        Intent popup = shadowOf(app()).getNextStartedService();
        assertEquals(GCMPopupService.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getBooleanExtra("isShowPopup", false));
        PushTestSupport.runStartedService(GCMPopupService.class, popup);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
        // The popup is the most recently added window, so the last view is taken rather than the
        // first.
        View shown = windows.get(windows.size() - 1);
        int messageId = app().getResources().getIdentifier("nm_push_message", "id", app().getPackageName());
        assertEquals("Your guild waits", ((TextView) shown.findViewById(messageId)).getText().toString());

        // A reserved push ("C") sets an alarm; at its time PushBroadcastReceiver has it posted.
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        receive("pushId", "4001", "reserveType", "C", "reservedDate", "2030-01-02T03:04:05+0000", "alert", "Event starts", "title", "Event");
        // Alarm scheduling happens off the calling thread, so the test polls until the alarm shows
        // up.
        assertTrue(SdkTestSupport.waitUntil(() -> alarms.getScheduledAlarms().size() == 1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The trigger time is reservedDate, with its +0000 offset, turned into epoch milliseconds.
        assertEquals(1893553445000L, alarm.triggerAtTime);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Before the alarm fires nothing is posted under the shared NOTIFICATION_ID, which is what
        // proves the push was held back.
        assertNull(shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID));
        alarms.fireAlarm(alarm);
        SdkTestSupport.idle();
        Intent reserved = shadowOf(app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), reserved.getComponent().getClassName());
        PushTestSupport.runStartedService(GCMIntentService.class, reserved);
        assertEquals("Event starts", text(notification(GCMIntentService.NOTIFICATION_ID)));

        // "D" with the same pushId cancels the alarm.
        receive("pushId", "4002", "reserveType", "C", "reservedDate", "2030-01-02T03:04:05+0000", "alert", "Later");
        // alarmsFor counts only this pushId's alarms, since the alarm for 4001 may still be held
        // by the shadow.
        assertTrue(SdkTestSupport.waitUntil(() -> alarmsFor(alarms, 4002) == 1));
        receive("pushId", "4002", "reserveType", "D", "reservedDate", "2030-01-02T03:04:05+0000", "alert", "Later");
        assertTrue(SdkTestSupport.waitUntil(() -> alarmsFor(alarms, 4002) == 0));
    }

    /**
     * Matches alarms to a push by the request code of their PendingIntent, which the reserved-push
     * code sets to the numeric pushId.
     */
    static long alarmsFor(ShadowAlarmManager alarms, int pushId) {
        return alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getRequestCode() == pushId).count();
    }
}
