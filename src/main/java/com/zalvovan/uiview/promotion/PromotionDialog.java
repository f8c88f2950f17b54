/*
 * Shows a queue of promotion entries in one dialog, one entry at a time. The constructor keeps
 * only entries for the requested webViewLoc whose saved date is not today and whose stored data
 * passes file and memory checks, then sorts them by descending priority; display starts at the end
 * of showUrls, and each close() steps currentrlOrder toward index 0. Entries with webViewTypeCd
 * "0" become ImageViews built from locally stored HTML, by pulling out img src and a href values
 * and decoding the named files from the app files directory, while entries with no local data load
 * their fileUrl in WebViews created in onCreate. open() must run first: it checks showUrls, calls
 * show(), which runs onCreate and sets currentUrl, and then sends the open logs.
 * PromotionWebViewClient reads and writes the package-private fields isError, isErrorViewEnable,
 * errorUrls, views and currentrlOrder.
 */
package com.zalvovan.uiview.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.AttributionNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.Promotion;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDialog extends ZalvovanDialog {

    /**
     * Log tag, shared with PromotionWebViewClient.
     */
    static final String TAG = PromotionDialog.class.getName();

    /**
     * 위치
     */
    private int webViewLocation = 0;

    /**
     * 순서
     */
    int currentrlOrder = 0;


    /**
     * 버튼 URLS
     */
    ArrayList<JSONObject> showUrls = new ArrayList<JSONObject>();

    /**
     * 현재 URL
     */
    JSONObject currentUrl = new JSONObject();

    /**
     * 비트맵 이미지들
     */
    private ArrayList<Bitmap> currentBitmap = new ArrayList<Bitmap>();

    /**
     * 이미지뷰들
     */
    private ArrayList<ImageView> currentImageView = new ArrayList<ImageView>();

    /**
     * 에러난 URLS
     */
    List<String> errorUrls = new ArrayList<String>();

    /**
     * 전체 가로 패딩
     */
    private int widthMargin = 0;

    /**
     * 전체 세로 패딩
     */
    private int heightMargin = 0;

    /**
     * 디스플레이 가로 사이즈
     */
    private int displayWidth = 0;

    /**
     * 디스플레이 세로 사이즈
     */
    private int displayHeight = 0;

    /**
     * 풀스크린 여부
     */
    private boolean isFullScreen = true;

    /**
     * 에러여부
     */
    boolean isError = false;

    /**
     * 닫힌 콜백 플래그
     */
    private boolean closeCallbackFlag = false;

    /**
     * 비트맵 샘플링 값
     */
    private int bitmapSamplingValue = 1;

    /**
     * 프로토콜 찾을 패턴
     */
    private Pattern protocolPattern = Pattern.compile("https{0,1}");

    /**
     * PromotionDialog 의 UI 컴포넌트
     */
    private Context context;
    /**
     * Parent activity, used for resources, file paths, display size and external intents;
     * PromotionWebViewClient also reads it.
     */
    Activity activity;
    /**
     * Root of the inflated layout; its visibility is toggled by onCreate and the web view client,
     * and dismiss removes its children.
     */
    View mainView;
    private CheckBox checkBox;
    private TextView doNotShowTodayTextView;
    private Button closeWebViewButton;
    /**
     * Shown by PromotionWebViewClient after a failed load, but only while isErrorViewEnable is
     * true; the next successful load hides it again.
     */
    View errorView;
    /**
     * Loading indicator, hidden at the end of onCreate and whenever a page finishes or fails.
     */
    LinearLayout loadingLayout;
    private FrameLayout linkWebViewFrameLayout;
    private FrameLayout webViewFrameLayout;
    private LinearLayout imageViewLayout;
    private ScrollView imageViewScrollView;
    /**
     * Single web view shared by all entries; it opens banner links from image entries and close()
     * blanks and hides it.
     */
    private WebView linkWebView;
    /**
     * Made INVISIBLE when the current entry's todayEnableFlag is "N".
     */
    private View bottomView;

    /**
     * 광고 웹뷰들
     */
    View[] views;

    /**
     * 뷰 에러 여부
     */
    boolean isErrorViewEnable = false;

    /**
     * Receives onOpened or onFailed from open(), onClosed on the final close, and onRewarded from
     * the web view client.
     */
    UIView.UIViewListener uiViewListener;
    /**
     * Passed to DialogUtility.showRunorInstallGame for [run] links.
     */
    String gameUrl;
    /**
     * Appended as the userId query parameter for [userIdLink] targets and sent with impression
     * logs.
     */
    String playerID;

    /**
     * Builds showUrls from fullPromotionData without creating any view; views are made later in
     * onCreate. It reads local files and decodes image bounds, so its cost grows with the number
     * of image entries.
     */
    public PromotionDialog(Activity parentActivity,
                           int webViewLocation,
                           int dialogThemeId,
                           ArrayList<JSONObject> fullPromotionData,
                           String gameUrl,
                           String playerID,
                           UIView.UIViewListener uiViewListener) {

        super(parentActivity, dialogThemeId);
        activity = parentActivity;
        // Later file deletions resolve getFilesDir against this application context.
        context = activity.getApplicationContext();
        this.uiViewListener = uiViewListener;

        this.gameUrl = gameUrl;
        this.webViewLocation = webViewLocation;

        // Make showing url list
        showUrls.clear();
        this.playerID = playerID;
        // First pass: the date is formatted as yyyyMMdd in the default locale, so an entry whose
        // saved date from PromotionDataManager.loadTransactions equals today's string is skipped
        // until the day changes.
        for (JSONObject urlObject : fullPromotionData) {
            String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            String date = PromotionDataManager.loadTransactions(context,
                    urlObject.optString("fileUrl"));

            // date가 있고 저장된 data가 today와 다를 경우
            if (!date.equals(today)) {
                // Promotion Data Check
                if (webViewLocation == urlObject.optInt("webViewLoc", 0)) {
                    // get saved file data

                    String fileData = PromotionDataManager.getFileData(
                            parentActivity.getApplicationContext(),
                            getFileNameFromUrl(urlObject));

                    // Stays true when there is no local file, so web entries that load fileUrl
                    // remotely are kept; only image entries whose local HTML points to missing
                    // image files are rejected.
                    boolean isDataVaild = true;

                    // file Data가 있으면
                    if (TextUtils.isEmpty(fileData) == false) {
                        // webViewTypeCd가 ImageView인 경우 체크
                        if (urlObject.optString("webViewTypeCd").equals("0") == true) {
                            // Image entries need every referenced image file to be on disk.
                            isDataVaild = checkImageViewData(fileData);
                        }
                        // 쓸 수 없는 데이터면 삭제
                        if (isDataVaild == false) {
                            // delete file
                            File file = new File(context.getFilesDir(),
                                    getFileNameFromUrl(urlObject));
                            // Unusable image data is removed from the files directory under its
                            // HTML name and under the same name with temp appended; the entry
                            // itself is dropped for this dialog.
                            file.delete();
                            file = new File(context.getFilesDir(),
                                    getTempFileNameFromUrl(urlObject));
                            file.delete();
                        }
                    }

                    // add to url array. it will be shown in next step.
                    if (isDataVaild == true) {
                        // Kept in input order for now; the sort below sets the display order.
                        showUrls.add(urlObject);
                    }
                }
            }
        }

        // showUrls를 우선순위 순으로 정렬
        Collections.sort(showUrls, new priorityCompare());

        // Second pass over every image-type input entry, not just showUrls:
        // getFirstHeapSizeCheckResult returns false for empty data, missing images or images too
        // large for the heap, and those entries are collected for removal. As side effects it
        // stores displayWidth, displayHeight and bitmapSamplingValue.
        if (fullPromotionData.size() != 0) {

            List<JSONObject> deleteUrls = new ArrayList<JSONObject>();

            // 이미지 뷰 데이터의 메모리 사이즈 계산
            for (int i = 0; i < fullPromotionData.size(); i++) {
                // imageView에 대해서만 메모리 사이즈 계산
                if (true == fullPromotionData.get(i).optString("webViewTypeCd").equals("0")) {

                    String fileData = PromotionDataManager.getFileData(
                            parentActivity.getApplicationContext(),
                            getFileNameFromUrl(fullPromotionData.get(i)));

                    // 메모리 초과난 경우 삭제할 리스트에 저장
                    if (getFirstHeapSizeCheckResult(fileData) == false) {
                        deleteUrls.add(fullPromotionData.get(i));
                    }
                }
            }

            // showUrls에서 삭제
            for (int i = 0; i < deleteUrls.size(); i++) {
                // remove matches the same JSONObject instances that were added to showUrls; an
                // entry that is not in showUrls leaves the list unchanged.
                showUrls.remove(deleteUrls.get(i));
            }
        }
    }

    /**
     * 비트맵 사이즈 계산 하는 메소드
     *
     * @param width
     * @param height
     * @param samplingIntValue
     * @return
     */
    private boolean checkHeapSize(int width, int height, int samplingIntValue) {

        // samplingIntValue comes from Math.min of integer divisions, which gives 0 when the image
        // is smaller than the display in either direction; 0 is treated as 1, meaning no
        // subsampling, and this also keeps the division below away from zero.
        if (samplingIntValue == 0) {
            samplingIntValue = 1;
        }
        long currentHeapSize;

        // 현재 Heap Size
        currentHeapSize = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        // Both heap figures are whole megabytes: totalMemory is what the VM has allocated now and
        // maxMemory is the ceiling it may grow to, which is cut to 90% next.
        long maxHeapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024);

        // 이미지 Heap Size 더 크게 잡기 위해 0.9 곱한다
        maxHeapSize = (long) (maxHeapSize * 0.9f);

        // 리모트 이미지 추가시 사이즈 계산
        long remoteImageSize = width / samplingIntValue * (height / samplingIntValue) * 4 / (1024 * 1024);

        // Heap 사이즈 체크
        Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + remoteImageSize + " / Current Heap Size : " + currentHeapSize + " / Max Heap Size : " + maxHeapSize);

        // 최종 결과 값
        boolean isHeapSizeValid = false;
        // Example: a 2000x3000 image at sampling 1 estimates 2000*3000*4 bytes = 22 MB after
        // integer division; with 40 MB current and a 64 MB max cut to 57, 40+22 reaches 57, so the
        // halved size 1000*1500*4 = 5 MB is tried, 45 is under 57, and the method returns true
        // with bitmapSamplingValue 2.
        if (currentHeapSize + remoteImageSize >= maxHeapSize) {
            // A retry at half size only happens when the caller asked for sampling 1; a caller
            // value of 2 or more that still does not fit fails directly.
            if (samplingIntValue == 1) {

                // 샘플링 값을 2로 높여서 로딩 해본다
                if (currentHeapSize + width / 2 * (height / 2) * 4 / (1024 * 1024) >= maxHeapSize) {
                    // On failure bitmapSamplingValue falls back to 1, so it never keeps a value
                    // from an earlier image.
                    bitmapSamplingValue = 1;
                    isHeapSizeValid = false;
                } else {
                    isHeapSizeValid = true;
                    bitmapSamplingValue = 2;
                }
            } else {
                bitmapSamplingValue = 1;
                isHeapSizeValid = false;
            }
        } else {
            isHeapSizeValid = true;
            // The chosen sample size comes back through the bitmapSamplingValue field, not the
            // return value; getImageViewData reads it right after this call, so nothing may call
            // checkHeapSize in between.
            bitmapSamplingValue = samplingIntValue;
        }
        return isHeapSizeValid;
    }

    /**
     * 메모리 상태를 체크하여 열지 여부를 결정하는 메소드
     *
     * @param imageViewData
     * @return
     */
    private boolean checkImageHeapData(String imageViewData) {

        // 이미지 URL 모은다
        List<String> imageUrlArray = new ArrayList<String>();
        List<String> LinkUrlArray = new ArrayList<String>();
        // html에서 src 부분 파싱해서 imageViewUrls배열에 넣어준다
        String IMG_URL_REGEX = "(?<=<img src=\")[^\"]*";
        Pattern imgPattern = Pattern.compile(IMG_URL_REGEX);
        Matcher imgMatcher = imgPattern.matcher(imageViewData);
        while (imgMatcher.find()) {
            imageUrlArray.add(imgMatcher.group());
        }
        // 링크 URL 모은다
        String LINK_URL_REGEX = "(?<=<a href=\")[^\"]*";
        Pattern linkPattern = Pattern.compile(LINK_URL_REGEX);
        Matcher linkMatcher = linkPattern.matcher(imageViewData);
        while (linkMatcher.find()) {
            LinkUrlArray.add(linkMatcher.group());
        }

        // ImageView에 이미지 설정
        if (imageUrlArray.size() != 0) {

            // 이미지 타입 디코딩
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeStream read only the header and fill outWidth and
            // outHeight without allocating pixels; the same options object is reused for every
            // image.
            bfoOptions.inJustDecodeBounds = true;

            long afterDecodeheapSize;
            long heapDiffSum = 0;
            long currentHeapSize;
            long maxHeapSize;

            boolean isExceptionOccurred = false;

            // 원격 이미지의 크기만 디코딩
            for (int i = 0; i < imageUrlArray.size(); i++) {

                String currentImageURL = imageUrlArray.get(i);
                InputStream in = null;
                try {
                    URL url = new URL(currentImageURL);
                    // Each image URL is fetched over the network on the calling thread; this
                    // method only runs from checkShowUrls inside open(), when showUrls holds
                    // exactly one image entry.
                    URLConnection urlConn = url.openConnection();
                    in = urlConn.getInputStream();
                    BitmapFactory.decodeStream(in, null, bfoOptions);

                    // Per-image estimate in whole MB at 4 bytes per pixel; integer division rounds
                    // each image down separately, so an image under 1 MB adds 0 to the sum.
                    afterDecodeheapSize = bfoOptions.outWidth * bfoOptions.outHeight * 4 / (1024 * 1024);
                    heapDiffSum += afterDecodeheapSize;

                } catch (IOException e1) {
                    // An I/O failure on any image, including a malformed URL, makes the final
                    // result false, but the loop keeps summing the other images.
                    isExceptionOccurred = true;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }

            // 현재 Heap 사이즈
            currentHeapSize = Runtime.getRuntime().totalMemory() / (1024 * 1024);
            // 최대 Heap 사이즈
            maxHeapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            // 안전하게 90% 로
            maxHeapSize = (long) (maxHeapSize * 0.9f);
            Log.v(TAG, "currentHeapSize : " + currentHeapSize);
            Log.v(TAG, "maxHeapSize : " + maxHeapSize);
            Log.v(TAG, "imageHeapSizeSum : " + heapDiffSum);
            Log.v(TAG, "exceptionFlag : " + isExceptionOccurred);
            // Fails if the current heap plus all images would reach 90% of the maximum; otherwise
            // it passes only when every image was read.
            if (currentHeapSize + heapDiffSum >= maxHeapSize) {
                return false;
            }
            return !isExceptionOccurred;
        }
        // HTML with no matching img tag needs no heap and passes.
        return true;
    }

    /**
     * 이미지 뷰 데이터가 로컬에 저장되어 있는지 체크해주는 메소드
     *
     * @param imageViewData
     * @return
     */
    private boolean checkImageViewData(String imageViewData) {

        // 이미지 URL 모은다
        List<String> imageUrlArray = new ArrayList<String>();
        List<String> LinkUrlArray = new ArrayList<String>();
        // html에서 src 부분 파싱해서 imageViewUrls배열에 넣어준다
        String IMG_URL_REGEX = "(?<=<img src=\")[^\"]*";
        Pattern imgPattern = Pattern.compile(IMG_URL_REGEX);
        Matcher imgMatcher = imgPattern.matcher(imageViewData);
        while (imgMatcher.find()) {
            imageUrlArray.add(imgMatcher.group());
        }
        // 링크 URL 모은다
        String LINK_URL_REGEX = "(?<=<a href=\")[^\"]*";
        Pattern linkPattern = Pattern.compile(LINK_URL_REGEX);
        Matcher linkMatcher = linkPattern.matcher(imageViewData);
        while (linkMatcher.find()) {
            LinkUrlArray.add(linkMatcher.group());
        }

        // ImageView에 이미지 설정
        if (imageUrlArray.size() != 0) {

            for (int i = 0; i < imageUrlArray.size(); i++) {
                // 로컬에 저장될 파일명을 얻는다
                String imageUrl = imageUrlArray.get(i);
                String[] imageUrlSplit = imageUrl.split("/");
                String fileName = imageUrlSplit[imageUrlSplit.length - 1];

                // The first missing file fails the whole check; existence is checked through
                // Utils.isExistFile against the activity.
                if (Utils.isExistFile(activity, fileName) == false) {
                    return false;
                }
            }
        }
        // Also true when the HTML has no img tags.
        return true;
    }

    /**
     * 웹뷰를 보여줘야하는지 수신받은 정보 기반으로 체크
     *
     * @return
     */
    private boolean checkShowUrls() {

        // Result for the multi-entry branch; the single-entry branch returns directly.
        boolean isNeedToShow = false;
        // 보내야할 URL이 여러개라면 checkimageviewdata만 돈다.
        // 보내야할 URL이 한개라면 checkimageheapdata까지 돈다.
        if (1 == showUrls.size()) {

            // With exactly one entry, an image entry must have local HTML, every image file on
            // disk and a passing network heap estimate from checkImageHeapData; a non-image entry
            // passes with no checks.
            JSONObject urlInfo = showUrls.get(showUrls.size() - 1);
            // 노출할지말지
            // 이미지 표출 광고이면
            if (true == urlInfo.optString("webViewTypeCd", "").equals("0")) {
                // 광고 데이터 얻어오기
                String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(),
                        getFileNameFromUrl(urlInfo));
                if (TextUtils.isEmpty(fileData)) {
                    Log.v(TAG, "fileData is null");
                    return false;
                }
                // 다 다운받은 것 인지 확인
                if (false == checkImageViewData(fileData)) {
                    Log.v(TAG, "imageViewData is null");
                    return false;
                }
                // 힙 사이즈를 계산해서 오버 되면 SHOW 포기한다
                if (false == checkImageHeapData(fileData)) {
                    Log.v(TAG, "heapSize is overflow");
                    return false;
                }
            }
            return true;

        } else {

            // With several entries the dialog opens as soon as one entry can be shown: any
            // non-image entry, or an image entry whose HTML exists and whose image files are all
            // on disk. No heap check runs here, and image entries without local HTML are passed
            // over.
            for (JSONObject urlInfo : showUrls) {

                // 광고뷰 표시 형태 (0: ImageView, 1: WebView)
                if (true == urlInfo.optString("webViewTypeCd", "").equals("0")) {
                    // 광고 데이터 얻어오기
                    String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(),
                            getFileNameFromUrl(urlInfo));
                    // Empty HTML: this entry is skipped and the search goes on.
                    if (TextUtils.isEmpty(fileData)) {

                        // 미디어 다운로드 체크
                    } else {

                        // ImageView 구성 성공 여부 체크
                        if (true == checkImageViewData(fileData)) {
                            isNeedToShow = true;
                            break;
                        }
                    }
                } else {
                    isNeedToShow = true;
                    break;
                }
            }
            if (false == isNeedToShow) {
                Log.v(TAG, "fileData is null or imageViewData is null");
            }

            // Also false when showUrls is empty, since the loop never runs; open() only calls this
            // when it is non-empty.
            return isNeedToShow;
        }
    }

    final String checkValidProtocol(String url) {

        String ret = url;

        if (TextUtils.isEmpty(url) == true) {
            return ret;
        }

        Matcher matcher = protocolPattern.matcher(url);
        String protocol = null;
        if (matcher.find() == true) {
            protocol = matcher.group();
        }

        if (TextUtils.isEmpty(protocol) == true) {
            return ret;
        }

        if (protocol.equals("http")) {
            if (url.startsWith("http:") == false) {
                ret = url.replaceFirst("http", "http:");
            }
        }
        else if (protocol.equals("https")) {
            if (url.startsWith("https:") == false) {
                ret = url.replaceFirst("https", "https:");
            }
        }

        return ret;
    }


    /**
     * 뷰의 모든 이미지 클리어
     */
    private void clearImageViewData() {

        // Recycles every decoded bitmap and empties both index-aligned lists; close() calls this
        // before the next entry is built, and resizeImageView then finds nothing to resize.
        for (Bitmap b : currentBitmap) {
            b.recycle();
        }
        currentBitmap.clear();
        currentImageView.clear();
    }

    /**
     * Returns the current entry's adKey, or 0 when currentUrl is null or has none; elsewhere 0
     * means no ad, so sendAttributionOpenLog sends nothing and startActivityFromUrl skips the
     * referral URL.
     */
    final int getAdKey() {
        Log.v(TAG, "getAdKey.");

        if (currentUrl == null) {
            Log.v(TAG, "getAdKey. currentUrl is null.");
            return 0;
        }

        int adKey = currentUrl.optInt("adKey", 0);
        Log.v(TAG, "adKey : " + adKey);
        return adKey;
    }

    /**
     * 이미지들의 메모리 사이즈 계산
     */
    private boolean getFirstHeapSizeCheckResult(String filedata) {

        Log.v(TAG, "getFirstHeapSizeCheckResult : " + filedata);

        // Empty HTML fails, so in the constructor's second pass an image entry with no stored HTML
        // is removed from showUrls.
        if (TextUtils.isEmpty(filedata)) {

            Log.v(TAG, "fileData is null");
            return false;
        } else {

            // 파일 준비되었는지 체크
            boolean checkImageViewResult = checkImageViewData(filedata);

            // 이미지 URL 모은다
            List<String> imageUrlArray = new ArrayList<String>();

            // html에서 src 부분 파싱해서 imageViewUrls배열에 넣어준다
            String IMG_URL_REGEX = "(?<=<img src=\")[^\"]*";
            // The file presence result computed above is returned only when the HTML has no img
            // tags; with images, each loop pass overwrites checkImageViewResult with the heap
            // result.
            Pattern imgPattern = Pattern.compile(IMG_URL_REGEX);
            Matcher imgMatcher = imgPattern.matcher(filedata);
            while (imgMatcher.find()) {
                imageUrlArray.add(imgMatcher.group());
            }


            // 디스플레이 정보 얻음
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Display size is kept in fields; getImageViewData reuses them for its sampling value,
            // and onCreate reads them again.
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();

            for (int i = 0; i < imageUrlArray.size(); i++) {
                // 로컬에 저장될 파일명을 얻는다
                String imageUrl = imageUrlArray.get(i);
                String[] imageUrlSplit = imageUrl.split("/");
                String fileName = imageUrlSplit[imageUrlSplit.length - 1];

                // 로컬 파일에서 이미지 사이즈를 읽어들인다
                BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
                bfoOptions.inJustDecodeBounds = true;
                // Bounds-only decode of the locally saved copy in the activity's files directory,
                // named by the last URL segment.
                BitmapFactory.decodeFile(activity.getFilesDir() + "/" + fileName, bfoOptions);
                int imageSizeWidth = bfoOptions.outWidth;
                // The sample factor is the smaller of the two whole-number ratios: a 2160x3840
                // image on a 1080x1920 display gives min(2, 2) = 2, while 1000x3000 gives min(0,
                // 1) = 0, which checkHeapSize treats as 1.
                int imageSizeHeight = bfoOptions.outHeight;

                // 디바이스 해상도에 맞는 샘플링값 구한다
                int samplingIntValue = Math.min(imageSizeWidth / displayWidth, imageSizeHeight / displayHeight);

                // 비트맵 생성시 힙 사이즈 계산
                checkImageViewResult = checkHeapSize(imageSizeWidth, imageSizeHeight, samplingIntValue);

                // 오버 되면 나간다
                if (false == checkImageViewResult) {
                    // The first image that cannot fit ends the check with false; the remaining
                    // images are not measured.
                    break;
                }
            }


            return checkImageViewResult;
        }
    }

    /**
     * html string을받아서 그 html에 있는 image url에서 생성하고
     * 그 html을 imageView에 추가한다.
     *
     * @param html
     * @param imageView
     */
    private void getImageViewData(final String html, final View imageView) {

        // imageView 비우고
        ((ViewGroup) imageView).removeAllViews();

        // ImageView에 이미지 설정
        imageViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Building waits for the next layout pass of imageViewLayout, after the
                    // removeAllViews above; all decoding and view creation below happen in this
                    // callback, not during the call to getImageViewData.
                    @Override
                    public void onGlobalLayout() {

                        // Unregistering first makes this body run once per getImageViewData call;
                        // each call adds its own listener.
                        imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Empty HTML closes the current entry; close() moves on to the next entry
                        // if there is one, and otherwise dismisses the dialog.
                        if (true == TextUtils.isEmpty(html)) {

                            // data N/A, close webview
                            Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
                            close();
                            return;
                        } else {

                            // file check
                            if (false == checkImageViewData(html)) {

                                // data N/A, close webview
                                Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
                                // Files can vanish between the open checks and this layout pass,
                                // so their presence is checked again here.
                                close();

                            } else {


                                // 이미지 URL 모은다
                                List<String> imageUrlArray = new ArrayList<String>();
                                List<String> LinkUrlArray = new ArrayList<String>();
                                // html에서 src 부분 파싱해서 imageViewUrls배열에 넣어준다
                                String IMG_URL_REGEX = "(?<=<img src=\")[^\"]*";
                                Pattern imgPattern = Pattern.compile(IMG_URL_REGEX);
                                Matcher imgMatcher = imgPattern.matcher(html);
                                while (imgMatcher.find()) {
                                    imageUrlArray.add(imgMatcher.group());
                                }
                                // 링크 URL 모은다
                                String LINK_URL_REGEX = "(?<=<a href=\")[^\"]*";
                                Pattern linkPattern = Pattern.compile(LINK_URL_REGEX);
                                Matcher linkMatcher = linkPattern.matcher(html);
                                while (linkMatcher.find()) {
                                    LinkUrlArray.add(linkMatcher.group());
                                }

                                // ImageView에 이미지 설정
                                if (imageUrlArray.size() != 0) {

                                    int imageSizeWidth;
                                    int imageSizeHeight;

                                    // 비트맵 생성시 힙 사이즈 계산
                                    boolean checkResult;

                                    // 디바이스 해상도에 맞는 샘플링값 구한다
                                    int samplingIntValue;

                                    // The i-th image is paired with the i-th link by order of
                                    // appearance in the HTML, not by nesting: with three images
                                    // and two links, the third image gets no link and no click
                                    // listener.
                                    for (int i = 0; i < imageUrlArray.size(); i++) {

                                        // 이미지 URL
                                        String imageUrl = imageUrlArray.get(i);

                                        // 링크 URL
                                        String linkUrl = null;
                                        try {
                                            // A missing link for this index is caught and leaves
                                            // linkUrl null.
                                            linkUrl = LinkUrlArray.get(i);
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }

                                        // 로컬에 저장될 파일명을 얻는다
                                        String[] imageUrlSplit = imageUrl.split("/");
                                        String fileName = imageUrlSplit[imageUrlSplit.length - 1];

                                        // 로컬 파일에서 이미지 사이즈를 읽어들인다
                                        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
                                        bfoOptions.inJustDecodeBounds = true;
                                        // Bounds-only decode from the application files directory,
                                        // the same directory checkImageViewData relies on.
                                        BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + fileName, bfoOptions);
                                        imageSizeWidth = bfoOptions.outWidth;
                                        imageSizeHeight = bfoOptions.outHeight;

                                        // 디바이스 해상도에 맞는 샘플링값 구한다
                                        samplingIntValue = Math.min(imageSizeWidth / displayWidth, imageSizeHeight / displayHeight);

                                        // 비트맵 생성시 힙 사이즈 계산
                                        checkResult = checkHeapSize(imageSizeWidth, imageSizeHeight, samplingIntValue);

                                        // 오버 되면 나간다
                                        if (false == checkResult) {
                                            // data N/A, close webview
                                            Log.w(TAG, "CLOSE WEBVIEW, CAUSE : LOW MEMORY");
                                            // If any image would overflow the heap, the whole
                                            // entry is closed; bitmaps already decoded for earlier
                                            // images are recycled by close() through
                                            // clearImageViewData.
                                            close();
                                            return;
                                        }

                                        // 비트맵 생성
                                        bfoOptions.inJustDecodeBounds = false;
                                        // inSampleSize comes from the field checkHeapSize just
                                        // set; a value of 2 decodes at half width and half height,
                                        // a quarter of the pixels.
                                        bfoOptions.inSampleSize = bitmapSamplingValue;
                                        // 메모리 부족시 시스템에서 삭제 될수 있다
                                        bfoOptions.inPurgeable = true;
                                        // 디더(잘못 이미지 계산하여 나온 오차에 대한 수정)
                                        bfoOptions.inDither = false;

                                        // Full decode with the sample size applied.
                                        Bitmap bitmap = BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + fileName, bfoOptions);

                                        // A file that exists but does not decode is deleted along
                                        // with the entry's HTML file, and then the entry is
                                        // closed.
                                        if (bitmap == null) {

                                            // data N/A, close webview
                                            Log.w(TAG, "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");

                                            // delete file
                                            File file = new File(activity.getFilesDir() + "/" + fileName);
                                            if (true == file.exists()) {
                                                boolean deleteResult = file.delete();
                                                Log.v(TAG, "file is deleted : " + deleteResult);
                                            }

                                            // delete file
                                            file = new File(context.getFilesDir(), getFileNameFromUrl(currentUrl));
                                            if (true == file.exists()) {
                                                boolean deleteResult = file.delete();
                                                Log.v(TAG, "html file is deleted : " + deleteResult);
                                            }

                                            close();
                                            return;
                                        }

                                        // Bitmap and ImageView are appended together, so
                                        // currentBitmap.get(i) always matches
                                        // currentImageView.get(i), which resizeImageView depends
                                        // on.
                                        currentBitmap.add(bitmap);

                                        // 비트맵 크기 설정
                                        int marginWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - widthMargin * 2;
                                        // Width fills the display less both side margins, and
                                        // height keeps the bitmap's aspect ratio: a display 1080
                                        // wide with widthMargin 54 gives 972, and a 720x1280
                                        // bitmap becomes 1280*972/720 = 1728 tall.
                                        int marginHeight = bitmap.getHeight() * marginWidth / bitmap.getWidth();

                                        // 이미지 뷰 생성
                                        ImageView newImageView = new ImageView(activity);
                                        newImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        // FIT_XY with these exact params stretches the bitmap to a
                                        // box that already matches its ratio.
                                        newImageView.setLayoutParams(new LinearLayout.LayoutParams(marginWidth, marginHeight));

                                        // 이미지 설정
                                        newImageView.setImageBitmap(bitmap);
                                        // 뷰 배열에 추가
                                        currentImageView.add(newImageView);

                                        // 이미지 링크 설정
                                        if (TextUtils.isEmpty(linkUrl) == false) {
                                            final String link = linkUrl;
                                            // 배너 이미지 클릭 동작
                                            newImageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    // Priority-0 entries send the attribution click
                                                    // before the link is handled, whatever kind of link
                                                    // it is.
                                                    if (isCrossPromotionView()) {
                                                        sendAppClick();
                                                    }

                                                    if (link.toLowerCase().contains("http://[run]".toLowerCase())) {
                                                        Log.d(TAG, "RUN WINDOW");
                                                        sendClickLog();
                                                        String gameCode = link.substring(12);
                                                        DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, getAdKey(), new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The run-or-install dialog closes this entry
                                                                // through this callback.
                                                                close();
                                                            }
                                                        });

                                                    } else if (link.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                                                        Log.d(TAG, "NEW WINDOW");
                                                        sendClickLog();
                                                        String blankLinkUrl = link.substring(18);
                                                        String replacedUrl = checkValidProtocol(blankLinkUrl);
                                                        startActivityFromUrl(replacedUrl);

                                                    } else if (link.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
                                                        Log.d(TAG, "USERID WINDOW");
                                                        sendClickLog();
                                                        String blankLinkUrl = link.substring(19);

                                                        String replacedUrl = checkValidProtocol(blankLinkUrl);
                                                        // Failed loads in linkWebView should show the error
                                                        // view, so the flag is raised before loading.
                                                        isErrorViewEnable = true;

                                                        imageViewScrollView.setVisibility(View.GONE);
                                                        linkWebViewFrameLayout.setVisibility(View.VISIBLE);
                                                        linkWebView.setVisibility(View.VISIBLE);
                                                        // playerID is appended as it is, joined with & when
                                                        // the URL already has a query string and with ?
                                                        // otherwise.
                                                        if (replacedUrl.contains("?"))
                                                            linkWebView.loadUrl(replacedUrl + "&userId=" + playerID);
                                                        else
                                                            linkWebView.loadUrl(replacedUrl + "?userId=" + playerID);

                                                    } else if (link.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
                                                        Log.d(TAG, "CURRENT WINDOW");
                                                        sendClickLog();
                                                        String blankLinkUrl = link.substring(17);
                                                        String replacedUrl = checkValidProtocol(blankLinkUrl);
                                                        isErrorViewEnable = true;

                                                        // 마지막에 출력하는 View
                                                        imageViewScrollView.setVisibility(View.GONE);
                                                        linkWebViewFrameLayout.setVisibility(View.VISIBLE);
                                                        linkWebView.setVisibility(View.VISIBLE);
                                                        linkWebView.loadUrl(replacedUrl);

                                                    } else if (link.contains("market://details?id=")) {
                                                        Log.d(TAG, "DEFAULT WINDOW");
                                                        sendClickLog();
                                                        startActivityFromUrl(link);

                                                    } else if (TextUtils.isEmpty(link)==false) {
                                                        // Any other non-empty link without # opens in
                                                        // linkWebView; a link containing # does nothing
                                                        // except the attribution click for priority-0
                                                        // entries.
                                                        if (link.contains("#") == false) {
                                                            Log.d(TAG, "DEFAULT WINDOW");
                                                            sendClickLog();
                                                            isErrorViewEnable = true;
                                                            imageViewScrollView.setVisibility(View.GONE);
                                                            linkWebViewFrameLayout.setVisibility(View.VISIBLE);
                                                            linkWebView.setVisibility(View.VISIBLE);
                                                            linkWebView.loadUrl(link);
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        // imageView에 ImageView뷰 추가
                                        ((ViewGroup) imageView).addView(newImageView);
                                    }
                                } else {
                                    // 이미지가 없으면 닫음
                                    close();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 대상 게임의 정보를 리턴한다
     *
     * @return
     */
    private String getTargetGameCode() {
        Log.v(TAG, "getTargetGameCode.");

        if (currentUrl == null) {
            Log.v(TAG, "getTargetGameCode. currentUrl is null.");
            return null;
        }

        // The null fallback returns null, not an empty string, when the key is missing;
        // sendAttributionOpenLog treats both as no target.
        String targetGameCode = currentUrl.optString("targetGameCode", null);
        Log.v(TAG, "targetGameCode : " + targetGameCode);
        return targetGameCode;
    }

    /**
     * Temp 파일 명을 얻어내는 함수
     *
     * @param urlInfo
     * @return
     */
    private String getTempFileNameFromUrl(JSONObject urlInfo) {

        // The temp name is the HTML file name with temp appended, so .../promo.html gives
        // promo.htmltemp; an empty fileUrl gives just temp.
        String[] urlSplit = urlInfo.optString("fileUrl", "").split("/");
        String fileName = urlSplit[urlSplit.length - 1] + "temp";

        return fileName;
    }

    /**
     * 크로스 프로모션 웹뷰인지 아닌지 체크
     *
     * @return
     */
    final boolean isCrossPromotionView() {

        if(currentUrl == null) {
            return false;
        }

        // Only a priority of exactly 0 counts; a missing priority reads as -1 here and is not
        // cross promotion, although the sort comparator treats a missing priority as 0.
        int priority = currentUrl.optInt("priority", -1);
        if (priority == 0) {
            return true;
        }

        return false;
    }

    /**
     * 웹뷰를 처음으로 이동한다.
     */
    private void moveWebViewFirst() {

        setMainViewLayoutParams();
        String fileData = PromotionDataManager.getFileData(
                activity,
                getFileNameFromUrl(currentUrl));

        // Called right after currentrlOrder is incremented, so views[webViewPos - 1] is the new
        // current entry and views[webViewPos] is the one just closed. Example with three entries:
        // after the first close currentrlOrder is 1 and webViewPos is 2, so views[2] is hidden and
        // views[1] shown.
        int webViewPos = showUrls.size() - currentrlOrder;
        Log.v(TAG,"index "+webViewPos);

        // No local data means a remote web entry, so the error view is allowed; an image entry
        // without data cannot be built and is closed at once, which advances again.
        if (TextUtils.isEmpty(fileData)) {
            isErrorViewEnable = true;
            if (currentUrl.optString("webViewTypeCd").equals("0") == true) {
                close();
                return;
            }


            if (imageViewScrollView.getVisibility() != View.GONE) {
                imageViewScrollView.setVisibility(View.GONE);
            }
            if (views[webViewPos] != null) {
                views[webViewPos].setVisibility(View.GONE);
            }

            if (views[webViewPos - 1] != null) {
                views[webViewPos - 1].setVisibility(View.VISIBLE);
            }

            String urlStr = currentUrl.optString("fileUrl", "");

            // A page whose earlier load failed is loaded again; errorUrls is filled by
            // PromotionWebViewClient.onPageFinished and matched here against fileUrl.
            if (true == errorUrls.contains(urlStr)) {
                if (views[webViewPos - 1] != null) {
                    ((WebView) views[webViewPos - 1]).setVisibility(View.VISIBLE);
                    ((WebView) views[webViewPos - 1]).loadUrl(urlStr);
                }
            }
        } else {
            // Local data is present: for image entries the previous web view is hidden, the scroll
            // view shown and the images rebuilt on the next layout pass.
            isErrorViewEnable = false;
            if (currentUrl.optString("webViewTypeCd").equals("0") == true) {

                if (views[webViewPos] != null) {
                    views[webViewPos].setVisibility(View.GONE);
                }

                if (imageViewScrollView.getVisibility() != View.VISIBLE) {
                    imageViewScrollView.setVisibility(View.VISIBLE);
                }

                getImageViewData(fileData, imageViewLayout);
            }
        }
    }

    /**
     * 하루 안보기 기능이 구현되어 있는 경우 true 된 경우만 처리
     */
    private void processDoNotShowToday() {

        // Runs on every close but saves only when the checkbox is ticked; the constructor skips an
        // entry when PromotionDataManager.loadTransactions returns today's date for its fileUrl,
        // and this stores that date with the fileUrl as noticeUrl.
        if (true == checkBox.isChecked()) {

            String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            JSONObject transaction = new JSONObject();
            try {
                transaction.put("date", today);
                transaction.put("noticeUrl", currentUrl.optString("fileUrl", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.v(TAG, "User clicked checkbox. save info.\n" + transaction);

            PromotionDataManager.saveTransaction(activity.getApplicationContext(), transaction);
        }
    }

    /**
     * 이미지 뷰 사이즈를 현재 디바이스에 맞춘다.
     */
    private void resizeImageView() {
        // Re-applies the frame visibility, then resizes each image to the current display width;
        // runs after a configuration change and on resume.
        setMainViewLayoutParams();

        if (currentBitmap == null) {
            return;

        } else if (currentImageView == null) {
            return;
        }

        // ImageView에 이미지 설정
        for (int i = 0; i < currentImageView.size(); i++) {

            // Walks both lists by the same index; getImageViewData fills them together.
            ImageView imageView = currentImageView.get(i);
            if (imageView == null) {
                continue;
            }

            Bitmap bitmap = currentBitmap.get(i);
            if (bitmap == null) {
                continue;
            }

            // 비트맵 크기 재설정
            int marginWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - widthMargin * 2;
            // Same formula as in getImageViewData, recomputed with the current display width, so a
            // rotated screen gets wider or narrower images with the same ratio.
            int marginHeight = bitmap.getHeight() * marginWidth / bitmap.getWidth();
            imageView.setLayoutParams(new LinearLayout.LayoutParams(marginWidth, marginHeight));

            // 핸드폰 화면 전환에 따른 재 이미지 설정
            // 화면이 커졌거나 할 때 설정 안해주면 다시 작아짐
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Sends an attribution click for the current entry once the advertising id callback fires; its
     * fields are read from currentUrl at that moment, so the callback uses whichever entry is
     * current by then.
     */
    final void sendAppClick() {

        final PromotionDialog dialog = this;
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String idfa) {

                SessionImpl session = SessionImpl.getInstance();

                AttributionNetwork.AttributionData data = new AttributionNetwork.AttributionData();
                data.adKey = dialog.getAdKey();
                data.deviceKey = Utils.getAndroidID(dialog.context);
                data.gameCode = dialog.getTargetGameCode();
                data.platformAdId = Utils.getAdvertisingId(dialog.context, null);
                // channelUserId comes from the session's getPlayerID, not from this dialog's
                // playerID field.
                data.channelUserId = session.getPlayerID();

                HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String str) {
                        Log.d(TAG, "appClick onReceived result : " + result + ", response : " + str);
                    }
                };

                // The endpoint is looked up under the attributionUrl key in the session; the
                // response is only logged.
                String attributionUrl = session.getUrl("attributionUrl");
                AttributionNetwork.appClick(
                        context,
                        attributionUrl,
                        data,
                        listener);
            }
        });
    }

    /**
     * 앱 실행 로그 전송
     */
    private void sendAttributionOpenLog() {

        Log.v(TAG, "sendAttributionOpenLog. currentUrl : " + currentUrl);

        if(activity == null) {
            Log.e(TAG, "sendAttributionOpenLog. but activity is null.");
            return;
        }

        // Impressions are only sent for cross-promotion entries, marked by a non-zero adKey and a
        // non-empty targetGameCode; open() and showNextWebView call this for each entry shown.
        int adKey = getAdKey();
        if (adKey == 0) {
            Log.v(TAG, "sendAttributionOpenLog. but adKey is 0. means current webView is not CrossPromotionView.");
            return;
        }

        String targetGameCode = getTargetGameCode();
        if(TextUtils.isEmpty(targetGameCode) == true) {
            Log.v(TAG, "sendAttributionOpenLog. but targetGameCode is empty. means current webView is not CrossPromotionView.");
            return;
        }

        ZalvovanLog.impression(
                activity.getApplicationContext(),
                adKey,
                targetGameCode,
                playerID);

        Log.v(TAG, "sendAttributionOpenLog sent.");
    }

    /**
     * 클릭 로그 전송
     */
    final void sendClickLog() {

        if(currentUrl == null) {
            return;
        }

        // A missing seq is sent as 0 and missing segment ids as -1.
        int seq = currentUrl.optInt("seq", 0);

        int csId = -1;
        long hId = -1;
        long sId = -1;
        JSONObject segmentInfo = currentUrl.optJSONObject("segmentInfo");

        if (segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            sId = segmentInfo.optLong("sId", -1);
        }

        ZalvovanLog.clickPopupView(
                webViewLocation,
                seq,
                csId,
                hId,
                sId);
    }

    /**
     * 웹뷰 종료 로그 전송
     */
    private void sendWebViewCloseLog() {

        // Same field mapping as sendClickLog, for the close event.
        int seq = currentUrl.optInt("seq", 0);

        int csId = -1;
        long hId = -1;
        long sId = -1;
        JSONObject segmentInfo = currentUrl.optJSONObject("segmentInfo");

        if (segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            sId = segmentInfo.optLong("sId", -1);
        }

        ZalvovanLog.closePopupView(webViewLocation, seq, csId, hId, sId);
    }

    /**
     * Shows the web view frame only when the current entry has no local file data, which marks a
     * remote web entry, and hides it otherwise; each guard returns quietly when a needed object is
     * not set yet, as before onCreate.
     */
    private void setMainViewLayoutParams() {

        if(activity == null) {
            return;
        }

        if (currentUrl == null) {
            return;
        }

        if (mainView == null) {
            return;
        }

        if (webViewFrameLayout == null) {
            return;
        }

        String fileData = PromotionDataManager.getFileData(
                activity,
                getFileNameFromUrl(currentUrl));

        if (TextUtils.isEmpty(fileData)) {
            webViewFrameLayout.setVisibility(View.VISIBLE);
        } else {
            webViewFrameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 풀 스크린으로 구성 됬을 때와 서브스크린으로 구성 됬을 때 처리 하는 메소드
     */
    private void setSubScreenWindowParams() {

        // 다이얼로그 찾고
        Window mWindow = this.getWindow();
        // 다이얼로그 속성들을 들고 온다
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // 타입 설정
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // 짙은정도
        lp.dimAmount = 0.7f;
        // 다이얼로그에 다시 적용
        mWindow.setAttributes(lp);
        // 마스크가 0이므로 플래그는 그대로 유지
        mWindow.setFlags(0, 0);
    }

    /**
     * 다음 웹뷰를 보여주는 설정을 해줘야함
     */
    private void showNextWebView() {

        // Advances toward index 0: with three entries, currentrlOrder 0 shows index 2, 1 shows
        // index 1 and 2 shows index 0, so the highest-priority entry is shown last; close() only
        // calls this while currentrlOrder < size - 1, so the index stays in range.
        currentrlOrder++;
        Log.d(TAG, "WebViewPopup " + currentrlOrder + "'s popUp closed");

        currentUrl = showUrls.get(showUrls.size() - 1 - currentrlOrder);

        // Logs the impression for the new entry before its view is set up.
        sendAttributionOpenLog();

        moveWebViewFirst();

        if (showUrls.size() - currentrlOrder - 1 < 0) {
            return;
        }

        // Unticks the checkbox so a do-not-show choice on one entry does not carry over to the
        // next.
        checkBox.setChecked(false);

        // Only "N" hides the bottom area; INVISIBLE keeps its space in the layout.
        if (currentUrl.optString("todayEnableFlag").equals("N")) {
            bottomView.setVisibility(View.INVISIBLE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 링크로 넘어가기
     *
     * @param url
     */
    final void startActivityFromUrl(String url) {

        // Wraps the URL with a referral when the current entry has an adKey, then opens it with
        // ACTION_VIEW; any exception, such as no app handling the URI, is printed and ignored.
        try {
            int adKey = getAdKey();
            if (adKey != 0) {
                url = ReferralReceiver.makeReferralUrl(url, adKey);
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 닫음
     *
     * @return
     */
    public boolean close() {

        // A stale load error must not mark the next entry's page as failed.
        isError = false;

        // 링크뷰 창이 열린 상태면 닫음
        if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
            // An open banner link is blanked and hidden first.
            linkWebView.loadUrl("about:blank");

            linkWebViewFrameLayout.setVisibility(View.GONE);
            linkWebView.setVisibility(View.GONE);
        }

        // 스크롤 맨 위로
        imageViewScrollView.smoothScrollTo(0, 0);

        // 비트맵 데이터, 이미지뷰들 삭제
        clearImageViewData();

        // Index of the entry being closed; see showNextWebView for the order.
        int viewPos = showUrls.size() - 1 - currentrlOrder;

        // 다음 화면 보여주는 설정
        if (currentrlOrder < showUrls.size() - 1) {

            // Not the last entry: its web view is blanked, the do-not-show choice saved, its close
            // and the next entry's show logged, and then the dialog advances; false tells the
            // caller the dialog is still open.
            if (views[viewPos] != null) {
                ((WebView) views[viewPos]).loadUrl("about:blank");
            }

            processDoNotShowToday();
            sendWebViewCloseLog();
            ZalvovanLog.showPopupView();
            showNextWebView();

            return false;
        }

        // The final teardown runs once; later calls return true with no logs or callbacks.
        if (true == closeCallbackFlag) {
            return true;
        }

        if (views[viewPos] != null) {
            ((WebView) views[viewPos]).loadUrl("about:blank");
        }

        processDoNotShowToday();
        // cancel() dismisses the dialog, which runs the dismiss override below and destroys the
        // web views; currentUrl is still read afterwards for the close log.
        cancel();

        int seq = currentUrl.optInt("seq", 0);
        int csId = -1;
        long hId = -1;
        long sId = -1;
        JSONObject segmentInfo = currentUrl.optJSONObject("segmentInfo");

        if (segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            sId = segmentInfo.optLong("sId", -1);
        }

        ZalvovanLog.closePopupView(webViewLocation, seq, csId, hId, sId);

        Log.d(TAG, "WebViewPopup closed");

        if (uiViewListener != null) {
            uiViewListener.onClosed();
        }

        // Set only after the listener was notified; with the check above it limits onClosed to one
        // call.
        closeCallbackFlag = true;
        Promotion.getInstance().setIsCalledPromotion(false);
        return true;
    }

    @Override
    public void dismiss() {

        // Detaches all content, then destroys the link web view and every ad web view before the
        // dialog is dismissed; null slots in views fail the instanceof test and are skipped.
        if (mainView != null) {
            ((ViewGroup) mainView).removeAllViews();
        }
        if (linkWebView != null) {
            linkWebView.destroy();
        }
        if (views != null) {
            for (View v : views) {
                if (v instanceof WebView) {
                    ((WebView) v).destroy();
                }
            }
        }

        super.dismiss();
    }

    protected String getDomain(String url) {

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        int startIndex = url.indexOf("://");
        if (-1 == startIndex) {
            return null;
        }

        String retString = url.substring(startIndex + 3);

        int endIndex = retString.indexOf("/");

        if (-1 == endIndex) {
            endIndex = retString.indexOf("?");
            if (-1 == endIndex) {
                return retString;
            }
            else {
                retString = retString.substring(0, endIndex);
                return retString;
            }
        }
        else {
            retString = retString.substring(0, endIndex);
            return retString;
        }
    }

    /**
     * html 파일명을 얻는 함수
     *
     * @param urlInfo
     * @return
     */
    public String getFileNameFromUrl(JSONObject urlInfo) {

        // The local HTML name is the last segment of fileUrl, so .../event/promo.html gives
        // promo.html, and an empty fileUrl gives an empty name; it is the key passed to
        // PromotionDataManager.getFileData.
        String[] urlSplit = urlInfo.optString("fileUrl", "").split("/");
        String filename = urlSplit[urlSplit.length - 1];
        return filename;
    }

    /**
     * Back goes through close(), so it moves to the next entry and only dismisses on the last one.
     */
    @Override
    public void onBackPressed() {
        //뒤로 가기 버튼을 눌렀습니다

        close();
    }

    /**
     * Resizes image banners to the new display width before the parent handles the change.
     */
    @Override
    public void onConfigurationChanged() {
        // 페이지 리사이징
        resizeImageView();

        super.onConfigurationChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // After the parent setup, the first entry shown is the last in showUrls, the lowest
        // priority after sorting; showUrls must not be empty here, which open() checks before
        // calling show().
        super.onCreate(savedInstanceState);

        // 일단 맨 아래에 있는 url 값을 가져옴
        currentUrl = showUrls.get(showUrls.size() - 1);

        // 전체 스크린이 아닌경우, SubScreen모드인 경우 설정 한다
        getWindow().setFlags(0, 0);
        if (isFullScreen == false) {
            setSubScreenWindowParams();
        }


        // show alert view
        setContentView(Utils.getResourceId(
                        activity,
                        "layout",
                        "nm_promotion_view"));

        // Layout and ids are resolved by name through Utils.getResourceId, so these names must
        // exist among the app's resources.
        mainView = findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_layout"));

        bottomView = (View) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_bottom_layout"));


        // The cast requires mainView's parent in the layout to be a FrameLayout.
        FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) mainView.getLayoutParams();

        // width와 height를 구함
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayWidth = display.getWidth();  // deprecated
        displayHeight = display.getHeight();  // deprecated

        //서브스크린(isFullScreen가 false인)경우 상하좌우 패딩값 추가한다
        //팝업에 상하좌우 패딩값 추가한다
        if (isFullScreen == false) {
            // Five percent margins on each side: a 1080x1920 display gives 54 and 96.
            widthMargin = (int) (displayWidth * 0.05);
            heightMargin = (int) (displayHeight * 0.05);
            rp.setMargins(widthMargin, heightMargin, widthMargin, heightMargin);
        }
        mainView.setLayoutParams(rp);

        // 광고 이미지 레이아웃
        imageViewLayout = (LinearLayout) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_imageview_layout"));

        // 광고 이미지 스크롤 레이아웃
        imageViewScrollView = (ScrollView) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_scrollview"));

        // 로딩뷰 레이아웃
        loadingLayout = (LinearLayout) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_loading"));

        final PromotionDialog dialog = this;
        // 하루 안보기 체크박스
        checkBox = (CheckBox) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_checkbox"));
        // Any tap on the checkbox closes the current entry; if the tap left it checked, close()
        // saves the do-not-show date in the same step.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.close();
            }
        });

        // 하루 안보기 텍스트 뷰
        doNotShowTodayTextView = (TextView) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_textview"));

        if (true == isFullScreen) {
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_PORTRAIT == currentOrientation) {
                // Portrait full screen sets the label's text size to 0 sp, so its text takes no
                // visible space.
                doNotShowTodayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
            }
        }

        // 닫기 버튼
        closeWebViewButton = (Button) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_closebutton"));
        closeWebViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.close();
            }
        });

        // 하루 안보기를 쓰지 않으면 하단 영역 숨김
        if (currentUrl.optString("todayEnableFlag", "Y").equals("N")) {
            // The default here is "Y": the bottom area stays visible unless the flag is exactly
            // "N".
            bottomView.setVisibility(View.INVISIBLE);
        }

        // 에러 발생시 열릴 뷰
        errorView = (View) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_error_layout"));

        // One client instance serves the link web view and every ad web view; it acts on whichever
        // entry currentrlOrder points at.
        PromotionWebViewClient promotionWebViewClient = new PromotionWebViewClient(dialog);

        linkWebViewFrameLayout = (FrameLayout) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_link_webview_framelayout"));
        // The link web view is built in code with JavaScript enabled and added to its frame.
        linkWebView = new WebView(activity);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linkWebView.setLayoutParams(flp);
        linkWebView.getSettings().setJavaScriptEnabled(true);
        linkWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        linkWebView.setWebViewClient(promotionWebViewClient);
        linkWebViewFrameLayout.addView(linkWebView);

        // 웹뷰 광고 프레임 레이아웃
        webViewFrameLayout = (FrameLayout) findViewById(
                Utils.getResourceId(
                        activity,
                        "id",
                        "nm_promotion_framelayout"));

        // 광고 웹뷰 배열
        views = new View[showUrls.size()];

        // Sets the frame visibility for the first entry before the web views are added.
        setMainViewLayoutParams();

        // views is index-aligned with showUrls: a WebView is created for each non-image entry with
        // no local data, and every other slot stays null, so views are null-checked before use.
        for (int i = 0; i < showUrls.size(); i++) {

            JSONObject urlInfo = showUrls.get(i);
            String fileData = PromotionDataManager.getFileData(
                    activity,
                    getFileNameFromUrl(urlInfo));
            String webviewTypeCode = urlInfo.optString("webViewTypeCd");
            if (TextUtils.isEmpty(fileData) && !webviewTypeCode.equals("0")) {

                views[i] = new WebView(activity);
                FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                views[i].setLayoutParams(flp2);
                ((WebView) views[i]).getSettings().setJavaScriptEnabled(true);
                ((WebView) views[i]).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                ((WebView) views[i]).setWebViewClient(promotionWebViewClient);

                // 웹뷰를 뷰에 추가
                webViewFrameLayout.addView(views[i]);

                // 웹뷰 로드
                String url = urlInfo.optString("fileUrl");

                // Session device info and the game token are set as cookies for the URL's host
                // before loading, so the first request carries them.
                Map<String, String> headers = SessionImpl.getInstance().getZalvovanSDeviceInfo();
                headers.put("NMGameToken", SessionImpl.getInstance().getGameToken());

                // 쿠키셋
                Context context = ActivityManager.getInstance().getApplicationContext();
                String domain = getDomain(url);
                Log.v(TAG, "set cookie " + domain);
                CookieHelper.setCookies(context, domain, headers);

                ((WebView) views[i]).loadUrl(url);

                Log.v(TAG, "i "+i);
                Log.v(TAG, "(showUrls.size() -1) "+(showUrls.size() -1));
                Log.v(TAG, "url "+url);

                // Only the last entry, the one shown first, starts visible; the rest load in the
                // background while GONE.
                if (i == showUrls.size() - 1) {
                    Log.v(TAG, "VISIBLE");
                    ((WebView) views[i]).setVisibility(View.VISIBLE);
                } else {
                    Log.v(TAG, "GONE");
                    ((WebView) views[i]).setVisibility(View.GONE);
                }

                // A remote web entry hides the image scroll view; if the last entry is image type,
                // the block below shows it again.
                if (imageViewScrollView.getVisibility() != View.GONE) {
                    imageViewScrollView.setVisibility(View.GONE);
                }
            }
        }

        // The entry shown first decides the starting mode.
        int viewPos = showUrls.size();
        JSONObject lastUrlInfo = showUrls.get(viewPos - 1);

        // image 타입이면 이미지 뷰를 구성하고, 그 외에는 에러 뷰를 허용
        if (true == lastUrlInfo.optString("webViewTypeCd").equals("0")) {

            isErrorViewEnable = false;

            // 파일 데이터 읽어옴
            String fileData = PromotionDataManager.getFileData(activity,
                    getFileNameFromUrl(lastUrlInfo));

            // 최종 보여주기 직전에 이미지 뷰 보이도록 설정 한다
            if (imageViewScrollView.getVisibility() != View.VISIBLE) {
                imageViewScrollView.setVisibility(View.VISIBLE);
            }
            getImageViewData(fileData, imageViewLayout);

        } else {
            // Web entries may show the error view on failed loads; image entries may not until a
            // banner link is opened.
            isErrorViewEnable = true;
        }

        // Once setup is done the loading view is hidden and the content shown; for image entries
        // the images appear after the next layout pass.
        if (loadingLayout.getVisibility() != View.GONE) {
            loadingLayout.setVisibility(View.GONE);
        }

        if (mainView.getVisibility() != View.VISIBLE) {
            mainView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Image sizes are recalculated each time the dialog resumes.
     */
    @Override
    public void onResume() {
        // 페이지 리사이징
        resizeImageView();

        super.onResume();
    }

    /**
     * 다이얼로그 오픈
     *
     * @return WebView자동 오픈 여부에 따른 메시지 보여주고 그 string을 리턴해줌
     */
    public String open() {

        Log.v(TAG, "open. showUrls size : " + showUrls.size());

        // The dialog is shown only if showUrls is non-empty and checkShowUrls passes; otherwise
        // onFailed is called and the failure message returned without showing anything.
        if (showUrls.size() > 0) {
            // check show url
            if (false == checkShowUrls()) {
                Log.d(TAG, "WebViewPopup failed");
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
                String alertMsg = "There is no data to show WebView";
                return alertMsg;
            }

            Log.d(TAG, "WebViewPopup opened");

            if (uiViewListener != null) {
                uiViewListener.onOpened();
            }

            // show() runs onCreate on the first display, which sets currentUrl, so
            // sendAttributionOpenLog below reads the first entry.
            show();
            ZalvovanLog.showPopupView();

            sendAttributionOpenLog();

            String alertMsg = "WebView has been opened successfully";
            return alertMsg;

        } else {
            Log.v(TAG, "open. showUrls size is 0");
            Log.d(TAG, "WebViewPopup failed");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            String alertMsg = "There is no data to show WebView";
            return alertMsg;
        }
    }

    /**
     * 우선순위 순으로 소팅해주는 클래스
     */
    private class priorityCompare implements Comparator<JSONObject> {

        /**
         * Sorts by descending priority, a missing priority counting as 0: priorities 0, 5, 2
         * become 5, 2, 0, and since display starts at the end, 0 shows first and 5 last.
         * Collections.sort is stable, so equal priorities keep their input order.
         */
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {

            int sort = 0;

            int priority1 = lhs.optInt("priority", 0);
            int priority2 = rhs.optInt("priority", 0);

            if (priority1 > priority2) {
                sort = -1;
            } else if (priority1 < priority2) {
                sort = 1;
            } else {
                sort = 0;
            }

            return sort;
        }
    }
}
