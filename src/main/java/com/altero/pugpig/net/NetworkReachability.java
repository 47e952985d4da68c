/*
 * Answers whether an active network is connected, and relays connectivity broadcasts to observers
 * by method name. The first addObserver, and any call after the application context changes,
 * registers the single static receiver. On each broadcast the receiver calls every observer's
 * selector through Dispatch.performSelector.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Whether the network can be reached, and who is told when connectivity changes
 */
public class NetworkReachability {
	/**
	 * Weak keys, so an observer that is no longer referenced anywhere else drops out by itself;
	 * adding the same observer again replaces its selector.
	 */
	private static final Map<Object, String> observers = new WeakHashMap<>(); // observer to selector
	private static Context registeredContext;

	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// It iterates over a copy, since the weak map can lose entries or gain them from a
			// callback during the loop.
			for (Map.Entry<Object, String> observer : new ArrayList<>(observers.entrySet())) {
				Dispatch.performSelector(observer.getKey(), observer.getValue());
			}
		}
	};

	public static boolean isNetworkReachable() {
		ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The observer's method {@code selector} is called on the main thread when connectivity changes
	 */
	public static void addObserver(Object observer, String selector) {
		// Registers once per application context, so repeated calls do not stack receivers; it
		// needs Application.onCreate to have run.
		if (registeredContext != Application.context()) {
			registeredContext = Application.context();
			registeredContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		observers.put(observer, selector);
	}
}
