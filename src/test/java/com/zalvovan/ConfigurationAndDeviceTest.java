/*
 * Exercises the Unity configuration bindings, the device utilities and the QA content provider
 * against a live session. Each test first calls resolver() so that the SDK is bound to this test's
 * application. Setters are undone in finally blocks because the SDK's static state outlives the
 * test. The provider is driven by inserts whose returned Uri carries the answer; the answer is
 * sometimes Base64-encoded.
 */
package com.zalvovan;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.storage.ConfigurationDataManager;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGConfigurationUnity;
import com.zalvovan.unity.NMGUtilUnity;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The configuration API, the device utilities and the QA content provider. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationAndDeviceTest {

    /**
     * Creates the session only once for the whole run. Later tests only re-point the SDK at their
     * own activity and application.
     */
    static ContentResolver resolver() {
        if (Session.getInstance() == null) {
            SdkTestSupport.launchWithSession();
        } else if (ActivityManager.getInstance().getApplicationContext() != RuntimeEnvironment.getApplication()) {
            // Robolectric gives each test a new application; the SDK keeps the first test's one.
            ActivityManager.getInstance().setActivity(SdkTestSupport.launch());
        }
        // The resolver comes from the SDK's context, so provider calls go through the same
        // application the SDK is bound to.
        return ActivityManager.getInstance().getApplicationContext().getContentResolver();
    }

    /** What the provider answers to an insert on this path, Base64 undone where it applies. */
    static String provider(String path, boolean base64) {
        // The path after the authority selects the provider command, and the query string carries
        // its arguments. The ContentValues are empty because the command is read from the Uri.
        Uri answer = resolver().insert(Uri.parse("content://com.zalvovan.destiny.zalvovanprovider" + path), new ContentValues());
        // Only some commands encode their answer in Base64, so the caller says whether to decode
        // it.
        return base64 ? new String(Base64.decode(answer.toString(), Base64.DEFAULT)) : answer.toString();
    }

    @Test
    public void configurationSettersOverrideTheXmlAndTheLanguageIsKept() {
        // Called only for its side effect of binding the SDK to this test's application.
        resolver();
        assertEquals("destiny", NMGConfigurationUnity.nmg_configuration_getGameCode());
        NMGConfigurationUnity.nmg_configuration_setZone("beta");
        NMGConfigurationUnity.nmg_configuration_setMarket("onestore");
        NMGConfigurationUnity.nmg_configuration_setHttpTimeOutSec(9);
        NMGConfigurationUnity.nmg_configuration_setUseFixedPlayerId(true);
        try {
            assertEquals("beta", Configuration.getZone());
            assertEquals("onestore", Configuration.getMarket());
            assertEquals(9, Configuration.getHttpTimeOutSec());
            assertTrue(Configuration.getUseFixedPlayerID());
        } finally {
            Configuration.setZone(null);
            Configuration.setMarket(null);
            Configuration.setUseFixedPlayerID(false);
        }
        // With the overrides cleared, the zone reads "real" again and the market reads
        // "googleplay".
        assertEquals("real", NMGConfigurationUnity.nmg_configuration_getZone());
        assertEquals("googleplay", Configuration.getMarket());

        // Language index 2 maps to JAPANESE. The setter also stores "ja-jp" and changes the JVM
        // default Locale, so language state reaches beyond Configuration.
        NMGConfigurationUnity.nmg_configuration_setLanguage(2);
        assertEquals(2, NMGConfigurationUnity.nmg_configuration_getLanguage());
        assertEquals(Configuration.Language.JAPANESE, Configuration.getLanguage());
        assertEquals("ja-jp", ConfigurationDataManager.getLanguage(ActivityManager.getInstance().getApplicationContext()));
        assertEquals(new Locale("ja", "JP"), Locale.getDefault());
        assertEquals("4.3", Configuration.getMajorVersion());
    }

    @Test
    public void deviceKeyAndTimeZoneComeFromTheDevice() {
        resolver();
        assertEquals(SdkTestSupport.giveDeviceAnId(), NMGUtilUnity.nmg_util_getNMDeviceKey());
        TimeZone zone = TimeZone.getDefault();
        try {
            // Kolkata's offset is +05:30, which shows that half-hour offsets keep their minutes.
            // Seoul then gives "+09:00" through Util directly.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("+05:30", NMGUtilUnity.nmg_util_getTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
            assertEquals("+09:00", Util.getTimeZone());
        } finally {
            // Restores the default zone so that later tests are not affected by it.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void qaProviderReportsAndKeepsTheCustomConfiguration() {
        // The version answer is Base64 of newline-separated key:value lines, and its first lines
        // are fixed here.
        assertTrue(provider("/sdkVersion/get", true).startsWith("netmarbles:4.3.0.42\ngameCode:destiny\npackageName:com.zalvovan.destiny"));
        // A set that carries only zone answers with text starting "Fail", while the full set on
        // the next line answers "Success".
        assertTrue(provider("/configuration/set?zone=dev", false).startsWith("Fail"));
        assertEquals("Success", provider("/configuration/set?zone=dev&useLog=false&useTraceLog=true", false));
        String configuration = provider("/configuration/get", true);
        // The stored custom values come back as key=value lines, and the three values just set are
        // the last three lines.
        assertTrue(configuration, configuration.contains("gameCode=destiny") && configuration.endsWith("zone=dev\nuseLog=false\nuseTraceLog=true"));

        // The custom configuration takes effect only when it is checked, so this call applies the
        // stored zone and trace flag before the asserts.
        ConfigurationImpl.getInstance().checkDynamicConfiguration(); // what the next createSession does
        try {
            assertEquals("dev", Configuration.getZone());
            assertTrue(Log.useTraceLog);
            // With trace logging on, this call is recorded, and the next line finds
            // "Session.getWorld()" in the trace log.
            Session.getInstance().getWorld();
            assertTrue(provider("/traceLog/get", true).contains("Session.getWorld()"));
            assertEquals("Success", provider("/traceLog/reset", false));
            assertEquals("Success", provider("/configuration/reset", false));
            // After the reset, the stored configuration no longer lists useTraceLog.
            assertFalse(provider("/configuration/get", true).contains("useTraceLog"));
        } finally {
            // Clears the applied values, which the provider reset does not undo in the live
            // Configuration and Log.
            Configuration.setZone(null);
            Log.useTraceLog = false;
        }
    }
}
