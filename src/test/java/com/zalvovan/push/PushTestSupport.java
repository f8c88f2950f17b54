package com.zalvovan.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.testing.SdkTestSupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the push tests share: the device with Play services, a registered player, waiting on answers. */
final class PushTestSupport {
    private PushTestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }


    /** Play services, session, signed in, and this device registered with the push server for the player. */
    static JSONObject registered() {
        SdkTestSupport.installPlayServices();
        assertTrue(SdkTestSupport.signIn().isSuccess());
        assertTrue("no registration ID", SdkTestSupport.waitUntil(() -> PushImpl.getInstance().getRegistrationId() != null));
        String playerId = Session.getInstance().getPlayerID();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object[] answer = await(done -> PushImpl.getInstance().getPushInfo(app(), (result, device) -> done.accept(new Object[]{result, device})));
            JSONObject device = (JSONObject) answer[1];
            if (device != null && playerId.equals(device.optString("userKey"))) {
                return device;
            }
            pause(200);
        }
        throw new AssertionError("device not registered");
    }

    /** Runs the main looper for a while. */
    static void pause(long millis) {
        long until = System.currentTimeMillis() + millis;
        SdkTestSupport.waitUntil(() -> System.currentTimeMillis() >= until);
    }

    /** Calls an asynchronous API and runs the main looper until its answer comes. */
    static <T> T await(Consumer<Consumer<T>> call) {
        AtomicReference<T> answer = new AtomicReference<T>();
        call.accept(answer::set);
        assertTrue("no answer", SdkTestSupport.waitUntil(() -> answer.get() != null));
        return answer.get();
    }

    static Result awaitResult(Consumer<Consumer<Result>> call) {
        return await(call);
    }

    /** The notification posted under this ID, waiting for it. */
    static Notification notification(int id) {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertTrue("no notification " + id, SdkTestSupport.waitUntil(() -> shadowOf(manager).getNotification(id) != null));
        return shadowOf(manager).getNotification(id);
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** A message as the Play services app hands it to GCMIntentService. */
    static void receive(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onMessageReceived("386020741528", data);
    }

    /** Runs a service started with startService as the system would. */
    static void runStartedService(Class<? extends android.app.Service> type, Intent intent) {
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The Unity message answering handlerNum, waiting for it. */
    static JSONObject unityAnswer(int handlerNum) throws Exception {
        String pattern = ".*\"handlerNum\":" + handlerNum + "[,}].*";
        AtomicReference<String> line = new AtomicReference<String>();
        assertTrue("no Unity answer " + handlerNum, SdkTestSupport.waitUntil(() -> {
            for (String message : SdkTestSupport.unityMessages()) {
                if (message.matches(pattern)) {
                    line.set(message);
                    return true;
                }
            }
            return false;
        }));
        return new JSONObject(line.get().substring(line.get().indexOf('{')));
    }

    static String get(String path) throws Exception {
        try (InputStream in = new URL(SdkTestSupport.server().baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
