/*
 * View holder for the empty-list placeholder. It looks up the text, the content block and the
 * progress bar once from the inflated layout.
 */
package com.valtavo.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blinkvpn.free.app.R;

public class EmptyViewHolder extends RecyclerView.ViewHolder implements EmptyItemView {
    public TextView emptyText;

    public View emptyItem;
    public ProgressBar progressBar;

    public EmptyViewHolder(View itemView) {
        super(itemView);
        emptyText = (TextView) itemView.findViewById(R.id.empty_text);
        emptyItem = itemView.findViewById(R.id.empty_item);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
    }

    @Override
    public void setLoading(boolean loading) {
        // Loading hides the content block but keeps its space in the layout. The progress bar's
        // own visibility is not changed here.
        emptyItem.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public TextView getText() {
        return emptyText;
    }
}
