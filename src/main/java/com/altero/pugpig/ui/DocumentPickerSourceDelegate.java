/*
 * Callbacks a DocumentPickerSource makes for one document and its view: after adding controls,
 * after a refresh, before rendering and after removal. Each callback receives the source, so one
 * delegate can serve several sources.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * The caller's side of a {@link DocumentPickerSource}: it adds its controls to each document's view
 */
public interface DocumentPickerSourceDelegate {
	void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource source, Document document, View view);

	void documentPickerSourceDidRefreshDocument(DocumentPickerSource source, Document document, View view);

	void documentPickerSourceWillRenderDocument(DocumentPickerSource source, Document document, View view);

	void documentPickerSourceDidRemoveDocument(DocumentPickerSource source, Document document, View view);
}
