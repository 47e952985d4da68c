/*
 * Fragment base for popovers: the caller gives it a delegate, document and page token through the
 * setters, and the delegate lets it hide, show, move or destroy itself. By default a touch outside
 * asks the delegate to destroy it and always reports the touch as used.
 */
package com.altero.pugpig.ui;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A fragment shown as a popover by {@link PPPopoverManager}, which hands it its delegate
 */
public class PPPopover extends Fragment {
	protected PPPopoverDelegate delegate;
	protected Document document;
	protected PPUniquePageToken pageToken;

	public void setDelegate(PPPopoverDelegate delegate) {
		this.delegate = delegate;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public void setPageToken(PPUniquePageToken pageToken) {
		this.pageToken = pageToken;
	}

	/**
	 * A touch around the popover; by default the popover is destroyed
	 *
	 * @return {@code true} if the touch was used
	 */
	public boolean onOutsideTouch(MotionEvent event) {
		// With no delegate, the touch is still reported as used, but nothing closes.
		if (delegate != null) {
			delegate.destroy();
		}
		return true;
	}
}
