package com.zalvovan.plugin;

import java.util.Map;

/**
 * Hears every game log before it is sent.
 */
public interface ILogEvent {
    void onLog(int logID, int logDetailID, Map<String, Object> params);
}
