/*
 * Keeps the registry of IChannel plugins keyed by name and links an external channel account to
 * the game player held in SessionImpl. connectToChannel starts a channel sign-in.
 * requestPlayerInfoByChannelID asks the auth server which player and channel IDs are already
 * mapped, then binds the channel, reports success, or returns ChannelConnectOption choices that
 * the caller passes back through selectChannelConnectOption. A chosen option leads to
 * createChannelConnection, which signs in a freshly generated player, or to loadChannelConnection,
 * which switches to an existing player; both rewrite session state in SessionImpl and
 * SessionDataManager and sign out the other channels. The volatile isCalledConnectToChannel flag
 * blocks a second connect until responseOnConnect clears it, and the response helpers deliver
 * results on the activity's UI thread when an activity exists.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances exist only through getInstance, since the constructor is private.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getName();

    /**
     * Set by connectToChannel and cleared only in responseOnConnect; volatile so a change made on
     * a network callback thread is seen by the next caller on another thread.
     */
    private volatile boolean isCalledConnectToChannel = false;
    /**
     * Registered channels keyed by IChannel.getName(); a plain HashMap, so the order in which
     * loops over channels visit them is unspecified.
     */
    Map<String, IChannel> channelMap = new HashMap<String, IChannel>();

    /**
     * Receives the results of channelAutoSignIn through responseChannelSignIn; while it is null
     * those results are dropped.
     */
    private volatile Session.ChannelSignInListener channelSignInListener;

    private ChannelManager() {
    }

    /**
     * Holder idiom: the instance is built when ChannelManagerHolder is first loaded, which happens
     * on the first getInstance call, and JVM class initialization runs that once.
     */
    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }

    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }

    /**
     * Returns false at the first channel that reports a bad configuration, so later channels are
     * not checked; an empty map yields true.
     */
    public boolean checkConfiguration() {
        for (String key : channelMap.keySet()) {
            if (!this.channelMap.get(key).checkConfiguration())
                return false;
        }

        return true;
    }

    /**
     * Calls initialize on each registered channel in map order.
     */
    void initialize() {
        for (String key : channelMap.keySet()) {
            this.channelMap.get(key).initialize();
        }
    }

    /**
     * Returns the map's live key view, so channels added later appear in it, and adding a channel
     * while a caller iterates it throws ConcurrentModificationException.
     */
    public Set<String> getChannelKeys() {
        return this.channelMap.keySet();
    }

    /**
     * A channel whose name is already registered replaces the earlier one.
     */
    void addChannel(final IChannel channel) {
        this.channelMap.put(channel.getName(), channel);
    }

    /**
     * Returns null for an unregistered name.
     */
    public IChannel getChannel(String channelName) {
        return this.channelMap.get(channelName);
    }

    public void print() {
        for (String key : this.channelMap.keySet()) {
            this.channelMap.get(key).print();
        }
    }

    /**
     * Gives the channel ID stored on the device for channelName, but only while the session holds
     * a game token; without one it returns null even if an ID is stored.
     */
    public String getChannelID(final String channelName) {
        if (SessionImpl.getInstance().getGameToken() == null) {
            Log.v(TAG, "getChannelID. Not SignIn . return null : " + channelName);
            return null;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        String channelID = ChannelDataManager.getConnectedChannelID(context, channelName);

        return channelID;
    }

    /**
     * Passing null clears the saved listener; a non-null listener replaces the previous one.
     */
    public void setChannelSignInListener(Session.ChannelSignInListener channelSignInListener) {
        Log.v(TAG, "setChannelSignInListener. channelSignInListener : " + channelSignInListener);

        if (channelSignInListener == null) {
            Log.v(TAG, "channelSignInListener is null. try to delete previous channelSingInListenr");
            String logMessage = "";

            if (this.channelSignInListener == null) {
                logMessage = "saved channelSignInListener is null";
            }
            else {
                this.channelSignInListener = null;
                logMessage = "saved channelSignInListener is removed";
            }

            Log.v(TAG, logMessage);

            return;
        }

        Log.v(TAG, "previous channelSignInListener : " + channelSignInListener);
        this.channelSignInListener = channelSignInListener;
        Log.v(TAG, "after channelSignInListener : " + channelSignInListener);
        Log.v(TAG, "setChannelSignInListener was set");
    }

    /**
     * Asks the auth server which player and channel IDs are mapped for channelID and resolves the
     * connect request from the answer. channelName must be registered, since channel is
     * dereferenced at once. Server and parse failures end in responseOnConnect with an empty
     * option list.
     */
    public void requestPlayerInfoByChannelID(final String channelName,
                                             String channelID,
                                             final Session.ConnectToChannelListener connectToChannelListener) {
        final String playerID = SessionImpl.getInstance().getPlayerID();
        String gameCode = Configuration.getGameCode();
        final IChannel channel = channelMap.get(channelName);
        final String channelCode = channel.getCode();
        final String finalChannelID = channelID;
        final String finalChannelKey = channel.getIdKey();
        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        String gameToken = SessionImpl.getInstance().getGameToken();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();

        ChannelNetwork.requestPlayerInfoByChannelID(authUrl, gameToken, gameCode, playerID, channelCode, finalChannelID, deviceKey,
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        // A transport failure skips parsing and passes the network Result straight
                        // to responseOnConnect with a null channel ID.
                        if (result.isSuccess() == true) {
                            try {
                                JSONObject resultObj = new JSONObject(response);
                                // getInt and getString throw JSONException when a field is
                                // missing, which the catch below turns into a fail Result;
                                // errorCode is therefore required even on success.
                                int resultCode = resultObj.getInt("resultCode");
                                String resultMessage = resultObj.getString("resultMessage");
                                int errorCode = resultObj.getInt("errorCode");

                                // Any resultCode other than 200 is reported as a failure carrying
                                // the server's codes and message, with no options offered.
                                if (200 != resultCode) {
                                    StringBuffer sb = new StringBuffer();

                                    sb.append("Zalvovan Auth Server").append(" errorCode : ").append(errorCode).append(", ")
                                            .append("resultCode").append(" : ").append(resultCode).append(", ")
                                            .append("resultMessage : ").append(resultMessage);

                                    Result fail = new Result(65538, resultCode, sb.toString());
                                    responseOnConnect(channelCode, finalChannelID, connectToChannelListener, fail, new ArrayList<Session.ChannelConnectOption>());
                                    return;
                                }

                                JSONArray jsonArray = resultObj.getJSONArray("resultData");
                                String playerIDAtChannelID = new String();
                                String playerIDAtPlayerID = new String();

                                String gameRegionAtPlayerID = new String();
                                String gameRegionAtChannelID = new String();

                                // The three flags summarise resultData: isConnectedToPlayerID
                                // means the signed-in player already has an ID for this channel,
                                // isMatchedChannelID means that ID equals the requested one, and
                                // isConnectedToChannelID means the requested channel ID is already
                                // owned by some player.
                                boolean isConnectedToPlayerID = false;
                                boolean isConnectedToChannelID = false;
                                boolean isMatchedChannelID = false;

                                // Entries of type playerId, compared without case, describe the
                                // current player; an entry of any other type is taken as the entry
                                // for the requested channel ID. When several entries are of one
                                // kind, the last one's values win.
                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String resultType = jsonObject.getString("type");

                                    if (resultType.equalsIgnoreCase("playerId")) {
                                        // 로그인 한 플레이어 아이디와 매핑된 채널ID 유무
                                        JSONObject playerObj = jsonObject.getJSONObject("player");
                                        Log.d(TAG, "player: " + playerObj.toString());

                                        if (playerObj.has("gameRegion")) {
                                            gameRegionAtPlayerID = playerObj.optString("gameRegion");
                                            Log.v(TAG, "gameRegionAtPlayerID: " + gameRegionAtPlayerID);
                                        }

                                        // The player's channel ID is looked up under the key that
                                        // the channel returns from getIdKey, so each channel reads
                                        // its own field.
                                        if (playerObj.has(finalChannelKey)) {
                                            String channelIDOfGetting = playerObj.optString(finalChannelKey);
                                            if (channelIDOfGetting.equals(finalChannelID) == true) {
                                                isConnectedToPlayerID = true;
                                                isMatchedChannelID = true;
                                            } else {
                                                // The differing ID is kept so the Cancel option can
                                                // carry the channel ID the player already has.
                                                playerIDAtChannelID = channelIDOfGetting;
                                                isConnectedToPlayerID = true;
                                                isMatchedChannelID = false;
                                            }
                                        }
                                    } else {
                                        // 커넥트 요청한 채널ID와 매핑된 플레이어ID 유무
                                        JSONObject playerObj = jsonObject.getJSONObject("player");

                                        if (playerObj.has("gameRegion")) {
                                            gameRegionAtChannelID = playerObj.optString("gameRegion");
                                            Log.v(TAG, "gameRegionAtChannel: " + gameRegionAtChannelID);
                                        }

                                        // The owner's player ID of the requested channel ID is
                                        // kept for the LoadChannelConnection option.
                                        if (playerObj.has("playerId")) {
                                            playerIDAtPlayerID = playerObj.optString("playerId");
                                        }

                                        isConnectedToChannelID = true;
                                    }
                                }

                                // All three candidate options are built up front; the branches
                                // below add only some of them to options.
                                List<Session.ChannelConnectOption> options = new ArrayList<Session.ChannelConnectOption>();

                                // Cancel carries the current player and playerIDAtChannelID, which
                                // holds the player's differing channel ID or stays empty.
                                Session.ChannelConnectOption cancel = new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, playerID, channelName, playerIDAtChannelID, gameRegionAtPlayerID);
                                // The create option has a null player ID because that player does
                                // not exist yet; createChannelConnection generates it.
                                Session.ChannelConnectOption newChannelOption = new Session.ChannelConnectOption(Session.ChannelConnectOptionType.CreateChannelConnection, null, channelName, finalChannelID, gameRegionAtPlayerID);
                                Session.ChannelConnectOption existingChannelOption = new Session.ChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection, playerIDAtPlayerID, channelName, finalChannelID, gameRegionAtChannelID);

                                // Neither side is mapped, so the channel is bound straight to the
                                // current player through setChannelId, which reports through
                                // responseOnConnect.
                                if (isConnectedToPlayerID == false && isConnectedToChannelID == false) {
                                    Log.d(TAG, "ZalvovanS.Auth server info : channelID not exist");
                                    setChannelId(channelName, playerID, gameToken, connectToChannelListener);
                                } else if (isMatchedChannelID == true && isConnectedToChannelID == true) {
                                    Log.d(TAG, "ZalvovanS.Auth server info : already channelID saved");
                                    responseOnConnect(channelCode, finalChannelID, connectToChannelListener, result, new ArrayList<Session.ChannelConnectOption>());
                                } else if (isMatchedChannelID == false && isConnectedToChannelID == false) {
                                    // With provideOption true the caller gets the options inside a
                                    // fail Result and must answer through
                                    // selectChannelConnectOption; otherwise the new connection is
                                    // made at once and options stays empty.
                                    if (channel.provideOption() == true) {
                                        if (channel.provideCancelOption() == true) {
                                            options.add(cancel);
                                        }

                                        options.add(newChannelOption);

                                        Result fail = new Result(327683, -102102, options.toString());
                                        responseOnConnect(channelCode, finalChannelID, connectToChannelListener, fail, options);
                                    } else {
                                        createChannelConnection(channelName, newChannelOption, new Session.SelectChannelConnectOptionListener() {
                                            @Override
                                            public void onSelect(Result result) {
                                                responseOnConnect(channelCode, finalChannelID, connectToChannelListener, result, options);
                                            }
                                        });
                                    }
                                } else if (isMatchedChannelID == false && isConnectedToChannelID == true) {
                                    // The requested channel ID belongs to another player, so the
                                    // choice offered is to load that player; for example, the
                                    // player entry holds B, A was requested, and a channel entry
                                    // for A exists.
                                    if (channel.provideOption() == true) {
                                        if (channel.provideCancelOption() == true) {
                                            options.add(cancel);
                                        }

                                        options.add(existingChannelOption);

                                        Result fail = new Result(327682, -102101, options.toString());
                                        responseOnConnect(channelCode, finalChannelID, connectToChannelListener, fail, options);
                                    } else {
                                        // Without options the existing player is loaded at once
                                        // and its result is forwarded with the empty list.
                                        loadChannelConnection(channelName, existingChannelOption, new Session.SelectChannelConnectOptionListener() {
                                            @Override
                                            public void onSelect(Result result) {
                                                responseOnConnect(channelCode, finalChannelID, connectToChannelListener, result, options);
                                            }
                                        });
                                    }
                                } else {
                                    // Remaining case is matched without a channel entry, for
                                    // example resultData holding only a playerId entry whose ID
                                    // equals the requested one; it is reported as an error with no
                                    // options.
                                    Log.e(TAG, "Exception ouccure.");

                                    Result fail = new Result(65537, -102000, "Current playerID has mapped the authenticated channelID, but this channelID has no mapped playerID. Check authenticate server.");
                                    responseOnConnect(channelName, finalChannelID, connectToChannelListener, fail, new ArrayList<Session.ChannelConnectOption>());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                // Parse failures, including missing fields, become a fail Result
                                // with no channel ID.
                                Result fail = new Result(196613, -102004, e.getMessage());
                                responseOnConnect(channelCode, null, connectToChannelListener, fail, new ArrayList<Session.ChannelConnectOption>());
                            }
                        } else {
                            responseOnConnect(channelCode, null, connectToChannelListener, result, new ArrayList<Session.ChannelConnectOption>());
                        }
                    }
                });
    }

    /**
     * For each channel, compares the ID that the server's player record holds under getIdKey with
     * the one stored on the device. For example, stored 123 with record 123 triggers autoSignIn;
     * stored 123 with record empty or 456 signs the channel out; nothing stored leaves the channel
     * untouched.
     */
    void channelAutoSignIn() {
        JSONObject playerInfo = SessionImpl.getInstance().getPlayer();
        // Without a player record nothing is compared and no channel is touched.
        if (playerInfo == null) {
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();

        for (String key : getChannelKeys()) {
            final IChannel channel = this.channelMap.get(key);

            // The empty default makes a missing field compare as empty, which leads to sign-out
            // when an ID is stored.
            String channelUserID = playerInfo.optString(channel.getIdKey(), new String());
            String connectedChannelID = ChannelDataManager.getConnectedChannelID(context, key);

            // Empty branch: a channel with no stored ID is neither signed in nor signed out.
            if (TextUtils.isEmpty(connectedChannelID) == true) {
            }
            else if (TextUtils.isEmpty(channelUserID) == false && connectedChannelID.equals(channelUserID) == true) {
                Log.v(TAG, "try to channelSignIn " + key);
                final ChannelManager channelManager = this;
                // Auto sign-in results are routed through responseChannelSignIn to the listener
                // set by setChannelSignInListener.
                channel.autoSignIn(new Session.ChannelSignInListener() {
                    @Override
                    public void onChannelSignIn(Result result, String channelName) {
                        channelManager.responseChannelSignIn(result, channelName);
                    }
                });
            }
            else {
                Log.v(TAG, "not matched channel: " + key);
                // Sign-out here uses a listener that ignores the result.
                channel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {
                    }
                });
            }
        }
    }

    /**
     * Signs out every registered channel and ignores each result.
     */
    void resetChannel() {
        for (String key : getChannelKeys()) {
            final IChannel channel = this.channelMap.get(key);

            Log.v(TAG, "try to channelSignIn " + key);

            channel.signOut(new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {
                }
            });
        }
    }

    /**
     * Entry point for linking a channel. Checks run in this order: listener, name, registration,
     * busy flag, game token.
     */
    public void connectToChannel(final String channelName, final Session.ConnectToChannelListener connectToChannelListener) {
        Log.v(TAG, "API called : connectToChannel");

        // A null listener returns with no report at all.
        if (connectToChannelListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }
        // A null name and an unregistered channel are reported through responseOnConnect with a
        // null channel ID.
        if (channelName == null) {
            Log.e(TAG, "ChannelName is null");

            Result fail = new Result(196610, -102103, "ChannelName is null");
            responseOnConnect(channelName, null, connectToChannelListener, fail, new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        final IChannel channel = this.channelMap.get(channelName);
        if (channel == null) {
            Log.e(TAG, "Channel is null: " + channelName);

            Result fail = new Result(196611, -102100, "Not supported API");
            responseOnConnect(channelName, null, connectToChannelListener, fail, new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        // A second call while one is in progress is refused directly through onConnect, not
        // responseOnConnect, so the flag held by the first call stays set.
        if (true == this.isCalledConnectToChannel) {
            Result ret = new Result(196614, -102104, "Already API called : connectToChannel");
            connectToChannelListener.onConnect(ret, new ArrayList<Session.ChannelConnectOption>());
            return;
        }
        // From here on it is responseOnConnect that clears the flag.
        this.isCalledConnectToChannel = true;

        // Linking needs a signed-in session; the flag just set is cleared again by
        // responseOnConnect.
        if (SessionImpl.getInstance().getGameToken() == null) {
            Log.e(TAG, "Not authenticated");

            Result ret = new Result(196609, -102001, "Not authenticated");
            responseOnConnect(channel.getCode(), null, connectToChannelListener, ret, new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        final ChannelManager channelManager = this;
        // Success from the channel sign-in goes to the caller as is, without the UI-thread hop or
        // the connect log, and this branch does not clear isCalledConnectToChannel; failures go
        // through responseOnConnect, which clears it.
        channel.signIn(new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, final List<Session.ChannelConnectOption> options) {
                if (result.isSuccess() == true) {
                    connectToChannelListener.onConnect(result, options);
                } else {
                    channelManager.responseOnConnect(channel.getCode(), null, connectToChannelListener, result, options);
                }
            }
        });
    }

    /**
     * Signs a channel out and logs the disconnect when the channel reports code 0 and an ID had
     * been stored. A null listener makes the call return with no action; errors before signOut are
     * delivered through responseOnDisconenct.
     */
    public void disconnectFromChannel(String channelName, final Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        Log.v(TAG, "API called : disconnectFromChannel");

        if (disconnectFromChannelListener == null) {
            Log.e(TAG, "ChannelLogoutListener is null");
            return;
        }

        if (channelName == null) {
            Log.e(TAG, "Channel is null");

            if (disconnectFromChannelListener != null) {
                Result fail = new Result(196610, -104101, "Channel is null");
                responseOnDisconenct(disconnectFromChannelListener, fail);
            }
            return;
        }

        final IChannel channel = this.channelMap.get(channelName);
        if (channel == null) {
            Log.e(TAG, "Channel is null: " + channelName);

            Result fail = new Result(196611, -104100, "Not supported API");
            responseOnDisconenct(disconnectFromChannelListener, fail);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            // Read before signOut so that the logged ID is the one connected when the call began.
            final String disconnectChannelID = ChannelDataManager.getConnectedChannelID(context, channelName);

            channel.signOut(new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {
                    // Only code 0 counts as a disconnect worth logging; the listener is told
                    // either way, on whatever thread signOut calls back.
                    if (result.getCode() == 0) {
                        if (TextUtils.isEmpty(disconnectChannelID) == false) {
                            ZalvovanLog.disconnecToChannel(channel.getCode(), disconnectChannelID);
                        }
                    }
                    if (disconnectFromChannelListener != null) {
                        disconnectFromChannelListener.onDisconnect(result);
                    }
                }
            });
        }
    }

    /**
     * Applies the caller's pick from the options that requestPlayerInfoByChannelID returned. The
     * name and option checks run before the listener check, so those failures still go through
     * responseOnSelect, which drops them when the listener is null.
     */
    public void selectChannelConnectOption(String channelName, Session.ChannelConnectOption channelConnectOption, Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        if (channelName == null) {
            Log.e(TAG, "Channel is null");

            if (selectChannelConnectOptionListener != null) {
                Result fail = new Result(196610, -103103, "Channel is null");
                responseOnSelect(channelName, selectChannelConnectOptionListener, fail);
            }
            return;
        }

        if (channelConnectOption == null) {
            Result fail = new Result(196610, -103100, "channelConnectOption is null");
            responseOnSelect(channelName, selectChannelConnectOptionListener, fail);
            return;
        }

        if (selectChannelConnectOptionListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        // Only registered names go on; doSelectChannelConnectOption looks the channel up again
        // through getChannel.
        if (this.channelMap.containsKey(channelName) == true) {
            doSelectChannelConnectOption(channelName, channelConnectOption, selectChannelConnectOptionListener);
        } else {
            Result fail = new Result(196611, -103102, "Not supported API");
            responseOnSelect(channelName, selectChannelConnectOptionListener, fail);
        }
    }

    /**
     * Dispatches by option type: Cancel finishes here, while Create and Load return early because
     * they report later through the listener.
     */
    private void doSelectChannelConnectOption(String channelName, Session.ChannelConnectOption channelConnectOption, Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        IChannel channel = getChannel(channelName);
        if (channel == null) {
            String errorMsg = channelName + " SDK not found";
            Log.e(TAG, errorMsg);

            Result fail = new Result(196611, -103102, errorMsg);
            responseOnSelect(channelName, selectChannelConnectOptionListener, fail);
            return;
        }

        Result ret = null;

        if (channelConnectOption.getType() == Session.ChannelConnectOptionType.Cancel) {
            // Cancel signs the channel out with no listener and reports success without waiting
            // for the sign-out.
            channel.signOut(null);
            ret = new Result(0, "Success");
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.CreateChannelConnection) {
            Log.d(TAG, "Select set channel at new playerID");
            createChannelConnection(channelName, channelConnectOption, selectChannelConnectOptionListener);
            return;
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.LoadChannelConnection) {
            Log.d(TAG, "Select existing player ID");
            loadChannelConnection(channelName, channelConnectOption, selectChannelConnectOptionListener);
            return;
        } else {
            Log.e(TAG, "Not Supported Option");

            // Any other type is reported with its name as the message.
            String str = String.valueOf(channelConnectOption.getType());
            ret = new Result(196611, -103101, str + "");
        }

        responseOnSelect(channelName, selectChannelConnectOptionListener, ret);
    }

    /**
     * Switches the session to the existing player named in the option. setChannel receives the
     * current player ID and the target one. On success the stored and in-memory player ID, and the
     * region when non-empty, are replaced before a fresh session signIn, and the listener receives
     * that signIn result rather than setChannel's.
     */
    private void loadChannelConnection(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        final String channelConnectOptionPlayerID = channelConnectOption.getPlayerID();
        final String playerID = SessionImpl.getInstance().getPlayerID();
        final String gameToken = SessionImpl.getInstance().getGameToken();
        Context context = ActivityManager.getInstance().getApplicationContext();

        // Recorded for the target player before the server call, so it stays set even when
        // setChannel fails.
        SessionDataManager.setAgreeTermsOfService(context, channelConnectOptionPlayerID);

        final IChannel channel = this.channelMap.get(channelName);
        channel.setChannel(playerID, channelConnectOptionPlayerID, gameToken, new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> list) {
                if (result.isSuccess() == true) {
                    Log.d(TAG, "channelConnectOptionPlayerID : " + channelConnectOptionPlayerID);
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    SessionDataManager.setPlayerID(context, channelConnectOptionPlayerID);

                    SessionImpl.getInstance().setPlayerID(channelConnectOptionPlayerID);

                    String region = channelConnectOption.getRegion();
                    // An empty region leaves the previous region in place and only logs an error.
                    if (TextUtils.isEmpty(region)) {
                        Log.e(TAG, "region is null or empty");
                    }
                    else {
                        Log.v(TAG, "region was set " + region);
                        SessionDataManager.setRegion(context, region);
                        SessionImpl.getInstance().setRegion(region);
                    }

                    // The world is reset and the other channels are signed out before
                    // SessionImpl.signIn starts, leaving only this channel connected.
                    SessionImpl.getInstance().resetWorld();
                    channelLogoutWithoutCurrentChannel(channelName);

                    SessionImpl.getInstance().signIn(new Session.SignInListener() {
                        @Override
                        public void onSignIn(Result result) {
                            // onUpdated(4) and the connect log run whatever the signIn result is;
                            // the result then goes to the listener.
                            SessionImpl.getInstance().onUpdated(4);

                            ZalvovanLog.connectToChannel(channel.getCode(), ChannelDataManager.getConnectedChannelID(context, channelName));

                            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                        }
                    });

                    // The return keeps the success path from also reporting setChannel's result
                    // below.
                    return;
                }

                responseOnSelect(channelName, selectChannelConnectOptionListener, result);
            }
        });
    }

    /**
     * Binds the channel to playerID by passing it as both IDs to setChannel, then reports through
     * responseOnConnect, which also clears isCalledConnectToChannel. On failure the channel code
     * and ID stay null.
     */
    private void setChannelId(final String channelName, final String playerID, final String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        final IChannel channel = this.channelMap.get(channelName);
        channel.setChannel(playerID, playerID, gameToken,
                new Session.ConnectToChannelListener() {
                    @Override
                    public void onConnect(Result result, List<Session.ChannelConnectOption> list) {
                        String channelCode = null;
                        String channelID = null;
                        if (result.isSuccess() == true) {
                            Context context = ActivityManager.getInstance().getApplicationContext();
                            channelCode = channel.getCode();
                            channelID = ChannelDataManager.getConnectedChannelID(context, channelName);

                            // onUpdated(5) fires only when the bound player is the session's
                            // current one; called from createChannelConnection, the new ID is not
                            // current yet at this point, so it is skipped there.
                            if (playerID.equals(SessionImpl.getInstance().getPlayerID()) == true) {
                                SessionImpl.getInstance().onUpdated(5);
                            }
                        }
                        responseOnConnect(channelCode, channelID, connectToChannelListener, result, list);
                    }
                });
    }

    /**
     * Signs out each channel except channelName, passing no listener.
     */
    private void channelLogoutWithoutCurrentChannel(String channelName) {
        for (String key : getChannelKeys()) {
            if (key.equals(channelName) == false) {
                final IChannel channel = this.channelMap.get(key);
                channel.signOut(null);
            }
        }
    }

    /**
     * Creates a new player for the channel: it generates a player ID and device key, signs in to
     * the auth server with them, binds the channel with setChannelId, and only then writes the new
     * identity to SessionImpl and SessionDataManager. Those writes run only after setChannelId
     * succeeds; every failure path in between goes to responseOnSelect.
     */
    private void createChannelConnection(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // A UUID string is 36 characters with four hyphens, so each generated ID is 32 uppercase
        // hex characters.
        final String newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        final String newDeviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);


        StringBuffer sb = new StringBuffer();

        sb.append("newPlayerID").append(" : ").append(newPlayerID).append("\n")
                .append("newDeviceKey").append(" : ").append(newDeviceKey);

        Log.d(TAG, sb.toString());

        // The listener is built first and handed to SessionNetwork.signIn only after the
        // advertising ID arrives below.
        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess() == false) {
                    responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(response);
                    // optInt defaults to -1, so a missing resultCode counts as a failure instead
                    // of throwing.
                    int code = obj.optInt("resultCode", -1);
                    String message = obj.getString("resultMessage");

                    if (200 != code) {
                        StringBuffer errorSb = new StringBuffer();
                        errorSb.append("Zalvovan auth server is fail").append(" errorCode : ").append(code).append(" ,")
                                .append("errorMessage : ").append(message);

                        Result ret = new Result(65538, code, errorSb.toString());
                        responseOnSelect(channelName, selectChannelConnectOptionListener, ret);
                        return;
                    }

                    // These fields are read with getJSONObject and getString, which throw when a
                    // field is missing; the catch turns that into a fail Result.
                    JSONObject resultData = obj.getJSONObject("resultData");
                    final String gameToken = resultData.getString("gameToken");
                    Log.d(TAG, "gameToken received");

                    final JSONObject cipherKeyList = resultData.getJSONObject("cipherKeyList");
                    Log.d(TAG, "cipherKeyList received");

                    final JSONObject hmacInfoList = resultData.getJSONObject("hmacInfoList");
                    Log.d(TAG, "hmacInfoList received");

                    // The player object is read from the top level of the response, not from
                    // resultData.
                    final JSONObject player = obj.getJSONObject("player");
                    Log.d(TAG, "player : " + player);

                    // setChannelId reports through responseOnConnect, which clears
                    // isCalledConnectToChannel and runs this callback on the UI thread when an
                    // activity exists.
                    setChannelId(channelName, newPlayerID, gameToken, new Session.ConnectToChannelListener() {
                        @Override
                        public void onConnect(final Result result, List<Session.ChannelConnectOption> list) {
                            if (result.isSuccess() == true) {
                                Context context = ActivityManager.getInstance().getApplicationContext();
                                // The new player ID and device key are written both to storage and
                                // to memory, so the two stay in step.
                                SessionDataManager.setPlayerID(context, newPlayerID);

                                SessionImpl.getInstance().setPlayerID(newPlayerID);

                                SessionDataManager.setDeviceKey(context, newDeviceKey);
                                SessionImpl.getInstance().setDeviceKey(newDeviceKey);

                                if (player != null) {
                                    // optString returns an empty string for a missing field, so
                                    // the region or country code may be stored as empty.
                                    String region = player.optString("gameRegion");
                                    Log.d(TAG, "set region : " + region);
                                    SessionDataManager.setRegion(context, region);
                                    SessionImpl.getInstance().setRegion(region);

                                    String joinedCountryCode = player.optString("joinedCountryCode");
                                    Log.d(TAG, "set joinedCountryCode : " + joinedCountryCode);
                                    SessionDataManager.setJoinedCountryCode(context, joinedCountryCode);
                                    SessionImpl.getInstance().setJoinedCountryCode(joinedCountryCode);
                                }

                                // The token, key lists and player record from the sign-in response
                                // replace the old session's values after the world reset.
                                SessionImpl.getInstance().resetWorld();
                                SessionImpl.getInstance().setGameToken(gameToken);
                                SessionImpl.getInstance().setCipherKeyList(cipherKeyList);
                                SessionImpl.getInstance().setHmacInfoList(hmacInfoList);
                                SessionImpl.getInstance().setPlayer(player);

                                channelLogoutWithoutCurrentChannel(channelName);

                                // The sign-in log runs on the shared thread pool instead of the
                                // current thread.
                                ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                    }
                                });

                                // The update is announced before the connect log and before the
                                // result reaches the caller.
                                SessionImpl.getInstance().onUpdated(3);

                                ZalvovanLog.connectToChannel(channelMap.get(channelName).getCode(), ChannelDataManager.getConnectedChannelID(context, channelName));
                            }

                            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                        }
                    });
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                    Result fail = new Result(196613, -103004, jsone.getMessage());
                    responseOnSelect(channelName, selectChannelConnectOptionListener, fail);
                }
            }
        };

        final Context context = ActivityManager.getInstance().getApplicationContext();
        // The sign-in request is sent from inside the advertising ID callback, so nothing is sent
        // until that ID is delivered.
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                SessionNetwork.SignInInfos signInInfos = new SessionNetwork.SignInInfos();
                signInInfos.gameCode = Configuration.getGameCode();
                signInInfos.deviceKey = newDeviceKey;
                signInInfos.playerId = newPlayerID;
                // The Android ID goes as nmDeviceKey alongside the newly generated device key.
                signInInfos.nmDeviceKey = Utils.getAndroidID(context);
                signInInfos.countryCode = SessionDataManager.getCountryCode(context);
                signInInfos.adId = advertisingId;
                SessionNetwork.signIn(SessionImpl.getInstance().getUrl("authUrl"), signInInfos, httpAsyncTaskListener);
            }
        });
    }

    /**
     * Delivers auto sign-in results; the volatile field is copied to a local once, so a concurrent
     * clear cannot null it between the check and the call. Results are dropped when no listener is
     * set.
     */
    private void responseChannelSignIn(final Result result, final String channelName) {
        Log.d(TAG, "responseChannelSignInConnnected" + result + ", channel : " + channelName);

        Activity activity = ActivityManager.getInstance().getActivity();

        final Session.ChannelSignInListener listener = this.channelSignInListener;
        if (listener != null) {
            if (activity == null) {
                listener.onChannelSignIn(result, channelName);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChannelSignIn(result, channelName);
                    }
                });
            }
        }
    }

    /**
     * Common exit for connect attempts: clears isCalledConnectToChannel, logs the connection on
     * success, then calls the listener on the UI thread when an activity exists and on the current
     * thread otherwise.
     */
    private void responseOnConnect(final String channelCode, final String channelID, final Session.ConnectToChannelListener connectToChannelListener,
                                   final Result result, final List<Session.ChannelConnectOption> options) {
        // Cleared before the listener check, so a null listener still frees the flag.
        this.isCalledConnectToChannel = false;

        final Activity activity = ActivityManager.getInstance().getActivity();

        // Logging depends only on the result's success, not on whether a listener is present.
        if (true == result.isSuccess()) {
            ZalvovanLog.connectToChannel(channelCode, channelID);
        }

        if (connectToChannelListener == null) {
            Log.v(TAG, "responseOnConnect. listener is null");
            return;
        }

        if (activity == null) {
            Log.w(TAG, "responseOnConnect. activity is null");
            connectToChannelListener.onConnect(result, options);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectToChannelListener.onConnect(result, options);
                }
            });
        }
    }

    /**
     * Same delivery rule as responseOnConnect, without the flag or the logging.
     */
    private void responseOnDisconenct(final Session.DisconnectFromChannelListener disconnectFromChannelListener, final Result result) {
        Activity activity = ActivityManager.getInstance().getActivity();

        if (disconnectFromChannelListener == null) {
            Log.v(TAG, "responseOnDisconenct. listener is null");
            return;
        }

        if (activity == null) {
            Log.w(TAG, "responseOnDisconenct. activity is null");
            disconnectFromChannelListener.onDisconnect(result);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnectFromChannelListener.onDisconnect(result);
                }
            });
        }
    }

    /**
     * Same delivery rule as responseOnConnect, used for option-selection results.
     */
    private void responseOnSelect(final String channelName, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener, final Result result) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (selectChannelConnectOptionListener == null) {
            Log.v(TAG, "responseOnSelect. listener is null");
            return;
        }

        if (activity == null) {
            Log.w(TAG, "responseOnSelect. activity is null");
            selectChannelConnectOptionListener.onSelect(result);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectChannelConnectOptionListener.onSelect(result);
                }
            });
        }
    }
}
