/*
 * Shows the game-review request and records which button the user pressed. The caller must pass
 * the review info, player id and review URL through the setters before the dialog is created,
 * because onCreate, initButtons and setText read reviewInfo without a null check. onCreate lays
 * out the background, title and description, then initButtons shows the ask row and wires its
 * buttons. Each click handler records its outcome in the boolean flags and then dismisses, so the
 * getters mean something only once the dialog is gone. Links are launched from the parent activity
 * for a result, and a link that cannot be opened ends as a close.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * GoodReview 요청 다이얼로그: the same nm_gamereview_view as RewardReviewDialog, with the ask row
 * (market, opinion, later, don't show again) and the close button shown.
 * <p>
 * Market opens reviewInfo.marketUrl and opinion opens the review page, both with
 * {@link GameReview#GAME_REVIEW_REQUEST_CODE}, so the answer comes back through the activity's
 * onActivityResult. "Don't show again" stores status 2 for this player and review version. Every
 * button sets its flag and dismisses; GameReview's dismiss listener reads the flags.
 */
public class AskReviewDialog extends ZalvovanDialog {
    private static final String TAG = AskReviewDialog.class.getName();

    /**
     * Kept as the parent activity so that startActivityForResult hands the store or review result
     * to that activity. Resources are looked up through its application context.
     */
    private Activity activity;
    private final GameReviewViewConfiguration configuration;
    /**
     * Must be set before the dialog is created, since onCreate and the click handlers dereference
     * it directly.
     */
    private GameReview.ReviewInformation reviewInfo;
    private String pinId;
    private String reviewUrl;

    /**
     * Result flags that are read after dismissal. All of them stay false when the dialog is
     * dismissed other than by these buttons.
     */
    private boolean isUserClickLater = false;
    private boolean isUserClickClose = false;
    private boolean isUserClickMarket = false;
    private boolean isSendReview = false;

    public AskReviewDialog(final Activity parent, final GameReviewViewConfiguration configuration) {
        super(parent, 0);
        this.activity = parent;
        this.configuration = configuration;
    }

    public void setReviewInformation(GameReview.ReviewInformation reviewInfo) {
        this.reviewInfo = reviewInfo;
    }

    public void setPinId(String pinId) {
        this.pinId = pinId;
    }

    public void setReviewUrl(String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }

    public boolean getIsUserClickLater() {
        return isUserClickLater;
    }

    public boolean getIsUserClickClose() {
        return isUserClickClose;
    }

    public boolean getIsUserClickMarket() {
        return isUserClickMarket;
    }

    public boolean getIsSendReview() {
        return isSendReview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = activity.getApplicationContext();
        setContentView(Utils.getLayoutId(context, "nm_gamereview_view"));
        // Dims behind the dialog only on request. A null configuration or a missing window leaves
        // the window flags as they are.
        if (configuration != null && configuration.isUseDim() && getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        ImageView imageView = (ImageView) findViewById(Utils.getViewId(context, "nm_gamereview_background"));
        // Without a server bitmap, the layout's own background image stays.
        if (imageView != null && reviewInfo.bgImgBitmap != null) {
            imageView.setImageBitmap(reviewInfo.bgImgBitmap);
        }
        // The width dimen names the box the text must fit. The margin dimen is the right margin
        // used for Arabic; see setText.
        setText("nm_gamereview_title", reviewInfo.title, "nm_gamereview_title_width", "nm_gamereview_title_margin_right");
        setText("nm_gamereview_description", reviewInfo.description, "nm_gamereview_description_width", "nm_gamereview_description_margin_right");
        initButtons();
    }

    private void initButtons() {
        final Context context = activity.getApplicationContext();
        View askRow = findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        // Without the ask row, the method stops before any button gets a listener.
        if (askRow == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        askRow.setVisibility(View.VISIBLE);
        // The shared layout's confirm button serves ErrorReviewDialog, so it is hidden here.
        View confirm = findViewById(Utils.getViewId(context, "nm_gamereview_confirm"));
        if (confirm != null) {
            confirm.setVisibility(View.GONE);
        }

        // Market, later and close are required, so with empty server text they keep the layout's
        // label. Opinion and never are hidden instead.
        initButton("nm_gamereview_market", reviewInfo.buttonMarket, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User clicked : market");
                // Stays false when marketUrl is empty or no app can open it. In that case
                // startForResult sets the close flag, so a device with no store app ends as a
                // close.
                isUserClickMarket = startForResult(reviewInfo.marketUrl);
                dismiss();
            }
        });
        initButton("nm_gamereview_opinion", reviewInfo.buttonOpinion, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User clicked : opinion");
                // As with market, isSendReview is true only when the review page was actually
                // launched.
                isSendReview = startForResult(reviewUrl);
                dismiss();
            }
        });
        initButton("nm_gamereview_later", reviewInfo.buttonLater1, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User clicked : later");
                isUserClickLater = true;
                dismiss();
            }
        });
        initButton("nm_gamereview_never", reviewInfo.buttonLater2, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User clicked : do not show again");
                // Status 2 is stored for this player and review version, and the flow is then
                // treated as a later, so the dismiss listener sees isUserClickLater set to true.
                GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, 2);
                isUserClickLater = true;
                dismiss();
            }
        });
        // Close passes no server text, so it always keeps the layout's label and stays visible.
        initButton("nm_gamereview_close", null, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User clicked : close");
                isUserClickClose = true;
                dismiss();
            }
        });
    }

    /**
     * A button whose server text is empty keeps the layout's text when it is required, and is
     * hidden otherwise.
     */
    private void initButton(String idName, String text, boolean required, View.OnClickListener onClick) {
        Button button = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), idName));
        if (button == null) {
            Log.w(TAG, idName + " is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        // Server text may carry the two characters backslash and n. They become real line breaks
        // before trimming.
        if (!TextUtils.isEmpty(text)) {
            button.setText(text.replace("\\n", System.getProperty("line.separator")).trim());
        } else if (!required) {
            button.setVisibility(View.GONE);
            return;
        }
        // Reached with new text, or by a required button that keeps its layout text. Either way
        // the button is shown and gets its handler.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(onClick);
    }

    /**
     * Opens the store or review page for GAME_REVIEW_REQUEST_CODE. When nothing can open it the
     * flow ends as a close.
     */
    private boolean startForResult(String url) {
        // Returning false with the close flag set lets the caller dismiss as if close had been
        // pressed.
        if (TextUtils.isEmpty(url)) {
            isUserClickClose = true;
            return false;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), GameReview.GAME_REVIEW_REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + url);
            isUserClickClose = true;
            return false;
        }
    }

    /**
     * Sets the text with real line breaks for "\n", shrinking it when its widest line is wider
     * than the dimen widthName; Arabic is right-aligned (the parent is a RelativeLayout).
     */
    private void setText(String idName, String text, String widthName, String marginRightName) {
        final Context context = activity.getApplicationContext();
        TextView textView = (TextView) findViewById(Utils.getViewId(context, idName));
        if (textView == null) {
            Log.w(TAG, idName + " is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        // Empty server text leaves the layout's own text and size untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String newText = text.replace("\\n", System.getProperty("line.separator")).trim();

        // Each line is measured with the view's current paint, so the shrink depends on the widest
        // line, not on the whole string.
        float maxWidth = 0f;
        for (String line : newText.split("\n")) {
            maxWidth = Math.max(maxWidth, textView.getPaint().measureText(line));
        }
        float width = context.getResources().getDimension(Utils.getResourceId(context, "dimen", widthName));
        if (maxWidth > width) {
            // Scales the size so the widest line fits the box. For example, a 400 px line in a 300
            // px box at a 40 px text size gives 300 × 40 / 400 = 30 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * textView.getTextSize() / maxWidth);
        }

        String locale = reviewInfo.locale;
        // Only the language part is compared. "ar_SA" becomes "ar-SA" and then "ar", which
        // matches; "arn" does not, and an empty locale is skipped.
        if (!TextUtils.isEmpty(locale) && locale.replace("_", "-").split("-")[0].equalsIgnoreCase("ar")) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            // The left margin is cleared and the right margin is taken from the dimen, so the text
            // sits against the right edge.
            lp.leftMargin = 0;
            lp.rightMargin = (int) context.getResources().getDimension(Utils.getResourceId(context, "dimen", marginRightName));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.RIGHT);
        }
        textView.setText(newText);
    }
}
