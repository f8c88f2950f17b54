/*
 * Lets a page shown in a WebView pick one image and upload it to a server as multipart/form-data.
 * The page calls openFileChooser through the JavaScript bridge, which stores the upload URL, form
 * parameters, restrictions and callback name in fields and opens the system document picker under
 * the request code given to the constructor. executeUpload takes the chosen Uri, reads its name,
 * size and MIME type, checks them against the restrictions and runs uploadImage on a pool thread
 * or a new thread. Results go back to the page through callJSCallback, which also clears the
 * stored request state.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {

    private static final String TAG = "JavascriptInterface";

    private WebView webView;
    /**
     * Request code passed to startActivityForResult, so the activity can tell this picker's result
     * from others.
     */
    private int code;
    private Activity activity;
    private String url;
    private Map<String, Object> parameters;
    private List<Object> extensions;
    /**
     * Limits read with optInt, so a missing key gives 0; resetMetaData sets them to -1 between
     * requests.
     */
    private int maxSize;
    private int maxCount;
    /**
     * "N" reports restriction errors through the page callback instead of a native alert;
     * resetMetaData leaves it unchanged, so it keeps the last value sent by openFileChooser.
     */
    private String restrictionsAlertYn;
    private String callback;

    /**
     * Filled by setMetaData from the content resolver; size stays 0 when no row is found.
     */
    private String displayName;
    private int size;
    private String mimeType;

    /**
     * Separates the multipart parts: each part opens with "--" plus this value, and the body ends
     * with "--", this value and "--".
     */
    private String boundary = "---BoundarygeZyfYwdYGqLKZ--";

    public FileUploader(Activity activity, WebView webView, int code) {
        this.activity = activity;
        this.webView = webView;
        this.code = code;
    }

    /**
     * Returns true only when the extension MimeTypeMap derives from mimeType equals a listed
     * extension ignoring case, and maxSize and size are both positive with size no larger than
     * maxSize. Example: extensions ["jpg","png"], maxSize 1048576 and an image/png of 2000 bytes
     * give "png", then 1048576 >= 2000, so true; the same file with size 0 fails.
     */
    private boolean checkRestrictions() {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extention = mime.getExtensionFromMimeType(mimeType);

        if (this.extensions != null && this.extensions.size() > 0) {
            for (Object obj : this.extensions) {
                String ext = String.valueOf(obj);
                if (ext.equalsIgnoreCase(extention)) {
                    if (maxSize > 0 && size > 0 && maxSize >= size) {
                        return true;
                    } else {
                        // With "N" the page gets code 210; otherwise a localized alert is shown
                        // and state is cleared here, since no callback runs.
                        if (!TextUtils.isEmpty(this.restrictionsAlertYn) && this.restrictionsAlertYn.equalsIgnoreCase("N")) {
                            callJSCallback(String.valueOf(210), "file size error");
                        } else {
                            Resources resources = activity.getResources();
                            String msg = resources.getString(Utils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_size_error"));
                            webView.loadUrl("javascript:alert('" + msg + "')");
                            resetMetaData();
                        }
                        return false;
                    }
                }
            }
        }

        // Reached when no listed extension matched, including a null or empty list; reported as
        // code 310 or as an alert.
        if (!TextUtils.isEmpty(this.restrictionsAlertYn) && this.restrictionsAlertYn.equalsIgnoreCase("N")) {
            callJSCallback(String.valueOf(310), "file extension error");
        } else {
            Resources resources = activity.getResources();
            String msg = resources.getString(Utils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_extension_error"));
            webView.loadUrl("javascript:alert('" + msg + "')");
            resetMetaData();
        }

        return false;
    }

    /**
     * Header of the file part under field name "files"; the blank line ends the header, and
     * uploadImage writes the raw bytes right after it.
     */
    private String getFileString(Uri uri) {
        String fileBoundary = boundary;
        StringBuilder fileSb = new StringBuilder();
        fileSb.append("--");
        fileSb.append(fileBoundary);
        fileSb.append("\r\n");
        fileSb.append("Content-Disposition: form-data; name=\"files\"; filename=\"");
        fileSb.append(displayName);
        fileSb.append("\"\r\n");
        fileSb.append("Content-Type:");
        fileSb.append(mimeType);
        fileSb.append("\r\n");
        fileSb.append("\r\n");

        return fileSb.toString();
    }

    /**
     * Writes one form-data part per parameter entry, using each value's string form; parameters
     * must be non-null here.
     */
    private String getParamString() {
        StringBuilder paramSb = new StringBuilder();
        for (Map.Entry<String, Object> item : parameters.entrySet()) {
            paramSb.append("--");
            paramSb.append(boundary);
            paramSb.append("\r\nContent-Disposition: form-data; name=\"");
            paramSb.append(item.getKey());
            paramSb.append("\"\r\n\r\n");
            paramSb.append(item.getValue());
            paramSb.append("\r\n");
        }

        return paramSb.toString();
    }

    /**
     * Clears per-request state so a later upload cannot reuse an earlier URL, callback or file
     * data.
     */
    private void resetMetaData() {
        this.url = null;
        this.parameters = null;
        this.extensions = null;
        this.maxSize = -1;
        this.maxCount = -1;
        this.callback = null;

        this.displayName = null;
        this.size = 0;
        this.mimeType = null;
    }

    /**
     * Reads display name, size and MIME type from the first row; with no row the fields keep their
     * previous values. The cursor is closed in finally even if a read throws.
     */
    private void setMetaData(Uri uri) {
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type"}, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                this.displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                this.size = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));
                this.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                Log.v(TAG, this.displayName + ":" + this.mimeType + ":" + this.size);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
    private static String escapeJavaScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. Example: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Posts to the WebView's thread because uploadImage calls this from a worker thread. Example:
     * callback "cb", code "200", message "ok" loads javascript:cb('200', 'ok'), then resets the
     * stored state.
     */
    public void callJSCallback(String code, String msg) {
        webView.post(() -> {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:").append(callback).append("('").append(escapeJavaScript(code)).append("', '").append(escapeJavaScript(msg)).append("')");
            webView.loadUrl(sb.toString());
            resetMetaData();
        });
    }

    public void executeUpload(Uri uri) {
        // Must run before checkRestrictions, which reads size and mimeType set here.
        setMetaData(uri);

        if (checkRestrictions()) {
            Runnable task = () -> uploadImage(uri);

            ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getThreadPool();
            // Falls back to a plain thread when ThreadPoolManager has no pool.
            if (threadPool == null) {
                new Thread(task).start();
            } else {
                threadPool.execute(task);
            }
        }
    }

    /**
     * Called by page script. getJSONArray throws when "extensions" is missing, which skips the
     * limits after it; a JSON error is only logged, and the picker still opens with the fields set
     * so far.
     */
    @JavascriptInterface
    public void openFileChooser(String url, String parameter, String restrictions, String callback) {
        Log.v(TAG, "openFileChooser For For Android 4.4+");

        this.url = url;

        try {
            JSONObject paramJson = new JSONObject(parameter);
            this.parameters = Utils.toMap(paramJson);

            JSONObject restrictionsJson = new JSONObject(restrictions);
            this.extensions = Utils.toList(restrictionsJson.getJSONArray("extensions"));
            this.maxSize = restrictionsJson.optInt("maxSize");
            this.maxCount = restrictionsJson.optInt("maxCount");
            this.restrictionsAlertYn = restrictionsJson.optString("restrictionsAlertYn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.callback = callback;

        openSelectImage();
    }

    public void openSelectImage() {
        if (activity == null) {
            Log.e(TAG, "activity is null");
            return;
        }

        // Asks for openable image documents with read permission; the chosen Uri comes back to the
        // activity under code.
        Intent i = new Intent();
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("image/*");
        i.setAction(Intent.ACTION_OPEN_DOCUMENT);

        activity.startActivityForResult(i, code);
    }

    /**
     * Writes the parameter parts, the file header, the file bytes in 1024-byte chunks, a line
     * break and the closing boundary, then reads the response and reports it to the page.
     */
    public void uploadImage(Uri uri) {
        String boundary = this.boundary;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setDoInput(true);        //input 스트림을 받습니다.
            connection.setDoOutput(true);       //output 스트림을 출력합니다.
            connection.setUseCaches(false);     //캐쉬를 사용할것이냐
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            dos.writeBytes(getParamString());

            // Opens the picked document read-only through the content resolver, so no file path is
            // needed.
            FileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();

            dos.writeBytes(getFileString(uri));
            FileInputStream stream = new FileInputStream(fd);

            int bufferSize = 1024;
            byte buffer[] = new byte[bufferSize];
            int bytesRead;

            while ((bytesRead = stream.read(buffer, 0, bufferSize)) > 0) {
                dos.write(buffer, 0, bytesRead);
            }

            dos.writeBytes("\r\n");
            stream.close();

            // when done, we have to write the boundary again to tell the server
            // that we've written everything we want to send
            dos.writeBytes("--");
            dos.writeBytes(boundary);
            dos.writeBytes("--");
            dos.writeBytes("\r\n");
            dos.flush();
            dos.close();

            int responseCode = connection.getResponseCode();
            // Only status codes of 200 and above reach the page; codes of 400 and above are read
            // from the error stream.
            if (responseCode >= 200) {
                InputStream body = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                // A null body is replaced by an empty stream, so the page then receives an empty
                // message; lines are joined without separators.
                BufferedReader br = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0])));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                connection.getResponseMessage();

                callJSCallback(String.valueOf(responseCode), sb.toString());
            }

            connection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A failed upload answers the page as the SDK's network failure, 65539.
            callJSCallback(String.valueOf(65539), e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            callJSCallback(String.valueOf(65539), e.toString());
        }
    }
}
