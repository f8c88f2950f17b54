package com.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.channels.ChannelTestSupport;
import com.zalvovan.destiny.DestinyMainActivity;
import com.zalvovan.stubserver.StubServer;
import com.zalvovan.testing.SdkTestSupport;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the Unity engine's part and no more. It starts the stand-in server, launches the
 * game's launcher activity under Robolectric (the Android host), then makes the calls it is given
 * as Unity's CallStatic / Call would, running the main looper between them, and prints every
 * message the Unity game object receives.
 *
 * A call is "Class.method|arg|arg": a class of com.zalvovan.unity, or a full class name, or
 * "activity" for a method of the running activity; "@activity" as an argument passes the activity;
 * "wait|ms" only runs the looper; "screen" plays the user on the screen the SDK started for a
 * result (a sign-in screen); "ezlogin|user|password" signs in on the EveryZalvovan web page the
 * SDK opened, as a browser would. Calls are separated by ';'.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static final String DEFAULT_CALLS = "NMGSessionUnity.nmg_session_createSession|NMSDKController";

    public static void main(String[] args) {
        // A system property: Robolectric loads this class again in its sandbox, so a static field
        // set here would not reach run().
        if (args.length > 0 && !args[0].trim().isEmpty()) {
            System.setProperty("example.calls", String.join(";", args));
        }
        Result result = JUnitCore.runClasses(UnityExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer.startDefault();
        // The host device has Google Play services.
        SdkTestSupport.installPlayServices();
        // ... and a store app that opens the game's market:// link.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalvovan.destiny")), store);
        // Android grants the manifest's install-time permissions; Robolectric grants none by itself.
        SdkTestSupport.grantManifestPermissions();
        // ... and gives the device its ANDROID_ID.
        SdkTestSupport.giveDeviceAnId();

        Activity activity = Robolectric.buildActivity(DestinyMainActivity.class).setup().get();
        System.out.println("[Host] launched " + activity.getClass().getName());
        settle(1000);

        for (String call : System.getProperty("example.calls", DEFAULT_CALLS).split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            String[] parts = call.split("\\|", -1);
            if (parts[0].equals("wait")) {
                settle(Long.parseLong(parts[1]));
                continue;
            }
            if (parts[0].equals("ezlogin")) {
                ChannelTestSupport.everyZalvovanLogin(parts[1], parts[2]);
                settle(1500);
                continue;
            }
            if (parts[0].equals("screen")) {
                passScreen(activity);
                settle(1500);
                continue;
            }
            System.out.println("[Unity] -> " + call);
            invoke(activity, parts);
            settle(1500);
        }
    }

    private static void invoke(Activity activity, String[] parts) throws Exception {
        int dot = parts[0].lastIndexOf('.');
        String owner = parts[0].substring(0, dot);
        String methodName = parts[0].substring(dot + 1);
        boolean onActivity = owner.equals("activity");
        Class<?> type = onActivity ? activity.getClass()
                : Class.forName(owner.contains(".") ? owner : "com.zalvovan.unity." + owner);
        int arity = parts.length - 1;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == arity
                    && onActivity != Modifier.isStatic(method.getModifiers())) {
                Object[] args = new Object[arity];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < arity; i++) {
                    args[i] = convert(parts[i + 1], types[i], activity);
                }
                Object returned = method.invoke(onActivity ? activity : null, args);
                if (method.getReturnType() != void.class) {
                    System.out.println("[Unity] <- " + returned);
                }
                return;
            }
        }
        throw new NoSuchMethodException(parts[0] + " with " + arity + " arguments");
    }

    /**
     * The user goes through the screen the SDK started for a result (a sign-in screen); its
     * result goes back to the game's activity as Android hands it back.
     */
    private static void passScreen(Activity activity) throws Exception {
        ShadowActivity host = shadowOf(activity);
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("[Host] no screen was started");
            return;
        }
        Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ShadowActivity shown = shadowOf(Robolectric.buildActivity(screen, started.intent).setup().get());
        System.out.println("[Host] screen " + screen.getName() + " returned " + shown.getResultCode());
        host.receiveResult(started.intent, shown.getResultCode(), shown.getResultIntent());
    }

    private static Object convert(String value, Class<?> type, Activity activity) {
        if (value.equals("@activity")) return activity;
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == double.class) return Double.parseDouble(value);
        return value;
    }

    /** Runs the main looper until Unity has received nothing new for a while (UnityPlayer prints each message). */
    private static void settle(long quietMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        int seen = UnityPlayer.messages.size();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < quietMillis) {
            shadowOf(Looper.getMainLooper()).idle();
            if (UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }
}
