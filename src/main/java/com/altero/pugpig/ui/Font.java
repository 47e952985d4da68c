/*
 * Pairs a typeface with a size in pixels; PPTheme.fontForKey builds it after converting dp.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;

public class Font {
	public final Typeface typeface;
	/** in pixels */
	public final float size;

	public Font(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}
}
