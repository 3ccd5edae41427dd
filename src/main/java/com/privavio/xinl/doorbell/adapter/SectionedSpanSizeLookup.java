/*
 * Sizes grid cells from the adapter's layout of sections: with a span count of 3, a header or
 * footer gets 3 spans and an item gets 1.
 */
package com.privavio.xinl.doorbell.adapter;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Section headers and footers take the grid's full width, items one cell.
 */
public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final SectionedRecyclerViewAdapter<?, ?, ?> adapter;
    private final GridLayoutManager layoutManager;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter<?, ?, ?> adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        // Each call walks the sections afresh, so it follows data changes without any cache.
        return adapter.isSectionHeaderOrFooter(position) ? layoutManager.getSpanCount() : 1;
    }
}
