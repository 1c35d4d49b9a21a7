/*
 * Sizes an ImageView so that its drawable's intrinsic aspect ratio is kept. Styled attributes read
 * once in the constructor pick which side is derived from the other and can name an ancestor view
 * whose scaled size caps the space available. onMeasure takes the padding off the incoming specs,
 * applies that cap, and then passes EXACTLY specs for the derived size to ImageView.onMeasure.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Modification of standard ImageView that can calculate its own dimensions to maintain the aspect
 * ratio of its drawable.
 */

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set when mode bit 1 is on; when both mode bits are on (value 3), the drawable is fitted
	 * inside both dimensions instead.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * -1 means no ancestor id was given, which turns off the ancestor cap in onMeasure.
	 */
	private final int relativeToId;
	/**
	 * Both ratios default to 1.0, and when both are 1.0 the ancestor cap is skipped even if an id
	 * is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// mode flags: 1 = height from width, 2 = width from height
		heightFromWidth = (array.getInt(0, 0) & 1) == 1;
		widthFromHeight = (array.getInt(0, 0) & 2) == 2;
		relativeToId = array.getResourceId(2, -1);
		widthRatio = array.getFloat(3, 1.0f);
		heightRatio = array.getFloat(1, 1.0f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int wBorder = getPaddingLeft() + getPaddingRight();
		int hBorder = getPaddingTop() + getPaddingBottom();
		// Content size is the spec size minus padding; for example, a spec of 300 with 10 + 10
		// padding gives w = 280.
		double w = MeasureSpec.getSize(widthMeasureSpec) - wBorder;
		double h = MeasureSpec.getSize(heightMeasureSpec) - hBorder;
		if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View otherView = null;
			// Only ancestors are searched, walking up until a match or a parent that is not a
			// View.
			for (View v = getParent() instanceof View ? (View) getParent() : null; v != null;
					v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getId() == relativeToId) {
					otherView = v;
					break;
				}
			}
			if (otherView != null) {
				ViewGroup.LayoutParams lp = otherView.getLayoutParams();
				if (lp != null) {
					// A positive layout width is used as is; MATCH_PARENT and WRAP_CONTENT are
					// negative, so those fall back to the measured width.
					double relativeWidth = lp.width > 0 ? lp.width : otherView.getMeasuredWidth();
					relativeWidth *= widthRatio;
					relativeWidth -= wBorder;
					double relativeHeight;
					if (lp.height > 0)
						relativeHeight = (lp.height * heightRatio) - hBorder;
					else
						relativeHeight = (otherView.getMeasuredHeight() * heightRatio) - hBorder;
					// The cap only shrinks the space: w = 280 against an ancestor 400 wide with
					// ratio 0.5 and 20 padding gives 180, so w becomes 180.
					if (relativeWidth > 0 && w > relativeWidth)
						w = relativeWidth;
					if (relativeHeight > 0 && h > relativeHeight)
						h = relativeHeight;
				}
			}
		}
		// got something to work with?
		Drawable d = getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// A uniform scale fits both sides: a 100x50 drawable in 280x100 gives scale
					// min(2.8, 2) = 2, so 200x100 plus padding, with +0.5 rounding.
					double scale = Math.min(Math.abs(w / dw), Math.abs(h / dh));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((scale * dw) + 0.5) + wBorder,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) ((scale * dh) + 0.5) + hBorder, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size get ordinary ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0.0) {
					// Height follows width: w = 280 and a 100x50 drawable give 140 + hBorder; the
					// width spec passes through unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + w * d.getIntrinsicHeight() / dw)
							+ hBorder, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0.0) {
					// Mirror of the height case: width = h * intrinsic width / intrinsic height,
					// and the height spec passes through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + h * d.getIntrinsicWidth() / dh)
							+ wBorder, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no, but still we must call to super...
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
