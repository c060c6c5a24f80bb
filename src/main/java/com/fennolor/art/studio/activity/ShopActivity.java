/*
 * Shows one kind of shop set in a list read once from AppSession.shopData, one title per row.
 * Tapping a row hands the set's file, zip, title and name to Downloader. A successful download
 * closes the shop with the result described above; a failure keeps it open.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.f.StickerFramePagerBinding;
import com.fennolor.art.studio.g.Downloader;
import com.fennolor.art.studio.util.AppSession;
import com.fennolor.art.studio.util.ShopData;

import java.util.Collections;
import java.util.List;

/**
 * Lists the frame sets (extra is_frame_shop true) or the sticker sets the content server offers. A tapped
 * set is downloaded; when it is unpacked the shop returns RESULT_OK with is_download_completed and
 * is_use_sticker, a file of the set to use at once.
 */
public class ShopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as the frame shop.
        final boolean isFrame = getIntent().getBooleanExtra("is_frame_shop", true);
        View root = getLayoutInflater().inflate(R.layout.fragment_sticker_frame_pager, null);
        setContentView(root);
        StickerFramePagerBinding binding = StickerFramePagerBinding.bind(root, null);

        // Null shop data becomes an empty list, which shows noDataLayout instead of rows. The list
        // is captured here and is not read again while the activity lives.
        final List<ShopData.ShopSet> sets = AppSession.shopData == null ? Collections.<ShopData.ShopSet>emptyList()
                : isFrame ? AppSession.shopData.getFrames() : AppSession.shopData.getStickers();
        binding.noDataLayout.setVisibility(sets.isEmpty() ? View.VISIBLE : View.GONE);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_shop_set, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(sets.get(position).title);
                // The position is read when the row is tapped, not when it is bound, so a recycled
                // row downloads the set it shows now.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        download(sets.get(holder.getAdapterPosition()), isFrame);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return sets.size();
            }
        });
    }

    private void download(ShopData.ShopSet set, boolean isFrame) {
        new Downloader(this).download(this, set.file, set.zip, set.title, set.name, new Downloader.Callback() {
            @Override
            public void onSuccess(List<String> filenames) {
                Intent data = new Intent();
                data.putExtra("is_download_completed", true);
                // Only the first file name is returned; an empty list gives an empty string for
                // is_use_sticker.
                data.putExtra("is_use_sticker", filenames.isEmpty() ? "" : filenames.get(0));
                // The caller receives RESULT_OK only on success; backing out leaves the default
                // cancelled result.
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure() {
                // Downloader shows the failure; the shop stays open for another try.
            }
        }, isFrame);
    }
}
