/*
 * Positions views inside an AbsoluteLayout by frame, running the measure and layout passes
 * directly instead of waiting for the next layout.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

public class ViewUtils {
	/**
	 * Places the view at the frame in its AbsoluteLayout parent and lays it out at once
	 */
	public static void setViewFrame(View view, Rect frame) {
		// Each value is rounded on its own, so x 0.5 and width 10.5 give left 1 and right 12.
		int x = Math.round(frame.x);
		int y = Math.round(frame.y);
		int width = Math.round(frame.width);
		int height = Math.round(frame.height);
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(x, y, x + width, y + height);
	}

	public static void addSubview(ViewGroup parent, View view, Rect frame) {
		// Added first so that the frame's AbsoluteLayout params replace the default ones addView
		// gives the view.
		parent.addView(view);
		setViewFrame(view, frame);
	}
}
