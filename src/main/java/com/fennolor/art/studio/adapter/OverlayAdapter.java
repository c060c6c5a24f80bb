/*
 * Binds each StickerItem's drawable into rows inflated from the caller's layout, and reports taps
 * to an OnItemClickListener with the item and its position. A tap never changes the selection: the
 * caller sets it with setSelectedPosition, which rebinds every row so that only the new one is
 * highlighted.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cas.ghost.in.photo.R;
import com.fennolor.art.studio.sticker.StickerItem;

import java.util.List;

/**
 * Lists drawable-resource items in itemLayout (its image view is img_overlay_pattern). When
 * selectable, the selected item sits on red_main. editable is kept for lists whose items may be
 * changed; the editor's overlay list is not.
 */
public class OverlayAdapter extends RecyclerView.Adapter<OverlayAdapter.Holder> {
    private final List<StickerItem> items;
    private final Context context;
    private final int itemLayout;
    private boolean editable;
    private boolean selectable;
    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    public OverlayAdapter(List<StickerItem> items, Context context, int itemLayout) {
        this.items = items;
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Every row is rebound because the previously highlighted row is not tracked.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ((ImageView) holder.itemView.findViewById(R.id.img_overlay_pattern)).setImageResource(items.get(position).resId);
        // Both conditions must hold: with selectable false, no row is highlighted even when a
        // position is set.
        boolean highlighted = selectable && position == selectedPosition;
        // A colour of 0 is fully transparent, which also clears a highlight left on a recycled
        // view.
        holder.itemView.setBackgroundColor(highlighted ? ContextCompat.getColor(context, R.color.red_main) : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time so that the index matches the row's current place in the list.
                int index = holder.getAdapterPosition();
                if (listener != null) {
                    listener.onItemClick(items.get(index), index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int position);
    }
}
