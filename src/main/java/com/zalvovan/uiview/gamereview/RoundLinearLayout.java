/*
 * Clips both the layout's own drawing and its children to a rounded rectangle. The radius comes
 * from an unnamespaced "radius" XML attribute ending in "dp" or "px". onSizeChanged rebuilds the
 * path to the view's size, and each draw method clips to that path between a save and a restore.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalvovan.util.Utils;

/**
 * View의 모서리를 둥글게 표시하는 LinearLayout
 */
public class RoundLinearLayout extends LinearLayout {
    /**
     * Stays 0, giving square corners, when the attribute is absent, has another unit or is not a
     * number.
     */
    private float radius;
    private Path path = new Path();
    private RectF rect = new RectF();

    /**
     * 생성자
     *
     * @param context 애플리케이션 or activity context
     */
    public RoundLinearLayout(Context context) {
        super(context);
    }

    /**
     * 생성자
     *
     * @param context 애플리케이션 or activity context
     * @param attrs   attributes
     */
    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs == null)
            return;

        // For example, radius="8dp" is converted to pixels, "8px" is used as it is, and "8sp" is
        // ignored.
        String radiusValue = attrs.getAttributeValue(null, "radius");
        if (radiusValue == null)
            return;

        float radius;
        try {
            if (radiusValue.endsWith("dp"))
                radius = Utils.dpToPixel(Float.parseFloat(radiusValue.replace("dp", "")), context);
            else if (radiusValue.endsWith("px"))
                radius = Float.parseFloat(radiusValue.replace("px", ""));
            else
                return;

            this.radius = radius;
        } catch (NumberFormatException e) { }
    }

    /*
     * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Restoring to the saved count removes the clip, so it does not affect drawing after this
        // view.
        int count = canvas.save();
        canvas.clipPath(this.path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }

    /*
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        canvas.clipPath(this.path);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    /*
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        this.path.reset();
        this.rect.set(0, 0, width, height);
        this.path.addRoundRect(this.rect, this.radius, this.radius, Path.Direction.CW);
        this.path.close();
    }
}
