/*
 * Answers purchase questions for the UI and for Document.isPurchased through the first
 * KGMultipleStoreAuthorisation among the registered auth providers; with none registered, every
 * answer is false. canBuySingleDocument turns the provider's store into a case number through
 * storeCases and accepts the three store constants other than UNDEFINED. canLogin checks whether
 * the app itself has an activity for its login route.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;

/**
 * What the user has bought, and may buy, from the store of the registered store provider
 */
public class PPPurchasesManager {
	private static final PPPurchasesManager shared = new PPPurchasesManager();

	/**
	 * Maps each Store ordinal to a case number 1-4 for the switch in canBuySingleDocument; an
	 * entry of 0 matches no case.
	 */
	private static final int[] storeCases;

	static {
		// Sized from values() at runtime, so any constant indexes within bounds.
		storeCases = new int[KGMultipleStoreAuthorisation.Store.values().length];
		// If a constant is missing from the enum at runtime, the error is swallowed and its slot
		// stays 0.
		try {
			storeCases[KGMultipleStoreAuthorisation.Store.AMAZON_STORE.ordinal()] = 1;
		}
		catch (NoSuchFieldError noSuchFieldError) {
		}
		try {
			storeCases[KGMultipleStoreAuthorisation.Store.GOOGLE_STORE.ordinal()] = 2;
		}
		catch (NoSuchFieldError noSuchFieldError) {
		}
		try {
			storeCases[KGMultipleStoreAuthorisation.Store.TEST_STORE.ordinal()] = 3;
		}
		catch (NoSuchFieldError noSuchFieldError) {
		}
		try {
			storeCases[KGMultipleStoreAuthorisation.Store.UNDEFINED.ordinal()] = 4;
		}
		catch (NoSuchFieldError noSuchFieldError) {}
	}

	public static PPPurchasesManager sharedManager() {
		return shared;
	}

	/**
	 * Takes the first store provider in registration order and ignores the rest; the list is read
	 * again on every call, so a provider added later is seen.
	 */
	private KGMultipleStoreAuthorisation storeProvider() {
		for (Object provider : DocumentManager.sharedManager().authProviders()) {
			if (provider instanceof KGMultipleStoreAuthorisation) {
				return (KGMultipleStoreAuthorisation) provider;
			}
		}
		return null;
	}

	/**
	 * @return {@code true} for a paid document when the store of the registered store provider
	 * sells single documents
	 */
	public boolean canBuySingleDocument(Document document) {
		KGMultipleStoreAuthorisation provider = storeProvider();
		// It checks requiresAuthorisation, not the paid flag, so a document whose flag was cleared
		// is not offered for sale.
		if (provider == null || !document.requiresAuthorisation()) {
			return false;
		}
		// For example, a TEST_STORE provider finds 3 in its ordinal's slot and gets true, while
		// UNDEFINED finds 4 and gets false.
		switch (storeCases[provider.store().ordinal()]) {
			case 1: // Amazon
			case 2: // Google
			case 3: // test store
				return true;
			case 4: // undefined
			default:
				return false;
		}
	}

	public boolean isSubscriber() {
		KGMultipleStoreAuthorisation provider = storeProvider();
		return provider != null && provider.isSubscriber();
	}

	public boolean hasPurchasedDocument(Document document) {
		KGMultipleStoreAuthorisation provider = storeProvider();
		// Asks the store by document id; Document.isPurchased calls this, so a purchase lets
		// mayDownloadContent pass.
		return provider != null && provider.hasPurchased(document);
	}

	/**
	 * @return {@code true} when an activity of the app handles the login route
	 */
	public boolean canLogin() {
		Context context = Application.context();
		// setPackage limits the match to this app's activities, so another app that handles the
		// same route does not count.
		Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://login")).setPackage(context.getPackageName());
		// Flags of 0 include matching activities that lack the default category.
		return !context.getPackageManager().queryIntentActivities(login, 0).isEmpty();
	}
}
