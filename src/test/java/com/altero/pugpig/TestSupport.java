/*
 * Base for the Robolectric tests. Before each test it sets the billing test answers and starts a
 * plain activity. It builds documents from feed-entry dictionaries whose links point at temporary
 * files. Work the code hands to Dispatch queues runs only when idle drains them, so tests call
 * idle after each action.
 */
package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billing.StoreBilling;

/** What the tests share: an activity in front, documents of feed entries with file: links, and the queues run */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	public static final String PDF = "application/pdf";
	public static final String ACQUISITION = "http://opds-spec.org/acquisition";
	public static final String SAMPLE = ACQUISITION + "/sample";
	public static final String IMAGE = "http://opds-spec.org/image";

	/**
	 * The folder's files are deleted after each test, so every test gets fresh content.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	protected AppCompatActivity activity;

	@Before
	public void startActivity() {
		StoreBilling.setTestAnswers(false, false);
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	/** @return the file: URL of a new file of that many bytes */
	protected String file(String name, int size) throws IOException {
		File file = folder.newFile(name);
		// The file holds size zero bytes; tests check its length, not its content.
		Files.write(file.toPath(), new byte[size]);
		return file.toURI().toString();
	}

	public static Dictionary link(String rel, String href) {
		Dictionary link = new Dictionary();
		link.put("rel", rel);
		link.put("type", rel.equals(IMAGE) ? "image/png" : PDF);
		link.put("href", href);
		return link;
	}

	public static Document document(String id, boolean paid, Dictionary... links) {
		Dictionary entry = new Dictionary();
		entry.put("id", id);
		entry.put("name", "Issue " + id);
		entry.put("type", PDF);
		// A mutable ArrayList rather than the fixed-size list that Arrays.asList returns.
		entry.put("links", new ArrayList<>(Arrays.asList(links)));
		entry.put("requiresAuthorisation", paid);
		return new Document(entry);
	}

	/** Runs the background queues and the main thread until all is done */
	public static void idle() {
		// Repeated because work on one queue can post to another; each of the eight rounds drains
		// queue -2, then queue 0, then the main looper.
		for (int i = 0; i < 8; i++) {
			shadowOf(Dispatch.globalQueue(-2).getLooper()).idle();
			shadowOf(Dispatch.globalQueue(0).getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static List<String> dialogItems() {
		List<String> items = new ArrayList<>();
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
			items.add(item.toString());
		}
		return items;
	}

	public static void chooseItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Idles so the work the chosen item starts has finished before the test checks it.
		idle();
	}

	public static List<String> analytics() {
		List<String> events = new ArrayList<>();
		// Events are read back from log lines under that tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KGAnalytics")) {
			events.add(item.msg);
		}
		return events;
	}

	/** Records what a document tells its observers */
	public static class Recorder {
		public final List<String> seen = new ArrayList<>();

		public void observeValueForKeyPath(String keyPath, Object document, Dictionary change, Object context) {
			// Stores keyPath=new value, so a state change to 3 is recorded as state=3.
			seen.add(keyPath + "=" + change.objectForKey("new"));
		}
	}
}
