/*
 * Default hook for one source type: it wraps the document in a plain DocumentDataSource, which
 * Document.dataSource caches after the first call.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;

/**
 * Serves the documents of one source type; a subclass may give them a custom data source
 */
public class DocumentTypeDelegate {
	public DocumentDataSource dataSourceForDocument(Document document) {
		return new DocumentDataSource(document);
	}
}
