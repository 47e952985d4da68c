/*
 * Stand-in for the app stores' billing services (Amazon, Google, the test store), which are outside
 * this library and are not rebuilt here. It answers unpaid: nothing is purchased, there is no
 * subscription and every purchase is refused, unless a test's own call to setTestAnswers says
 * otherwise. No code of the library calls setTestAnswers.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public final class StoreBilling {
	private static boolean purchasesAccepted;
	private static boolean subscribed;
	private static final Set<String> purchased = new HashSet<>();

	private StoreBilling() {
	}

	/**
	 * For tests only: whether the stores accept purchases and whether the user is a subscriber.
	 * Unpaid answers also forget what was bought.
	 */
	public static synchronized void setTestAnswers(boolean acceptPurchases, boolean subscriber) {
		purchasesAccepted = acceptPurchases;
		subscribed = subscriber;
		if (!acceptPurchases) {
			purchased.clear();
		}
	}

	/**
	 * @return whether the store sold the product
	 */
	public static synchronized boolean purchase(String store, String productId) {
		if (purchasesAccepted) {
			purchased.add(store + "/" + productId);
		}
		return purchasesAccepted;
	}

	public static synchronized boolean hasPurchased(String store, String productId) {
		return purchased.contains(store + "/" + productId);
	}

	public static synchronized boolean isSubscribed(String store) {
		return subscribed;
	}
}
