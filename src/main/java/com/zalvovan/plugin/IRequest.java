package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * A kit that follows the activity and the session without a view or a channel of its own.
 */
public interface IRequest extends ApplicationCallback, SessionCallback {
}
