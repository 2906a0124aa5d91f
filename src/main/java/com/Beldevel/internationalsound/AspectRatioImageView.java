/*
 * Measures an ImageView so that its box follows the drawable's intrinsic aspect ratio. Attributes
 * read once in the constructor choose the mode: height follows width, width follows height, or
 * both scale to fit. They can also name an ancestor view whose size, times a fraction, further
 * caps the space. onMeasure takes the content limits from the measure specs minus padding, may
 * shrink them from that ancestor, and then passes exact specs to ImageView.onMeasure. With no
 * drawable, no mode flag, or a non-positive intrinsic size, it passes the incoming specs on
 * unchanged.
 */
package com.Beldevel.internationalsound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that keeps its aspect ratio when scaled.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x01 of aspectMode; when set together with useHeightForWidth, the image is scaled to fit
	 * inside both limits.
	 */
	private final boolean useWidthForHeight;
	private final boolean useHeightForWidth;
	/**
	 * Id of the ancestor that onMeasure searches for; View.NO_ID turns the search off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height used as caps; when both are 1 the ancestor
	 * search is skipped entirely.
	 */
	private final double widthFraction;
	private final double heightFraction;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Every value is copied into a final field here, so the TypedArray is not needed later and
		// is recycled below.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Mode flags: 1 = derive height from width, 2 = derive width from height.
		this.useWidthForHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01;
		// An aspectMode of 3 sets both flags.
		this.useHeightForWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		this.widthFraction = a.getFloat(R.styleable.AspectRatioImageView_widthFraction, 1f);
		this.heightFraction = a.getFloat(R.styleable.AspectRatioImageView_heightFraction, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Content-box limits. They can be 0 or negative, for example with an UNSPECIFIED spec of
		// size 0 or with padding wider than the spec.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		if (this.parentViewId != View.NO_ID && !(widthFraction == 1D  && heightFraction == 1D)) {
			View v = (View)getParent();
			while (v != null) {
				if (v.getId() == parentViewId) {
					// Retrieve the target dimensions of the parent.
					final ViewGroup.LayoutParams params = v.getLayoutParams();
					if (null != params) {
						// A positive layout width is a fixed size, but MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead; that is 0 before the ancestor is first measured.
						double parentWidth = params.width > 0 ? params.width : v.getMeasuredWidth();
						parentWidth = (parentWidth * widthFraction) - horizontalPadding;
						
						double parentHeight;
						if (params.height > 0)
							parentHeight = (params.height * heightFraction) - verticalPadding;
						else
							parentHeight = - verticalPadding + (v.getMeasuredHeight() * heightFraction);
							
						// The actual area only decreases when a valid width and/or height is available.
						if (parentWidth > 0D && maxWidth > parentWidth) maxWidth = parentWidth;
						if (parentHeight > 0D && maxHeight > parentHeight) maxHeight = parentHeight;
					}
					// The climb stops at the first ancestor with the matching id, even when it has
					// no layout params.
					break;
				} else {
					final ViewParent o = v.getParent();
					// The climb ends at the view root, whose parent is not a View.
					if (o instanceof View) v = (View)o;
					else v = null;
				}
			}
		}
    	
		final Drawable drawable = getDrawable();
		if (drawable == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			if (useWidthForHeight && useHeightForWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// Indefinable source dimensions:
				if (drawableWidth <= 0D || drawableHeight <= 0D) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				// Example: limits of 400x300 and a 200x100 drawable give scales of 2.0 and 3.0.
				// The smaller one, 2.0, yields 400x200, which fills the width without passing the
				// height.
				final double scaleWidth = Math.abs(maxWidth / drawableWidth);
				final double scaleHeight = Math.abs(maxHeight / drawableHeight);
				final double scale = Math.min(scaleWidth, scaleHeight);
				
				drawableWidth *= scale;
				drawableHeight *= scale;
				
				// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
				// back because measure specs include it.
				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)(drawableWidth + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(drawableHeight + 0.5D) + verticalPadding, MeasureSpec.EXACTLY)
				);
			} else if(useWidthForHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth();
	
				// Indefinable source dimension:
				if (drawableWidth <= 0D) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
	
				// Compute the height of the view, relative to its desired width:
				final double drawableHeight = maxWidth * drawable.getIntrinsicHeight() / drawableWidth;
				
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(drawableHeight + 0.5D) + verticalPadding, MeasureSpec.EXACTLY));
			} else if (useHeightForWidth) {
				final double drawableHeight = drawable.getIntrinsicHeight();
	
				// Indefinable source dimension:
				if (drawableHeight <= 0D) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
	
				// Compute the width of the view, relative to its desired height:
				final double drawableWidth = maxHeight * drawable.getIntrinsicWidth() / drawableHeight;
				
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

}
