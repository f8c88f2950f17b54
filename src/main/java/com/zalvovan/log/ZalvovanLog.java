/*
 * Builds platform log records as maps of named fields and hands each one to LogImpl, tagged with a
 * category number and an action number. Most methods read the game code from Configuration at call
 * time. signIn reads it from ConfigurationImpl, and receivedPushExecute takes it as an argument
 * and goes through savePlatformLog instead of sendPlatformLog. The attribution methods wait for
 * Utils.getAdvertisingId's callback before building their record with makeAttributionLog. The only
 * shared state is popupTime, set by showPopupView and read by closePopupView to time a popup.
 */
package com.zalvovan.log;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ZalvovanLog {

    /**
     * Category numbers passed as the first argument of sendPlatformLog. Several methods below pass
     * the same values as literals: 1 for ACCOUNT, 3 for GAME_START and 4 for APP_STATUS.
     */
    public static final int ACCOUNT = 1;

    public static final int SDK_VERSION = 6;
    public static final int GAME_START = 3;
    public static final int APP_STATUS = 4;

    public static final String TAG = "ZalvovanLog";

    public final static int COMMUNITY = 101;
    public final static int PROMOTION = 102;
    public final static int PUSH = 103;
    public final static int ATTRIBUTION = 104;
    public final static int FACEBOOK_DEEP_LINK = 7777;
    public final static int Latency = 201;

    /**
     * Epoch milliseconds of the last showPopupView call. It starts at 0 and is shared by all
     * callers, so a second showPopupView before a close overwrites the first start time.
     */
    private static long popupTime;

    public static void sendLatency(int actionIndex, Map<String, Object> jsonObject) {

        // Removes any Type key from the caller's own map, so the caller sees the change as well.
        // The map must be non-null and modifiable, or this line throws.
        if (jsonObject.containsKey("Type"))
            jsonObject.remove("Type");


        LogImpl.getInstance().sendPlatformLog(Latency, actionIndex, jsonObject);
    }

    public static void sendFacebookDeepLinkLog(Map<String, Object> jsonObject) {
        // The caller's map is sent as it is, under FACEBOOK_DEEP_LINK with action 1.
        LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, jsonObject);
    }

    /**
     * 게임 설치 시 발생하는 이벤트
     */
    public static void install(Context finalContext, final int finalAdKey, final String finalTargetGameCode, final String finalPlayerID) {
        // Nothing is sent until the advertising-id callback fires. The record is then built and
        // sent from inside that callback as action 3.
        Utils.getAdvertisingId(finalContext, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                final Map<String, Object> makeAttributionLog = makeAttributionLog(finalContext, finalAdKey, finalTargetGameCode, finalPlayerID);
                LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 3, makeAttributionLog);
            }
        });
    }

    /**
     * 게임 구동할 때 발생하는 이벤트
     */
    public static void launch(Context finalContext, final String finalTargetGameCode, final String finalPlayerID) {
        Utils.getAdvertisingId(finalContext, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                // Passes adKey 0, so makeAttributionLog leaves the ADKey field out of launch
                // records.
                final Map<String, Object> makeAttributionLog = makeAttributionLog(finalContext, 0, finalTargetGameCode, finalPlayerID);
                LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 4, makeAttributionLog);
            }
        });
    }

    public static synchronized void impression(Context finalContext, final int finalAdKey, final String finalTargetGameCode, final String finalPlayerID) {
        Utils.getAdvertisingId(finalContext, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                // Same flow as install, but the record is sent as action 1.
                final Map<String, Object> makeAttributionLog = makeAttributionLog(finalContext, finalAdKey, finalTargetGameCode, finalPlayerID);
                LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 1, makeAttributionLog);
            }
        });
    }

    /**
     * Fills the shared attribution fields. ADKey is added only when adKey is non-zero, so install
     * with adKey 5 gives six keys while launch gives five. PlatformADID holds whatever
     * getAdvertisingId returns when it is called with no callback.
     */
    private static Map<String, Object> makeAttributionLog(Context context, int adKey, String targetGameCode, String playerID) {
        Map<String, Object> LogMap = new HashMap<>();
        LogMap.put("GameCode", Configuration.getGameCode());
        if (adKey != 0) {
            LogMap.put("ADKey", adKey);
        }
        LogMap.put("TargetGameCode", targetGameCode);
        LogMap.put("UserID", playerID);
        LogMap.put("DeviceKey", Utils.getAndroidID(context));
        LogMap.put("PlatformADID", Utils.getAdvertisingId(context, null));


        return LogMap;
    }

    /**
     * 팝업이 노출된 시각을 기록
     */
    public static void showPopupView() {
        ZalvovanLog.popupTime = System.currentTimeMillis();
    }

    /**
     * 팝업이 닫힐 때 발생하는 로그
     */
    public static void closePopupView(int location, int popupKey, int crossSegmentId, long historyId, long segmentId) {
        // Time in milliseconds since showPopupView. For example, a popup shown at 10,000 and
        // closed at 13,500 gives a RemainTime of 3,500. Without an earlier showPopupView the start
        // is 0, and the value is the full current epoch time.
        long totalTime = System.currentTimeMillis() - ZalvovanLog.popupTime;
        final Map<String, Object> makeAttributionLog = new HashMap<>();
        makeAttributionLog.put("GameCode", Configuration.getGameCode());
        makeAttributionLog.put("RemainTime", totalTime);
        makeAttributionLog.put("Location", location);
        makeAttributionLog.put("PopupKey", popupKey);
        makeAttributionLog.put("CrossSegmentId", crossSegmentId);
        makeAttributionLog.put("HistoryId", historyId);
        makeAttributionLog.put("SegmentId", segmentId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 15, makeAttributionLog);
    }

    /**
     * 팝업 버튼을 눌렀을 때 발생하는 로그 정보
     */
    public static void clickPopupView(int location, int popupKey, int crossSegmentId, long historyId, long segmentId) {
        // Same fields as closePopupView minus RemainTime, sent as PROMOTION action 16. This method
        // neither reads nor resets popupTime.
        final Map<String, Object> makeAttributionLog = new HashMap<>();
        makeAttributionLog.put("GameCode", Configuration.getGameCode());
        makeAttributionLog.put("Location", location);
        makeAttributionLog.put("PopupKey", popupKey);
        makeAttributionLog.put("CrossSegmentId", crossSegmentId);
        makeAttributionLog.put("HistoryId", historyId);
        makeAttributionLog.put("SegmentId", segmentId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 16, makeAttributionLog);
    }

    /**
     * 푸시 메시지 Receive 시 수신기록 서버저장
     */
    public static void receivePush(String SenderId, int pushType, long crossSegmentId, long historyId, long segmentId) {

        final Map<String, Object> makeRemoteNotificationLog = new HashMap<>();
        makeRemoteNotificationLog.put("GameCode", Configuration.getGameCode());

        // An all-digit SenderId is stored as a Long, so "12345" is logged as the number 12345.
        // "ab12", an empty id or a null id is stored as given. A digit string beyond the range of
        // long makes Long.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(SenderId) && TextUtils.isDigitsOnly(SenderId))
            makeRemoteNotificationLog.put("SenderId", Long.valueOf(SenderId));
        else
            makeRemoteNotificationLog.put("SenderId", SenderId);

        makeRemoteNotificationLog.put("PushType", pushType);
        makeRemoteNotificationLog.put("CrossSegmentId", crossSegmentId);
        makeRemoteNotificationLog.put("HistoryId", historyId);
        makeRemoteNotificationLog.put("SegmentId", segmentId);

        LogImpl.getInstance().sendPlatformLog(PUSH, 3, makeRemoteNotificationLog);

    }


    public static void receivedPushExecute(Context context, String gameCode, String SenderId, long crossSegmentId, long historyId, long segmentId) {
        final Map<String, Object> makeRemoteNotificationLog = new HashMap<>();
        // Takes the game code from the argument rather than from Configuration. The record and the
        // context go to savePlatformLog, not sendPlatformLog.
        makeRemoteNotificationLog.put("GameCode", gameCode);

        if (!TextUtils.isEmpty(SenderId) && TextUtils.isDigitsOnly(SenderId))
            makeRemoteNotificationLog.put("SenderId", Long.valueOf(SenderId));
        else
            makeRemoteNotificationLog.put("SenderId", SenderId);

        makeRemoteNotificationLog.put("CrossSegmentId", crossSegmentId);
        makeRemoteNotificationLog.put("HistoryId", historyId);
        makeRemoteNotificationLog.put("SegmentId", segmentId);

        LogImpl.getInstance().savePlatformLog(context, PUSH, 4, makeRemoteNotificationLog);
    }

    /**
     * 포어그라운드 시작시 발생하는 이벤트
     */
    public static void foreGround() {
        Map<String, Object> loginLogMap = new HashMap<>();
        loginLogMap.put("GameCode", Configuration.getGameCode());
        // The literal 4 equals APP_STATUS. foreGround uses action 2 and backGround uses action 1.
        LogImpl.getInstance().sendPlatformLog(4, 2, loginLogMap);
    }

    /**
     * 백그라운드 시작시 발생하는 이벤트
     */
    public static void backGround() {
        Map<String, Object> loginLogMap = new HashMap<>();
        loginLogMap.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(4, 1, loginLogMap);
    }

    /**
     * 게임스타트 발생하는 이벤트
     */
    public static void gameStart() {
        Map<String, Object> loginLogMap = new HashMap<>();
        loginLogMap.put("GameCode", Configuration.getGameCode());
        // ChannelCode is the integer 100 here and in signIn, while the community methods pass it
        // as a string supplied by the caller.
        loginLogMap.put("ChannelCode", 100);
        LogImpl.getInstance().sendPlatformLog(3, 1, loginLogMap);
    }

    /**
     * 계정 선택시 발생하는 이벤트(100번)
     */
    public static void signIn(Context context) {
        Map<String, Object> loginLogMap = new HashMap<>();
        loginLogMap.put("ChannelCode", 100);
        // Reads the game code from the ConfigurationImpl instance rather than from the static
        // Configuration.getGameCode used elsewhere.
        loginLogMap.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 2, loginLogMap);
    }

    /**
     * 채널 연동시 발생하는 이벤트
     */
    public static void connectToChannel(String ActionChannelType, String ActionChannelUserId) {
        Map<String, Object> connectLogMap = new HashMap<>();
        connectLogMap.put("ActionChannelType", ActionChannelType);
        connectLogMap.put("ActionChannelUserId", ActionChannelUserId);
        connectLogMap.put("GameCode", Configuration.getGameCode());
        // Category 1 equals ACCOUNT. Connect and disconnect send the same two channel fields and
        // differ only in action 8 versus 9.
        LogImpl.getInstance().sendPlatformLog(1, 8, connectLogMap);
    }

    /**
     * 채널 연동해지시 발생하는 이벤트
     */
    public static void disconnecToChannel(String ActionChannelType, String ActionChannelUserId) {
        Map<String, Object> connectLogMap = new HashMap<>();
        connectLogMap.put("ActionChannelType", ActionChannelType);
        connectLogMap.put("ActionChannelUserId", ActionChannelUserId);
        connectLogMap.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(1, 9, connectLogMap);
    }

    /**
     * SDK 킷 이름과 버전을 로그 서버로 전송
     */
    public static void sendNewVersion(String kitName, String version, String currentGameCode){
        Map<String,Object> versionLogMap = new HashMap<>();
        // These keys are lower camel case, including gameCode, unlike the GameCode key in the
        // other records. The game code comes from the caller.
        versionLogMap.put("kitName",kitName);
        versionLogMap.put("version", version);
        versionLogMap.put("gameCode", currentGameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION,1,versionLogMap);
    }

    /**
     * 친구 목록 조회 시 발생
     */
    public static void getBuddyList(int playBuddy_CNT, int unplayBuddy_CNT, String channelCode) {
        Map<String, Object> getBuddyListLogMap = new HashMap<>();
        // Counts are stored as given; zero or negative values are not checked.
        getBuddyListLogMap.put("PlayBuddy_CNT", playBuddy_CNT);
        getBuddyListLogMap.put("UnplayBuddy_CNT", unplayBuddy_CNT);
        getBuddyListLogMap.put("GameCode", Configuration.getGameCode());
        getBuddyListLogMap.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 1, getBuddyListLogMap);
    }

    /**
     * 친구 초대장 리스트 조회 시 발생
     */
    public static void getInviteList(String channelCode, int invite_CNT) {
        Map<String, Object> getInviteListLogMap = new HashMap<>();
        getInviteListLogMap.put("Invite_CNT", invite_CNT);
        getInviteListLogMap.put("GameCode", Configuration.getGameCode());
        getInviteListLogMap.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 6, getInviteListLogMap);
    }

    /**
     * 내가 받은 초대 리스트 조회 시 발생
     */
    public static void getInviterList(String channelCode) {
        // Apart from any counts, each community method sends only GameCode and the caller's
        // channel code, each under its own COMMUNITY action number.
        Map<String, Object> getInviterListLogMap = new HashMap<>();
        getInviterListLogMap.put("GameCode", Configuration.getGameCode());
        getInviterListLogMap.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 8, getInviterListLogMap);
    }

    /**
     * 내 프로필 조회 시 발생
     */
    public static void getMyProfile(String channelCode) {
        Map<String, Object> getMyProfileLogMap = new HashMap<>();
        getMyProfileLogMap.put("GameCode", Configuration.getGameCode());
        getMyProfileLogMap.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, getMyProfileLogMap);
    }

    /**
     * 받은 초대 삭제 시 발생
     */
    public static void deleteInviters(String channelCode) {
        Map<String, Object> deleteInvitersLogMap = new HashMap<>();
        deleteInvitersLogMap.put("GameCode", Configuration.getGameCode());
        deleteInvitersLogMap.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 9, deleteInvitersLogMap);
    }

    /**
     * 포스트를 등록할 때 발생
     */
    public static void postStory(String channelCode) {
        Map<String, Object> postStoryLogMap = new HashMap<>();
        postStoryLogMap.put("GameCode", Configuration.getGameCode());
        postStoryLogMap.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 3, postStoryLogMap);
    }

    /**
     * 푸시 설정 갱신 로그
     */
    public static void updatePush() {
        Map<String, Object> updatePushLogMap = new HashMap<>();
        updatePushLogMap.put("GameCode", Configuration.getGameCode());
        // The PUSH actions used in this class are 1 for updatePush, 2 for sendPush, 3 for
        // receivePush and 4 for receivedPushExecute.
        LogImpl.getInstance().sendPlatformLog(PUSH, 1, updatePushLogMap);
    }

    /**
     * 특정 사용자에게 Push 메시지 발송시 서버에 저장
     */
    public static void sendPush(String receiverId) {
        Map<String, Object> sendPushLogMap = new HashMap<>();
        sendPushLogMap.put("GameCode", Configuration.getGameCode());
        sendPushLogMap.put("ReceiverId", receiverId);
        LogImpl.getInstance().sendPlatformLog(PUSH, 2, sendPushLogMap);
    }
    /**
     * WorldId를 플랫폼 log server로 전달
     */
    public static void sendSetWorldLog(String worldId) {
        Map<String, Object> setWorldLogMap = new HashMap<>();
        setWorldLogMap.put("GameCode", Configuration.getGameCode());
        setWorldLogMap.put("WorldId", worldId);
        // Category 1 equals ACCOUNT. Setting and removing a world id differ only in action 20
        // versus 21, and a null worldId is stored as a null value in the map.
        LogImpl.getInstance().sendPlatformLog(1, 20, setWorldLogMap);
    }

    /**
     * 월드 아이디 삭제 로그를 서버에 전달
     */
    public static void sendRemoveWorldLog(String worldId) {
        Map<String, Object> removeWorldLogMap = new HashMap<>();
        removeWorldLogMap.put("GameCode", Configuration.getGameCode());
        removeWorldLogMap.put("WorldId", worldId);
        LogImpl.getInstance().sendPlatformLog(1, 21, removeWorldLogMap);
    }
}
