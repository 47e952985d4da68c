/*
 * Immutable width and height used as a value: two sizes are equal when both floats compare equal
 * with ==.
 */
package com.altero.pugpig.ui;

public class Size {
	public final float width;
	public final float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Size && ((Size) other).width == width && ((Size) other).height == height;
	}

	@Override
	public int hashCode() {
		// Combines the raw bit patterns of both floats, with the width weighted by 31.
		return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
	}
}
