/*
 * Builds one fixed-size card from an article: a selectable TextView whose background and text
 * colours come from the current theme and change with the selected state. The page token stored as
 * its tag is what updateCard compares with the page being shown, so selection is driven from
 * outside by calling updateCard on each card.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;

/**
 * An article's card in a section's strip, tagged with the article's page token
 */
public class ArticleView extends TextView {
	/**
	 * Row 0 matches the selected state and row 1, being empty, matches every state; lookups take
	 * the first match, so the empty row must stay last.
	 */
	private static final int[][] SELECTED = {{android.R.attr.state_selected}, {}};

	public ArticleView(Context context, Article article, RecyclerViewDelegate delegate) {
		super(context);
		PPTheme theme = PPTheme.currentTheme();
		int backgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
		int selectedColor = theme.colorForKey("TableOfContents.Article.SelectedBackgroundColor");
		int textColor = theme.colorForKey("TableOfContents.Article.TextColor");
		StateListDrawable background = new StateListDrawable();
		background.addState(SELECTED[0], new ColorDrawable(selectedColor));
		background.addState(SELECTED[1], new ColorDrawable(backgroundColor));
		setBackground(background);
		// Each text colour is chosen against the background it sits on, so selected and plain
		// cards can differ.
		setTextColor(new ColorStateList(SELECTED, new int[] {PPTheme.colorForBackgroundColor(textColor, selectedColor), PPTheme.colorForBackgroundColor(textColor, backgroundColor)}));
		int padding = Math.round(theme.scaleToDisplayDensity(8));
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		setText(article.title());
		setTag(article.pageToken());
		LinearLayout.LayoutParams card = new LinearLayout.LayoutParams(Math.round(theme.scaleToDisplayDensity(160)), Math.round(theme.scaleToDisplayDensity(100)));
		// There is no right margin, so neighbouring cards in a strip end up one padding apart.
		card.setMargins(padding, padding, 0, padding);
		setLayoutParams(card);
	}

	/**
	 * Shows the card selected when it is the article of that page
	 */
	public void updateCard(PPUniquePageToken selectedToken) {
		setSelected(getTag().equals(selectedToken));
	}
}
