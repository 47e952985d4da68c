/*
 * Checks PPDocumentUtils against documents whose links are local files, so downloads complete once
 * idle runs the queues. Each test drives one flow: the actions dialog, download, archive, cancel,
 * open, state queries or data source lookup. It then checks state numbers, files, analytics log
 * lines and what Android was asked to show.
 */
package com.altero.pugpig.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.PPDocumentUtils.RequestedBy;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PPDocumentUtilsTest extends TestSupport {
	private Document downloaded(String id) throws Exception {
		Document document = document(id, false, link(ACQUISITION, file(id + ".pdf", 10)));
		// Downloads straight through Document, then idles so the document is in its finished state
		// before the test starts.
		document.download();
		idle();
		return document;
	}

	@Test
	public void actionsDialogOffersTheActionsOfEachStateAndRunsTheChosenOne() throws Exception {
		Document document = document("1", false, link(ACQUISITION, file("1.pdf", 100)));
		// The item list depends on the state: a new document offers only Download.
		assertTrue(PPDocumentUtils.actionsDialog(document, null));
		assertEquals("Issue 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(asList("Download"), dialogItems());
		chooseItem(0);
		// chooseItem idles, so the download has run through to state 5.
		assertEquals(5, document.state());

		document.setState(1);
		PPDocumentUtils.actionsDialog(document, null);
		// State 1 offers Update then Archive, and choosing Update downloads the document again.
		assertEquals(asList("Update", "Archive"), dialogItems());
		chooseItem(0);
		assertEquals(5, document.state());
		document.setState(3);
		PPDocumentUtils.actionsDialog(document, null);
		assertEquals(asList("Cancel download"), dialogItems());
		document.setState(4);
		// In state 4 no dialog is shown and actionsDialog returns false.
		assertFalse(PPDocumentUtils.actionsDialog(document, null));
	}

	@Test
	public void downloadFetchesTheContentWithItsStatesAnalyticsAndNotification() throws Exception {
		Document document = document("2", false, link(ACQUISITION, file("2.pdf", 50000)));
		Recorder recorder = new Recorder();
		// Registered before the download so that every state change is recorded.
		document.addObserver(recorder, "state", 0, null);
		PPDocumentUtils.download(document, RequestedBy.User);
		idle();
		// A user-requested download passes through 3 and 4 before it ends in 5.
		assertEquals(asList("state=3", "state=4", "state=5"), recorder.seen);
		assertEquals(100, document.downloadProgress());
		assertEquals(50000, document.contentFile().length());
		assertEquals(asList("Download: Issue 2"), analytics());
		// The first posted notification carries the document's name as its title.
		Notification notification = shadowOf((NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Issue 2", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Downloaded", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aPaidDocumentDownloadsOnlyItsSampleAndAPushIsMarkedAutomatic() throws Exception {
		// Both full and sample links exist; the paid document must fetch only the sample.
		Document document = document("3", true, link(ACQUISITION, file("full.pdf", 10)), link(SAMPLE, file("sample.pdf", 10)));
		PPDocumentUtils.download(document, RequestedBy.Push);
		idle();
		assertEquals("sample.pdf", document.contentFile().getName());
		assertTrue(document.requiresAuthorisation());
		// A push request is logged as AutomaticDownload rather than Download.
		assertEquals(asList("AutomaticDownload: Issue 3"), analytics());

		Document noSample = document("4", true, link(ACQUISITION, file("4.pdf", 10)));
		PPDocumentUtils.download(noSample, RequestedBy.User);
		idle();
		// Without a sample, a paid document is not downloaded and stays in state 0.
		assertEquals(0, noSample.state());
		assertNull(noSample.contentFile());
	}

	@Test
	public void archiveClearsTheContentOnlyOnceConfirmed() throws Exception {
		Document document = downloaded("5");
		final List<Document> archived = new ArrayList<>();
		RunnableWith<Document> with = new RunnableWith<Document>() {
			@Override public void run(Document d) {
				archived.add(d);
			}
		};
		// The confirmation is first cancelled and then accepted; nothing may be archived after the
		// negative button.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertEquals(5, document.state());
			assertTrue(archived.isEmpty());
			PPDocumentUtils.actionsDialog(document, with);
			// On a downloaded document, the first action opens a confirmation dialog with buttons.
			chooseItem(0);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
			idle();
		}
		assertEquals(0, document.state());
		assertNull(document.contentFile());
		// The callback receives the document exactly once, after the positive button.
		assertEquals(asList(document), archived);
		assertEquals(asList("Archive: Issue 5"), analytics());
	}

	@Test
	public void cancellingStopsTheDownloadAndNamesTheDocumentMeanwhile() throws Exception {
		final Document document = document("6", false, link(ACQUISITION, file("6.pdf", 10)));
		// Pausing the background queue keeps the download queued, so the cancel comes first.
		shadowOf(Dispatch.globalQueue(-2).getLooper()).pause();
		document.download();
		final List<Object> cancelling = new ArrayList<>();
		// Added after download(), so state changes that download() makes on its own are not seen.
		document.addObserver(new Object() {
			public void observeValueForKeyPath(String keyPath, Object d, Dictionary change, Object context) {
				cancelling.add(Application.delegate().documentBeingCancelled.get());
			}
		}, "state", 0, null);
		PPDocumentUtils.cancelDownloading(document);
		shadowOf(Dispatch.globalQueue(-2).getLooper()).unPause();
		idle();
		// Exactly one state change happened, and during it the delegate named this document as
		// being cancelled; afterwards that name is cleared.
		assertEquals(asList((Object) document), cancelling);
		assertNull(Application.delegate().documentBeingCancelled.get());
		assertTrue(PPDocumentUtils.downloadCancelled(document));
		assertEquals(0, document.state());
		assertNull(document.contentFile());
		assertEquals(asList("DownloadCancelled: Issue 6"), analytics());
	}

	@Test
	public void openDownloadsAFreeDocumentThenHandsItToAViewer() throws Exception {
		Document document = document("7", false, link(ACQUISITION, file("7.pdf", 10)));
		PPDocumentUtils.open(document);
		idle();
		// The first open downloads the document, then starts a view intent for the local file as a
		// PDF.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(document.contentFile()), view.getData());
		assertEquals(PDF, view.getType());
		PPDocumentUtils.open(document); // downloaded: handed on at once, not fetched again
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals(5, document.state());
	}

	@Test
	public void queriesFollowTheStateLinksAndAttributes() throws Exception {
		Document document = document("8", true, link(SAMPLE, file("8.pdf", 1)));
		assertFalse(PPDocumentUtils.isDownloaded(document));
		// States 2, 3 and 4 all count as downloading.
		for (int state : new int[] {2, 3, 4}) {
			document.setState(state);
			assertTrue(PPDocumentUtils.isDownloading(document));
		}
		PPDocumentUtils.setState(document, 1);
		assertTrue(PPDocumentUtils.isDownloaded(document));
		// A sample link is enough for both a preview and an automatic download.
		assertTrue(PPDocumentUtils.hasPreview(document));
		assertTrue(PPDocumentUtils.canDownloadAutomatically(document));
		// A paid document with no links, or no document at all, cannot be downloaded
		// automatically.
		assertFalse(PPDocumentUtils.canDownloadAutomatically(document("9", true)));
		assertFalse(PPDocumentUtils.canDownloadAutomatically(null));

		// The link names a file that was never created, so the download fails.
		Document missing = document("10", false, link(ACQUISITION, new File(folder.getRoot(), "none.pdf").toURI().toString()));
		missing.download();
		idle();
		assertTrue(PPDocumentUtils.downloadFailed(missing));
		assertFalse(PPDocumentUtils.downloadCancelled(missing));
		// The failure is not reported as a cancel, and the document returns to state 0.
		assertEquals(0, missing.state());

		Dictionary entry = new Dictionary();
		Dictionary attributes = new Dictionary();
		attributes.put("scheme", "http://schema.pugpig.com/attributes");
		// The term uses the key;key=value property form, and a key given with a value still counts
		// as present.
		attributes.put("term", "zoomable;columns=2");
		entry.put("categories", new ArrayList<>(asList(attributes)));
		Document zoomable = new Document(entry);
		assertTrue(PPDocumentUtils.isZoomable(zoomable));
		assertTrue(PPDocumentUtils.hasAttribute(zoomable, "columns"));
		assertFalse(PPDocumentUtils.hasAttribute(zoomable, "rtl"));
		// A document with no categories is not zoomable.
		assertFalse(PPDocumentUtils.isZoomable(document));
	}

	/**
	 * Subclassed only so that its data source counts as custom.
	 */
	public static class MagazineDataSource extends DocumentDataSource {
		public MagazineDataSource(Document document) {
			super(document);
		}
	}

	@Test
	public void dataSourcesComeFromTheDelegateOfTheSourceType() {
		Document document = document("11", false);
		// Before a delegate is set for the PDF type, the document gets no data source.
		assertNull(PPDocumentUtils.dataSource(document));
		DocumentManager.sharedManager().setDocumentTypeDelegate(PDF, new DocumentTypeDelegate());
		assertSame(document, PPDocumentUtils.dataSource(document).document());
		// The plain delegate returns a DocumentDataSource itself, which does not count as custom.
		assertFalse(PPDocumentUtils.hasCustomDataSource(document));

		Document custom = document("12", false);
		DocumentManager.sharedManager().setDocumentTypeDelegate(PDF, new DocumentTypeDelegate() {
			@Override public DocumentDataSource dataSourceForDocument(Document d) {
				return new MagazineDataSource(d);
			}
		});
		// The replacement delegate returns a subclass, so the data source counts as custom.
		assertTrue(PPDocumentUtils.hasCustomDataSource(custom));
		DocumentDataSource set = new DocumentDataSource(custom);
		PPDocumentUtils.setDataSourceCache(custom, set);
		assertSame(set, custom.dataSource());
		// The cached source is used before the delegate, so caching a plain one makes the document
		// not custom.
		assertFalse(PPDocumentUtils.hasCustomDataSource(custom));

		Object provider = new Object();
		DocumentManager.sharedManager().addAuthProvider(provider);
		// Providers added to the shared manager are what authProviders reports.
		assertEquals(asList(provider), PPDocumentUtils.authProviders());
	}
}
