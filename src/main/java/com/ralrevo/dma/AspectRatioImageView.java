package com.ralrevo.dma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Alternative implementation of method to keep image proportions when resizing.
 * <p/>
 * An image view with a fixed aspect ratio, but where the actual view does not
 * have to match that ratio.
 */
public class AspectRatioImageView extends ImageView {

	/** The width fits the view and the height follows the image's aspect ratio. */
	private final boolean adjustHeight;
	/** The height fits the view and the width follows the image's aspect ratio. */
	private final boolean adjustWidth;
	/** The id of the ancestor view whose size limits the image size. */
	private final int ratioTargetId;
	/** The fraction of the target view's width available to the image. */
	private final double widthRatio;
	/** The fraction of the target view's height available to the image. */
	private final double heightRatio;


	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context , android.util.AttributeSet, int)
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray instanceAttribs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit mask: bit value 1 turns on width adjustment and bit value 2 turns on
		// height adjustment. A value of 3 turns on both, which leads onMeasure to scale the image
		// to fit inside the available space.
		adjustWidth = (instanceAttribs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (instanceAttribs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means there is no target, and onMeasure then skips the ancestor search.
		ratioTargetId = instanceAttribs.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		// Both ratios default to 1.0. When both are 1.0 the ancestor search is skipped even if a
		// target id is set.
		widthRatio = instanceAttribs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = instanceAttribs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Read every attribute before this point, because the TypedArray must not be used once it
		// is recycled.
		instanceAttribs.recycle();
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int horizPadding = getPaddingLeft() + getPaddingRight();
		final int vertPadding = getPaddingTop() + getPaddingBottom();
		// The suggested sizes are the content area inside the padding. They can be negative when
		// the padding is larger than the spec size.
		double suggestedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
		double suggestedHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

		// If a target view from which to size has been specified,
		// then find the size dimension from the ancestor views.
		if (ratioTargetId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				final View ancestor = (View) parent;
				if (ancestor.getId() == ratioTargetId) {
					final ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
					if (layoutParams != null) {
						// Use the target's explicit width if it has one, else its measured width.
						final double baseWidth = layoutParams.width > 0 ?
								layoutParams.width : ancestor.getMeasuredWidth();
						// For example, a target 400 wide with widthRatio 0.5 and 20 of horizontal
						// padding gives 400 * 0.5 - 20 = 180.
						final double constrainedWidth = baseWidth * widthRatio - horizPadding;

						// Set the constraints by the same logic as above, but for height.
						final double constrainedHeight = layoutParams.height > 0 ?
								layoutParams.height * heightRatio - vertPadding :
								ancestor.getMeasuredHeight() * heightRatio - vertPadding;

						// Only set the constrained width or height where there actually is
						// a constraint, and where that constraint is smaller than the view.
						if (constrainedWidth > 0d && suggestedWidth > constrainedWidth) {
							suggestedWidth = constrainedWidth;
						}
						if (constrainedHeight > 0d && suggestedHeight > constrainedHeight) {
							suggestedHeight = constrainedHeight;
						}
					}
					// Only the nearest ancestor with a matching id is used. If it has no layout
					// params, the suggested sizes stay unchanged.
					break;
				} else {
					parent = ancestor.getParent();
				}
			}
		}

		final Drawable drawable = getDrawable();

		// With no drawable there is no aspect ratio, so the default ImageView measuring applies.
		if (drawable == null) {
			// Image not loaded/specified yet.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (adjustWidth && adjustHeight) {
			double drawableWidth = (double) drawable.getIntrinsicWidth();
			double drawableHeight = (double) drawable.getIntrinsicHeight();
			// Both intrinsic sizes are needed here. A drawable without an intrinsic size reports
			// -1.
			if (drawableWidth <= 0d || drawableHeight <= 0d) {
				// Intrinsic drawable size cannot be determined.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// Apply the smaller factor for upscale or downscale of the image.
			final double scale = Math.min(
					Math.abs(suggestedWidth / drawableWidth),
					Math.abs(suggestedHeight / drawableHeight));
			// For example, a 200x100 drawable in a 300x300 space gives scale min(1.5, 3) = 1.5, so
			// the image is 300x150 plus padding. Adding 0.5 before the cast rounds to the nearest
			// pixel.
			int width = (int) ((drawableWidth * scale) + 0.5) + horizPadding;
			int height = (int) ((drawableHeight * scale) + 0.5) + vertPadding;
			// Both specs are EXACTLY, so the parent's original measure modes are not used.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		} else if (adjustWidth) {
			final double drawableHeight = (double) drawable.getIntrinsicHeight();
			final double drawableWidth = (double) drawable.getIntrinsicWidth();
			// Only the width is checked because it is the divisor below.
			if (drawableWidth <= 0d) {
				// Intrinsic drawable size cannot be determined.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// Just fit width and scale height to same aspect ratio.
			final int newHeight =
					(int) (((drawableHeight * suggestedWidth) / drawableWidth) + 0.5) + vertPadding;
			// The width spec passes through unchanged. For example, a 400x300 drawable with a
			// suggested width of 200 gives a height of 150 plus padding.
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

		} else if (adjustHeight) {
			// The intrinsic height is the divisor below, so it must be positive.
			final int drawableHeight = drawable.getIntrinsicHeight();
			if (drawableHeight <= 0) {
				// Intrinsic drawable size cannot be determined.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// Just fit height and scale width to same aspect ratio.
			final int newWidth =
					(int) (((drawable.getIntrinsicWidth() * suggestedHeight) / drawableHeight) + 0.5) +
							horizPadding;
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
					heightMeasureSpec);

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
