/*
 * Opens documents in a viewer through an ACTION_VIEW intent started from the top activity, and
 * starts the app's own activities for its URLs. While a document is downloading, openDocument
 * observes its state instead and opens it from observeValueForKeyPath once the download has ended.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Dictionary;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * The application's delegate: it hands documents to viewers and routes the app's own URLs
 */
public class AppDelegate {
	/** The document whose download is being cancelled, during the cancellation */
	public WeakReference<Document> documentBeingCancelled = new WeakReference<>(null);

	/**
	 * Hands the document to a viewer from the top activity: at the start URL, or else its
	 * downloaded content, once a running download has ended
	 */
	public void openDocument(Document document, URL startURL) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (startURL != null) {
			intent.setData(Uri.parse(startURL.toString()));
		} else if (PPDocumentUtils.isDownloading(document)) {
			document.addObserver(this, "state", 0, null);
			return;
		} else {
			File content = document.contentFile();
			if (content == null) {
				// With nothing downloaded, nothing opens and the caller gets no sign of it.
				return;
			}
			// The document's source type serves as the MIME type of the intent.
			intent.setDataAndType(Uri.fromFile(content), document.sourceType());
		}
		// Needs a resumed activity, because topActivity() is null otherwise.
		Application.topActivity().startActivity(intent);
	}

	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		Document document = (Document) object;
		// Changes during the download are ignored. The first other state removes the observer
		// before reopening, so the end of one download opens the viewer once.
		if (!PPDocumentUtils.isDownloading(document)) {
			document.removeObserver(this, "state");
			openDocument(document, null);
		}
	}

	/**
	 * Starts the activity of this app that handles the URL
	 */
	public void routeInternalAppURL(URL url) {
		// setPackage keeps the URL inside this app.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())).setPackage(Application.context().getPackageName());
		Application.topActivity().startActivity(intent);
	}
}
