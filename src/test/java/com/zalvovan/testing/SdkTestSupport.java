package com.zalvovan.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.destiny.DestinyMainActivity;
import com.zalvovan.stubserver.StubServer;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The program as the tests start it: the stand-in server, the launcher activity under
 * Robolectric, the session created and signed in through the SDK's own calls.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {}

    /**
     * The stand-in server on a free port of 127.0.0.1 (test JVMs may run side by side), with the
     * SDK pointed at it through its own GMC2 URL setting.
     */
    public static StubServer server() {
        StubServer server = StubServer.startOnce(0);
        Configuration.setGMC2Url(server.baseUrl() + "/v2/commonCs/getKey");
        return server;
    }

    /** Starts the stand-in server and the game's launcher activity (created, started, resumed). */
    public static DestinyMainActivity launch() {
        server();
        grantManifestPermissions();
        giveDeviceAnId();
        return Robolectric.buildActivity(DestinyMainActivity.class).setup().get();
    }

    /** Android grants the manifest's install-time permissions; Robolectric grants none by itself. */
    public static void grantManifestPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's ANDROID_ID: Android makes it once (64 random bits in hex); Robolectric's device has none. */
    private static final String ANDROID_ID = String.format("%016x", new SecureRandom().nextLong());

    /** Gives the device its ANDROID_ID (Robolectric resets the settings for each test); returns it. */
    public static String giveDeviceAnId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        return ANDROID_ID;
    }

    /** The device has Google Play services (the package com.google.android.gms). */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Launches the activity and creates the session, waiting until it is initialized. */
    public static DestinyMainActivity launchWithSession() {
        DestinyMainActivity activity = launch();
        if (!Session.createSession(activity)) {
            throw new AssertionError("createSession failed");
        }
        if (!waitUntil(() -> SessionImpl.getInstance().getStatus().compare(SessionStatus.INITIALIZED) >= 0)) {
            throw new AssertionError("session not initialized");
        }
        return activity;
    }

    /** Launches, creates the session and signs in; returns the sign-in result. */
    public static Result signIn() {
        if (Session.getInstance() == null) {
            launchWithSession();
        }
        AtomicReference<Result> result = new AtomicReference<Result>();
        Session.getInstance().signIn(result::set);
        if (!waitUntil(() -> result.get() != null)) {
            throw new AssertionError("no sign-in answer");
        }
        return result.get();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The session's GMC2 constants as the SDK holds them, for a test to point one elsewhere. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> gmc2Constants() throws Exception {
        Field field = SessionImpl.class.getDeclaredField("gmc2Constants");
        field.setAccessible(true);
        return (Map<String, String>) field.get(SessionImpl.getInstance());
    }

    /** Every message sent to Unity so far, "gameObject.method: message". */
    public static List<String> unityMessages() {
        synchronized (UnityPlayer.messages) {
            return new ArrayList<String>(UnityPlayer.messages);
        }
    }
}
