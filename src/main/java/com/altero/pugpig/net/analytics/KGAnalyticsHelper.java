/*
 * Singleton that forwards automatic-download events to KGAnalyticsManager.track, which logs them.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;

public class KGAnalyticsHelper {
	private static final KGAnalyticsHelper shared = new KGAnalyticsHelper();

	public static KGAnalyticsHelper sharedInstance() {
		return shared;
	}

	public void markAutomaticDocumentDownload(Document document) {
		KGAnalyticsManager.track("AutomaticDownload", document);
	}
}
