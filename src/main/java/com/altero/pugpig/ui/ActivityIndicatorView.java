/*
 * A RelativeLayout holding a single ProgressBar at its own wrapped size, centred in the layout, to
 * cover an area while work runs.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A spinner in the centre
 */
public class ActivityIndicatorView extends RelativeLayout {
	public ActivityIndicatorView(Context context) {
		super(context);
		LayoutParams centre = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centre.addRule(CENTER_IN_PARENT);
		addView(new ProgressBar(context), centre);
	}
}
