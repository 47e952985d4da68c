/*
 * Models one feed entry and moves its downloaded content through an integer state. download sets
 * state 3 and posts fetch to a background queue; fetch streams the link into a .part file, then in
 * state 4 moves it into documents/<id> and ends in state 5. stopDownload and cancelDownload roll
 * back to the state saved at the start. A generation counter, bumped on every start and every
 * stop, lets a running fetch see that it has been overtaken and quit. Every change of state,
 * progress or links reaches the observers through changed, on the main thread.
 */
package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A document of a feed entry, with its downloaded content.<br>
 * States: 0 new, 1 updateable, 2 authorising, 3 downloading, 4 processing, 5 downloaded, 6 clearing
 */
public class Document {
	private static final String ACQUISITION = "http://opds-spec.org/acquisition";
	private static final String SAMPLE = "http://opds-spec.org/acquisition/sample";
	private static final String IMAGE = "http://opds-spec.org/image";

	private final String id;
	private final String name;
	private final String sourceType;
	private final ArrayList<Dictionary> categories;
	private ArrayList<Dictionary> links;
	// The feed's word that the content is paid for; requiresAuthorisation may be cleared for a while
	private final boolean paid;
	private boolean requiresAuthorisation;
	/**
	 * It is only ever turned on, because authoriseWithClass ORs each result into it.
	 */
	volatile boolean hasAuthorisation;
	volatile int state;
	private volatile int downloadProgress;
	private volatile int downloadFailureCause;
	/**
	 * Bumped on every start and every stop. A fetch carries the value it started with and gives up
	 * once the two differ, so a cancelled or restarted download never finishes into the content
	 * directory.
	 */
	private volatile int downloadGeneration;
	private int stateBeforeDownload;
	private DocumentDataSource dataSourceCache;
	/**
	 * Copy-on-write, so changed can keep iterating while an observer removes itself inside its
	 * callback, as AppDelegate does.
	 */
	private final List<Object[]> observers = new CopyOnWriteArrayList<>(); // {observer, keyPath, context}

	/**
	 * @param entry feed entry: id, name, type, links and categories (lists of dictionaries),
	 *              requiresAuthorisation
	 */
	@SuppressWarnings("unchecked")
	public Document(Dictionary entry) {
		id = (String) entry.objectForKey("id");
		name = (String) entry.objectForKey("name");
		sourceType = (String) entry.objectForKey("type");
		links = (ArrayList<Dictionary>) entry.objectForKey("links");
		categories = (ArrayList<Dictionary>) entry.objectForKey("categories");
		// paid keeps the feed's value for good, while setRequiresAuthorisation may change
		// requiresAuthorisation later; a missing or non-Boolean value counts as false.
		paid = requiresAuthorisation = Boolean.TRUE.equals(entry.objectForKey("requiresAuthorisation"));
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	public String sourceType() {
		return sourceType;
	}

	public ArrayList<Dictionary> links() {
		return links;
	}

	/**
	 * Replaces the links; observers of the cover image are told
	 */
	public void setLinks(ArrayList<Dictionary> links) {
		this.links = links;
		changed("coverImage", links);
	}

	public String categoryWithScheme(String scheme) {
		if (categories != null) {
			for (Dictionary category : categories) {
				if (scheme.equals(category.objectForKey("scheme"))) {
					return (String) category.objectForKey("term");
				}
			}
		}
		return null;
	}

	public boolean requiresAuthorisation() {
		return requiresAuthorisation;
	}

	public void setRequiresAuthorisation(boolean requiresAuthorisation) {
		this.requiresAuthorisation = requiresAuthorisation;
	}

	public boolean hasAuthorisation() {
		return hasAuthorisation;
	}

	public boolean isPurchased() {
		return PPPurchasesManager.sharedManager().hasPurchasedDocument(this);
	}

	// The full content is only for a free, authorised or purchased document
	private boolean mayDownloadContent() {
		// For example, a paid document whose requiresAuthorisation was cleared gives !(true ||
		// false) = false for the first term, so it still needs hasAuthorisation or a purchase.
		return !(paid || requiresAuthorisation) || hasAuthorisation || isPurchased();
	}

	public int state() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		changed("state", state);
	}

	public int downloadProgress() {
		return downloadProgress;
	}

	private void setDownloadProgress(int downloadProgress) {
		// Equal values are dropped, so the 8 KB read loop notifies only when the whole percentage
		// changes.
		if (this.downloadProgress != downloadProgress) {
			this.downloadProgress = downloadProgress;
			changed("downloadProgress", downloadProgress);
		}
	}

	public boolean downloadFailed() {
		return downloadFailureCause < 0;
	}

	/**
	 * @return 0, or below zero when the last download failed: -1 not fetched, -5 cancelled
	 */
	public int downloadFailureCause() {
		return downloadFailureCause;
	}

	/**
	 * @return the downloaded content, or {@code null}
	 */
	public File contentFile() {
		// fetch deletes the directory before it moves the new file in, so the directory holds a
		// single file; listFiles gives null when the directory does not exist.
		File[] files = contentDirectory().listFiles();
		return files != null && files.length > 0 ? files[0] : null;
	}

	private File contentDirectory() {
		return new File(Application.context().getFilesDir(), "documents/" + id);
	}

	private String linkHref(String rel, String type) {
		if (links != null) {
			for (Dictionary link : links) {
				if (rel.equalsIgnoreCase((String) link.objectForKey("rel")) && (type == null || type.equalsIgnoreCase((String) link.objectForKey("type")))) {
					return (String) link.objectForKey("href");
				}
			}
		}
		return null;
	}

	/**
	 * Downloads the content in the background (states 3, 4, then 5): the acquisition link when the
	 * document may have its content, else its sample link; a downloaded document (state 5) is kept
	 */
	public void download() {
		// The link is chosen before the lock, from the rights the document has right now; a paid
		// document without rights gets its sample, and no matching link gives null, which fetch
		// turns into a failure.
		final String href = linkHref(mayDownloadContent() ? ACQUISITION : SAMPLE, sourceType);
		final int generation;
		synchronized (this) {
			// States 3 and 4 mean a download is running and 5 means the content is there, so the
			// call is ignored; any other state, 2 included, starts a download.
			if (state == 3 || state == 4 || state == 5) {
				return;
			}
			generation = ++downloadGeneration;
			stateBeforeDownload = state;
			downloadFailureCause = 0;
			setDownloadProgress(0);
			setState(3);
		}
		Dispatch.globalQueue(-2).post(new Runnable() {
			@Override
			public void run() {
				fetch(href, generation);
			}
		});
	}

	private void fetch(String href, int generation) {
		// The partial file sits next to the document directories, not inside them, so replacing a
		// directory never touches a running write; the outer finally deletes it on every path.
		File part = new File(Application.context().getFilesDir(), "documents/" + id + ".part");
		try {
			if (href == null) {
				// Raising an IOException sends a missing link down the same path as a network
				// error: the state is restored and the cause becomes -1.
				throw new FileNotFoundException("No link to download " + name);
			}
			URL url = new URL(href);
			URLConnection connection = url.openConnection();
			long length = connection.getContentLengthLong();
			part.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked before every write. Once a cancel or restart bumps the generation,
					// the task returns without touching the state, the streams close and the
					// partial file is deleted.
					if (generation != downloadGeneration) {
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					if (length > 0) {
						// For example, 409600 of 1638400 bytes gives 409600*100/1638400 = 25. The
						// multiplication is done in long before the cast, so large files do not
						// overflow. With no known length the progress stays at 0 until the 100 set
						// below.
						setDownloadProgress((int) (done * 100 / length));
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// The final check and the move happen under the lock. A cancel therefore either comes
			// first and wins, or waits until state 5, when cancelDownload no longer acts.
			synchronized (this) {
				if (generation == downloadGeneration) {
					setState(4);
					File directory = contentDirectory();
					delete(directory);
					directory.mkdirs();
					String fileName = new File(url.getPath()).getName();
					// The file takes the last segment of the URL path; an empty path or a bare
					// slash gives an empty name, which is stored as content.
					if (!part.renameTo(new File(directory, fileName.isEmpty() ? "content" : fileName))) {
						throw new IOException("Cannot store " + name);
					}
					setDownloadProgress(100);
					setState(5);
				}
			}
		} catch (IOException e) {
			stopDownload(generation, -1);
		} finally {
			part.delete();
		}
	}

	private synchronized void stopDownload(int generation, int cause) {
		if (generation == downloadGeneration) {
			downloadGeneration++;
			downloadFailureCause = cause;
			setState(stateBeforeDownload);
		}
	}

	public synchronized void cancelDownload() {
		if (state == 3 || state == 4) {
			// It passes the current generation, so stopDownload always acts and sets cause -5.
			stopDownload(downloadGeneration, -5);
		}
	}

	/**
	 * Asks the registered auth providers (of that class when not null) to authorise the document,
	 * in state 2 meanwhile
	 */
	public void authoriseWithClass(Class<?> authClass, RunnableWith<Boolean> completion) {
		// The previous state comes back afterwards, so state 2 shows only while providers are
		// asked; each provider's answer is waited for on the calling thread.
		int previousState = state;
		setState(2);
		boolean authorised = false;
		for (Object provider : DocumentManager.sharedManager().authProviders()) {
			if (provider instanceof KGMultipleStoreAuthorisation && (authClass == null || authClass.isInstance(provider))
					&& ((KGMultipleStoreAuthorisation) provider).authoriseDocument(this)) {
				authorised = true;
				break;
			}
		}
		// ORed in, so a failed attempt never takes away an earlier authorisation.
		hasAuthorisation = hasAuthorisation || authorised;
		setState(previousState);
		if (completion != null) {
			// The completion runs synchronously after the state is restored, so a download it
			// starts checks the earlier state, not 2.
			completion.run(authorised);
		}
	}

	/**
	 * Downloads the content, once the document is authorised when it has to be
	 */
	public void authoriseAndDownload() {
		if (mayDownloadContent()) {
			download();
		} else {
			authoriseWithClass(null, new RunnableWith<Boolean>() {
				@Override
				public void run(Boolean authorised) {
					if (authorised) {
						download();
					}
				}
			});
		}
	}

	/**
	 * Deletes the downloaded content (state 6, then 0)
	 */
	public void clearContent() {
		setState(6);
		delete(contentDirectory());
		setState(0);
	}

	private static void delete(File file) {
		// Children are deleted before their parent because File.delete only removes empty
		// directories; a missing file gives null children and a delete that does nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * @return the picture of the image link fitted to the size, or {@code null}
	 */
	public Bitmap coverImage(Size size) {
		String href = linkHref(IMAGE, null);
		Bitmap bitmap = null;
		if (href != null) {
			try (InputStream in = new URL(href).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				return null;
			}
		}
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(size.width / bitmap.getWidth(), size.height / bitmap.getHeight());
		// Math.max(1, ...) keeps each side at least one pixel, since createScaledBitmap needs
		// positive sizes.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public DocumentTypeDelegate sourceTypeDelegate() {
		return DocumentManager.sharedManager().documentTypeDelegate(sourceType);
	}

	/**
	 * @return the data source set, or else the one of the source type delegate
	 */
	public DocumentDataSource dataSource() {
		DocumentTypeDelegate delegate;
		// The delegate is asked only while nothing is cached; with no delegate for the source type
		// the method returns null and asks again on the next call.
		if (dataSourceCache == null && (delegate = sourceTypeDelegate()) != null) {
			dataSourceCache = delegate.dataSourceForDocument(this);
		}
		return dataSourceCache;
	}

	public void setDataSourceCache(DocumentDataSource dataSourceCache) {
		this.dataSourceCache = dataSourceCache;
	}

	/**
	 * The observer's {@code observeValueForKeyPath(keyPath, document, change, context)} is called
	 * on the main thread when the value at the key path ("state", "downloadProgress",
	 * "coverImage") changes
	 */
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		// The same observer and key path added twice make two entries, and changed calls the
		// observer once per entry; removeObserver drops them all, matching the observer by
		// identity.
		observers.add(new Object[] {observer, keyPath, context});
	}

	public void removeObserver(Object observer, String keyPath) {
		for (Object[] entry : observers) {
			if (entry[0] == observer && entry[1].equals(keyPath)) {
				observers.remove(entry);
			}
		}
	}

	private void changed(final String keyPath, Object value) {
		final Dictionary change = new Dictionary();
		change.put("new", value);
		Runnable notify = new Runnable() {
			@Override
			public void run() {
				for (Object[] entry : observers) {
					if (entry[1].equals(keyPath)) {
						Dispatch.performSelector(entry[0], "observeValueForKeyPath", keyPath, Document.this, change, entry[2]);
					}
				}
			}
		};
		// On the main thread, observers are called before the setter returns. From the download
		// task the call is posted to the main queue, so observers always run on the main thread,
		// and the change carries the value of the moment it was made.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notify.run();
		} else {
			Dispatch.mainQueue().post(notify);
		}
	}
}
