/*
 * Exposes the session API to Unity as static methods that take and return plain ints and strings.
 * Integer channel codes are turned into channel names by scanning ChannelManager and back again,
 * and int values into CipherType and ChannelConnectOptionType. Asynchronous calls take a
 * handlerNum: zero passes a null listener, so no reply is sent, while any other number wraps the
 * callback so its Result and data, turned into maps and lists, go back through
 * NMGUnityPlayer.sendMessage tagged with that number. createSession records the game object that
 * later replies are addressed to, and every other call goes through Session.getInstance().
 */
package com.zalvovan.unity;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ChannelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGSessionUnity {
    private static final String TAG = NMGSessionUnity.class.getSimpleName();

    /**
     * Looks up the channel by name and parses its string code as an int; Integer.parseInt throws
     * NumberFormatException if the code is not numeric. Used to turn channel names arriving in
     * callbacks into the codes Unity works with.
     */
    private static int getChannelCode(String channelName) {
        return Integer.parseInt(ChannelManager.getInstance().getChannel(channelName).getCode());
    }

    /**
     * Maps Unity's int to an option type: 0 gives Cancel, 2 LoadChannelConnection and 3
     * CreateChannelConnection; any other value, 1 included, keeps the Cancel default.
     */
    private static Session.ChannelConnectOptionType getChannelConnectOptionType(int value) {
        Session.ChannelConnectOptionType optionType = Session.ChannelConnectOptionType.Cancel;
        switch (value) {
            case 0:
                optionType = Session.ChannelConnectOptionType.Cancel;
                break;
            case 2:
                optionType = Session.ChannelConnectOptionType.LoadChannelConnection;
                break;
            case 3:
                optionType = Session.ChannelConnectOptionType.CreateChannelConnection;
                break;
        }
        return optionType;
    }

    /**
     * Reverse of getChannelCode: scans every registered channel key and returns the first whose
     * parsed code equals channelCode, so code 3 matches a channel whose code string is "3".
     * Returns null when nothing matches, and callers hand that null straight to Session.
     */
    private static String getChannelName(int channelCode) {
        for (String key : ChannelManager.getInstance().getChannelKeys()) {
            if (channelCode == Integer.parseInt(ChannelManager.getInstance().getChannel(key).getCode())) {
                return key;
            }
        }
        return null;
    }

    /**
     * 0 maps to RC4_40 and 1 to AES_128_CBC; any other value falls back to RC4_40.
     */
    private static CipherType getCipherType(int value) {
        CipherType cipherType = CipherType.RC4_40;
        switch (value) {
            case 0:
                cipherType = CipherType.RC4_40;
                break;
            case 1:
                cipherType = CipherType.AES_128_CBC;
                break;
        }
        return cipherType;
    }

    /**
     * The channel name is resolved on the calling thread, then the connect call is posted to the
     * current activity's UI thread, so this method returns before the connection starts.
     */
    public static void nmg_session_connectToChannel(final int channelCode, final int handlerNum) {
        Log.i(TAG, "nmg_session_connectToChannel (channelCode: " + channelCode + ")");
        final String channelName = getChannelName(channelCode);
        if (handlerNum == 0) {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Session.getInstance().connectToChannel(channelName, null);
                }
            });
        } else {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Session.getInstance().connectToChannel(channelName, new Session.ConnectToChannelListener() {
                        @Override
                        public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                            // The reply carries the Result plus channelConnectOptionList, which
                            // stays null when the session gives no list; each option becomes a map
                            // of its type value, player id, channel code (converted back from the
                            // option's channel name), channel id and region, the same fields
                            // selectChannelConnectOption takes back.
                            NMGMessage message = new NMGMessage(handlerNum, result);
                            List<Map<String, Object>> param = null;
                            if (channelConnectOptionList != null) {
                                param = new ArrayList<>();
                                for (Session.ChannelConnectOption option : channelConnectOptionList) {
                                    Map<String, Object> m = new HashMap<>();
                                    m.put("type", option.getType().getValue());
                                    m.put("playerId", option.getPlayerID());
                                    m.put("channelCode", getChannelCode(option.getChannelName()));
                                    m.put("channelId", option.getChannelID());
                                    m.put("region", option.getRegion());
                                    param.add(m);
                                }
                            }
                            message.put("channelConnectOptionList", param);
                            NMGUnityPlayer.sendMessage(message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Unlike connectToChannel, this calls Session on the caller's thread; with handlerNum 0 the
     * outcome is never reported to Unity.
     */
    public static void nmg_session_copyPlayerIdWithOTP(String otp, final int handlerNum) {
        Log.i(TAG, "nmg_session_copyPlayerIdWithOTP");
        if (handlerNum == 0) {
            Session.getInstance().copyPlayerIDWithOTP(otp, null);
        } else {
            Session.getInstance().copyPlayerIDWithOTP(otp, new Session.CopyPlayerIDWithOTPListener() {
                @Override
                public void onCopy(Result result, Session.RestrictOTPInput restrictOTPInput) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    Map<String, Object> param = null;
                    // restrictOTPInput is sent as null when absent, otherwise as a map of fail
                    // count and retry date time.
                    if (restrictOTPInput != null) {
                        param = new HashMap<>();
                        param.put("failCount", restrictOTPInput.getFailCount());
                        param.put("retryDateTime", restrictOTPInput.getRetryDateTime());
                    }
                    message.put("restrictOTPInput", param);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Stores the Unity game object name before creating the session so later replies are addressed
     * to it; returns Session.createSession's result as is.
     */
    public static boolean nmg_session_createSession(String gameObject) {
        NMGUnityPlayer.setGameObject(gameObject);
        return Session.createSession(NMGUnityPlayer.getCurrentActivity());
    }

    /**
     * An unknown channelCode yields a null name, which is passed to Session as is; the reply holds
     * only the Result.
     */
    public static void nmg_session_disconnectFromChannel(int channelCode, final int handlerNum) {
        Log.i(TAG, "nmg_session_disconnectFromChannel (channelCode: " + channelCode + ")");
        if (handlerNum == 0) {
            Session.getInstance().disconnectFromChannel(getChannelName(channelCode), null);
        } else {
            Session.getInstance().disconnectFromChannel(getChannelName(channelCode), new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * Returns the channel ID Session holds for the channel whose code matches channelCode.
     */
    public static String nmg_session_getChannelId(int channelCode) {
        Log.i(TAG, "nmg_session_getChannelId (channelCode: " + channelCode + ")");
        return Session.getInstance().getChannelID(getChannelName(channelCode));
    }

    /**
     * Builds a JSON string with the requested type number, secret key and AES initial vector, or
     * returns null when Session has no cipher data for that type. The echoed cipherTypeNum is the
     * raw input, so an unmapped number such as 5 comes back as 5 though the lookup used RC4_40.
     */
    public static String nmg_session_getCipherData(int cipherType) {
        Log.i(TAG, "nmg_session_getCipherData (cipherTypeNum: " + cipherType + ")");
        Cipher cipher = Session.getInstance().getCipherData(getCipherType(cipherType));
        if (cipher != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("cipherTypeNum", cipherType);
                obj.put("secretKey", cipher.getSecretKey());
                obj.put("aesInitialVector", cipher.getAESInitialVector());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return obj.toString();
        }
        return null;
    }

    /**
     * This and the getters below pass Session values through unchanged, on the calling thread.
     */
    public static String nmg_session_getConnectedChannelsByAuthServer() {
        Log.i(TAG, "nmg_session_getConnectedChannelsByAuthServer");
        return Session.getInstance().getConnectedChannelsByAuthServer();
    }

    public static String nmg_session_getCountryCode() {
        Log.i(TAG, "nmg_session_getCountryCode");
        return Session.getInstance().getCountryCode();
    }

    public static String nmg_session_getGameToken() {
        Log.i(TAG, "nmg_session_getGameToken");
        return Session.getInstance().getGameToken();
    }

    public static String nmg_session_getIPAddress() {
        Log.i(TAG, "nmg_session_getIpAddress");
        return Session.getInstance().getIPAddress();
    }

    public static String nmg_session_getJoinedCountryCode() {
        Log.i(TAG, "nmg_session_joinedCountryCode");
        return Session.getInstance().getJoinedCountryCode();
    }

    public static String nmg_session_getPlayerId() {
        Log.i(TAG, "nmg_session_getPlayerId");
        return Session.getInstance().getPlayerID();
    }

    public static String nmg_session_getRegion() {
        Log.i(TAG, "nmg_session_getRegion");
        return Session.getInstance().getRegion();
    }

    public static String nmg_session_getWorld() {
        Log.i(TAG, "nmg_session_getWorld");
        return Session.getInstance().getWorld();
    }

    /**
     * The reply holds the issued otp string and the authentication history list, each entry mapped
     * to game code, player id and creation date; the list is null when Session gives none.
     */
    public static void nmg_session_issueOTP(final int handlerNum) {
        Log.i(TAG, "nmg_session_issueOTP");
        if (handlerNum == 0) {
            Session.getInstance().issueOTP(null);
        } else {
            Session.getInstance().issueOTP(new Session.IssueOTPListener() {
                @Override
                public void onIssue(Result result, String otp, List<Session.OTPAuthenticationHistory> otpAuthenticationHistoryList) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("otp", otp);
                    List<Map<String, Object>> param = null;
                    if (otpAuthenticationHistoryList != null) {
                        param = new ArrayList<>();
                        for (Session.OTPAuthenticationHistory history : otpAuthenticationHistoryList) {
                            Map<String, Object> m = new HashMap<>();
                            m.put("gameCode", history.getGameCode());
                            m.put("playerId", history.getPlayerID());
                            m.put("creationDate", history.getCreationDate());
                            param.add(m);
                        }
                    }
                    message.put("otpAuthenticationHistoryList", param);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_session_removeWorld() {
        Log.i(TAG, "nmg_session_removeWorld");
        Session.getInstance().removeWorld();
    }

    /**
     * The reply nests two optional objects: otpInfo (otp, player id, region and its own history
     * list) and restrictOTPInput (fail count and retry time). Each is null when Session passes
     * null, and the history list inside otpInfo is null on its own when that list is absent.
     */
    public static void nmg_session_requestOTPInfo(String otp, final int handlerNum) {
        Log.i(TAG, "nmg_session_requestOTPInfo");
        if (handlerNum == 0) {
            Session.getInstance().requestOTPInfo(otp, null);
        } else {
            Session.getInstance().requestOTPInfo(otp, new Session.RequestOTPInfoListener() {
                @Override
                public void onReceived(Result result, Session.OTPInfo otpInfo, Session.RestrictOTPInput restrictOTPInput) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    Map<String, Object> otpInfoParam = null;
                    if (otpInfo != null) {
                        otpInfoParam = new HashMap<>();
                        otpInfoParam.put("otp", otpInfo.getOTP());
                        otpInfoParam.put("playerId", otpInfo.getPlayerID());
                        otpInfoParam.put("region", otpInfo.getRegion());
                        List<Map<String, Object>> otpAuthenticationHistoryListParam = null;
                        List<Session.OTPAuthenticationHistory> otpAuthenticationHistoryList = otpInfo.getOTPAuthenticationHistoryList();
                        if (otpAuthenticationHistoryList != null) {
                            otpAuthenticationHistoryListParam = new ArrayList<>();
                            for (Session.OTPAuthenticationHistory history : otpAuthenticationHistoryList) {
                                Map<String, Object> m = new HashMap<>();
                                m.put("gameCode", history.getGameCode());
                                m.put("playerId", history.getPlayerID());
                                m.put("creationDate", history.getCreationDate());
                                otpAuthenticationHistoryListParam.add(m);
                            }
                        }
                        otpInfoParam.put("otpAuthenticationHistoryList", otpAuthenticationHistoryListParam);
                    }
                    message.put("otpInfo", otpInfoParam);

                    Map<String, Object> restrictOTPInputParam = null;
                    if (restrictOTPInput != null) {
                        restrictOTPInputParam = new HashMap<>();
                        restrictOTPInputParam.put("failCount", restrictOTPInput.getFailCount());
                        restrictOTPInputParam.put("retryDateTime", restrictOTPInput.getRetryDateTime());
                    }
                    message.put("restrictOTPInput", restrictOTPInputParam);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_session_resetSession() {
        Log.i(TAG, "nmg_session_resetSession");
        Session.getInstance().resetSession();
    }

    /**
     * Rebuilds a ChannelConnectOption from the fields Unity got in connectToChannel's reply,
     * converting the type number and channel code back; for example type 2 with a registered code
     * selects LoadChannelConnection on that channel's name.
     */
    public static void nmg_session_selectChannelConnectOption(int optionTypeNum, int channelCode, String playerId, String channelId, String region, final int handlerNum) {
        Log.i(TAG, "nmg_session_selectChannelConnectOption(type: " + optionTypeNum + ", channelCode: " + channelCode + ", playerId: " + playerId + ", channelId: " + channelId + ", region: " + region + ")");
        Session.ChannelConnectOptionType type = getChannelConnectOptionType(optionTypeNum);
        Session.ChannelConnectOption option = new Session.ChannelConnectOption(type, playerId, getChannelName(channelCode), channelId, region);
        if (handlerNum == 0) {
            Session.getInstance().selectChannelConnectOption(option, null);
        } else {
            Session.getInstance().selectChannelConnectOption(option, new Session.SelectChannelConnectOptionListener() {
                @Override
                public void onSelect(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * Registers a standing listener rather than a one-shot callback: every channel sign-in reports
     * the Result and the channel's code, derived from its name. handlerNum 0 passes null as the
     * listener.
     */
    public static void nmg_session_setChannelSignIn(final int handlerNum) {
        Log.i(TAG, "nmg_session_setChannelSignIn");
        if (handlerNum == 0) {
            Session.getInstance().setChannelSignInListener(null);
        } else {
            Session.getInstance().setChannelSignInListener(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, String channelName) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("channelCode", getChannelCode(channelName));
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_session_setWorld(String world) {
        Log.i(TAG, "nmg_session_setWorld (worldId: " + world + ")");
        Session.getInstance().setWorld(world);
    }

    /**
     * The reply holds only the Result.
     */
    public static void nmg_session_signIn(final int handlerNum) {
        Log.i(TAG, "nmg_session_signIn");
        if (handlerNum == 0) {
            Session.getInstance().signIn(null);
        } else {
            Session.getInstance().signIn(new Session.SignInListener() {
                @Override
                public void onSignIn(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }
}
