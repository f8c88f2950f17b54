/*
 * Checks how the customer-support uploader answers its page when a picked file breaks the page's
 * restrictions or the upload itself fails. Each test opens the chooser with a restrictions JSON
 * and a callback name, then hands a picked file to executeUpload. It reads the outcome from the
 * last URL the WebView loaded: a javascript:cb(code, message) call, or a javascript:alert when
 * restrictionsAlertYn is "Y". openFileChooser has to come first, since it supplies the target, the
 * rules and the callback name the answer uses.
 */
package com.zalvovan.uiview.customersupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.zalvovan.testing.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The upload's restrictions from the page: the file's extension and size, answered or alerted. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadRestrictionTest {
    private WebView page;
    private CustomerSupportFileUploader uploader;

    @Before
    public void setUp() {
        // The picked files are served by CustomerSupportTest.PickedFiles, so its authority must be
        // registered before any test hands one to the uploader.
        Robolectric.setupContentProvider(CustomerSupportTest.PickedFiles.class, "picked.files");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WebView(activity);
        activity.setContentView(page);
        uploader = new CustomerSupportFileUploader(activity, null, page, CustomerSupportDialog.UPLOAD_FILE_REQUEST_CODE);
    }

    /**
     * The rules allow png and jpg, at most 1000 bytes and one file, so only the alert flag changes
     * between the callback and the alert. The idle lets posted work finish before the page's last
     * URL is read.
     */
    private String upload(String alert, String name, String mimeType, int size) throws Exception {
        uploader.openFileChooser("http://127.0.0.1:1/unused", "{}",
                "{\"extensions\":[\"png\",\"jpg\"],\"maxSize\":1000,\"maxCount\":1,\"restrictionsAlertYn\":\"" + alert + "\"}", "cb");
        uploader.executeUpload(CustomerSupportTest.PickedFiles.pick(CustomerSupportTest.screenshot(new byte[size]), name, mimeType, size));
        SdkTestSupport.idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void tooLargeAFileIsRefused() throws Exception {
        // 1001 bytes is one over maxSize, which gives code 210; with "Y" the same refusal becomes
        // an alert.
        assertEquals("javascript:cb('210', 'file size error')", upload("N", "big.png", "image/png", 1001));
        assertEquals("javascript:alert('The file is too large to upload.')", upload("Y", "big.jpg", "image/jpeg", 4000));
    }

    @Test
    public void anExtensionNotListedIsRefused() throws Exception {
        // gif and xyz are not in the list, giving code 310; with "Y" a txt file is refused by an
        // alert instead.
        assertEquals("javascript:cb('310', 'file extension error')", upload("N", "anim.gif", "image/gif", 10));
        assertEquals("javascript:cb('310', 'file extension error')", upload("N", "notes.xyz", "application/x-zalvovan-notes", 10));
        assertEquals("javascript:alert('This kind of file cannot be uploaded.')", upload("Y", "notes.txt", "text/plain", 10));
    }

    @Test
    public void theServersErrorAnswerReachesThePage() throws Exception {
        // This file passes the rules, so the upload reaches the stub server, and its error reply
        // is passed on as code 400 with the server's JSON body as the message. waitUntil polls
        // because this answer arrives asynchronously.
        uploader.openFileChooser(SdkTestSupport.server().baseUrl() + "/consult/upload", "{}",
                "{\"extensions\":[\"png\"],\"maxSize\":1000,\"maxCount\":1,\"restrictionsAlertYn\":\"N\"}", "cb");
        uploader.executeUpload(CustomerSupportTest.PickedFiles.pick(CustomerSupportTest.screenshot(new byte[10]), "shot.png", "image/png", 10));
        assertTrue(SdkTestSupport.waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:cb('400', '{")));
    }

    @Test
    public void anUploadThatCannotConnectAnswersThePage() throws Exception {
        // Nothing listens on port 1, so the connection fails, and the page is expected to get code
        // 65539.
        uploader.openFileChooser("http://127.0.0.1:1/consult/upload", "{}",
                "{\"extensions\":[\"png\"],\"maxSize\":1000,\"maxCount\":1,\"restrictionsAlertYn\":\"N\"}", "cb");
        uploader.executeUpload(CustomerSupportTest.PickedFiles.pick(CustomerSupportTest.screenshot(new byte[10]), "shot.png", "image/png", 10));
        assertTrue(SdkTestSupport.waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:cb('65539', ")));
    }
}
