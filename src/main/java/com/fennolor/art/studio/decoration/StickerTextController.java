/*
 * Manages text decorations on a container of decorable views. addText opens a tagged entry
 * fragment, and its done button calls back into onTextEntered. That call closes the panel and then
 * either appends a new TextView2 or rewrites the text of an existing one, found by its position
 * among TextView2 children. Tapping a text opens the same fragment under the edit tag with that
 * position. The activity, container and fragment container are kept as shared state, so bind must
 * run (through addText or the restore methods) before any panel or text is created. After
 * recreation, restoreInstanceState rebuilds the texts and restoreTextFragment reconnects a panel
 * the system brought back.
 */
package com.fennolor.art.studio.decoration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

import cas.ghost.in.photo.R;

/**
 * Texts on the photo: the entry panel that adds one, the edit panel that changes a selected one when
 * it is tapped, keeping them through recreation, and drawing them (screen and saved picture alike).
 */
public class StickerTextController {

    /**
     * The tags identify the open panel. open uses them to refuse a second copy, and close and
     * restoreTextFragment use them to find the panel again.
     */
    static final String ENTRY_TAG = "text_entry_fragment";
    static final String EDIT_TAG = "text_edit_fragment";
    private static final String TEXTS_KEY = "sticker_texts";
    private FragmentActivity activity;
    private ViewGroup container;
    private int fragmentContainerId;
    private Bitmap removeIcon, scaleIcon;

    /** Opens the entry panel in the fragment container; its text is added to container. */
    public void addText(FragmentActivity activity, ViewGroup container, int fragmentContainerId) {
        bind(activity, container, fragmentContainerId);
        // An empty starting text and index -1 mean the panel adds a new text rather than editing
        // one.
        open(ENTRY_TAG, "", -1);
    }

    private void bind(FragmentActivity activity, ViewGroup container, int fragmentContainerId) {
        this.activity = activity;
        this.container = container;
        this.fragmentContainerId = fragmentContainerId;
    }

    /** index: which text (counting TextView2 children only) the panel edits, -1 for a new one. */
    private void open(String tag, String text, int index) {
        // A panel with this tag is already showing, for example after a double tap, so nothing is
        // stacked on top of it.
        if (activity.getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        TextFragment fragment = new TextFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("index", index);
        fragment.setArguments(args);
        fragment.controller = this;
        // The commit runs now rather than later, so an immediate second open call already finds
        // this fragment by its tag.
        activity.getSupportFragmentManager().beginTransaction().add(fragmentContainerId, fragment, tag).commitNowAllowingStateLoss();
    }

    public boolean closeTextFragment(FragmentActivity activity) {
        return close(activity, ENTRY_TAG);
    }

    public boolean closeEditFragment(FragmentActivity activity) {
        return close(activity, EDIT_TAG);
    }

    private static boolean close(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            return false;
        }
        // The keyboard is hidden through the panel's window token before the panel is removed,
        // while the token still exists; a panel without a view skips this step.
        if (fragment.getView() != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
        }
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        return true;
    }

    void onTextEntered(TextFragment fragment, String text) {
        int index = fragment.getArguments().getInt("index");
        // The panel is closed before the text is checked, so a blank entry still dismisses it.
        close(activity, fragment.getTag());
        // Blank or whitespace-only text adds nothing, and when editing it leaves the old text
        // unchanged.
        if (text.trim().isEmpty()) {
            return;
        }
        if (index < 0) {
            container.addView(newText(new TextData(text)));
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            // The post-decrement runs only for TextView2 children, so index counts texts alone.
            // For example, with index 1 and children [sticker, text, text], the sticker is
            // skipped, the first text turns index into 0, and the second text matches. After that
            // index is negative, so no later child matches.
            if (container.getChildAt(i) instanceof TextView2 && index-- == 0) {
                ((TextView2) container.getChildAt(i)).getTextData().text = text;
                container.getChildAt(i).invalidate();
            }
        }
    }

    private TextView2 newText(TextData data) {
        // Both icons are decoded once and then shared by every text view this controller creates.
        if (removeIcon == null) {
            removeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
            scaleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
        }
        final TextView2 view = new TextView2(activity, data, removeIcon, scaleIcon);
        // When a text reports that it is selected, every child of the container, stickers
        // included, is deselected first.
        view.setTextAndStickerSelectedListner(new DecorableView.SelectionListener() {
            @Override
            public void onSelected(DecorableView selected) {
                deselectAll(container);
            }
        });
        // Tapping a selected text opens the edit panel on it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the TextView2 children that come before v, which gives the same position
                // that onTextEntered counts down to find the text again.
                int index = 0;
                for (int i = 0; container.getChildAt(i) != v; i++) {
                    index += container.getChildAt(i) instanceof TextView2 ? 1 : 0;
                }
                open(EDIT_TAG, view.getTextData().text, index);
            }
        });
        return view;
    }

    /** Deselects every child of container; true when one was selected. */
    public static boolean deselectAll(ViewGroup container) {
        boolean any = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).isSelected()) {
                container.getChildAt(i).setSelected(false);
                any = true;
            }
        }
        return any;
    }

    /**
     * Sizes follow screen width. On a screen 1080 pixels wide, the text is 108 px high and the
     * shadow radius is 5.4 px.
     */
    static Paint textPaint(int screenWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(screenWidth / 10f);
        paint.setShadowLayer(screenWidth / 200f, 0, 0, Color.BLACK);
        return paint;
    }

    static float textHeight(int screenWidth) {
        // A line box a quarter taller than the text size: 135 px against 108 px on a 1080 px
        // screen.
        return screenWidth / 8f;
    }

    /** Draws the text with its box's top-left corner at (xPos, yPos); its size follows screenWidth. */
    public static void drawText(Canvas canvas, TextData data, int screenWidth) {
        // drawText takes a baseline, so the baseline is placed one text size below the box top. On
        // a 1080 px screen that is yPos + 108, which leaves 27 px of the 135 px box below it.
        canvas.drawText(data.text, data.xPos, data.yPos + screenWidth / 10f, textPaint(screenWidth));
    }

    /** key: the bundle key, null for the default one. */
    public void saveInstanceState(Bundle outState, ViewGroup container, String key) {
        ArrayList<TextData> texts = new ArrayList<>();
        // Only TextView2 children are saved, in child order; restoring appends them to the
        // container in that same order.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextView2) {
                texts.add(((TextView2) container.getChildAt(i)).getTextData());
            }
        }
        // A caller keeping more than one container can give each its own key so the lists don't
        // overwrite each other.
        outState.putParcelableArrayList(key != null ? key : TEXTS_KEY, texts);
    }

    public void restoreInstanceState(FragmentActivity activity, Bundle savedInstanceState, ViewGroup container, int fragmentContainerId, String key) {
        bind(activity, container, fragmentContainerId);
        // A bundle without this key gives null, and then no text is added.
        ArrayList<TextData> texts = savedInstanceState.getParcelableArrayList(key != null ? key : TEXTS_KEY);
        if (texts != null) {
            for (TextData data : texts) {
                container.addView(newText(data));
            }
        }
    }

    /** After recreation, the entry or edit panel the system brought back reports to this controller. */
    public void restoreTextFragment(FragmentActivity activity, ViewGroup container, int fragmentContainerId) {
        bind(activity, container, fragmentContainerId);
        for (String tag : new String[] {ENTRY_TAG, EDIT_TAG}) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // The controller field is a plain reference that recreation does not restore, so until
            // this runs the done button of a restored panel does nothing.
            if (fragment instanceof TextFragment) {
                ((TextFragment) fragment).controller = this;
            }
        }
    }

    /** The entry panel: a field and a done button; the same panel edits a text. */
    public static class TextFragment extends Fragment {

        StickerTextController controller;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_text_entry, parent, false);
            final EditText field = (EditText) view.findViewById(R.id.edt_text_entry);
            // The argument text is set only on first creation; after recreation the field keeps
            // the text the user had typed.
            if (savedInstanceState == null) {
                field.setText(getArguments().getString("text"));
            }
            view.findViewById(R.id.btn_text_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The controller is null on a panel the system restored before
                    // restoreTextFragment has run, and then the tap is ignored.
                    if (controller != null) {
                        controller.onTextEntered(TextFragment.this, field.getText().toString());
                    }
                }
            });
            return view;
        }
    }
}
