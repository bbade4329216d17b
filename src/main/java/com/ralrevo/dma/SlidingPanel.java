/*
 * A LinearLayout that reads a duration attribute from XML, loads a fade animation when it is
 * built, and keeps a listener that sets the view to GONE once an animation ends. A nested
 * saved-state class carries one visibility int through a Parcel after the superclass state, and
 * reads it back in the same order.
 */
package com.ralrevo.dma;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean isOpen = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // duration is the only attribute read; the array must be recycled after reading because it
        // is a pooled object.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the layout does not set the attribute, which is the same as the
        // field's default.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        array.recycle();

        // create animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hiding happens only when the animation ends, so the panel stays visible for the whole
     * animation it is attached to; start and repeat do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationStart(Animation animation) {}
    };

    static class SavedState extends BaseSavedState {
        int savedVisibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // This read must come after super(parcel) has consumed the base state, matching the
            // order in writeToParcel; if either side changes order, the parcel is misread.
            savedVisibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedVisibility);
        }

        /**
         * Android uses this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
