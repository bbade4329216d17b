/*
 * Linear layout whose first draw copies a hardware canvas's maximum bitmap width and height into
 * the static TextureLimits fields. Both constructors clear the will-not-draw flag so onDraw runs
 * at all.
 */
package com.ralrevo.dma;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Records the maximum bitmap size of a hardware-accelerated canvas, then stops drawing.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Canvas.isHardwareAccelerated exists only from API 14, and an unaccelerated canvas is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
        {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is switched off after the first pass even when nothing was recorded.
        setWillNotDraw(true);
    }
}
