/*
 * Collects game log records and posts them to a log server as gzip-compressed JSON. A record
 * either goes straight to the server through addGameLogData or is stored in QueueFile through
 * saveGameLogData, and a timer started by makeLogTimer sends stored records in batches of up to
 * five every minute. Both entry points merge the caller's fields over a copy of RequiredLog's
 * template and do that work on the single LogThread consumer, so submissions run one at a time in
 * order. When a send fails, the records are written back to QueueFile, tagged with a retry count
 * and reason, where a later timer run can pick them up.
 */
package com.zalvovan.log;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.ChannelDataManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; the holder class builds the one instance on the first
 * call, so the timer is not created until a caller needs the manager.
 */
public class LogManager {
    static final Object lock = new Object();
    static final Object timer_lock = new Object();
    private static final String TAG = "LogManager";
    public static final String PREFS_NAME = "GAME_LOG_DATA";
    public static final String PREFS_KEY = "GAME_LOG_DATA_KEY";
    public static final String PREFS_FAIL_COUNT = "GAME_LOG_FAIL_COUNT";

    private TimerTask task;
    private Timer timer;
    private final int SEND_LOG_COUNT = 5;
    private final long SEND_LOG_LIMIT_MEMORY = 2; // MB
    /**
     * The Timer is created as a daemon, so its thread does not keep the process alive;
     * makeLogTimer is the only code that schedules work on it.
     */
    protected LogManager() {
        timer = new Timer("ZalvovanSLog", true);
    }

    private static class LogManagerHolder {
        final static LogManager instance = new LogManager();
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    /**
     * Single consumer that runs queued Runnables one after another in submission order; the thread
     * starts when getInstance is first called and then loops for the life of the process.
     */
    public static class LogThread {
        private Thread consumerThread;
        private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();

        private static class LogThreadHolder {
            static LogThread instance = new LogThread();
        }

        private LogThread() {
            consumerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Runnable runnable = blockingQueue.take();
                            if (runnable != null) {
                                runnable.run();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt while waiting is only logged, and the loop goes back to
                            // take, so the consumer never exits.
                            e.printStackTrace();
                        }
                    }
                }
            });
            consumerThread.start();
        }

        public static LogThread getInstance() {
            return LogThreadHolder.instance;
        }

        /**
         * The queue has no capacity bound, so put returns at once unless Integer.MAX_VALUE tasks
         * are already pending.
         */
        public void put(Runnable runnable) {
            try {
                blockingQueue.put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed send is reported with a reason such as "timeout", "responseRetry" or an HTTP status
     * code; getRetryGameLogDataList stores that reason on each record.
     */
    private interface SendGameLogDataListener {
        public void onSend(boolean success, String failReason);
    }

    /**
     * Cancels any earlier task before making a new one, so only one send task from this manager
     * stays active; the first run comes 60 seconds after the call, then one every 60 seconds.
     */
    public void makeLogTimer() {
        synchronized (timer_lock) {
            if (task != null) {
                task.cancel();
            }

            task = new TimerTask() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context == null) {
                        Log.e(TAG, "It is the time to saved log. but context is null");
                        return;
                    }

                    // When nothing is stored, this tick ends early and the next tick checks again.
                    int listSize = QueueFile.getInstance().size();
                    if (listSize == 0) {
                        Log.v(TAG, "It is the time to saved log. but saved fail log is null or empty");
                        return;
                    }

                    Runtime runtime = Runtime.getRuntime();
                    // Headroom is the heap limit minus the heap in use: maxMemory 256 MB,
                    // totalMemory 200 MB and freeMemory 50 MB give 256 - 150 = 106 MB. The send is
                    // skipped only when this is below 2 MB.
                    long remainMemoryMB = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
                    if (SEND_LOG_LIMIT_MEMORY > remainMemoryMB) {
                        Log.v(TAG, "It is the time to saved log. but remainMemoryMB : " + remainMemoryMB);
                        return;
                    }

                    JSONArray gameLogDataList = new JSONArray();

                    QueueFile instance = QueueFile.getInstance();
                    // Reads at most listSize entries and stops once five are collected. With 12
                    // stored entries the loop ends after the fifth non-null one; with 3 entries
                    // the batch has at most 3. A null peek is skipped but still uses up one pass,
                    // and an exception ends the loop with whatever was gathered.
                    for (int i = 0; i < listSize; i++) {
                        try {
                            JSONObject object = instance.peek();
                            if (object != null) {
                                gameLogDataList.put(object);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        if (SEND_LOG_COUNT == gameLogDataList.length()) {
                            break;
                        }
                    }
                    // A failed send of this batch is written back to QueueFile by the listener
                    // inside sendGameLogListToServer.
                    sendGameLogListToServer(context, gameLogDataList);
                }
            };
        }

        Log.v(TAG, "getSendGameLogDataIntervalMin : " + 1);
        try {
            // Timer.schedule throws IllegalStateException if the timer was cancelled or the task
            // was already scheduled; here it is only logged, and no task is left running.
            timer.schedule(task, 60000, 60000 * 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a batch in one request envelope and, on failure, stores the records again with their
     * retry details; an empty or null batch sends nothing.
     */
    private void sendGameLogListToServer(final Context context, JSONArray gameLogDataList) {
        if ((null == gameLogDataList) || (0 == gameLogDataList.length())) {
            Log.e(TAG, "gameLogDataList is null");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            // Apart from I_PID and I_RequestTime, every envelope field is a fixed value; the
            // records themselves go in I_LogDes as a JSON array.
            body.put("I_LogId", 0);
            body.put("I_LogDetailId", 0);
            body.put("I_PCSeq", 0);
            body.put("I_PID", SessionImpl.getInstance().getPlayerID());
            body.put("I_GameCode", "netmarbles");
            body.put("I_ConnectIP", "0");

            // A new formatter is built on each call, so the timer thread and LogThread never share
            // a SimpleDateFormat, which is not thread-safe; the milliseconds follow the seconds
            // after a colon.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String currentDateTime = sdf.format(Calendar.getInstance().getTime());

            body.put("I_RequestTime", currentDateTime);
            body.put("I_LogDes", gameLogDataList);
        } catch (JSONException e) {
            // A JSONException is only logged, and the body is still sent with the fields that were
            // put before the error.
            e.printStackTrace();
        }

        sendGameLog(body, new SendGameLogDataListener() {
            @Override
            public void onSend(boolean success, String failReason) {
                if (success) {
                    Log.d(TAG, "Send game log success");
                } else {
                    Log.d(TAG, "Send game log failed. add fail log");
                    // Records are copied with an incremented retry count before being stored, so
                    // each failed attempt raises the count in QueueFile.
                    JSONArray failList = getRetryGameLogDataList(gameLogDataList, failReason);
                    addGameLogDataList(context, failList);
                }
            }
        });
    }

    /**
     * Returns an empty array for null input and the same array for an empty reason. Otherwise each
     * record is copied and tagged: a record holding I_RetryCount 2 comes back with 3 and the given
     * I_RetryReason, and one without a count gets 1.
     */
    private JSONArray getRetryGameLogDataList(JSONArray gameLogDatas, String failReason) {
        if (gameLogDatas == null) {
            return new JSONArray();
        } else if (TextUtils.isEmpty(failReason)) {
            return gameLogDatas;
        }

        JSONArray failLogList = new JSONArray();

        for (int i = 0; i < gameLogDatas.length(); i++) {
            try {
                JSONObject body = gameLogDatas.getJSONObject(i);
                // Copying through toString leaves the records in the caller's batch unchanged.
                JSONObject failLog = new JSONObject(body.toString());

                int retryCount = 1;
                if (failLog.has("I_RetryCount")) {
                    retryCount += (Integer) failLog.get("I_RetryCount");
                }

                failLog.put("I_RetryCount", retryCount);
                failLog.put("I_RetryReason", failReason);

                failLogList.put(failLog);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return failLogList;
    }

    private void sendGameLog(JSONObject body, SendGameLogDataListener listener) {
        String url = SessionImpl.getInstance().getUrl("logUrl");
        // With no log URL, nothing is sent and the listener gets "unavailableNetwork". This is
        // posted to the UI thread when an Activity exists and is called directly on the current
        // thread otherwise.
        if (url == null) {
            if (listener == null) {
                Log.v(TAG, "sendGameLog. listener is null");
                return;
            }

            Activity activity = ActivityManager.getInstance().getActivity();
            if (activity == null) {
                Log.v(TAG, "sendGameLog. Activity is null");
                listener.onSend(false, "unavailableNetwork");
            } else {
                final SendGameLogDataListener fListener = listener;
                // Posting to the UI thread means the failure handling, including writing back to
                // QueueFile, runs there and not on the calling thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fListener.onSend(false, "unavailableNetwork");
                    }
                });
            }

            return;
        }

        HttpAsyncTask httpTask = new HttpAsyncTask(url, "POST");
        httpTask.addHeader("Content-Encoding", "gzip");
        httpTask.addHeader("Charset", "UTF-8");
        httpTask.addHeader("Content-type", "application/octet-stream");
        httpTask.setRetryCount(2);
        httpTask.setRetryMultiplier(0);

        // The payload is the text "body=" followed by the JSON, UTF-8 encoded and gzip-compressed;
        // the headers declare gzip content encoding and an octet-stream type.
        String data = "body=" + body.toString();
        Log.v(TAG, new StringBuffer("Request sendGameLog\nbody : ").append(data).toString());

        final SendGameLogDataListener fListener = listener;
        httpTask.execute(encodeToGZip(data), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // Maps the outcome to a listener call: a reply of "OK" counts as success, "RETRY"
                // fails with "responseRetry", an empty reply fails with "responseNull", and a
                // failed request reports its HTTP status or a network reason. Every branch returns
                // quietly when no listener was given.
                if (result.isSuccess()) {
                    if (!TextUtils.isEmpty(response)) {
                        // The server's reply is compared with a JSON-quoted string, so the
                        // quotation marks are part of the expected text.
                        if (response.equals("\"OK\"")) {
                            if (fListener == null) {
                                return;
                            }

                            fListener.onSend(true, null);

                        } else if (response.equals("\"RETRY\"")) {// Retry
                            if (fListener == null) {
                                return;
                            }

                            fListener.onSend(false, "responseRetry");

                        } else {
                            // Any other non-empty reply is logged but reported as success, so
                            // those records are not queued for retry.
                            Log.w(TAG, "Unexpected result : " + response);
                            if (fListener == null) {
                                return;
                            }

                            fListener.onSend(true, null);
                        }
                    } else {
                        if (fListener == null) {
                            return;
                        }

                        fListener.onSend(false, "responseNull");
                    }

                } else {
                    // A non-zero status becomes the reason as text, for example "503"; status 0
                    // means no HTTP response arrived, and the result code then picks between
                    // "timeout" and "unavailableNetwork".
                    if (result.getHttpStatusCode() != 0) {
                        if (fListener == null) {
                            return;
                        }

                        fListener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                    } else {
                        // 65540: request timed out
                        if (result.getCode() == 65540) {
                            if (fListener == null) {
                                return;
                            }

                            fListener.onSend(false, "timeout");
                        } else {
                            if (fListener == null) {
                                return;
                            }

                            fListener.onSend(false, "unavailableNetwork");
                        }
                    }
                }
            }
        });
    }

    private Context getContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * Sends one record right away on LogThread and does not store it first. QueueFile sees it only
     * if the send fails, and the context and null checks run on the consumer thread, not the
     * caller's.
     */
    public void addGameLogData(final JSONObject gameLogData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) {
                    Log.e(TAG, "addGameLogData. context is null");
                    return;
                } else if (gameLogData == null) {
                    Log.e(TAG, "addGameLogData. gameLogData is null");
                    return;
                }

                Log.v(TAG, "addGameLogData . gameLogData : " + gameLogData);

                // The template copy is used so caller keys overwrite template keys of the same
                // name without changing RequiredLog's stored template.
                JSONObject requiredLog = RequiredLog.getInstance().getRequiredLogJSONCopy();
                Iterator<String> iterator = gameLogData.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    try {
                        requiredLog.put(key, gameLogData.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray gameLogDataList = new JSONArray();
                gameLogDataList.put(requiredLog);

                sendGameLogListToServer(context, gameLogDataList);
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * Stores one record for the timer to send later. The null or empty check runs on the caller's
     * thread before queueing, and the merge and write run on LogThread.
     */
    public void saveGameLogData(Context context, final JSONObject gameLogData) {
        synchronized (this) {
            if ((gameLogData == null) || (0 == gameLogData.length())) {
                Log.e(TAG, "saveGameLogData. gameLogData is null or empty");
                return;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    JSONObject requiredLog = RequiredLog.getInstance().getRequiredLogJSONCopy();
                    Iterator<String> iterator = gameLogData.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        try {
                            requiredLog.put(key, gameLogData.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // If the write throws, the exception is logged and this record is not
                        // stored.
                        QueueFile.getInstance().add(requiredLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            LogThread.getInstance().put(runnable);
        }
    }

    /**
     * Synchronized on the manager, the same monitor saveGameLogData uses while queueing. Each
     * record is added separately, so one that fails to read or store is skipped while the rest are
     * still added.
     */
    private void addGameLogDataList(Context context, JSONArray gameLogDatas) {
        synchronized (this) {
            Log.v(TAG, "addGameLogDataList.");

            if (context == null) {
                Log.e(TAG, "addGameLogDataList. context is null");
                return;
            } else if ((gameLogDatas == null) || (gameLogDatas.length() == 0)) {
                Log.v(TAG, "addGameLogDataList. gameLogDatas is null or empty");
                return;
            }

            QueueFile queueFile = QueueFile.getInstance();
            for (int i = 0; i < gameLogDatas.length(); i++) {
                try {
                    JSONObject log = gameLogDatas.getJSONObject(i);
                    queueFile.add(log);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compresses the UTF-8 bytes of the text. On an encoding or I/O error, it returns whatever
     * bytes were written before the error, which may be empty.
     */
    private byte[] encodeToGZip(String body) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(byteArrayOutputStream);
            gzip.write(body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Closing the gzip stream writes its trailer, so toByteArray must come after close to
            // return a complete stream.
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException ioe) {
                    // Empty
                }
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Builds a comma-separated list of channel codes for every channel with a non-empty connected
     * ID in ChannelDataManager, for example "A,B" when channels with codes A and B are connected.
     */
    private String getChannelTypeData() {
        StringBuffer sb = new StringBuffer();
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        java.util.Set<String> channelKeys = channelManager.getChannelKeys();

        boolean isReturnCI100 = true;
        for (String key : channelKeys) {
            if (!TextUtils.isEmpty(ChannelDataManager.getConnectedChannelID(context, key))) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(channelManager.getChannel(key).getCode());
                isReturnCI100 = false;
            }
        }
        // When no channel is connected, the result is the single value "100".
        if (isReturnCI100) {
            sb.append("100");
        }
        return sb.toString();
    }
}
