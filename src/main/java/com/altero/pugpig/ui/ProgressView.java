/*
 * Draws with the platform's horizontal progress style attribute and no attribute set, so callers
 * only need to set progress values.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar from 0 to 100
 */
public class ProgressView extends ProgressBar {
	public ProgressView(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}
}
