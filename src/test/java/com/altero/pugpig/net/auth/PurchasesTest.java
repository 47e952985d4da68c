/*
 * Robolectric tests of how a paid document's actions dialog, purchase and preview behave under
 * each store authorisation provider, with billing answers set through StoreBilling.setTestAnswers.
 * Each test registers a provider on the shared DocumentManager, opens
 * PPDocumentUtils.actionsDialog, picks an item by index, and then checks the document's state,
 * authorisation and content file, the started activity or the analytics entries.
 */
package com.altero.pugpig.net.auth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation.Store;

import org.junit.Test;

import java.lang.reflect.Modifier;

import billing.StoreBilling;

public class PurchasesTest extends TestSupport {
	/**
	 * Builds document p with the true flag and a single ACQUISITION link to full.pdf. It has no
	 * SAMPLE link, and no Preview item is asserted for it.
	 */
	private Document paid() throws Exception {
		return document("p", true, link(ACQUISITION, file("full.pdf", 10)));
	}

	/**
	 * Adds a new provider for the store to the shared DocumentManager and returns it. Nothing here
	 * removes it, so the first test clears authProviders itself before it registers a second
	 * store.
	 */
	private static KGMultipleStoreAuthorisation registerStore(Store store) {
		KGMultipleStoreAuthorisation provider = new KGMultipleStoreAuthorisation(store);
		DocumentManager.sharedManager().addAuthProvider(provider);
		return provider;
	}

	@Test
	public void aPaidDocumentOffersBuyWithAStoreAndLogInWhenTheRouteIsHandled() throws Exception {
		Document document = paid();
		// actionsDialog returns false both with no provider and with only an UNDEFINED store.
		assertFalse(PPDocumentUtils.actionsDialog(document, null));
		registerStore(Store.UNDEFINED);
		assertFalse(PPDocumentUtils.actionsDialog(document, null));

		// Clearing first means only the GOOGLE_STORE provider is registered for the rest of this
		// test.
		DocumentManager.sharedManager().authProviders().clear();
		registerStore(Store.GOOGLE_STORE);
		Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://login")).setPackage(activity.getPackageName());
		ResolveInfo loginScreen = new ResolveInfo();
		loginScreen.activityInfo = new ActivityInfo();
		loginScreen.activityInfo.packageName = activity.getPackageName();
		loginScreen.activityInfo.name = "LoginActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(login, loginScreen);
		PPDocumentUtils.actionsDialog(document, null);
		assertEquals(asList("Buy", "Log in"), dialogItems());
		// Index 1 is Log in in the list just asserted, and choosing it starts the login intent in
		// this package.
		chooseItem(1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("pugpig://login", started.getDataString());
		assertEquals(activity.getPackageName(), started.getPackage());
	}

	@Test
	public void buyingIsRefusedByTheUnpaidStoreWhilePreviewDownloadsTheSample() throws Exception {
		registerStore(Store.AMAZON_STORE);
		// Unlike paid(), this document also has a SAMPLE link, which adds a Preview item ahead of
		// Buy.
		Document document = document("p", true, link(ACQUISITION, file("full.pdf", 10)), link(SAMPLE, file("sample.pdf", 10)));
		PPDocumentUtils.actionsDialog(document, null);
		assertEquals(asList("Preview", "Buy"), dialogItems());
		// The store refuses Buy here, so the state stays 0, no authorisation is granted and no
		// content file exists.
		chooseItem(1);
		assertEquals(0, document.state());
		assertFalse(document.hasAuthorisation());
		assertNull(document.contentFile());

		PPDocumentUtils.actionsDialog(document, null);
		chooseItem(0);
		assertEquals("sample.pdf", document.contentFile().getName());
		PPDocumentUtils.purchase(document, PPDocumentUtils.RequestedBy.User); // a downloaded preview is only authorised
		idle();
		assertEquals(5, document.state());
		assertFalse(document.hasAuthorisation());
		// One entry is logged per action, in call order: the refused Buy, the Preview, then the
		// direct purchase call.
		assertEquals(asList("Buy: Issue p", "Preview: Issue p", "Buy: Issue p"), analytics());
	}

	@Test
	public void buyingFromAPayingStoreOrSubscribingAuthorisesAndDownloads() throws Exception {
		registerStore(Store.TEST_STORE);
		// The stores accept purchases and the user is not a subscriber, so item 0, Buy,
		// authorises, marks the document purchased and downloads full.pdf.
		StoreBilling.setTestAnswers(true, false);
		Document document = paid();
		PPDocumentUtils.actionsDialog(document, null);
		chooseItem(0);
		assertTrue(document.hasAuthorisation());
		assertTrue(document.isPurchased());
		assertEquals(5, document.state());
		assertEquals("full.pdf", document.contentFile().getName());

		StoreBilling.setTestAnswers(false, true); // a subscriber: no sale needed
		Document subscribed = document("s", true, link(ACQUISITION, file("s.pdf", 10)));
		// preview is asked for a document with only an ACQUISITION link, and with the subscriber
		// answer it ends with s.pdf as its content file.
		PPDocumentUtils.preview(subscribed, PPDocumentUtils.RequestedBy.User);
		idle();
		assertEquals("s.pdf", subscribed.contentFile().getName());
		// Checks by reflection that Document declares fields named hasAuthorisation and state and
		// that neither is public; getDeclaredField throws if either is renamed.
		for (String field : new String[] {"hasAuthorisation", "state"}) {
			assertFalse(Modifier.isPublic(Document.class.getDeclaredField(field).getModifiers()));
		}
	}
}
