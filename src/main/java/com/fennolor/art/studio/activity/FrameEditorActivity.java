/*
 * Runs a full-screen photo editor: one decoded photo is shown alone or clipped inside a selectable
 * frame, and the user can add overlays, filters, effects, blur, crop, stickers and text before
 * saving. Filter, effect and blur results each replace processedBitmap, while the pattern
 * adapter's callback supplies a frame overlay plus a same-size black mask. The inner EditorView
 * draws these through three matrices and, after each change, pushes imageMatrix to the sticker
 * views through computeMatrix and applyMatrix. SaveTask renders with EditorView.saveImage off the
 * UI thread, then saves, shares or opens the save screen. onCreate must set the screen size,
 * bottomMargin and adHeight before it constructs EditorView.
 */
package com.fennolor.art.studio.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.adapter.OverlayAdapter;
import com.fennolor.art.studio.adapter.pattern.PatternAdapter;
import com.fennolor.art.studio.common.AdUnitIds;
import com.fennolor.art.studio.effect.CropInfo;
import com.fennolor.art.studio.common.image.ImageLoader;
import com.fennolor.art.studio.e.CropFragment;
import com.fennolor.art.studio.data.StickerRepository;
import com.fennolor.art.studio.decoration.DecorableView;
import com.fennolor.art.studio.decoration.StickerData;
import com.fennolor.art.studio.decoration.StickerMatrix;
import com.fennolor.art.studio.decoration.StickerTextController;
import com.fennolor.art.studio.decoration.TextData;
import com.fennolor.art.studio.decoration.TextView2;
import com.fennolor.art.studio.filter.EffectFragment;
import com.fennolor.art.studio.filter.FilterFragment;
import com.fennolor.art.studio.filter.ShopFragment;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.StickerListener;
import com.fennolor.art.studio.sticker.StickerSelectionManager;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.task.BaseAsyncTask;
import com.fennolor.art.studio.util.AdsConfig;
import com.fennolor.art.studio.util.AppSession;
import com.fennolor.art.studio.util.FileHelper;
import com.fennolor.art.studio.widget.RotationGestureHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

import permissions.dispatcher.PermissionRequest;

/**
 * The annotation only lets lint accept HONEYCOMB_MR2 calls in this class; onCreate still checks
 * the SDK version at run time before it calls Display.getSize.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameEditorActivity extends FragmentActivity implements StickerListener
{

    protected static final String TAG = FrameEditorActivity.class.getSimpleName();
    /**
     * Indexed by the menu constants menuOverlay through menuBlur (0..5), so the order here must
     * match those constants; selectMenu uses these icons for buttons that are not highlighted.
     */
    private static final int[] pinkIcons =
    {
            R.drawable.ic_overlay,
            R.drawable.ic_frame_pink,
            R.drawable.ic_tool_pink,
            R.drawable.ic_sticker_pink,
            R.drawable.ic_blend_pink,
            R.drawable.ic_blur_pink
    };
    /**
     * Same index order as pinkIcons; selectMenu puts these icons on the highlighted button, which
     * also gets the red background.
     */
    private static final int[] whiteIcons =
    {
            R.drawable.ic_overlay_white,
            R.drawable.ic_frame_white,
            R.drawable.ic_tool_white,
            R.drawable.ic_sticker_white,
            R.drawable.ic_blend_white,
            R.drawable.ic_blur_white
    };

    /**
     * Each constant is both a ViewFlipper child index and, for 0..5, an index into
     * frameMenuButtons and the icon arrays. menuNone is 7, so the flipper needs at least eight
     * children, and selectMenu gets -1 for it because the button array holds only six entries.
     */
    private final int menuOverlay = 0;
    private final int menuPip = 1;
    private final int menuLayout = 2;
    private final int menuSticker = 3;
    private final int menuBlender = 4;
    private final int menuBlur = 5;
    private final int menuNone = 7;
    private final String shopTag = "ShopFragmentTab";
    /**
     * The frame shop is opened with requestShopSticker and the sticker shop with requestShopFrame;
     * onActivityResult matches codes to that use, so the two must be changed together.
     */
    private final int requestShopFrame = 2311;
    private final int requestShopSticker = 2312;
    /**
     * Request code for SaveActivity; whatever result comes back, onActivityResult shows the
     * interstitial unless the app is ad-free.
     */
    private final int requestSave = 357;
    /**
     * Action codes go through startSave into SaveTask, and onPostExecute compares against them: 4
     * saves and finishes, 5 shares, 3 opens the save screen.
     */
    int actionSave = 4;
    int actionShare = 5;
    int actionOpenSave = 3;
    FragmentActivity activity = this;
    Context context = this;
    final int initialMode = 1;
    /**
     * Reused by every computeMatrix call, so the object that computeMatrix returns is rewritten by
     * the next call.
     */
    Matrix combinedMatrix = new Matrix();
    Matrix extraMatrix = new Matrix();
    RelativeLayout layoutPip;
    /**
     * Replaced by the MAX_SIZE extra in onCreate before it is passed to ImageLoader.decodeBitmap
     * as the decode limit.
     */
    int maxSize = 600;
    int screenHeight = 0;
    int screenWidth = 0;
    /**
     * Smart banner height in pixels; resetMatrix and saveImage center vertically on (screenHeight
     * + adHeight) / 2 and also subtract it from the available height.
     */
    private float adHeight;
    /**
     * -1 means no frame is applied. Drawing, touch handling, matrix reset and saving each take a
     * different branch on this value, and setOverlayBitmaps is the only method here that changes
     * it once the screen is set up.
     */
    int frameIndex = -1;
    int textFragmentContainerId = R.id.pip_text_view_fragment_container;
    private PatternAdapter patternAdapter;
    /**
     * Index of the highlighted menu button, or -1 when none is highlighted; selectMenu reads it to
     * restore the previous button.
     */
    private int currentMenu = -1;
    EditorView editorView;
    private RecyclerView colorRecycler;
    private CropInfo cropInfo;
    private LinearLayout colorContainer;
    private LinearLayout patternContainer;
    /**
     * processedBitmap is drawn, cropped and saved only while this is 0 or 2; otherwise
     * originalBitmap is used.
     */
    int previewMode = 2;
    private OverlayAdapter overlayAdapter = null;
    /**
     * Set in onCreate to 140 density-independent pixels in pixels, for example 420 at density 3.0;
     * updateLayoutSize subtracts it from screenHeight to get viewportHeight.
     */
    float bottomMargin;
    private RecyclerView patternRecycler;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private EffectFragment effectFragment;
    private FilterFragment filterFragment;
    /**
     * overlayBitmap is the frame art, baseBitmap is an opaque black mask of the same size,
     * originalBitmap is the decoded photo and processedBitmap holds the latest filter, effect or
     * blur result.
     */
    Bitmap overlayBitmap, baseBitmap, originalBitmap, processedBitmap;
    private CropFragment cropFragment;
    /**
     * Both callbacks remove the crop fragment. onCrop crops through editorView first and then
     * clears the fragment's bitmap, so the fragment does not keep the photo that cropImage may
     * have recycled.
     */
    CropFragment.CropListener cropListener = new CropFragment.CropListener()
    {
        @Override
        public void onCancel()
        {
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }

        @Override
        public void onCrop(int left, int top, int right, int bottom)
        {
            editorView.cropImage(left, top, right, bottom);
            cropFragment.setBitmap(null);
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }
    };
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    ViewFlipper controlFlipper;
    private int lastFrameIndex = -1;
    private ShopFragment shopFragment;
    AlertDialog dialog;
    private TextView blurText;

    /**
     * View id of the menu button whose panel is open, or -1; myClickHandler closes the panel when
     * that same button is tapped again.
     */
    private int selectedMenuId;

    FrameLayout stickerContainer;
    /**
     * Decoded once on the first sticker and shared by every StickerView afterwards.
     */
    Bitmap removeIcon, scaleIcon;
    StickerSelectionManager stickerSelection;
    StickerTextController textController;

    private int footerHeight;

    /**
     * imageMatrix maps the photo to the screen and is changed by drags, pinches, rotation and the
     * transform buttons; resetMatrix rebuilds overlayMatrix and baseMatrix as new objects each
     * time.
     */
    Matrix imageMatrix, overlayMatrix, baseMatrix;

    /**
     * Looked up lazily on the first selectMenu call, in the order of the menu constants.
     */
    Button[] frameMenuButtons;

    /**
     * Type 0 decodes a drawable resource, and type 2 decodes a file and is skipped when decoding
     * fails. Other types add nothing. Adding the view to stickerContainer fires
     * StickerHierarchyListener, which attaches the touch-up listener.
     */
    @Override
    public void onStickerSelected(StickerItem item, int mode)
    {
        if (removeIcon == null)
            removeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.remove_text);
        if (scaleIcon == null)
            scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.scale_text);

        if (item.getType() == 0)
        {
            StickerView stickerView = new StickerView(this, BitmapFactory.decodeResource(getResources(), item.resId), null, removeIcon, scaleIcon, item.resId, null);
            stickerView.setTextAndStickerSelectedListner(StickerSelectionManager.getSelectionListener(stickerContainer));
            stickerContainer.addView(stickerView);

        } else if (item.getType() == 2)
        {
            // decodeFile returns null for a missing or undecodable file, and such a sticker is
            // silently skipped.
            Bitmap bitmap = BitmapFactory.decodeFile(item.path);
            if (bitmap != null)
            {
                StickerView stickerView = new StickerView(this, bitmap, null, removeIcon, scaleIcon, item.resId, item.path);
                stickerView.setTextAndStickerSelectedListner(StickerSelectionManager.getSelectionListener(stickerContainer));
                stickerContainer.addView(stickerView);
            }
        }
    }

    @Override
    public void onContentHeightChanged(int height)
    {

    }

    @Override
    public void onOverlaySelected(String overlay)
    {

    }

    /**
     * Restores the previously highlighted button to its pink icon and grey text, then highlights
     * the new one. id must be in 0..5 or negative; a negative id only clears the highlight and is
     * stored as currentMenu.
     */
    private void selectMenu(int id)
    {
        if (frameMenuButtons == null)
        {
            frameMenuButtons = new Button[6];
            frameMenuButtons[menuOverlay] = (Button) findViewById(R.id.button_frame_overlay);
            frameMenuButtons[menuPip] = (Button) findViewById(R.id.button_pip);
            frameMenuButtons[menuLayout] = (Button) findViewById(R.id.button_pip_layout);
            frameMenuButtons[menuSticker] = (Button) findViewById(R.id.button_pip_sticker);
            frameMenuButtons[menuBlender] = (Button) findViewById(R.id.button_pip_blender);
            frameMenuButtons[menuBlur] = (Button) findViewById(R.id.button_pip_blur);
        }

        // currentMenu is -1 before the first selection and after menuNone, so nothing is restored
        // then.
        if (currentMenu >= 0)
        {
            Button button = frameMenuButtons[currentMenu];
            button.setBackgroundResource(R.drawable.collage_footer_button);
            button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, pinkIcons[currentMenu]), null, null);
            button.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }

        if (id >= 0)
        {
            frameMenuButtons[id].setBackgroundResource(R.color.red_main);
            frameMenuButtons[id].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, whiteIcons[id]), null, null);
            frameMenuButtons[id].setTextColor(ContextCompat.getColor(this, R.color.white_fa));
        }
        currentMenu = id;
    }

    /**
     * Highlights the matching button and flips the panel area to the child with the same index.
     * The slide direction is picked so the panel appears to move with the button order; the
     * flipper is only animated when the requested child is not already displayed.
     */
    void switchMenu(int id)
    {
        if (controlFlipper != null)
        {
            int displayedChild = controlFlipper.getDisplayedChild();
            // Overlay is the leftmost panel, so it always slides in from the left.
            if (id == menuOverlay) // overlay frame
            {
                selectMenu(menuOverlay);
                if (displayedChild != menuOverlay)
                {
                    controlFlipper.setInAnimation(slideInLeft);
                    controlFlipper.setOutAnimation(slideOutRight);
                    controlFlipper.setDisplayedChild(menuOverlay);
                }
            } else if (id == menuPip)
            {
                selectMenu(menuPip);
                if (displayedChild != menuPip)
                {
                    // Pip comes in from the right only when the overlay panel, which sits to its
                    // left, is showing; from any other panel it comes in from the left.
                    if (displayedChild == menuOverlay)
                    {
                        controlFlipper.setInAnimation(slideInRight);
                        controlFlipper.setOutAnimation(slideOutLeft);
                    } else
                    {
                        controlFlipper.setInAnimation(slideInLeft);
                        controlFlipper.setOutAnimation(slideOutRight);
                    }
                    controlFlipper.setDisplayedChild(menuPip);
                }
            } else if (id == menuLayout)
            { // PIP layout
                selectMenu(menuLayout);
                if (displayedChild != menuLayout)
                {
                    // Layout, sticker, blender and blur share one rule: from the empty panel they
                    // slide in from the left, from any other panel from the right.
                    if (displayedChild == menuNone)
                    {
                        controlFlipper.setInAnimation(slideInLeft);
                        controlFlipper.setOutAnimation(slideOutRight);
                    } else
                    {
                        controlFlipper.setInAnimation(slideInRight);
                        controlFlipper.setOutAnimation(slideOutLeft);
                    }
                    controlFlipper.setDisplayedChild(menuLayout);
                }
            } else if (id == menuSticker)
            {
                selectMenu(menuSticker);
                if (displayedChild != menuSticker)
                {
                    if (displayedChild == menuNone)
                    {
                        controlFlipper.setInAnimation(slideInLeft);
                        controlFlipper.setOutAnimation(slideOutRight);
                    } else
                    {
                        controlFlipper.setInAnimation(slideInRight);
                        controlFlipper.setOutAnimation(slideOutLeft);
                    }
                    controlFlipper.setDisplayedChild(menuSticker);
                }
            } else if (id == menuBlender)
            { // PIP blend mode
                selectMenu(menuBlender);
                if (displayedChild != menuBlender)
                {

                    if (displayedChild == menuNone)
                    {
                        controlFlipper.setInAnimation(slideInLeft);
                        controlFlipper.setOutAnimation(slideOutRight);
                    } else
                    {
                        controlFlipper.setInAnimation(slideInRight);
                        controlFlipper.setOutAnimation(slideOutLeft);
                    }
                    controlFlipper.setDisplayedChild(menuBlender);
                }
            } else if (id == menuBlur)
            { // PIP blur mode
                selectMenu(menuBlur);
                if (displayedChild != menuBlur)
                {

                    if (displayedChild == menuNone)
                    {
                        controlFlipper.setInAnimation(slideInLeft);
                        controlFlipper.setOutAnimation(slideOutRight);
                    } else
                    {
                        controlFlipper.setInAnimation(slideInRight);
                        controlFlipper.setOutAnimation(slideOutLeft);
                    }
                    controlFlipper.setDisplayedChild(menuBlur);
                }
            } else if (id == menuNone)
            {
                selectMenu(-1);
                if (displayedChild != menuNone)
                {
                    controlFlipper.setInAnimation(slideInRight);
                    controlFlipper.setOutAnimation(slideOutLeft);
                    controlFlipper.setDisplayedChild(menuNone);
                }
            }
        }
    }

    /**
     * Sets up the whole screen in one pass. When the photo cannot be decoded the activity shows a
     * toast and finishes, and everything else lives in the else branch, so nothing below runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, which is why these two calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);

        bottomMargin = getResources().getDisplayMetrics().density * 140.0f;
        Bundle extras = getIntent().getExtras();

        String imagePath = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");
        // The image path and size limit come from the launching intent's extras.
        originalBitmap = ImageLoader.decodeBitmap(imagePath, maxSize);
        if (originalBitmap == null)
        {
            Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        } else
        {
            onImageLoaded(originalBitmap);
            // Screen size must be known before the EditorView is created, because its constructor
            // calls resetMatrix, which lays out the photo from screenWidth and screenHeight.
            WindowManager wm = getWindowManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else
            {
                Display d = wm.getDefaultDisplay();
                screenWidth = d.getWidth();
                screenHeight = d.getHeight();
            }
            layoutPip = (RelativeLayout) findViewById(R.id.layout_pip_main);
            // Also needed before the EditorView is built, since resetMatrix uses adHeight for
            // vertical centering.
            adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
            // footerHeight is still 0 at this point, so the first resetMatrix uses the
            // header_height dimension in its place.
            editorView = new EditorView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutPip.addView(editorView, params);

            controlFlipper = (ViewFlipper) findViewById(R.id.pip_view_flipper);

            slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

            setupFilterFragment();
            // The overlay button and list are only set up when the shared overlay repository has
            // entries.
            final boolean hasOverlays = StickerRepository.overlays != null && StickerRepository.overlays.size() > 0;
            // Ad-free users lose the banner area entirely; otherwise a banner is loaded now and an
            // interstitial is preloaded for when SaveActivity returns.
            if (AdsConfig.isAdFree(context))
            {
                findViewById(R.id.fml_frame_sponsored).setVisibility(View.GONE);
            } else
            {

                adView = new AdView(this);
                adView.setAdUnitId(AdUnitIds.getBannerId(this));
                adView.setAdSize(AdSize.SMART_BANNER);
                ((FrameLayout) findViewById(R.id.fml_frame_sponsored)).addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(AdUnitIds.getInterstitialId(this));
                // Create ad request.
                interstitialAd.loadAd(new AdRequest.Builder().build());


            }
            patternRecycler = (RecyclerView) findViewById(R.id.recyclerView_pattern);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // colorContainer must be assigned here, before setupColorPatterns, because it is
            // handed to the PatternAdapter constructor.
            colorContainer = (LinearLayout) findViewById(R.id.color_container);
            patternRecycler.setLayoutManager(layoutManager);
            // Creates patternAdapter, which the next line needs for its list adapter.
            setupColorPatterns();
            patternRecycler.setAdapter(patternAdapter.patternListAdapter);
            patternRecycler.setItemAnimator(new DefaultItemAnimator());

            colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
            LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
            colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorRecycler.setLayoutManager(colorLayoutManager);
            // Every child added to this container must be a DecorableView, because
            // StickerHierarchyListener and applyMatrix cast each child to that type.
            stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
            stickerContainer.setOnHierarchyChangeListener(new StickerHierarchyListener());
            LinearLayoutManager linearLayoutManager=null;
            if (hasOverlays)
            {
                findViewById(R.id.button_frame_overlay).setVisibility(View.VISIBLE);
                overlayAdapter = new OverlayAdapter(StickerRepository.overlays, this, R.layout.item_overlay_pattern);
                overlayAdapter.setEditable(false);
                overlayAdapter.setSelectable(true);
                overlayAdapter.setOnItemClickListener(new OverlayAdapter.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(StickerItem item, int position)
                    {
                        // Tapping the already-selected overlay does nothing, so the filter is not
                        // run twice for the same item.
                        if (overlayAdapter.getSelectedPosition() != position)
                        {
                            filterFragment.setFilterResource(true, item.resId);
                            filterFragment.startProcessing();
                            overlayAdapter.setSelectedPosition(position);
                        }
                    }
                });
                linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rcv_frame_overlay_list);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(overlayAdapter);

                SeekBar seek_frame_overlay = (SeekBar) findViewById(R.id.skb_frame_overlay_transparent);

                seek_frame_overlay.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    seek_frame_overlay.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
                }

                seek_frame_overlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    // Opacity is applied only when the thumb is released, so the filter runs once
                    // per drag and not on every progress step.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        filterFragment.setOpacity(seekBar.getProgress());
                    }
                });
            }
            FrameLayout shopContainer = (FrameLayout) findViewById(R.id.fml_sticker_shop_container);
            ViewGroup.LayoutParams shopParams = shopContainer.getLayoutParams();
            float stickerSize = getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
            int statusHeight = FileHelper.getStatusBarHeight(this);
            // Height fits two and a half sticker rows plus the header and the status bar; for
            // example, 100 px items, a 50 px header and a 24 px status bar give 50 + 200 + 50 + 24
            // = 324 px.
            shopParams.height = (int) (stickerSize / 2.0f + 2.0f * stickerSize + getResources().getDimension(R.dimen.height_header_sticker_frame) + statusHeight);
            shopParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            shopContainer.setLayoutParams(shopParams);

            controlFlipper.bringToFront();

            findViewById(R.id.rlt_pip_decoration_line).bringToFront();

            final HorizontalScrollView footerScroll = (HorizontalScrollView) findViewById(R.id.pip_footer);



            final LinearLayout squareFooter = (LinearLayout) findViewById(R.id.square_footer_inner_container);

            // After 500 ms the footer scrolls right by the measured width of its first child, or
            // of its second child when overlays are absent; a second runnable scrolls it back to
            // the left edge after 1500 ms.
            footerScroll.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    footerScroll.scrollTo(squareFooter.getChildAt(hasOverlays?0:1).getMeasuredWidth(), 0);
                }
            }, 500);

            footerScroll.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    footerScroll.fullScroll(View.FOCUS_LEFT);
                }
            }, 1500);

            // Records the footer height once, on the first layout pass, and then removes itself;
            // resetMatrix uses that height in its available-height sum, and before the pass it
            // uses the header height.
            footerScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @Override
                public void onGlobalLayout()
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {

                        footerScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else
                    {

                        footerScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    footerHeight = footerScroll.getHeight();
                }
            });

            footerScroll.bringToFront();

            findViewById(R.id.pip_header).bringToFront();
            findViewById(R.id.rlt_collage_decoration).bringToFront();
            findViewById(textFragmentContainerId).bringToFront();

            // Both helpers are created fresh here; when the activity is recreated they restore the
            // text fragment and the sticker selection from the fragment manager and the container.
            textController = new StickerTextController();
            stickerSelection = new StickerSelectionManager();
            if (savedInstanceState != null)
            {
                if (textController != null)
                {
                    textController.restoreTextFragment(activity, stickerContainer, textFragmentContainerId);
                }
                if (stickerSelection != null)
                {
                    stickerSelection.restoreSelection(activity, stickerContainer);
                }
            }

            // The foreground, background and blur seek bars share seekListener, which tells them
            // apart by view id.
            SeekBar alphaForeground = (SeekBar) findViewById(R.id.skb_pip_foreground);

            alphaForeground.setOnSeekBarChangeListener(seekListener);
            alphaForeground.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                alphaForeground.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
            }

            SeekBar alphaBackground = (SeekBar) findViewById(R.id.skb_pip_background);
            alphaBackground.setOnSeekBarChangeListener(seekListener);
            alphaBackground.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                alphaBackground.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
            }

            SeekBar blurSeekBar = (SeekBar) findViewById(R.id.pip_blur_seek_bar);
            blurSeekBar.setOnSeekBarChangeListener(seekListener);
            blurSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                blurSeekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
            }
            blurText = (TextView) findViewById(R.id.pip_blur_text_view);

            // Must exist before setupEffectFragment, which passes it to a reused effect fragment.
            cropInfo = new CropInfo();

            setupShopFragment();
            setupEffectFragment();
            // A selected sticker from the launching screen takes priority over any frame extras.
            String selectedSticker = extras.getString("selectedSticker", null);

            if (selectedSticker != null && !selectedSticker.equals(""))
            {
                if (selectedSticker.equals("_default_overlay"))
                {
                    switchMenu(menuOverlay);
                    if (overlayAdapter != null)
                    {
                        int selectedStickerPos = extras.getInt("selectedStickerPos", -1);
                        // The position comes from the intent, so it is range-checked against the
                        // repository before it is used.
                        if (selectedStickerPos >= 0 && StickerRepository.overlays != null && StickerRepository.overlays.size() > selectedStickerPos)
                        {
                            StickerItem stickerItem = StickerRepository.overlays.get(selectedStickerPos);
                            filterFragment.setFilterResource(true, stickerItem.resId);
                            filterFragment.startProcessing();
                            overlayAdapter.setSelectedPosition(selectedStickerPos);
                            if(linearLayoutManager!=null)
                            {
                                linearLayoutManager.scrollToPosition(selectedStickerPos);//scroll to specific position of overlay
                            }
                        }
                    }
                } else
                {
                    switchMenu(menuSticker);
                }
                // If the color picker is showing, it is swapped for the pattern list so the
                // starting panel shows patterns.
                if (colorContainer.getVisibility() == View.VISIBLE)
                {

                    showPatternContainer();
                }
            } else
            {
                // Frame types: 0 selects a pack resource, 2 selects a frame file, -2 opens no
                // menu, and any other value selects frameIndex, which is still -1 here, in the
                // built-in list.
                int selectedFrameType = extras.getInt("selectedFrameType", -1);
                String selectedPackFrame = extras.getString("selectedPackFrame", null);
                if (selectedFrameType == 0)
                {
                    int selectedFrameRes = extras.getInt("selectedFrameRes", 0);
                    patternAdapter.selectPackFrame(selectedPackFrame, selectedFrameRes);
                    selectPipButton();
                } else if (selectedFrameType == 2)
                {
                    patternAdapter.selectFrameFile(selectedPackFrame);
                    selectPipButton();
                } else
                {
                    if (selectedFrameType == -2)
                    {
                        switchMenu(menuNone);
                        if (colorContainer.getVisibility() == View.VISIBLE)
                        {

                            showPatternContainer();
                        }
                    } else
                    {
                        patternAdapter.selectFrame(frameIndex, 0);
                        selectPipButton();
                    }
                }
            }
        }
    }

    /**
     * Runs once. The filter's callback replaces processedBitmap and uses postInvalidate, which may
     * be called from a non-UI thread, to redraw the editor.
     */
    private void setupFilterFragment()
    {
        if (filterFragment == null)
        {
            filterFragment = new FilterFragment();
            filterFragment.setSourceBitmap(originalBitmap);
            filterFragment.setPreviewEnabled(true);
            filterFragment.setActivity(this);
            filterFragment.setCallback(new FilterFragment.BitmapCallback()
            {
                @Override
                public void onBitmapReady(Bitmap bitmap)
                {
                    processedBitmap = bitmap;
                    editorView.postInvalidate();
                }
            });
        }
    }

    /**
     * Setting selectedMenuId makes a later tap on the pip button close the panel through
     * myClickHandler's toggle rule.
     */
    private void selectPipButton()
    {
        selectedMenuId = R.id.button_pip;
        switchMenu(menuPip);
    }

    /**
     * Connects in the constructor, asks for the scan once connected and disconnects once the scan
     * completes, so one instance handles exactly one file.
     */
    final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
    {

        private MediaScannerConnection scannerConnection;
        private String filePath;
        private String mimeType;

        public MediaScanner(Context context, File file, String str)
        {
            this.filePath = file.getAbsolutePath();
            this.scannerConnection = new MediaScannerConnection(context, this);
            this.scannerConnection.connect();
        }

        @Override

        public void onMediaScannerConnected()
        {
            // mimeType stays null here, which lets the scanner infer the type from the file
            // extension.
            this.scannerConnection.scanFile(this.filePath, this.mimeType);
        }

        @Override

        public void onScanCompleted(String path, Uri uri)
        {
            this.scannerConnection.disconnect();
        }
    }

    /**
     * Runs the render and file write on a background thread behind a progress dialog, then acts on
     * the result on the UI thread.
     */
    private class SaveTask extends BaseAsyncTask<Object, Object, Object>
    {
        int action = 0;
        String savedPath = null;
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params)
        {
            if (params != null)
            {
                // The action code is the first parameter; when params is null the action stays 0,
                // which matches no branch in onPostExecute.
                action = (Integer) params[0];
            }
            // A null path means the write failed, and onPostExecute then reports an error and
            // stops.
            savedPath = editorView.saveImage();
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            if (progressDialog != null)
            {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            try
            {
                // Cancelling can throw if the activity window is already gone, so any exception
                // here is ignored.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.cancel();
                }
            } catch (Exception e)
            {
            }

            if (savedPath == null)
            {
                Toast.makeText(context, getString(R.string.save_image_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            // Saving confirms with a centered toast, asks the media scanner to index the file and
            // closes the editor.
            if (action == actionSave)
            {
                super.onPostExecute(result);
                Toast toast = Toast.makeText(context, String.format(getString(R.string.save_image_message), getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();

                new MediaScanner(getApplicationContext(), new File(savedPath), null);
                FrameEditorActivity.this.finish();
            } else if (action == actionShare)
            {
                // Sends the file to one fixed app package; when that app is not installed
                // startActivity throws, and the catch falls back to the save screen.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        // From Android N onward a file: URI cannot be shared, so the URI comes
                        // from FileHelper.getUriForFile together with a read-permission grant.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, FileHelper.getUriForFile(FrameEditorActivity.this, new File(savedPath), false));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                } catch (Exception e1)
                {
                    Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app_install), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    openSaveScreen(savedPath);
                }
            } else if (action == actionOpenSave)
            {
                openSaveScreen(savedPath);
            }
            // Runs for every successful action so the new file shows up in galleries.
            new MediaScanner(getApplicationContext(), new File(savedPath), null);
        }
    }

    /**
     * Builds a new PatternAdapter on each call, which onActivityResult relies on to reload
     * patterns after a download; the caller must set the new list adapter on patternRecycler
     * itself.
     */
    void setupColorPatterns()
    {

        if(colorRecycler==null)
        {
            colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
            LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
            colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorRecycler.setLayoutManager(colorLayoutManager);
        }
        int colorDefault = getResources().getColor(R.color.white_fa);
        int selectedColor = getResources().getColor(R.color.red_main);
        patternContainer = (LinearLayout) findViewById(R.id.pattern_container);
        patternAdapter = new PatternAdapter(this, new PatternCallback(), patternContainer, colorContainer, colorRecycler, colorDefault, selectedColor);
        patternAdapter.loadPatterns(this, colorDefault, selectedColor);
    }

    /**
     * Hides the color picker and shows the pattern list in its place; patternContainer must
     * already be set by setupColorPatterns.
     */
    private void showPatternContainer()
    {
        if (colorContainer == null)
        {
            colorContainer = (LinearLayout) findViewById(R.id.color_container);
        }
        colorContainer.setVisibility(View.INVISIBLE);
        patternContainer.setVisibility(View.VISIBLE);
    }

    class PatternCallback implements PatternAdapter.PatternListener
    {

        @Override
        public void onBitmapLoaded(Bitmap overlayBitmap)
        {

        }

        @Override
        public void onPatternCleared()
        {

        }

        /**
         * A null bitmap clears the frame; otherwise the frame art comes paired with a black mask
         * of its size, used as the clipping layer in drawContent.
         */
        @Override
        public void onPatternSelected(int index, Bitmap processedBitmap)
        {
            if (processedBitmap == null)
            {
                setOverlayBitmaps(index, null, null);
            } else
            {
                setOverlayBitmaps(index, processedBitmap, createBlackBitmap(processedBitmap));
            }
        }
    }

    /**
     * The mask is fully opaque, so in drawContent the SRC_IN photo shows across the whole frame
     * rectangle, and basePaint's alpha sets how strongly it shows.
     */
    public Bitmap createBlackBitmap(Bitmap src)
    {
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dest);
        c.drawColor(Color.BLACK);
        return dest;
    }

    /**
     * Reuses the fragment the system kept under shopTag after recreation, so only one shop
     * fragment is ever added to its container.
     */
    void setupShopFragment()
    {
        if (shopFragment == null)
        {
            shopFragment = (ShopFragment) getSupportFragmentManager().findFragmentByTag(shopTag);
            // If not retained (or first time running), create a new one
            if (shopFragment == null)
            {
                shopFragment = new ShopFragment();
                shopFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fml_sticker_shop_container, shopFragment, shopTag).commit();
            }
        }
    }

    /**
     * The effect fragment is looked up by tag in the same way. A new one gets its source later in
     * openEffectFragment, a reused one gets it right away, and either way it starts hidden.
     */
    void setupEffectFragment()
    {
        if (effectFragment == null)
        {
            effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (effectFragment == null)
            {
                effectFragment = new EffectFragment();
                effectFragment.setArguments(getIntent().getExtras());
                try
                {
                    // State-loss commits and swallowed exceptions let setup continue even if the
                    // state was already saved.
                    getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, effectFragment, "FULL_FRAGMENT").commitAllowingStateLoss();
                } catch (Exception e)
                {
                }
            } else
            {
                effectFragment.setSource(originalBitmap, cropInfo);
            }
            try
            {
                getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
            } catch (Exception e)
            {
            }

            // Set on every call so the callback refers to this activity instance. A result
            // replaces processedBitmap and the stored crop info, then hides the fragment.
            effectFragment.setEffectCallback(new EffectFragment.EffectCallback()
            {
                @Override
                public void onEffectApplied(Bitmap bitmap, CropInfo crop)
                {
                    processedBitmap = bitmap;
                    editorView.setCropInfo(crop);
                    editorView.postInvalidate();
                    getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
                    editorView.postInvalidate();
                }

                @Override
                public void onEffectCancelled()
                {
                    setEffectVisible(false);
                    editorView.postInvalidate();
                }
            });
            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * The banner is paused before the activity pauses and resumed after it resumes.
     */
    @Override
    protected void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }

    /**
     * Recycles the frame, mask and photo bitmaps and the pattern adapter's selected bitmap, and
     * destroys the banner before the activity is torn down.
     */
    @Override
    public void onDestroy()
    {
        if (baseBitmap != null)
        {
            baseBitmap.recycle();
        }
        baseBitmap = null;

        if (overlayBitmap != null)
        {
            overlayBitmap.recycle();
        }
        overlayBitmap = null;

        if (originalBitmap != null)
        {
            originalBitmap.recycle();
        }
        originalBitmap = null;

        if (patternAdapter != null && patternAdapter.selectedBitmap != null)
        {
            patternAdapter.selectedBitmap.recycle();
        }
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Entry point for ActivityShare after the storage permission check; each call runs a new
     * SaveTask, since an AsyncTask can execute only once.
     */
    public void startSave(int action)
    {
        new SaveTask().execute(action);
    }

    /**
     * Shows the rationale for the storage permission; the dialog cannot be dismissed without
     * choosing, so the request always either proceeds or is cancelled.
     */
    public void showPermissionDialog(final PermissionRequest callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callback.cancel();
                    }
                })
                .setTitle(R.string.permission_education_title)
                .setCancelable(false)
                .setMessage(R.string.permission_write_storage_rationale);
        builder.show();
    }

    /**
     * Passes the permission result on to ActivityShare, which decides whether the pending save can
     * start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityShare.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Single click handler for the layout. Panel buttons toggle their panel, one-shot tools close
     * any panel and reset selectedMenuId, and ids not matched here are forwarded to the effect
     * fragment while it is visible.
     */
    public void myClickHandler(View view)
    {
        int viewId = view.getId();
        // A second tap on the button whose panel is open closes it; this check runs first, so it
        // wins over the id-specific branches.
        if (selectedMenuId == viewId)
        {
            switchMenu(menuNone);
            selectedMenuId = -1;
        } else if (viewId == R.id.button_frame_overlay)
        {
            switchMenu(menuOverlay);
            selectedMenuId = viewId;
        } else if (viewId == R.id.button_pip_sticker)
        {
            switchMenu(menuSticker);
            selectedMenuId = viewId;
        } else if (viewId == R.id.button_pip_text)
        {
            switchMenu(menuNone);
            if (textController != null)
            {
                textController.addText(activity, stickerContainer, textFragmentContainerId);
            }
            selectedMenuId = -1;
        } else if (viewId == R.id.button_pip_adj)
        {
            switchMenu(menuNone);
            openEffectFragment();
            selectedMenuId = -1;
        } else if (viewId == R.id.button_pip)
        {
            switchMenu(menuPip);
            selectedMenuId = viewId;
        } else if (viewId == R.id.button_save_pip_image)
        {
            // Goes through the permission check, which ends in startSave with actionOpenSave.
            ActivityShare.startSaveWithPermissionCheck(this, actionOpenSave);
        } else if (viewId == R.id.button_cancel_pip_image)
        {
            showDiscardDialog();
        } else if (viewId == R.id.button_pip_layout)
        {
            switchMenu(menuLayout);
            selectedMenuId = viewId;
        } else if (viewId == R.id.button_straighten_rotate_left)
        {
            // Codes for applyTransform: 3 rotates left, 2 rotates right, 4 and 5 flip horizontally
            // and vertically, and 0 resets the layout.
            editorView.applyTransform(3);
        } else if (viewId == R.id.button_straighten_rotate_right)
        {
            editorView.applyTransform(2);
        } else if (viewId == R.id.button_straighten_flip_horizontal)
        {
            editorView.applyTransform(4);
        } else if (viewId == R.id.button_straighten_flip_vertical)
        {
            editorView.applyTransform(5);
        } else if (viewId == R.id.nocrop_center)
        {
            editorView.applyTransform(0);
        } else if (viewId == R.id.button_pip_crop)
        {
            switchMenu(menuNone);
            openCropFragment();
            selectedMenuId = -1;
        } else if (viewId == R.id.button_pip_blur)
        {
            switchMenu(menuBlur);
            selectedMenuId = viewId;
        } else if (viewId == R.id.button_pip_blender)
        {
            switchMenu(menuBlender);
            selectedMenuId = viewId;
        } else if (viewId == R.id.button_collage_pattern_download)
        {
            // The shop opens only when a network is available and shop data with frames has been
            // loaded; otherwise a connection error toast is shown.
            if (FileHelper.isNetworkAvailable(this) && (AppSession.shopData != null && AppSession.shopData.getFrames() != null))
            {
                Intent intent = new Intent(this, ShopActivity.class);
                intent.putExtra("is_frame_shop", true);
                startActivityForResult(intent, requestShopSticker);
            } else
            {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.rlt_fragment_sticker_shop)
        {
            // The same check for the sticker shop, which needs the sticker list in the shop data.
            if (FileHelper.isNetworkAvailable(this) && (AppSession.shopData != null && AppSession.shopData.getStickers() != null))
            {
                Intent intent = new Intent(this, ShopActivity.class);
                intent.putExtra("is_frame_shop", false);
                startActivityForResult(intent, requestShopFrame);
            } else
            {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.hide_color_container)
        {

            showPatternContainer();
        } else
        {
            // Clicks from the effect fragment's own layout reach this activity handler, so they
            // are forwarded while the fragment is showing.
            if (effectFragment != null && effectFragment.isVisible())
            {
                effectFragment.myClickHandler(view);
            }
        }
    }

    /**
     * Reuses a crop fragment kept by the fragment manager and only attaches a new one when none
     * exists. Either way the listener and the bitmap are set again, so the crop starts from what
     * the editor is currently showing.
     */
    void openCropFragment()
    {
        findViewById(R.id.crop_fragment_container).bringToFront();
        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null)
        {
            cropFragment = new CropFragment();
            cropFragment.setListener(cropListener);
            // The fragment crops the processed bitmap when the editor would draw it (previewMode 0
            // or 2), else the photo.
            if (processedBitmap != null && !processedBitmap.isRecycled() && (previewMode == 0 || previewMode == 2))
            {
                cropFragment.setBitmap(processedBitmap);
            } else
            {
                cropFragment.setBitmap(originalBitmap);
            }

            cropFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
        } else
        {
            cropFragment.setListener(cropListener);
            if (processedBitmap != null && !processedBitmap.isRecycled() && (previewMode == 0 || previewMode == 2))
            {
                cropFragment.setBitmap(processedBitmap);
            } else
            {
                cropFragment.setBitmap(originalBitmap);
            }
        }
    }

    public void onImageLoaded(Bitmap bitmap)
    {

    }

    /**
     * requestSave returning shows the interstitial whatever the result code was. The shop results
     * refresh or apply stickers, or reload and apply frames, only when they report RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestSave && !AdsConfig.isAdFree(context))
        {
            ImageLoader.showInterstitial(null, interstitialAd, this, "FRAME_ACT");
        } else if (requestCode == requestShopFrame && resultCode == FragmentActivity.RESULT_OK)
        {
            if (data != null)
            {
                final boolean isStickerDownloaded = data.getBooleanExtra("is_download_completed", false);
                // A completed download refreshes the sticker lists before a chosen sticker is
                // applied.
                if (isStickerDownloaded && shopFragment != null)
                {
                    shopFragment.refreshStickers();
                }

                final String selectedPath = data.getStringExtra("is_use_sticker");
                if (selectedPath != null && !selectedPath.equals("") && shopFragment != null)
                {
                    shopFragment.useSticker(selectedPath);
                }
            }
        } else if (requestCode == requestShopSticker && resultCode == FragmentActivity.RESULT_OK && data != null)
        {
            final boolean isStickerDownloaded = data.getBooleanExtra("is_download_completed", false);
            if (isStickerDownloaded)
            {
                // A completed frame download rebuilds the pattern adapter, so the new list adapter
                // must be set on patternRecycler again.
                setupColorPatterns();
                patternRecycler.setAdapter(patternAdapter.patternListAdapter);
                patternAdapter.patternListAdapter.notifyDataSetChanged();
            }

            final String selectedPath = data.getStringExtra("is_use_sticker");
            if (selectedPath != null && !selectedPath.equals(""))
            {
                // Reset so the file frame is not tied to a built-in list index; onPatternSelected
                // sets the real index.
                frameIndex = -1;
                patternAdapter.selectFrameFile(selectedPath);
            }
        }
    }

    /**
     * A negative index is stored as 0. With both bitmaps present, the previous frame and mask are
     * recycled before they are replaced and the layout is rebuilt. With either missing, only
     * frameIndex goes back to -1 and the old bitmaps stay in their fields.
     */
    private void setOverlayBitmaps(int index, Bitmap overlay, Bitmap base)
    {
        if (index < 0)
        {
            index = 0;
        }
        if (overlay != null && base != null)
        {
            frameIndex = index;
            if (overlayBitmap != null)
            {
                overlayBitmap.recycle();
            }
            overlayBitmap = overlay;
            if (baseBitmap != null)
            {
                baseBitmap.recycle();
            }
            baseBitmap = base;

            if (editorView != null)
            {
                editorView.resetMatrix();
                editorView.invalidate();
            }
            // FileHelper.onFrameApplied is called only when a frame is actually applied, not when
            // it is cleared.
            FileHelper.onFrameApplied(context);
        } else
        {
            frameIndex = -1;
            if (editorView != null)
            {
                editorView.resetMatrix();
                editorView.invalidate();
            }
        }
    }

    /**
     * Does nothing when the path is null. The save screen is opened for a result so that returning
     * from it can show the interstitial.
     */
    void openSaveScreen(String imagePath)
    {
        Intent intent = new Intent(context, SaveActivity.class);
        if (imagePath != null)
        {
            intent.putExtra("imagePath", imagePath);
            intent.putExtra("folder", getString(R.string.directory));
            intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
            intent.putExtra("should_show_ads", (!AdsConfig.isAdFree(context)));
            intent.putExtra("show_inter_ad", true);
            startActivityForResult(intent, requestSave);
        }
    }

    /**
     * Attaches a touch-up listener to each new sticker or text view; the cast fails for any child
     * that is not a DecorableView.
     */
    class StickerHierarchyListener implements ViewGroup.OnHierarchyChangeListener
    {
        @Override
        public void onChildViewAdded(View parent, View child)
        {
            ((DecorableView) child).setOnDecorateViewTouchUp(new TouchUpListener());
        }

        @Override
        public void onChildViewRemoved(View parent, View child)
        {

        }

        class TouchUpListener implements DecorableView.DecorateTouchUpListener
        {
            @Override
            public void onTouchUp(StickerData stickerData)
            {
                // Stores the current photo matrix with the sticker when the user lifts a finger;
                // computeMatrix returns the shared combinedMatrix object.
                stickerData.setCanvasMatrix(computeMatrix());
            }
        }
    }

    /**
     * Text and sticker state is written into outState before the superclass saves the rest.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (textController != null)
        {
            textController.saveInstanceState(outState, stickerContainer, null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, so the helpers and the container normally exist already; the null
     * checks only cover them being absent.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (textController == null)
        {
            textController = new StickerTextController();
        }
        if (stickerSelection == null)
        {
            stickerSelection = new StickerSelectionManager();
        }
        if (stickerContainer == null)
        {
            stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }

        if (textController != null)
        {
            textController.restoreInstanceState(activity, savedInstanceState, stickerContainer, textFragmentContainerId, null);
        }
    }

    /**
     * Every change is applied on release in onStopTrackingTouch, so alpha and blur update once per
     * drag.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            final int id = seekBar.getId();
            int progress = seekBar.getProgress();
            if (id == R.id.skb_pip_background)
            {
                // Progress is used directly as Paint alpha, which Paint takes in 0..255. With a
                // frame, basePaint fades the mask layer and with it the clipped photo; without a
                // frame the photo is drawn with overlayPaint, so only the foreground bar affects
                // it.
                editorView.basePaint.setAlpha(progress);
                editorView.postInvalidate();
            } else if (id == R.id.skb_pip_foreground)
            {
                editorView.overlayPaint.setAlpha(progress);
                editorView.postInvalidate();
            } else if (id == R.id.pip_blur_seek_bar)
            {
                // The blur radius is kept within 0..25
                float blurProgress = progress / 4.0f;
                if (blurProgress > 25.0f)
                {
                    blurProgress = 25.0f;
                }
                if (blurProgress < 0.0f)
                {
                    blurProgress = 0.0f;
                }
                blurText.setText("" + (int)blurProgress);
                editorView.applyBlur((int)blurProgress);
            }
        }
    };

    /**
     * Hands the effect fragment the unblurred, unfiltered photo and the current crop info, then
     * shows it.
     */
    public void openEffectFragment()
    {
        effectFragment.setSource(originalBitmap, cropInfo);
        setEffectVisible(true);
    }

    /**
     * Show and hide are committed only when the fragment's state actually changes; the container
     * is brought to the front every time.
     */
    void setEffectVisible(boolean isVisible)
    {
        if (isVisible && effectFragment.isHidden())
        {
            getSupportFragmentManager().beginTransaction().show(effectFragment).commitAllowingStateLoss();
        }
        if (!isVisible && effectFragment.isVisible())
        {
            getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Back closes the topmost thing first: the crop screen, the text fragment, the effect
     * fragment, the color picker, then an open panel. After those, an edit fragment or selection
     * is cleared, and only when nothing is left is the discard dialog shown.
     */
    @Override
    public void onBackPressed()
    {
        if (stickerSelection == null)
        {
            stickerSelection = new StickerSelectionManager();
        }

        if (textController == null)
        {
            textController = new StickerTextController();
        }

        if (cropFragment != null && cropFragment.isVisible())
        {
            // Cancelling goes through the crop listener, which removes the fragment.
            cropFragment.notifyCancel();

        } else if (!(textController != null && textController.closeTextFragment(activity)))
        {
            if (effectFragment != null && effectFragment.isVisible())
            {
                // The effect fragment may handle back itself; it is hidden only when it returns
                // false.
                if (!effectFragment.onBackPressed())
                {
                    setEffectVisible(false);
                }
            } else
            {
                if (controlFlipper.getDisplayedChild() == menuOverlay && colorContainer.getVisibility() == View.VISIBLE)
                {
                    showPatternContainer();
                } else
                {
                    if (controlFlipper.getDisplayedChild() != menuNone)
                    {
                        switchMenu(menuNone);
                        selectedMenuId = -1;
                    } else if (!(textController != null && textController.closeEditFragment(activity)) && !(stickerSelection != null && stickerSelection.clearSelection()) && !(textController != null && stickerContainer != null && StickerTextController.deselectAll(stickerContainer)))
                    {
                        showDiscardDialog();
                    }
                }
            }
        }
    }

    /**
     * The positive button saves through the permission check and finishes after the save; the
     * neutral button finishes without saving; the negative button only dismisses the dialog.
     */
    private void showDiscardDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.save_image_lib_save_image_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityShare.startSaveWithPermissionCheck(FrameEditorActivity.this, actionSave);
                    }
                })
                .setNegativeButton(getString(R.string.negative_dialog_button), new NoOpClickListener())
                .setNeutralButton(getString(R.string.save_image_lib_save_no), new FinishClickListener());
        dialog = builder.create();
        dialog.show();
    }

    class FinishClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            finish();
        }
    }

    class NoOpClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
    }

    /**
     * Draws the photo, the optional frame and the rotation guides, turns drags, pinches and twists
     * into imageMatrix changes, and renders the same content at save size in saveImage.
     */
    class EditorView extends View
    {
        private ScaleGestureDetector scaleDetector;

        /**
         * Passed to FileHelper.getMaxSaveDimension to get the long edge of the saved image.
         */
        int maxDimension = 1280;
        /**
         * Sum of the quarter turns from the rotate buttons in degrees; resetMatrix sets it back to
         * 0.
         */
        private int rotationTotal = 0;
        public int blurRadius = 0;

        RectF imageBounds = new RectF();
        RectF refBounds = new RectF();
        private int activePointerId = -1;
        RectF baseBounds = new RectF();
        float defaultRatio = 0.15f;
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint refPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        private float scaleRatio;
        private float availableHeight;
        private float initialScale, initialTranslateY, initialTranslateX;
        float lastMoveX, lastMoveY;
        float offsetX, offsetY;
        float viewportHeight, viewportWidth;
        float[] centerPoint = new float[2];
        RectF destRect = new RectF();
        /**
         * Starts true; ACTION_DOWN clears it only when the touch lands inside the frame's
         * on-screen bounds, so drags that start outside do not move the photo.
         */
        boolean ignoreDrag = true;
        float[] matrixValues = new float[9];
        float[] refPoints = new float[2];
        PointF rotationCenter = new PointF();
        Path rotatedHorizontal = new Path();
        Path rotatedVertical = new Path();
        boolean showGuides = false;
        private RectF sourceBounds = new RectF();
        float rotationAngle = 0.0f;
        /**
         * Degrees within which a twist snaps to, or is held at, a right angle.
         */
        float snapThreshold = 4.0f;
        /**
         * Rotates imageMatrix by the change in the gesture angle since the last callback.
         * rotationAngle holds the gesture angle already applied and is reset to 0 when a pointer
         * lifts, so each two-finger gesture starts from zero.
         */
        RotationGestureHelper.RotationListener rotationListener = new RotationGestureHelper.RotationListener()
        {
            @Override
            public void onRotate(RotationGestureHelper helper)
            {
                float desiredAngle = helper.getAngle();
                float imageAngle = getRotationAngle(imageMatrix);

                // When the photo already sits at a right angle and the gesture has moved under 4
                // degrees since the last applied step, only the guides are shown and the photo
                // stays put; it leaves the right angle once the twist goes 4 degrees past it.
                boolean inBounds = (imageAngle == 0.0f || imageAngle == 90.0f || imageAngle == 180.0f || imageAngle == -180.0f || imageAngle == -90.0f) && (Math.abs(rotationAngle - desiredAngle) < snapThreshold);
                if (inBounds)
                {
                    showGuides = true;
                } else
                {
                    // Snap the rotation to a right angle when it comes close enough and show the guides
                    float offsetTo0 = imageAngle - rotationAngle + desiredAngle;
                    // Postrotating by rotationAngle - desiredAngle changes getRotationAngle's
                    // reading by desiredAngle - rotationAngle, so imageAngle - rotationAngle +
                    // desiredAngle is the reading after this step, and each offset is its distance
                    // from a right angle.
                    float offsetTo90 = 90.0f - (imageAngle - rotationAngle + desiredAngle);
                    float offsetTo180 = 180.0f - (imageAngle - rotationAngle + desiredAngle);
                    float offsetToMinus180 = -180.0f - (imageAngle - rotationAngle + desiredAngle);
                    float offsetToMinus90 = -90.0f - (imageAngle - rotationAngle + desiredAngle);

                    // Example: imageAngle 0, rotationAngle 10 and a gesture angle of 97 predict
                    // 87; offsetTo90 is 3, under 4, so desiredAngle becomes 100, the photo rotates
                    // by -90 and the reading lands exactly on 90.
                    if (Math.abs(offsetTo0) < snapThreshold)
                    {
                        desiredAngle = rotationAngle - imageAngle;
                        showGuides = true;
                    } else if (Math.abs(offsetTo90) < snapThreshold)
                    {
                        desiredAngle = rotationAngle + 90.0f - imageAngle;
                        showGuides = true;
                    } else if (Math.abs(offsetTo180) < snapThreshold)
                    {
                        desiredAngle = rotationAngle + 180.0f - imageAngle;
                        showGuides = true;
                    } else if (Math.abs(offsetToMinus180) < snapThreshold)
                    {
                        desiredAngle = rotationAngle - 180.0f - imageAngle;
                        showGuides = true;
                    } else if (Math.abs(offsetToMinus90) < snapThreshold)
                    {
                        desiredAngle = rotationAngle - 90.0f - imageAngle;
                        showGuides = true;
                    } else
                    {

                        showGuides = false;
                    }

                    PointF center = getRotationCenter();
                    // Rotates about the photo center as mapped on screen, so the photo turns in
                    // place, not around the view origin.
                    imageMatrix.postRotate(rotationAngle - desiredAngle, center.x, center.y);
                    rotationAngle = desiredAngle;
                    invalidate();
                }
            }
        };
        Paint guidePaint = new Paint();
        private int rotationTotalReserved;
        Path baseOutline = new Path();
        Path refOutline = new Path();
        float availableWidth;
        float baseWidth, baseHeight;

        private RotationGestureHelper rotationHelper;

        /**
         * screenWidth, screenHeight, bottomMargin and originalBitmap must all be set before
         * construction, because resetMatrix runs inside the constructor.
         */
        public EditorView(Context context)
        {
            super(context);
            refPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            availableWidth = screenWidth;

            // resetMatrix works from local sizes, but updateLayoutSize calls updateGuides while
            // baseWidth and baseHeight are still 0, which is why updateGuides runs again at the
            // end.
            updateLayoutSize();
            resetMatrix();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            baseWidth = originalBitmap.getWidth();
            baseHeight = originalBitmap.getHeight();
            rotationHelper = new RotationGestureHelper(rotationListener);
            sourceBounds.set(0, 0, baseWidth, baseHeight);
            // Dash length scales with the screen: 1080 px gives 27 px dashes and a 4.5 px stroke;
            // a zero width falls back to 5 for both.
            float dashLength = screenWidth / 40f;
            if (dashLength <= 0)
                dashLength = 5;
            float strokeWidth = dashLength / 6;
            if (strokeWidth <= 0)
                strokeWidth = 5;
            guidePaint.setStrokeWidth(strokeWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]
                    { dashLength, dashLength }, 0));
            guidePaint.setStyle(Paint.Style.STROKE);
            updateGuides();
        }

        /**
         * Writes into the activity's cropInfo field, which openEffectFragment later hands back to
         * the effect fragment.
         */
        void setCropInfo(CropInfo info)
        {
            cropInfo = new CropInfo(info);
        }

        /**
         * Because the first row of a rotation by t holds cos t and -sin t, the reading is minus
         * the applied angle: postRotate(90) on an identity matrix reads -90. A horizontal flip of
         * an unrotated matrix reads 180.
         */
        float getRotationAngle(Matrix matrix)
        {
            float[] values = new float[9];
            matrix.getValues(values);
            // Reads the angle from the first matrix row and converts radians to degrees. It
            // is rounded to whole degrees so the exact checks against 0, ±90 and ±180 in
            // rotationListener can match. A uniform scale does not change the result. An unrotated
            // matrix gives atan2(0, s) = 0.
            return Math.round(Math.toDegrees(Math.atan2(values[1], values[0])));
        }

        /**
         * Negative radii become 0 and an unchanged radius does nothing. Otherwise the full-size
         * photo is blurred on the calling thread and replaces processedBitmap, discarding any
         * filter or effect result held there.
         */
        public void applyBlur(int radius)
        {
            if (radius < 0)
                radius = 0;
            final boolean shouldBlur = blurRadius != radius;
            if (shouldBlur)
            {
                BlurFactor options = new BlurFactor();
                options.width = originalBitmap.getWidth();
                options.height = originalBitmap.getHeight();
                options.radius = radius;
                processedBitmap = Blur.of(context, originalBitmap, options);

                blurRadius = radius;
                postInvalidate();
            }
        }

        /**
         * Center-crop fit: the larger scale makes the bitmap cover the viewport and the overflow
         * is split evenly. For a 1080x1600 viewport and a 540x400 bitmap the scale is max(2, 4) =
         * 4, giving 2160x1600, shifted 540 px left of offsetX.
         */
        void fitMatrix(Matrix matrix, float width, float height)
        {
            matrix.reset();

            float scale = Math.max(viewportWidth / width, viewportHeight / height);
            final float deltaX = offsetX + ((viewportWidth - width * scale) / 2.0f);
            final float deltaY = offsetY + ((viewportHeight - height * scale) / 2.0f);
            matrix.postScale(scale, scale);
            matrix.postTranslate(deltaX, deltaY);
        }

        /**
         * Right and bottom are cut to the photo size; a width or height that is zero or less
         * leaves the photo unchanged. A crop replaces the photo, feeds it to the filter again and
         * resets the layout with applyTransform(0).
         */
        public void cropImage(int left, int top, int right, int bottom)
        {
            Bitmap bitmap = originalBitmap;
            int width = 0, height = 0;
            if (right > baseWidth)
                right = (int) baseWidth;
            if (bottom > baseHeight)
                bottom = (int) baseHeight;
            width = right - left;
            height = bottom - top;
            if (width > 0 && height > 0)
            {
                originalBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
                filterFragment.setSourceBitmap(originalBitmap);
                filterFragment.startProcessing();
                // createBitmap can hand back the same instance when the whole bitmap is selected,
                // so the source is recycled only when a new bitmap was made.
                if (bitmap != originalBitmap)
                    bitmap.recycle();
                baseHeight = originalBitmap.getHeight();
                baseWidth = originalBitmap.getWidth();
                sourceBounds.set(0, 0, baseWidth, baseHeight);
                updateLayoutSize();
                updateGuides();
                applyTransform(0);
            }
        }

        /**
         * Builds a vertical and a horizontal line through the photo center, in bitmap coordinates,
         * reaching a fifth of the size past each edge: for 1000x500 the vertical line runs from
         * (500, -100) to (500, 600). drawContent maps them through imageMatrix.
         */
        private void updateGuides()
        {
            baseOutline.reset();
            refOutline.reset();
            baseOutline.moveTo(baseWidth / 2f, -baseHeight / 5f);
            baseOutline.lineTo(baseWidth / 2f, baseHeight * 6 / 5f);

            refOutline.moveTo(-baseWidth / 5f, baseHeight / 2f);
            refOutline.lineTo(baseWidth * 6 / 5f, baseHeight / 2f);
        }

        /**
         * Maps the photo center through imageMatrix and returns the shared rotationCenter object,
         * so each call overwrites the previous result.
         */
        PointF getRotationCenter()
        {
            if (rotationCenter == null)
            {
                rotationCenter = new PointF();
            }
            if (refPoints == null)
            {
                refPoints = new float[2];
            }
            float y = baseHeight / 2f;
            refPoints[0] = baseWidth / 2f;
            refPoints[1] = y;

            imageMatrix.mapPoints(refPoints);
            rotationCenter.set(refPoints[0], refPoints[1]);
            return rotationCenter;
        }

        // 0: reset, 1: fit to the frame, 2/3: rotate right/left, 4/5: flip horizontally/vertically
        public void applyTransform(int transform)
        {
            // The center is read before the matrix changes, so rotations and flips happen around
            // the photo's current on-screen center.
            PointF oldCenter = getRotationCenter();
            if (transform == 0)
            {
                resetMatrix();
            } else if (transform == 1)
            {
                // Fitting to the frame reads baseBitmap, so this code is valid only while a frame
                // is applied.
                fitMatrix(imageMatrix, baseBitmap.getWidth(), baseBitmap.getHeight());
            } else if (transform == 3)
            {
                rotationTotal -= 90;
                imageMatrix.postRotate(-90.0f, oldCenter.x, oldCenter.y);
            } else if (transform == 2)
            {
                rotationTotal += 90;
                imageMatrix.postRotate(90.0f, oldCenter.x, oldCenter.y);
            } else if (transform == 4)
            {
                imageMatrix.postScale(-1, 1, oldCenter.x, oldCenter.y);
            } else if (transform == 5)
            {
                imageMatrix.postScale(1, -1, oldCenter.x, oldCenter.y);
            }
            // Sticker views get the new photo matrix so they keep their place on the photo.
            applyMatrix(computeMatrix());
            postInvalidate();
        }

        /**
         * The viewport is the full screen width and the screen height less bottomMargin.
         */
        void updateLayoutSize()
        {
            viewportWidth = screenWidth;
            viewportHeight = screenHeight - bottomMargin;
            updateGuides();
        }

        /**
         * True when the bitmap, scaled to the full available width, is no taller than
         * availableHeight. With width 1080, a 1000x2000 bitmap needs 2160 px of height.
         * availableHeight is only set in resetMatrix, so this must run after it.
         */
        public boolean fitsInBounds(Bitmap bitmap)
        {
            float ratio = availableWidth / bitmap.getWidth();
            return availableHeight >= ratio * bitmap.getHeight();
        }

        /**
         * Rebuilds every matrix from scratch, discarding drags, pinches, rotations and flips.
         * Nothing happens before a photo exists.
         */
        public void resetMatrix()
        {
            if (originalBitmap != null)
            {
                updateLayoutSize();
                rotationTotal = 0;
                availableWidth = screenWidth;
                float refWidth, refHeight;
                if (baseBitmap == null)
                {
                    refWidth = originalBitmap.getWidth();
                    refHeight = originalBitmap.getHeight();
                } else
                {
                    refWidth = baseBitmap.getWidth();
                    refHeight = baseBitmap.getHeight();
                }
                float baseWidth = originalBitmap.getWidth(), baseHeight = originalBitmap.getHeight();

                // Scale that makes the photo cover the frame: a 1000x500 photo in an 800x800 frame
                // gives max(0.8, 1.6) = 1.6, so the photo becomes 1600x800.
                float clipWidthRatio = Math.max(refWidth / baseWidth, refHeight / baseHeight);
                // Until the footer has been laid out, footerHeight is 0 and the header height
                // stands in for it.
                float ratioHeight = (footerHeight == 0 ? getResources().getDimension(R.dimen.header_height) : footerHeight);
                availableHeight = screenHeight - getResources().getDimension(R.dimen.frame_editor_padding_bitmap) - adHeight - getResources().getDimension(R.dimen.header_height) - ratioHeight;
                boolean fitsInBounds;
                int contentWidth;
                int contentHeight;
                if (overlayBitmap == null)
                {
                    fitsInBounds = fitsInBounds(originalBitmap);
                    contentWidth = originalBitmap.getWidth();
                    contentHeight = originalBitmap.getHeight();
                } else
                {
                    fitsInBounds = fitsInBounds(overlayBitmap);
                    contentWidth = overlayBitmap.getWidth();
                    contentHeight = overlayBitmap.getHeight();
                }
                // Content that fits is sized to the full width; otherwise it is sized to the
                // available height and centered horizontally. Example: available 1080x1400 and a
                // 1000x2000 photo give scale 0.7 and offsetX 540 - 350 = 190.
                if (fitsInBounds)
                {
                    scaleRatio = availableWidth / contentWidth;
                    offsetX = (int) ((screenWidth - viewportWidth) / 2.0f);
                } else
                {
                    scaleRatio = availableHeight / contentHeight;
                    offsetX = (screenWidth / 2.0f) - (contentWidth * scaleRatio / 2.0f);
                }
                // Vertical centering includes the banner height.
                offsetY = ((screenHeight + adHeight) / 2.0f) - (contentHeight * scaleRatio / 2.0f);

                // Without a frame the photo gets the same fit as the content, computed from
                // originalBitmap.
                if (frameIndex == -1)
                {
                    if (imageMatrix == null)
                    {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    if (fitsInBounds(originalBitmap))
                    {
                        initialScale = availableWidth / originalBitmap.getWidth();
                        initialTranslateX = (int) ((screenWidth - viewportWidth) / 2.0f);
                    } else
                    {
                        initialScale = availableHeight / originalBitmap.getHeight();
                        initialTranslateX = (screenWidth / 2.0f) - (originalBitmap.getWidth() * initialScale / 2.0f);
                    }
                    initialTranslateY = ((screenHeight + adHeight) / 2.0f) - (originalBitmap.getHeight() * initialScale / 2.0f);

                    imageMatrix.postScale(initialScale, initialScale);
                    imageMatrix.postTranslate(initialTranslateX, initialTranslateY);
                } else
                {
                    // With a frame the photo first gets the cover scale, then the shared screen
                    // scale and offset below.
                    if (imageMatrix == null)
                    {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    imageMatrix.postScale(clipWidthRatio, clipWidthRatio);
                }

                // Half the overflow of the covered photo in frame pixels: the 1600x800 example
                // gives -400 and 0.
                float imageTranslateX = -(clipWidthRatio * baseWidth - refWidth) / 2f;
                float imageTranslateY = -(clipWidthRatio * baseHeight - refHeight) / 2f;
                overlayMatrix = new Matrix();
                overlayMatrix.reset();
                overlayMatrix.postScale(scaleRatio, scaleRatio);
                overlayMatrix.postTranslate(offsetX, offsetY);

                baseMatrix = new Matrix();
                baseMatrix.reset();
                baseMatrix.postScale(scaleRatio, scaleRatio);
                // The photo takes on the same screen scale as the frame mask.
                if (frameIndex != -1)
                {
                    imageMatrix.postScale(scaleRatio, scaleRatio);
                }
                baseMatrix.postTranslate(offsetX, offsetY);
                if (frameIndex != -1)
                {
                    imageMatrix.postTranslate(offsetX + imageTranslateX, offsetY + imageTranslateY);
                    // The frame's on-screen rectangle, used by ACTION_DOWN to decide whether a
                    // drag may move the photo.
                    baseBounds.set(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
                    baseMatrix.mapRect(baseBounds);
                }

                applyMatrix(computeMatrix());
            }
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            drawContent(canvas);
        }

        /**
         * Shared by onDraw and saveImage, so any change here changes both the screen and the saved
         * file.
         */
        private void drawContent(Canvas canvas)
        {
            if (frameIndex != -1)
            {
                destRect.set(0, 0, screenWidth, screenHeight);
                if (baseBitmap != null && !baseBitmap.isRecycled())
                {
                    // An offscreen layer makes SRC_IN combine the photo only with the mask, not
                    // with whatever is already on the canvas.
                    int saveCount = canvas.saveLayer(destRect, null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(baseBitmap, baseMatrix, basePaint);
                    if (originalBitmap != null && !originalBitmap.isRecycled())
                    {
                        if (processedBitmap != null && !processedBitmap.isRecycled() && (previewMode == 0 || previewMode == 2))
                        {
                            // refPaint uses SRC_IN, so the photo is kept only where the mask layer
                            // has alpha and is weighted by it; the part of the photo outside the
                            // frame rectangle disappears.
                            canvas.drawBitmap(processedBitmap, imageMatrix, refPaint);
                        } else
                        {
                            canvas.drawBitmap(originalBitmap, imageMatrix, refPaint);
                        }
                    }
                    canvas.restoreToCount(saveCount);
                }

                // The frame art is drawn above the clipped photo, outside the layer.
                if (overlayBitmap != null && !overlayBitmap.isRecycled())
                    canvas.drawBitmap(overlayBitmap, overlayMatrix, overlayPaint);
            } else
            {
                // Without a frame the photo is drawn with overlayPaint, so the foreground alpha
                // bar controls it.
                if (originalBitmap != null && !originalBitmap.isRecycled())
                {
                    if (processedBitmap != null && !processedBitmap.isRecycled() && (previewMode == 0 || previewMode == 2))
                    {
                        canvas.drawBitmap(processedBitmap, imageMatrix, overlayPaint);
                    } else
                    {
                        canvas.drawBitmap(originalBitmap, imageMatrix, overlayPaint);
                    }
                }
            }
            // showGuides is set by the rotation listener and cleared when a finger lifts; the
            // guides follow the photo's current matrix.
            if (showGuides)
            {
                baseOutline.transform(imageMatrix, rotatedHorizontal);
                refOutline.transform(imageMatrix, rotatedVertical);

                canvas.drawPath(rotatedHorizontal, guidePaint);
                canvas.drawPath(rotatedVertical, guidePaint);
            }

        }

        /**
         * Only handles touches while a frame is applied. Without one it returns false, and because
         * ACTION_DOWN is then not consumed, the view receives no later events of that gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            boolean handled = false;

            // Both gesture detectors see every event before the drag logic.
            scaleDetector.onTouchEvent(event);
            rotationHelper.onTouchEvent(event);

            int action = event.getAction();
            if (frameIndex != -1)
            {
                switch (action & MotionEvent.ACTION_MASK)
                {
                case MotionEvent.ACTION_DOWN:
                    final float lastTouchX = event.getX();
                    final float lastTouchY = event.getY();
                    lastMoveX = lastTouchX;
                    lastMoveY = lastTouchY;
                    activePointerId = event.getPointerId(0);
                    // The drag is allowed only when it starts inside the frame's on-screen bounds.
                    if (lastTouchX >= baseBounds.left && lastTouchX <= baseBounds.right && lastTouchY >= baseBounds.top && lastTouchY <= baseBounds.bottom)
                    {
                        ignoreDrag = false;
                    } else
                    {
                        ignoreDrag = true;
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    // Returning early also skips the sticker matrix update and the redraw for this
                    // event.
                    if (ignoreDrag)
                    {
                        return false;
                    }
                    // Moves the photo by the active pointer's travel since the last event.
                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);
                    imageMatrix.postTranslate(x - lastMoveX, y - lastMoveY);
                    updateBounds();
                    lastMoveX = x;
                    lastMoveY = y;
                    invalidate();
                    break;
                }
                // Lifting any pointer ends the current twist, so the rotation baseline restarts at
                // 0 and the guides hide.
                case MotionEvent.ACTION_POINTER_UP:
                    rotationAngle = 0.0f;
                    showGuides = false;
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId)
                    {
                        // This was our active pointer going up.
                        // Choose a new active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        // When the tracked finger lifts, tracking moves to the other of the first
                        // two pointers so the drag continues without a jump.
                        lastMoveX = event.getX(newPointerIndex);
                        lastMoveY = event.getY(newPointerIndex);
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    showGuides = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    showGuides = false;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                }

                // Sticker views are updated and redrawn after every handled event.
                applyMatrix(computeMatrix());
                postInvalidate();
                handled = true;
            }
            return handled;
        }

        /**
         * Center of the frame mask on screen, reused in the shared centerPoint array; requires
         * baseBitmap and baseMatrix, which exist only with a frame.
         */
        float[] getBaseCenter()
        {
            centerPoint[0] = baseBitmap.getWidth() / 2.0f;
            centerPoint[1] = baseBitmap.getHeight() / 2.0f;
            baseMatrix.mapPoints(centerPoint);
            return centerPoint;
        }

        /**
         * Refreshes the photo's mapped bounds and pushes the matrix to the stickers after a drag
         * or pinch.
         */
        private void updateBounds()
        {
            imageBounds.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            imageMatrix.mapRect(imageBounds);
            refBounds.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            applyMatrix(computeMatrix());
        }

        /**
         * Renders the editor at save size. The photo's on-screen rectangle is shifted to the
         * origin and scaled so its long edge equals clipDimension. Stickers get the same shift and
         * scale, so they land where they were on screen. Returns the file path, or null when the
         * write fails.
         */
        private String saveImage()
        {
            float imageWidth;
            float imageHeight;
            float clipAmount;
            float clipDiff;
            float translateX;
            float translateY;

            String filePath;
            // Any transparency in the frame or photo paints forces a PNG so the alpha survives.
            boolean usesTransparency = (editorView.overlayPaint.getAlpha() < 255) || (editorView.basePaint.getAlpha() < 255);
            int clipDimension = FileHelper.getMaxSaveDimension(context, maxDimension);
            Bitmap bitmap;
            Canvas canvas;

            // Without a frame the scale and translation are recomputed just as in resetMatrix, so
            // the output covers the photo's initial on-screen rectangle, ignoring later drags.
            if (frameIndex == -1)
            {
                imageWidth = originalBitmap.getWidth();
                imageHeight = originalBitmap.getHeight();
                if (fitsInBounds(originalBitmap))
                {
                    clipAmount = availableWidth / originalBitmap.getWidth();
                    translateX = (int) ((screenWidth - viewportWidth) / 2.0f);
                } else
                {
                    clipAmount = availableHeight / originalBitmap.getHeight();
                    translateX = (screenWidth / 2.0f) - (originalBitmap.getWidth() * clipAmount / 2.0f);
                }
                translateY = ((screenHeight + adHeight) / 2.0f) - (originalBitmap.getHeight() * clipAmount / 2.0f);

                int baseWidth = (int) (imageWidth * clipAmount);
                int baseHeight = (int) (clipAmount * imageHeight);

                // Scale from screen size to save size: a 700x1400 screen rectangle with a clip
                // dimension of 2800 gives 2.0 and a 1400x2800 bitmap.
                clipDiff = clipDimension / (float) Math.max(baseHeight, baseWidth);
                imageWidth = (int) (baseWidth * clipDiff);
                imageHeight = (int) (baseHeight * clipDiff);

                // If the scaled size truncates to 0, the on-screen size is used for that side
                // instead.
                bitmap = Bitmap.createBitmap(imageWidth > 0 ? (int) imageWidth : baseWidth,
                        imageHeight > 0 ? (int) imageHeight : baseHeight, Bitmap.Config.ARGB_8888);

                canvas = new Canvas(bitmap);
                Matrix saveMatrix = new Matrix();
                saveMatrix.reset();
                // Translating first moves the content's on-screen corner to the origin, and the
                // scale then applies around that origin.
                saveMatrix.postTranslate(-translateX, -translateY);
                saveMatrix.postScale(clipDiff, clipDiff);
                canvas.setMatrix(saveMatrix);
            } else
            {
                // With a frame the output covers the frame overlay's rectangle, which starts at
                // offsetX, offsetY on screen.
                translateX = offsetX;
                translateY = offsetY;
                imageWidth = overlayBitmap.getWidth();
                imageHeight = overlayBitmap.getHeight();
                if (fitsInBounds(overlayBitmap))
                {
                    // A frame that fits uses the smaller viewport ratio; otherwise it uses the
                    // same scale as on screen.
                    clipAmount = Math.min(viewportWidth / imageWidth, viewportHeight / imageHeight);
                } else
                {
                    clipAmount = scaleRatio;
                }

                int baseWidth = (int) (imageWidth * clipAmount);
                int baseHeight = (int) (clipAmount * imageHeight);

                clipDiff = clipDimension / (float) Math.max(baseHeight, baseWidth);

                imageWidth = (int) (baseWidth * clipDiff);
                imageHeight = (int) (baseHeight * clipDiff);

                bitmap = Bitmap.createBitmap(imageWidth > 0 ? (int) imageWidth : baseWidth,
                        imageHeight > 0 ? (int) imageHeight : baseHeight, Bitmap.Config.ARGB_8888);

                canvas = new Canvas(bitmap);
                Matrix saveMatrix = new Matrix();
                saveMatrix.reset();
                saveMatrix.postTranslate(-translateX, -translateY);
                saveMatrix.postScale(clipDiff, clipDiff);
                canvas.setMatrix(saveMatrix);
            }

            drawContent(canvas);

            // Each sticker's screen matrix gets the same shift and scale as the content, replacing
            // the canvas matrix for each child; children of other types are skipped.
            for (int x = 0; x < stickerContainer.getChildCount(); x++)
            {
                Matrix copy = new Matrix();
                View subview = stickerContainer.getChildAt(x);
                if (subview instanceof StickerView)
                {
                    StickerView stickerView = (StickerView) subview;
                    StickerData data = stickerView.getData();
                    copy.set(data.getMatrix());
                    copy.postTranslate(-translateX, -translateY);
                    copy.postScale(clipDiff, clipDiff);
                    canvas.setMatrix(copy);
                    if (stickerView.bitmap != null && !stickerView.bitmap.isRecycled())
                    {
                        canvas.drawBitmap(stickerView.bitmap, data.xPos, data.yPos, stickerView.paint);
                    }
                } else if (subview instanceof TextView2)
                {
                    TextView2 textView = (TextView2) subview;
                    TextData data = textView.getTextData();
                    // A text without its own matrix is drawn with only the save shift and scale.
                    if (!data.isMatrixEmpty())
                    {
                        copy.set(data.getMatrix());
                    }
                    copy.postTranslate(-translateX, -translateY);
                    copy.postScale(clipDiff, clipDiff);
                    canvas.setMatrix(copy);
                    StickerTextController.drawText(canvas, data, screenWidth);
                }
            }

            final String extension = usesTransparency ? ".png" : ".jpg";
            // The file name is the current time in milliseconds, placed in the app folder on
            // external storage.
            filePath = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory)
                    + System.currentTimeMillis() + extension;
            File file = new File(filePath);
            file.getParentFile().mkdirs();

            // Write errors are printed and not rethrown. A failed write returns null.
            try (OutputStream fileOutputStream = new FileOutputStream(filePath))
            {
                boolean written;
                if (usesTransparency)
                {
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } else
                {
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                }
                // Flushing and the compress result are checked before the stream closes, so a
                // failed compress returns null.
                fileOutputStream.flush();
                if (!written)
                {
                    throw new IOException("The image could not be written to " + filePath);
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                filePath = null;
            }

            // The full-size render is recycled right away, whether or not the write succeeded.
            bitmap.recycle();
            return filePath;
        }

        /**
         * Scales around the frame's center on screen, not around the pinch focus, and calls
         * getBaseCenter, so it relies on a frame being applied.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float desiredScale = detector.getScaleFactor();
                if (detector.isInProgress())
                {
                    float[] focusPoint = getBaseCenter();
                    // Each event's factor is clamped to 0.1..5, which bounds one step, not the
                    // total zoom.
                    float finalScale = Math.max(0.1f, Math.min(desiredScale, 5));
                    imageMatrix.postScale(finalScale, finalScale, focusPoint[0], focusPoint[1]);
                } else
                {
                    float[] focusPoint = getBaseCenter();
                    float finalScale = Math.max(0.1f, Math.min(desiredScale, 5));
                    imageMatrix.postScale(finalScale, finalScale, focusPoint[0], focusPoint[1]);
                }
                updateBounds();
                invalidate();

                return true;
            }
        }
    }

    /**
     * extraMatrix is reset just before the concatenation, so the result has the same values as
     * imageMatrix; the object returned is always the shared combinedMatrix field.
     */
    Matrix computeMatrix()
    {
        combinedMatrix.reset();
        extraMatrix.reset();

        combinedMatrix.set(imageMatrix);
        combinedMatrix.postConcat(extraMatrix);

        return combinedMatrix;
    }

    /**
     * Only null-checks the argument and concatenates with the combinedMatrix field; every caller
     * here passes computeMatrix(), which is that same object.
     */
    void applyMatrix(Matrix matrix)
    {
        if (matrix != null && stickerContainer != null && stickerContainer.getChildCount() > 0)
        {
            int count = stickerContainer.getChildCount();
            for (int x = 0; x < count; x++)
            {
                // Every child is cast to DecorableView, so any other view type in the container
                // throws here.
                DecorableView subview = (DecorableView) stickerContainer.getChildAt(x);
                StickerData data = subview.getData();
                StickerMatrix stickerMatrix = data.getSavedMatrix();

                // Only stickers that already have a saved matrix follow the photo. Each is set to
                // its saved matrix, then to a copy of its data matrix followed by the photo
                // matrix, and redrawn.
                if (stickerMatrix != null)
                {
                    subview.setMatrix(stickerMatrix);
                    StickerMatrix copy = new StickerMatrix(data.getMatrix());
                    copy.postConcat(combinedMatrix);
                    subview.setMatrix(copy);
                    subview.postInvalidate();
                }
            }
        }
    }
}
