package com.zalvovan.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.log.LogManager;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @~korean
 * - 게임 로그를 저장하거나 전송하는  class.
 *
 * @~english
 * - Save and send the game log class.
 *
 * @~chinese
 * - 存储和发送游戏日志类。
 *
 * @~japanese
 * - ゲームログを保存したり送信する。
 *
 * @~
 */
public class LogImpl {
    private static final String TAG = LogImpl.class.getSimpleName();

    /**
     * Listeners are called in registration order. Duplicates are not filtered, so registering a
     * listener twice calls it twice.
     */
    private List<ILogEvent> logEvents;
    private final String TRACE_LOG_FILE_NAME = "traceLog";
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized block in
     * addTraceLog.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    private LogImpl() {
        logEvents = new ArrayList<ILogEvent>();
    }

    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    /**
     * @~korean
     * - 클래스 객체를 반환한다.
     *
     * @return the LogImpl singleton instance
     */
    public static LogImpl getInstance() {
        return LogImpl.LogImplHolder.instance;
    }

    /**
     * @~korean
     * - ILogEvent 등록한다.
     *
     * @param event
     * - ILogEvent.
     */
    public void addLogEvent(ILogEvent event) {
        logEvents.add(event);
    }

    /**
     * @~korean
     * - 추적 로그를 저장한다.
     *
     * @param log
     * - 추적 로그 내용
     */
    public void addTraceLog(String log) {
        // The lock serializes appends to the trace file and use of the shared formatter.
        synchronized (this) {
            Context context = ActivityManager.getInstance().getApplicationContext();

            if (null == context) {
                android.util.Log.w("TraceLog", "context is null");
                return;
            }

            Date date = new java.util.Date();
            // Each entry is prefixed with a blank line and the time, for example "\n\n14:03:09
            // message". Because of this prefix, the text is never empty and never takes the delete
            // path in writeTraceLog.
            writeTraceLog(context, "\n\n" + simpleDateFormat.format(date) + " " + log);
        }
    }

    /**
     * @~korean
     * - 로그 호출부의 클래스 정보를 반환한다.
     *
     * @return 로그 호출부의 클래스 정보. 예, " [MainActivity.onCreate() : 12]"
     */
    public String getCallingClassInfo() {
        // Frame 0 is this method and frame 1 its direct caller, so frame 2 is reported. Adding
        // another wrapper layer between the user and this method shifts the reported location.
        StackTraceElement[] traces = new Throwable().fillInStackTrace().getStackTrace();
        if (3 > traces.length) {
            return " [unknown]";
        }

        String classFullName = traces[2].getClassName();
        // With no dot, lastIndexOf gives -1 and the whole name is kept. Nested classes keep their
        // "$" part.
        String className = classFullName.substring(classFullName.lastIndexOf(".") + 1);
        String methodName = traces[2].getMethodName();

        return " [" + className + '.' + methodName + "() : " + traces[2].getLineNumber() + ']';
    }

    /**
     * @~korean
     * - 추적 로그를 읽는다.
     *
     * @param context
     * - 안드로이드 컨텍스트
     *
     * @return 추적 로그 내용
     */
    public String readTraceLog(Context context) {
        File traceLog = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);

        if (!traceLog.exists()) {
            com.zalvovan.Log.v("traceLog", "traceLog is not exits");
            return null;
        }

        // Returns null both when the file is missing and when reading fails.
        String result = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(traceLog);
            byte[] buffer = new byte[(int) traceLog.length()];
            fis.read(buffer);
            fis.close();
            result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @~korean
     * - 플랫폼 로그를 저장한다.
     *
     * @param context
     * - 안드로이드 컨텍스트
     * @param logID
     * - 플랫폼 로그 id
     * @param logDetailID
     * - logId 에 대한 Detail logId
     * @param params
     * - 플랫폼 로그에 저장하는 추가 정보
     */
    public void savePlatformLog(Context context, int logID, int logDetailID, Map<String, Object> params) {
        if (null == params) {
            params = new HashMap<String, Object>();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("I_LogId", logID);
            json.put("I_LogDetailId", logDetailID);
            // Platform logs always carry PC seq "0" and, on the fallback path, the fixed game code
            // "netmarbles".
            json.put("I_PCSeq", "0");
            json.put("I_LogDes", Utils.toJSON(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", json.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/platform";
        message.requestParams = bundle;

        // When Transfer.send returns non-zero, hand the log data to LogManager.
        if (Transfer.send(message) != 0) {
            try {
                // I_GameCode is added only after the bundle was built, so it is present only in
                // the data handed to LogManager, never in the transferred message.
                json.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().saveGameLogData(context, json);
        }
    }

    /**
     * @~korean
     * - 게임 로그를 전송한다.
     *
     * @param logID
     * - 게임 로그 id
     * @param logDetailID
     * - logID 에 대한 Detail logID
     * @param pcSeq
     * - gameLog
     * @param params
     * - 서버에 전송하고자 하는 로그
     */
    public void sendGameLog(int logID, int logDetailID, String pcSeq, Map<String, Object> params) {
        if (null == params) {
            params = new HashMap<String, Object>();
        }

        if (TextUtils.isEmpty(pcSeq)) {
            com.zalvovan.Log.w(TAG, "pcSeq is null or empty string. set '0'");
            pcSeq = "0";
        }

        // call event
        for (ILogEvent event : logEvents) {
            event.onLog(logID, logDetailID, params);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("I_LogId", logID);
            json.put("I_LogDetailId", logDetailID);
            json.put("I_PCSeq", pcSeq);
            json.put("I_LogDes", Utils.toJSON(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", json.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/game";
        message.requestParams = bundle;

        // When Transfer.send returns non-zero, hand the log data to LogManager.
        if (Transfer.send(message) != 0) {
            try {
                // Game logs use the effective game code, so an override from setGameCode takes
                // precedence over the XML value.
                json.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().addGameLogData(json);
        }
    }

    /**
     * @~korean
     * - 플랫폼 로그를 전송한다.
     *
     * @param logID
     * - 플랫폼 로그 id
     * @param logDetailID
     * - logID 에 대한 Detail logID
     * @param params
     * - 서버에 전송하고자 하는 로그
     */
    public void sendPlatformLog(int logID, int logDetailID, Map<String, Object> params) {
        if (null == params) {
            params = new HashMap<String, Object>();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("I_LogId", logID);
            json.put("I_LogDetailId", logDetailID);
            json.put("I_PCSeq", "0");
            json.put("I_LogDes", Utils.toJSON(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", json.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/platform";
        message.requestParams = bundle;

        // When Transfer.send returns non-zero, hand the log data to LogManager.
        if (Transfer.send(message) != 0) {
            try {
                json.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().addGameLogData(json);
        }
    }

    /**
     * @~korean
     * - 추적 로그를 쓴다.
     *
     * @param context
     * - 안드로이드 컨텍스트
     * @param log
     * - 추적 로그
     */
    public void writeTraceLog(Context context, String log) {
        File traceLog = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);

        // A null or empty log clears the trace by deleting the file.
        if (TextUtils.isEmpty(log)) {
            // delete
            if (traceLog.exists()) {
                traceLog.delete();
            }
            return;
        }

        FileOutputStream fos = null;
        try {
            // Opened in append mode, so entries accumulate until the file is deleted.
            fos = new FileOutputStream(traceLog, true);
            fos.write(log.getBytes("UTF-8"));
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
