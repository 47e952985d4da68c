/*
 * Keeps a static list of registrations and, on posting, schedules each matching observer's
 * no-argument method on the main thread.
 */
package com.altero.pugpig.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts named notifications to the observers registered for them; observers are held weakly
 */
public class NotificationCenter {
	private static final List<Object[]> observers = new ArrayList<>(); // {weak observer, selector, name, object}

	/**
	 * Registers the observer's method {@code selector} for notifications of that name, from that
	 * object only when it is not null
	 */
	public static synchronized void addObserver(Object observer, String selector, String name, Object object) {
		observers.add(new Object[] {new WeakReference<>(observer), selector, name, object});
	}

	/**
	 * Calls the method of each observer of that name on the main thread
	 */
	public static synchronized void postNotification(String name, Object object) {
		// Walks backwards so that removing a collected observer does not skip the next entry.
		for (int i = observers.size() - 1; i >= 0; i--) {
			Object[] entry = observers.get(i);
			Object observer = ((WeakReference<?>) entry[0]).get();
			if (observer == null) {
				observers.remove(i);
			} else if (name.equals(entry[2]) && (entry[3] == null || entry[3] == object)) {
				// The null argument means the method must take no parameters; a zero delay still
				// posts, so the call runs after the current main-thread work.
				Dispatch.performSelectorAfterDelay(observer, (String) entry[1], null, 0);
			}
		}
	}
}
