/*
 * Robolectric tests of TiledTableOfContents shown as a popover. Each Section gets one RecyclerView
 * row with a themed title and a horizontal list of ArticleView cards for that section's Articles.
 * The setup fills the adapter's sections and articles before presenting, then settles the main
 * looper so the animations end. The tests tap rows to expand and collapse them, tap cards to open
 * a page, and use edit mode with a long press and drag to reorder the sections.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.Section;

import org.junit.Before;
import org.junit.Test;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TiledTableOfContentsTest extends TestSupport {
	/**
	 * Records each sectionExpand call as title=expanded in place of the base behaviour, so the
	 * tests can check which expansions were reported.
	 */
	public static class Contents extends TiledTableOfContents {
		final List<String> expansions = new ArrayList<>();

		@Override
		public void sectionExpand(String title, boolean expanded) {
			expansions.add(title + "=" + expanded);
		}
	}

	private Contents contents;
	private RecyclerView list;

	@Before
	public void presentContents() {
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		contents = new Contents();
		// Articles are keyed by section title, so the map keys here match the Section titles.
		contents.adapter().sections().addAll(asList(new Section("News", 65793, 65793), new Section("Sport", Color.RED, Color.YELLOW)));
		contents.adapter().articles().put("News", articles("n1", "n2"));
		contents.adapter().articles().put("Sport", articles("s1"));
		PPPopoverManager manager = new PPPopoverManager(activity, container);
		// The contents get a document before the first settle, and the RecyclerView read back is
		// the fragment's root view.
		manager.present(contents, null, "contents");
		manager.setDocument(document("1", false));
		settle();
		list = (RecyclerView) contents.getView();
	}

	/**
	 * Builds the token for file:/issue/<name>.html. The checked MalformedURLException becomes an
	 * AssertionError so the helper can be used in expressions.
	 */
	private static PPUniquePageToken token(String name) {
		try {
			return new PPUniquePageToken(new URL("file:/issue/" + name + ".html"));
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		}
	}

	private static ArrayList<Article> articles(String... names) {
		ArrayList<Article> articles = new ArrayList<>();
		for (String name : names) {
			articles.add(new Article(name, token(name)));
		}
		return articles;
	}

	/**
	 * Two seconds past idle let the row expand and collapse animations end.
	 */
	private static void settle() {
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
	 * works for rows on screen.
	 */
	private View part(int row, int id) {
		return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
	}

	/**
	 * A card is the child at the given index of the row's linear_layout.
	 */
	private ArticleView card(int row, int index) {
		return (ArticleView) ((LinearLayout) part(row, R.id.linear_layout)).getChildAt(index);
	}

	private void tapRow(int row) {
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
	}

	@Test
	public void eachSectionHasAThemedRowWithItsArticleCards() {
		assertEquals(2, list.getChildCount());
		TextView news = (TextView) part(0, R.id.sectionTitle);
		assertEquals("News", news.getText().toString());
		assertEquals(Color.WHITE, news.getCurrentTextColor()); // the theme's dark text does not read on its dark rows
		assertEquals(22f, news.getTextSize(), 0);
		assertEquals(Color.YELLOW, ((TextView) part(1, R.id.sectionTitle)).getCurrentTextColor());
		View sportRow = list.findViewHolderForAdapterPosition(1).itemView;
		// The row background is a RippleDrawable whose first layer is the section's colour.
		assertEquals(Color.RED, ((ColorDrawable) ((RippleDrawable) sportRow.getBackground()).getDrawable(0)).getColor());
		assertEquals(2, ((LinearLayout) part(0, R.id.linear_layout)).getChildCount());
		assertEquals("n2", card(0, 1).getText().toString());
		// Each card carries its article's page token as its tag.
		assertEquals(token("s1"), card(1, 0).getTag());
	}

	@Test
	public void aTapOnARowExpandsOrCollapsesIt() {
		tapRow(0);
		tapRow(0); // during the animation: ignored
		settle();
		// Only one expansion results: expanded() is true, the horizontal list is shown and
		// expand_group has an animation.
		assertTrue(contents.adapter().sections().get(0).expanded());
		assertEquals(View.VISIBLE, part(0, R.id.horizontal_list).getVisibility());
		assertNotNull(part(0, R.id.expand_group).getAnimation());
		tapRow(0);
		settle();
		assertEquals(View.GONE, part(0, R.id.horizontal_list).getVisibility());
		assertEquals(asList("News=true", "News=false"), contents.expansions);
	}

	@Test
	public void aTapOnACardOpensThatPageAndCloses() {
		// The card whose tag equals the current page token is the selected one.
		contents.setPageToken(token("n2"));
		settle();
		assertTrue(card(0, 1).isSelected());
		assertFalse(card(0, 0).isSelected());
		// Tapping n1 starts an activity with that page's URL and removes the contents fragment.
		card(0, 0).performClick();
		settle();
		assertEquals("file:/issue/n1.html", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(contents.isAdded());
	}

	@Test
	public void editModeCollapsesTheRowsAndLetsThemBeDragged() {
		// News is expanded before edit mode, so the test can check that edit mode collapses it and
		// that leaving edit mode shows it again.
		tapRow(0);
		contents.adapter().sections().add(new Section("Arts", Color.RED, Color.YELLOW));
		settle();
		contents.setEditMode(true);
		settle();
		for (int row = 0; row < 2; row++) {
			assertEquals(View.VISIBLE, part(row, R.id.drag_section).getVisibility());
			assertEquals(View.GONE, part(row, R.id.expand_group).getVisibility());
			assertEquals(View.GONE, part(row, R.id.horizontal_list).getVisibility());
		}
		// A tap in edit mode reports nothing, so only the expansion from before remains.
		tapRow(1);
		settle();
		assertEquals(asList("News=true"), contents.expansions);

		long t = SystemClock.uptimeMillis();
		// A down at y 20 on the first row is held for a second as a long press, then moves down in
		// steps of 10 and lifts at 160. After the drag, News is at index 2 and Arts is at row 1.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a long press on News
		for (int y = 30; y <= 160; y += 10) { // over Sport and Arts
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, y < 160 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 50, y, 0));
			settle();
		}
		assertEquals("Arts", ((TextView) part(1, R.id.sectionTitle)).getText().toString());
		assertEquals("News", contents.adapter().sections().get(2).title());
		contents.setEditMode(false);
		settle();
		assertEquals(View.VISIBLE, part(0, R.id.expand_group).getVisibility());
		assertEquals(View.GONE, part(0, R.id.drag_section).getVisibility());
		assertEquals(View.VISIBLE, part(2, R.id.horizontal_list).getVisibility()); // News, expanded again
	}
}
