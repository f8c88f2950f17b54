/*
 * STAND-IN: the anti-cheat library (nmss.app.NmssSa), which is not to be had here. It keeps the
 * state the game drives it into and checks nothing.
 */
package nmss.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class NmssSa {
    private static final NmssSa instance = new NmssSa();

    private Activity activity;
    private boolean paused;
    private String runningPid;
    private boolean integrityChecked;
    private final Map<String, String> certValues = new HashMap<String, String>();

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Object listener) {
        this.activity = activity;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void run(String pid) {
        runningPid = pid;
    }

    public void detectApkIntgError(boolean checkApk, boolean checkCert) {
        integrityChecked = checkApk || checkCert;
    }

    /** The certificate value of the running app for a key: its package name and the key. */
    public String getCertValue(String key) {
        String value = certValues.get(key);
        if (value == null && activity != null) {
            value = activity.getPackageName() + ":" + key;
            certValues.put(key, value);
        }
        return value;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getRunningPid() {
        return runningPid;
    }

    public boolean isIntegrityChecked() {
        return integrityChecked;
    }
}
