/*
 * Reads the theme properties once, on the first currentTheme call, and serves colours and fonts
 * from them. valueForKey tries each pushed namespace as a prefix.key, starting with the last one
 * pushed, before it falls back to the bare key. Pushes and pops scope lookups around a piece of
 * UI, so they must be matched. The static helpers pick a readable foreground colour by luminance
 * contrast ratio and give views a ripple background.
 */
package com.altero.pugpig.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The library's colours and fonts, read from its theme file (res/raw/pptheme.properties). Keys are
 * looked up in the pushed namespaces first, innermost first.
 */
public class PPTheme {
	/**
	 * Built lazily under the class lock; there is one instance, so the namespace stack is shared
	 * and a push affects every lookup until the matching pop.
	 */
	private static PPTheme current;
	private final Properties values = new Properties();
	private final ArrayList<String> namespaces = new ArrayList<>();

	public static synchronized PPTheme currentTheme() {
		if (current == null) {
			current = new PPTheme();
			try (InputStream in = Application.context().getResources().openRawResource(R.raw.pptheme)) {
				current.values.load(in);
			} catch (IOException e) {
				// Rethrown unchecked, so the first caller gets the failure.
				throw new IllegalStateException("Cannot read the theme", e);
			}
		}
		return current;
	}

	public void pushThemeNamespace(String namespace) {
		namespaces.add(namespace);
	}

	public void popThemeNamespace(String namespace) {
		// Removes the last occurrence, so nested pushes of one name unwind one level at a time;
		// popping a name that was never pushed gives index -1, and remove throws
		// IndexOutOfBoundsException.
		namespaces.remove(namespaces.lastIndexOf(namespace));
	}

	private String valueForKey(String key) {
		for (int i = namespaces.size() - 1; i >= 0; i--) {
			// For example, with namespaces [a, b] and key text, it tries b.text, then a.text, then
			// text.
			String value = values.getProperty(namespaces.get(i) + "." + key);
			if (value != null) {
				return value;
			}
		}
		return values.getProperty(key);
	}

	/**
	 * @return the colour, or transparent when the theme has none
	 */
	public int colorForKey(String key) {
		String value = valueForKey(key);
		// Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name and throws
		// IllegalArgumentException for anything else.
		return value != null ? Color.parseColor(value.trim()) : Color.TRANSPARENT;
	}

	/**
	 * @return the font of the key ({@code family[,size in dp]}), of the default size when it gives
	 * none
	 */
	public Font fontForKey(String key, float defaultSize) {
		String value = valueForKey(key);
		// For example, "serif, 18" gives family serif at 18 dp, "serif" gives the default size,
		// and no value gives a null family, which Typeface.create treats as the default family.
		String[] parts = value != null ? value.split(",") : new String[] {null};
		float size = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : defaultSize;
		// The size is in dp up to here and is converted, so Font.size holds pixels.
		return new Font(Typeface.create(parts[0] != null ? parts[0].trim() : null, Typeface.NORMAL), scaleToDisplayDensity(size));
	}

	/**
	 * @return the pixels of that many dp
	 */
	public float scaleToDisplayDensity(float dp) {
		// For example, 18 dp at a density of 2.0 gives 36 px.
		return dp * Application.context().getResources().getDisplayMetrics().density;
	}

	/**
	 * Gives the view that background colour, with a ripple when it is touched
	 */
	public static void setMaterialBackgroundColor(View view, int color) {
		// The ripple is black, or white when black would not reach a contrast of 3 on the colour,
		// at alpha 0x40 out of 0xFF.
		int ripple = ColorUtils.setAlphaComponent(colorForBackgroundColor(Color.BLACK, color), 0x40);
		view.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), new ColorDrawable(color), null));
	}

	/**
	 * @return the colour, or black or white, whichever reads better, when it would not read on the
	 * background
	 */
	public static int colorForBackgroundColor(int color, int backgroundColor) {
		double background = ColorUtils.calculateLuminance(backgroundColor);
		// A pair of luminances 1.0 and 0.0 gives 1.05/0.05 = 21, the highest ratio; 3 is the
		// threshold for keeping the requested colour.
		if (contrast(ColorUtils.calculateLuminance(color), background) >= 3) {
			return color;
		}
		// contrast(0, b) is against black and contrast(1, b) against white, and ties go to black.
		// For example, a background of luminance 0.2 gives 0.25/0.05 = 5 for black and 1.05/0.25 =
		// 4.2 for white, so black is chosen.
		return contrast(0, background) >= contrast(1, background) ? Color.BLACK : Color.WHITE;
	}

	private static double contrast(double luminance, double otherLuminance) {
		// The order of the arguments does not matter, because the lighter luminance always goes on
		// top, so the ratio runs from 1 to 21.
		return (Math.max(luminance, otherLuminance) + 0.05) / (Math.min(luminance, otherLuminance) + 0.05);
	}
}
