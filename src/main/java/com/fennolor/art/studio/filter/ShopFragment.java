/*
 * Shows a grid of stickers, first the built-in drawables as type 0 and then every image file of
 * the downloaded sticker sets as type 2 with its path. refreshStickers rebuilds this list, and the
 * adapter reads it by position. A tap hands the chosen StickerItem to the hosting activity, which
 * must implement StickerListener.
 */
package com.fennolor.art.studio.filter;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.StickerListener;
import com.fennolor.art.studio.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cas.ghost.in.photo.R;

/**
 * The sticker menu: the built-in stickers, then those of each downloaded sticker set; a tap hands the
 * sticker to the activity (a StickerListener). Its header opens the sticker shop (the activity's
 * myClickHandler).
 */
public class ShopFragment extends Fragment {

    /**
     * The built-in stickers always come first, in this order.
     */
    private static final int[] BUILT_IN = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3, R.drawable.sticker_4};
    private final List<StickerItem> stickers = new ArrayList<>();
    private final StickerAdapter adapter = new StickerAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_shop, parent, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rcv_sticker_list);
        int size = getResources().getDimensionPixelSize(R.dimen.sticker_gllery_grid_item_image_size);
        // The column count fits as many cells as the screen width holds, at least one. For
        // example, a 1080 px screen with 180 px cells gives 6 columns.
        list.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1, getResources().getDisplayMetrics().widthPixels / size)));
        list.setAdapter(adapter);
        refreshStickers();
        return view;
    }

    /** Lists the stickers again, e.g. after a sticker set was downloaded. */
    public void refreshStickers() {
        // The whole list is rebuilt rather than merged, so a removed set disappears and nothing is
        // listed twice.
        stickers.clear();
        for (int resId : BUILT_IN) {
            // Type 0 carries only a resource id and no path.
            stickers.add(new StickerItem(0, resId, null));
        }
        // Each element of the result holds the image files of one set; their stickers follow the
        // built-ins set by set.
        for (File[] images : FileHelper.listSetImages(getActivity(), "/s/")) {
            for (File file : images) {
                // Type 2 carries only a file path, and the resource id is 0.
                stickers.add(new StickerItem(2, 0, file.getPath()));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Puts the sticker file on the photo, as a tap on it would. */
    public void useSticker(String path) {
        ((StickerListener) getActivity()).onStickerSelected(new StickerItem(2, 0, path), 0);
    }

    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int size = getResources().getDimensionPixelSize(R.dimen.sticker_gllery_grid_item_image_size);
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            // An eighth of the cell on each side leaves the image three quarters of the cell.
            image.setPadding(size / 8, size / 8, size / 8, size / 8);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            StickerItem item = stickers.get(position);
            ImageView image = (ImageView) holder.itemView;
            // Type 0 shows its resource; any other type decodes its file each time the cell is
            // bound.
            if (item.getType() == 0) {
                image.setImageResource(item.resId);
            } else {
                image.setImageBitmap(BitmapFactory.decodeFile(item.path));
            }
            // The position is read when the tap happens, not when the cell was bound, so after the
            // list changes the tap still picks the sticker the cell shows.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((StickerListener) getActivity()).onStickerSelected(stickers.get(holder.getAdapterPosition()), 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The list's current size, which is why refreshStickers has to notify the adapter
            // after rebuilding the list.
            return stickers.size();
        }
    }
}
