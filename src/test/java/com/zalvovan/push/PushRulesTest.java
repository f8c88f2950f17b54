/*
 * Unit-level checks on the rules PushImpl and PushDataManager apply, with no server round trip.
 * These cover the seven-digit allow code, the quiet hours measured in the default time zone, when
 * a push counts as reserved, and how the stored list of switched-off local IDs is written and
 * read. The @Before hook gives ActivityManager the application context, because PushImpl reads
 * preferences through it.
 */
package com.zalvovan.push;

import static com.zalvovan.Push.AllowPushNotification.NONE;
import static com.zalvovan.Push.AllowPushNotification.OFF;
import static com.zalvovan.Push.AllowPushNotification.ON;
import static com.zalvovan.push.PushTestSupport.app;
import static com.zalvovan.push.PushTestSupport.notification;
import static com.zalvovan.push.PushTestSupport.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushDataManager;
import com.zalvovan.push.impl.PushImpl;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: the allow code, the night-time ignore hours, the reserved-push rule, the stored settings JSON. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    @Before
    public void context() {
        ActivityManager.getInstance().setApplicationContext(app());
    }

    @Test
    public void allowCodeMergesNoneWithTheStoredFlag() {
        PushImpl push = PushImpl.getInstance();
        String player = SessionImpl.getInstance().getPlayerID();
        // The last three digits are notice, game and night, in that order, with 1 for ON and 0 for
        // OFF. NONE copies the digit from the stored flag, which gives 1 while nothing is saved,
        // as in 1000111.
        assertEquals(1000111, push.generateAllowCode(NONE, NONE, NONE));
        assertEquals(1000101, push.generateAllowCode(ON, OFF, ON));
        new PushDataManager(app()).savePushAllowFlag(player, 1000101);
        // With 1000101 stored, NONE takes the notice digit 1, ON gives 1 and OFF gives 0, so the
        // result is 1000110.
        assertEquals(1000110, push.generateAllowCode(NONE, ON, OFF));
        assertEquals(1000001, push.generateAllowCode(OFF, NONE, NONE));
        new PushDataManager(app()).savePushAllowFlag(player, "w9", 1000010);
        // The world's own stored flag 1000010 supplies the NONE digits: ON, then 1 and 0 from the
        // store, giving 1000110.
        assertEquals(1000110, push.generateAllowCode("w9", ON, NONE, NONE));
    }

    @Test
    public void pushesInTheIgnoreHoursAreNotShown() {
        PushImpl push = PushImpl.getInstance();
        // An hour of 25 reads back as a start hour of 0, while 7 is kept.
        push.setIgnoreTime(25, 7);
        assertEquals(0, push.getIgnoreStartHour());
        assertEquals(7, push.getIgnoreEndHour());

        // (The first push also warms the advertising-ID cache, so the later ones are handled at once.)
        receive("alert", "Loud", "notificationID", "41");
        notification(41);
        // The hour is read in the default time zone: one where it is 12 now (13, should the hour turn).
        TimeZone zone = TimeZone.getDefault();
        // If the UTC hour is 20, offset is -8 and the zone becomes "GMT-8", where the local hour
        // is 12. The explicit "+" is needed for zero or positive offsets.
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "" : "+") + offset));
        // 12 (or 13) lies inside 11 to 14, so push 42 must be dropped. The pause gives it time to
        // be posted if the rule failed.
        push.setIgnoreTime(11, 14);
        receive("alert", "Quiet", "notificationID", "42");
        PushTestSupport.pause(200);
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(42));
        // A start after the end wraps past midnight, covering 14 to 24 and 0 to 11, so noon is
        // outside and 43 is shown.
        push.setIgnoreTime(14, 11);
        receive("alert", "Outside the hours", "notificationID", "43");
        notification(43);
        push.setIgnoreTime(15, 18);
        receive("alert", "Before the afternoon's quiet hours", "notificationID", "44");
        notification(44);
        // The hours and the zone are put back so later tests in the same JVM are not silenced.
        push.setIgnoreTime(0, 0);
        TimeZone.setDefault(zone);
    }

    @Test
    public void onlyCAndDWithPushIdTypeAndDateAreReserved() {
        // Without reservedDate the push is shown now (a numeric pushId keeps ID 0 without worldId).
        receive("pushId", "4101", "reserveType", "C", "alert", "No date");
        assertEquals("No date", PushTestSupport.text(notification(0)));
        // Type "X" is neither C nor D, so no alarm is set; the unchanged text under ID 0 shows it
        // was not posted over the earlier push either.
        receive("pushId", "4100", "reserveType", "X", "reservedDate", "2030-01-02T03:04:05+0000", "alert", "Wrong type");
        PushTestSupport.pause(200);
        assertTrue(shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals("No date", PushTestSupport.text(notification(0)));
    }

    @Test
    public void storedLocalPushSettingsAreReadAsFarAsTheyParse() {
        PushDataManager data = new PushDataManager(app());
        data.saveUseLocalNotifications(false, 3);
        data.saveUseLocalNotifications(true, 4);
        // Saving ID 3 again replaces its entry in place, keeping the order in which IDs were first
        // saved.
        data.saveUseLocalNotifications(true, 3);
        assertEquals("[{\"isUse\":true,\"notificationID\":3},{\"isUse\":true,\"notificationID\":4}]", data.loadUseLocalNotifications());

        // Reading stops at the entry with no isUse. ID 5, before it, stays off, but ID 7, after
        // it, is never reached and counts as allowed.
        store("[{\"isUse\":false,\"notificationID\":5},{\"notificationID\":6},{\"isUse\":false,\"notificationID\":7}]");
        assertFalse(PushImpl.isCanUseLocalNotification(app(), 5));
        assertTrue(PushImpl.isCanUseLocalNotification(app(), 7));

        // Text that is not JSON yields no entries, so every ID is allowed.
        store("not json");
        assertTrue(PushImpl.isCanUseLocalNotification(app(), 5));
        data.saveUseLocalNotifications(false, 8);
        // The next save starts a fresh list in place of the text that could not be read.
        assertEquals("[{\"isUse\":false,\"notificationID\":8}]", data.loadUseLocalNotifications());
    }

    /**
     * Writes straight into the preference file PushDataManager reads, so malformed input can be
     * planted.
     */
    private static void store(String json) {
        app().getSharedPreferences("marblePush.ko_Kr." + Configuration.getZone(), Context.MODE_PRIVATE)
                .edit().putString("useNotificationIDs", json).commit();
    }
}
