/*
 * Keeps one low-importance Android notification per document, keyed by its id, that mirrors the
 * document's state and download progress. The first notify for a document creates the channel and
 * subscribes this manager to the document's state and downloadProgress. Each later change comes
 * back through observeValueForKeyPath, on the main thread, and calls notify again.
 */
package com.altero.pugpig.products;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows an Android notification for each document: its name and what is happening to it
 */
public class DocumentNotificationManager {
	private static final String CHANNEL_ID = "documents";
	/**
	 * Indexed by state 0 to 6, so a state outside that range would throw.
	 */
	private static final String[] STATE_TEXTS = {"Not downloaded", "Update available", "Authorising", "Downloading", "Unpacking", "Downloaded", "Deleting"};
	private static final DocumentNotificationManager shared = new DocumentNotificationManager();
	/**
	 * Weak keys, so the set does not keep documents alive; Document does not override equals, so
	 * membership is by identity.
	 */
	private final Set<Document> observed = Collections.newSetFromMap(new WeakHashMap<Document, Boolean>());

	public static DocumentNotificationManager sharedManager() {
		return shared;
	}

	/**
	 * Posts or updates the document's notification; it follows the document's state and progress
	 * from then on
	 */
	public void notify(Document document) {
		Context context = Application.context();
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		// once per document, not on each progress step that follows
		if (observed.add(document)) {
			manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
					.setName(StringUtils.getLocalizedString("pugpig_notification_channel_documents", "Documents")).build());
			document.addObserver(this, "state", 0, null);
			document.addObserver(this, "downloadProgress", 0, null);
		}
		int state = document.state();
		boolean downloading = state == 3 || state == 4;
		// downloadFailed is true for every cause below zero, so it is asked only after
		// downloadCancelled; with neither, the text of the current state is shown.
		String text = PPDocumentUtils.downloadCancelled(document) ? "Download cancelled"
				: document.downloadFailed() ? "Download failed" : STATE_TEXTS[state];
		Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(downloading ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
				.setContentTitle(document.name())
				.setContentText(text)
				.setProgress(downloading ? 100 : 0, document.downloadProgress(), false)
				.setOngoing(downloading)
				.setOnlyAlertOnce(true)
				.build();
		// Tag is the document id and id is 0, so each document has one notification that every
		// later call replaces.
		manager.notify(document.id(), 0, notification);
	}

	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		notify((Document) object);
	}
}
