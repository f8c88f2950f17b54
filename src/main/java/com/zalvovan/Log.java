package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.LogImpl;

import java.util.Map;

public class Log {
	private static final String TAG = Log.class.getName();


    private final static String API = "ZalvovanS API";

    /**
     * API 콜백을 로그 레벨 INFO로 출력하고, trace log를 저장한다.
     *
     * @param strFuncSign 로그 label
     * @param strFuncLog  로그 내용
     */
    public static void APICallback(String strFuncSign, String strFuncLog ){
        // The API* methods ignore Configuration.getUseLog(). They always print at INFO, and only
        // the trace copy depends on useTraceLog.
        String strLog = getAPIString(strFuncSign, "callback");
        android.util.Log.i(API, strLog);
        // A null or empty detail keeps just the header line, with no trailing newline.
        strLog = (TextUtils.isEmpty(strFuncLog))?strLog:strLog+"\n"+strFuncLog;
        addTraceLog(strLog);
    }

    /**
     * API 함수만 호출될 때 로그 레벨 INFO로 출력하고, trace log를 저장한다.
     *
     * @param strFuncSign 로그 label
     * @param strFuncLog  로그 내용
     */
    public static void APICalled(String strFuncSign, String strFuncLog ) {
        String strLog = getAPIString(strFuncSign, "called");
        android.util.Log.i(API, strLog);
        strLog = (TextUtils.isEmpty(strFuncLog))?strLog:strLog+"\n"+strFuncLog;
        addTraceLog(strLog);
    }

    /**
     * API로 호출된 함수에서 return 될 때 로그레벨 INFO로 출력하고, trace log를 저장한다.
     *
     * @param strFuncSign 로그 label
     * @param strFuncLog  로그 내용
     */
    public static void APIReturn(String strFuncSign, String strFuncLog ){
        String strLog = getAPIString(strFuncSign, "return");
        android.util.Log.i(API, strLog);
        strLog = (TextUtils.isEmpty(strFuncLog))?strLog:strLog+"\n"+strFuncLog;
        addTraceLog(strLog);
    }

    /*
     * Http 통신이 실패 했을 때 로그를 기록한다.
     * 로그 레벨은 WARN 레벨로 출력하며, Trace 로그를 저장한다.
     * @param requestSeq Http 통신 순번
     * @param requestUrl 요청한 Url
     * @param requestParamsStr 요청 파라미터 문자열
     * @param errorMsg 반환된 error Message
     */
    public static void HttpEndFail(int requestSeq, String requestUrl, String requestParamsStr, String errorMsg){
        // When getUseLog() is false, failures are neither printed nor added to the trace.
        if(!Configuration.getUseLog()) return;
        String strLog = getHttpEndFailString(requestSeq, requestUrl, requestParamsStr, errorMsg);
        // The tag carries the request sequence, e.g. requestSeq 7 gives "ZalvovanS-Http-7". Start
        // and end lines of one request share a tag.
        android.util.Log.w("ZalvovanS-Http-"+requestSeq, strLog);
        addTraceLog(strLog);
    }

    /*
     * Http 통신이 성공 했을 때 로그를 기록한다.
     * 로그 레벨은 DEBUG 레벨로 출력되며, Configuration.getUseLog() 가 false 이면 기록을 남기지 않는다.
     * @param requestSeq Http 통신 순번
     * @param requestUrl 요청한 Url
     * @param requestParamsStr 요청 파라미터 문자열
     * @param reponseStr 반환된 payload 데이터
     */
    public static void HttpEndSuccess(int requestSeq, String requestUrl, String requestParamsStr, String reponseStr){
        if(!Configuration.getUseLog()) return;
        String strLog = getHttpEndSuccessString(requestSeq, requestUrl, requestParamsStr, reponseStr);
        android.util.Log.d("ZalvovanS-Http-"+requestSeq, strLog);
        addTraceLog(strLog);
    }

    /*
     * Http 통신을 시작할 때 로그를 기록한다.
     * 로그 레벨은 DEBUG 레벨로 출력되며, Configuration.getUseLog() 가 false 이면 기록을 남기지 않는다.
     * @param requestSeq Http 통신 순번
     * @param requestUrl 요청한 Url
     * @param requestParamsStr 요청 파라미터 문자열
     * @param headers Http 통신의 HTTP Headers 값
     * @param params Http 통신의 HTTP Parameters 값
     */
    public static void HttpStart(int requestSeq, String requestUrl, String requestParamsStr, Object headers, Object params){
        if(!Configuration.getUseLog()) return;
        String strLog = getHttpStartString(requestSeq, requestUrl, requestParamsStr, headers, params);
        android.util.Log.d("ZalvovanS-Http-"+requestSeq, strLog);
        addTraceLog(strLog);
    }

    private static String getAPIString(String strFuncSign, String strType){
        // The signature is left-aligned in 25 columns and the type right-aligned in 10, without
        // truncation. For example, "void GooglePlus.authenticate()" (30 chars) with "called" gives
        // "[API] ===  void GooglePlus.authenticate()     called  ===".
        return String.format("[API] ===  %-25s %10s  ===", strFuncSign, strType);
    }

    private static String getHttpEndFailString(int requestSeq, String requestUrl, String requestParamsStr, String errorMsg){
        return String.format("[%d] <Response-%s> %s\nerror : %s",requestSeq, requestUrl, requestParamsStr, errorMsg);
    }

    private static String getHttpEndSuccessString(int requestSeq, String requestUrl, String requestParamsStr, String reponseStr){
        return String.format("[%d] <Response-%s> %s\nResponseData : %s",requestSeq, requestUrl, requestParamsStr, reponseStr);
    }

    private static String getHttpStartString(int requestSeq, String requestUrl, String requestParamsStr, Object headers, Object params){
        // Headers and params are formatted with their toString(); a null prints as "null".
        return String.format("[%d] <Request-%s> %s\n======= Http Headers =======\n%s\n======= Http Params =======\n%s",requestSeq, requestUrl, requestParamsStr, headers, params);
    }

    /*
     * Zalvovan S SDK에서 로그를 기록한다(로그 레벨 INFO).
     * Configuration.getUseLog() 가 false 이면 기록을 하지 않는다.
     * @param TAG 클래스명을 포함한 로그 태그
     * @param strLog 기록할 로그
     */
    public static void i(String TAG, String strLog) {
		if(!Configuration.getUseLog()) return;
		// Appends the calling class info from LogImpl to every line at this level.
		android.util.Log.i(TAG, strLog + LogImpl.getInstance().getCallingClassInfo());
	}

    /*
     * Zalvovan S SDK에서 로그를 기록한다(로그 레벨 DEBUG).
     * Configuration.getUseLog() 가 false 이면 기록을 하지 않는다.
     * @param TAG 클래스명을 포함한 로그 태그
     * @param strLog 기록할 로그
     */
    public static void d(String TAG, final String strLog)
    {
		if(!Configuration.getUseLog()) return;
		android.util.Log.d(TAG, strLog + LogImpl.getInstance().getCallingClassInfo());
	}

    /*
     * Zalvovan S SDK에서 로그를 기록한다(로그 레벨 WARN).
     * @param TAG 클래스명을 포함한 로그 태그
     * @param strLog 기록할 로그
     */
    public static void w(String TAG, String strLog) {
		// WARN is gated by getUseLog() like INFO, DEBUG and VERBOSE.
		if(!Configuration.getUseLog()) return;
    	android.util.Log.w(TAG, strLog + LogImpl.getInstance().getCallingClassInfo());
	}

    /*
     * Zalvovan S SDK에서 로그를 기록한다(로그 레벨 ERROR).
     * @param TAG 클래스명을 포함한 로그 태그
     * @param strLog 기록할 로그
     */
    public static void e(String TAG, String strLog) {
    	// ERROR is the only level here printed regardless of Configuration.getUseLog().
    	android.util.Log.e(TAG, strLog + LogImpl.getInstance().getCallingClassInfo());
    }

	/*
     * Zalvovan S SDK에서 로그를 기록한다(로그 레벨 VERBOSE).
     * Configuration.getUseLog() 가 false 이면 기록을 하지 않는다.
     * @param TAG 클래스명을 포함한 로그 태그
     * @param strLog 기록할 로그
     */
    public static void v(String TAG, String strLog) {
		if(!Configuration.getUseLog()) return;
    	android.util.Log.v(TAG, strLog + LogImpl.getInstance().getCallingClassInfo());
	}

    /**
     * Off by default. While false, API and Http lines are still printed but nothing is kept in the
     * trace.
     */
    public static boolean useTraceLog = false;

    /**
     * All trace writes in this class go through this check.
     */
    private static void addTraceLog(String strLog){
        if(useTraceLog) {
            LogImpl.getInstance().addTraceLog(strLog);
        }
    }

	/**
	 * The game log is always forwarded to LogImpl. Only the debug line depends on getUseLog(); the
	 * APICalled line always prints.
	 */
	public static void sendGameLog(int logID, int detailID, String pcSeq, Map<String,Object> mapLogData){
        String strParameters = "Parameters\n";
        strParameters += "logID : " + logID + "\n";
        strParameters += "detailID : " + detailID + "\n";
        strParameters += "pcSeq : " + pcSeq + "\n";
        strParameters += "logDataMap : " + mapLogData;
        Log.APICalled("Log.sendGameLog()", strParameters);
        Log.d(TAG, strParameters);
        LogImpl.getInstance().sendGameLog(logID, detailID, pcSeq, mapLogData);
	}

}
