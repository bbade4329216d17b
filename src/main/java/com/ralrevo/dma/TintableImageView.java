/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList. The list
 * comes from a tint attribute at construction or is set later through setImageTint. The list and
 * the PorterDuff mode are kept in fields, and the color for the current drawable state is picked
 * again when that state changes, so a stateful list can change the tint, for example while
 * pressed.
 */
package com.ralrevo.dma;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * With SRC_IN, the tint color replaces the drawable's color while keeping its alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadTint(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTint(context, attrs, 0);
    }

    private void applyTint() {
        if (tintList != null) {
            // Uses 0 (transparent) when no state in the list matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTint(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs,
                    R.styleable.TintableImageView, defStyle, 0);
            // If resolving the color throws NotFoundException, tintList keeps its previous value
            // and no tint is applied; the array is recycled either way.
            try {
                ColorStateList tint;

                // check resource ID
                int tintId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0) {
                    // A resource reference is resolved through AppCompatResources, which also
                    // loads color-state-list resources on older platforms; otherwise the attribute
                    // is read directly as a color list.
                    tint = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tint = array.getColorStateList(R.styleable.TintableImageView_tint);
                }

                tintList = tint;

                applyTint();
            } catch (Resources.NotFoundException e) {
            } finally {
                array.recycle();
            }
        }
    }

    public final void setImageTint(ColorStateList color, PorterDuff.Mode tintMode) {
        tintList = color;
        this.tintMode = tintMode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // A null list removes any filter, leaving the drawable untinted.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same color in every state, so the filter is left
        // unchanged.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
