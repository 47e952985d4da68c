/*
 * Shows the table of contents as a popover holding one RecyclerView, created in onCreateView,
 * whose adapter is built with this class as its delegate. setPageToken passes the page on to the
 * adapter so the matching card is selected. A card click sets that page, asks the Application
 * delegate to open the document there, then destroys the inherited delegate. The editMode field is
 * shared with dragCallback, which allows long-press dragging only while it is true.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.PPPopover;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;

/**
 * The tiled table of contents popover: one row per section, each with a strip of article cards.
 * The caller fills {@code adapter().sections()} and {@code adapter().articles()}.
 */
public class TiledTableOfContents extends PPPopover implements RecyclerViewDelegate {
	private final TiledRecyclerViewAdapter adapter = new TiledRecyclerViewAdapter(this);
	private RecyclerView recyclerView;
	private boolean editMode;

	// In edit mode a row is dragged to a new place; the rows move on screen while dragging, and the
	// adapter moves its section once the row is dropped
	final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
		// dragStart is -1 while no drag is under way; dragEnd holds the last target position.
		private int dragStart = -1, dragEnd;

		@Override
		public boolean isLongPressDragEnabled() {
			return editMode;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
			// Keeps only the first position of a drag, so dragging row 0 past rows 1 and 2 ends
			// with start 0 and end 2.
			if (dragStart < 0) {
				dragStart = dragged.getAdapterPosition();
			}
			dragEnd = target.getAdapterPosition();
			// Moves the row on screen only; the section data stays put until clearView.
			adapter.notifyItemMoved(dragged.getAdapterPosition(), dragEnd);
			return true;
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			// A long press released without any move leaves dragStart at -1, so nothing is moved.
			if (dragStart >= 0) {
				adapter.moveSection(dragStart, dragEnd);
				dragStart = -1;
			}
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		}
	};

	public TiledRecyclerViewAdapter adapter() {
		return adapter;
	}

	public String themeNamespace() {
		return "TiledTableOfContents";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		recyclerView = new RecyclerView(inflater.getContext());
		recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		recyclerView.setAdapter(adapter);
		new ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView);
		return recyclerView;
	}

	/**
	 * Selects the article of that page
	 */
	@Override
	public void setPageToken(PPUniquePageToken pageToken) {
		super.setPageToken(pageToken);
		adapter.setSelectedArticle(pageToken);
	}

	/**
	 * In edit mode every section is collapsed and can be dragged to a new place
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		adapter.setEditMode(editMode);
		// The view may not exist yet; in that case only the adapter learns the new mode.
		if (recyclerView != null) {
			// once the rows are bound in the new mode
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed first so that the refresh runs only once, on the layout that follows
					// the mode change.
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Only the child rows attached right now are visited.
					for (int i = 0; i < recyclerView.getChildCount(); i++) {
						TiledRecyclerViewHolder.refreshSection((TiledRecyclerViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i)));
					}
				}
			});
		}
	}

	@Override
	public void sectionExpand(String title, boolean expanded) {
	}

	/**
	 * Opens the document at that page and closes the table of contents
	 */
	@Override
	public void contentsItemClicked(PPUniquePageToken pageToken) {
		setPageToken(pageToken);
		Application.delegate().openDocument(document, pageToken.url());
		if (delegate != null) {
			delegate.destroy();
		}
	}
}
