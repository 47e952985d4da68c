/*
 * Turns each document action into one info log line, under the tag KGAnalytics, made of the event
 * name and the document's name. The instance methods only choose the event name and call track.
 */
package com.altero.pugpig.net.analytics;

import android.util.Log;

import com.altero.pugpig.net.Document;

/**
 * Sends the document events to the analytics sink, the Android log
 */
public class KGAnalyticsManager {
	private static final String TAG = "KGAnalytics";
	private static final KGAnalyticsManager shared = new KGAnalyticsManager();

	public static KGAnalyticsManager sharedInstance() {
		return shared;
	}

	/**
	 * Package-visible so KGAnalyticsHelper can log through it; the document must not be null,
	 * because its name is read.
	 */
	static void track(String event, Document document) {
		Log.i(TAG, event + ": " + document.name());
	}

	public void trackArchive(Document document) {
		track("Archive", document);
	}

	public void trackBuyAction(Document document) {
		track("Buy", document);
	}

	public void trackDownloadAction(Document document) {
		track("Download", document);
	}

	public void trackDownloadCancelled(Document document) {
		track("DownloadCancelled", document);
	}

	public void trackPreviewAction(Document document) {
		track("Preview", document);
	}

	public void trackUpdateAction(Document document) {
		track("Update", document);
	}
}
