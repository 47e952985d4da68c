/*
 * Hosts fragments as popover panels inside a given container view, each keyed by a caller key
 * (often a URL) and tracked through the fragment back stack. add commits the fragment without a
 * container, using the prefix plus the key as both its fragment tag and its back stack name. The
 * back stack listener then wraps each unparented fragment view in a hidden RelativeLayout holding
 * a FrameLayout and adds the wrapper to the container. show makes the wrapper visible; present
 * posts show after add. hide makes the wrapper GONE and later detaches the fragment, and destroy
 * pops the entry and removes the wrapper; per-key layout params feed both wrapper creation and
 * shadow setup.
 */
package com.altero.pugpig.ui;

import android.animation.LayoutTransition;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PPPopoverManager {

	private final AppCompatActivity activity;
	private final ViewGroup container;
	/**
	 * Maps each unprefixed key to the params from add or setLayoutParams, already defaulted by
	 * getLayoutParams. No method removes entries, so a key keeps its params after destroy until
	 * add or setLayoutParams overwrites them.
	 */
	private Map<String, FrameLayout.LayoutParams> tagLayoutParams = new HashMap<>();

	/**
	 * Back stack names, fragment tags and wrapper view tags are all this prefix plus the key,
	 * which separates the manager's entries from any others.
	 */
	private static final String tagPrefix = "PP_POPOVER_";

	public PPPopoverManager(AppCompatActivity activityIn, ViewGroup viewGroup) {
        this.activity = activityIn;
        this.container = viewGroup;
        this.container.setLayoutTransition(new LayoutTransition()); // Allow animations
        // Fires once queued commits from add or pops from destroy have run, and keeps the
        // container's wrappers in step with the back stack: new fragment views are wrapped first,
        // then wrappers whose key has left the stack are dropped.
        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Map<String, Fragment> fragments = fragments(); // Tag to fragment
                for (String tag : fragments.keySet()) { // Stage 1 creating views for all unparented fragments
                    Fragment fragment = fragments.get(tag);

                    // A view with no parent has not been wrapped yet. Already placed views are
                    // skipped so a fragment never gets two wrappers. A fragment restored with its
                    // activity has no stored params and gets the default ones.
                    if (fragment != null && fragment.getView() != null && fragment.getView().getParent() == null) {
                        // The wrapper is added hidden; it only becomes visible when show runs.
                        addView(createPopoverView(fragment, tag, getLayoutParams(tagLayoutParams.get(tag))));
                    }
                }

                // Second pass. For views in the container that are not in backstack, destroy them
                for (int i = container.getChildCount() - 1; i >= 0; i--) {

                    // Walking from the last child keeps the indices valid while destroy removes
                    // children. A child whose tag lacks the prefix gives a null key and is left
                    // alone.
                    String tag = (String) container.getChildAt(i).getTag();
                    String url = getTagFromPrefixed(tag);

                    if (url != null && !fragments.containsKey(url)) {
                        // Here the key is no longer in the stack, so destroy mainly hides and
                        // removes the orphaned wrapper.
                        destroy(url);
                    }
                }
            }
        });
    }

    // Remove a fragment instance but don't destroy any tracking/views.
    private void removeFragment(Fragment fragment) {
        // commit is asynchronous, so the removal runs later on the main thread. The back stack
        // entry for this fragment stays in place.
        if (activity != null && !activity.isDestroyed()) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }

    private void addView(View v) {
        container.addView(v);
    }

    private void showWithTag(String tag) {
        show(tag);
    }

    private RelativeLayout createPopoverView(final Fragment fragment, final String tag, FrameLayout.LayoutParams layoutParams) {
        final View fragmentView = fragment.getView();

        RelativeLayout outer = new RelativeLayout(activity);

        // getView and the listener's second pass find wrappers by this prefixed tag.
        outer.setTag(tagPrefix + tag); // Tag to allow us to populate with fragments
        outer.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touches that reach the wrapper, not those consumed by the fragment's own
                // views, land here. A PPPopover decides for itself; any other fragment is
                // destroyed on the first such event.
                if (fragment instanceof PPPopover) {
                    PPPopover popover = (PPPopover) fragment;
                    return popover.onOutsideTouch(event);
                } else {
                    // Default tap off to destroy
                    destroy(tag);
                    return true;
                }
            }
        });

        FrameLayout innerLayout = new FrameLayout(activity);

		// Only a plain ColorDrawable background is copied to the inner frame; other drawables stay
		// on the fragment view alone.
		if (fragmentView.getBackground() instanceof ColorDrawable) {
			innerLayout.setBackgroundColor(((ColorDrawable) fragmentView.getBackground()).getColor());
		}
		innerLayout.setId(R.id.documentPaddedContainer);

		// The fragment view fills the inner frame, so the panel's size and margins come from the
		// frame's params set in drawShadowIfNeeded.
		FrameLayout.LayoutParams zeroMarginParamsFullScreen = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		zeroMarginParamsFullScreen.setMargins(0,0,0,0);

		fragmentView.setLayoutParams(zeroMarginParamsFullScreen);

        innerLayout.addView(fragmentView);
        outer.addView(innerLayout);

        // Appearance happens through show's visibility change, which the container's
        // LayoutTransition animates.
        outer.setVisibility(View.GONE);
        drawShadowIfNeeded(outer, layoutParams);

        return outer;
    }

	/**
	 * Sizes and places the inner frame from the given params and, for a fixed pixel width, gives
	 * it an elevation shadow. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so they
	 * turn shadowing off. setLayoutParams calls this again, and the inner frame's params are
	 * replaced each time, but elevation set earlier is not cleared.
	 */
	private void drawShadowIfNeeded(ViewGroup outer, FrameLayout.LayoutParams layoutParams) {

        FrameLayout innerLayout = outer.findViewById(R.id.documentPaddedContainer);
		// Sort out shadowing
		boolean shadowing = layoutParams.width > 0;
		if (shadowing) {
			PPTheme theme = PPTheme.currentTheme();

			innerLayout.setClipToPadding(false);

			innerLayout.setOutlineProvider(ViewOutlineProvider.BOUNDS);
			innerLayout.setElevation(theme.scaleToDisplayDensity(10.0f));
		}

        RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        int extraMargin = 0;
        if (shadowing) {
            extraMargin = 30;
        }
        // With shadowing, the left margin is 30 whatever leftMargin holds; the other margins come
        // from the params. For example, default params (popover_width wide, full height) give
        // margins 30, 0, 0, 0, and the frame is pinned to the right edge.
        innerLayoutParams.setMargins(extraMargin > 0 ? extraMargin : layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                layoutParams.bottomMargin);
        innerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        innerLayout.setLayoutParams(innerLayoutParams);
	}

    // Returns stripped out names (urls), from names in backstack
    private List<String> fragmentTags() {
        // Keys come out in back stack order from bottom to top; names without the prefix are
        // skipped.
        List<String> tags = new ArrayList<>();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            String name = fragmentManager.getBackStackEntryAt(i).getName();
            String tag = getTagFromPrefixed(name);
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * A key whose fragment can no longer be found is left out, so the listener's second pass
     * treats its wrapper as orphaned.
     */
    private Map<String, Fragment> fragments() {
        Map<String, Fragment> fragmentMap = new HashMap<>();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        List<String> tags = fragmentTags();
        for (String tag: tags) { // tags are urls
            Fragment fragment = fragmentManager.findFragmentByTag(tagPrefix + tag);
            if (fragment != null) {
                fragmentMap.put(tag, fragment);
            }
        }
        return fragmentMap;
    }

    private Fragment getFragmentByTag(String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return fragmentManager.findFragmentByTag(tagPrefix + tag);
    }

    /**
     * Null means the defaults: popover_width pixels wide, full height, gravity right. Non-null
     * params are returned as the same object.
     */
    private FrameLayout.LayoutParams getLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(
					Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        }
        return layoutParams;
    }

    /**
     * For example, "PP_POPOVER_abc" gives "abc"; null or unprefixed input gives null.
     */
    private String getTagFromPrefixed(String prefixed) {
        if (prefixed != null && prefixed.startsWith(tagPrefix)) {
            return prefixed.substring(tagPrefix.length());
        } else {
            return null;
        }
    }

    /**
     * Scans only direct children of the container and returns the first wrapper with the prefixed
     * tag, or null for a null key or no match.
     */
    private View getView(String tag) {
        if (tag != null) {
            String prefixedTag = tagPrefix + tag;

            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (prefixedTag.equals(child.getTag())) {
                    return child;
                }
            }
        }
        return null;
    }

	// INTERFACE ---------------------------------------------------------------------------------

	public String add(Fragment fragment, FrameLayout.LayoutParams layoutParams, String optionalTagOrURL) {
	    // Returns the key in use; a null or empty key becomes a random UUID. If a fragment with
	    // that key exists and is not being removed, nothing is committed, params and delegate stay
	    // unchanged, and the passed fragment goes unused.
	    String tag = optionalTagOrURL;
	    if (optionalTagOrURL == null || optionalTagOrURL.isEmpty()) {
            tag = UUID.randomUUID().toString();
        }

        Fragment existingFragment = getFragmentByTag(tag);
        if (existingFragment == null || existingFragment.isRemoving()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(fragment, tagPrefix + tag);
            ft.addToBackStack(tagPrefix + tag);
            // The fragment, its view and its wrapper only appear once this transaction runs and
            // the back stack listener fires.
            ft.commit();

            tagLayoutParams.put(tag, getLayoutParams(layoutParams));

            if (fragment instanceof PPPopover) {
                PPPopover popover = (PPPopover)fragment;
                final String unprefixedTag = tag;
                // The delegate lets a popover drive its own lifetime through the manager under its
                // unprefixed key.
                popover.setDelegate(new PPPopoverDelegate() {
                    @Override
                    public void destroy() {
                        PPPopoverManager.this.destroy(unprefixedTag);
                    }

                    @Override
                    public void hide() {
                        PPPopoverManager.this.hide(unprefixedTag);
                    }

                    @Override
                    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
                        PPPopoverManager.this.setLayoutParams(unprefixedTag, layoutParams);
                    }

                    @Override
                    public void show() {
                        PPPopoverManager.this.show(unprefixedTag);
                    }
                });
            }
        }
		return tag;
	}

	// Removes the fragment without touching the back stack or the popover views
	public void remove(Fragment fragment) {
		removeFragment(fragment);
	}

	public void display(String tag) {
		showWithTag(tag);
	}

	public void destroy(String tag) {
		// Hiding first makes the wrapper GONE and schedules a detach. The pop is inclusive by
		// name, so it also removes every entry above this one, and the listener then destroys
		// their wrappers.
		hide(tag);

        FragmentManager fragmentManager = null;
        if (activity != null && !activity.isDestroyed()) {
            fragmentManager = activity.getSupportFragmentManager();
        }
		if (fragmentManager != null) {
            try {
                fragmentManager.popBackStack(tagPrefix + tag, FragmentManager.POP_BACK_STACK_INCLUSIVE); // pop that down
            } catch (IllegalStateException e) {} // Thrown if the back stack can't be popped in the current state
        }

		// The wrapper is removed now rather than waiting for the listener, and the fragment is
		// detached if it is still found.
		View view = getView(tag);
		if (view != null) {
			container.removeView(view);

			Fragment fragment = getFragmentByTag(tag);
			if (fragment != null) {
				if (fragmentManager != null) {
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.detach(fragment);
					fragmentTransaction.commit();
				}
			}
		}
	}

    public void destroyAll() {
        // Works on a snapshot of keys. Destroying a lower key also pops the ones above it, so
        // later calls for those keys only hide and remove whatever views remain.
        List<String> tags = fragmentTags();
        for (String tag: tags) {
            destroy(tag);
        }
    }

	public void hide(String tag) {
		View v = getView(tag);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		// The detach is delayed by the container LayoutTransition's DISAPPEARING duration.
		final Fragment fragment = getFragmentByTag(tag);
		if (fragment != null) {

			// Wait for the disappearing layout transition to finish before detaching
			Handler handler = new Handler(Looper.getMainLooper());
			// The fragment stays attached for the length of the disappearing transition, so its
			// view still has content while animating out. A popover shown again by then stays attached.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A wrapper already removed by destroy gives null here, and the fragment is
					// still detached.
					View view = getView(tag);
					if (view != null && view.getVisibility() == View.VISIBLE) {
						return;
					}
					FragmentManager fragmentManager = activity.getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.detach(fragment);
					// The transition may end after the state is saved or the activity destroyed.
					fragmentTransaction.commitAllowingStateLoss();
				}
			}, container.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING));
		}
	}

	public String present(Fragment fragment, FrameLayout.LayoutParams layoutParams, String optionalTagOrURL) {

		// add only queues the transaction. The posted show looks up the wrapper when it runs, and
		// does nothing visible if the wrapper does not exist yet.
		final String fragmentTag = add(fragment, layoutParams, optionalTagOrURL);

        // Delay showing so the layout transition has a view to refer to
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
			showWithTag(fragmentTag);
			}
		});

		return fragmentTag;
	}

	// This is a utility method to ensure all fragments have the latest Document set.
	public void setDocument(Document document) {
		// Only fragments that implement PPPopover receive the document; the rest are skipped.
		List<String> tags = fragmentTags();
		for (String tag: tags) {
			Fragment fragment = getFragmentByTag(tag);
			if (fragment instanceof PPPopover) {
				((PPPopover)fragment).setDocument(document);
			}
		}
	}

    /**
     * Stores the params for later wrapper creation. When a wrapper exists, applies them to the
     * outer wrapper in the container and redoes the inner frame sizing and shadow. Null restores
     * the defaults.
     */
    public void setLayoutParams(String tag, FrameLayout.LayoutParams layoutParams) {
        FrameLayout.LayoutParams params = getLayoutParams(layoutParams);
        tagLayoutParams.put(tag, params);
        View view = getView(tag);
        if (view != null) {
            view.setLayoutParams(params);
            drawShadowIfNeeded((ViewGroup)view, params);
        }
    }

	// This is a utility method to ensure all fragments have the latest PPUniquePageToken set.
	public void setPageToken(PPUniquePageToken pageToken) {
		// As in setDocument, only PPPopover fragments in the back stack receive the token.
		List<String> tags = fragmentTags();
		for (String tag: tags) {
			Fragment fragment = getFragmentByTag(tag);
			if (fragment instanceof PPPopover) {
				((PPPopover)fragment).setPageToken(pageToken);
			}
		}
	}

    /**
     * A wrapped fragment that is still attached just becomes visible. A detached one is first
     * attached with commitNow, so its new view exists before it is swapped into the wrapper. With
     * no wrapper yet, nothing is made visible.
     */
    public void show(String tag) {
        Fragment fragment = getFragmentByTag(tag);
        View v = getView(tag);
        if (fragment != null && fragment.isDetached()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Re-attaches a fragment that hide detached, and puts its new view in the wrapper
            // in place of the old one.
            fragmentTransaction.attach(fragment);
            fragmentTransaction.commitNow();
            if (v != null && fragment.getView() != null) {
                FrameLayout innerLayout = v.findViewById(R.id.documentPaddedContainer);
                innerLayout.removeAllViews();
                innerLayout.addView(fragment.getView());
            }
        }
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
