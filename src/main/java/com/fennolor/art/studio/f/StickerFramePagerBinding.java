/*
 * Data binding class for the sticker and frame pager layout, which declares no variables. The
 * constructor resolves the root plus three views by id through mapBindings and exposes the
 * recycler, no-data layout and animation as fields. dirtyFlags only records whether a rebind is
 * pending, and executeBindings just clears it. bind() checks the root's layout tag before
 * construction.
 */
package com.fennolor.art.studio.f;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import cas.ghost.in.photo.R;

import com.airbnb.lottie.LottieAnimationView;

public class StickerFramePagerBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Maps each view id to its slot in the mapBindings result; slot 0 is the root.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.rcv_fragment_sticker_frame_pager, 1);
        viewIdMap.put(R.id.rlt_fragment_sticker_no_data, 2);
        viewIdMap.put(R.id.lav_fragment_sticker_frame_no_data, 3);
    }

    // views
    public final LottieAnimationView animationView;
    private final RelativeLayout rootLayout;
    public final RecyclerView recyclerView;
    public final RelativeLayout noDataLayout;

    public StickerFramePagerBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);

        // The count of 4 covers the root plus the three mapped views.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includedLayouts, viewIdMap);
        this.animationView = (LottieAnimationView) bindings[3];
        this.rootLayout = (RelativeLayout) bindings[0];
        // Clears the layout tag that bind() checked before setRootTag attaches this binding to the
        // root.
        this.rootLayout.setTag(null);
        this.recyclerView = (RecyclerView) bindings[1];
        this.noDataLayout = (RelativeLayout) bindings[2];
        setRootTag(root);
        invalidateAll();
    }
    /**
     * Starts at -1, so bindings are pending from construction. invalidateAll sets 1 and
     * executeBindings resets it to 0.
     */
    private long dirtyFlags = -1;
    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // With no layout variables, every variable id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }


    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    public static StickerFramePagerBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view inflated from any other layout is rejected with a RuntimeException.
        if (!"layout/fragment_sticker_frame_pager_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new StickerFramePagerBinding(bindingComponent, view);
    }


}
