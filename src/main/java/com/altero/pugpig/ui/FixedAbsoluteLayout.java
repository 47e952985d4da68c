/*
 * Measures as an AbsoluteLayout, then replaces its own measured size with the exact width and
 * height from its layout params.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * An AbsoluteLayout that keeps the size of its frame, whatever its parent offers
 */
public class FixedAbsoluteLayout extends AbsoluteLayout {
	public FixedAbsoluteLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams frame = getLayoutParams();
		// Only sizes of zero or more count: MATCH_PARENT and WRAP_CONTENT are negative constants,
		// so with either one the measured size stays.
		if (frame != null && frame.width >= 0 && frame.height >= 0) {
			setMeasuredDimension(frame.width, frame.height);
		}
	}
}
