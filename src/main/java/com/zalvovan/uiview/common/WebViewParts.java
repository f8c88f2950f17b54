package com.zalvovan.uiview.common;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of a web-view dialog that CommonWebViewClient and CommonWebChromeClient update:
 * CommonWebViewLayout for CommonWebViewDialog, KitWebViewDialog's views for the Notice and Coupon
 * dialogs. A null view is skipped.
 */
public interface WebViewParts {
    View getErrorView();

    View getWebViewFrameLayout();

    TextView getTitleTextView();

    View getBackPressedButton();

    View getForwardButton();

    View getRefreshButton();

    View getStopButton();

    View getFloatingBackButton();

    ProgressBar getProgressBar();

    FrameLayout getFullScreenView();
}
