/*
 * Feeds a RecyclerView one row per table-of-contents section, each row holding that section's
 * article cards. Outside code fills the section list and the title-keyed article map through the
 * accessors. Binding looks up a section's articles by its title and passes the current use key,
 * edit flag and selected article token to the holder. The theme namespace is pushed before and
 * popped after both inflation and binding, so theme lookups made meanwhile resolve inside it.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.SimpleArrayMap;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;
import java.util.Collections;

public class TiledRecyclerViewAdapter extends RecyclerView.Adapter<TiledRecyclerViewHolder> {
    protected final RecyclerViewDelegate _recyclerViewDelegate;
    /**
     * Generation counter handed to holders on bind; a holder whose stored key differs from it
     * rebuilds its article cards.
     */
    private int viewHolderUseKey;
    private TiledTableOfContents tocProvider;

    public TiledRecyclerViewAdapter(TiledTableOfContents tocProvider) {
        // The same provider object serves as the click and expand delegate for every holder.
        this._recyclerViewDelegate = tocProvider;
        this.tocProvider = tocProvider;
    }

    @Override
    public TiledRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder constructor reads theme colours and fonts, so it must run between this push
        // and the matching pop.
        PPTheme.currentTheme().pushThemeNamespace(tocProvider.themeNamespace());
        View v;

        // Inflated with a null parent, so the layout root's own layout parameters are not resolved
        // against the RecyclerView.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tableofcontents_tiled_section_item, null);

        TiledRecyclerViewHolder viewHolder = new TiledRecyclerViewHolder(v ,_recyclerViewDelegate);
        PPTheme.currentTheme().popThemeNamespace(tocProvider.themeNamespace());

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TiledRecyclerViewHolder holder, int position) {
        PPTheme.currentTheme().pushThemeNamespace(tocProvider.themeNamespace());
        Section section =_sections.get(position);
        // The map has no entry for an unknown title, so articles may be null; the holder then
        // leaves its card strip empty.
        holder.bindData(viewHolderUseKey, section, _articles.get(section.title()), _editMode, selectedArticleToken);
        PPTheme.currentTheme().popThemeNamespace(tocProvider.themeNamespace());
    }

    @Override
    public int getItemCount() {
        return sections().size();
    }

    protected final ArrayList<Section> _sections = new ArrayList<>();
    public ArrayList<Section> sections() { return _sections; }

    protected final SimpleArrayMap<String, ArrayList<Article>> _articles = new SimpleArrayMap<>();
    public SimpleArrayMap<String, ArrayList<Article>> articles() { return _articles; }

    public void invalidateArticles() {
        // increment the key used by the view holders to decide if binding should rebuild their article views
        viewHolderUseKey++;
    }

    private boolean _editMode = false;
    public void setEditMode(boolean value) {
        _editMode = value;
        notifyDataSetChanged();
    }

    protected PPUniquePageToken selectedArticleToken;
    public void setSelectedArticle(PPUniquePageToken articleToken) {
        selectedArticleToken = articleToken;
        notifyDataSetChanged();
    }

    /**
     * Does nothing outside edit mode. Adjacent swaps shift the sections in between by one place
     * instead of exchanging two entries: from 0 to 2 on [A,B,C] gives [B,A,C] and then [B,C,A].
     */
    public void moveSection(int from, int to) {
        if (_editMode == false) {
            return;
        }

        if (from > to){
            while (from > to) {
                Collections.swap(sections(), from, from-1);
                from--;
            }
        } else {
            while (from < to) {
                Collections.swap(sections(), from, from+1);
                from++;
            }
        }

        // A full refresh, so every visible holder is rebound.
        notifyDataSetChanged();
    }
}
