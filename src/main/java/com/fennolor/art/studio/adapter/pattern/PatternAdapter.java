/*
 * Keeps two parallel lists, packNames and packFrames: index 0 holds the built-in drawables and
 * each later index a downloaded set folder. ItemAdapter drives two RecyclerViews from these lists.
 * The pattern list shows a "no frame" row and then one row per pack, so row p is pack p - 1.
 * Tapping a pack swaps the pattern container for the colour container, which lists that pack's
 * frames. Tapping a frame, or calling selectFrame, decodes the frame at full size and reports it.
 * loadPatterns must run before selections by pack name or by path can match.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The frame packs (the built-in pack of drawables, then each downloaded frame set) in the pattern
 * list, and the frames of the pack tapped in the colour list. A frame is a drawable id (Integer) or
 * a File. Each frame chosen is decoded afresh and handed on; the listener owns it from then on.
 */
public class PatternAdapter
{
    public interface PatternListener
    {
        void onBitmapLoaded(Bitmap bitmap);

        void onPatternCleared();

        void onPatternSelected(int index, Bitmap bitmap);
    }

    /**
     * Boxed so that the array can sit in packFrames as a List<Object> beside File frames, and so
     * that indexOf with an int resId matches through equals.
     */
    private static final Integer[] builtInFrames = {R.drawable.frame_red, R.drawable.frame_green, R.drawable.frame_blue};

    /**
     * The pack list. Unlike the frame list it is not attached here, so the caller must set it on
     * its RecyclerView.
     */
    public RecyclerView.Adapter patternListAdapter = new ItemAdapter(true);
    /**
     * The last frame decoded by selectFrame, or null after clearFrame; it is the same bitmap the
     * listener received.
     */
    public Bitmap selectedBitmap;

    private final Context context;
    private final PatternListener listener;
    private final LinearLayout patternContainer, colorContainer;
    private final ItemAdapter frameListAdapter = new ItemAdapter(false);
    private final List<String> packNames = new ArrayList<>();
    private final List<List<Object>> packFrames = new ArrayList<>();
    /**
     * Background colour values, not resource ids, set directly on the row views for unselected and
     * selected rows.
     */
    private int colorDefault, selectedColor;
    // Pack whose frames the colour list shows; pack and frame in use (-1: none).
    private int shownPack = -1, selectedPack = -1, selectedFrame = -1;

    public PatternAdapter(Context ctx, PatternListener listener, LinearLayout patternContainer, LinearLayout colorContainer, RecyclerView colorRecycler, int colorDefault, int selectedColor)
    {
        this.context = ctx;
        this.listener = listener;
        this.patternContainer = patternContainer;
        this.colorContainer = colorContainer;
        this.colorDefault = colorDefault;
        this.selectedColor = selectedColor;
        // The colour RecyclerView gets the frame list here; the list stays empty until a pack is
        // shown.
        colorRecycler.setAdapter(frameListAdapter);
    }

    /** The built-in pack, then each frame set folder holding images, by name. */
    public void loadPatterns(Context ctx, int colorDefault, int selectedColor)
    {
        this.colorDefault = colorDefault;
        this.selectedColor = selectedColor;
        // Both lists are cleared and filled together, so packNames.get(i) always names
        // packFrames.get(i).
        packNames.clear();
        packFrames.clear();
        packNames.add(ctx.getString(R.string.built_in_frames));
        packFrames.add(Arrays.asList((Object[]) builtInFrames));
        for (File[] images : FileHelper.listSetImages(ctx, "/f/"))
        {
            // Each array is read at [0] for its folder name, so every array must hold at least one
            // image. That first image is also the pack's thumbnail.
            packNames.add(images[0].getParentFile().getName());
            packFrames.add(Arrays.asList((Object[]) images));
        }
        patternListAdapter.notifyDataSetChanged();
    }

    /** The frame of drawable resId in the pack named packName. */
    public void selectPackFrame(String packName, int resId)
    {
        // Only drawable frames can match: for a downloaded pack, indexOf(resId) gives -1, which
        // selectFrame ignores.
        int pack = packNames.indexOf(packName);
        if (pack >= 0)
        {
            selectFrame(packFrames.get(pack).indexOf(resId), pack);
        }
    }

    /** The downloaded frame file at path. */
    public void selectFrameFile(String path)
    {
        for (int pack = 0; pack < packFrames.size(); pack++)
        {
            // File equality compares paths, so path must be written the same way as the paths of
            // the files FileHelper listed.
            int index = packFrames.get(pack).indexOf(new File(path));
            if (index >= 0)
            {
                selectFrame(index, pack);
                return;
            }
        }
    }

    /** Frame index of pack number pack (0 the built-in one); out of range does nothing. */
    public void selectFrame(int index, int pack)
    {
        if (pack < 0 || pack >= packFrames.size() || index < 0 || index >= packFrames.get(pack).size())
        {
            return;
        }
        // The pack's frames are shown before decoding, so a frame that fails to decode still
        // leaves its pack listed, with the old selection kept.
        showFrames(pack);
        Bitmap bitmap = decode(packFrames.get(pack).get(index), 1);
        if (bitmap != null)
        {
            selectedPack = pack;
            selectedFrame = index;
            selectedBitmap = bitmap;
            // onBitmapLoaded is called before onPatternSelected, and both receive the same bitmap
            // instance.
            listener.onBitmapLoaded(bitmap);
            listener.onPatternSelected(index, bitmap);
            patternListAdapter.notifyDataSetChanged();
            frameListAdapter.notifyDataSetChanged();
        }
    }

    private void clearFrame()
    {
        selectedPack = -1;
        selectedFrame = -1;
        selectedBitmap = null;
        listener.onPatternCleared();
        // A cleared selection is reported as index 0 with a null bitmap.
        listener.onPatternSelected(0, null);
        patternListAdapter.notifyDataSetChanged();
    }

    /** Lists the pack's frames in the colour list, shown in place of the pattern list. */
    private void showFrames(int pack)
    {
        shownPack = pack;
        frameListAdapter.notifyDataSetChanged();
        // INVISIBLE rather than GONE keeps the pattern container's space in the layout.
        patternContainer.setVisibility(View.INVISIBLE);
        colorContainer.setVisibility(View.VISIBLE);
    }

    /** A frame decoded as ARGB_8888, at 1/sample of its size; null when it cannot be read. */
    private Bitmap decode(Object frame, int sample)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sample;
        if (frame instanceof Integer)
        {
            return BitmapFactory.decodeResource(context.getResources(), (Integer) frame, options);
        }
        // Any frame that is not an Integer is taken to be a File.
        return BitmapFactory.decodeFile(((File) frame).getPath(), options);
    }

    private static class Holder extends RecyclerView.ViewHolder
    {
        final ImageView image;
        final TextView name;

        Holder(View view)
        {
            super(view);
            image = view.findViewById(R.id.pattern_image);
            name = view.findViewById(R.id.pattern_name);
        }
    }

    /** The pack list ("no frame" first) or the frame list of the shown pack. */
    private class ItemAdapter extends RecyclerView.Adapter<Holder>
    {
        final boolean packs;

        ItemAdapter(boolean packs)
        {
            this.packs = packs;
        }

        @Override
        public int getItemCount()
        {
            // The pack list has one row per pack plus the "no frame" row, so 3 packs give 4 rows.
            // The frame list stays empty until showFrames sets shownPack.
            return packs ? packNames.size() + 1 : (shownPack < 0 ? 0 : packFrames.get(shownPack).size());
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern, parent, false));
            // One listener per holder reads the position when clicked. NO_POSITION means the row
            // has no current adapter position, and the tap is dropped.
            holder.itemView.setOnClickListener(v ->
            {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                {
                    return;
                }
                if (!packs)
                {
                    selectFrame(position, shownPack);
                } else if (position == 0)
                {
                    clearFrame();
                } else
                {
                    // A pack tap only opens its frame list; nothing is selected until a frame is
                    // tapped.
                    showFrames(position - 1);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position)
        {
            boolean selected;
            Object thumb;
            if (packs)
            {
                // selectedPack -1 (no frame) highlights row 0; selectedPack 2 highlights row 3.
                selected = position == selectedPack + 1;
                thumb = position == 0 ? R.drawable.no_pattern_frame : packFrames.get(position - 1).get(0);
                holder.name.setText(position == 0 ? context.getString(R.string.no_frame) : packNames.get(position - 1));
            } else
            {
                // A frame is highlighted only while the list shows the pack the selection came
                // from, since the same index exists in every pack.
                selected = shownPack == selectedPack && position == selectedFrame;
                thumb = packFrames.get(shownPack).get(position);
                holder.name.setVisibility(View.GONE);
            }
            holder.itemView.setBackgroundColor(selected ? selectedColor : colorDefault);
            if (thumb instanceof Integer)
            {
                holder.image.setImageResource((Integer) thumb);
            } else
            {
                // Downloaded frames are decoded at about the thumbnail's size.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(((File) thumb).getPath(), bounds);
                // A 1024×768 frame gives sample 8 and decodes to about 128×96. Images under 256 px
                // on their longer side give 1 and decode at full size. The decode runs again on
                // every bind.
                holder.image.setImageBitmap(decode(thumb, Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 128)));
            }
        }
    }
}
