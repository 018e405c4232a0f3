/*
 * Lists servers as rows with a label and a flag image, marking one row as selected. Every row
 * shares the click listener passed in. Rows for non-free servers are disabled and unclickable
 * unless the repository reports an active state. Ids are positions, with stable ids turned on.
 */
package com.valtavo.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.valtavo.app.config.ImageLoader;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.model.Server;

public class ServerAdapter extends BaseRecyclerAdapter<Server> {

    int selectedPosition;
    View.OnClickListener clickListener;

    public ServerAdapter(Context ctx, View.OnClickListener clickListener, int selectedPosition) {
        super(ctx);
        this.selectedPosition = selectedPosition;
        this.clickListener = clickListener;
        setHasStableIds(true);
    }

    @Override
    protected long getItemIdAt(int position) {
        // The position doubles as the id, so a row's id changes if items shift.
        return position;
    }

    @Override
    protected String getEmptyText() {
        return "";
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_server, parent, false);

        RecyclerView.ViewHolder pvh = new ServerViewHolder(itemView);
        // The shared listener receives the row view. The clickability set during binding decides
        // whether it fires.
        pvh.itemView.setOnClickListener(clickListener);
        return pvh;
    }


    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

        ServerViewHolder serverHolder = (ServerViewHolder) holder;
        Server item = getItem(position);

        serverHolder.label.setText(item.label);
        // Highlights the row whose index equals the selectedPosition given at construction.
        serverHolder.label.setSelected(selectedPosition == position);

        // A row is usable when ApiRepository.isActive() is true or the server is free. Otherwise
        // its label is disabled and taps are ignored.
        boolean active = ApiRepository.isActive() || item.isFree;
        serverHolder.label.setEnabled(active);
        serverHolder.itemView.setClickable(active);

        int size = context.getResources().getDimensionPixelSize(R.dimen.list_item_server_height);
        ImageLoader.loadImage(context, item.flagIconLarge, serverHolder.selectImage, size, size);
    }

    protected class ServerViewHolder extends RecyclerView.ViewHolder {
        private ImageView selectImage;
        private TextView label;

        public ServerViewHolder(View itemView) {
            super(itemView);

            selectImage = (ImageView) itemView.findViewById(R.id.server_select_image);
            label = (TextView) itemView.findViewById(R.id.server_select_label);
        }

    }
}
