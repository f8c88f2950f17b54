/*
 * Builds the error variant of the shared game-review layout in onCreate. It hides the ask row,
 * fills the title, description and button label from string resources found by name, and makes the
 * confirm button visible with a handler that dismisses.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * Shown when the store or review page comes back with an error: the nm_gamereview_view layout
 * with the ask row hidden, texts from the strings nm_gamereview_error_*, and one confirm button
 * that dismisses. GameReview makes it not cancelable, so the button is the only way out.
 */
public class ErrorReviewDialog extends ZalvovanDialog {
    private static final String TAG = ErrorReviewDialog.class.getName();

    /**
     * Only its application context is used, for looking up resources by name.
     */
    private Activity activity;

    public ErrorReviewDialog(final Activity parent) {
        super(parent, 0);
        this.activity = parent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = activity.getApplicationContext();
        setContentView(Utils.getLayoutId(context, "nm_gamereview_view"));

        // Hiding the ask row leaves the confirm button as the sole control. A layout without the
        // row is tolerated.
        View askRow = findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        if (askRow != null) {
            askRow.setVisibility(View.GONE);
        }
        setText("nm_gamereview_title", "nm_gamereview_error_title");
        setText("nm_gamereview_description", "nm_gamereview_error_message");

        Button confirmButton = (Button) findViewById(Utils.getViewId(context, "nm_gamereview_confirm"));
        // If the confirm button is missing, the title and description are still set, but nothing
        // is wired to dismiss.
        if (confirmButton == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        confirmButton.setText(context.getString(Utils.getStringId(context, "nm_gamereview_error_confirm")));
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Looks the text up as a string resource by name, so the shown words come from the app's
     * string resources rather than from the server.
     */
    private void setText(String idName, String stringName) {
        final Context context = activity.getApplicationContext();
        TextView textView = (TextView) findViewById(Utils.getViewId(context, idName));
        if (textView == null) {
            Log.w(TAG, idName + " is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        textView.setText(context.getString(Utils.getStringId(context, stringName)));
    }
}
