/*
 * Signs in and drives customer support through the Unity bridges under handlers 5 and 6: the
 * consult page URL, a file upload through the page's JavaScript interface, a purchase link, and
 * the "not today" box. PickedFiles is a content provider registered for the authority picked.files
 * that serves one temporary file with a chosen name, size and type, so the document picker's
 * result can be answered in the test. Unity messages are polled through waitUntil, which runs the
 * main looper between checks. The steps depend on each other and run in order.
 */
package com.zalvovan.uiview.customersupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGCustomerSupportUnity;
import com.zalvovan.unity.NMGUIViewUnity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Customer support through the Unity bridges: the consult page, the upload, "not today". */
@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {

    /** The document picker's answer: one file, served with the name, size and type given. */
    public static class PickedFiles extends ContentProvider {
        /**
         * These static fields describe the single file served; pick sets all of them before
         * returning a URI, and query and openFile read them for any URI.
         */
        static File file;
        static String name;
        static String mimeType;
        static long size;

        static Uri pick(File file, String name, String mimeType, long size) {
            PickedFiles.file = file;
            PickedFiles.name = name;
            PickedFiles.mimeType = mimeType;
            PickedFiles.size = size;
            return Uri.parse("content://picked.files/" + name);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // One row of name, size and mime_type answers every URI, selection and column list.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type"});
            cursor.addRow(new Object[]{name, size, mimeType});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the stored file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return mimeType; }
        /**
         * insert returns null, and delete and update change no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static File screenshot(byte[] bytes) throws IOException {
        // A temporary file holding the given bytes, for example 300 zero bytes; it is written and
        // closed before being returned.
        File file = File.createTempFile("screenshot", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Checks the messages once without waiting, so each caller wraps it in waitUntil to run the
     * looper between tries.
     */
    private static boolean unityHeard(int handler, int state) {
        return SdkTestSupport.unityMessages().stream()
                .anyMatch(m -> m.contains("\"handlerNum\":" + handler) && m.contains("\"uiviewState\":" + state));
    }

    @Test
    public void opensTheConsultPageUploadsAFileAndKeepsNotToday() throws Exception {
        SdkTestSupport.signIn();
        // The provider must be registered before the picker result carries its URI.
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        // Setting useNotShowToday before the show makes the box available for the last step.
        NMGCustomerSupportUnity.nmg_cs_setViewConfiguration("{\"useNotShowToday\":true}");
        NMGUIViewUnity.nmg_uiview_show(NMGCustomerSupportUnity.nmg_cs_get_inquiry(), 5);
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(5, 0)));

        CustomerSupportDialog dialog = (CustomerSupportDialog) ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(R.id.nm_customersupport_webview)).getChildAt(0);
        String playerId = SessionImpl.getInstance().getPlayerID();
        String url = shadowOf(page).getLastLoadedUrl();
        String base = SdkTestSupport.server().baseUrl();
        // The URL starts with the consult path, urlparam and gameCode, and it carries userId
        // between & marks, so a longer value that merely begins with the player ID cannot match.
        assertTrue(url, url.startsWith(base + "/consult?urlparam=consult&gameCode=destiny&"));
        assertTrue(url, url.contains("&userId=" + playerId + "&"));

        // The page's upload button: the document picker, then the multipart POST to the page's URL.
        CustomerSupportFileUploader uploader = (CustomerSupportFileUploader) shadowOf(page).getJavascriptInterface("ZalvovanS");
        // The arguments are the upload URL, the form fields as JSON, the limits (png only, at most
        // 1000 bytes, one file) and the JavaScript callback name.
        uploader.openFileChooser(base + "/consult/upload", "{\"userId\":\"" + playerId + "\"}",
                "{\"extensions\":[\"png\"],\"maxSize\":1000,\"maxCount\":1,\"restrictionsAlertYn\":\"N\"}", "onUploaded");
        Activity activity = ActivityManager.getInstance().getActivity();
        // The picker was started for a result on the current activity, so its intent is read from
        // that activity's shadow.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // 300 bytes is under the 1000-byte limit and the name ends in png, so the file meets the
        // limits given above.
        Uri picked = PickedFiles.pick(screenshot(new byte[300]), "shot.png", "image/png", 300);
        // Delivering RESULT_OK with the picked URI hands the file to the uploader.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // String.valueOf keeps the check working while the last URL may still be null; the
        // callback is expected as onUploaded with '200' first.
        assertTrue(SdkTestSupport.waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:onUploaded('200'")));
        String answer = shadowOf(page).getLastLoadedUrl();
        // The answer repeats the name and size from the provider's row.
        assertTrue(answer, answer.contains("\"fileName\":\"shot.png\"") && answer.contains("\"size\":300"));

        // A purchase goes to the IAP kit's app, in a task of its own.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // The loop above has drained earlier starts, so the next started activity is the purchase.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nmdestiny://nmwebview/purchase?productCode=gem_pack"));
        Intent purchase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(purchase.getDataString(), purchase.getDataString().startsWith("nmiapdestiny://purchase?"));
        // The purchase intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((purchase.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // "Do not show today" closes the page, and the same page then answers closed at once.
        dialog.findViewById(R.id.nm_customersupport_checkbox).performClick();
        // Ticking the box closes the page, and handler 5 hears state 1.
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(5, 1)));
        NMGUIViewUnity.nmg_uiview_show(NMGCustomerSupportUnity.nmg_cs_get_inquiry(), 6);
        // The second show answers closed at once under handler 6.
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(6, 1)));
        // No new dialog was made, so the latest dialog is still the first one.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }
}
