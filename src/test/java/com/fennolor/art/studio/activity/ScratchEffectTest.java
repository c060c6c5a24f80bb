package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import cas.ghost.in.photo.R;
import com.fennolor.art.studio.filter.EffectFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScratchEffectTest {
    @Test
    public void walk() throws Exception {
        FrameEditorActivity editor = openEditor(photo(80, 120), null);
        EffectFragment panel = OverlayEffectTest.openAdjust(editor);
        android.view.View v = panel.getView();
        System.out.println("nav vis " + v.findViewById(R.id.ll_fragment_effect_navigation).getVisibility()
            + " preview " + ((ImageView) v.findViewById(R.id.effect_preview)).getDrawable());
        OverlayEffectTest.click(editor, panel, R.id.button_light);
        System.out.println("label " + ((TextView) v.findViewById(R.id.lib_current_adjustmen_label)).getText()
          + " style " + ((Button) v.findViewById(R.id.btn_filter_change_style)).getText()
          + " stylevis " + v.findViewById(R.id.rlt_filter_change_style).getVisibility());
        OverlayEffectTest.click(editor, panel, R.id.btn_filter_change_style);
        System.out.println("style " + ((Button) v.findViewById(R.id.btn_filter_change_style)).getText());
        SeekBar sb = (SeekBar) v.findViewById(R.id.skb_filter_transparent);
        sb.setProgress(100);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        OverlayEffectTest.settle(panel);
        OverlayEffectTest.tap(OverlayEffectTest.list(panel, R.id.overlay_RecyclerView), 3);
        OverlayEffectTest.settle(panel);
        System.out.println("params " + panel.params.overlayIndex + "/" + panel.params.textureIndex);
        OverlayEffectTest.click(editor, panel, R.id.button_filter_reset);
        System.out.println("after reset " + panel.params.overlayIndex + "/" + panel.params.textureIndex);
        OverlayEffectTest.click(editor, panel, R.id.button_light);
        OverlayEffectTest.click(editor, panel, R.id.button_lib_ok);
        System.out.println("ok hidden " + panel.isHidden() + " light? " + panel.params.overlayIndex);
        // recreate with panel open
        panel = OverlayEffectTest.openAdjust(editor);
        OverlayEffectTest.click(editor, panel, R.id.button_texture);
        OverlayEffectTest.tap(OverlayEffectTest.list(panel, R.id.texture_RecyclerView), 3);
        OverlayEffectTest.settle(panel);
        editor.recreate();
        idle();
        Thread.sleep(300);
        idle();
        System.out.println("recreated");
        // overlay slider
        FrameEditorActivity e2 = openEditor(photo(100, 100), null);
        e2.myClickHandler(e2.findViewById(R.id.button_frame_overlay));
        OverlayEffectTest.tap((RecyclerView) e2.findViewById(R.id.rcv_frame_overlay_list), 2);
        waitFor(() -> e2.processedBitmap != null);
        OverlayEffectTest.tap((RecyclerView) e2.findViewById(R.id.rcv_frame_overlay_list), 0);
        Thread.sleep(300); idle();
        SeekBar s2 = (SeekBar) e2.findViewById(R.id.skb_frame_overlay_transparent);
        s2.setProgress(50);
        shadowOf(s2).getOnSeekBarChangeListener().onStopTrackingTouch(s2);
        Thread.sleep(300); idle();
        System.out.println("overlay desc " + shadowOf(e2.processedBitmap).getDescription());
    }
}
