package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.plugin.IUIView;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * @~english
 * - Keeps IUIView handlers by UIView ID range and shows them.
 *
 * @~korean
 * - UIView ID 범위별 IUIView를 관리하고 보여주는 클래스.
 *
 * @~
 */
public class UIViewManager{
    private static final String TAG = UIViewManager.class.getName();

    /**
     * Keyed by each range's lower bound. A lookup takes the greatest lower bound not above the ID
     * and then checks its upper bound.
     */
    private NavigableMap<Integer, UIViewRange> uiViewMap = new TreeMap<Integer, UIViewRange>();

    private class UIViewRange {
        public int upper; // 범위 최대값
        public IUIView iUIView;
    }

    private UIViewManager() {
    }

    private static class UIViewManagerHolder {
        static final UIViewManager instance = new UIViewManager();
    }

    /**
     * @~korean
     * - 클래스 인스턴스를 반환한다.
     *
     *  @return the UIViewManager singleton instance
     */
    public static UIViewManager getInstance() {
        return UIViewManagerHolder.instance;
    }

    /**
     * Both bounds are inclusive. Adding a second range with the same lower bound replaces the
     * earlier handler. Ranges are expected not to overlap, because only the nearest lower bound is
     * consulted.
     */
    void addUIView(int lower, int upper, IUIView iUIView) {
        UIViewRange uiViewRange = new UIViewRange();
        uiViewRange.upper = upper;
        uiViewRange.iUIView = iUIView;

        uiViewMap.put(lower, uiViewRange);
    }

    private IUIView findUIView(int uiViewID) {
        // With ranges [100,199] and [300,399], ID 250 finds lower bound 100 but exceeds 199, so no
        // handler is returned.
        Map.Entry<Integer, UIViewRange> uiViewRangeEntry = uiViewMap.floorEntry(uiViewID);
        if (uiViewRangeEntry == null) {
            return null;
        }

        UIViewRange range = uiViewRangeEntry.getValue();

        if (uiViewID <= range.upper) {
            return range.iUIView;
        } else {
            return null;
        }
    }

    /**
     * @~korean
     * - UI를 보여준다.
     *
     * @param uiViewID
     * - UIView ID
     * @param listener
     * - 이벤트 리스너
     */
    public void show(int uiViewID, UIView.UIViewListener listener) {
        IUIView iUIView = findUIView(uiViewID);

        if (iUIView == null) {
            // An unsupported ID with a null listener is ignored without logging.
            if (listener != null) {
                Log.e(TAG, "Not Supported UIView: " + uiViewID);
                listener.onFailed();
            }
        } else {
            iUIView.show(uiViewID, listener);
        }
    }
}
