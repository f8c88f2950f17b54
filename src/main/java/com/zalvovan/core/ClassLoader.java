/*
 * Registers plugin singletons with the app's registries at startup. loadPlugin first registers the
 * built-in core objects, then reads res/xml/nmplugin.xml. Each recognised start tag names a class,
 * and that class's static getInstance is called by reflection. The result is checked against the
 * interface for its tag and handed to the registries for that kind: ActivityManager and
 * SessionImpl for lifecycle callbacks, plus ChannelManager, DeepLinkDispatcher, LogImpl,
 * UIViewManager, TCPSessionManager or TransferManager. A null or wrongly typed object is logged
 * and skipped, but any exception while handling a tag ends the whole XML pass.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;
import com.zalvovan.log.RequiredLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.uiview.Promotion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton reached only through getInstance; the private constructor keeps other code from making
 * a second copy.
 */
public class ClassLoader {
    private static final String TAG = ClassLoader.class.getCanonicalName();

    /**
     * Holder idiom: the JVM creates instance when this nested class is first initialised, which
     * happens on the first getInstance call and is thread-safe by the class-initialisation rules.
     */
    private static class ClassLoaderHolder {
        static final ClassLoader instance = new ClassLoader();
    }

    /**
     * Host key under which the core AppEventManager is registered with DeepLinkDispatcher.
     */
    private static final String HOST_APP_EVENT_MANAGER = "app.event.manager";

    /**
     * Tag names are matched case-sensitively by the string switch in loadXml, and any other tag is
     * ignored.
     */
    private static final String TAG_NAME_CHANNEL      = "Channel";
    private static final String TAG_NAME_DEEPLINK     = "DeepLink";
    private static final String TAG_NAME_LOGEVENT     = "LogEvent";
    private static final String TAG_NAME_REQUEST      = "Request";
    private static final String TAG_NAME_TCP_SESSION  = "TCPSession";
    private static final String TAG_NAME_TRANSFER     = "Transfer";
    private static final String TAG_NAME_UIVIEW       = "UIView";

    /**
     * Attribute names are compared with equalsIgnoreCase, so "CLASSNAME" and "className" both
     * match.
     */
    private static final String ATTRIBUTE_NAME_CLASSNAME = "className";
    private static final String ATTRIBUTE_NAME_HOST      = "host";
    private static final String ATTRIBUTE_NAME_LOCATION  = "location";

    /**
     * The built-in Promotion view is registered for locations 1 through 1000.
     */
    private static final int PROMOTION_VIEW_RANGE_LOWER = 1;
    private static final int PROMOTION_VIEW_RANGE_UPPER = 1000;

    public static ClassLoader getInstance() {
        return ClassLoaderHolder.instance;
    }

    private ClassLoader() {}

    /**
     * Core objects are registered before plugin objects, so each registry receives them first.
     * Nothing here stops a second call, and each call repeats every registration.
     */
    public void loadPlugin(Context context) {
        loadCoreClass();
        loadPluginClass(context);
    }

    private void loadCoreClass() {
        // request
        addRequest(PushImpl.getInstance());
        // TCPSessionManager is added here as an IRequest, so the same singleton also serves as the
        // registry that addTCPSession feeds.
        addRequest(RequiredLog.getInstance());

        // uiview
        addUIView(PROMOTION_VIEW_RANGE_LOWER, PROMOTION_VIEW_RANGE_UPPER, Promotion.getInstance());

        // deep link
        addDeepLink(HOST_APP_EVENT_MANAGER, AppEventManager.getInstance());

        // tcp session, request
        addRequest(TCPSessionManager.getInstance());
    }

    private void loadPluginClass(Context context) {
        // getIdentifier returns 0 when the package has no such resource, which is handled as "no
        // plugins" and leaves only the core objects registered.
        int resId = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());

        if (resId == 0) {
            Log.e(TAG, "res/xml/nmplugin.xml file is not found.");
            return;
        }

        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            loadXml(parser);
        } finally {
            // Closing in finally releases the resource parser even though loadXml already catches
            // its own exceptions.
            parser.close();
        }
    }

    /**
     * Looks up a no-argument getInstance declared on the named class itself (inherited methods are
     * not found) and invokes it with a null receiver. It returns null for a null name or when the
     * class or method is missing, access is denied, or the call throws; each case prints a stack
     * trace.
     */
    private Object getInstance(String className) {
        if (className == null) {
            Log.w(TAG, "className is null");
        } else {
            Method m = null;
            try {
                m = Class.forName(className).getDeclaredMethod("getInstance");
                return m.invoke(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Visits every START_TAG at any depth, maps its name to a code from 0 to 6, then dispatches on
     * that code. Unmatched names keep -1 and fall through both switches. A runtime exception from
     * a helper, such as a bad location number, lands in the catch below and stops the remaining
     * entries from loading.
     */
    private void loadXml(XmlPullParser parser) {
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    int tagType = -1;
                    switch (tagName) {
                        case TAG_NAME_CHANNEL :
                            tagType =  0;
                            break;

                        case TAG_NAME_DEEPLINK :
                            tagType = 1;
                            break;

                        case TAG_NAME_REQUEST :
                            tagType = 2;
                            break;

                        case TAG_NAME_UIVIEW :
                            tagType = 3;
                            break;

                        case TAG_NAME_LOGEVENT :
                            tagType = 4;
                            break;

                        case TAG_NAME_TCP_SESSION :
                            tagType = 5;
                            break;

                        case TAG_NAME_TRANSFER :
                            tagType = 6;
                            break;
                    }

                    switch (tagType) {
                        case 0 :
                            addChannel(parser);
                            break;

                        case 1 :
                            addDeepLink(parser);
                            break;

                        case 2:
                            addRequest(parser);
                            break;

                        case 3:
                            addUIView(parser);
                            break;

                        case 4 :
                            addLogEvent(parser);
                            break;

                        case 5 :
                            addTCPSession(parser);
                            break;

                        case 6 :
                            addTransfer(parser);
                            break;
                    }
                }

                // Advance to the next event. Without this the loop would never reach END_DOCUMENT.
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "nmplugin.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * If className appears more than once, the last value wins. If it is missing, getInstance
     * receives null and this method logs the null-object error.
     */
    private void addChannel(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();

        String className = null;
        for (int i = 0; i < cnt; ++i) {
            String attrName = parser.getAttributeName(i);
            if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create Channel Object failure: object is null");
        } else {
            if (obj instanceof IChannel) {
                addChannel((IChannel)obj);
            } else {
                Log.e(TAG, "Create Channel Object failure: object is not IChannel");
            }
        }
    }

    /**
     * A channel is registered for application lifecycle callbacks and in ChannelManager.
     */
    private void addChannel(IChannel channel) {
        // activity
        ActivityManager.getInstance().addApplicationCallback(channel);

        // manager
        ChannelManager.getInstance().addChannel(channel);
    }

    /**
     * A deep link needs both className and host. host is checked only after the instance is
     * created, so getInstance still runs when host is absent.
     */
    private void addDeepLink(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();

        String className = null;
        String host = null;
        for (int i = 0; i < cnt; ++i) {
            String attrName = parser.getAttributeName(i);
            if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            } else if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_HOST)) {
                host = parser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create DeepLink Object failure: object is null");
        } else {
            if (obj instanceof IDeepLink) {
                if (host == null) {
                    Log.e(TAG, "Host is null");
                    return;
                }

                addDeepLink(host, (IDeepLink) obj);
            } else {
                Log.e(TAG, "Create DeepLink Object failure: object is not IDeepLink");
            }
        }
    }

    /**
     * DeepLinkDispatcher keys the handler by host, for example AppEventManager under
     * "app.event.manager".
     */
    private void addDeepLink(String host, IDeepLink deepLink) {
        DeepLinkDispatcher.getInstance().addDeepLink(host, deepLink);
    }

    /**
     * Same className lookup as addChannel, with the result type-checked against ILogEvent.
     */
    private void addLogEvent(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();

        String className = null;
        for (int i = 0; i < cnt; ++i) {
            String attrName = parser.getAttributeName(i);
            if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create LogEvent Object failure: object is null");
        } else {
            if (obj instanceof ILogEvent) {
                addLogEvent((ILogEvent) obj);
            } else {
                Log.e(TAG, "Create LogEvent Object failure: object is not ILogEvent");
            }
        }
    }

    /**
     * Log events go only to LogImpl, not to the lifecycle or session registries.
     */
    private void addLogEvent(ILogEvent logEvent) {
        LogImpl.getInstance().addLogEvent(logEvent);
    }

    /**
     * Same className lookup as addChannel, with the result type-checked against IRequest.
     */
    private void addRequest(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();

        String className = null;
        for (int i = 0; i < cnt; ++i) {
            String attrName = parser.getAttributeName(i);
            if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
        } else {
            if (obj instanceof IRequest) {
                addRequest((IRequest) obj);
            } else {
                Log.e(TAG, "Create Request Object failure: object is not IRequest");
            }
        }
    }

    /**
     * A request receives both application lifecycle and session callbacks.
     */
    private void addRequest(IRequest request) {
        // activity
        ActivityManager.getInstance().addApplicationCallback(request);

        // session
        SessionImpl.getInstance().addSessionCallback(request);
    }

    /**
     * Undoes both registrations made by addRequest, in the same order.
     */
    private void removeRequest(IRequest request) {
        // activity
        ActivityManager.getInstance().removeApplicationCallback(request);

        // session
        SessionImpl.getInstance().removeSessionCallback(request);
    }

    /**
     * Reads className and location, creates the instance, then turns location into an inclusive
     * range. The range is not checked for lower <= upper.
     */
    private void addUIView(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();

        String className = null;
        String location = null;
        for (int i = 0; i < cnt; ++i) {
            String attrName = parser.getAttributeName(i);
            if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            } else if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_LOCATION)) {
                location = parser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create UIView Object failure: object is null");
        } else {
            if (obj instanceof IUIView) {
                if (location == null) {
                    Log.e(TAG, "Location is null");
                    return;
                }

                // location is either "N" or "lower.upper"
                int lowerLoc;
                int upperLoc;
                // Examples: "5" gives 5..5. "10.20" gives 10..20. "10.20.30" gives 10..30, because
                // the lower part ends at the first dot and the upper part starts after the last
                // dot. "7." gives 7..7. Non-numeric text throws NumberFormatException, which ends
                // the XML pass.
                int dot1 = location.indexOf(".");
                if (-1 == dot1) {
                    lowerLoc = Integer.parseInt(location);
                    upperLoc = lowerLoc;
                } else {
                    int dot2 = location.lastIndexOf(".");

                    lowerLoc = Integer.parseInt(location.substring(0, dot1));
                    // A trailing dot leaves nothing after it, so the upper bound falls back to the
                    // lower one.
                    if (((dot2 + 1) < location.length())) {
                        upperLoc = Integer.parseInt(location.substring(dot2 + 1));
                    } else {
                        upperLoc = lowerLoc;
                    }
                }

                addUIView(lowerLoc, upperLoc, (IUIView) obj);
            } else {
                Log.e(TAG, "Create UIView Object failure: object is not IUIView");
            }
        }
    }

    /**
     * The view receives its range through setLocation before it is registered for lifecycle and
     * session callbacks and stored in UIViewManager under the same bounds.
     */
    private void addUIView(int LocationRangeLower, int LocationRangeUpper, IUIView uiview) {
        uiview.setLocation(LocationRangeLower, LocationRangeUpper);

        // activity
        ActivityManager.getInstance().addApplicationCallback(uiview);

        // session
        SessionImpl.getInstance().addSessionCallback(uiview);

        // manager
        UIViewManager.getInstance().addUIView(LocationRangeLower, LocationRangeUpper, uiview);
    }

    /**
     * Besides ITCPSession, the object must implement ApplicationCallback and SessionCallback.
     * Otherwise the unchecked casts below throw ClassCastException, which ends the XML pass after
     * the object has already been added to TCPSessionManager.
     */
    private void addTCPSession(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();

        String className = null;
        for (int i = 0; i < cnt; ++i) {
            String attrName = parser.getAttributeName(i);
            if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
        } else {
            if (obj instanceof ITCPSession) {
                addTCPSession((ITCPSession) obj);

                // activity
                ActivityManager.getInstance().addApplicationCallback((ApplicationCallback) obj);

                // session
                SessionImpl.getInstance().addSessionCallback((SessionCallback) obj);
            } else {
                Log.e(TAG, "Create Request Object failure: object is not ITCPSession");
            }
        }
    }

    /**
     * TCPSessionManager holds plugin sessions here and is itself registered as a core request in
     * loadCoreClass.
     */
    private void addTCPSession(ITCPSession tcpSession) {
        TCPSessionManager.getInstance().addTCPSession(tcpSession);
    }

    /**
     * Same className lookup as addChannel, with the result type-checked against ITransfer. The log
     * messages reuse the Request wording.
     */
    private void addTransfer(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();

        String className = null;
        for (int i = 0; i < cnt; ++i) {
            String attrName = parser.getAttributeName(i);
            if (attrName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
        } else {
            if (obj instanceof ITransfer) {
                addTransfer((ITransfer)obj);
            } else {
                Log.e(TAG, "Create Request Object failure: object is not ITransfer");
            }

        }
    }

    /**
     * Transfers go only to TransferManager, with no lifecycle or session callbacks.
     */
    private void addTransfer(ITransfer transfer) {
        TransferManager.getInstance().addTransfer(transfer);
    }
}
