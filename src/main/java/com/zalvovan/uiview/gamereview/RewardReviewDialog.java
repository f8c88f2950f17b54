/*
 * Builds the reward dialog from a ReviewInformation. onCreate inflates a layout looked up by name,
 * then fills in the background image, title, description and confirm button, in that order. The
 * title, description and button each measure their widest line with the view's paint. When that
 * line is wider than a width dimension from resources, the text size is shrunk in proportion. For
 * an "ar" locale, the title and description are moved to the right edge. Every init step reads the
 * activity field, which dismiss clears.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * GoodReview 리워드 지급을 위해 표시되는 다이어로그
 */
public class RewardReviewDialog extends ZalvovanDialog {
    private static final String TAG = RewardReviewDialog.class.getName();
    
    GameReview.ReviewInformation reviewInfo;
    private Activity activity = null;

    /**
     * 생성자
     *
     * @param parent activity context
     * @param reviewInfo 리워드 보상 다이얼로그에 사용하는 취지, 보상 등의 정보
     */
    public RewardReviewDialog(final Activity parent, final GameReview.ReviewInformation reviewInfo) {
        super(parent, 0);
        // Kept for its application context, which is used for every resource and view id lookup by
        // name; dismiss sets it back to null.
        this.activity = parent;
        this.reviewInfo = reviewInfo;
    }

    /**
     * Confirm 버튼 텍스트 설정
     */
    private void initButtons() {
        final Context context = activity.getApplicationContext();
        // Hides the ask row and shows the single confirm button; if any view is missing, a warning
        // is logged and setup stops, so the later steps are skipped.
        LinearLayout linearLayoutAsk = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        if (linearLayoutAsk == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        linearLayoutAsk.setVisibility(View.GONE);

        Button confirmButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if (confirmButton == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel fires any cancel listener; dismiss then runs this class's override, which
                // drops the activity reference.
                RewardReviewDialog.this.cancel();
                RewardReviewDialog.this.dismiss();
            }
        });

        // A null or empty buttonClose leaves the button with the text and size from the layout.
        if (TextUtils.isEmpty(reviewInfo.buttonClose)){
            Log.d(TAG, "buttonClose is null");
            return;
        }

        // Splits on real newline characters only. The two-character sequence backslash-n is turned
        // into a line break only when the text is set, so such text is measured here as one line.
        String[] textSplit = reviewInfo.buttonClose.split("\\\n");
        TextPaint textPaint = confirmButton.getPaint();

        float maxWidth = 0f;
        // getDimension returns pixels, the same unit as measureText and getTextSize, so the
        // comparison below needs no conversion.
        float paintOnScreenWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width"));

        for (int index = 0; index < textSplit.length; index++) {
            float lineWidth = textPaint.measureText(textSplit[index]);
            if (maxWidth < lineWidth)
                maxWidth = lineWidth;
        }

        float newTextSize;

        if (maxWidth <= paintOnScreenWidth) {
            final int numLines = textSplit.length;
            newTextSize = confirmButton.getTextSize();
        } else {
            newTextSize = (paintOnScreenWidth * confirmButton.getTextSize()) / maxWidth;

            if(textSplit.length == 4) {
                // handle 4-line workaround
                newTextSize = confirmButton.getTextSize() > newTextSize ? newTextSize : confirmButton.getTextSize();
            }
        }

        String newTitle = reviewInfo.buttonClose.replace("\\n", System.getProperty("line.separator")).trim();
        // The size is applied in pixels because getTextSize returned pixels; applying it in sp
        // would scale it a second time.
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        confirmButton.setText(newTitle);
    }

    /**
     * 설명 영역(2~3 Line)의 위치와 텍스트 설정
     */
    private void initDescriptionView() {
        final Context context = activity.getApplicationContext();
        TextView descView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if (descView == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // A null or empty rewardDesc returns before the size, the alignment and the text are
        // applied, so the layout defaults stay.
        if (TextUtils.isEmpty(reviewInfo.rewardDesc)){
            Log.d(TAG, "rewardDesc is null");
            return;
        }

        String[] textSplit = reviewInfo.rewardDesc.split("\\\n");
        TextPaint textPaint = descView.getPaint();

        float newTextSize;
        float maxWidth = 0f;
        // Uses the description's own width dimension, not the one shared with the button, so each
        // view fits its own area.
        float paintOnScreenWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_width"));

        for (int index = 0; index < textSplit.length; index++) {
            float lineWidth = textPaint.measureText(textSplit[index]);
            if (maxWidth < lineWidth)
                maxWidth = lineWidth;
        }

        if (maxWidth <= paintOnScreenWidth) {
            final int numLines = textSplit.length;
            newTextSize = descView.getTextSize();
        } else {
            newTextSize = (paintOnScreenWidth * descView.getTextSize()) / maxWidth;

            if(textSplit.length == 4) {
                // handle 4-line workaround
                newTextSize = descView.getTextSize() > newTextSize ? newTextSize : descView.getTextSize();
            }
        }

        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
    
        // Normalises the locale so that the language is the part before the first separator: for
        // example, "ar_SA" becomes "ar-SA" and gives "ar".
        String locale = reviewInfo.locale;
        if(!TextUtils.isEmpty(locale) ) {
            locale = locale.replace("_", "-");
            String[] arrLocale = locale.split("-");
            String language = arrLocale[0];
            if(!TextUtils.isEmpty(language) ) {
                if(language.equalsIgnoreCase("ar") ) {
                    float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));
                    // The cast assumes the description's parent in the layout is a RelativeLayout.
                    // The left margin is cleared and the right margin is taken from resources, so
                    // the text hugs the right edge.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)descView.getLayoutParams();
                    lp.leftMargin = 0;
                    lp.rightMargin = (int)marginRight;
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    descView.setLayoutParams(lp);
                    descView.setGravity(Gravity.RIGHT);
                }
            }
        }
    
        String newDescription = reviewInfo.rewardDesc.replace("\\n", System.getProperty("line.separator")).trim();
        descView.setText(newDescription);
    }

    /**
     * 이미지 영역 표시
     */
    private void initImageView() {
        // The background is replaced only when a bitmap was supplied; otherwise the drawable from
        // the layout remains.
        ImageView imageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
        if (imageView == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (reviewInfo.bgImgBitmap != null)
            imageView.setImageBitmap(reviewInfo.bgImgBitmap);
    }

    /**
     * Title 영역(2~3 Line)의 위치와 텍스트 설정
     */
    private void initTitleView() {
        final Context context = activity.getApplicationContext();
        TextView textView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if (textView == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // A null or empty rewardTitle leaves the title view exactly as the layout defines it.
        if (TextUtils.isEmpty(reviewInfo.rewardTitle)){
            Log.d(TAG, "rewardTitle is null");
            return;
        }

        String[] splitText = reviewInfo.rewardTitle.split("\\\n");
        TextPaint paint = textView.getPaint();

        float newTextSize;
        float maxWidthOfOneLine = 0f;
        // The title has its own width dimension; the size is computed the same way as for the
        // description and button.
        float textViewWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_width"));

        for (int index = 0; index < splitText.length; index++) {
            float lineWidth = paint.measureText(splitText[index]);
            if (maxWidthOfOneLine < lineWidth)
                maxWidthOfOneLine = lineWidth;
        }

        if (maxWidthOfOneLine <= textViewWidth) {
            final int numLines = splitText.length;
            newTextSize = textView.getTextSize();
        } else {
            newTextSize = (textViewWidth * textView.getTextSize()) / maxWidthOfOneLine;

            if(splitText.length == 3) {
                // handle 3-line workaround
                newTextSize = textView.getTextSize() > newTextSize ? newTextSize : textView.getTextSize();
            }
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);

        String locale = reviewInfo.locale;
        if(!TextUtils.isEmpty(locale) ) {
            locale = locale.replace("_", "-");
            String[] arrLocale = locale.split("-");
            String language = arrLocale[0];
            if(!TextUtils.isEmpty(language) ) {
                // Besides right alignment, the title is also pinned to the parent's bottom, so
                // right-to-left text keeps its bottom anchoring.
                if(language.equalsIgnoreCase("ar") ) {
                    float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
                    lp.leftMargin = 0;
                    lp.rightMargin = (int)marginRight;
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    textView.setLayoutParams(lp);
                    textView.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
                }
            }
        }
    
        // Escaped line breaks become the platform line separator, and trim removes leading and
        // trailing whitespace left around them.
        String newTitle = reviewInfo.rewardTitle.replace("\\n", System.getProperty("line.separator")).trim();
        textView.setText(newTitle);
    }

    /*
     * @see android.app.Dialog#dismiss()
     */
    @Override
    public void dismiss() {
        // Cleared before the base dismiss runs; any init method that runs after this would fail on
        // the null activity.
        activity = null;
        super.dismiss();
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
    }

    /*
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = activity.getApplicationContext();
        // The layout is resolved by resource name at runtime, so renaming nm_gamereview_view or
        // its view ids only produces the warnings logged above.
        int layoutID = Utils.getLayoutId(context, "nm_gamereview_view");
        setContentView(layoutID);

        initImageView();
        initTitleView();
        initDescriptionView();
        initButtons();
    }
}
