/*
 * Builds square ImageViews in code for an array of drawable ids, and colours their ground from
 * colour resources resolved at bind time. A tap selects the thumbnail and rebinds all rows, then
 * passes the index to the optional select listener and then to the required limit listener. Locked
 * items are selected and reported too.
 */
package com.fennolor.art.studio.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.effect.EffectCatalog;

/**
 * A horizontal list of square thumbnails on a coloured ground, the selected one on selectedColor.
 * Items past limit show dimmed (locked) unless EffectCatalog.unlocked.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {
    private final int[] thumbs;
    private final ScrollLimitListener limitListener;
    private final int color;
    private final int selectedColor;
    /**
     * The highest unlocked index, inclusive: with limit 5, items 0 to 5 show at full alpha and
     * items from 6 on at 0.4. Because the field is public it can be changed from outside; rows
     * show a change when they are next bound.
     */
    public int limit;
    private final int thumbSize;
    private ThumbnailSelectListener selectListener;
    /**
     * Starts at 0, so the first thumbnail is highlighted before any tap.
     */
    private int selected;

    public ThumbnailAdapter(int[] thumbs, ScrollLimitListener limitListener, int colorRes, int selectedColorRes, int limit, int thumbSize) {
        this.thumbs = thumbs;
        this.limitListener = limitListener;
        this.color = colorRes;
        this.selectedColor = selectedColorRes;
        this.limit = limit;
        this.thumbSize = thumbSize;
    }

    public void setSelectListener(ThumbnailSelectListener listener) {
        selectListener = listener;
    }

    public void setSelected(int index) {
        selected = index;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(thumbSize, thumbSize));
        // Padding of one sixteenth of the side lets the ground colour frame the image; a 96 px
        // thumbnail gets 6 px on each side.
        int pad = thumbSize / 16;
        view.setPadding(pad, pad, pad, pad);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        view.setImageResource(thumbs[position]);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), position == selected ? selectedColor : color));
        view.setAlpha(EffectCatalog.unlocked || position <= limit ? 1f : 0.4f);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                setSelected(index);
                if (selectListener != null) {
                    selectListener.onItemSelected(index);
                }
                // limitListener is called without a null check, so the constructor must be given
                // one.
                limitListener.onItemClick(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return thumbs.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    public interface ScrollLimitListener {
        void onItemClick(int index);
    }

    public interface ThumbnailSelectListener {
        void onItemSelected(int index);
    }
}
