package com.zalvovan.core;

import android.content.Intent;

/**
 * The activity's life-cycle events that ActivityManager hands on to every registered kit.
 */
public interface ApplicationCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(android.content.res.Configuration newConfig);

    void onDestroy();

    void onPause();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onStop();
}
