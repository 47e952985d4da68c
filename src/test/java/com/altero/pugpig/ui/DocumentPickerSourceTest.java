/*
 * Robolectric tests of DocumentPickerSource, which keeps one cover view per document, reports to
 * its delegate as views are added, refreshed, rendered and removed, and loads cover images through
 * the Dispatch global queue. The tests pause that queue's looper and the main looper to step the
 * loading one image at a time. They read parts of each view back by integer tag, then drive state
 * changes, downloads, link changes, connectivity broadcasts and store authorisation to check that
 * the buttons, progress view and covers follow.
 */
package com.altero.pugpig.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.util.Dispatch;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.StoreBilling;

public class DocumentPickerSourceTest extends TestSupport {
	/**
	 * Records each callback as its action word plus the document id, in call order, so the tests
	 * can compare exact sequences.
	 */
	static class Delegate implements DocumentPickerSourceDelegate {
		final List<String> calls = new ArrayList<>();

		@Override public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource source, Document document, View view) {
			calls.add("add " + document.id());
		}

		@Override public void documentPickerSourceDidRefreshDocument(DocumentPickerSource source, Document document, View view) {
			calls.add("refresh " + document.id());
		}

		@Override public void documentPickerSourceWillRenderDocument(DocumentPickerSource source, Document document, View view) {
			calls.add("render " + document.id());
		}

		@Override public void documentPickerSourceDidRemoveDocument(DocumentPickerSource source, Document document, View view) {
			calls.add("remove " + document.id());
		}
	}

	/**
	 * The delegate is set before the documents, so the first setDocuments reports its adds,
	 * refreshes and renders to it, as the first test asserts.
	 */
	private DocumentPickerSource picker(Delegate delegate, Document... documents) {
		DocumentPickerSource picker = new DocumentPickerSource();
		picker.setContext(activity);
		picker.init();
		picker.setDelegate(delegate);
		picker.setDocuments(new ArrayList<>(asList(documents)));
		return picker;
	}

	/**
	 * Writes a PNG that is width by 100 pixels into the temporary folder and returns its file URI,
	 * for use as an IMAGE link. The width lets a later test tell two covers apart by the loaded
	 * bitmap's size.
	 */
	private String cover(String name, int width) throws Exception {
		File file = folder.newFile(name);
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.toURI().toString();
	}

	/**
	 * The view tagged 4 inside a document's view is cast to Button, and the tests read its text
	 * and enabled state.
	 */
	private static Button button(DocumentPickerSource picker, int index) {
		return (Button) picker.views().get(index).findViewWithTag(4);
	}

	/**
	 * Looks up a child by integer tag. Casts elsewhere show that tag 2 is an ImageView, tag 3 a
	 * TextView and tag 5 a ProgressView.
	 */
	private static View part(DocumentPickerSource picker, int index, int tag) {
		return picker.views().get(index).findViewWithTag(tag);
	}

	@Test
	public void setDocumentsMakesAndKeepsOneCoverViewPerDocument() throws Exception {
		// The delegate sees all adds first, then all refreshes, then all renders, each group in
		// list order.
		Document free = document("1", false), paid = document("2", true), downloading = document("3", false);
		// Only this document gets state 3, which gives Downloading..., a disabled button and a
		// visible tag-5 view.
		downloading.setState(3);
		Delegate delegate = new Delegate();
		DocumentPickerSource picker = picker(delegate, free, paid, downloading);
		assertEquals(asList("add 1", "add 2", "add 3", "refresh 1", "refresh 2", "refresh 3", "render 1", "render 2", "render 3"), delegate.calls);
		assertEquals("Issue 1", ((TextView) part(picker, 0, 3)).getText().toString());
		assertEquals("Download", button(picker, 0).getText().toString());
		assertEquals("Buy", button(picker, 1).getText().toString());
		assertEquals("Downloading...", button(picker, 2).getText().toString());
		assertFalse(button(picker, 2).isEnabled());
		assertEquals(View.GONE, part(picker, 0, 5).getVisibility());
		assertEquals(View.VISIBLE, part(picker, 2, 5).getVisibility());
		assertEquals(768, part(picker, 0, 2).getWidth());
		assertSame(paid, picker.documentForView(part(picker, 1, 2)));

		// The view for paid is kept so the test can check that setDocuments reuses it at its new
		// index 0, reports no add for 2 and removes only the dropped documents.
		View kept = picker.views().get(1);
		Document added = document("4", false);
		delegate.calls.clear();
		picker.setDocuments(new ArrayList<>(asList(paid, added)));
		assertSame(kept, picker.views().get(0));
		assertTrue(delegate.calls.containsAll(asList("add 4", "remove 1", "remove 3")));
		assertFalse(delegate.calls.contains("add 2"));

		// Swapping the delegate reports every current view as removed to the old delegate and as
		// added to the new one, in list order.
		Delegate next = new Delegate();
		picker.setDelegate(next);
		assertTrue(delegate.calls.containsAll(asList("remove 2", "remove 4")));
		assertEquals(asList("add 2", "add 4"), next.calls);
	}

	@Test
	public void coversLoadOneAtATimeOutwardsFromThePriorityDocument() throws Exception {
		// Each of the five documents gets a 200-wide cover. Pausing the global queue's looper
		// holds each background load until the loop below idles it.
		Document[] documents = new Document[5];
		for (int i = 0; i < documents.length; i++) {
			documents[i] = document("" + i, false, link(IMAGE, cover(i + ".png", 200)));
		}
		shadowOf(Dispatch.globalQueue(0).getLooper()).pause();
		DocumentPickerSource picker = picker(null, documents);
		// With index 2 as the priority, loading goes outwards: 2, then its neighbours 1 and 3,
		// then 0 and 4.
		picker.setPriorityDocument(documents[2]);
		List<Integer> loaded = new ArrayList<>();
		// Each step idles the main looper so the next load is posted, checks that exactly one
		// cover is at state 2, runs the held background load, then idles main again to finish it.
		// A cover newly at state 6 is recorded once.
		for (int step = 0; step < documents.length; step++) {
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, Collections.frequency(picker.coverImageStates(), 2)); // one loading at a time
			shadowOf(Dispatch.globalQueue(0).getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < documents.length; i++) {
				if (picker.coverImageStates().get(i) == 6 && !loaded.contains(i)) {
					loaded.add(i);
				}
			}
		}
		assertEquals(asList(2, 1, 3, 0, 4), loaded);
		assertNotNull(((ImageView) part(picker, 0, 2)).getDrawable());
		assertEquals(View.GONE, part(picker, 0, 6).getVisibility());
		picker = picker(null, document("a", false, link(IMAGE, cover("a.png", 200))), document("b", false, link(IMAGE, cover("b.png", 200))));
		// A null priority is not in the list, so loading starts from the first document, and after
		// idle both covers reach state 6.
		picker.setPriorityDocument(null); // not listed: from the first one
		idle();
		assertEquals(asList(6, 6), picker.coverImageStates());
	}

	@Test
	public void aMissingCoverFailsThenBreaksAndAHiddenCoverIsDroppedUntilShownAgain() throws Exception {
		shadowOf(Dispatch.globalQueue(0).getLooper()).pause();
		// Document 1 has no IMAGE link and document 2 points at a file that is never written, so
		// its load fails; document 3 has a real cover.
		Document none = document("1", false), missing = document("2", false, link(IMAGE, new File(folder.getRoot(), "none.png").toURI().toString()));
		DocumentPickerSource picker = picker(null, none, missing, document("3", false, link(IMAGE, cover("3.png", 200))));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Dispatch.globalQueue(0).getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList(3, 2, 1), picker.coverImageStates()); // failed, loading, queued
		idle();
		// After a full idle, the two documents without a usable cover settle at 5 and the real
		// cover at 6.
		assertEquals(asList(5, 5, 6), picker.coverImageStates());

		View view = picker.views().get(2);
		// Hiding the view and rendering drops the loaded cover: its state goes back to 0 and the
		// ImageView holds no drawable. Showing and rendering again reloads it to 6.
		view.setVisibility(View.GONE);
		picker.renderDocuments();
		assertEquals(0, (int) picker.coverImageStates().get(2));
		assertNull(((ImageView) part(picker, 2, 2)).getDrawable());
		view.setVisibility(View.VISIBLE);
		picker.renderDocuments();
		idle();
		assertEquals(6, (int) picker.coverImageStates().get(2));
		assertNotNull(((ImageView) part(picker, 2, 2)).getDrawable());
	}

	@Test
	public void buttonsProgressAndCoversFollowTheDocumentsConnectivityAndAuthorisation() throws Exception {
		KGMultipleStoreAuthorisation store = new KGMultipleStoreAuthorisation(KGMultipleStoreAuthorisation.Store.GOOGLE_STORE);
		DocumentManager.sharedManager().addAuthProvider(store);
		// Registers a GOOGLE_STORE provider, which is later used to authorise the paid document
		// once StoreBilling accepts purchases.
		Document document = document("1", false, link(ACQUISITION, file("1.pdf", 10)), link(IMAGE, cover("a.png", 200)));
		Document paid = document("2", true);
		DocumentPickerSource picker = picker(null, document, paid);
		idle();
		// The button and progress view change right after setState, before any idle.
		document.setState(3);
		assertEquals("Downloading...", button(picker, 0).getText().toString());
		assertFalse(button(picker, 0).isEnabled());
		assertEquals(View.VISIBLE, part(picker, 0, 5).getVisibility());
		document.setState(0);
		// The download runs from state 0. After idle the button reads Read, progress is 100 and
		// the progress view is hidden.
		document.download();
		idle();
		assertEquals("Read", button(picker, 0).getText().toString());
		assertEquals(100, ((ProgressView) part(picker, 0, 5)).getProgress());
		assertEquals(View.GONE, part(picker, 0, 5).getVisibility());

		// Replacing the links with a 300-wide cover reloads the image, and the bitmap shown is 256
		// high.
		document.setLinks(new ArrayList<>(asList(link(IMAGE, cover("b.png", 300)))));
		idle();
		assertEquals(256, ((BitmapDrawable) ((ImageView) part(picker, 0, 2)).getDrawable()).getBitmap().getHeight());

		// State 1 reads Update while online. A null active network and a connectivity broadcast
		// switch the same state to Read.
		document.setState(1);
		assertEquals("Update", button(picker, 0).getText().toString());
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("Read", button(picker, 0).getText().toString());

		assertEquals("Buy", button(picker, 1).getText().toString());
		// With purchases accepted, authoriseDocument on the registered provider turns the paid
		// document's Buy into Download after idle.
		StoreBilling.setTestAnswers(true, false);
		store.authoriseDocument(paid);
		idle();
		assertEquals("Download", button(picker, 1).getText().toString());
	}
}
