/*
 * A modal dialog asks for a birth date and reports whether the user is at least adultAge years
 * old. Tapping the date text opens a date picker capped at today, and the chosen date fills
 * selectedAge and selectedDate. selectAfter then restyles the line, button and text to show that
 * choice. The button ignores taps until a date is picked, then passes the adult result to the
 * listener and dismisses. onConfigurationChanged rebuilds the views from the stored selection.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChildrenPrivacyProtectionAge extends Dialog {
    public interface Listener
    {
        void onClosed(boolean adult);
    };

    private static final String TAG = ChildrenPrivacyProtectionAge.class.getCanonicalName();

    private Activity activity = null;
    private Listener listener = null;
    private int adultAge = 0;

    /**
     * -1 marks that no date has been picked yet, and the button click returns early while it holds
     * this value.
     */
    private int selectedAge = -1;
    private Date selectedDate = null;

    public ChildrenPrivacyProtectionAge(Activity activity, int adultAge, Listener listener) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);
        this.activity = activity;
        this.adultAge = adultAge;
        this.listener = listener;
    }

    /**
     * Takes a zero-based month, as DatePicker supplies it. Packing month*100+day orders dates
     * correctly because a day never exceeds 31. For example, today March 10 gives 2*100+10=210 and
     * a birthday on April 5 gives 3*100+5=305, so 305>210 and one year is taken off.
     */
    private int getAge(int y, int M, int d) {
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        int age = nowYear - y;
        // birthday not reached yet this year
        if (M * 100 + d > nowMonth * 100 + nowDay)
            age--;
        return age;
    }

    private void initViews() {
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_age"));

        // This color is the unselected styling; selectAfter replaces it on the same line and
        // button once a date exists.
        int statusColor = Color.parseColor("#d7d6d6");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(statusColor);
        Button dateButton = (Button)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"));
        dateButton.setBackgroundColor(statusColor);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedAge == -1)
                    return;

                // Reaching the age exactly counts as adult, so selectedAge 18 with adultAge 18
                // gives true.
                boolean adult = selectedAge >= adultAge;
                Log.v(TAG, String.format(Locale.US, "selectedAge(%d) adultAge(%d), adult(%b)", selectedAge, adultAge, adult));

                // The listener is called before dismiss() because dismiss() sets it to null.
                listener.onClosed(adult);

                dismiss();
            }
        });
        TextView dateText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"));
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One snapshot of now serves as both the picker's starting date and its maximum,
                // so no future birth date can be chosen.
                final Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        selectedAge = getAge(year, month, dayOfMonth);
                        Log.v(TAG, "selectedAge : " + selectedAge);

                        Calendar newDate = Calendar.getInstance();
                        // set() changes only the date fields, and the time of day stays from
                        // getInstance. Only the date is shown later.
                        newDate.set(year, month, dayOfMonth);

                        selectedDate = newDate.getTime();
                        Log.v(TAG, "selectedDate : " + selectedDate);

                        selectAfter();
                    }
                }, year, month, day);

                DatePicker datePicker = dialog.getDatePicker();
                datePicker.setMaxDate(calendar.getTimeInMillis());
                dialog.show();
            }
        });
    }

    /**
     * Returns early without a selection, so a call from onConfigurationChanged keeps the initial
     * styling.
     */
    private void selectAfter() {
        if (selectedDate == null)
            return;

        int statusColor = Color.parseColor("#fd5338");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(statusColor);
        TextView dateText = ((TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text")));
        dateText.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate));
        ((Button)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"))).setBackgroundColor(statusColor);
        ((TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text_small"))).setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // Drops the references to the activity and listener, so later clicks would find no
        // listener.
        activity = null;
        listener = null;
        adultAge = 0;
        selectedAge = 0;
        super.dismiss();
    }

    /**
     * The owner must call this after a configuration change. initViews re-inflates the layout and
     * reattaches the click handlers, and selectAfter reapplies the selection kept in the fields.
     */
    public void onConfigurationChanged() {
        initViews();
        selectAfter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, which happens inside initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The window gets a transparent background and goes fullscreen without the
            // layout-in-screen flag. With pan mode it slides instead of resizing when a keyboard
            // appears.
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        initViews();
    }
}
