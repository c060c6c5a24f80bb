/*
 * Hosts a crop editor for a bitmap handed in through setBitmap. onStart builds a CropView sized to
 * the screen, centres it in its container and wires eleven mode buttons plus ok, apply and cancel
 * to one shared click listener. A mode button sets the matching crop mode and restyles the buttons
 * so only that one looks selected. Ok and apply report the crop view's four edges through
 * CropListener.onCrop, and cancel calls onCancel. setBitmap must come before onStart, and
 * setListener before any apply or cancel click, because the listener is called directly.
 */
package com.fennolor.art.studio.e;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cas.ghost.in.photo.R;

public class CropFragment extends Fragment {
    /**
     * Receives the crop result or the cancel; it is used without a null check once ready is true.
     */
    CropListener listener;
    String filePath;
    String outputName;
    Activity activity;
    Context context;
    Bitmap bitmap ;
    CropView cropView;
    /**
     * Index i holds the button for crop mode i, and both highlightMode and myClickHandler rely on
     * that order.
     */
    Button[] modeButtons;
    /**
     * Stays false until onStart() has built the crop view, so the apply and cancel buttons do nothing
     * before then.
     */
    boolean ready= false;
    /**
     * One shared instance serves all fourteen buttons; myClickHandler tells them apart by view id.
     */
    View.OnClickListener clickListener = new CropClickListener();

    class CropClickListener implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {
            myClickHandler(v);
        }

    }

    public void setListener(CropListener listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so fields such as bitmap and
        // listener survive the activity being recreated.
        setRetainInstance(true);
        View layout = inflater.inflate(
                R.layout.fragment_crop, container, false);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView)layout.findViewById(R.id.horizontalScrollView);
        final LinearLayout footer = (LinearLayout)layout.findViewById(R.id.ll_fragment_crop_footer);

        // The delay lets the footer be laid out first, since getMeasuredWidth returns 0 before a
        // measure pass. This call scrolls right by the first child's width after 500 ms.
        horizontalScrollView.postDelayed(new Runnable() {
            public void run() {
                horizontalScrollView.scrollTo(footer.getChildAt(0).getMeasuredWidth(), 0);
            }
        }, 500);

        // A second pass, 1500 ms after inflation, scrolls the strip back to its left edge.
        horizontalScrollView.postDelayed(new Runnable() {
            public void run() {
                horizontalScrollView.fullScroll(View.FOCUS_LEFT);
            }
        }, 1500);
       return layout;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields hold the same activity, taken from getActivity() rather than the parameter.
        context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    @Override
    public void onStart() {
        super.onStart();
        filePath = null;
        outputName = null;
        ready = true;
        // Passes the screen width and height in pixels together with the bitmap set earlier;
        // filePath has just been set to null.
        cropView = new CropView(context,filePath,getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels,bitmap,1);
        RelativeLayout rltContainer = (RelativeLayout) getView().findViewById(R.id.crop_view_container);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Together with the next rule it centres the crop view in its container.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rltContainer.addView(cropView,params);
        // Eleven slots match the modes 0 to 10 that myClickHandler can set.
        modeButtons = new Button[11];
        modeButtons[0] = (Button)getView().findViewById(R.id.button1);
        modeButtons[1] = (Button)getView().findViewById(R.id.button2);
        modeButtons[2] = (Button)getView().findViewById(R.id.button3);
        modeButtons[3] = (Button)getView().findViewById(R.id.button4);
        modeButtons[4] = (Button)getView().findViewById(R.id.button5);
        modeButtons[5] = (Button)getView().findViewById(R.id.button6);
        modeButtons[6] = (Button)getView().findViewById(R.id.button7);
        modeButtons[7] = (Button)getView().findViewById(R.id.button8);
        modeButtons[8] = (Button)getView().findViewById(R.id.button9);
        modeButtons[9] = (Button)getView().findViewById(R.id.button10);
        modeButtons[10] = (Button)getView().findViewById(R.id.button11);
        for(Button b : modeButtons){
            b.setOnClickListener(clickListener);
        }
        getView().findViewById(R.id.button_ok).setOnClickListener(clickListener);
        getView().findViewById(R.id.button_apply_action).setOnClickListener(clickListener);
        getView().findViewById(R.id.button_cancel_action).setOnClickListener(clickListener);
        // Starts with mode 0 both drawn as selected and active in the crop view, so the buttons
        // and the view agree.
        highlightMode(0);
        cropView.setMode(0);
    }

    public interface CropListener {
        void onCrop(int  left, int  top,int right, int bottom);
        void onCancel();
    }

    public void notifyCancel(){
        this.listener.onCancel();
    }

    /**
     * Resets every button to the unselected border and colour, then marks one. The mode must be 0
     * to 10, otherwise the array access throws. For example, highlightMode(3) leaves only button4
     * highlighted.
     */
    void highlightMode(int mode){
        for(int i = 0; i < modeButtons.length; i++){
            modeButtons[i].setBackgroundResource(R.drawable.crop_border);
            modeButtons[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.black_50));
        }
        modeButtons[mode].setBackgroundResource(R.drawable.crop_border_selected);
        modeButtons[mode].setTextColor(ContextCompat.getColor(getActivity(), R.color.white_fa));
    }

    /** Called when a button is clicked */
    public void myClickHandler(View v) {
        // Button N maps to crop mode N-1. The ok and apply buttons share the same crop action.
        switch(v.getId()) {
            case R.id.button1:
                cropView.setMode(0);
                highlightMode(0);
                break;
            case R.id.button2:
                cropView.setMode(1);
                highlightMode(1);
                break;
            case R.id.button3:
                cropView.setMode(2);
                highlightMode(2);
                break;
            case R.id.button4:
                cropView.setMode(3);
                highlightMode(3);
                break;
            case R.id.button5:
                cropView.setMode(4);
                highlightMode(4);
                break;
            case R.id.button6:
                cropView.setMode(5);
                highlightMode(5);
                break;
            case R.id.button7:
                cropView.setMode(6);
                highlightMode(6);
                break;
            case R.id.button8:
                cropView.setMode(7);
                highlightMode(7);
                break;
            case R.id.button9:
                cropView.setMode(8);
                highlightMode(8);
                break;
            case R.id.button10:
                cropView.setMode(9);
                highlightMode(9);
                break;
            case R.id.button11:
                cropView.setMode(10);
                highlightMode(10);
                break;
            case R.id.button_ok:
            case R.id.button_apply_action:
                applyCrop();
                break;
            case R.id.button_cancel_action:
                cancelCrop();
                break;
        }
    }

    private void cancelCrop(){
        // Before onStart has run, ready is false and the click is ignored.
        if(ready){
            listener.onCancel();
        }
    }

    private void applyCrop(){
        if(ready){
            // Reads the edges at click time, so the result reflects the latest adjustment in the
            // crop view.
            listener.onCrop(cropView.getLeftPos(),cropView.getTopPos(),cropView.getRightPos(),cropView.getBottomPos());
        }
    }





}
