package com.zalvovan.plugin;

import com.zalvovan.UIView;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * A view kit that UIView.show opens for the locations it is registered at.
 */
public interface IUIView extends ApplicationCallback, SessionCallback {
    void setLocation(int lower, int upper);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
