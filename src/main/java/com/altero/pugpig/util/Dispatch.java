/*
 * Runs work on one lazily started background thread per priority key or on the main looper. It
 * also calls methods by name through reflection, which NotificationCenter uses to deliver its
 * notifications.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Queues for work in the background and on the main thread
 */
public class Dispatch {
	/**
	 * Guarded by the class lock that globalQueue holds.
	 */
	private static final Map<Integer, Handler> globalQueues = new HashMap<>();

	/**
	 * @return the serial background queue of that priority
	 */
	public static synchronized Handler globalQueue(int priority) {
		Handler queue = globalQueues.get(priority);
		// A queue whose thread has died is replaced by a new thread under the same key.
		if (queue == null || !queue.getLooper().getThread().isAlive()) {
			// The priority only keys the map and names the thread; the thread's own scheduling
			// priority is left unchanged.
			HandlerThread thread = new HandlerThread("Dispatch.globalQueue(" + priority + ")");
			thread.start();
			queue = new Handler(thread.getLooper());
			globalQueues.put(priority, queue);
		}
		return queue;
	}

	public static Handler mainQueue() {
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * Calls the named method of the target on the main thread after the delay, with the argument
	 * when it is not null
	 */
	public static void performSelectorAfterDelay(final Object target, final String selector, final Object arg, double seconds) {
		mainQueue().postDelayed(new Runnable() {
			@Override
			public void run() {
				performSelector(target, selector, arg == null ? new Object[0] : new Object[] {arg});
			}
		}, (long) (seconds * 1000));
	}

	/**
	 * Calls the named method of the target (of any access) that takes as many parameters as given
	 */
	public static void performSelector(Object target, String selector, Object... args) {
		// Searches the class and then each superclass; the first method with that name and
		// parameter count runs, whatever its parameter types.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(selector) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					try {
						method.invoke(target, args);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						// Exceptions thrown by the called method come back unchecked, with the
						// original as the cause.
						throw new RuntimeException(e.getCause());
					}
					return;
				}
			}
		}
		throw new IllegalArgumentException(target.getClass().getName() + " has no method " + selector);
	}
}
