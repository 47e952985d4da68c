/*
 * Provides resource lookup through the application context, formatting, and parsing of
 * semicolon-separated property strings.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

public class PPStringUtils {
	public static String get(int resId) {
		return Application.context().getString(resId);
	}

	/**
	 * @return the format with the arguments put in its placeholders ({@code %1$s}, {@code %s}, ...)
	 */
	public static String userFormat(String format, Object... args) {
		// Uses the default locale; too few arguments for the placeholders throw.
		return String.format(format, args);
	}

	/**
	 * Parses an attribute string such as {@code zoomable;columns=2}; a bare key gets an empty value
	 */
	public static Dictionary dictionaryFromPugpigPropertyString(String properties) {
		if (properties == null) {
			return null;
		}
		Dictionary dictionary = new Dictionary();
		// Empty pieces and pieces with an empty key are skipped; for a duplicate key the later
		// value wins.
		for (String property : properties.split(";")) {
			int equals = property.indexOf('=');
			String key = (equals < 0 ? property : property.substring(0, equals)).trim();
			if (!key.isEmpty()) {
				// Only the first = splits, so a=b=c gives key a and value b=c.
				dictionary.put(key, equals < 0 ? "" : property.substring(equals + 1).trim());
			}
		}
		return dictionary;
	}
}
