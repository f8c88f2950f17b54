package com.zalvovan.uiview.promotion;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first version's store. It keeps everything where the second version keeps it (the
 * "Promotion" preferences, the page and image cache in the files folder), so all of that is
 * inherited; only its "not today" record differs: it names the page under "noticeUrl".
 */
public class PromotionDataManager extends com.zalvovan.uiview.v2.promotion.PromotionDataManager {

    /** Saves {"date":yyyyMMdd,"noticeUrl":fileUrl} as fileUrl → date, as the second version does. */
    public static void saveTransaction(Context context, JSONObject obj) {
        JSONObject record = new JSONObject();
        try {
            record.put("date", obj.optString("date"));
            record.put("promotionUrl", obj.optString("noticeUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        com.zalvovan.uiview.v2.promotion.PromotionDataManager.saveTransaction(context, record);
    }
}
