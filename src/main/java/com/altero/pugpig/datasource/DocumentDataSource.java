/*
 * Wraps one Document for viewers; the default DocumentTypeDelegate creates one, and
 * Document.dataSource caches it.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.net.Document;

/**
 * The data source of a document's content
 */
public class DocumentDataSource {
	private final Document document;

	public DocumentDataSource(Document document) {
		this.document = document;
	}

	public Document document() {
		return document;
	}
}
