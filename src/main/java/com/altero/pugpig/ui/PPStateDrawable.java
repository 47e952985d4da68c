/*
 * Loads a drawable resource, tints it with one colour and wraps it with a zero inset.
 */
package com.altero.pugpig.ui;

import android.graphics.drawable.InsetDrawable;

import com.altero.pugpig.app.Application;

/**
 * A drawable resource in one colour
 */
public class PPStateDrawable extends InsetDrawable {
	public PPStateDrawable(int resId, int color) {
		// mutate gives this drawable its own state, so setTint does not tint other drawables
		// loaded from the same resource.
		super(Application.context().getDrawable(resId).mutate(), 0);
		setTint(color);
	}
}
