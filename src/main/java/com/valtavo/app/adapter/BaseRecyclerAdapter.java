/*
 * Base RecyclerView adapter that holds a list of items and shows a single placeholder row the size
 * of the screen when that list is empty. getItemCount sets the isEmpty flag, which getItemViewType
 * and getItemId then read, so the view type depends on the count having been queried first.
 * Subclasses supply item view holders, binding, ids and the placeholder text. setItems replaces
 * the list and triggers a full refresh.
 */
package com.valtavo.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.blinkvpn.free.app.R;
import com.valtavo.app.config.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final int emptyViewType = 100;
    protected final int itemViewType = 200;

    protected Context context;
    protected List<T> items;
    protected boolean isEmpty = false;
    /**
     * Package-private, and passed to the placeholder's setLoading on each bind.
     */
    boolean showProgress = false;

    protected BaseRecyclerAdapter(Context ctx) {
        this.context = ctx;
        this.items = new ArrayList<>();
    }

    public boolean isEmpty() {
        return isEmpty;
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == emptyViewType) {
            EmptyItemView emptyItemView = (EmptyItemView) holder;
            emptyItemView.setLoading(showProgress);
            if (emptyItemView.getText() != null) {
                emptyItemView.getText().setText(getEmptyText());
            }
        } else {
            // Skips positions beyond the current list, so a subclass's bindItemViewHolder only
            // receives valid indices.
            if (position < items.size())
                bindItemViewHolder(holder, position);
        }
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder itemViewHolder;

        switch (viewType) {
            case emptyViewType:
                itemViewHolder = (RecyclerView.ViewHolder) createEmptyViewHolder(parent);
                break;
            // Every other view type, including itemViewType, is created by the subclass.
            default:
                itemViewHolder = createItemViewHolder(parent, viewType);
                break;
        }

        return itemViewHolder;
    }

    protected EmptyItemView createEmptyViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_empty, parent, false);
        // Sizes the placeholder to the full screen width and to the screen height minus the status
        // bar, so it fills the visible list area.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(
                ScreenUtils.getScreenWidth(context),
                ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context)));
        return new EmptyViewHolder(itemView);

    }

    @Override
    public int getItemViewType(int position) {
        return isEmpty ? emptyViewType : itemViewType;
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    protected abstract long getItemIdAt(int position);

    protected abstract String getEmptyText();

    /**
     * Copies the given list's elements into the adapter's own list; null simply clears it.
     */
    public void setItems(List<T> i) {
        items.clear();
        if (i != null) {
            items.addAll(i);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Returns null for out-of-range positions, including every position while the list is
        // empty.
        return (position < 0 || items.size() <= position) ? null : items.get(position);
    }


    @Override
    public int getItemCount() {
        int size = items.size();

        // An empty list still shows a single placeholder row
        if (size == 0) {
            isEmpty = true;
            size = 1;
        } else {
            this.isEmpty = false;
        }

        return size;
    }

    @Override
    public final long getItemId(int position) {
        // The placeholder row always gets id 0.
        long i = 0;

        if (!isEmpty()) {
            i = getItemIdAt(position);
        }

        return i;
    }
}
