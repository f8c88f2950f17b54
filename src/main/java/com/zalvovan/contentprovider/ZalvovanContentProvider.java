/*
 * Uses insert calls on this provider as a small diagnostic command channel: the URI path picks a
 * command, and the answer comes back packed into the returned Uri instead of as a row id. Read
 * commands (SDK version, configuration, trace log) return Base64-encoded text, and write commands
 * (set or reset configuration, reset trace log) return a plain "Success" or "Fail..." string. The
 * configuration report joins the bundled nmconfiguration XML, flattened by loadXml, with the
 * custom configuration kept by ConfigurationDataManager, and setConfiguration is what stores that
 * custom part. query, update, delete and getType carry no commands.
 */
package com.zalvovan.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.storage.ConfigurationDataManager;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

public class ZalvovanContentProvider  extends ContentProvider {
	private String TAG = "ZalvovanContentProvider";
	
	/**
	 * These paths are compared case-insensitively with Uri.getPath(), so "/Configuration/GET" also
	 * matches; the query string is never part of the path.
	 */
	private final String CONFIGURATION_RESET = "/configuration/reset";
	private final String CONFIGURATION_SET = "/configuration/set";
	private final String CONFIGURATION_GET = "/configuration/get";
	private final String SDKVERSION_GET = "/sdkVersion/get";
	private final String TRACELOG_GET = "/traceLog/get";
	private final String TRACELOG_RESET = "/traceLog/reset";
		
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Like update, delete returns -1 rather than a row count, because only insert is used for
		// commands.
		return -1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// ContentValues are ignored. A null uri, an empty path or an unknown path each yield a
		// null result.
		if(uri == null) {
			Log.w(TAG, "uri is null");
			return null;
		}
		String path = uri.getPath();
		Log.d(TAG, "path " + path);
		if(TextUtils.isEmpty(path)) {
			Log.w(TAG, "path is null or emphy");
			return null;
		} else if(path.equalsIgnoreCase(SDKVERSION_GET)) {
			Log.v(TAG, "Request get sdkVersion");
			return makeSDKVersionUri();
		}else if(path.equalsIgnoreCase(CONFIGURATION_GET)) {
			Log.v(TAG, "Request get congifuration");
			return makeConfigurationUri();
		}else if(path.equalsIgnoreCase(TRACELOG_GET)) {
			Log.v(TAG, "Request get traceLog");
			return getTraceLog();
		}else if(path.equalsIgnoreCase(CONFIGURATION_RESET)) {
			Log.v(TAG, "Request congifuration reset");
			return resetConfiguration();
		}else if(path.equalsIgnoreCase(TRACELOG_RESET)) {
			Log.v(TAG, "Request traceLog reset");
			return resetTraceLog();
		}else if(path.equalsIgnoreCase(CONFIGURATION_SET)) {
			Log.v(TAG, "Request set congifuration");
			// Only the query part after '?' is passed on, e.g.
			// ".../configuration/set?zone=a&useLog=true&useTraceLog=false" gives
			// "zone=a&useLog=true&useTraceLog=false".
			return setConfiguration(uri.getQuery());
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return -1;
	}
	
	private Uri getTraceLog() {
		try {
			// The log text is encoded with the platform default charset, and Base64.DEFAULT adds
			// line breaks, so the caller must decode the Uri's string form. On any exception the
			// exception message is encoded instead.
			return Uri.parse(Base64.encodeToString(LogImpl.getInstance().readTraceLog(getContext()).getBytes(), Base64.DEFAULT));
		}catch(Exception e) {
			e.printStackTrace();
			return Uri.parse(Base64.encodeToString(e.getMessage().getBytes(), Base64.DEFAULT));
		}
	}

	// Flattens the configuration XML into "name=value" lines, skipping the root "properties" tag.
	private String loadXml(XmlPullParser parser) {
		// Any TEXT event is appended as is, e.g.
		// <properties><zone>a</zone><useLog>true</useLog></properties> gives
		// "zone=a\nuseLog=true". If a parse error occurs, whatever was built so far is returned.
		StringBuilder builder = new StringBuilder();
		try {
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				String text = null;
				switch(event) {
					case XmlPullParser.START_TAG:
						text = parser.getName();
						// This break leaves only the switch, not the loop, so the children of the
						// root tag are still read.
						if(text.equalsIgnoreCase("properties")) {
							break;
						}
						if(builder.length() != 0) {
							builder.append("\n");
						}
						builder.append(text).append("=");
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						builder.append(text);
						break;
				}
				// END_TAG events fall through the switch unhandled; only the start of a tag and
				// its text shape the output.
				event = parser.next();
			}
		}catch(Exception e) {
			Log.w(TAG, "nmconfiguration.xml file parsing fail.");
			e.printStackTrace();
		}
		return builder.toString();
	}

	private Uri makeConfigurationUri() {
		Context context = getContext();
		StringBuilder builder = new StringBuilder();
		builder.append("at res/xml/nmconfiguration.xml\n\n");
		// getIdentifier returns 0 when no such resource exists, and then the XML section holds
		// only its header line.
		int res = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
		if(res == 0) {
			Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
		}else {
			XmlResourceParser parser = context.getResources().getXml(res);
			try {
				builder.append(loadXml(parser));
			} finally {
				parser.close();
			}
		}

		String customConfiguration = ConfigurationDataManager.getCustomConfiguration(context);
		if(!TextUtils.isEmpty(customConfiguration)) {
			builder.append("\n\nat custom configuration\n\n");
			// The custom configuration is stored as an &-joined query string, so turning each "&"
			// into a newline lists one name=value per line, matching the XML section.
			builder.append(customConfiguration.replaceAll("&", "\n"));
		}
		return Uri.parse(Base64.encodeToString(builder.toString().getBytes(), Base64.DEFAULT));
	}

	private Uri makeSDKVersionUri() {
		Context context = getContext();
		StringBuilder builder = new StringBuilder();
		builder.append("netmarbles:").append(Configuration.getSDKVersion());
		builder.append("\ngameCode:").append(Configuration.getGameCode());
		
		try {
			// If the package lookup fails, the report is still returned, just without the package
			// and version lines.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			builder.append("\npackageName:").append(info.packageName);
			builder.append("\nversionCode:").append(String.valueOf(info.versionCode));
			builder.append("\nversionName:").append(String.valueOf(info.versionName));
		}catch(Exception e) {
			System.out.println("versionName Fail - " + e.getMessage());
		}

		try {
			// The billing version is looked up by reflection, so this works without that class; if
			// the class or its static getVersion is absent, the IAP line is silently left out.
			Class<?> clazz = Class.forName("net.zalvovan.m.billing.raven.refer.IAP");
			Method methodGetVersion = clazz.getDeclaredMethod("getVersion");
			String iaps = (String) methodGetVersion.invoke(null);
			builder.append("\nIAP:").append(iaps);
		}catch(Exception e) {}
		
		Log.v(TAG, "sdk version : " + builder);
		
		return Uri.parse(Base64.encodeToString(builder.toString().getBytes(), Base64.DEFAULT));
	}
	
	private Uri resetConfiguration() {
		// Passing null clears the stored custom configuration. The reply is a plain "Success" and
		// is not Base64-encoded.
		ConfigurationDataManager.setCustomConfiguration(getContext(), null);
		return Uri.parse("Success");
	}
	
	private Uri resetTraceLog() {
		// Writing null clears the trace log, so the next trace log request reads from an empty
		// state.
		LogImpl.getInstance().writeTraceLog(getContext(), null);
		return Uri.parse("Success");
	}
	
	private Uri setConfiguration(String data) {
		String r = "Fail";
		Log.v(TAG, "data : " + data);
		if(TextUtils.isEmpty(data)) {
			Log.w(TAG, "data is null or empty");
			r += ". cause of data is null or empty";
		}else if(!data.contains("zone") || 
				!data.contains("useLog") || 
				!data.contains("useTraceLog")) {
			Log.w(TAG, "data is wrong : " + data);
			r += ". cause of data is wrong : " + data;
		}else {
			ConfigurationDataManager.setCustomConfiguration(getContext(), data);
			r = "Success";
		}
		return Uri.parse(r);
	}
}
