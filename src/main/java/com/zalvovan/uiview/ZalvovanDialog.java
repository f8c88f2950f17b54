/*
 * A Dialog that, while Configuration.IS_CLEAR_FULLSCREEN is true, keeps its window fullscreen and
 * watches layout passes to tell when an on-screen keyboard covers part of it. calculateSize sets
 * the fullscreen flag and registers a global-layout listener; on a change of state the listener
 * calls keyboradOn to drop fullscreen and resize for input, or keyboardOff to restore fullscreen.
 * onCreate, onResume and onConfigurationChanged each call calculateSize, so each call adds one
 * more listener, all sharing keyboardShown.
 */
package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

public class ZalvovanDialog extends Dialog {

    private String TAG = "ZalvovanDialog";

    /** The keyboard state the window was last set for; null before the first layout pass. */
    private Boolean keyboardShown = null;

    public ZalvovanDialog(Context context) {
        super(context);
    }

    public ZalvovanDialog(Context context, int theme) {
        // A theme of 0 is replaced by Configuration.UIVIEW_DEFAULT_THEME before reaching Dialog.
        super(context, theme == 0 ? Configuration.UIVIEW_DEFAULT_THEME : theme);
    }

    private void calculateSize() {
        // With the flag off nothing is set and no listener is added, so the keyboard handling
        // never runs.
        if(!Configuration.IS_CLEAR_FULLSCREEN) {
            Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
            return;
        }

        final Window window = this.getWindow();
        if(window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decordView = window.getDecorView();
        if(decordView == null) {
            Log.e(TAG, "decordView is null");
            return;
        }

        final View finalDecordView = decordView;
        ViewTreeObserver v = finalDecordView.getViewTreeObserver();
        if(v == null) {
            Log.e(TAG, "decordView is null");
            return;
        } else {
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    finalDecordView.getWindowVisibleDisplayFrame(rect);

                    int screenHeight = finalDecordView.getRootView().getHeight();
                    int heightDiff = screenHeight - rect.bottom;	// 화면이 줄어든 비율 확인

                    // The keyboard counts as shown when more than 15% of the root height lies
                    // below the visible frame: height 2000 with rect.bottom 1200 gives 800 > 300,
                    // shown; rect.bottom 1900 gives 100, hidden.
                    boolean shown = heightDiff > screenHeight * 0.15;
                    // Only a change of the keyboard's state touches the window: each flag change
                    // lays the window out again and comes back here, so acting on every pass
                    // would never settle.
                    if (keyboardShown != null && keyboardShown == shown) {
                        return;
                    }
                    keyboardShown = shown;
                    if (shown) {
                        keyboradOn();
                    } else {
                        keyboardOff();
                    }
                }
            };

            try {
                v.addOnGlobalLayoutListener(listener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void keyboardOff() {
        final Window window = this.getWindow();
        if(window == null) {
            Log.e(TAG, "window is null");
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears fullscreen and sets SOFT_INPUT_ADJUST_RESIZE; keyboardOff restores fullscreen but
     * leaves this resize mode in place.
     */
    private void keyboradOn() {
        final Window window = this.getWindow();
        if(window == null) {
            Log.e(TAG, "window is null");
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void onConfigurationChanged() {
        calculateSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        calculateSize();
    }

    /**
     * Overrides nothing in Dialog, so like onConfigurationChanged it runs only when the owner
     * calls it; each call registers a further listener.
     */
    public void onResume() {
        calculateSize();
    }
}
