/*
 * Shows a dialog that steps through a list of server-supplied promotions one at a time, after
 * sorting them by ascending "priority". Each promotion is either a WebView page loaded from its
 * "fileUrl" or, when "webViewTypeCd" is "0", a column of locally cached images parsed out of
 * cached HTML. onCreate builds the shared WebView clients, the reusable link WebView, localized
 * resources and the layout, then creates one view per promotion and preloads every WebView. Four
 * lists stay index-aligned, all driven by currentIndex: viewList, viewLoadErrorList,
 * trackingIdList and promotionList. Closing advances to the next promotion until the last one,
 * then notifies the listener and dismisses. Page navigations and image taps pass through
 * custom-scheme routing that starts deep links, intents, purchases or JavaScript callbacks, and
 * each open, close and click is logged with the promotion's tracking id.
 */
package com.zalvovan.uiview.v2.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.uiview.v2.PromotionViewConfiguration;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog whose per-promotion state lives in parallel lists indexed by currentIndex. The promotion
 * list is sorted once, in the constructor, and never re-sorted, so positions in every list stay
 * valid for the dialog's lifetime.
 */
public class PromotionDialog
        extends Dialog {
    /**
     * Host, scheme and path strings that the routing code compares against. checkUrlLoading and
     * the image click handler spell the same values as literals ("click", "promotion",
     * "commonwebshop", "/deeplink"), so changing a constant here alone does not change routing.
     */
    public static final String CLICK_HOST = "click";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String DEEPLINK_PATH = "/deeplink";
    public static final String PROMOTION_SCHEME = "promotion";

    static final String TAG = PromotionDialog.class.getName();

    Activity activity;
    /**
     * Placement code handed unchanged to every open, close and click log; it is -1 until the
     * constructor sets it.
     */
    private int webViewLocation = -1;
    /**
     * Appended as the userId query parameter to [userIdLink] image links, and sent with the
     * attribution impression log.
     */
    private String playerID;
    private UIView.UIViewListener uiViewListener;
    /**
     * Sorted in place by ascending priority in the constructor. Index i here matches index i of
     * viewList, viewLoadErrorList and trackingIdList.
     */
    private List<JSONObject> promotionList;
    /**
     * One entry per promotion: its own WebView for page promotions, or the single shared
     * imageViewLayout for image promotions. Several entries can therefore be the same layout
     * object.
     */
    private List<View> viewList;
    /**
     * Game-info URL used by the [run] image link. The nmwebview /run deep link reads its URL from
     * the session instead.
     */
    private String gameUrl;
    /**
     * JavaScript function name taken from the callback parameter of the most recent /purchase deep
     * link. sendPurchaseResult calls this function later with the outcome; a newer /purchase link
     * overwrites it.
     */
    private String purchaseCallback;
    private PromotionViewConfiguration configuration;
    /**
     * Context carrying the locale-corrected configuration built in modifyResourcesLocale. It stays
     * null if that step bails out, and then the localized error, do-not-show and purchase-fail
     * texts are not applied.
     */
    private Context resourceContext;
    /**
     * Random 32-character uppercase hex id per promotion (a UUID with the dashes removed), created
     * in initPromotionViews. It is attached to every log for that promotion and to its purchase
     * URIs.
     */
    private List<String> trackingIdList;

    /**
     * 액티비티의 원래 systemUiVisibility
     */
    private int systemUiVisibility;

    /**
     * Load state of a view. onPageStarted and shouldOverrideUrlLoading set Loading and
     * onReceivedError sets LoadFail. onPageFinished moves a view to LoadSuccess only when no
     * failure was recorded for it during that load.
     */
    private enum ViewState {
        /**
         * View 초기 상태
         */
        None,
        /**
         * Loading 상태
         */
        Loading,
        /**
         * Loading 완료 상태
         */
        LoadSuccess,
        /**
         * Loading 실패 상태
         */
        LoadFail
    }


    private View mainView;
    private FrameLayout webViewLayout;
    private ScrollView imageViewScrollView;
    private LinearLayout titlebarLayout;
    private LinearLayout imageViewLayout;
    private LinearLayout controllerLayout;
    private Button closeButton;
    FrameLayout fullScreenView;
    private Button floatingBackButton;
    private RelativeLayout checkBoxLayout;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    TextView titleTextView;
    private TextView doNotShowTodayTextView;
    private CheckBox checkBox;
    private WebChromeClient webChromeClient;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private View errorView;
    /**
     * Load state for each entry of viewList, seeded with None in initPromotionViews. The scroll
     * hint is shown for a promotion WebView only when its entry is LoadSuccess.
     */
    private List<ViewState> viewLoadErrorList = new ArrayList<>();
    /**
     * Index of the promotion on screen. It only ever grows, in showNextWebView, so a promotion
     * that has been left is never shown again.
     */
    private int currentIndex = 0;
    /**
     * True while a WebView (a promotion page or an opened link) is showing. onPageFinished
     * replaces mainView with the error view only when this is set, so a failed load never swaps an
     * image promotion for the error view.
     */
    private boolean isErrorViewEnable = false;
    /**
     * Set once the final close has run. Later close calls, such as a second back press, then
     * return early without calling onClosed or dismiss again.
     */
    private boolean closeCallbackOnceFlag = false;


    /**
     * 링크 WebView 띄울 때 프로모션 WebView 대체용
     */
    private FrameLayout linkWebViewFrame;
    /**
     * Single WebView reused for every link opened from image promotions. Its load state is kept in
     * linkViewState, not in viewLoadErrorList.
     */
    WebView linkWebView;
    ProgressBar progressBar;
    /**
     * True from setLinkWebViewUI until close(). While it is set and the current view is the image
     * layout, the controller, floating back, error retry, resume and pause all act on linkWebView.
     */
    boolean isShowLinkWebView = false;
    /**
     * 링크 WebView 로딩 완료 시 history를 지우기 위한 flag
     */
    private boolean isClearLinkViewHistory = false;

    /**
     * 링크 WebView 로딩 상태
     */
    private ViewState linkViewState = ViewState.None;

    /**
     * Result of checkHeapSize, used as inSampleSize for the next bitmap decode: 1 keeps full size
     * and 2 halves each side.
     */
    private int bitmapSamplingValue = 1;
    /**
     * Bitmaps decoded for the current image promotion. clearImageViewData recycles them, so their
     * ImageViews are dropped at the same time.
     */
    private List<Bitmap> currentBitmap = new ArrayList<Bitmap>();
    private List<ImageView> currentImageView = new ArrayList<ImageView>();
    private Context context;

    /**
     * 다운되는 UI rendering 비율
     */
    private final int DEFAULT_DOWN_UI_PERCENT = 35;

    private WebViewClient webViewClient;

    /**
     * URLs whose page finished with a recorded failure. showCurrentView compares the next
     * WebView's URL against them, so a page that failed while preloading off screen shows the
     * error view when its turn comes.
     */
    private List<String> errorPromotionUrlList = new ArrayList<String>();


    /**
     * Sets up the window before any content and records the activity window's current system UI
     * flags as the baseline restored on focus. It sorts the caller's list in place, so the caller
     * also sees the new order, by ascending "priority".
     */
    public PromotionDialog(Activity activity, int webViewLocation, int themeResId, List<JSONObject> promotionList,
                           String gameUrl, String playerID, PromotionViewConfiguration configuration,
                           UIView.UIViewListener uiViewListener) {
        super(activity, themeResId);

        Window window = this.getWindow();
        if (window != null) {
            // Window features must be requested before content is set; content is set later, in
            // initViews during onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With ADJUST_PAN the window is moved rather than resized when the soft keyboard
            // opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        this.activity = activity;
        // Application context used by the SKU list, android id and advertising id calls.
        this.context = activity.getApplicationContext();
        this.uiViewListener = uiViewListener;
        this.gameUrl = gameUrl;
        this.webViewLocation = webViewLocation;
        this.playerID = playerID;
        this.configuration = configuration;
        // Matches the first "http" or "https" anywhere in a string. checkValidProtocol uses the
        // match to restore a missing colon after the protocol.
        protocolPattern = Pattern.compile("https{0,1}");
        bitmapSamplingValue = 1;
        currentBitmap = new ArrayList<Bitmap>();
        currentImageView = new ArrayList<ImageView>();
        errorPromotionUrlList = new ArrayList<String>();
        viewList = new ArrayList<View>();
        trackingIdList = new ArrayList<String>();
        this.promotionList = promotionList;
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        Collections.sort(this.promotionList, new PromotionPriorityCompare());
    }

    /**
     * The order of the calls in onCreate matters. The two clients must exist before createWebView
     * attaches them to linkWebView. resourceContext must exist before initViews reads localized
     * strings. The layouts must be inflated before initPromotionViews adds WebViews to
     * webViewLayout. The views must exist before loadWebViews starts loading them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            window.setFlags(0, 0);
        }

        initWebViewClient();
        initWebChromeClient();
        createWebView();
        modifyResourcesLocale();
        initViews();
        setCookiesForGingerbread();
        initPromotionViews();
        loadWebViews();
        PromotionLog.showPopupView();
        // The attribution impression is sent here for the first promotion; showNextWebView sends
        // it for each later one.
        sendAttributionOpenLog(getCurrentPromotion());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back logs close status 1, the same as the close button, then either advances to the next
        // promotion or ends the dialog.
        sendWebViewCloseLog(1);

        close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applied each time focus returns. NONE, also used when there is no configuration,
        // restores the activity's original flags. USE forces sticky immersive full screen with
        // hidden navigation. Any other mode leaves the flags as they are.
        if (hasFocus) {
            PromotionViewConfiguration.ImmersiveMode icsIgnoreStickyMode =
                    configuration == null ? PromotionViewConfiguration.ImmersiveMode.NONE :
                            configuration.getUseImmersiveSticky();
            if (icsIgnoreStickyMode == PromotionViewConfiguration.ImmersiveMode.NONE) {
                Window window = getWindow();
                if (window == null) {
                    return;
                }
                View decorView = window.getDecorView();
                if (decorView == null) {
                    return;
                }
                decorView.setSystemUiVisibility(systemUiVisibility);
            } else if (icsIgnoreStickyMode == PromotionViewConfiguration.ImmersiveMode.USE) {
                Window window = getWindow();
                if (window == null) {
                    return;
                }
                View decorView = window.getDecorView();
                if (decorView == null) {
                    return;
                }
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Returns false when it only advanced to the next promotion and true when the dialog is
     * finished. Each call first resets the link WebView, the scroll position, the decoded bitmaps
     * and the current WebView. With three promotions, at index 0 or 1 it saves the do-not-show
     * choice and shows the next one. At index 2 it saves the choice, calls onClosed and dismisses,
     * and it does this only on the first such call.
     */
    public boolean close() {
        if (linkWebViewFrame != null) {
            linkWebViewFrame.setVisibility(View.GONE);
            isShowLinkWebView = false;
            isClearLinkViewHistory = false;
            // Loading a blank page replaces the link page, so it stops running while hidden.
            if (linkWebView != null) linkWebView.loadUrl("about:blank");
        }
        if (imageViewScrollView != null) {
            imageViewScrollView.smoothScrollTo(0, 0);
        }
        clearImageViewData();
        JSONObject currentPromotion = getCurrentPromotion();

        View tempView = getCurrentView();
        if (tempView != null && tempView instanceof WebView) {
            ((WebView) tempView).loadUrl("about:blank");
        }
        setDownUiVisibility(View.GONE);
        // With N promotions the last index is N-1; any earlier index advances instead of closing.
        if (promotionList != null && currentIndex < promotionList.size() - 1) {
            // The checkbox is read for the promotion being left, before showNextWebView unticks it
            // for the next one.
            processDoNotShowToday(currentPromotion);

            showNextWebView();
            return false;
        }
        if (closeCallbackOnceFlag) {
            return true;
        }
        processDoNotShowToday(currentPromotion);

        closeAll();

        Log.d(TAG, "WebViewPopup closed");
        closeCallbackOnceFlag = true;
        // Resets the shared Promotion instance's called flag after the final close.
        Promotion.getInstance().setIsCalledPromotion(false);
        return true;
    }

    /**
     * Notifies the listener and dismisses without advancing or saving the do-not-show choice. The
     * app.event.manager deep link in checkUrlLoading calls it directly to end the whole sequence.
     */
    public void closeAll() {
        if (uiViewListener != null) {
            uiViewListener.onClosed();
        }
        dismiss();
    }

    /**
     * Recycles every decoded bitmap. The ImageView list is cleared alongside because those views
     * would otherwise still reference recycled bitmaps.
     */
    private void clearImageViewData() {
        for (Bitmap bitmap : currentBitmap) {
            bitmap.recycle();
        }
        currentBitmap.clear();
        currentImageView.clear();
    }

    /**
     * Blanks and detaches the content, then destroys linkWebView and every promotion WebView
     * before the dialog goes away. Afterwards linkWebView and fullScreenView are null and the
     * WebViews are unusable, so this instance cannot be shown again.
     */
    @Override
    public void dismiss() {
        if (linkWebView != null) {
            linkWebView.loadUrl("about:blank");
        }
        View view = getCurrentView();
        if (view != null && view instanceof WebView) {
            ((WebView) view).loadUrl("about:blank");
        }
        if (mainView != null) {
            ((ViewGroup) mainView).removeAllViews();
        }
        if (linkWebView != null) {
            linkWebView.destroy();
        }
        if (viewList != null) {
            for (View v : viewList) {
                if (v instanceof WebView) {
                    ((WebView) v).destroy();
                }
            }
        }
        linkWebView = null;
        fullScreenView = null;

        super.dismiss();
    }

    /**
     * Null when currentIndex is past the end of viewList, for example with an empty promotion
     * list.
     */
    final View getCurrentView() {

        if (viewList != null && viewList.size() > currentIndex) {
            return viewList.get(currentIndex);
        }
        return null;
    }

    /**
     * Null when currentIndex is past the end of promotionList; every logging and lookup helper
     * treats null as "do nothing".
     */
    private JSONObject getCurrentPromotion() {
        if (promotionList != null && promotionList.size() > currentIndex) {
            return promotionList.get(currentIndex);
        }
        return null;
    }

    /**
     * 광고 식별 번호 조회
     *
     * @return 광고 식별 번호(adKey)
     */
    private int getAdKey() {
        // Reads "adKey" of the current promotion, giving 0 when the key is missing or there is no
        // promotion. A value of 0 means no referral data is added to store or /show links and no
        // attribution impression is sent.
        Log.v(TAG, "getAdKey.");

        int adKey = 0;

        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            Log.v(TAG, "getAdKey. currentUrl is null.");
            return adKey;
        }

        adKey = currentPromotion.optInt("adKey", 0);

        Log.v(TAG, "adKey : " + adKey);

        return adKey;
    }

    /**
     * 타겟되는 게임 코드 조회
     *
     * @return 타겟되는 게임 코드(targetGameCode)
     */
    private String getTargetGameCode() {
        // Null when the current promotion lacks "targetGameCode"; sendAttributionOpenLog then
        // skips the impression.
        Log.v(TAG, "getTargetGameCode.");

        String targetGameCode = null;

        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            Log.v(TAG, "getTargetGameCode. currentUrl is null.");
            return targetGameCode;
        }

        targetGameCode = currentPromotion.optString("targetGameCode", null);

        Log.v(TAG, "targetGameCode : " + targetGameCode);

        return targetGameCode;
    }

    private void setCookiesForGingerbread() {
    }

    protected String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String domain = null;
        int index = url.indexOf("://");
        if (-1 == index) return domain;

        domain = url.substring(index + "://".length());
        index = domain.indexOf("/");
        if (-1 == index) {
            index = domain.indexOf("?");
            if (-1 == index) {
                return domain;
            }
            return domain.substring(0, index);
        }
        return domain.substring(0, index);
    }

    /**
     * Visibility starts from the title bar option. When a previous title bar exists because
     * initViews is running again, that bar's visibility and title text are copied over, so the
     * title survives onConfigurationChanged.
     */
    private void initTitleBar() {
        LinearLayout imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_titlebar"));
        if (imm == null) {
            Log.w(TAG, "nm_promotion_v2_titlebar is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        TextView title = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_title"));
        if (title == null) {
            Log.w(TAG, "nm_promotion_v2_title is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        imm.setVisibility(configuration != null && configuration.isUseTitleBar() ? View.VISIBLE : View.GONE);
        if (titlebarLayout != null) {
            imm.setVisibility(titlebarLayout.getVisibility());
        }
        titlebarLayout = imm;
        if (titleTextView != null) {
            title.setText(titleTextView.getText());
        }
        titleTextView = title;
    }

    /**
     * The close button logs close status 1 and goes through close(), so it moves to the next
     * promotion before it ends the dialog.
     */
    private void initCloseButton() {
        Button imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_view_close"));
        closeButton = imm;

        if (imm == null) {
            Log.w(TAG, "nm_promotion_v2_view_close is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        imm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWebViewCloseLog(1);

                close();
            }
        });
    }

    /**
     * Shows or hides the scroll hint, but only in landscape; in portrait the call does nothing.
     * Showing it starts its animation and installs a one-shot scroll listener that hides it again.
     * Because the visibility is compared first, repeating the same value does nothing, so the
     * listener is not added twice.
     */
    private void setDownUiVisibility(final int visibility) {
        if (activity == null) return;

        if (Configuration.ORIENTATION_LANDSCAPE != activity.getResources().getConfiguration().orientation) {
            return;
        }
        View imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_down"));

        if (imm == null) {
            Log.w(TAG, "nm_promotion_v2_down is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if (visibility != imm.getVisibility()) {
            imm.setVisibility(visibility);
            if (View.GONE == visibility) {
                imm.clearAnimation();
            } else if (visibility == View.VISIBLE) {
                startDownUiAnimation(imm);

                setMainViewScrollChangedListener();
            }
        }
    }

    private void startDownUiAnimation(View downUi) {
        // Runs for 500 ms and repeats once, so it plays twice in all.
        TranslateAnimation ani = new TranslateAnimation(0, 0.0f, 0, 0.0f);
        ani.setRepeatCount(1);
        ani.setDuration(500);
        downUi.startAnimation(ani);
    }

    /**
     * The listener removes itself and hides the hint on the first scroll, so any scroll of the
     * main view dismisses the hint for good until it is shown again.
     */
    private void setMainViewScrollChangedListener() {
        if (activity == null) return;

        if (Configuration.ORIENTATION_LANDSCAPE != activity.getResources().getConfiguration().orientation) {
            return;
        }

        if (null == mainView) return;

        final PromotionDialog dialog = this;
        final ViewTreeObserver.OnScrollChangedListener changeListener =
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        Log.v(TAG, "Scroll changed");

                        ViewTreeObserver vto =
                                mainView.getViewTreeObserver();
                        if (vto != null && vto.isAlive()) {
                            Log.v(TAG, "Scroll removed");

                            vto.removeOnScrollChangedListener(this);
                        }

                        dialog.setDownUiVisibility(View.GONE);
                    }
                };

        // Registration is posted, so it happens after the current UI message rather than during
        // it.
        mainView.post(new Runnable() {
            @Override
            public void run() {
                mainView.getViewTreeObserver().addOnScrollChangedListener(changeListener);
            }
        });
    }

    /**
     * If the error layout's second child is a TextView, it receives the localized network-error
     * text. Tapping the layout reloads the current promotion WebView or, on an image promotion,
     * the visible link WebView, and logs click status 6.
     */
    private void initErrorView() {
        View imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_view_error_layout"));
        if (imm == null) {
            Log.w(TAG, "nm_promotion_v2_view_error_layout is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        ViewGroup vg = (ViewGroup) imm;
        if (vg.getChildCount() >= 2) {
            View childAt = vg.getChildAt(1);
            if (childAt != null && childAt instanceof TextView) {
                if (resourceContext != null) {
                    try {
                        String errorText = resourceContext.getString(Utils.getStringId(resourceContext,
                                "nm_uiview_network_error"));

                        if (!TextUtils.isEmpty(errorText)) {
                            ((TextView) childAt).setText(errorText);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        imm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                View view = getCurrentView();
                if (view == null) {
                    return;
                }
                if (view instanceof WebView) {
                    Log.d(TAG, "User Click : refreshButton");
                    WebView webView = (WebView) view;
                    sendClickLog(6, "");
                    webView.reload();
                } else {
                    if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                        Log.d(TAG, "User Click : refreshButton");
                        sendClickLog(6, "");
                        linkWebView.reload();
                    }
                }
            }
        });

        // On re-inflation the old error view's visibility and enabled state carry over, so an
        // error shown before a rotation is still shown after it.
        if (errorView != null) {
            imm.setVisibility(errorView.getVisibility());
            imm.setEnabled(errorView.isEnabled());
        }
        errorView = imm;
    }

    /**
     * Floating back steps back in the current WebView, or in the link WebView when an image
     * promotion has opened a link.
     */
    private void initFloatingBack() {
        Button imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_floating_back"));

        if (imm == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        imm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentView();
                if (view == null) {
                    return;
                }
                if (view instanceof WebView) {
                    Log.d(TAG, "User Click : floatingBackButton");
                    WebView webView = (WebView) view;
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                } else {
                    if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                        Log.d(TAG, "User Click : floatingBackButton");
                        if (linkWebView.canGoBack()) linkWebView.goBack();
                    }
                }
            }
        });

        // Initial visibility when the floating back option is on: shown only if there is history
        // to go back to, and hidden when there is no current view.
        if (configuration != null && configuration.isUseFloatingBackButton()) {
            View view = getCurrentView();
            if (view != null) {
                if (view instanceof WebView) {
                    if (((WebView) view).canGoBack()) {
                        imm.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                        if (linkWebView.canGoBack()) imm.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                imm.setVisibility(View.GONE);
            }
        }

        // configuration의 isUseDim 설정에 따라 마진 지정
        if (configuration != null && !configuration.isUseDim()) {
            JSONObject currentPromotion = getCurrentPromotion();
            if (currentPromotion != null && currentPromotion.optString("todayEnableFlag", "N").equals("Y")) {
                // The bottom margin of 16 (layout margins are in pixels) is applied only for the
                // non-dim layout, and only when the current promotion shows the do-not-show-today
                // row.
                LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) imm.getLayoutParams();
                layoutParam.bottomMargin = 16;
                imm.setLayoutParams(layoutParam);
            }
        }

        if (floatingBackButton != null) {
            imm.setVisibility(floatingBackButton.getVisibility());
            imm.setEnabled(floatingBackButton.isEnabled());
        }
        floatingBackButton = imm;
    }

    /**
     * Moves the shared fullScreenView into the newly inflated frame. It is first detached from any
     * old parent, because a view can have only one parent; this lets re-inflation reuse it.
     */
    private void initWebViewLayout() {
        webViewLayout = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_webview_framelayout"));

        if (webViewLayout == null) {
            Log.w(TAG, "nm_promotion_v2_webview_framelayout is not found. nm_promotion_v2_view.xml is modified?");
        }

        FrameLayout frameLayout = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_Frame"));

        if (frameLayout == null) {
            Log.w(TAG, "nm_promotion_v2_Frame is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
            }
            frameLayout.addView(fullScreenView);
        }
    }

    private void initWebChromeClient() {
        // Created once and shared by linkWebView and every promotion WebView.
        webChromeClient = new PromotionChromeClient(this);
    }


    /**
     * One client is shared by linkWebView and all promotion WebViews. Each callback therefore
     * first works out whether the reporting view is the one on screen before touching shared
     * controls such as the progress bar, the buttons and the hint.
     */
    private void initWebViewClient() {
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                // A failure recorded by onReceivedError earlier in the same load keeps the state
                // at LoadFail; only without one is the state promoted to LoadSuccess.
                boolean isError = isViewError(view);
                if (!isError) {
                    setCurrentViewState(view, ViewState.LoadSuccess);
                }
                boolean isCurrentView = false;
                View v = getCurrentView();
                // A preloaded WebView off screen only records its state. The progress bar,
                // controller buttons and hint respond only to the visible promotion WebView or the
                // visible link WebView.
                if (v != null) {
                    if (v instanceof WebView) {
                        if (v == view) {
                            isCurrentView = true;

                            // Hiding first makes the later show a real change, so the animation
                            // restarts and the scroll listener is registered again.
                            setDownUiVisibility(View.GONE);
                            if (ViewState.LoadSuccess == getCurrentViewState()) {
                                setDownUiVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (isShowLinkWebView && linkWebView == view) {
                            isCurrentView = true;

                            setDownUiVisibility(View.GONE);
                            // 링크로딩에 대해서는 down UI의 로딩상태를 보지 않는다.
                            if (!isError) {
                                setDownUiVisibility(View.VISIBLE);
                            }
                            // History is cleared after the first page of a newly opened link
                            // finishes, so back cannot return to an earlier link's pages.
                            // setLinkWebViewUI sets the flag again for every new link.
                            if (isClearLinkViewHistory) {
                                if (linkWebView != null) linkWebView.clearHistory();
                                isClearLinkViewHistory = false;
                            }
                        }
                    }
                }

                if (isCurrentView) {
                    setProgressBar(View.GONE);
                    setBackForward(view);
                    setFloatingBack(view);
                    setRefresh();
                }
                // A failed page is hidden and its URL is remembered in errorPromotionUrlList. The
                // error view replaces mainView only when the failing view is on screen and a
                // WebView context is active.
                if (isError) {
                    Log.v(TAG, "isErrorViewEnable " + isErrorViewEnable);
                    if (isErrorViewEnable && isCurrentView) {
                        if (mainView != null && mainView.getVisibility() != View.GONE) {
                            mainView.setVisibility(View.GONE);
                        }
                        if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (view != null) {
                        if (view.getVisibility() == View.VISIBLE) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }

                    errorPromotionUrlList.add(url);
                } else {
                    if (mainView != null && mainView.getVisibility() != View.VISIBLE) {
                        mainView.setVisibility(View.VISIBLE);
                    }
                    if (view != null && view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (errorView != null && errorView.getVisibility() != View.GONE) {
                        errorView.setVisibility(View.GONE);
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                // Every page start resets the state to Loading, which clears an earlier LoadFail
                // for that view.
                setCurrentViewState(view, ViewState.Loading);
                View v = getCurrentView();
                if (v != null && v instanceof WebView && v == view) {
                    setProgressBar(View.VISIBLE);
                    setBackForward(view);
                    setFloatingBack(view);
                    setStop();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                // checkUrlLoading decides the outcome: returning true keeps the WebView from
                // loading the URL itself.
                setCurrentViewState(view, ViewState.Loading);
                if (checkUrlLoading(view, url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                // Hides the progress bar and brings mainView back, leaving it to the following
                // onPageFinished to choose between the page and the error view.
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (mainView.getVisibility() != View.VISIBLE) {
                    mainView.setVisibility(View.VISIBLE);
                }
                setCurrentViewState(view, ViewState.LoadFail);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };
    }

    /**
     * Builds the shared link WebView with JavaScript and DOM storage on, and extends the user
     * agent with the common WebView version and a fixed promotion tag. It attaches the two shared
     * clients, so both must already exist. It also creates the hidden, clickable and focusable
     * fullScreenView. Neither view is placed in the layout here; initLinkWebView and
     * initWebViewLayout do that.
     */
    @SuppressWarnings("deprecation")
    private void createWebView() {
        linkWebView = new WebView(activity);
        LinearLayout.LayoutParams webViewParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linkWebView.setLayoutParams(webViewParam);
        WebSettings webSettings = linkWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        String commonWebViewVersion = PromotionDataManager.getCommonWebViewVersion(activity.getApplicationContext());

        String ua = webSettings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion + " Promotion/2.0.1.4007.3";
        Log.i(TAG, "UserAgent: " + ua);
        webSettings.setUserAgentString(ua);
        webSettings.setDomStorageEnabled(true);
        linkWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        linkWebView.setWebViewClient(webViewClient);
        linkWebView.setWebChromeClient(webChromeClient);

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams fullScreenViewParam = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(fullScreenViewParam);
        fullScreenView.setBackgroundColor(Color.TRANSPARENT);
        fullScreenView.setVisibility(View.GONE);
        fullScreenView.setClickable(true);
        fullScreenView.setFocusable(true);
    }

    /**
     * When the app configuration's first locale differs from Locale.getDefault(), it rewrites the
     * configuration to the default locale and updates the activity's resources. For example, a
     * default of "ko_KR" against a configuration of "en_US" triggers the update. Either way,
     * resourceContext becomes a context built from that configuration, so the localized strings
     * read through it follow the default locale.
     */
    private void modifyResourcesLocale() {
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }
        Configuration config = activity.getApplicationContext().getResources().getConfiguration();
        if (config != null) {
            LocaleList localeList = config.getLocales();
            // An empty locale list gives "", which never equals a real locale string, so the
            // update runs.
            Locale configurationLocale = localeList.size() > 0 ? localeList.get(0) : null;
            String configurationLocaleString = configurationLocale == null ? "" : configurationLocale.toString();

            Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString()
                    + ", Configuration.locale: " + configurationLocaleString);
            if (!defaultLocale.toString().equals(configurationLocaleString)) {
                Log.d(TAG, "Set Default Locale.");

                config.setLocales(new LocaleList(defaultLocale));
                activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
            }
            resourceContext = activity.getBaseContext();
            resourceContext = activity.getBaseContext().createConfigurationContext(config);
        } else {
            Log.w(TAG, "android.content.res.Configuration is null");
        }
    }

    /**
     * Wires the six controller buttons. If any button lookup fails, the method returns at once:
     * buttons after it get no listener, and the carry-over of the previous state at the end is
     * skipped. Back, forward, refresh and stop act on the current promotion WebView, or on the
     * link WebView when an image promotion has opened one.
     */
    private void initController() {
        LinearLayout imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_controller"));

        if (imm == null) {
            Log.w(TAG, "nm_promotion_v2_controller is not found. nm_promotion_v2_view.xml is modified?");
        } else {
            ImageButton ibBackPressed = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_backpressed"));
            if (ibBackPressed == null) {
                Log.w(TAG, "nm_promotion_v2_backpressed is not found. nm_promotion_v2_view.xml is modified?");
                return;
            }

            ibBackPressed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = getCurrentView();
                    if (view == null) {
                        return;
                    }
                    if (view instanceof WebView) {
                        Log.d(TAG, "User Click : backPressedButton");
                        WebView webView = (WebView) view;
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    } else {
                        // 링크 WebView가 나타난 상태에서는 링크 WebView에 대해서만 goBack 되도록 한다.
                        if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                            Log.d(TAG, "User Click : backPressedButton");
                            if (linkWebView.canGoBack()) linkWebView.goBack();
                        }
                    }
                }
            });

            ImageButton ibForward = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_forward"));

            if (ibForward == null) {
                Log.w(TAG, "nm_promotion_v2_forward is not found. nm_promotion_v2_view.xml is modified?");
                return;
            }

            ibForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = getCurrentView();
                    if (view == null) {
                        return;
                    }
                    if (view instanceof WebView) {
                        Log.d(TAG, "User Click : forwardButton");
                        WebView webView = (WebView) view;
                        if (webView.canGoForward()) {
                            webView.goForward();
                        }
                    } else {
                        if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                            Log.d(TAG, "User Click : forwardButton");
                            if (linkWebView.canGoForward()) linkWebView.goForward();
                        }
                    }
                }
            });

            ImageButton ibRefresh = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_refresh"));

            if (ibRefresh == null) {
                Log.w(TAG, "nm_promotion_v2_refresh is not found. nm_promotion_v2_view.xml is modified?");
                return;
            }

            ibRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = getCurrentView();
                    if (view == null) {
                        return;
                    }
                    if (view instanceof WebView) {
                        Log.d(TAG, "User Click : refreshButton");
                        WebView webView = (WebView) view;
                        webView.reload();
                        if (refreshButton != null) {
                            refreshButton.setVisibility(View.GONE);
                        }
                        if (stopButton != null) {
                            stopButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                            Log.d(TAG, "User Click : refreshButton");
                            linkWebView.reload();
                            if (refreshButton != null) {
                                refreshButton.setVisibility(View.GONE);
                            }
                            if (stopButton != null) {
                                stopButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });

            ImageButton ibStop = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_stop"));

            if (ibStop == null) {
                Log.w(TAG, "nm_promotion_v2_stop is not found. nm_promotion_v2_view.xml is modified?");
                return;
            }

            ibStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = getCurrentView();
                    if (view == null) {
                        return;
                    }
                    if (view instanceof WebView) {
                        Log.d(TAG, "User Click : stopButton");
                        WebView webView = (WebView) view;
                        webView.stopLoading();
                        if (stopButton != null) {
                            stopButton.setVisibility(View.GONE);
                        }
                        if (refreshButton != null) {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                            Log.d(TAG, "User Click : stopButton");
                            linkWebView.stopLoading();
                            if (stopButton != null) {
                                stopButton.setVisibility(View.GONE);
                            }
                            if (refreshButton != null) {
                                refreshButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });

            // Opens the current page in an outside app. The URL is the WebView's URL, the image
            // promotion's fileUrl, or, once a link has been opened, the link WebView's URL. If no
            // app can handle it, nothing opens.
            ImageButton ibBrowser = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_browser"));

            if (ibBrowser == null) {
                Log.w(TAG, "nm_promotion_v2_browser is not found. nm_promotion_v2_view.xml is modified?");
                return;
            }

            ibBrowser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View t) {
                    View view = getCurrentView();
                    if (view == null) {
                        return;
                    }
                    Log.d(TAG, "User Click : browserButton");

                    String url = null;
                    if (view instanceof WebView) {
                        WebView webView = (WebView) view;
                        url = webView.getUrl();
                    } else {
                        if (!isShowLinkWebView) {
                            JSONObject tempPromotion = getCurrentPromotion();
                            if (tempPromotion != null) {
                                url = tempPromotion.optString("fileUrl", "");
                            }
                        } else {
                            url = linkWebView.getUrl();
                        }
                    }

                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            ImageButton ibShare = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_share"));

            if (ibShare == null) {
                Log.w(TAG, "nm_promotion_v2_share is not found. nm_promotion_v2_view.xml is modified?");
                return;
            }

            // Shares the same URL choice as the browser button, as plain text through ACTION_SEND.
            ibShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = getCurrentView();
                    if (view == null) {
                        return;
                    }
                    Log.d(TAG, "User Click : shareButton");

                    String url = "";
                    if (view instanceof WebView) {
                        WebView webView = (WebView) getCurrentView();
                        url = webView.getUrl();
                    } else {
                        if (!isShowLinkWebView) {
                            JSONObject tempPromotion = getCurrentPromotion();
                            if (tempPromotion != null) {
                                url = tempPromotion.optString("fileUrl", "");
                            }
                        } else {
                            url = linkWebView.getUrl();
                        }
                    }

                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Enabled states come from the controller bar options; refresh and stop share one
            // option. Stop starts visible and refresh hidden, since the pages start loading right
            // after setup.
            if (configuration != null && configuration.isUseControllerBar()) {
                imm.setVisibility(View.VISIBLE);

                if (configuration.getControllerBarConfiguration().isUseBack()) {
                    ibBackPressed.setEnabled(true);
                } else {
                    ibBackPressed.setEnabled(false);
                }
                if (configuration.getControllerBarConfiguration().isUseForward()) {
                    ibForward.setEnabled(true);
                } else {
                    ibForward.setEnabled(false);
                }
                boolean isUseRefresh = configuration.getControllerBarConfiguration().isUseRefresh();
                {
                    ibStop.setVisibility(View.VISIBLE);
                    ibRefresh.setVisibility(View.GONE);
                    if (isUseRefresh) {
                        ibStop.setEnabled(true);
                        ibRefresh.setEnabled(true);
                    } else {
                        ibStop.setEnabled(false);
                        ibRefresh.setEnabled(false);
                    }
                }
                if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                    ibBrowser.setEnabled(true);
                } else {
                    ibBrowser.setEnabled(false);
                }
                if (configuration.getControllerBarConfiguration().isUseShare()) {
                    ibShare.setEnabled(true);
                } else {
                    ibShare.setEnabled(false);
                }
            } else {
                imm.setVisibility(View.GONE);
            }

            // The state of the previous inflation's controls, if any, overrides what was just set.
            // A rotation therefore keeps which buttons are enabled and which of refresh or stop is
            // showing.
            if (controllerLayout != null) {
                imm.setVisibility(controllerLayout.getVisibility());
                imm.setEnabled(controllerLayout.isEnabled());
            }
            controllerLayout = imm;

            if (backPressedButton != null) {
                ibBackPressed.setVisibility(backPressedButton.getVisibility());
                ibBackPressed.setEnabled(backPressedButton.isEnabled());
            }
            backPressedButton = ibBackPressed;

            if (forwardButton != null) {
                ibForward.setVisibility(forwardButton.getVisibility());
                ibForward.setEnabled(forwardButton.isEnabled());
            }
            forwardButton = ibForward;

            if (refreshButton != null) {
                ibRefresh.setVisibility(refreshButton.getVisibility());
                ibRefresh.setEnabled(refreshButton.isEnabled());
            }
            refreshButton = ibRefresh;

            if (stopButton != null) {
                ibStop.setVisibility(stopButton.getVisibility());
                ibStop.setEnabled(stopButton.isEnabled());
            }
            stopButton = ibStop;

            if (browserButton != null) {
                ibBrowser.setVisibility(browserButton.getVisibility());
                ibBrowser.setEnabled(browserButton.isEnabled());
            }
            browserButton = ibBrowser;

            if (shareButton != null) {
                ibShare.setVisibility(shareButton.getVisibility());
                ibShare.setEnabled(shareButton.isEnabled());
            }
            shareButton = ibShare;
        }
    }

    /**
     * Enables back and forward only when the given WebView has history in that direction, and only
     * for buttons whose option is on, so a button turned off by its option is never enabled here.
     */
    private void setBackForward(WebView view) {
        if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                if (backPressedButton != null) {
                    if (view != null && view.canGoBack()) {
                        backPressedButton.setEnabled(true);
                    } else {
                        backPressedButton.setEnabled(false);
                    }
                }
            }
            if (configuration.getControllerBarConfiguration().isUseForward()) {
                if (forwardButton != null) {
                    if (view != null && view.canGoForward()) {
                        forwardButton.setEnabled(true);
                    } else {
                        forwardButton.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Used only when the controller bar is off. The floating button is shown exactly when the
     * WebView can go back.
     */
    private void setFloatingBack(WebView view) {
        if (configuration != null && !configuration.isUseControllerBar()) {
            if (configuration.isUseFloatingBackButton()) {
                if (floatingBackButton != null) {
                    if (view != null && view.canGoBack()) {
                        floatingBackButton.setVisibility(View.VISIBLE);
                    } else {
                        floatingBackButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Enables or disables every button whose option is on. Image promotions call it with false;
     * promotion WebViews and opened links call it with true. setBackForward then narrows back and
     * forward by history.
     */
    private void setControllerBar(boolean isEnable) {
        if (configuration != null && configuration.isUseControllerBar()) {
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                if (backPressedButton != null) {
                    backPressedButton.setEnabled(isEnable);
                }
            }
            if (configuration.getControllerBarConfiguration().isUseForward()) {
                if (forwardButton != null) {
                    forwardButton.setEnabled(isEnable);
                }
            }
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                if (refreshButton != null) {
                    refreshButton.setEnabled(isEnable);
                }
                if (stopButton != null) {
                    stopButton.setEnabled(isEnable);
                }
            }
        }
    }

    /**
     * Refresh and stop share one slot. setRefresh shows refresh when a load finishes, and setStop
     * below shows stop when a load starts.
     */
    private void setRefresh() {
        if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                if (refreshButton != null && stopButton != null) {
                    refreshButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setStop() {
        if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                if (refreshButton != null && stopButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Progress is reset to 0 on every visibility change, so a new load never starts from the
     * previous value.
     */
    private void setProgressBar(int visibility) {
        if (configuration != null && configuration.isUseProgressBar()) {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(visibility);
            }
        }
    }

    /**
     * Initial visibility follows the progress bar option. On re-inflation the previous bar's
     * visibility and enabled state are copied over.
     */
    private void initProgressBar() {
        ProgressBar imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_progressbar"));

        if (imm == null) {
            Log.w(TAG, "nm_promotion_v2_progressbar is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        imm.setVisibility((configuration != null && configuration.isUseProgressBar()) ? View.VISIBLE : View.GONE);
        if (progressBar != null) {
            imm.setVisibility(progressBar.getVisibility());
            imm.setEnabled(progressBar.isEnabled());
        }
        progressBar = imm;
    }

    /**
     * Image promotions have no page title, so when the title bar option is on the bar shows a
     * fixed literal text; otherwise the bar and text are hidden.
     */
    private void setTitleZalvovanText() {
        if (configuration != null && configuration.isUseTitleBar()) {
            if (titlebarLayout != null && titleTextView != null) {
                titlebarLayout.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText("Zalvovan");
            }
        } else {
            if (titlebarLayout != null && titleTextView != null) {
                titlebarLayout.setVisibility(View.GONE);
                titleTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the shared linkWebView into the newly inflated frame and restores the frame's
     * visibility from isShowLinkWebView, so a link that is open survives re-inflation.
     */
    private void initLinkWebView() {
        linkWebViewFrame = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_view_link_webview"));

        if (linkWebViewFrame == null) {
            Log.w(TAG, "nm_promotion_v2_view_link_webview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if (linkWebView != null) {
            if (linkWebView.getParent() != null) {
                ((FrameLayout) linkWebView.getParent()).removeView(linkWebView);
            }
            linkWebViewFrame.addView(linkWebView);
        }
        linkWebViewFrame.setVisibility(isShowLinkWebView ? View.VISIBLE : View.GONE);
    }

    private void initImageViewScrollView() {
        imageViewScrollView = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_imageview_scrollview"));

        if (imageViewScrollView == null) {
            Log.w(TAG, "nm_promotion_v2_imageview_scrollview is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    private void initImageViewLayout() {
        imageViewLayout = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_imageview_layout"));

        if (imageViewLayout == null) {
            Log.w(TAG, "nm_promotion_v2_imageview_layout is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    private void initMainView() {
        mainView = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_layout"));

        if (mainView == null) {
            Log.w(TAG, "nm_promotion_v2_layout is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    /**
     * The do-not-show-today row appears only when the current promotion has todayEnableFlag "Y".
     * showNextWebView repeats this check for each later promotion.
     */
    private void initCheckBoxLayout() {
        checkBoxLayout = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_checkbox_layout"));
        if (checkBoxLayout == null) {
            Log.w(TAG, "nm_promotion_v2_checkbox_layout is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            return;
        }
        if (currentPromotion.optString("todayEnableFlag", "N").equals("Y")) {
            checkBoxLayout.setVisibility(View.VISIBLE);
        } else {
            checkBoxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ticking the checkbox closes at once with close status 2; close then reads the ticked state
     * and stores the choice.
     */
    private void initCheckBox() {
        CheckBox imm = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_checkbox"));
        checkBox = imm;
        if (imm == null) {
            Log.w(TAG, "nm_promotion_v2_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        imm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWebViewCloseLog(2);

                close();
            }
        });
    }

    /**
     * When the box is ticked, saves today's date as an eight-digit year-month-day string together
     * with the promotion's fileUrl through PromotionDataManager.saveTransaction. A null promotion
     * saves nothing.
     */
    private void processDoNotShowToday(JSONObject promotion) {
        if (promotion == null) {
            return;
        }

        if (checkBox.isChecked()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String currentDate = sdf.format(new Date());
            JSONObject info = new JSONObject();
            try {
                info.put("date", currentDate);
                info.put("promotionUrl", promotion.optString("fileUrl", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v(TAG, "User clicked checkbox. save info.\n" + info);
            PromotionDataManager.saveTransaction(activity.getApplicationContext(), info);
        }
    }

    /**
     * Tapping the label ticks the box first so that close records the choice, then logs close
     * status 2, the same as the checkbox.
     */
    private void initDoNotShowTodayTextView() {
        doNotShowTodayTextView = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_textview"));
        if (doNotShowTodayTextView == null) {
            Log.w(TAG, "nm_promotion_v2_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if (resourceContext != null) {
            try {
                String notShowToday = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_not_show_today"));
                if (!TextUtils.isEmpty(notShowToday)) {
                    doNotShowTodayTextView.setText(notShowToday);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        doNotShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }

                sendWebViewCloseLog(2);

                close();
            }
        });
    }

    /**
     * The stroke color comes from the configuration. "#FFCC00" is used when the color is empty or
     * Color.parseColor rejects it. The dimmed stroke is set only for the dim layout, on that
     * view's GradientDrawable background.
     */
    private void initStorkeView() {
        String strokeColor = configuration == null ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }

        View titleStrokeView = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_title_stroke_view"));
        if (titleStrokeView != null) {
            try {
                titleStrokeView.setBackgroundColor(Color.parseColor(strokeColor));
            } catch (IllegalArgumentException e) {
                titleStrokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
            }
        } else {
            Log.w(TAG, "nm_promotion_v2_title_stroke_view is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if (configuration != null && configuration.isUseDim()) {
            View dimmedStrokeView = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_promotion_v2_dimmed_stroke_view"));
            if (dimmedStrokeView != null) {
                int strokeSeize = Utils.dpToPixel(0, getContext());
                GradientDrawable gradientDrawable = (GradientDrawable) dimmedStrokeView.getBackground();
                if (gradientDrawable != null) {
                    try {
                        gradientDrawable.setStroke(strokeSeize, Color.parseColor(strokeColor));
                    } catch (IllegalArgumentException e) {
                        gradientDrawable.setStroke(strokeSeize, Color.parseColor("#FFCC00"));
                    }
                }
            } else {
                Log.w(TAG, "nm_promotion_v2_dimmed_stroke_view is not found. nm_promotion_v2_view.xml is modified?");
                return;
            }
        }
    }

    /**
     * Inflates either the dim or the plain layout and re-binds every view. It also runs from
     * onConfigurationChanged, which is why each init step copies state from the previous field
     * before replacing it.
     */
    private void initViews() {
        setContentView(Utils.getResourceId(this.activity.getApplicationContext(), "layout", configuration != null && configuration.isUseDim() ?
                "nm_promotion_v2_dimmed_view" : "nm_promotion_v2_view"));
        initMainView();
        initCloseButton();
        initTitleBar();
        initStorkeView();
        initFloatingBack();
        initErrorView();
        initWebViewLayout();
        initImageViewScrollView();
        initImageViewLayout();
        initLinkWebView();
        initController();
        initProgressBar();

        initCheckBoxLayout();
        initCheckBox();
        initDoNotShowTodayTextView();
    }

    /**
     * Advances by one promotion. It detaches or clears the current view, increments currentIndex,
     * shows the next view and logs its attribution impression. It then unticks the checkbox and
     * updates the do-not-show row and the floating back button for the new promotion.
     */
    private void showNextWebView() {
        Log.d(TAG, "WebViewPopup " + currentIndex + "'s popUp closed");

        closeCurrentView();
        currentIndex++;
        showCurrentView();
        JSONObject temp = getCurrentPromotion();
        sendAttributionOpenLog(temp);
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
        if (temp != null) {
            if (checkBoxLayout != null) {
                if (temp.optString("todayEnableFlag", "N").equals("Y")) {
                    checkBoxLayout.setVisibility(View.VISIBLE);
                } else {
                    checkBoxLayout.setVisibility(View.GONE);
                }
            }
            if (floatingBackButton != null) {
                floatingBackButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A WebView is hidden and detached from its parent. The shared image layout only loses its
     * children, because the next image promotion reuses it.
     */
    private void closeCurrentView() {
        View view = getCurrentView();
        if (view == null) {
            return;
        }
        if (view instanceof WebView) {
            view.setVisibility(View.GONE);
            if (view.getParent() != null) {
                ((FrameLayout) view.getParent()).removeView(view);
            }
        } else {
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Shows the current image promotion from its cached HTML file, named by the last segment of
     * its fileUrl. If the current promotion is not an image promotion, or the file is missing or
     * empty, it calls close(), which skips to the next promotion or ends the dialog.
     */
    private void setImageLayout() {
        JSONObject promotion = getCurrentPromotion();
        if (promotion == null) {
            return;
        }

        if (!promotion.optString("webViewTypeCd").equals("0")) {
            close();
            return;
        }

        String fileName = getFileNameFromUrl(promotion);
        String data = PromotionDataManager.getFileData(activity, fileName);
        if (TextUtils.isEmpty(data)) {
            close();
            return;
        }
        isErrorViewEnable = false;

        setImageViewData(data, imageViewLayout);
    }

    /**
     * Waits for the next global layout so that imageViewLayout has a real width. It then checks
     * that every referenced image exists, decodes each one, sizes it to the layout width and adds
     * it to the given view with its paired link. The listener removes itself at once, so this work
     * runs once per call.
     */
    private void setImageViewData(final String data, final View view) {
        final PromotionDialog dialog = this;
        ((ViewGroup) view).removeAllViews();
        imageViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (TextUtils.isEmpty(data) || !checkImageViewData(data)) {
                    Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
                    close();
                    return;
                }
                final JSONObject promotion = getCurrentPromotion();
                if (promotion != null) {
                    List<String> imageURLs = new ArrayList<String>();
                    List<String> linkURLs = new ArrayList<String>();
                    // The lookbehind captures the text after <img src=" up to the next double
                    // quote. For <img src="a/b/c.png"> it yields "a/b/c.png", and only the file
                    // name "c.png" is used below. Single-quoted attributes and other spacing do
                    // not match.
                    String ptn = "(?<=<img src=\")[^\"]*";

                    Pattern pattern = Pattern.compile(ptn);
                    Matcher matcher = pattern.matcher(data);

                    while (matcher.find()) {
                        imageURLs.add(matcher.group());
                    }

                    // Links are paired with images by position: the i-th href belongs to the i-th
                    // image.
                    ptn = "(?<=<a href=\")[^\"]*";

                    pattern = Pattern.compile(ptn);
                    matcher = pattern.matcher(data);

                    while (matcher.find()) {
                        linkURLs.add(matcher.group());
                    }

                    // With no images the layout simply stays empty; no close happens.
                    if (imageURLs.size() == 0) {
                        return;
                    }

                    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int screenWidth = display.getWidth();
                    int screenHeight = display.getHeight();

                    for (int i = 0; i < imageURLs.size(); i++) {
                        String imageURL = imageURLs.get(i);
                        String linkURL = null;
                        // With fewer links than images the lookup throws, linkURL stays null, and
                        // that image gets no click handler.
                        try {
                            linkURL = linkURLs.get(i);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        String[] urlsplit = imageURL.split("/");
                        String filename = urlsplit[urlsplit.length - 1];
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // A bounds-only decode reads the width and height without allocating
                        // pixels.
                        BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + filename, options);

                        int bitmapWidth = options.outWidth;
                        int bitmapHeight = options.outHeight;
                        // Integer ratio of image size to screen size. A 2400x3000 image on a
                        // 1080x1920 screen gives min(2, 1) = 1. An image smaller than the screen
                        // gives 0, which checkHeapSize treats as 1.
                        int bitmapSize = Math.min(bitmapWidth / screenWidth, bitmapHeight / screenHeight);

                        boolean result = checkHeapSize(bitmapWidth, bitmapHeight, bitmapSize);
                        if (result == false) {
                            Log.w(TAG, "CLOSE WEBVIEW, CAUSE : LOW MEMORY");
                            close();
                            break;
                        }

                        // The real decode uses the sampling factor that checkHeapSize just chose.
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = bitmapSamplingValue;
                        options.inPurgeable = true;
                        options.inDither = false;
                        final Bitmap bitmap = BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + filename, options);
                        // An image file that cannot be decoded is deleted together with the cached
                        // HTML file, and the promotion is closed, so neither file stays cached.
                        if (bitmap == null) {
                            Log.w(TAG, "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");
                            File file = null;

                            String path = String.valueOf(activity.getFilesDir());
                            file = new File(path + "/" + filename);
                            if (file.exists()) {
                                boolean isDeleteImage = file.delete();
                                Log.v(TAG, "file is deleted : " + isDeleteImage);
                            }

                            file = new File(context.getFilesDir(), getFileNameFromUrl(promotion));
                            if (file.exists()) {
                                boolean isDeleteImage = file.delete();
                                Log.v(TAG, "html file is deleted : " + isDeleteImage);
                            }
                            close();
                            return;
                        }

                        currentBitmap.add(bitmap);
                        final int measureWidth = imageViewLayout.getWidth();
                        final int bWidth = bitmap.getWidth();
                        final int bHeight = bitmap.getHeight();
                        // The height that keeps the aspect ratio at the layout width. A layout
                        // 1080 wide and a 540x960 bitmap give 1080*960/540 = 1920.
                        // checkDownUiVisible uses this value to decide on the scroll hint.
                        final int realHeight = measureWidth * bHeight / bWidth;
                        final ImageView imageView = new ImageView(activity);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        imageView.setLayoutParams(param);

                        // The final height is applied after layout using the layout width at that
                        // moment, and only then is the bitmap attached.
                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                int height = bHeight * imageViewLayout.getWidth() / bWidth;
                                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                param.height = height;
                                imageView.setLayoutParams(param);
                                imageView.setImageBitmap(bitmap);
                            }
                        });

                        ImageView imageview = imageView;
                        currentImageView.add(imageview);
                        if (!TextUtils.isEmpty(linkURL)) {
                            final String link = linkURL;
                            imageview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View t) {
                                    // Taps on a cross-promotion (priority 0) also send the
                                    // attribution app click.
                                    if (isCrossPromotionView(promotion)) {
                                        sendAppClick();
                                    }

                                    Uri uri = Uri.parse(link);
                                    if (uri == null) {
                                        Log.w(TAG, "Uri.parse(url) is null.");
                                        return;
                                    }

                                    String scheme = uri.getScheme();
                                    String host = uri.getHost();
                                    String path = uri.getPath();

                                    Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

                                    if (TextUtils.isEmpty(scheme)) {
                                        Log.d(TAG, "scheme is null of empty.");
                                        return;
                                    }

                                    // Same routing as checkUrlLoading, except that JavaScript
                                    // callbacks, sessionStorage writes and intent fallbacks load
                                    // into linkWebView rather than into the view that was tapped.
                                    if (scheme.equalsIgnoreCase(PromotionDeepLinkManager.getScheme())) {
                                        if (!TextUtils.isEmpty(host)) {

                                            if (host.equalsIgnoreCase("nmwebview")) {
                                                if (!TextUtils.isEmpty(path)) {

                                                    if (path.equals("/show")) {
                                                        String param = uri.getQueryParameter("url");

                                                        Log.d(TAG, "/show url:" + param);

                                                        if (TextUtils.isEmpty(param)) {
                                                            Log.d(TAG, "/show url is null or empty");

                                                            reportResult("DEEPLINK", -5211201, "url is null or empey");
                                                            return;
                                                        }

                                                        // Each kind of deep link logs its own click status:
                                                        // 2 for /show, 3 for /run, 5 for /purchase and 4 for
                                                        // other hosts.
                                                        dialog.sendClickLog(2, "");

                                                        int adKey = getAdKey();

                                                        if (adKey != 0) {
                                                            param = ReferralReceiver.makeReferralUrl(param, adKey);
                                                        }
                                                        uri = Uri.parse(param);

                                                        PromotionDeepLinkManager.startDeepLink(uri);
                                                    } else if (path.equals("/run")) {
                                                        String gameCode = uri.getQueryParameter("gamecode");

                                                        Log.d(TAG, "/run gameCode:" + gameCode);

                                                        if (TextUtils.isEmpty(gameCode)) {
                                                            Log.d(TAG, "/run gameCode is null or empty");

                                                            reportResult("DEEPLINK", -5211200, "gameCode is null or empty");
                                                            return;
                                                        }
                                                        dialog.sendClickLog(3, "");
                                                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                                                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, getAdKey(), new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                sendWebViewCloseLog(4);
                                                                close();
                                                            }
                                                        });
                                                    } else if (path.equals("/purchase")) {
                                                        String productCode = uri.getQueryParameter("productCode");
                                                        purchaseCallback = uri.getQueryParameter("callback");

                                                        if (TextUtils.isEmpty(productCode)) {
                                                            Log.d(TAG, "/purchase productCode is null or empty");
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (resourceContext != null) {
                                                                        try {
                                                                            AlertDialog.Builder popupBuilder = new AlertDialog.Builder(activity);
                                                                            String purchaseFailMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_purchase_fail"));
                                                                            String purchaseButtonText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_confirm"));

                                                                            popupBuilder.setMessage(purchaseFailMessage);
                                                                            popupBuilder.setPositiveButton(purchaseButtonText, null);
                                                                            popupBuilder.create().show();
                                                                        } catch (Resources.NotFoundException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            reportResult("DEEPLINK", -5211202, "productCode is null or empty");
                                                            return;
                                                        }

                                                        // The csId sent with the purchase is the promotion's
                                                        // "seq", not the segmentInfo csId used by the logs.
                                                        int csId = promotion != null ? promotion.optInt("seq", 0) : 0;
                                                        String trackingId = (trackingIdList != null && trackingIdList.size() > currentIndex) ?
                                                                trackingIdList.get(currentIndex) : "";

                                                        uri = PromotionDeepLinkManager.getPurchaseUri(trackingId, productCode, csId);
                                                        PromotionDeepLinkManager.startDeepLink(uri);

                                                        dialog.sendClickLog(5, productCode);
                                                    } else if (path.equals("/skulist")) {
                                                        String skuList = PromotionDataManager.getSkuList(context);
                                                        Log.d(TAG, "skuList: " + skuList);

                                                        if (!TextUtils.isEmpty(skuList)) {
                                                            String setSkuListToLocalStorage =
                                                                    "javascript:(function(){window.sessionStorage.setItem('SkuList','" + skuList + "');})()";
                                                            linkWebView.loadUrl(setSkuListToLocalStorage);
                                                        }

                                                        String callBack = uri.getQueryParameter("callback");
                                                        if (TextUtils.isEmpty(callBack) || !Utils.isCallbackName(callBack)) {
                                                            return;
                                                        }
                                                        final String javascriptCallBack = "javascript:" + callBack + "()";
                                                        linkWebView.loadUrl(javascriptCallBack);
                                                    } else if (path.equals("/reward")) {
                                                        if (uiViewListener != null) {
                                                            uiViewListener.onRewarded();
                                                        }
                                                        String callBack = uri.getQueryParameter("callback");
                                                        if (TextUtils.isEmpty(callBack) || !Utils.isCallbackName(callBack)) {
                                                            return;
                                                        }
                                                        final String javascriptCallBack = "javascript:" + callBack + "()";
                                                        linkWebView.loadUrl(javascriptCallBack);
                                                    } else if (path.equals("/paste")) {
                                                        final String callbackString = uri.getQueryParameter("callback");
                                                        final String clipData = Utils.getClipData(activity);
                                                        Log.v(TAG, "/paste clipData read");
                                                        if (TextUtils.isEmpty(callbackString) || !Utils.isCallbackName(callbackString)) {
                                                            reportResult("DEEPLINK", -5211204, "callbackString is null or empty");
                                                            return;
                                                        } else if (TextUtils.isEmpty(clipData)) {
                                                            Log.w(TAG, "clipData is null or empty");
                                                            reportResult("DEEPLINK", -5211203, "clipData is null or empty");
                                                            return;
                                                        }
                                                        // 클립보드 내용은 JS 문자열 리터럴로 이스케이프해서 전달한다.
                                                        final String javascriptCallBack = "javascript:" + callbackString + "(" + JSONObject.quote(clipData) + ")";
                                                        linkWebView.loadUrl(javascriptCallBack);
                                                    } else {
                                                        Log.w(TAG, "undefined path.");
                                                    }
                                                } else {
                                                    Log.w(TAG, "path is null or empty");
                                                }
                                            } else if (host.equalsIgnoreCase("app.event.manager")) {
                                                dialog.sendClickLog(4, "");
                                                dialog.sendWebViewCloseLog(3);
                                                PromotionDeepLinkManager.startDeepLink(uri);
                                                // This branch closes through the shared Promotion
                                                // instance, not through this dialog's close(), so no
                                                // do-not-show choice is saved here.
                                                Promotion.getInstance().close();
                                                Promotion.getInstance().setIsCalledPromotion(false);
                                            } else {
                                                // Other hosts get close and callback parameters
                                                // appended before the deep link starts; "promotion"
                                                // is used as the callback when none is set.
                                                uri = PromotionDeepLinkManager.appendClose(link);

                                                String callback = Promotion.getInstance().getCallback();

                                                callback = TextUtils.isEmpty(callback) ? "promotion" : callback;
                                                uri = PromotionDeepLinkManager.appendCallback(uri.toString(), callback);
                                                PromotionDeepLinkManager.startDeepLink(uri);

                                                dialog.sendClickLog(4, "");
                                            }
                                        } else {
                                            Log.w(TAG, "host is null or empty");
                                        }
                                    } else if (scheme.equalsIgnoreCase("intent")) {
                                        Intent intent = null;
                                        try {
                                            // Clearing the component and selector leaves the
                                            // action, data and categories to choose the activity,
                                            // and the BROWSABLE category restricts matches to
                                            // activities that declare it.
                                            intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            intent.setComponent(null);
                                            intent.setSelector(null);
                                            activity.startActivity(intent);
                                        } catch (URISyntaxException e) {
                                            e.printStackTrace();
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();

                                            // When no app handles the intent, browser_fallback_url
                                            // is loaded in the link WebView if present; otherwise
                                            // the store page for the intent's package is opened.
                                            if (intent != null) {
                                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                                if (!TextUtils.isEmpty(fallbackUrl)) {
                                                    linkWebView.loadUrl(fallbackUrl);
                                                } else {
                                                    String pname = intent.getPackage();
                                                    if (!TextUtils.isEmpty(pname)) {
                                                        try {
                                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname)));
                                                        } catch (ActivityNotFoundException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (scheme.equalsIgnoreCase("kakaotalk")) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            activity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            // When no app handles this scheme, a store listing for
                                            // a fixed package is opened instead.
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
                                        }
                                    } else if (scheme.equalsIgnoreCase("market")) {
                                        int adKey = getAdKey();

                                        // A non-zero adKey adds referral data to the store link
                                        // through ReferralReceiver.makeReferralUrl.
                                        String marketUrl = (adKey != 0) ? ReferralReceiver.makeReferralUrl(link, adKey) : link;
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                                            activity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (link.startsWith("promotion")) {
                                        // url이 promotion:// 으로 시작하는 경우
                                        if (host.equals("click") && path.equals("/deeplink")) {
                                            String param = uri.getQueryParameter("url");
                                            if (!TextUtils.isEmpty(param)) {
                                                uri = Uri.parse(param);
                                                PromotionDeepLinkManager.startDeepLink(uri);
                                            } else {
                                                Log.e(TAG, "click event: deeplink url is null");
                                            }
                                        }

                                    } else if (link.startsWith("commonwebshop")) {
                                        host.equals("click");
                                    } else if (link.toLowerCase().contains("http://[run]".toLowerCase())) {
                                        Log.d(TAG, "RUN WINDOW");
                                        dialog.sendClickLog(3, "");
                                        // The remainder is the game code passed to the
                                        // run-or-install dialog. The Runnable given to it logs
                                        // close status 4 and calls close().
                                        String runlink = link.substring(12);
                                        DialogUtility.showRunorInstallGame(activity, gameUrl, runlink, getAdKey(), new Runnable() {
                                            @Override
                                            public void run() {
                                                sendWebViewCloseLog(4);
                                                close();
                                            }
                                        });
                                    } else if (link.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                                        Log.d(TAG, "NEW WINDOW");
                                        dialog.sendClickLog(2, "");
                                        String blanklink = link.substring(18);
                                        // The remainder may lack the colon after its protocol;
                                        // checkValidProtocol restores it before referral data is
                                        // added and an outside app is asked to open it.
                                        blanklink = checkValidProtocol(blanklink);
                                        try {
                                            int adKey = getAdKey();
                                            if (adKey != 0) {
                                                blanklink = ReferralReceiver.makeReferralUrl(blanklink, adKey);
                                            }
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(blanklink));
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (link.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
                                        Log.d(TAG, "USERID WINDOW");
                                        dialog.sendClickLog(1, "");
                                        setLinkWebViewUI();

                                        String userIdLink = link.substring(19);
                                        userIdLink = checkValidProtocol(userIdLink);

                                        // userId is joined with "&" when the link already has a
                                        // query string, and with "?" otherwise.
                                        if (userIdLink.contains("?")) {
                                            userIdLink += "&userId=" + playerID;
                                        } else {
                                            userIdLink += "?userId=" + playerID;
                                        }

                                        linkWebView.loadUrl(userIdLink);
                                    } else if (link.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
                                        Log.d(TAG, "CURRENT WINDOW");
                                        dialog.sendClickLog(1, "");
                                        setLinkWebViewUI();

                                        String selfLink = link.substring(17);
                                        selfLink = checkValidProtocol(selfLink);
                                        linkWebView.loadUrl(selfLink);
                                    } else {
                                        // A plain link opens in the link WebView; links containing
                                        // "#" are ignored.
                                        if (!TextUtils.isEmpty(link) && !link.contains("#")) {
                                            Log.d(TAG, "DEFAULT WINDOW");
                                            dialog.sendClickLog(1, "");
                                            setLinkWebViewUI();
                                            linkWebView.loadUrl(link);
                                        }
                                    }
                                }
                            });
                        }
                        ((ViewGroup) view).addView(imageview);
                        // Each image's scaled height is compared separately against the main view
                        // height, so one tall image is enough to show the hint.
                        checkDownUiVisible(realHeight);

                        // The open log is sent once per promotion, together with the first image.
                        if (i == 0) {
                            dialog.sendWebViewOpenLog();
                        }
                    }
                } else {
                    Log.w(TAG, "CLOSE WEBVIEW, CAUSE : currentPromotion is null");
                    close();
                }
            }
        });
    }

    /**
     * Switches an image promotion over to the link WebView. It hides the image scroll view,
     * enables the error view, controller bar and progress bar, and marks history for clearing once
     * the first link page finishes.
     */
    private void setLinkWebViewUI() {
        isErrorViewEnable = true;
        imageViewScrollView.setVisibility(View.GONE);
        linkWebViewFrame.setVisibility(View.VISIBLE);
        isShowLinkWebView = true;
        isClearLinkViewHistory = true;
        setControllerBar(true);
        setProgressBar(View.VISIBLE);
    }

    /**
     * Shows the scroll hint when the content is taller than the main view by more than a set
     * percentage. The percentage comes from the session's "scrollablePercent" value, defaulting to
     * 35. With a main view 1000 tall and 35%, the threshold is 1000*135/100 = 1350, so content
     * 1920 tall shows the hint and content 1300 tall does not. A value that does not parse keeps
     * 35.
     */
    private void checkDownUiVisible(int contentViewHeight) {
        if (mainView == null) {
            Log.e(TAG, "mainView is null");
            return;
        }

        int mainViewHeight = mainView.getHeight();
        Log.i(TAG, "contentViewHeight : " + contentViewHeight + "\nmainViewHeight : " + mainViewHeight);

        String scrollablePercent = SessionImpl.getInstance().getUrl("scrollablePercent");
        int percent = DEFAULT_DOWN_UI_PERCENT;

        if (!TextUtils.isEmpty(scrollablePercent)) {
            try {
                percent = Integer.parseInt(scrollablePercent);
                Log.v(TAG, "scrollablePercent from GMC2 : " + percent);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        int tempPercent = percent + 100;

        int adjustMainViewSize = mainViewHeight * tempPercent / 100;
        Log.i(TAG, "adjustMainViewSize : " + adjustMainViewSize);

        if (contentViewHeight > adjustMainViewSize) {
            setDownUiVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the HTML references no images or when every referenced file name exists in
     * app storage. It returns false on the first missing file, which makes the caller close the
     * promotion.
     */
    private boolean checkImageViewData(String data) {
        List<String> imageURLs = new ArrayList<String>();
        List<String> linkURLs = new ArrayList<String>();
        String ptn = "(?<=<img src=\")[^\"]*";

        Pattern pattern = Pattern.compile(ptn);
        Matcher matcher = pattern.matcher(data);

        while (matcher.find()) {
            imageURLs.add(matcher.group());
        }

        ptn = "(?<=<a href=\")[^\"]*";

        pattern = Pattern.compile(ptn);
        matcher = pattern.matcher(data);

        while (matcher.find()) {
            linkURLs.add(matcher.group());
        }

        if (imageURLs.size() == 0) {
            return true;
        }

        for (int i = 0; i < imageURLs.size(); i++) {
            String imageURL = imageURLs.get(i);
            String[] urlsplit = imageURL.split("/");
            String filename = urlsplit[urlsplit.length - 1];
            boolean isExist = Utils.isExistFile(activity, filename);
            if (!isExist) return false;
        }
        return true;
    }

    /**
     * Picks the sampling factor into bitmapSamplingValue and returns whether the image fits within
     * 90% of the maximum heap, in whole MB at 4 bytes per pixel. For example, with a maximum of
     * 256 MB the limit is 230. A 1080x1920 image at size 1 needs 7 MB; if 225 MB is in use, 232 is
     * not below 230. Halving each side then needs 1 MB, giving 226, so it returns true with
     * sampling 2. With a size above 1 there is no second try: sampling resets to 1 and the result
     * is false.
     */
    private boolean checkHeapSize(int bitmapWidth, int bitmapHeight, int bitmapSize) {
        if (bitmapSize == 0) {
            bitmapSize = 1;
        }

        long usedHeap = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long maxHeap = (long) ((Runtime.getRuntime().maxMemory() / (1024 * 1024)) * 0.9f);
        long imageHeap = (((bitmapWidth / bitmapSize) * (bitmapHeight / bitmapSize)) * 4) / (1024 * 1024);

        Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + imageHeap + " / Current Heap Size : " + usedHeap + " / Max Heap Size : " + maxHeap);

        if ((imageHeap + usedHeap) >= maxHeap) {
            if (1 == bitmapSize) {
                imageHeap = (((bitmapWidth / 2) * (bitmapHeight / 2)) * 4) / (1024 * 1024);

                if ((imageHeap + usedHeap) >= maxHeap) {
                    bitmapSamplingValue = 1;
                    return false;
                }
                bitmapSamplingValue = 2;
                return true;
            } else {
                bitmapSamplingValue = 1;
                return false;
            }
        }

        bitmapSamplingValue = bitmapSize;
        return true;
    }

    /**
     * Last path segment of fileUrl; ".../x/page.html" gives "page.html", and an empty or missing
     * fileUrl gives "".
     */
    private String getFileNameFromUrl(JSONObject promotion) {

        String temp[] = promotion.optString("fileUrl", "").split("/");
        return temp[temp.length - 1];
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it, and false to
     * let the WebView navigate. On a cross-promotion (priority 0), every call sends the
     * attribution app click before any other check.
     */
    public boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading " + url);
        JSONObject currentPromotion = getCurrentPromotion();
        if (isCrossPromotionView(currentPromotion)) {
            sendAppClick();
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);

        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // For the deep-link scheme, every outcome returns true, including a missing host, a
        // missing path and an unknown path.
        if (scheme.equalsIgnoreCase(PromotionDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                // The /skulist, /reward and /paste cases leave the switch with url rewritten to a
                // javascript: call, which the loadUrl after the switch runs in the same WebView.
                // The other cases return on their own.
                switch (path) {
                case "/show": {
                    String param = uri.getQueryParameter("url");

                    Log.d(TAG, "/show url:" + param);

                    if (TextUtils.isEmpty(param)) {
                        Log.d(TAG, "/show url is null or empty");

                        reportResult("DEEPLINK", -5211201, "url is null or empey");
                        return true;
                    }

                    // Logs click status 2 before any referral data is added to the target URL.
                    sendClickLog(2, "");

                    int adKey = getAdKey();

                    if (adKey != 0) {
                        param = ReferralReceiver.makeReferralUrl(param, adKey);
                    }
                    uri = Uri.parse(param);

                    PromotionDeepLinkManager.startDeepLink(uri);
                    return true;
                }
                case "/run": {
                    String gameCode = uri.getQueryParameter("gamecode");

                    Log.d(TAG, "/run gameCode:" + gameCode);

                    if (TextUtils.isEmpty(gameCode)) {
                        Log.d(TAG, "/run gameCode is null or empty");

                        reportResult("DEEPLINK", -5211200, "gameCode is null or empty");
                        return true;
                    }
                    sendClickLog(3, "");
                    String gameUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                    DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, getAdKey(), new Runnable() {
                        @Override
                        public void run() {
                            sendWebViewCloseLog(4);
                            close();
                        }
                    });
                    return true;
                }
                case "/purchase": {
                    String productCode = uri.getQueryParameter("productCode");
                    purchaseCallback = uri.getQueryParameter("callback");

                    if (TextUtils.isEmpty(productCode)) {
                        Log.d(TAG, "/purchase productCode is null or empty");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (resourceContext != null) {
                                    try {
                                        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(activity);
                                        String purchaseFailMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_purchase_fail"));
                                        String purchaseButtonText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_confirm"));

                                        popupBuilder.setMessage(purchaseFailMessage);
                                        popupBuilder.setPositiveButton(purchaseButtonText, null);
                                        popupBuilder.create().show();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        reportResult("DEEPLINK", -5211202, "productCode is null or empty");
                        return true;
                    }

                    // The csId sent with the purchase is the promotion's "seq", not the
                    // segmentInfo csId used by the logs.
                    int csId = currentPromotion != null ? currentPromotion.optInt("seq", 0) : 0;
                    String trackingId = (trackingIdList != null && trackingIdList.size() > currentIndex) ?
                            trackingIdList.get(currentIndex) : "";
                    uri = PromotionDeepLinkManager.getPurchaseUri(trackingId, productCode, csId);
                    PromotionDeepLinkManager.startDeepLink(uri);

                    sendClickLog(5, productCode);
                    return true;
                }
                case "/skulist": {
                    // When the SKU list is non-empty it is written into the page's sessionStorage
                    // under "SkuList", before any callback runs.
                    String skuList = PromotionDataManager.getSkuList(context);
                    Log.d(TAG, "skuList: " + skuList);

                    if (!TextUtils.isEmpty(skuList)) {
                        String setSkuListToLocalStorage =
                                "javascript:(function(){window.sessionStorage.setItem('SkuList','" + skuList + "');})()";
                        view.loadUrl(setSkuListToLocalStorage);
                    }

                    String callBack = uri.getQueryParameter("callback");
                    if (TextUtils.isEmpty(callBack) || !Utils.isCallbackName(callBack)) {
                        return true;
                    }
                    url = "javascript:" + callBack + "()";
                    break;
                }
                case "/reward": {
                    if (uiViewListener != null) {
                        uiViewListener.onRewarded();
                    }
                    String callBack = uri.getQueryParameter("callback");
                    if (TextUtils.isEmpty(callBack) || !Utils.isCallbackName(callBack)) {
                        return true;
                    }
                    url = "javascript:" + callBack + "()";
                    break;
                }
                case "/paste": {
                    String callbackString = uri.getQueryParameter("callback");
                    String clipData = Utils.getClipData(activity);
                    Log.v(TAG, "/paste clipData read");
                    if (TextUtils.isEmpty(callbackString) || !Utils.isCallbackName(callbackString)) {
                        Log.w(TAG, "callback is null or empty");
                        reportResult("DEEPLINK", -5211204, "callbackString is null or empty");
                        return true;
                    } else if (TextUtils.isEmpty(clipData)) {
                        Log.w(TAG, "clipData is null or empty");
                        reportResult("DEEPLINK", -5211203, "clipData is null or empty");
                        return true;
                    }
                    // 클립보드 내용은 JS 문자열 리터럴로 이스케이프해서 전달한다.
                    url = "javascript:" + callbackString + "(" + JSONObject.quote(clipData) + ")";
                    break;
                }
                default:
                    Log.w(TAG, "undefined path.");
                    return true;
                }

                view.loadUrl(url);
                return true;
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                PromotionDeepLinkManager.startDeepLink(uri);
                Promotion.getInstance().setIsCalledPromotion(false);
                sendClickLog(4, "");
                sendWebViewCloseLog(3);
                closeAll();
            } else {
                uri = PromotionDeepLinkManager.appendClose(url);

                String callback = Promotion.getInstance().getCallback();

                callback = TextUtils.isEmpty(callback) ? "promotion" : callback;
                uri = PromotionDeepLinkManager.appendCallback(uri.toString(), callback);
                PromotionDeepLinkManager.startDeepLink(uri);

                sendClickLog(4, "");
            }
            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    } else {
                        String pname = intent.getPackage();
                        if (!TextUtils.isEmpty(pname)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname)));
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }
            return true;
        } else if (scheme.equalsIgnoreCase("kakaotalk")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
            }
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            int adKey = getAdKey();

            String marketUrl = (adKey != 0) ? ReferralReceiver.makeReferralUrl(url, adKey) : url;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("promotion")) {
            if (host.equals("click") && path.equals("/deeplink")) {
                String param = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(param)) {
                    uri = Uri.parse(param);
                    PromotionDeepLinkManager.startDeepLink(uri);
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }
            return true;
        } else if (url.startsWith("commonwebshop")) {
            return true;
        } else if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
            if (uiViewListener != null) {
                uiViewListener.onRewarded();
            }
            final int index = url.indexOf("action=");
            if (index > -1) {
                String reloadUrl = url.substring(7 + index);
                Log.v(TAG, "reload url : " + reloadUrl);
                view.loadUrl(reloadUrl);
            }
            return true;
        } else if (url.contains("couponInput") || url.contains("couponinput")) {
            String clipData = Utils.getClipData(activity);
            Log.v("clipData", clipData);
            if (!TextUtils.isEmpty(clipData)) {
                url = "javascript:" + "inputApply(" + JSONObject.quote(clipData) + ")";
                view.loadUrl(url);
            } else {
                Log.w(TAG, "clipData is null or empty");
            }
            return true;
        } else if (currentPromotion != null && !currentPromotion.optString("fileUrl", "").equalsIgnoreCase(url)) {
            Log.d(TAG, "DEFAULT WINDOW");
            sendClickLog(1, "");
        }
        return false;
    }

    /**
     * Builds one view per promotion. A page promotion gets a new WebView, with text zoom fixed at
     * 100, inside webViewLayout, and cookies are set for its domain. An image promotion reuses
     * imageViewLayout. Every promotion also gets a None load state and a tracking id. The method
     * then shows the first view, leaving WebViews hidden until their turn; the actual loading
     * starts in loadWebViews.
     */
    private void initPromotionViews() {
        viewList = new ArrayList<View>();

        if (promotionList != null) {
            // The loop walks backwards and inserts at the front, so the lists still end in
            // promotionList order. Meanwhile the first promotion's WebView becomes the last child
            // of the frame, which is drawn on top.
            for (int i = promotionList.size() - 1; i >= 0; i--) {
                JSONObject popupData = promotionList.get(i);
                if (!popupData.optString("webViewTypeCd").equals("0")) {
                    WebView webView = new WebView(activity);
                    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setSupportMultipleWindows(false);
                    webSettings.setTextZoom(100);
                    String commonWebViewVersion = PromotionDataManager.getCommonWebViewVersion(activity.getApplicationContext());

                    String ua = webSettings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion + " Promotion/2.0.1.4007.3";
                    Log.i(TAG, "UserAgent: " + ua);
                    webSettings.setUserAgentString(ua);
                    webSettings.setDomStorageEnabled(true);
                    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                    webView.setWebViewClient(webViewClient);
                    webView.setWebChromeClient(webChromeClient);

                    webViewLayout.addView(webView);
                    viewList.add(0, webView);
                    viewLoadErrorList.add(0, ViewState.None);
                    String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
                    trackingIdList.add(0, trackingId);
                    String url = popupData.optString("fileUrl");
                    SessionImpl session = SessionImpl.getInstance();
                    Map<String, String> zalvovanSDeviceInfo = session.getZalvovanSDeviceInfo();
                    String gameToken = session.getGameToken();
                    // Device info plus the session's game token are set as cookies for the page's
                    // domain before loadWebViews requests the page.
                    zalvovanSDeviceInfo.put("NMGameToken", gameToken);

                    Context context = ActivityManager.getInstance().getApplicationContext();

                    String domain = getDomain(url);
                    Log.v(TAG, "set cookie " + domain);
                    CookieHelper.setCookies(context, domain, zalvovanSDeviceInfo);
                    webView.setVisibility(View.GONE);
                } else {
                    viewList.add(0, imageViewLayout);
                    viewLoadErrorList.add(0, ViewState.None);
                    String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
                    trackingIdList.add(0, trackingId);
                }
            }
        }

        // The first promotion is shown directly here rather than through showCurrentView, so its
        // open log is sent at once for a WebView, or with the first image for an image promotion.
        View view = getCurrentView();
        if (view == null) {
            return;
        }
        if (view instanceof WebView) {
            isErrorViewEnable = true;
            view.setVisibility(View.VISIBLE);
            if (webViewLayout != null) {
                if (webViewLayout.getVisibility() != View.VISIBLE) {
                    webViewLayout.setVisibility(View.VISIBLE);
                }
            }
            if (imageViewScrollView != null) {
                if (imageViewScrollView.getVisibility() != View.GONE) {
                    imageViewScrollView.setVisibility(View.GONE);
                }
            }

            setControllerBar(true);
            setBackForward((WebView) view);
            setFloatingBack((WebView) view);
            setRefresh();

            sendWebViewOpenLog();
        } else {
            isErrorViewEnable = false;
            JSONObject tempPromotion = getCurrentPromotion();
            String data = PromotionDataManager.getFileData(activity, getFileNameFromUrl(tempPromotion));
            setImageViewData(data, imageViewLayout);
            if (webViewLayout != null) {
                if (webViewLayout.getVisibility() != View.GONE) {
                    webViewLayout.setVisibility(View.GONE);
                }
            }
            if (imageViewScrollView != null) {
                if (imageViewScrollView.getVisibility() != View.VISIBLE) {
                    imageViewScrollView.setVisibility(View.VISIBLE);
                }
            }
            if (!isShowLinkWebView) {
                setTitleZalvovanText();
                setControllerBar(false);
            }
        }

        if (progressBar != null) {
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (mainView != null) {
            if (mainView.getVisibility() != View.VISIBLE) {
                mainView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts every WebView from the current one onward at the same time, so later promotions are
     * ready when close advances to them. Image entries and empty fileUrls are skipped.
     */
    private void loadWebViews() {
        for (int i = currentIndex; i < viewList.size(); i++) {
            JSONObject popupData = promotionList.get(i);
            View view = viewList.get(i);
            if (popupData != null && view != null && view instanceof WebView) {
                String url = popupData.optString("fileUrl");
                if (!TextUtils.isEmpty(url)) {
                    WebView webView = (WebView) view;
                    webView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Brings the view at currentIndex forward. A WebView whose URL appears in
     * errorPromotionUrlList shows the error view; otherwise it is shown, moved back into
     * webViewLayout if it sits elsewhere, and titled from its page. An image promotion is rebuilt
     * through setImageLayout.
     */
    private void showCurrentView() {
        View view = getCurrentView();
        if (view == null) {
            return;
        }
        if (view instanceof WebView) {
            isErrorViewEnable = true;
            if (imageViewScrollView != null) {
                if (imageViewScrollView.getVisibility() != View.GONE) {
                    imageViewScrollView.setVisibility(View.GONE);
                }
            }
            String url = ((WebView) view).getUrl();
            boolean isError = false;

            if (errorPromotionUrlList != null) {
                for (String errorUrl : errorPromotionUrlList) {
                    Log.v(TAG, "errorUrl : " + errorUrl);
                    Log.v(TAG, "url : " + url);
                    if (!TextUtils.isEmpty(url) && url.equals(errorUrl)) {
                        isError = true;
                        break;
                    }
                }
            }
            Log.v(TAG, "isError : " + isError);
            if (isError) {
                if (mainView != null) {
                    if (mainView.getVisibility() != View.GONE) {
                        mainView.setVisibility(View.GONE);
                    }
                }
                if (webViewLayout != null) {
                    if (webViewLayout.getVisibility() != View.GONE) {
                        webViewLayout.setVisibility(View.GONE);
                    }
                }
                if (errorView != null) {
                    if (errorView.getVisibility() != View.VISIBLE) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (mainView != null) {
                    if (mainView.getVisibility() != View.VISIBLE) {
                        mainView.setVisibility(View.VISIBLE);
                    }
                }
                if (webViewLayout != null) {
                    if (webViewLayout.getVisibility() != View.VISIBLE) {
                        webViewLayout.setVisibility(View.VISIBLE);
                    }
                }
                if (errorView != null) {
                    if (errorView.getVisibility() != View.GONE) {
                        errorView.setVisibility(View.GONE);
                    }
                }
                // A WebView that has a parent other than webViewLayout is moved into it; a WebView
                // with no parent is left unattached.
                if (view.getParent() != null) {
                    if (webViewLayout != null) {
                        if (view.getParent() != webViewLayout) {
                            ((FrameLayout) view.getParent()).removeView(view);
                            webViewLayout.addView(view);
                        }
                    }
                }
            }

            view.setVisibility(View.VISIBLE);

            // 로딩이 완료된 상태(ViewState.LoadSuccess)에서만 down UI를 보여준다.
            if (viewLoadErrorList != null) {
                ViewState viewState = viewLoadErrorList.get(currentIndex);
                if (ViewState.LoadSuccess == viewState) {
                    setDownUiVisibility(View.VISIBLE);
                }
            }
            if (titleTextView != null) {
                String title = ((WebView) view).getTitle();
                // An unusable page title is blanked: empty, containing "://" (a URL shown as
                // title) or longer than 50 characters, so a 51-character title displays as "".
                if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > 50) {
                    title = "";
                }

                titleTextView.setText(title);
            }
            setControllerBar(true);
            setBackForward((WebView) view);
            setFloatingBack((WebView) view);
            setRefresh();
            sendWebViewOpenLog();
        } else {
            isErrorViewEnable = false;
            if (imageViewScrollView != null) {
                if (imageViewScrollView.getVisibility() != View.VISIBLE) {
                    imageViewScrollView.setVisibility(View.VISIBLE);
                }
            }
            if (webViewLayout != null) {
                if (webViewLayout.getVisibility() != View.GONE) {
                    webViewLayout.setVisibility(View.GONE);
                }
            }
            if (errorView != null) {
                if (errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }

            setImageLayout();
            if (!isShowLinkWebView) {
                setTitleZalvovanText();
                setControllerBar(false);
            }
        }
    }

    /**
     * After a rotation the caller must invoke this. It re-inflates the layout, with each init step
     * carrying state over, frees the old bitmaps and rebuilds the current view.
     */
    public void onConfigurationChanged() {
        initViews();

        clearImageViewData();
        showCurrentView();
    }

    /**
     * Resumes only the WebView on screen: the current promotion WebView, or the link WebView
     * opened from an image promotion.
     */
    public void onResume() {
        View currentView = getCurrentView();
        if (currentView == null) return;

        if (currentView instanceof WebView) {
            Log.d(TAG, "webview onResume");
            ((WebView) currentView).onResume();
        } else {
            if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                Log.d(TAG, "linkWebView onResume");
                linkWebView.onResume();
            }
        }
    }

    /**
     * Pauses the same single WebView that onResume resumes.
     */
    public void onPause() {
        View currentView = getCurrentView();
        if (currentView == null) return;

        if (currentView instanceof WebView) {
            Log.d(TAG, "webview onPause");
            ((WebView) currentView).onPause();
        } else {
            if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                Log.d(TAG, "linkWebView onPause");
                linkWebView.onPause();
            }
        }
    }

    /**
     * Calls purchaseCallback(resultCode, productCode, resultMessage), each value wrapped in single
     * quotes, in the current WebView or in the visible link WebView. It does nothing until a
     * /purchase link has set a callback name that Utils.isCallbackName accepts.
     */
    public void sendPurchaseResult(String resultCode, String productCode, String resultMessage) {
        if (TextUtils.isEmpty(purchaseCallback) || !Utils.isCallbackName(purchaseCallback)) {
            Log.d(TAG, "purchaseCallback is null, empty or not a function name.");
            return;
        }
        View currentView = getCurrentView();
        if (currentView == null) return;

        if (currentView instanceof WebView) {
            Log.d(TAG, "webview sendPurchaseResult");
            ((WebView) currentView).loadUrl("javascript:" + purchaseCallback + "('" + resultCode + "', '" + productCode + "', '" + resultMessage + "')");
        } else {
            if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
                Log.d(TAG, "linkWebView sendPurchaseResult");
                linkWebView.loadUrl("javascript:" + purchaseCallback + "('" + resultCode + "', '" + productCode + "', '" + resultMessage + "')");
            }
        }
    }

    /**
     * Orders by ascending "priority", with a missing value counting as 0, so priorities 3, 0, 1
     * are shown as 0, 1, 3.
     */
    private class PromotionPriorityCompare
            implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            int lProperty = lhs.optInt("priority", 0);
            int rProperty = rhs.optInt("priority", 0);
            return lProperty > rProperty ? 1 : (lProperty < rProperty ? -1 : 0);
        }
    }

    /**
     * The link WebView answers from linkViewState. Other views answer from their entry in
     * viewLoadErrorList, and a view not in viewList is never in error.
     */
    private boolean isViewError(View view) {
        if (view != null && view == linkWebView) {
            return ViewState.LoadFail == linkViewState;
        }
        int index = getIndex(view);
        if (index >= 0) {
            try {
                if (ViewState.LoadFail == viewLoadErrorList.get(index)) {
                    return true;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Identity search where the first match wins. Image promotions share one layout object, but
     * the client callbacks only pass WebViews.
     */
    private int getIndex(View view) {
        if (view == null) {
            return -1;
        }
        if (viewList == null) {
            return -1;
        }
        for (int position = 0; position < viewList.size(); position++) {
            if (viewList.get(position) == view) {
                Log.v(TAG, "view index : " + position + "view : " + view);
                return position;
            }
        }
        return -1;
    }

    /**
     * Falls back to None when currentIndex has no entry, for example when no promotion views were
     * created.
     */
    private ViewState getCurrentViewState() {
        try {
            return viewLoadErrorList.get(currentIndex);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return ViewState.None;
    }

    /**
     * The link WebView keeps its own state. A view not found in viewList is ignored, so a WebView
     * that is not part of this dialog changes nothing.
     */
    private void setCurrentViewState(View view, ViewState viewState) {
        if (view != null && view == linkWebView) {
            linkViewState = viewState;
            return;
        }
        int index = getIndex(view);
        if (index >= 0) {
            try {
                viewLoadErrorList.set(index, viewState);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    private String checkValidProtocol(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        Matcher matcher = protocolPattern.matcher(url);
        String protocol = null;
        if (matcher.find()) {
            protocol = matcher.group();
        }
        if (TextUtils.isEmpty(protocol)) {
            return url;
        }
        if (protocol.equals("http") && !url.startsWith("http:")) {
            return url.replaceFirst("http", "http:");
        }
        if (protocol.equals("https") && !url.startsWith("https:")) {
            return url.replaceFirst("https", "https:");
        }
        return url;
    }

    /**
     * Compiled in the constructor; used only by checkValidProtocol.
     */
    private Pattern protocolPattern;

    /**
     * A promotion counts as a cross-promotion only when its "priority" is exactly 0; a missing
     * priority reads as -1 and does not count.
     */
    private boolean isCrossPromotionView(JSONObject objPromotion) {
        if (objPromotion == null) {
            return false;
        }
        int csId = objPromotion.optInt("priority", -1);
        if (csId == 0) {
            return true;
        }
        return false;
    }

    /**
     * 서버에 Attribution open 로깅
     * @param promotion 서버로부터 받은 프로모션 JSONObject
     */
    private void sendAttributionOpenLog(JSONObject promotion) {
        // The promotion argument only gates the call. The adKey and target game code are read from
        // the current promotion, and both must be present for the impression to be sent.
        Log.v(TAG, "sendAttributionOpenLog. currentUrl : " + promotion);

        if (promotion == null) {
            return;
        }

        if (activity == null) {
            Log.e(TAG, "sendAttributionOpenLog. but activity is null.");
            return;
        }

        int adKey = getAdKey();
        if (adKey == 0) {
            Log.v(TAG, "sendAttributionOpenLog. but adKey is 0. means current webView is not CrossPromotionView.");
            return;
        }

        String targetGameCode = getTargetGameCode();
        if (TextUtils.isEmpty(targetGameCode)) {
            Log.v(TAG, "sendAttributionOpenLog. but targetGameCode is empty. means current webView is not CrossPromotionView.");
            return;
        }

        PromotionLog.impression(activity.getApplicationContext(), adKey, targetGameCode, playerID);

        Log.v(TAG, "sendAttributionOpenLog sent.");
    }

    /**
     * Open popup view - 서버에 팝업이 열린 메시지를 전송한다.
     */
    private void sendWebViewOpenLog() {
        // Log fields: isToday is 1 for todayEnableFlag "Y" and 2 otherwise, the position is
        // currentIndex + 1 (1-based), and csId, hId and the serving id default to -1 without
        // segmentInfo. sendWebViewCloseLog and sendClickLog compute the same fields.
        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            return;
        }
        int seq = currentPromotion.optInt("seq", 0);
        int type = currentPromotion.optInt("webViewTypeCd", -1);
        String today = currentPromotion.optString("todayEnableFlag", "N");
        int isToday = 2;
        if (!TextUtils.isEmpty(today) && today.equals("Y")) {
            isToday = 1;
        }

        String trackingId = "";
        if (trackingIdList != null && trackingIdList.size() > currentIndex) {
            trackingId = trackingIdList.get(currentIndex);
        }

        int csId = -1;
        long hId = -1;
        long segmentServing = -1;
        JSONObject segmentInfo = currentPromotion.optJSONObject("segmentInfo");
        if (segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            segmentServing = segmentInfo.optLong("sId", -1);
        }

        PromotionLog.showPopupView();
        PromotionLog.showPopupView(webViewLocation, seq, csId, hId, segmentServing, isToday, currentIndex + 1, type, trackingId);
    }

    /**
     * Close popup view - 서버로 팝업 View가 닫혔음을 보고한다.
     * @param endStatus 어떤 액션으로 창이 닫혔는지 설명하는 코드
     */
    public void sendWebViewCloseLog(int endStatus) {
        // Public so outside code can log a close with its own end status. Statuses used here: 1
        // for the close button or back, 2 for the do-not-show choice, 3 for app.event.manager and
        // 4 for the run dialog's Runnable.
        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            return;
        }
        int seq = currentPromotion.optInt("seq", 0);
        int type = currentPromotion.optInt("webViewTypeCd", -1);
        String today = currentPromotion.optString("todayEnableFlag", "N");
        int isToday = 2;
        if (!TextUtils.isEmpty(today) && today.equals("Y")) {
            isToday = 1;
        }

        String trackingId = "";
        if (trackingIdList != null && trackingIdList.size() > currentIndex) {
            trackingId = trackingIdList.get(currentIndex);
        }

        int csId = -1;
        long hId = -1;
        long segmentServing = -1;
        JSONObject segmentInfo = currentPromotion.optJSONObject("segmentInfo");
        if (segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            segmentServing = segmentInfo.optLong("sId", -1);
        }

        PromotionLog.closePopupView(webViewLocation, seq, csId, hId, segmentServing, isToday, currentIndex + 1, type, endStatus, trackingId);
    }

    /**
     * 클릭에 대한 것을 서버에 전송한다.
     * @param platformForwardStatus 무슨 클릭인지를 나타내는 코드
     */
    private void sendClickLog(int platformForwardStatus, String urlContext) {
        // Statuses used here: 1 for opening a link, 2 for /show or a [blankLink], 3 for run, 4 for
        // other deep-link hosts, 5 for purchase (with the product code as context) and 6 for an
        // error-view retry.
        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            return;
        }
        int seq = currentPromotion.optInt("seq", 0);
        int type = currentPromotion.optInt("webViewTypeCd", -1);
        String today = currentPromotion.optString("todayEnableFlag", "N");
        int isToday = 2;
        if (!TextUtils.isEmpty(today) && today.equals("Y")) {
            isToday = 1;
        }

        String trackingId = "";
        if (trackingIdList != null && trackingIdList.size() > currentIndex) {
            trackingId = trackingIdList.get(currentIndex);
        }

        int csId = -1;
        long hId = -1;
        long segmentServing = -1;
        JSONObject segmentInfo = currentPromotion.optJSONObject("segmentInfo");
        if (segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            segmentServing = segmentInfo.optLong("sId", -1);
        }

        PromotionLog.clickPopupView(
                webViewLocation,
                seq,
                csId,
                hId,
                segmentServing,
                isToday,
                currentIndex + 1,
                type,
                platformForwardStatus,
                urlContext,
                trackingId);
    }

    /**
     * Forwards a non-zero error code to a crash-reporting class, looked up and invoked by
     * reflection. Any failure, including the class being absent, is ignored, so reporting never
     * interrupts the caller.
     */
    private void reportResult(String methodName, int errorCode, String errorMessage) {
        if (TextUtils.isEmpty(methodName)) {
            return;
        }
        if (errorCode != 0) {
            try {
                Class<?> crashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
                if (crashReporter != null) {
                    Method method =
                            crashReporter.getDeclaredMethod("reportPlatformLog",
                                    String.class, String.class, int.class, String.class);
                    method.invoke(null, methodName, "PROMOTION_DOMAIN", errorCode, errorMessage);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Attribution appClick 로깅 전송
     */
    private void sendAppClick() {
        // Waits for the advertising id lookup, then builds attribution data from the current
        // promotion's adKey and target game code, the device id, the advertising id and the
        // session player id. It posts this to the session's attributionUrl; the response is only
        // logged.
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String result) {
                SessionImpl session = SessionImpl.getInstance();
                PromotionNetwork.AttributionData attributionData = new PromotionNetwork.AttributionData();
                attributionData.adKey = getAdKey();
                attributionData.deviceKey = Utils.getAndroidID(context);
                attributionData.gameCode = getTargetGameCode();
                attributionData.platformAdId = Utils.getAdvertisingId(context, null);
                attributionData.channelUserId = session.getPlayerID();

                HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result task, String response) {
                        Log.d(TAG, "appClick onReceived result : " + task + ", response : " + response);
                    }
                };

                PromotionNetwork.appClick(session.getUrl("attributionUrl"), attributionData, httpAsyncTaskListener);
            }
        });
    }

}
