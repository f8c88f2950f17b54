package com.zalvovan.uiview.notice;

import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;

/**
 * Notice's deep links: getCloseUri, getCallbackUri, getRewardedUri and startDeepLink are
 * CommonWebViewDeepLinkManager's. The links the notice page follows to other kits carry
 * close=notice (NoticeDialog's kit name).
 */
public class NoticeDeepLinkManager extends CommonWebViewDeepLinkManager {
}
