/*
 * Checks one local notification's whole life. Push.setLocalNotification returns the JobScheduler
 * job ID, and when the job runs, LocalPushJobService posts the text under the game's own
 * notification ID. It also checks scheduling through the Unity bridge, cancelling, switching an ID
 * off, and clearing every posted notification. SdkTestSupport.launchWithSession must run first so
 * the SDK has a session before any call.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import com.zalvovan.Push;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGPushUnity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Local notifications through JobScheduler and LocalPushJobService. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    @Test
    public void localNotificationIsScheduledPostedAndCancelled() throws Exception {
        SdkTestSupport.launchWithSession();
        JobScheduler scheduler = PushTestSupport.app().getSystemService(JobScheduler.class);

        // The delay is in seconds and the payload is a map. The returned ID names the job, not the
        // notification: 7 is only the ID the text is posted under.
        int id = Push.setLocalNotification(30, "Energy full", 7, null, Collections.<String, Object>singletonMap("stage", 3));
        JobInfo job = scheduler.getPendingJob(id);
        assertEquals(LocalPushJobService.class.getName(), job.getService().getClassName());
        // A delay of 30 seconds becomes a minimum latency of 30 × 1000 = 30000 milliseconds.
        assertEquals(30000, job.getMinLatencyMillis());
        // The job's time comes: the service posts the notification under the game's ID.
        LocalPushJobService service = Robolectric.buildService(LocalPushJobService.class).create().get();
        // The job is run by hand with the extras the scheduler kept, since Robolectric does not
        // fire JobScheduler jobs by itself.
        service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null));
        assertEquals("Energy full", PushTestSupport.text(PushTestSupport.notification(7)));

        // The bridge takes the same arguments but passes the payload as a JSON string rather than
        // a map.
        int later = NMGPushUnity.nmg_push_setLocalNotification(60, "Later", 8, null, "{\"stage\":4}");
        assertTrue(scheduler.getPendingJob(later) != null);
        assertTrue(Push.cancelLocalNotification(later));
        assertNull(scheduler.getPendingJob(later));

        // A switched-off ID is not scheduled; the list tells it.
        assertTrue(PushTestSupport.awaitResult(done -> Push.setUseLocalPushNotification(false, 9, done::accept)).isSuccess());
        // With ID 9 switched off, -1 comes back in place of a job ID and no job is made.
        assertEquals(-1, Push.setLocalNotification(10, "Off", 9, null, null));
        List<Push.UsePush> uses = PushTestSupport.await(done -> Push.getUseLocalPushNotificationList((result, list) -> done.accept(list)));
        assertEquals("[UsePush{notificationID=9, isUse=false}]", uses.toString());

        Push.deleteAllNotification();
        // deleteAllNotification clears every posted notification, including ID 7 from the run job.
        assertEquals(0, shadowOf(PushTestSupport.app().getSystemService(NotificationManager.class)).size());
    }
}
