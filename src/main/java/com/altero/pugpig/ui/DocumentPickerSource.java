/*
 * Builds and maintains one cover view per document for a document picker, and loads cover images
 * one at a time in the background. setDocuments copies the new list, moves the key-value observers
 * from the old documents to the new ones, then rebuilds the views in refreshWithPreviousDocuments,
 * reusing the views of documents that were already listed. The views, coverImageStates and
 * documents lists are kept index-aligned, so entry i of each belongs to the same document.
 * Observer callbacks, network or authorisation changes and delegate hooks feed into the refresh
 * methods. The scheduleCoverUpdates loop picks queued covers nearest the priority document, loads
 * each on a background queue and applies the result on the main queue.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentPickerSource {
	// Internal storage
	protected ArrayList<Document> documents;
	/**
	 * One view per document, in the same order as documents; null while there are no documents.
	 */
	protected ArrayList<View> views;
	/**
	 * Per-document cover state using the KGCoverState constants, index-aligned with documents and
	 * views.
	 */
	protected ArrayList<Integer> coverImageStates;
	
	/**
	 * Localised button labels indexed by document state 0 to 6, with index 7 used for the purchase
	 * label; filled in by init.
	 */
	protected ArrayList<String> buttonTitles;

	/**
	 * True while one cover load is in flight, so that scheduleCoverUpdates never starts a second
	 * one in parallel.
	 */
	protected boolean loadingCover;
	protected DocumentPickerSourceDelegate delegate;
	/**
	 * Document whose cover is loaded first; nextQueuedItem searches outwards from its index.
	 */
	protected Document priorityDocument;
	
	// Cover image states
	protected final int KGCoverStateHidden = 0;
	/**
	 * The same integers also serve as tags that locate subviews through findViewWithTag: Queued
	 * tags the cover layout, Loading the image, Ready the activity indicator, Failed the label,
	 * RetryLoading the button and Broken the progress bar.
	 */
	protected final int KGCoverStateQueued = 1;
	protected final int KGCoverStateLoading = 2;
	protected final int KGCoverStateFailed = 3;
	protected final int KGCoverStateRetryLoading = 4;
	protected final int KGCoverStateBroken = 5;
	protected final int KGCoverStateReady = 6;
	protected final int KGCoverStateNeedsRefresh = 7;
	
	private Context context;
	
	// Private: create view for the cover layout
	private View createViewForDocument(Document document, Size st) {
		// Builds the outer frame and an inner cover layout of the same size; the label and button
		// are added to the outer frame only, so delegates position them.
		Rect r = new Rect(0, 0, st.width, st.height);

		AbsoluteLayout view = new FixedAbsoluteLayout(getContext());
		ViewUtils.setViewFrame(view, r);

		AbsoluteLayout vLayout = new FixedAbsoluteLayout(getContext());
		ViewUtils.setViewFrame(vLayout, r);
		
		float coverWidth = vLayout.getWidth();
		float coverHeight = vLayout.getHeight();
		// The progress bar is 80% of the cover width, centred, 10 high, with its top at
		// coverHeight - 10 - 10% of coverHeight; for 768 by 1024 that is x 76.8, width 614.4 and
		// top 911.6.
		float progressWidth = coverWidth * 0.8f;
		
		vLayout.setTag(KGCoverStateQueued);
		vLayout.setBackgroundColor(Color.TRANSPARENT);
		
		ImageView coverView = new ImageView(getContext());
		coverView.setTag(KGCoverStateLoading);
		coverView.setBackgroundColor(Color.WHITE);
		coverView.setScaleType(ScaleType.FIT_XY);
		ViewUtils.addSubview(vLayout, coverView, new Rect(0, 0, coverWidth, coverHeight));
		
		RelativeLayout activityIndicator = new ActivityIndicatorView(getContext());
		activityIndicator.setTag(KGCoverStateReady);
		ViewUtils.addSubview(vLayout, activityIndicator, new Rect(0, 0, vLayout.getWidth(), vLayout.getHeight()));
		
		ProgressBar progressBar = new ProgressView(getContext());
		progressBar.setTag(KGCoverStateBroken);
		ViewUtils.addSubview(vLayout, progressBar, new Rect((coverWidth - progressWidth) / 2, coverHeight - 10 - coverHeight * 0.1f, progressWidth, 10));
		// Shows the progress bar only while the document state is 3 or 4, matching the rule in
		// refreshProgressForDocument.
		progressBar.setVisibility(document.state()==3 || document.state()==4 ? View.VISIBLE : View.GONE);

		view.addView(vLayout);
		
		Label label = new Label(getContext());
		label.setTag(KGCoverStateFailed);
		label.setTextColor(Color.WHITE);
		label.setShadowLayer(1, 1, 1, Color.DKGRAY);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		label.setEllipsize(TruncateAt.END);
		label.setMaxLines(1);
		label.setText(document.name());
		
		view.addView(label);
		
		Button button = new Button(getContext());
		button.setTag(KGCoverStateRetryLoading);
		button.setTextColor(Color.BLACK);
		
		// Selector
		StateListDrawable selectorDrawable = new StateListDrawable();
		// The pressed state must be added before the empty state set, because StateListDrawable
		// uses the first entry that matches and the empty set matches everything.
		selectorDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.DKGRAY));
		selectorDrawable.addState(new int[] {}, new ColorDrawable(Color.WHITE));
		button.setBackground(selectorDrawable);
				
		button.setPadding(0, 0, 0, 0);
		
		view.addView(button);
		
		return view;
	}
	
	private Context getContext() {
		return context;
	}
	
	private int nextQueuedItem() {
		// Don't do work if coverimagestates isn't loaded
		if (coverImageStates == null) {
			// Returning -1 tells scheduleCoverUpdates that there is nothing to load.
			return -1;
		}
		
		// Start at the priority document (the first one when it is not listed), then work outwards
		// alternating before and after it
		int priorityIndex = Math.max(0, documents.indexOf(priorityDocument));
		// indexOf yields -1 when the priority document is unset or not listed, and Math.max turns
		// that into index 0.
		int k = priorityIndex;
		
		// Runs 2n - 1 checks, enough to reach every index on both sides. With priority 2 and five
		// documents, the indices checked are 2, 1, 3, 0, 4, and the out-of-range ones such as -1
		// are skipped.
		for (int i = 2; i <= coverImageStates.size() * 2; i++) {
			if (k >= 0 && k < coverImageStates.size() && coverImageStates.get(k) == KGCoverStateQueued) {
				return k;
			}
			
			// Offsets follow the sequence -1, +1, -2, +2, ...
			if (i % 2 == 0) {
				k = priorityIndex + ((i / 2) * -1);
			}
			else {
				k = priorityIndex + ((i / 2) * 1);
			}
		}

		// Otherwise, check the failed list (mostly this is used for the retry button)
		return coverImageStates.indexOf(KGCoverStateFailed);		
	}
	
	// Listen to changes to documents
	void addDownloadObservers()
	{
		if (documents == null) {
			return;
		}
		
		for (int i = 0; i < documents.size(); ++i) {
			Document document = documents.get(i);
			// Registers for the three key paths that observeValueForKeyPath handles;
			// removeDownloadObservers must remove exactly the same set.
			document.addObserver(this, "state", 0, null);
			document.addObserver(this, "downloadProgress", 0, null);
			document.addObserver(this, "coverImage", 0, null);
		}
	}

	ArrayList<String> buttonTitles() {
		return buttonTitles;
	}

	ArrayList<Integer> coverImageStates() {
		return coverImageStates;
	}
	
	// delegate
	public DocumentPickerSourceDelegate delegate()
	{
		return delegate;
	}

	public Document documentForView(View view) {
		Document d = null;

		// Iterate over all views
		if (views != null) {
			int i = 0;
			for (int vi = 0; vi < views.size(); ++vi) {
				ViewGroup v = (ViewGroup)views.get(vi);
				
				// A direct match returns at once; otherwise the ancestors of the view are walked.
				// If several listed views are ancestors, the last one in the list wins, because
				// the loop keeps going after an ancestor match.
				if (v == view) {
					return documents.get(i);
				}

				// Check if the view in question is contained within this document's view
				ViewParent p = view.getParent();
				while (p != null) {
					if (v == p) {
						d = documents.get(i);
						break;
					}
					else {
						p = p.getParent();
					}
				}
				
				++i;
			}
		}
		
		return d;
	}

	// items
	public ArrayList<Document> documents()
	{
		return documents;
	}

	void forceImageUpdate(ImageView coverView, Bitmap bitmap) {
		// The view is detached before its bitmap is recycled and reattached at its old child index
		// afterwards, so sibling order and the view's position in the layout are kept.
		ViewGroup parent = (ViewGroup)coverView.getParent();
		int index = parent.indexOfChild(coverView);
		parent.removeView(coverView);
		BitmapDrawable coverDrawable = (BitmapDrawable)coverView.getDrawable();
		Bitmap coverBitmap = null;
		if (coverDrawable != null) {
			coverBitmap = coverDrawable.getBitmap();
		}

		// Release the old bitmap
		coverView.setImageBitmap(null);
		coverView.setImageDrawable(null);
		if (coverBitmap != null) {
			// Recycling happens only after the ImageView no longer references the bitmap, so the
			// view never tries to draw a recycled bitmap.
			coverBitmap.recycle();
		}
		parent.addView(coverView, index);
		
		if (bitmap != null) {
			coverView.setImageBitmap(bitmap);
		}
		
	}

	public Object init() {
		// The list order must match the document state numbers, because refreshButton reads the
		// label for a state with buttonTitles.get(state).
		setButtonTitles(new ArrayList<String>(Arrays.asList(new String[]{
					StringUtils.getLocalizedString("pugpig_button_docpicker_new", "Download"),
					StringUtils.getLocalizedString("pugpig_button_docpicker_updated", "Update"),
					StringUtils.getLocalizedString("pugpig_button_docpicker_authorising", "Authorising..."),
					StringUtils.getLocalizedString("pugpig_button_docpicker_downloading", "Downloading..."),
					StringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking..."),
					StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read"),
					StringUtils.getLocalizedString("pugpig_button_docpicker_clearing", "Resetting..."),					
					StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy")
		}
		)));
		
		// Network reachability changes and the auth-change notification both call refreshButtons,
		// because button labels depend on being online and on purchase status.
		NetworkReachability.addObserver(this, "refreshButtons");
		NotificationCenter.addObserver(this, "refreshButtons", "KGAuthChangeNotification", null);
		return this;
	}

	boolean loadingCover() {
		return loadingCover;
	}
	
	public void observeValueForKeyPath(String keypath, Object object, Dictionary change, Object context){
		// Changes to the coverImage key reload the cover; changes to state and downloadProgress
		// update only the progress bar and the button.
		boolean isCoverImage = keypath.equals("coverImage");
		Document document = (Document)object;
		
		if (isCoverImage) {
			refreshCoverImageForDocument(document);
		}
		else {
			refreshProgressForDocument(document);
		}
	}
	
	// Priority document
	public Document priorityDocument()
	{
		return priorityDocument;
	}

	// Update the button title and enabled state for a document
	public void refreshButton(Button button, Document d) {
		
		String txt = "";

		boolean isOnline = NetworkReachability.isNetworkReachable();
		// States 2, 3, 4 and 6 show their own label with the button disabled, so the user cannot
		// act while work is in progress.
		if (d.state()==6 || 
				d.state()==3 || 
				d.state()==4 || 
				d.state()==2) {
			txt = buttonTitles.get(d.state());
			button.setEnabled(false);
		}
		else if (d.state()==5 ||
				(d.state()==1 && !isOnline)) {
			// Index 5 is the "Read" label. An offline document in state 1 is offered for reading
			// rather than updating, since it cannot be updated without a network.
			txt = buttonTitles.get(5);
			button.setEnabled(true);
		}
		else if (d.requiresAuthorisation() && !d.isPurchased()) {
			// Needs to be purchased
			txt = buttonTitles.get(7);
			button.setEnabled(true);
		}
		else if (d.state()!=1 &&
				d.state()!=0) {
			// For other states, such as 7 or above, the text is cleared but the enabled flag is
			// left as it was.
			txt = "";
		}
		else {
			// Only states 0 and 1 reach this branch, giving "Download" or "Update".
			txt = buttonTitles.get(d.state());
			button.setEnabled(true);
		}
				
		button.setText(txt);
	}

	void refreshButtons() {
		if (views == null) {
			return;
		}
		
		for (int i = 0; i < documents.size(); ++i) {
			View view = views.get(i);
			Button button = view.findViewWithTag(KGCoverStateRetryLoading);
			if (button != null) {
				Document d = documents.get(i);
				refreshButton(button, d);
			}
		}			
	}

	// Private: Update cover image at the index
	void refreshCoverImageForDocument(Document document) {
		// Find index of view
		int index = documents.indexOf(document);
			
		if (index == -1) {
			return;
		}
		
		View view = views.get(index);
		// Clears the current image and marks the cover Hidden, so that renderDocuments queues a
		// fresh load for it if the view is visible.
		ImageView coverView = view.findViewWithTag(KGCoverStateLoading);
		if (coverView != null) {
			forceImageUpdate(coverView, null);
		}
		coverImageStates.set(index, KGCoverStateHidden);
		
		View indicator = view.findViewWithTag(KGCoverStateReady);	
		if (indicator != null) {
			indicator.setVisibility(View.GONE);
		}	
		
		renderDocuments();		
	}

	// Let the delegate refresh each document view; covers whose size changed are marked for refresh
	public void refreshDocuments() {
		if (delegate == null || documents == null) {
			return;
		}
		
		for (int i = 0; i < documents.size(); ++i)
		{
			View view = views.get(i);
			Document d = documents.get(i);
			View coverView = view.findViewWithTag(KGCoverStateLoading);
			// The delegate may resize the cover while refreshing. A Ready cover whose size changed
			// is marked NeedsRefresh, so the next render reloads it at the new size.
			Size originalSize = new Size(coverView.getWidth(), coverView.getHeight());
			delegate.documentPickerSourceDidRefreshDocument(this, d, view);
			Size newSize = new Size(coverView.getWidth(), coverView.getHeight());
			if (!originalSize.equals(newSize) && coverImageStates.get(i) == KGCoverStateReady) {
				coverImageStates.set(i, KGCoverStateNeedsRefresh);
			}
		}
	}

	// Private: update progress
	void refreshProgressForDocument(Document d) {
		int index = documents.indexOf(d);
		if (index == -1) {
			return;
		}

		View view = views.get(index);
		ProgressView progressView = view.findViewWithTag(KGCoverStateBroken);
		if (progressView != null) {
			// Visible only in states 3 and 4; the progress value is updated even when the bar is
			// hidden.
			progressView.setVisibility(d.state()==3 || d.state()==4 ? View.VISIBLE : View.GONE);
			progressView.setProgress(d.downloadProgress());
		}
		
		Button button = view.findViewWithTag(KGCoverStateRetryLoading);
		if (button != null) {
			refreshButton(button, d);
		}
	}

	void refreshWithPreviousDocuments(ArrayList previousDocuments) {
		// By this point setDocuments has already replaced documents, so this counts the new
		// documents, and the old views and states are still those of previousDocuments.
		int previousCount = documents != null ? documents.size() : 0;
		ArrayList<View> previousViews = previousDocuments != null ? views : null;
		ArrayList<Integer> previousCovers = previousDocuments != null ? coverImageStates : null;

		// Iterate over new documents
		if (previousCount == 0) {
			setViews(null);
			setCoverImageStates(null);
		}
		else {
			setViews(new ArrayList<View>(previousCount));
			setCoverImageStates(new ArrayList<Integer>(previousCount));
			// The first document becomes the priority, so covers load from the top of the list.
			setPriorityDocument(documents.get(0));
			
			for (int i = 0; i < documents.size(); ++i) {
				// Reuse the view of a document that was already shown
				Document d = documents.get(i);
				View view = null;
				
				int previousIndex = 0;
				int previousCoverState = KGCoverStateHidden;
				
				// A document that was already listed keeps its view; if its cover was Ready, it
				// becomes NeedsRefresh so that the old image stays shown while it reloads.
				if (previousDocuments != null && (previousIndex = previousDocuments.indexOf(d)) != -1) {
					view = previousViews.get(previousIndex);
					if (previousCovers.get(previousIndex) == KGCoverStateReady) {
						previousCoverState = KGCoverStateNeedsRefresh;
					}
				}
				
				if (view == null) {
					// Create view
					view = createViewForDocument(d, new Size(768, 1024));
					if (delegate != null) {
						delegate.documentPickerSourceDidAddControlsForDocument(this, d, view);
					}
				}
					
				views.add(view);
				coverImageStates.add( previousCoverState );
			}
		}
		
		// Iterate over previous documents (deleted ones)
		if (previousViews != null && delegate != null) {
			for (int i = 0; i < previousViews.size(); ++i) {
				View pv = previousViews.get(i);
				// Any old view that was not reused belongs to a removed document; index i of
				// previousViews still matches previousDocuments because both were built together.
				if (views == null || !views.contains(pv)) {
					delegate.documentPickerSourceDidRemoveDocument(this, (Document)previousDocuments.get(i), pv);
				}
			}
		}
		
		// Update buttons
		refreshButtons();
		refreshDocuments();
		renderDocuments();
	}

	// Stop listening to changes to documents
	void removeDownloadObservers()
	{
		if (documents == null) {
			return;
		}

		for (int i = 0; i < documents.size(); ++i) {
			Document document = documents.get(i);
			document.removeObserver(this, "state");
			document.removeObserver(this, "downloadProgress");
			document.removeObserver(this, "coverImage");
		}
	}

	// Notify the delegate and update each cover image
	public void renderDocuments()
	{
		if (documents != null) {
			for (int i = 0; i < documents.size(); ++i) {
				Document document = documents.get(i);
				View view = views.get(i);
				if (delegate != null) {
					// The delegate sees each view before its cover state is checked, so it can
					// change visibility, which decides whether the cover loads or is cleared.
					delegate.documentPickerSourceWillRenderDocument(this, document, view);
				}
				updateCoverImageForItem(i);
			}
		}
	}

	void scheduleCoverUpdates() {
		if (loadingCover) {
			return;
		}
		
		// Check & update states
		int indexToLoad = nextQueuedItem();
		if (indexToLoad == -1) {
			return;
		}
		
		// Queue next item
		coverImageStates.set( indexToLoad, coverImageStates.get(indexToLoad) == KGCoverStateFailed ? KGCoverStateRetryLoading : KGCoverStateLoading );
		setLoadingCover(true);

		final Document document = documents.get(indexToLoad);
		final View view = views.get(indexToLoad);
		// The target size is read from the cover image on the main thread, before the background
		// load starts.
		final Size size = new Size(view.findViewWithTag(KGCoverStateLoading).getWidth(), view.findViewWithTag(KGCoverStateLoading).getHeight());
		Dispatch.globalQueue(0).post(new Runnable() {
			@Override
			public void run() {
				// Get image
				final Bitmap bitmap = document.coverImage(size);

				// Mark as loading complete
				Dispatch.mainQueue().post(new Runnable() {
					@Override
					public void run() {
						if (documents != null) {
							// The list may have changed during the load, so the document's index
							// is looked up again instead of reusing indexToLoad.
							int index = documents.indexOf(document);
							if (index != -1) {
								int state = coverImageStates.get(index);
								
								// Check index hasn't changed and that it's in a state that can be updated
								if (state == KGCoverStateLoading || state == KGCoverStateRetryLoading) {
									if (bitmap != null) {
										final View view = views.get(index);

										final ImageView coverView = view.findViewWithTag(KGCoverStateLoading);
										forceImageUpdate(coverView, bitmap);

										View indicator = view.findViewWithTag(KGCoverStateReady);	
										if (indicator != null) {
											indicator.setVisibility(View.GONE);
										}		
										
										coverImageStates.set(index, KGCoverStateReady);
									}
									else {
										// A first failure becomes Failed, which nextQueuedItem can
										// retry; a failed retry becomes Broken.
										coverImageStates.set(index, state==KGCoverStateLoading ? KGCoverStateFailed : KGCoverStateBroken);	
									}
								}
							}
						}

						// Clearing the flag and rescheduling happen even when the result was
						// dropped, so the queue keeps draining until nextQueuedItem returns -1.
						setLoadingCover(false);
						Dispatch.performSelectorAfterDelay(DocumentPickerSource.this, "scheduleCoverUpdates", null, 0.0);
					}
				});
			}
		});
	}

	void setButtonTitles(ArrayList<String> buttonTitles) {
		this.buttonTitles = buttonTitles;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	void setCoverImageStates(ArrayList<Integer> coverImageStates) {
		this.coverImageStates = coverImageStates;
	}


	// Set delegate
	public void setDelegate(DocumentPickerSourceDelegate delegate) {
		if(delegate != this.delegate)
		{
			// The old delegate is told that every view was removed before the new one is told that
			// every view was added, so each delegate sees matching add and remove calls.
			if (views != null && this.delegate != null) {
				for (int i = 0; i < views.size(); ++i) {
					Document d = documents.get(i);
					View view = views.get(i);
					this.delegate.documentPickerSourceDidRemoveDocument(this, d, view);
				}
			}
				
			this.delegate = delegate;
			
			if (views != null && this.delegate != null) {
				for(int i = 0; i < views.size(); ++i) {
					Document d = documents.get(i);
					View view = views.get(i);
					this.delegate.documentPickerSourceDidAddControlsForDocument(this, d, view);
				}
			}
		}
	}
	
	// Set Items
	public void setDocuments(ArrayList<Document> documents) {
		if (documents != this.documents) {
			// Observers are removed from the old list before the field is replaced; afterwards
			// they could no longer be reached through documents.
			setPriorityDocument(null);
			removeDownloadObservers();
			ArrayList<Document> previousDocuments = this.documents;
			
			// Copying the list means later changes to the caller's list do not affect the
			// index-aligned views and states.
			this.documents = (documents != null ? new ArrayList<Document>(documents) : null);
			
			addDownloadObservers();
			refreshWithPreviousDocuments(previousDocuments);
		}
	}

	void setLoadingCover(boolean loadingCover) {
		this.loadingCover = loadingCover;
	}

	// Set priority document
	public void setPriorityDocument(Document priorityDocument)
	{
		this.priorityDocument = priorityDocument;
	}

	void setViews(ArrayList<View> views) {
		this.views = views;
	}

	boolean shouldScaleImage(Bitmap bitmap, Size totalSize) {
		// True only when the bitmap is larger than the target in both width and height.
		return (bitmap.getWidth() > totalSize.width && bitmap.getHeight() > totalSize.height);
	}

	// Private: Update cover image at the index
	void updateCoverImageForItem(int index) {
		// Check if this view is visibile
		View view = views.get(index);
		int state = coverImageStates.get(index);
		View indicator = view.findViewWithTag(KGCoverStateReady);	
			
		if (view.getVisibility()==View.VISIBLE) {
			// Only Hidden and NeedsRefresh covers are queued; Queued, Loading and Ready ones are
			// left alone, so repeated renders do not start duplicate loads.
			if (state == KGCoverStateHidden || state == KGCoverStateNeedsRefresh) {
				// Update image
				coverImageStates.set(index, KGCoverStateQueued);
				
				if (indicator != null) {
					// The spinner appears only for a cover with no image; a NeedsRefresh cover
					// keeps its old picture, so no spinner is shown.
					indicator.setVisibility(state==KGCoverStateNeedsRefresh ? View.GONE : View.VISIBLE);	
				}	
				
				Dispatch.performSelectorAfterDelay(this, "scheduleCoverUpdates", null, 0.0);
			} 
		}
		else {
			// Clear image
			if (state != KGCoverStateHidden) {
				coverImageStates.set(index, KGCoverStateHidden);
				
				if (indicator != null) {
					indicator.setVisibility(View.GONE);	
				}				
				
				ImageView coverView = view.findViewWithTag(KGCoverStateLoading);			
				forceImageUpdate(coverView, null);
			}				
		}
	}

	ArrayList<View> views() {
		return views;
	}
}
