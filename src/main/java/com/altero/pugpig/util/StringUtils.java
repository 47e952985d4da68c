/*
 * Finds the app's string resources by name at run time through the application context.
 */
package com.altero.pugpig.util;

import android.content.Context;

import com.altero.pugpig.app.Application;

public class StringUtils {
	/**
	 * @return the string resource with the given name, or the default when there is none
	 */
	public static String getLocalizedString(String name, String defaultValue) {
		Context context = Application.context();
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier returns 0 when the app's package has no string of that name.
		return id != 0 ? context.getString(id) : defaultValue;
	}
}
