/*
 * Static entry points for the customer support view. The getters expose the CustomerSupport page
 * constants. nmg_cs_setViewConfiguration parses caller JSON into a
 * CustomerSupportViewConfiguration and passes it to CustomerSupport.setViewConfiguration.
 * nmg_cs_getDefaultValue returns a default build as JSON, and nmg_cs_getGmc2Rotation checks the
 * session for a rotation setting.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.CustomerSupportViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGCustomerSupportUnity {
    private static final String TAG = NMGCustomerSupportUnity.class.getSimpleName();
    public static final String VERSION = "1.4.0.4000.2";

    public static int nmg_cs_get_home() {
        return CustomerSupport.HOME;
    }

    public static int nmg_cs_get_guide() {
        return CustomerSupport.GUIDE;
    }

    public static int nmg_cs_get_faq() {
        return CustomerSupport.FAQ;
    }

    public static int nmg_cs_get_inquiry() {
        return CustomerSupport.INQUIRY;
    }

    public static int nmg_cs_get_inquiryHistory() {
        return CustomerSupport.INQUIRY_HISTORY;
    }

    public static void nmg_cs_setViewConfiguration(String configuration) {
        Log.i(TAG, "nmg_cs_setViewConfiguration " +
                " (configuration: " + configuration + ")");

        // A parse failure is printed and leaves object null. That null still goes to
        // setJSONObject, and a configuration is still built and installed.
        JSONObject object = null;
        try {
            object = new JSONObject(configuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomerSupportViewConfiguration.Builder builder = new CustomerSupportViewConfiguration.Builder();
        builder.setJSONObject(object);
        CustomerSupport.setViewConfiguration(builder.build());
    }

    public static String nmg_cs_getDefaultValue() {
        CustomerSupportViewConfiguration.Builder builder = new CustomerSupportViewConfiguration.Builder();

        String configuration = builder.build().toJSONObject().toString();
        Log.i(TAG, "nmg_cs_getDefaultValue " + " (configuration: " + configuration +
                ")");
        return configuration;
    }

    /**
     * Returns true only when the session entry customerSupportRotation reads "true" or "false",
     * ignoring case. It reports that the setting exists, not its value. Null, empty or other text
     * returns false.
     */
    public static boolean nmg_cs_getGmc2Rotation() {
        String customerSupportRotation = SessionImpl.getInstance().getUrl("customerSupportRotation");
        if (TextUtils.isEmpty(customerSupportRotation)) {
            return false;
        }

        if (customerSupportRotation.equalsIgnoreCase("true") ||
                customerSupportRotation.equalsIgnoreCase("false")) {
            return true;
        }

        return false;
    }
}
