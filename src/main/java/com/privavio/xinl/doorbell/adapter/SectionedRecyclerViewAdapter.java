/*
 * Flattens sections into one RecyclerView list. Subclasses report section and item counts and bind
 * each part, and this class turns adapter positions into a section and an index within it.
 * getItemViewType, onBindViewHolder and isSectionHeaderOrFooter all rely on locate.
 * onCreateViewHolder picks the subclass factory from the view type that getItemViewType returned.
 */
package com.privavio.xinl.doorbell.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays out sections as header, items, then an optional footer. Positions are mapped by walking the
 * sections on each call, so the mapping always matches the current data.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The row-type constants are negative, so locate can return them in the same slot as item
     * indexes, which are never negative.
     */
    private static final int TYPE_SECTION_HEADER = -1;
    private static final int TYPE_SECTION_FOOTER = -2;
    private static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    /**
     * @return {section, index in section}, the index being TYPE_SECTION_HEADER or TYPE_SECTION_FOOTER
     * for those rows
     */
    private int[] locate(int position) {
        // The loop never checks getSectionCount, so the position must be below getItemCount.
        for (int section = 0; ; section++) {
            if (position == 0) return new int[]{section, TYPE_SECTION_HEADER};
            // Skips the header and this section's items; a negative result means the position fell
            // inside the items. For example, take section 0 with 2 items plus a footer and section
            // 1 with 3 items. Position 6 becomes 3, then 2 after the footer, then -2 in section 1,
            // giving index 3 + (-2) = 1.
            position -= 1 + getItemCountForSection(section);
            if (position < 0) return new int[]{section, getItemCountForSection(section) + position};
            if (hasFooterInSection(section)) {
                if (position == 0) return new int[]{section, TYPE_SECTION_FOOTER};
                position--;
            }
        }
    }

    public boolean isSectionHeaderOrFooter(int position) {
        return locate(position)[1] < 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // With the example above, this sums 1 + 2 + 1 and 1 + 3 to 8.
            count += 1 + getItemCountForSection(section) + (hasFooterInSection(section) ? 1 : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int index = locate(position)[1];
        return index < 0 ? index : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) return onCreateSectionHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_SECTION_FOOTER) return onCreateSectionFooterViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] location = locate(position);
        if (location[1] == TYPE_SECTION_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, location[0]);
        } else if (location[1] == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, location[0]);
        } else {
            onBindItemViewHolder((VH) holder, location[0], location[1]);
        }
    }
}
