/*
 * Keeps a single selection among the sticker container's children. The listener from
 * getSelectionListener deselects the siblings and records the picked view in a static weak
 * reference. restoreSelection forgets that view when it no longer sits in the given container, and
 * clearSelection deselects it. Being static, the reference spans all instances; being weak, it
 * does not keep a removed view or a closed screen alive.
 */
package com.fennolor.art.studio.sticker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.art.studio.decoration.DecorableView;

import java.lang.ref.WeakReference;

/**
 * Keeps one child of the sticker container selected at a time and remembers which one was selected
 * last through its listener.
 */
public class StickerSelectionManager {

    /**
     * Shared by every manager and listener; once the view is collected, get returns null.
     */
    private static WeakReference<DecorableView> selected = new WeakReference<>(null);

    /** Deselects the container's other children when one is selected, and remembers that one. */
    public static DecorableView.SelectionListener getSelectionListener(final ViewGroup container) {
        return new DecorableView.SelectionListener() {
            @Override
            public void onSelected(DecorableView view) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    // Compared by identity, so the picked view keeps its own selected state.
                    if (child != view) {
                        child.setSelected(false);
                    }
                }
                selected = new WeakReference<>(view);
            }
        };
    }

    /** After recreation the remembered view belongs to the old container: forget it. */
    public void restoreSelection(Activity activity, ViewGroup container) {
        DecorableView view = selected.get();
        // Only a view with another parent is forgotten; a view whose reference is already empty
        // changes nothing.
        if (view != null && view.getParent() != container) {
            selected = new WeakReference<>(null);
        }
    }

    /** Deselects the remembered view; true when it was still shown selected. */
    public boolean clearSelection() {
        DecorableView view = selected.get();
        // Forgotten before the checks, so a second call in a row always returns false.
        selected = new WeakReference<>(null);
        // A view removed, or left in a closed editor, is no longer in a window.
        if (view == null || view.getWindowToken() == null || !view.isSelected()) {
            return false;
        }
        view.setSelected(false);
        return true;
    }
}
