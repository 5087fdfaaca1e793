/*
 * Measures an ImageView so it keeps its drawable's intrinsic aspect ratio, fitting width, height
 * or both according to the styled aspectMode bits. The constructor reads every setting once into
 * final fields. onMeasure takes the spec sizes minus padding, may cap them at a fraction of a
 * chosen ancestor's size, and then hands exact specs built from the drawable's proportions to
 * ImageView.onMeasure.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Id of the ancestor whose size caps the measurement; -1, the default when the attribute is
	 * absent, turns the cap off.
	 */
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0 of aspectMode selects width matching and bit 1 height matching, so a
		// value of 3 turns on both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1, and the ancestor cap is only looked up when at least one of
		// them differs from 1.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double ratedWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double ratedHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Limit the available size to a fraction of the ancestor with the configured id
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();

			// Walks up from the direct parent to the first ancestor with the matching id; if none
			// matches, no cap is applied.
			while(parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();

					if (lp != null) {
						double parentWidth = 0, parentHeight = 0;

						// Only a positive layout width counts as fixed; MATCH_PARENT and
						// WRAP_CONTENT fall back to the ancestor's last measured width. Example:
						// lp.width 400, widthRatio 0.5 and padding 20 give a cap of 180.
						if (lp.width > 0) {
							parentWidth = (lp.width * widthRatio) - paddingWidth;
						} else {
							parentWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						}

						if (lp.height > 0) {
							parentHeight = (lp.height * heightRatio) - paddingHeight;
						} else {
							parentHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
						}

						// The cap only shrinks the available size, and a cap that is zero or
						// negative is ignored.
						if (parentWidth > 0.0 && ratedWidth > parentWidth) {
							ratedWidth = parentWidth;
						}
						if (parentHeight > 0.0 && ratedHeight > parentHeight) {
							ratedHeight = parentHeight;
						}
					}
					break;
				}
				// The walk ends when getParent returns something that is not a View.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();
				
				// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
				// intrinsic size, so such drawables keep the incoming specs.
				if (dw > 0.0 && dh > 0.0) {
					double sx = ratedWidth / dw;
					double sy = ratedHeight / dh;
					// The smaller scale fits the drawable inside both limits. Example: an
					// available 300x300 and a drawable of 200x100 give sx 1.5, sy 3 and scale 1.5,
					// so the result is 300x150 plus padding, with 0.5 added before each int cast
					// to round.
					double scale = Math.min(Math.abs(sx), Math.abs(sy));
					double newWidth = dw * scale;
					double newHeight = dh * scale;
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(paddingWidth + (int) (newWidth + 0.5), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(paddingHeight + (int) (newHeight + 0.5), View.MeasureSpec.EXACTLY));									
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double dw = drawable.getIntrinsicWidth();
				
				if (dw > 0.0) {
					// The width spec passes through unchanged and only the height is forced.
					// Example: an available width of 300 and a drawable of 200x100 give a height
					// of 150.
					double newHeight = ratedWidth * drawable.getIntrinsicHeight() / dw;
					super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(paddingHeight + (int) (newHeight + 0.5), View.MeasureSpec.EXACTLY));					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double dh = drawable.getIntrinsicHeight();
				
				if (dh > 0.0) {
					double newWidth = ratedHeight * drawable.getIntrinsicWidth() / dh;
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(paddingWidth + (int) (newWidth + 0.5), View.MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
