/*
 * Immutable pair of a title and the page token that ArticleView stores as its tag and compares
 * with the selected page.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * An article of the table of contents: its title and its page
 */
public class Article {
	private final String title;
	private final PPUniquePageToken pageToken;

	public Article(String title, PPUniquePageToken pageToken) {
		this.title = title;
		this.pageToken = pageToken;
	}

	public String title() {
		return title;
	}

	public PPUniquePageToken pageToken() {
		return pageToken;
	}
}
