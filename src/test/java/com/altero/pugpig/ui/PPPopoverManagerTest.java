/*
 * Robolectric tests of PPPopoverManager, which shows fragments as named popovers inside a given
 * container and gives each one a fragment back stack entry. A popover view is found by the tag
 * PP_POPOVER_ plus its name, and its inner documentPaddedContainer holds the fragment's view. The
 * tests step the main looper, plus one extra second for transitions. They then check visibility,
 * layout, back stack counts, and the effect of outside taps, hide, display, destroy, remove,
 * delegate calls and activity recreation.
 */
package com.altero.pugpig.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;

public class PPPopoverManagerTest extends TestSupport {
	/**
	 * A plain fragment whose yellow view lets the test check that the inner container takes on the
	 * fragment's background colour.
	 */
	public static class Page extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = new View(inflater.getContext());
			view.setBackgroundColor(Color.YELLOW);
			return view;
		}
	}

	/**
	 * When stays is set this PPPopover returns true for an outside touch and keeps itself open;
	 * otherwise it defers to the base class, which the tap test shows closes it.
	 */
	public static class Popover extends PPPopover {
		boolean stays;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new View(inflater.getContext());
		}

		@Override
		public boolean onOutsideTouch(MotionEvent event) {
			return stays || super.onOutsideTouch(event);
		}
	}

	private FrameLayout container;
	private PPPopoverManager manager;

	/**
	 * Each test gets a fresh container as the activity content, with a manager bound to it.
	 */
	@Before
	public void showContainer() {
		container = new FrameLayout(activity);
		activity.setContentView(container);
		manager = new PPPopoverManager(activity, container);
	}

	private View popover(String tag) {
		return container.findViewWithTag("PP_POPOVER_" + tag);
	}

	private FrameLayout inner(String tag) {
		return popover(tag).findViewById(R.id.documentPaddedContainer);
	}

	/**
	 * After idle(), one more second on the main looper lets the hide and destroy transitions
	 * finish before the test asserts.
	 */
	private static void waitForTransitions() {
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Sends a down event at (1, 1) on the popover's root view, which the tests treat as a tap
	 * outside the content.
	 */
	private void tap(String tag) {
		popover(tag).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitForTransitions();
	}

	@Test
	public void presentShowsTheFragmentInAPopoverOnTheRight() {
		Page page = new Page();
		// present returns the name it is given.
		assertEquals("a", manager.present(page, null, "a"));
		idle();
		assertEquals(View.VISIBLE, popover("a").getVisibility());
		FrameLayout inner = inner("a");
		assertSame(page.getView(), inner.getChildAt(0));
		assertEquals(Color.YELLOW, ((ColorDrawable) inner.getBackground()).getColor());
		// With null params the inner container is popover_width wide, full height, 30 from the
		// left and raised. Passed params set the margin instead (5 here) and give no elevation.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inner.getLayoutParams();
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.popover_width), params.width);
		assertEquals(MATCH_PARENT, params.height);
		assertEquals(30, params.leftMargin);
		assertTrue(inner.getElevation() > 0);

		FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		full.setMargins(5, 6, 7, 8);
		// With a null name, present returns a generated, non-empty name, which the test then uses
		// as the tag.
		String fresh = manager.present(new Page(), full, null);
		idle();
		assertFalse(fresh.isEmpty());
		assertEquals(5, ((RelativeLayout.LayoutParams) inner(fresh).getLayoutParams()).leftMargin);
		assertEquals(0, inner(fresh).getElevation(), 0);

		// Presenting again under the existing name a leaves two popovers and two back stack
		// entries after three presents.
		manager.present(new Page(), null, "a");
		idle();
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(2, container.getChildCount());
	}

	@Test
	public void aTapOutsideDestroysAFragmentAndLetsAPopoverDecide() {
		manager.present(new Page(), null, "page");
		idle();
		// An outside tap destroys a plain fragment's popover and pops its back stack entry.
		tap("page");
		assertNull(popover("page"));
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		Popover stays = new Popover();
		stays.stays = true;
		manager.present(new Popover(), null, "default");
		// An outside tap keeps the popover whose onOutsideTouch returns true. The default one
		// closes, leaving the container empty.
		manager.present(stays, null, "stays");
		idle();
		tap("stays");
		assertNotNull(popover("stays"));
		tap("default");
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void hideShowDestroyAndRemoveDriveThePopovers() {
		Page a = new Page();
		manager.present(a, null, "a");
		manager.present(new Page(), null, "b");
		idle();
		// hide makes the popover GONE and detaches the fragment once transitions run. display
		// shows it at once, and the same view is re-attached after idle.
		manager.hide("a");
		waitForTransitions();
		assertEquals(View.GONE, popover("a").getVisibility());
		assertTrue(a.isDetached());
		manager.display("a");
		assertEquals(View.VISIBLE, popover("a").getVisibility());
		idle();
		assertSame(a.getView(), inner("a").getChildAt(0));
		// A hide followed at once by display, before transitions run, leaves the fragment
		// attached.
		manager.hide("a");
		manager.display("a");
		waitForTransitions();
		assertFalse(a.isDetached());
		manager.destroy("a");
		waitForTransitions();
		assertEquals(0, container.getChildCount());
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		manager.present(new Page(), null, "c");
		manager.present(new Page(), null, "d");
		idle();
		// destroyAll removes every popover from the container.
		manager.destroyAll();
		waitForTransitions();
		assertEquals(0, container.getChildCount());

		Page e = new Page();
		manager.present(e, null, "e");
		idle();
		// remove takes the fragment out, but unlike destroy it leaves one back stack entry behind.
		manager.remove(e);
		idle();
		assertFalse(e.isAdded());
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

		// Hidden as the activity is stopped and recreated; a fresh manager wraps the restored popover
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		manager = new PPPopoverManager(controller.get(), new FrameLayout(activity));
		manager.present(new Page(), null, "r");
		idle();
		manager.hide("r");
		Bundle saved = new Bundle();
		controller.pause().stop().saveInstanceState(saved);
		waitForTransitions();
		controller.destroy();
		container = new FrameLayout(activity);
		new PPPopoverManager(Robolectric.buildActivity(AppCompatActivity.class).setup(saved).get(), container).present(new Page(), null, "s");
		idle();
		assertEquals(2, container.getChildCount());
	}

	@Test
	public void aPopoverDrivesItselfThroughItsDelegate() {
		Popover popover = new Popover();
		manager.present(popover, null, "p");
		idle();
		// The delegate field that present gives a PPPopover drives the same hide, show, layout and
		// destroy steps as the manager.
		popover.delegate.hide();
		waitForTransitions();
		assertEquals(View.GONE, popover("p").getVisibility());
		popover.delegate.show();
		assertEquals(View.VISIBLE, popover("p").getVisibility());
		FrameLayout.LayoutParams small = new FrameLayout.LayoutParams(100, 200);
		// The popover view keeps this same params object, and its width and height are copied onto
		// the inner container.
		popover.delegate.setLayoutParams(small);
		assertSame(small, popover("p").getLayoutParams());
		assertEquals(100, inner("p").getLayoutParams().width);
		assertEquals(200, inner("p").getLayoutParams().height);
		popover.delegate.destroy();
		waitForTransitions();
		assertNull(popover("p"));
	}

	@Test
	public void theDocumentAndPageReachEveryPopover() throws Exception {
		Popover one = new Popover(), two = new Popover();
		manager.present(one, null, "1");
		manager.present(new Page(), null, "2");
		manager.present(two, null, "3");
		idle();
		Document document = document("1", false);
		PPUniquePageToken page = new PPUniquePageToken(new URL("file:/issue/page1.html"));
		// The document and page token reach both PPPopovers, even though they were presented
		// before these calls.
		manager.setDocument(document);
		manager.setPageToken(page);
		assertSame(document, one.document);
		assertSame(document, two.document);
		assertSame(page, one.pageToken);
		assertSame(page, two.pageToken);
	}
}
