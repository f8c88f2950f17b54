/*
 * Lets a customer-support web page pick an image and upload it as a multipart POST, reporting the
 * outcome back to the page. The page calls openFileChooser through the JavaScript bridge, which
 * stores the upload url, form parameters, restrictions and callback name in instance fields.
 * openSelectImage then starts the system document picker with the request code given to the
 * constructor. executeUpload takes the picked Uri, reads its name, size and type, checks them
 * against the restrictions, and runs uploadImage on a pool or new thread. Results reach the page
 * through callJSCallback or an alert, and both paths clear the per-upload fields afterwards.
 */
package com.zalvovan.uiview.customersupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSupportFileUploader {

    private static final String TAG = "JavascriptInterface";

    private String url;

    /**
     * Form fields sent as separate parts ahead of the file.
     */
    private Map<String, Object> parameters;
    /**
     * Allowed extensions, compared case-insensitively with the extension MimeTypeMap gives for the
     * file's mime type, such as png.
     */
    private java.util.List<Object> extensions;

    /**
     * Largest accepted size in bytes; the 0 that optInt gives for a missing option rejects every
     * file.
     */
    private int maxSize;
    private int maxCount;

    /**
     * Name of the page's JavaScript function that receives the status code and body.
     */
    private String callback;
    private Activity activity;

    private WebView webView;

    private String displayName;
    private int size;
    private String mimeType;
    /**
     * Only N, in any case, turns alerts into callbacks; resetMetaData leaves this field as it is.
     */
    private String restrictionsAlertYn;

    /**
     * Used both in the Content-Type header and as every part delimiter, so the two must stay
     * identical.
     */
    private String boundary = "---BoundarygeZyfYwdYGqLKZ--";

    /**
     * Request code passed to startActivityForResult for the picker.
     */
    private int code;

    private CustomerSupportDialog dialog;

    public CustomerSupportFileUploader(Activity activity, CustomerSupportDialog dialog, WebView webView, int code) {
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
        this.code = code;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJavaScript(String value) {
        if( null==value ) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Returns true only when the mime type maps to an extension in the list and the size lies
     * between 1 and maxSize inclusive. With extensions png and maxSize 1000, a 1500-byte PNG fails
     * with code 210 and a GIF fails with 310. On failure the page gets either an alert or a
     * callback, never both.
     */
    private boolean checkRestrictions() {

        if( false==TextUtils.isEmpty(this.mimeType) ) {

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = mime.getExtensionFromMimeType(this.mimeType);

            if( null != this.extensions && 0 < this.extensions.size() ) {

                for( Object value : this.extensions ) {

                    String extensionRestriction = String.valueOf(value);

                    // The first matching entry decides the result; later entries are not checked.
                    if( true==extensionRestriction.equalsIgnoreCase(extension) ) {

                        // A size of 0, as left when the content query returned no row, also fails
                        // here.
                        if( false==(0<this.maxSize && 0<this.size && this.maxSize>=this.size) ) {

                            String msg;

                            // Alerts are shown unless the option is N in any case; a missing
                            // option arrives as an empty string and so gives an alert.
                            if(true==TextUtils.isEmpty(restrictionsAlertYn) || false==restrictionsAlertYn.equalsIgnoreCase("N") ) {
                                // The app's string is the fallback; a non-empty string from the
                                // dialog's resource context replaces it.
                                msg = activity.getResources().getString(Utils.getStringId(activity.getApplicationContext(),"nm_customersupport_upload_size_error"));
                                CustomerSupportDialog dialog = this.dialog;

                                if( null!=dialog ) {
                                    Context context = dialog.getResourceContext();
                                    if( null!=context ) {
                                        try {
                                            String msg1 = context.getString(Utils.getStringId(context, "nm_customersupport_upload_size_error"));

                                            if (false == TextUtils.isEmpty(msg1)) {
                                                msg = msg1;
                                            }
                                        } catch (Resources.NotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // The alert path resets the fields itself, because it never
                                // reaches callJSCallback.
                                webView.loadUrl("javascript:alert('" + escapeJavaScript(msg) + "')");
                                this.resetMetaData();
                            } else {
                                callJSCallback(String.valueOf(210), "file size error");
                            }

                            return false;
                        }

                        return true;
                    }
                }
            }
        }

        // Reached when the mime type is empty, the list is missing or empty, or no entry matches
        // the derived extension.
        String msg;

        if(true==TextUtils.isEmpty(restrictionsAlertYn) || false==restrictionsAlertYn.equalsIgnoreCase("N") ) {
            msg = activity.getResources().getString(Utils.getStringId(activity.getApplicationContext(),"nm_customersupport_upload_extension_error"));
            CustomerSupportDialog dialog = this.dialog;

            if( null!=dialog ) {
                Context context = dialog.getResourceContext();
                if( null!=context ) {
                    try {
                        String msg1 = context.getString(Utils.getStringId(context, "nm_customersupport_upload_extension_error"));

                        if (false == TextUtils.isEmpty(msg1)) {
                            msg = msg1;
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            webView.loadUrl("javascript:alert('" + escapeJavaScript(msg) + "')");
            this.resetMetaData();

        } else {
            callJSCallback(String.valueOf(310), "file extension error");
        }

        return false;
    }

    /**
     * Builds the header of the single file part, under field name files: boundary line,
     * disposition with the display name as filename, content type and a blank line. The raw bytes
     * must follow it.
     */
    private String getFileString(Uri uri) {

        String str = "";

        str += "--";
        str += this.boundary;
        str += "\r\n";

        String content = "Content-Disposition: form-data; name=\"files\"; filename=\"" + this.displayName + "\"\r\n";
        str += content;
        str += "Content-Type:" + this.mimeType + "\r\n";
        str += "\r\n";

        return str;
    }

    /**
     * Writes each parameter as its own part whose value is the object's string form. No closing
     * boundary is added here, because the file part follows.
     */
    private String getParamString() {

        StringBuilder str = new StringBuilder();

        Iterator<Map.Entry<String, Object>> iter = this.parameters.entrySet().iterator();

        while(iter.hasNext()) {

            Map.Entry<String, Object> param = iter.next();

            str.append( "--" );
            str.append( this.boundary );
            str.append( "\r\n" );

            String content = "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n";
            str.append( content );

            str.append( param.getValue() );
            str.append( "\r\n" );
        }

        return str.toString();
    }

    /**
     * maxSize and maxCount become -1 and size 0, so a later check without fresh options rejects
     * the file.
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
     * If the query gives no row, the fields keep their earlier values, which after a completed
     * upload are the reset ones.
     */
    private void setMetaData(Uri uri) {

        Cursor cursor = this.activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type"}, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {

                this.displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                this.size = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));
                this.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                Log.v(TAG, displayName + ":" + mimeType + ":" + size);
            }
        }finally {
            if( null != cursor ) {
                cursor.close();
            }
        }

    }

    /**
     * Posts to the WebView's thread because uploads finish on a worker thread and WebView calls
     * belong on the UI thread. With callback onDone, code 200 and body ok, the page runs
     * onDone('200', 'ok'). The callback name is read when the task runs and cleared right after.
     */
    public void callJSCallback( final String code, final String body ) {

        if( null!=this.webView ) {

            final CustomerSupportFileUploader uploader = this;
            final String responseCode = code;
            final String responseBody = body;

            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    uploader.webView.loadUrl("javascript:" + uploader.callback + "('" + escapeJavaScript(responseCode) + "', '" + escapeJavaScript(responseBody) + "')");
                    uploader.resetMetaData();
                }
            });
        }
    }

    public void executeUpload(final Uri uri) {

        // A null Uri only logs a warning; the page gets no callback.
        if( null==uri ) {
            Log.w(TAG, "uri is null");
            return;
        }
        this.setMetaData(uri);

        // On failure checkRestrictions has already notified the page, so nothing more happens
        // here.
        if( true==this.checkRestrictions() ) {

            final CustomerSupportFileUploader uploader = this;

            Runnable task = new Runnable() {
                @Override
                public void run() {

                    uploader.uploadImage(uri);
                }
            };

            ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getThreadPool();

            // Without a pool the upload still runs off the calling thread, on a new thread.
            if( null == threadPool ) {
                new Thread(task).start();
            } else {
                threadPool.execute(task);
            }
        }
    }

    /**
     * Called by page script with the upload url, a JSON object of form fields, a JSON options
     * object and a callback name. A JSON error stops parsing at that point: fields already
     * assigned keep their new values, the rest keep their old ones, and the picker still opens.
     */
    @JavascriptInterface
    public void openFileChooser(String url, String parameter, String options, String callback) {

        Log.v(TAG, "openFileChooser For For Android 4.4+");

        this.url = url;

        try {

            JSONObject resumeDataObj = new JSONObject(parameter);
            this.parameters = Utils.toMap(resumeDataObj);

            resumeDataObj = new JSONObject(options);

            this.extensions = Utils.toList(resumeDataObj.getJSONArray("extensions"));
            this.maxSize = resumeDataObj.optInt("maxSize");
            this.maxCount = resumeDataObj.optInt("maxCount");
            this.restrictionsAlertYn = resumeDataObj.optString("restrictionsAlertYn");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.callback = callback;

        this.openSelectImage();
    }

    /**
     * Opens the system document picker for openable images; the pick comes back to the activity's
     * onActivityResult under this.code.
     */
    public void openSelectImage() {

        if( null==activity ) {
            Log.e(TAG, "activity is null");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        this.activity.startActivityForResult(intent, this.code);
    }

    /**
     * Sends one multipart POST: parameter parts, file header, file bytes, CRLF, then the closing
     * boundary. An empty url returns without any callback.
     */
    public void uploadImage(Uri uri) {

        if( true==TextUtils.isEmpty(this.url) ) {
            Log.w(TAG, "url is null or empty");
            return;
        }

        HttpURLConnection conn = null;
        try {
            URL connectUrl = new URL(this.url);

            conn = (HttpURLConnection)connectUrl.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));

            String paramStr = this.getParamString();

            dos.writeBytes(paramStr);

            ParcelFileDescriptor pfd = this.activity.getContentResolver().openFileDescriptor(uri, "r");

            // When no descriptor is returned, the request carries only the parameter parts, with
            // no file part and no closing boundary.
            if (pfd != null) {
                try {
                FileDescriptor fd = pfd.getFileDescriptor();

                if (null != fd) {

                    String fileStr = this.getFileString(uri);

                    dos.writeBytes(fileStr);

                    FileInputStream fis = new FileInputStream(fd);

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int read;

                    // Copies in 1024-byte chunks; a 2500-byte file goes out as 1024, 1024 and 452.
                    while ( 0 < (read = fis.read(buffer, 0, bufferSize)) ) {
                        dos.write(buffer, 0, read);
                    }

                    dos.writeBytes("\r\n");
                    fis.close();

                    dos.writeBytes("--");
                    dos.writeBytes(this.boundary);
                    dos.writeBytes("--");
                    dos.writeBytes("\r\n");
                }
                } finally {
                    pfd.close();
                }
            }

            dos.flush();
            dos.close();

            int activityResponseCode = conn.getResponseCode();

            // Any status of 200 or more is reported; 400 and above read the error stream, others
            // the normal body, and statuses below 200 give no callback.
            if( HttpURLConnection.HTTP_OK<=activityResponseCode ) {
                InputStream body = HttpURLConnection.HTTP_BAD_REQUEST<=activityResponseCode ? conn.getErrorStream() : conn.getInputStream();
                // A missing error stream is replaced by an empty stream, so the page gets an empty
                // body.
                BufferedReader in = new BufferedReader(new InputStreamReader(null!=body ? body : new ByteArrayInputStream(new byte[0])));

                String decodedString;
                StringBuilder str = new StringBuilder();

                // readLine drops line breaks, so a multi-line body reaches the page joined into
                // one line.
                while ((decodedString = in.readLine()) != null) {
                    str.append(decodedString);
                }

                in.close();

                conn.getResponseMessage();

                final String msg = str.toString();

                this.callJSCallback(String.valueOf(activityResponseCode), msg);
            }
            conn.disconnect();

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            // A failed upload answers the page as the SDK's network failure, 65539.
            this.callJSCallback(String.valueOf(65539), e1.toString());
        } catch (IOException e1) {
            e1.printStackTrace();
            this.callJSCallback(String.valueOf(65539), e1.toString());
        } finally {
            if( null!=conn ) {
                conn.disconnect();
            }
        }
    }
}
