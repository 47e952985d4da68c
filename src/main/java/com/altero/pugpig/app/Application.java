/*
 * Gives the rest of the code static access to the application: onCreate stores the instance,
 * creates the delegate and registers this object for activity lifecycle callbacks. Those callbacks
 * keep topActivity pointing at the last resumed activity until that activity is destroyed.
 * context(), delegate() and topActivity() read fields that onCreate sets, so they need onCreate to
 * have run first.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.altero.pugpig.products.AppDelegate;

/**
 * The library's application: it gives the application context, its delegate and the activity
 * in front
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {
	private static Application instance;
	private static Activity topActivity;
	private AppDelegate delegate;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		topActivity = null;
		delegate = new AppDelegate();
		registerActivityLifecycleCallbacks(this);
	}

	public static Context context() {
		return instance;
	}

	public static AppDelegate delegate() {
		return instance.delegate;
	}

	/**
	 * @return the resumed activity
	 */
	public static Activity topActivity() {
		return topActivity;
	}

	/**
	 * @return a view of the resumed activity: its context is that activity
	 */
	public static View topViewController() {
		// Each call builds a new View that is not attached to anything and is linked to the
		// activity only through its context; it is null while no activity is on top.
		return topActivity != null ? new View(topActivity) : null;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		topActivity = activity;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the tracked activity clears the field, so destroying an activity that a later
		// resumed one has already replaced leaves the field as it is.
		if (topActivity == activity) {
			topActivity = null;
		}
	}

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override public void onActivityStarted(Activity activity) {}
	@Override public void onActivityPaused(Activity activity) {}
	@Override public void onActivityStopped(Activity activity) {}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
