/*
 * TiledTableOfContents implements this and hands itself to its adapter, so it learns of section
 * expansion and card clicks.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * Told of what the user does in a table of contents
 */
public interface RecyclerViewDelegate {
	void sectionExpand(String title, boolean expanded);

	void contentsItemClicked(PPUniquePageToken pageToken);
}
