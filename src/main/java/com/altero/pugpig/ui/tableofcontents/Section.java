/*
 * Holds a section's title and two colours fixed at construction, plus an expanded flag, which is
 * its only mutable state.
 */
package com.altero.pugpig.ui.tableofcontents;

/**
 * A section of the table of contents; a colour of 65793 is not set, and the theme's is used
 */
public class Section {
	private final String title;
	private final int backgroundColor;
	private final int color;
	/**
	 * Starts false through Java's default and changes only through setExpanded.
	 */
	private boolean expanded;

	public Section(String title, int backgroundColor, int color) {
		this.title = title;
		this.backgroundColor = backgroundColor;
		this.color = color;
	}

	public String title() {
		return title;
	}

	public boolean expanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int backgroundColor() {
		return backgroundColor;
	}

	public int color() {
		return color;
	}
}
