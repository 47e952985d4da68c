/*
 * Drives one section row of the tiled table of contents: a title, an expand or drag icon, and a
 * horizontally scrolling strip of article cards. bindData applies colours, rebuilds the cards when
 * the section or the use key changes, and sets a transitional edit-mode state. The row's visual
 * state is applied by updateSectionState when the strip attaches to a window or when the row is
 * tapped. That method rotates the icon and reveals or hides the strip with a circular animation,
 * and finishedExpanding then settles Enabling or Disabling and swaps the expand and drag icons.
 * Tapping a card marks it selected, scrolls to it and reports its token to the delegate.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;

public class TiledRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * State changes are applied only while the strip is attached; a detached row picks them up on
     * its next attach.
     */
    private boolean isAttached = false;
    /**
     * True from the start of a section animation until it ends; while set, row taps are ignored
     * and updateSectionState retries later.
     */
    private boolean isExpanding = false;
    private boolean isClick = false; // controls if the expand/collapse animations should be played or not
    /**
     * Enabling and Disabling are set by bindData and resolved into Enabled or Disabled only by
     * finishedExpanding.
     */
    private EditModeState editModeState = EditModeState.Disabled;
    private PPUniquePageToken selectedArticleToken = null;
    private Section section = null;
    private int sectionBackgroundColor;

    /**
     * Compared with the adapter's key in bindData to decide whether the cards must be rebuilt.
     */
    private int viewHolderUseKey = 0;

    private final TextView sectionTitle;
    private final ImageView expandImage;
    private final ImageView dragImage;
    private final HorizontalScrollView horizontalScrollView;
    private final LinearLayout linearLayout;
    private final RecyclerViewDelegate recyclerViewDelegate;

    public TiledRecyclerViewHolder(View v, RecyclerViewDelegate delegate){
        super(v);

        this.sectionTitle = v.findViewById(R.id.sectionTitle);
        this.expandImage = v.findViewById(R.id.expand_group);
        this.dragImage = v.findViewById(R.id.drag_section);
        this.horizontalScrollView = v.findViewById(R.id.horizontal_list);
        this.linearLayout = v.findViewById(R.id.linear_layout);

        this.itemView.setOnClickListener(this);

        this.recyclerViewDelegate = delegate;

        // Starting an animator on a detached view fails, so state is reapplied on attach. Passing
        // null keeps the cards' selection flags and only scrolls to the selected card.
        this.horizontalScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                isAttached = true;
                updateSectionState();
                updateArticleViews(null); // scroll to selected, if there is one
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                isAttached = false;
            }
        });

        PPTheme theme = PPTheme.currentTheme();
        // Themed defaults read once here; bindData may replace them with per-section colours.
        sectionBackgroundColor =theme.colorForKey("TableOfContents.Section.BackgroundColor");
        PPTheme.setMaterialBackgroundColor(itemView, sectionBackgroundColor);

        int textColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Section.TextColor"), sectionBackgroundColor);
        sectionTitle.setTextColor(textColor);
        Font titleFont = theme.fontForKey("TableOfContents.Section.Font", 22.0f);
        sectionTitle.setTypeface(titleFont.typeface);
        sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFont.size);

        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, textColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, textColor));

        PPTheme.setMaterialBackgroundColor(horizontalScrollView, theme.colorForKey("TableOfContents.ArticleRow.BackgroundColor"));
    }

    /**
     * The transitional values mean an animation pass must finish before the drag icon is shown or
     * hidden.
     */
    private enum EditModeState {
        Disabled,
        Enabled,
        Enabling,
        Disabling
    }

    /**
     * Runs only in Disabled or Disabling. When the change does not come from a tap, the duration
     * is zero, so a rebound row shows its final rotation at once.
     */
    private void animateIcon(boolean expand){
        if (editModeState == EditModeState.Disabled || editModeState == EditModeState.Disabling) {  // stop animating during enabling/enabled
            Animation rotate;
            if (expand) {
                rotate = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_expand);//Setting the rotate animation
                if (!isClick) {
                    rotate.setDuration(0); // 0 duration = jump instantaneously
                }
            } else {
                rotate = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_collapse);//Setting the reverse rotate animation
                if (!isClick) {
                    rotate.setDuration(0);
                }
            }
            expandImage.startAnimation(rotate);
        }
    }

    /**
     * Skipped only in Enabled. In Enabling, updateSectionState passes false, so entering edit mode
     * collapses the strip, and finishing that collapse settles the state. The reveal grows from
     * the strip's top-left corner up to the larger of its width and height; the hide shrinks from
     * its width down to zero.
     */
    private void animateSection(boolean expand){
        if (editModeState != EditModeState.Enabled) {
            isExpanding = true;
            Animator anim;
            if (expand) {
                int cx = 0;
                int cy = 0;
                int finalRadius = Math.max(horizontalScrollView.getWidth(), horizontalScrollView.getHeight());

                anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, cx, cy, 0, finalRadius);
                if (!isClick) {
                    anim.setDuration(0);
                }
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        finishedExpanding();
                    }
                });
                // Made visible before the reveal starts so that the reveal is drawn; the hide sets
                // GONE only once its animation ends.
                horizontalScrollView.setVisibility(View.VISIBLE);
            } else {
                int cx = 0;
                int cy = 0;
                int initialRadius = horizontalScrollView.getWidth();

                anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, cx, cy, initialRadius, 0);
                if (!isClick) {
                    anim.setDuration(0);
                }
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        horizontalScrollView.setVisibility(View.GONE);
                        finishedExpanding();
                    }
                });
            }
            anim.start();
        }
    }

    /**
     * Clears isClick so later updates that do not come from a tap jump instantly. Rows already in
     * Enabled or Disabled leave their icons untouched.
     */
    private void finishedExpanding(){
        isExpanding = false;
        isClick = false;

        boolean showDrag = false;
        if (editModeState == EditModeState.Enabling) {
            editModeState = EditModeState.Enabled;
            showDrag = true;
        }else if (editModeState == EditModeState.Disabling) {
            editModeState = EditModeState.Disabled;
            showDrag = false;
        } else {
            // don't do anything if it wasn't in the between state
            return;
        }
        showDragIcon(showDrag);
    }

    /**
     * Static entry point for callers holding only a holder reference.
     */
    static public void refreshSection(TiledRecyclerViewHolder holder) {
        holder.updateSectionState();
    }

    /**
     * Static, so it affects every holder bound after it is set.
     */
    public static boolean articleRowHasSameBgColorAsSection = false;

    public void bindData(int useKey, Section section, ArrayList<Article> articles, boolean editModeEnabled, PPUniquePageToken previouslySelectedArticleToken){
        selectedArticleToken = previouslySelectedArticleToken;

        // 65793 means the section does not override the themed color
        int sectionBgColor = section.backgroundColor() != 65793 ? section.backgroundColor() : sectionBackgroundColor;
        PPTheme.setMaterialBackgroundColor(itemView, sectionBgColor);

        if(articleRowHasSameBgColorAsSection){  // optionally give the article row the same colour as the section
            PPTheme.setMaterialBackgroundColor(horizontalScrollView, sectionBgColor);
        }
        int textColor = section.color() != 65793 ? section.color() : PPTheme.colorForBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.Section.TextColor"), sectionBgColor);

        sectionTitle.setTextColor(textColor);
        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, textColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, textColor));

        EditModeState newEditMode = null;
        // Compares by identity. A new section object or a bumped key clears the cards so the loop
        // below recreates them, and it forces a transitional state even when the row is already
        // settled, so the icons are set again. Rebinding the same section in edit mode while
        // Enabled leaves the state unchanged.
        if(this.section != section || viewHolderUseKey != useKey) {
            this.section = section;
            viewHolderUseKey = useKey;
            linearLayout.removeAllViews();
            sectionTitle.setText(section.title());
            if (editModeEnabled) {
                newEditMode = EditModeState.Enabling;
            } else {
                newEditMode = EditModeState.Disabling;
            }
        } else if (editModeEnabled && editModeState != EditModeState.Enabled){
            newEditMode = EditModeState.Enabling;
        } else if (editModeEnabled == false && editModeState != EditModeState.Disabled){
            newEditMode = EditModeState.Disabling;
        }
        // No animation starts here; the new state takes effect in updateSectionState.
        if (newEditMode != null) editModeState = newEditMode;

        // Cards are only added to an empty strip, so a rebind that keeps the same section and key
        // reuses the existing cards.
        if (linearLayout.getChildCount() == 0 && articles != null) { // only populate when the article views were cleared
            for (Article article : articles) {
                ArticleView articleView = new ArticleView(linearLayout.getContext(), article, recyclerViewDelegate);
                articleView.setOnClickListener(articleClicked);
                articleView.updateCard(previouslySelectedArticleToken);
                linearLayout.addView(articleView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // isClick makes the following animations run at full length and is cleared when they
        // finish.
        if (isExpanding == false && editModeState == EditModeState.Disabled) {
            isClick = true;
            section.setExpanded(!section.expanded());
            recyclerViewDelegate.sectionExpand(section.title(), section.expanded());
            updateSectionState();
        }
    }

    final void scrollTo(final ArticleView view){
        // With more than one card, the selected card is shown half its width from the strip's left
        // edge: left 600 and width 200 give scroll position 500. A single card is scrolled to its
        // own left edge.
        final int multiplier = (linearLayout.getChildCount() > 1) ? 1 : 0;

        horizontalScrollView.scrollTo(view.getLeft() - (int)(0.5f * multiplier * view.getWidth()), 0);
    }

    private final View.OnClickListener articleClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Updates the selection first; the tag is then read as the card's page token for the
            // delegate.
            updateArticleViews((ArticleView)v);

            if (recyclerViewDelegate != null) {
                recyclerViewDelegate.contentsItemClicked((PPUniquePageToken)v.getTag());
            }
        }
    };

    private void updateSectionState(){
        if (isAttached) {
            if (editModeState == EditModeState.Disabling) {
                showDragIcon(false);
            }

            if (isExpanding == false) {
                // Enabling forces a collapsed target whatever the section's expanded flag says.
                final boolean expandSection = section.expanded() && editModeState != EditModeState.Enabling;
                animateIcon(expandSection);
                animateSection(expandSection);
            } else {
                // an animation is still running, so try once more after a delay
                Handler h = new Handler(Looper.getMainLooper());
                // Retries every 500 ms until no section animation is running, and only while the
                // row stays attached.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSectionState();
                    }
                } , 500);
            }
        }
    }

    private void updateArticleViews(ArticleView selectedView){
        for(int i = 0; i < linearLayout.getChildCount(); i++){
            final ArticleView childAt = (ArticleView) linearLayout.getChildAt(i);

            // With no view passed in, each card's existing selection flag is kept.
            if (selectedView != null) {
                childAt.setSelected(childAt.equals(selectedView)); // update view if one was passed in.
            }
            if (childAt.isSelected()){
                if (childAt.getWidth() == 0) { // not laid out yet, so wait for a draw before scrolling
                    // The one-element array lets the anonymous listener refer to itself so it can
                    // be removed.
                    final ViewTreeObserver.OnDrawListener[] listeners = new ViewTreeObserver.OnDrawListener[1];
                    listeners[0] = new ViewTreeObserver.OnDrawListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onDraw() {
                            // We destroy the listener when we're done to avoid the onDraw() loop.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    childAt.getViewTreeObserver().removeOnDrawListener(listeners[0]);

                                    scrollTo(childAt);
                                }
                            });
                        }
                    };
                    childAt.getViewTreeObserver().addOnDrawListener(listeners[0]);
                }else{
                    scrollTo(childAt);
                }
            }
            // Every card is refreshed against the token stored by the last bind, not against the
            // view that was just clicked.
            childAt.updateCard(selectedArticleToken);
        }
    }

    /**
     * The expand and drag icons are never visible at the same time.
     */
    private void showDragIcon(boolean show){
        expandImage.setVisibility(show ? View.GONE : View.VISIBLE);
        dragImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
