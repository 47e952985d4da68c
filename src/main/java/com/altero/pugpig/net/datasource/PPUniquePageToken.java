/*
 * Value object for one page: two tokens are equal when the string forms of their URLs are equal,
 * and hashCode uses the same string, so hash-based collections match pages by text. A null URL
 * makes equals and hashCode throw.
 */
package com.altero.pugpig.net.datasource;

import java.net.URL;

/**
 * Names one page of a document by its URL
 */
public class PPUniquePageToken {
	private final URL url;

	public PPUniquePageToken(URL url) {
		this.url = url;
	}

	public URL url() {
		return url;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PPUniquePageToken && url.toString().equals(((PPUniquePageToken) other).url.toString());
	}

	@Override
	public int hashCode() {
		return url.toString().hashCode();
	}
}
