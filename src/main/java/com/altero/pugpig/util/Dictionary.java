/*
 * String-keyed HashMap; objectForKey returns null both for a missing key and for a key mapped to
 * null.
 */
package com.altero.pugpig.util;

import java.util.HashMap;

/**
 * A plain map of keys to values
 */
public class Dictionary extends HashMap<String, Object> {
	public Object objectForKey(String key) {
		return get(key);
	}
}
