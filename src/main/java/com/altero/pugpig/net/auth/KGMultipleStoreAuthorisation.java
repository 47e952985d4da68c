/*
 * Wraps one store constant and asks StoreBilling, by the constant's name, whether the user
 * subscribes, has bought a document, or buys one now. Document.authoriseWithClass calls
 * authoriseDocument, and PPPurchasesManager uses the package-visible checks of the first
 * registered provider.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.NotificationCenter;

import billing.StoreBilling;

/**
 * Auth provider for one store: it authorises a document for a subscriber of that store, or by
 * buying it from that store
 */
public class KGMultipleStoreAuthorisation {
	public enum Store { AMAZON_STORE, GOOGLE_STORE, TEST_STORE, UNDEFINED }

	private final Store store;

	public KGMultipleStoreAuthorisation(Store store) {
		this.store = store;
	}

	public Store store() {
		return store;
	}

	/**
	 * Authorises the document for a subscriber of the store, or else buys it from the store; an
	 * authorisation changes it, and KGAuthChangeNotification is posted
	 *
	 * @return {@code true} if the user subscribes or the store sold it
	 */
	public boolean authoriseDocument(Document document) {
		// UNDEFINED fails at once. Otherwise a subscriber passes without buying, and only a
		// non-subscriber reaches StoreBilling.purchase with the document id.
		if (store == Store.UNDEFINED || !isSubscriber() && !StoreBilling.purchase(store.name(), document.id())) {
			return false;
		}
		// Posted only on success, with the document as its object.
		NotificationCenter.postNotification("KGAuthChangeNotification", document);
		return true;
	}

	boolean hasPurchased(Document document) {
		return StoreBilling.hasPurchased(store.name(), document.id());
	}

	boolean isSubscriber() {
		return StoreBilling.isSubscribed(store.name());
	}
}
