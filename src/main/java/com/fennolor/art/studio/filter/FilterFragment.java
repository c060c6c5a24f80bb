/*
 * Lets the user pick an effect layer and a texture from two horizontal thumbnail lists, and
 * renders them onto a copy of a source bitmap. Selection changes write indices into params, then
 * startProcessing runs ApplyEffectTask. That task copies sourceBitmap into processedBitmap, blends
 * the effect layer (stretched or cover-scaled by fitMode, with the opacity slider's alpha), draws
 * the texture with a per-entry blend mode, and hands the result to BitmapCallback. savedParams is
 * a snapshot taken when a menu opens: cancel or back restores params from it and reprocesses,
 * while OK keeps the edits. setSourceBitmap must be called before any processing runs.
 */
package com.fennolor.art.studio.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;
import cas.ghost.in.photo.R;
import com.fennolor.art.studio.adapter.ThumbnailAdapter;
import com.fennolor.art.studio.effect.CropInfo;
import com.fennolor.art.studio.effect.EffectCatalog;
import com.fennolor.art.studio.task.BaseAsyncTask;

/**
 * Fragment for filter effects with preset selection.
 */
public class FilterFragment extends android.support.v4.app.Fragment {
    /**
     * Menu ids double as ViewFlipper child positions in switchMenu; ids 4 through 12 all share
     * child 4.
     */
    private static final int MENU_FILTER = 1;
    private static final int MENU_LIGHT  = 2;
    private static final int MENU_STANDARD = 0;
    private static final int MENU_TEXTURES = 3;

    Activity activity;
    Button[] menuButtons;
    TextView currentLabel;
    private ViewSwitcher controlSwitcher;
    ViewFlipper controlFlipper;
    /**
     * True until the light menu is first opened; that first visit sets overlay index 1 and
     * reprocesses.
     */
    private boolean firstLightVisit = true;
    ThumbnailAdapter overlayAdapter;
    ThumbnailAdapter textureAdapter;

    private Animation slideInLeft;
    private Animation slideOutRight;
    private Animation slideInRight;
    private Animation slideOutLeft;
    private Button styleButton;
    private RelativeLayout styleLayout;

    /**
     * Image every run starts from; processing reads it and draws only into processedBitmap.
     */
    private Bitmap sourceBitmap;
    /**
     * Cached source dimensions, used by the loaders to decide whether a layer must be rotated to
     * match the source's orientation.
     */
    int width;
    int height;

    public static Paint sepiaPaint;
    public static Paint grayPaint;

    BitmapCallback callback;

    Context context;
    ApplyEffectTask effectTask;
    /**
     * Set true in onPreExecute and false when a run ends or is skipped; startProcessing checks the
     * task status rather than this flag.
     */
    boolean processing = false;

    EffectCatalog.EffectPreviewHandler previewHandler;
    /**
     * Lets processing and texture drawing proceed even when the fragment is not added to an
     * activity.
     */
    private boolean previewEnabled;

    /**
     * Live selection (texture and overlay indices) that each run reads; savedParams holds the
     * snapshot that cancel restores.
     */
    public CropInfo params;
    CropInfo savedParams = new CropInfo();
    /**
     * Menu that onActivityCreated opens the flipper on.
     */
    int currentMenu = 0;

    int thumbSize;
    /**
     * Output bitmap, created on the first run as a mutable copy of the source and reused by later
     * runs until setSourceBitmap clears it.
     */
    Bitmap processedBitmap;

    /**
     * Suppresses libraryStateListener callbacks during the switchMenu call made by
     * onActivityCreated.
     */
    private boolean initializing = true;
    EffectFragment.LibraryDataListener libraryListener;
    EffectFragment.LibraryStateListener libraryStateListener;
    Bitmap cachedBitmap;
    private int filterResId;
    private boolean useExternalFilter;
    /**
     * True stretches the effect layer to the target on each axis; false scales it uniformly to
     * cover the target.
     */
    private boolean fitMode;
    public ProgressDialog progressDialog;
    /**
     * Shared paint for blendBitmaps: setOpacity changes its alpha and blendBitmaps its transfer
     * mode, so both settings persist between runs.
     */
    private Paint paint;
    EffectCatalog.EffectRequestListener effectListener;
    EffectCatalog.PresetLoader presetLoader;
    /**
     * Passed to both thumbnail adapters when they are built.
     */
    private int maxSliderValue;
    private boolean showNavigation;

    /**
     * Checked by onCreate to decide whether EffectCatalog needs initialising; the static
     * initializer sets it.
     */
    static boolean initFailed = false;

    public FilterFragment() {
        maxSliderValue = 1000;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    public void setActivity(Activity act) {
        activity = act;
        context = act;
        params = new CropInfo();
    }

    public void setCallback(BitmapCallback cb) {
        callback = cb;
    }

    public void setFilterResource(boolean external, int resourceId) {
        useExternalFilter = external;
        filterResId = resourceId;
    }

    public void setLibraryListener(EffectFragment.LibraryDataListener listener) {
        libraryListener = listener;
    }

    public void setLibraryStateListener(EffectFragment.LibraryStateListener listener) {
        libraryStateListener = listener;
    }

    public void setNavigationVisible(boolean visible) {
        showNavigation = visible;
    }

    /**
     * Consumes the back press only when the switcher shows child 0, the menu panel that switchMenu
     * opens. It then restores params from savedParams and returns to child 1. It returns false
     * otherwise, so the caller can handle back itself.
     */
    public boolean handleBack() {
        boolean handled = true;
        if (controlSwitcher.getDisplayedChild() == 0) {
            commitParams();
            controlSwitcher.setDisplayedChild(1);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Behaves exactly like handleBack: closing through this path reverts params to the last
     * snapshot.
     */
    public boolean closeLibraryIfOpen() {
        boolean closed = true;
        if (controlSwitcher.getDisplayedChild() == 0) {
            commitParams();
            controlSwitcher.setDisplayedChild(1);
        } else {
            closed = false;
        }
        return closed;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (initFailed) {
            EffectCatalog.init(getActivity());
        }
        // The dialog is created lazily by the first task run; onDestroy dismisses whatever
        // instance exists.
        progressDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved under a string-resource key that onActivityCreated reads back, so the selection
        // survives recreation.
        bundle.putParcelable(getString(R.string.effect_parameter_bundle_name), params);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thumbSize = (int) getResources().getDimension(R.dimen.thumb_save_size);
        View rootView = inflater.inflate(R.layout.horizontal_fragment_filter, container, false);
        LinearLayout navigation = (LinearLayout) rootView.findViewById(R.id.ll_fragment_effect_navigation);
        // showNavigation must be set before the view is created; changing it later does not affect
        // this view.
        if (showNavigation) {
            navigation.setVisibility(View.VISIBLE);
        } else {
            navigation.setVisibility(View.GONE);
        }
        styleButton = (Button) rootView.findViewById(R.id.btn_filter_change_style);
        styleLayout = (RelativeLayout) rootView.findViewById(R.id.rlt_filter_change_style);
        SeekBar transparentBar = (SeekBar) rootView.findViewById(R.id.skb_filter_transparent);
        transparentBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Opacity is applied only when the finger lifts, so a drag causes one reprocess rather
            // than one per progress step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOpacity(seekBar.getProgress());
            }
        });
        // The label reflects fitMode at creation; myClickHandler keeps it in step when the mode
        // toggles.
        if (this.fitMode) {
            styleButton.setText("Fit");
        } else {
            styleButton.setText("Scale");
        }
        return rootView;
    }

    /**
     * Sets the alpha of the shared paint that blendBitmaps draws the effect layer with, then
     * reprocesses. The texture drawn by applyOverlay uses its own paint and is not affected.
     */
    public void setOpacity(int alpha) {
        paint.setAlpha(alpha);
        refreshAll();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // context and activity are refreshed from the host here and again in onActivityCreated.
        context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore parameters
        if (savedInstanceState != null) {
            // Saved state takes precedence over fragment arguments.
            params = savedInstanceState.getParcelable(getString(R.string.effect_parameter_bundle_name));
        } else if (getArguments() != null) {
            Bundle args = getArguments();
            params = args.getParcelable(getString(R.string.effect_parameter_bundle_name));
        }
        // Either bundle may lack the key; a fresh CropInfo then supplies defaults, which
        // setupRecyclers needs because it reads params.
        if (params == null) {
            params = new CropInfo();
        }

        context = getActivity();
        activity = getActivity();

        // Rebuilds the static sepia and gray paints. setupRecyclers must run after params is set
        // because it preselects thumbnails from it.
        initPaints();
        setupRecyclers();

        // The switcher, flipper, animations and label must be bound before switchMenu, which uses
        // all of them.
        controlSwitcher = (ViewSwitcher) getView().findViewById(R.id.viewswitcher);
        controlFlipper = (ViewFlipper) getView().findViewById(R.id.control_container);
        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
        currentLabel = (TextView) getView().findViewById(R.id.lib_current_adjustmen_label);

        // switchMenu shows switcher child 0; the next line overrides that, so the fragment opens
        // on child 1 with the flipper already positioned on currentMenu.
        switchMenu(currentMenu);
        controlSwitcher.setDisplayedChild(1);
        selectMenuItem(currentMenu);
        // Optional hooks, run once the controls are ready.
        if (previewHandler != null) {
            previewHandler.refresh();
        }
        if (presetLoader != null) {
            presetLoader.load();
        }
        // From here on, switchMenu reports menu changes to libraryStateListener.
        initializing = false;
    }

    /**
     * Builds one adapter per list over the catalog's thumbnail arrays. Clicks go to the limit
     * listeners, which gate items past the adapter limit. Selections go to the select listeners,
     * which write indices into params.
     */
    private void setupRecyclers() {

        textureAdapter = new ThumbnailAdapter(EffectCatalog.textureThumbs, new TextureLimitListener(), R.color.white_fa, R.color.red_main, maxSliderValue, EffectCatalog.getThumbnailSize(activity));
        textureAdapter.setSelectListener(new TextureSelectListener());
        overlayAdapter = new ThumbnailAdapter(EffectCatalog.overlayThumbs, new OverlayLimitListener(), R.color.white_fa, R.color.red_main, maxSliderValue, EffectCatalog.getThumbnailSize(activity));
        overlayAdapter.setSelectListener(new OverlaySelectListener());

        RecyclerView textureRec = (RecyclerView) getView().findViewById(R.id.texture_RecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        textureRec.setLayoutManager(layoutManager);
        textureRec.setAdapter(textureAdapter);
        textureRec.setItemAnimator(new DefaultItemAnimator());

        RecyclerView overlayRec = (RecyclerView) getView().findViewById(R.id.overlay_RecyclerView);
        LinearLayoutManager overlayLayout = new LinearLayoutManager(context);
        overlayLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        overlayRec.setLayoutManager(overlayLayout);
        overlayRec.setAdapter(overlayAdapter);
        overlayRec.setItemAnimator(new DefaultItemAnimator());

        // Preselects from params so restored or default state is highlighted.
        textureAdapter.setSelected(params.textureIndex);
        overlayAdapter.setSelected(params.overlayIndex);
    }

    /**
     * Hook called by refreshAll and resetAndRefresh before the adapters sync; it does nothing
     * here.
     */
    void onFilterChanged() {

    }

    /**
     * Requires a non-null bitmap. Clearing processedBitmap makes the next run allocate a fresh
     * copy that matches the new size, instead of drawing into an output sized for the old source.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        width = sourceBitmap.getWidth();
        height = sourceBitmap.getHeight();
        processedBitmap = null;
    }

    /**
     * Also recycles cachedBitmap if one is present, so callers must not use that bitmap
     * afterwards.
     */
    public void replaceSourceBitmap(Bitmap bitmap) {
        setSourceBitmap(bitmap);
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Draws sourceBitmap onto targetBitmap in place with the shared paint. blendIndex 0 selects
     * OVERLAY, 2 plain source-over drawing (null transfer mode), and any other value SCREEN. Fit
     * mode scales each axis separately; otherwise the larger factor is used for both, so the layer
     * covers the target and overflow past the right or bottom edge is clipped. Example: 1000x500
     * onto 500x500 gives factors 0.5 and 1.0; fit draws 500x500, while cover draws 1000x500 and
     * loses the right half.
     */
    @SuppressLint("NewApi")
    public void blendBitmaps(Bitmap sourceBitmap, Bitmap targetBitmap, int blendIndex, boolean fitMode) {
        // Bilinear filtering smooths the scaled layer.
        paint.setFilterBitmap(true);

        PorterDuff.Mode blendMode = PorterDuff.Mode.SCREEN;
        if (blendIndex == 0) {
            blendMode = PorterDuff.Mode.OVERLAY;
        }

        PorterDuffXfermode xfermode = new PorterDuffXfermode(blendMode);
        if (blendIndex == 2) {
            xfermode = null;
        }

        paint.setXfermode(xfermode);

        Matrix matrix = new Matrix();

        float scaleX = (float) targetBitmap.getWidth() / sourceBitmap.getWidth();
        float scaleY = (float) targetBitmap.getHeight() / sourceBitmap.getHeight();

        matrix.reset();

        Canvas windowCanvas = new Canvas(targetBitmap);
        if (fitMode) {
            matrix.postScale(scaleX, scaleY);
        } else {
            float scaleMax = Math.max(scaleX, scaleY);
            matrix.postScale(scaleMax, scaleMax);
        }
        windowCanvas.drawBitmap(sourceBitmap, matrix, paint);
    }

    /**
     * Draws texture overlayIndex over targetBitmap, stretched on both axes. Index 0 means no
     * texture and draws nothing, as does a fragment that is not added while preview is disabled.
     */
    @SuppressLint("NewApi")
    public void applyOverlay(Bitmap targetBitmap, int overlayIndex, boolean fromResource) {
        if (overlayIndex != 0) {
            if (isAdded() || previewEnabled) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                // The blend mode comes from the catalog entry: multiply, overlay, or SCREEN by
                // default. PorterDuff OVERLAY exists only above API 10 (GINGERBREAD_MR1), so older
                // devices fall back to MULTIPLY.
                PorterDuff.Mode blendMode = PorterDuff.Mode.SCREEN;
                if (EffectCatalog.textureBlendModes[overlayIndex] == EffectCatalog.modeMultiply) {
                    blendMode = PorterDuff.Mode.MULTIPLY;
                } else if (EffectCatalog.textureBlendModes[overlayIndex] == EffectCatalog.modeOverlay && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    blendMode = PorterDuff.Mode.OVERLAY;
                } else if (EffectCatalog.textureBlendModes[overlayIndex] == EffectCatalog.modeOverlay && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    blendMode = PorterDuff.Mode.MULTIPLY;
                        }

                PorterDuffXfermode xfermode = new PorterDuffXfermode(blendMode);
                paint.setXfermode(xfermode);

                Matrix matrix = new Matrix();

                Bitmap bitmap;
                // fromResource decodes the small thumbnail drawable. Otherwise the full texture is
                // decoded, halved in each dimension (sample size 2, a quarter of the pixels) when
                // the catalog memory limit is at most 10240000.
                if (fromResource) {
                    bitmap = BitmapFactory.decodeResource(this.activity.getResources(), EffectCatalog.textureThumbs[overlayIndex]);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (EffectCatalog.getMemoryLimit() > 10240000.0d) {
                        options.inSampleSize = 1;
                    } else {
                        options.inSampleSize = 2;
                    }
                    bitmap = BitmapFactory.decodeResource(this.activity.getResources(), EffectCatalog.textureResources[overlayIndex], options);
                }

                float scaleX = (float) targetBitmap.getWidth() / bitmap.getWidth();
                float scaleY = (float) targetBitmap.getHeight() / bitmap.getHeight();

                matrix.reset();

                Canvas windowCanvas = new Canvas(targetBitmap);
                matrix.postScale(scaleX, scaleY);
                windowCanvas.drawBitmap(bitmap, matrix, paint);
                // The decoded texture is owned here and recycled once drawn.
                if (bitmap != null && targetBitmap != bitmap) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Decodes overlay resource overlayIndex as ARGB_8888 and rotates it to the source's
     * orientation. Returns null when the fragment is not added or the index is 0 or outside
     * overlayResources, and applyEffect then skips the blend.
     */
    Bitmap loadEffectBitmap(int overlayIndex) {
        Bitmap bitmap = null;
        if (isAdded()) {
            BitmapFactory.Options options  = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (EffectCatalog.getMemoryLimit() > 10240000.0d) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = 2;
            }
            if (overlayIndex > 0 && overlayIndex < EffectCatalog.overlayResources.length) {
                Bitmap decoded = BitmapFactory.decodeResource(this.activity.getResources(), EffectCatalog.overlayResources[overlayIndex], options);
                // A decode in another config is replaced by an immutable ARGB_8888 copy, and the
                // original is recycled.
                if (decoded.getConfig() != Bitmap.Config.ARGB_8888) {
                    bitmap = decoded.copy(Bitmap.Config.ARGB_8888, false);
                    if (bitmap != decoded) {
                        decoded.recycle();
                    }
                } else {
                    bitmap = decoded;
                }
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                // Rotates 90 degrees when the layer and the source disagree in orientation.
                // Example: a 600x800 portrait source with a 1000x500 layer yields a 500x1000
                // layer. A square source or a square layer never triggers rotation.
                if ((this.height > this.width && bmpHeight < bmpWidth) || (this.height < this.width && bmpHeight > bmpWidth)) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90.0f);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The unrotated layer is recycled only when createBitmap returned a new
                    // instance.
                    if (rotated != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = rotated;
                }
            }
        }
        return bitmap;
    }

    /**
     * Follows the same decoding and orientation rules as loadEffectBitmap, but takes a drawable
     * resource id directly and does not check isAdded. The no_pattern_frame id means no texture
     * and yields null.
     */
    Bitmap loadTextureBitmap(int index) {
        Bitmap bitmap = null;
        if (index != R.drawable.no_pattern_frame) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (EffectCatalog.getMemoryLimit() > 10240000.0d) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = 2;
            }
            Bitmap decoded = BitmapFactory.decodeResource(this.activity.getResources(), index, options);
            if (decoded.getConfig() != Bitmap.Config.ARGB_8888) {
                bitmap = decoded.copy(Bitmap.Config.ARGB_8888, false);
                if (bitmap != decoded) {
                    decoded.recycle();
                }
            } else {
                bitmap = decoded;
            }
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            if ((this.height > this.width && bmpHeight < bmpWidth) || (this.height < this.width && bmpHeight > bmpWidth)) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90.0f);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
        }
        return bitmap;
    }

    /**
     * Maps a selection index to a blendBitmaps mode: 2 stays 2 (plain drawing), and every other
     * index becomes 1 (SCREEN). Example: overlay index 5 gives 1.
     */
    static int toBlendModeIndex(int index) {
        if (index != 2) {
            return 1;
        }
        return 2;
    }


    /**
     * Writes a static catalog flag, so it affects every instance; the limit listeners read it to
     * allow items past the adapter limit.
     */
    public void setUnlocked(boolean unlocked) {
        EffectCatalog.unlocked = unlocked;
    }


    /**
     * Records the chosen texture index without starting processing.
     */
    class TextureSelectListener implements ThumbnailAdapter.ThumbnailSelectListener {
        @Override
        public void onItemSelected(int index) {
            params.textureIndex = index;
        }
    }

    /**
     * Records the chosen overlay index without starting processing.
     */
    class OverlaySelectListener implements ThumbnailAdapter.ThumbnailSelectListener {
        @Override
        public void onItemSelected(int index) {
            params.overlayIndex = index;
        }
    }


    /**
     * Binds the two menu buttons on first use and copies the chosen button's text into the header
     * label. The index addresses that two-element array, so switchMenu passes 0 for light and 1
     * for textures. A negative index leaves the label unchanged.
     */
    private void selectMenuItem(int index) {
        if (this.menuButtons == null) {
            this.menuButtons = new Button[2];
            this.menuButtons[0] = (Button) getView().findViewById(R.id.button_light);
            this.menuButtons[1] = (Button) getView().findViewById(R.id.button_texture);
        }
        if (index >= 0) {
            this.currentLabel.setText(this.menuButtons[index].getText());
        }
    }

    /**
     * Maps menu ids to button slots (MENU_TEXTURES to slot 1, MENU_LIGHT to slot 0), and negative
     * ids give "Effect". The buttons must already have been bound by selectMenuItem.
     */
    public String getMenuLabel(int index) {
        if (index >= 0) {
            if (index == MENU_TEXTURES) {
                index = MENU_FILTER;
            } else if (index == MENU_LIGHT) {
                index = MENU_STANDARD;
            }
            return this.menuButtons[index].getText().toString();
        }
        return "Effect";
    }

    /**
     * Routes a click by view id. Every id except cancel first snapshots params into savedParams.
     * Cancel, back or closeLibrary later restore that snapshot, while OK just closes with the
     * current values.
     */
    public void myClickHandler(int id) {
        if (id != R.id.button_lib_cancel) {
            this.savedParams.copyFrom(this.params);
        }
        if (id == R.id.button_light) {
            this.styleLayout.setVisibility(View.VISIBLE);
            switchMenu(MENU_LIGHT);
            // Only the first light visit forces overlay 1 and reprocesses; the snapshot was taken
            // before this, so cancelling restores the previous overlay.
            if (this.firstLightVisit) {
                this.params.overlayIndex = 1;
                refreshAll();
            }
            this.firstLightVisit = false;
        } else if (id == R.id.button_texture) {
            this.styleLayout.setVisibility(View.GONE);
            switchMenu(MENU_TEXTURES);
        } else if (id == R.id.button_filter_reset) {
            resetFilter();
        } else if (id == R.id.button_lib_cancel) {
            commitParams();
            this.controlSwitcher.setDisplayedChild(1);
        } else if (id == R.id.button_lib_ok) {
            this.controlSwitcher.setDisplayedChild(1);
        } else if (id == R.id.btn_filter_change_style) {
            if (fitMode) {
                fitMode = false;
                styleButton.setText("Scale");
            } else {
                fitMode = true;
                styleButton.setText("Fit");
            }
            refreshAll();
        }
    }

    public void closeLibrary() {
        commitParams();
        controlSwitcher.setDisplayedChild(1);
    }

    /**
     * Accepts the edits: the snapshot is set to match params, so a later restore has nothing to
     * revert.
     */
    public void applyLibrary() {
        savedParams.copyFrom(params);
        controlSwitcher.setDisplayedChild(1);
    }

    /**
     * Reverts params to savedParams. It resyncs the adapter highlights and reprocesses only when
     * the two differ, so closing an unchanged menu starts no rendering run.
     */
    private void commitParams() {
        if (params.isDifferent(savedParams)) {
            params.copyFrom(savedParams);
            textureAdapter.setSelected(params.textureIndex);
            overlayAdapter.setSelected(params.overlayIndex);
            startProcessing();
        }
    }

    /**
     * Opens switcher child 0 and moves the flipper to the child for menuIndex, choosing the slide
     * direction by position. Moving to a higher child slides in from the right, and moving to a
     * lower one slides in from the left. Example: child 0 to MENU_FILTER uses slideInRight, and
     * child 3 to MENU_LIGHT uses slideInLeft. Reselecting the shown child only updates the label.
     */
    void switchMenu(int menuIndex) {
        // Listener calls are suppressed while onActivityCreated sets up the initial menu.
        if (!initializing && libraryStateListener != null) {
            libraryStateListener.onMenuChanged(menuIndex);
        }
        controlSwitcher.setDisplayedChild(0);
        int current = controlFlipper.getDisplayedChild();
        if (menuIndex == MENU_STANDARD) {
            selectMenuItem(MENU_STANDARD);
            if (current == MENU_STANDARD) {
                return;
            } else {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
                controlFlipper.setDisplayedChild(MENU_STANDARD);
            }
        }
        if (menuIndex == MENU_FILTER) {
            selectMenuItem(MENU_FILTER);
            if (current == MENU_FILTER) {
                return;
            } else {
                if (current == MENU_STANDARD) {
                    controlFlipper.setInAnimation(slideInRight);
                    controlFlipper.setOutAnimation(slideOutLeft);
                } else {
                    controlFlipper.setInAnimation(slideInLeft);
                    controlFlipper.setOutAnimation(slideOutRight);
                }
                controlFlipper.setDisplayedChild(MENU_FILTER);
            }
        }
        if (menuIndex == MENU_LIGHT) {
            selectMenuItem(MENU_STANDARD);
            if (current == MENU_LIGHT) {
                return;
            } else {
                if (current == MENU_TEXTURES || current == 4) {
                    controlFlipper.setInAnimation(slideInLeft);
                    controlFlipper.setOutAnimation(slideOutRight);
                } else {
                    controlFlipper.setInAnimation(slideInRight);
                    controlFlipper.setOutAnimation(slideOutLeft);
                }
                controlFlipper.setDisplayedChild(MENU_LIGHT);
            }
        }
        if (menuIndex == MENU_TEXTURES) {
            selectMenuItem(MENU_FILTER);
            if (current == MENU_TEXTURES) {
                return;
            } else {
                if (current == 4) {
                    controlFlipper.setInAnimation(slideInLeft);
                    controlFlipper.setOutAnimation(slideOutRight);
                } else {
                    controlFlipper.setInAnimation(slideInRight);
                    controlFlipper.setOutAnimation(slideOutLeft);
                }
                controlFlipper.setDisplayedChild(MENU_TEXTURES);
            }
        }
        // Ids 4 through 12 share flipper child 4, which is entered from the right whenever it is
        // not already shown.
        if (menuIndex == 4 || menuIndex == 6 || menuIndex == 7 || menuIndex == 5 || menuIndex == 8 || menuIndex == 9 || menuIndex == 10 || menuIndex == 11 || menuIndex == 12) {
            selectMenuItem(menuIndex);
            if (current != 4) {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
                controlFlipper.setDisplayedChild(4);
            }
        }
    }

    class TextureLimitListener implements ThumbnailAdapter.ScrollLimitListener {
        @Override
        public void onItemClick(int index) {
            // Items up to and including the adapter limit, or any item once unlocked, apply at
            // once. A later item goes to the request listener instead and leaves params unchanged.
            if (EffectCatalog.unlocked || index <= textureAdapter.limit) {
                readAdapterSelections();
            } else {
                notifyLimitReached();
            }
        }
    }

    class OverlayLimitListener implements ThumbnailAdapter.ScrollLimitListener {
        @Override
        public void onItemClick(int index) {
            if (EffectCatalog.unlocked || index <= overlayAdapter.limit) {
                readAdapterSelections();
            } else {
                notifyLimitReached();
            }
        }
    }

    /**
     * Hands a locked item to the effect request listener, if one is set.
     */
    void notifyLimitReached() {
        if (effectListener != null) {
            effectListener.onRequest();
        }
    }

    /**
     * Restores default params and reprocesses; resetAndRefresh does the same without starting a
     * run.
     */
    void resetFilter() {
        params.reset();
        refreshAll();
    }

    /**
     * Copies other into params without touching the snapshot, then reprocesses.
     */
    public void applyParams(CropInfo other) {
        params.copyFrom(other);
        refreshAll();
    }

    void resetAndRefresh() {
        params.reset();
        syncAdapters();
        onFilterChanged();
    }

    void refreshAll() {
        onFilterChanged();
        syncAdapters();
        startProcessing();
    }

    /**
     * The null checks allow calls before setupRecyclers has built the adapters, for example
     * applyParams before the view exists.
     */
    void syncAdapters() {
        if (textureAdapter != null) {
            textureAdapter.setSelected(params.textureIndex);
        }
        if (overlayAdapter != null) {
            overlayAdapter.setSelected(params.overlayIndex);
        }
    }

    /**
     * Pulls both current selections from the adapters, overwriting params, then reprocesses.
     */
    void readAdapterSelections() {
        params.textureIndex = textureAdapter.getSelected();
        params.overlayIndex = overlayAdapter.getSelected();
        startProcessing();
    }

    /**
     * Starts a run only when no task exists or the last one is not RUNNING; a request made during
     * a run is dropped rather than queued. Exceptions thrown by execute are swallowed.
     */
    public void startProcessing() {
        if (this.effectTask == null || this.effectTask.getStatus() != BaseAsyncTask.TaskStatus.RUNNING) {
            this.effectTask = new ApplyEffectTask();
            try {
                this.effectTask.execute();
            } catch (Exception e) {
            }
        }
    }


    /**
     * One rendering pass: onPreExecute shows the progress dialog, doInBackground renders into
     * processedBitmap, and onPostExecute hides the dialog and passes processedBitmap to the
     * callback.
     */
    class ApplyEffectTask extends BaseAsyncTask<Void, Void, Void> {
        int lastProgress;
        Matrix matrix;
        Paint paint;

        ApplyEffectTask() {
            this.lastProgress = -1;
            this.matrix = new Matrix();
            this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (isAdded() || previewEnabled) {
                // The first run allocates a mutable ARGB_8888 copy. Later runs reset the existing
                // bitmap by drawing the source over it, which relies on its size still matching;
                // setSourceBitmap clears it when the source changes.
                if (processedBitmap == null) {
                    processedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    new Canvas(processedBitmap).drawBitmap(sourceBitmap, 0.0f, 0.0f, new Paint());
                }
                new Canvas(processedBitmap).drawBitmap(sourceBitmap, 0.0f, 0.0f, new Paint());
                if (isAdded() || previewEnabled) {
                    applyEffect(processedBitmap);
                } else {
                    setPreviewEnabled(true);
                    processing = false;
                }
            } else {
                processing = false;
            }
            return null;
        }

        /**
         * Applies the layers to scratch in order. First comes the effect layer (the external
         * resource when useExternalFilter, else overlay params.overlayIndex) through blendBitmaps.
         * Then comes texture params.textureIndex through applyOverlay, from the full-size
         * resource. A null or recycled effect layer skips only the first step.
         */
        void applyEffect(Bitmap scratch) {
            Bitmap standardEffect;

            if (useExternalFilter) {
                standardEffect = loadTextureBitmap(filterResId);
            } else {
                standardEffect = loadEffectBitmap(params.overlayIndex);
            }
            if (standardEffect != null && !standardEffect.isRecycled()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    blendBitmaps(standardEffect, scratch, toBlendModeIndex(params.overlayIndex), fitMode);
                } else if (toBlendModeIndex(overlayAdapter.getSelected()) != 0) {
                    blendBitmaps(standardEffect, scratch, toBlendModeIndex(params.overlayIndex), fitMode);
                }
            }
            applyOverlay(scratch, params.textureIndex, false);
            new Canvas(scratch).drawBitmap(scratch, 0.0f, 0.0f, new Paint());
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once and reused by later runs; show failures are ignored so
            // the run still proceeds.
            processing = true;
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                }
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void args) {
            processing = false;
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // callback must be set whenever the fragment is added or preview is enabled. It
            // receives the shared processedBitmap, which the next run draws into again.
            if (isAdded() || previewEnabled) {
                callback.onBitmapReady(processedBitmap);
            }
        }
    }

    static {
        try {
            initFailed = false;
        } catch (Exception e) {
            initFailed = true;
        }
    }

    /**
     * Builds two shared static paints. sepiaPaint sets each output red, green and blue to a
     * weighted sum of the input RGB and passes alpha through; grayPaint removes all saturation.
     * onActivityCreated calls this, so each activity creation replaces both instances.
     */
    public static void initPaints() {

        sepiaPaint = new Paint();
        ColorMatrix sepiaMatrix = new ColorMatrix();
        sepiaMatrix.set(new float[]{0.393F, 0.769F, 0.189F, 0.0F, 0.0F, 0.349F, 0.686F, 0.168F, 0.0F, 0.0F, 0.272F, 0.534F, 0.131F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
        ColorMatrixColorFilter sepiaFilter = new ColorMatrixColorFilter(sepiaMatrix);
        sepiaPaint.setColorFilter(sepiaFilter);
        grayPaint = new Paint();
        ColorMatrix grayMatrix = new ColorMatrix();
        grayMatrix.setSaturation(0.0F);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
        grayPaint.setColorFilter(grayFilter);
    }

    /**
     * Receives processedBitmap after each completed run.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }
}
