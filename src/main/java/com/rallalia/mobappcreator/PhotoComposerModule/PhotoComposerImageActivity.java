/*
 * Lets the user place stickers over a photo and then save or share the result, inside an app
 * screen whose menu style comes from the app configuration. onCreate themes the action bar, builds
 * the tab, reside or drawer menu, and reads the sticker image list from shared preferences; it
 * then runs initControls and setListeners, which load the photo named in the intent and wire up
 * the sticker strip, the surface and the buttons. Tapping a strip item adds a sticker to the
 * StickerSurfaceView. Save and share both go through combineImages, which crops the displayed
 * photo to the surface size and draws the stickers and an optional watermark onto it; a background
 * task then writes the result as a JPEG. The panelShown and buttonsShown flags mirror what is
 * visible, and the menu type string guards later use of resideMenu and toggle, each of which is
 * set only for its own menu type.
 */
package com.rallalia.mobappcreator.PhotoComposerModule;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.Adapters.HorizontalAdapter;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.Helpers;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.HorizontalListView;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.ScalingUtilities;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.Sticker;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.StickerSurfaceView;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.metalev.multitouch.controller.MultiTouchController;

/**
 * Registered as the click callback of both the reside menu and the side menu, so taps in either
 * one arrive at onSideNavigationItemClick.
 */
public class PhotoComposerImageActivity extends ActionBarActivity implements IResideMenuCallback {
    private MainConfig appState;
    private JSONConfig config;
    private JSONSections section;
    private Drawable backgroundDraw;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ResideMenu resideMenu;
    private int section_pos;
    private Drawable iconDraw, navbarDraw;
    /**
     * Sticker image references read from the stored photocomposer JSON. An index in this list is
     * the same as a position in the strip adapter, which onItemClick relies on to pick the
     * sticker.
     */
    private List<String> icons = new ArrayList<String>();
    private String path;
    private ProgressDialog progressDialog;
    /**
     * Photo after EXIF rotation and fitting to the screen. combineImages crops this bitmap and
     * ignores the drawable it is passed, so save and share need it to have been loaded.
     */
    private Bitmap displayBitmap;
    private int screenWidth, screenHeight;
    private HorizontalListView stickerListView;
    private StickerSurfaceView surfaceView;
    /**
     * Kept equal to the real visibility of the save/reset/share buttons and the sticker strip, so
     * show and hide animations run only on an actual change.
     */
    private boolean buttonsShown, panelShown;
    private ImageButton shareButton, saveButton, resetButton;
    private ImageView backgroundPhoto;
    private FlyMediaPlayerView flmp;
    /**
     * Set in onPause to whether the fly player was visible, so that onResume can show it again.
     */
    private boolean flmpShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Expects the launching intent to carry extras; a missing section_pos key gives 0, which
        // selects the first section.
        section_pos = b.getInt("section_pos");

        appState = Utils.getAppConfig(this);
        config = appState.getWs().getConfig();
        section = appState.getWs().getSections().get(section_pos);
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, this.config.getIcon(), 0, -1));
        String title = section.getName();
        // An empty section colour yields just "#", which triggers the fallback to the app-wide
        // navigation bar colour; for example "" becomes "#" and then "#" plus the config colour.
        String navBarColor = "#" + section.getNavigationBarColor();
        if (navBarColor.equals("#")) {
            navBarColor = "#" + this.config.getNavigationBarColor();
        }

        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + this.config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);  //Set window background color for swipe sidemenu
        getSupportActionBar().setLogo(iconDraw);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Make the navigation button clickable

        // A configured navigation bar image replaces the colour background that was set just
        // above.
        if (!this.config.getAppNavBarAndroidImage().equals("")) {
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, this.config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

        // Menu type "0" uses the tab layout. "24" attaches a reside menu, "4" a drawer side menu,
        // and any other value gets the plain layout with no menu.
        if (this.config.getMenuType().equals("0")) {
            setContentView(R.layout.photo_composer_image_view_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.photo_composer_image_view);
            if (this.config.getMenuType().equals("4") || this.config.getMenuType().equals("24")) {

                if (this.config.getMenuType().equals("24")) {
                    this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
                    InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    resideMenu = rsm.getResideMenu();
                    resideMenu.attachToActivity(this);
                    rsm.setupMenu(Utils.getMenuItems(appState));
                    rsm.setMenuClickCallback(this);
                    // Left swipe is disabled on the reside menu, presumably so horizontal drags on
                    // the sticker surface are not taken as menu gestures.
                    resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
                } else {
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

                    InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));  //Set menu items configuration
                    sm.setMenuClickCallback(this);
                    toggle = sm.getActionBarDrawerToggle();
                }
            }
        }
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists only from Jelly Bean; older devices need the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }

        //Reproductor FLY
        showFlyPlayer();

        //Obtenemos los stickers del photocomposer
        SharedPreferences prefs = getSharedPreferences("mobappcreator_store", MODE_PRIVATE);
        // The empty default means no sticker data is stored, and the strip then stays empty.
        String response = prefs.getString("photocomposerJSON", "");
        if(response != null && !response.equals("")) {
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = null;
            try {
                // A parse failure is swallowed and leaves jsonObject null, so the screen opens
                // with no stickers and no error shown.
                jsonObject = (JSONObject) parser.parse(response);
            } catch (Exception e) {
            }
            if(jsonObject != null){
                JSONArray jitems = (JSONArray) jsonObject.get("items");
                for (Object t : jitems) {
                    JSONObject item = (JSONObject) t;
                    // Only each item's image value is kept, converted with toString.
                    icons.add(item.get("image").toString());
                }
            }
        }
        //Iniciamos los controles
        initControls();
        setListeners();

    }

    private void initControls(){
        //Obtenemos el tamaño de la pantalla del devicein pixels
        DisplayMetrics metrics = Helpers.getDeviceScreenSize(this);
        this.screenHeight = metrics.heightPixels;
        this.screenWidth = metrics.widthPixels;

        //Redimensionamos el HorizontalListView
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(this.screenHeight*0.15));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.stickerListView = (HorizontalListView) findViewById(R.id.horizontallistview);
        this.stickerListView.setLayoutParams(rlp);
        //Cargamos el listview con las imagenes
        HorizontalAdapter adapter = new HorizontalAdapter(this, icons);
        this.stickerListView.setAdapter(adapter);

        // Hex of 386 is "182"; dropping the first character leaves "82", so the colour is
        // "#82FFFFFF", white with an alpha byte of 0x82 (about 51% opaque).
        String barColor = Integer.toHexString(386).substring(1);
        barColor = "#" + barColor + "FFFFFF";
        this.stickerListView.setBackgroundColor(Color.parseColor(barColor));//Añadimos un transparency

	    this.surfaceView = (StickerSurfaceView) findViewById(R.id.surface);

        this.resetButton = (ImageButton) findViewById(R.id.resetButton);
        // Reset, save and share stay hidden until a sticker is added.
        this.resetButton.setVisibility(ImageButton.GONE);
        this.saveButton = (ImageButton) findViewById(R.id.saveButton);
        this.saveButton.setVisibility(ImageButton.GONE);
        this.shareButton = (ImageButton) findViewById(R.id.shareButton);
        this.shareButton.setVisibility(ImageButton.GONE);

        this.backgroundPhoto = (ImageView) findViewById(R.id.background_photo);

        // Matches the starting state: strip visible and buttons hidden.
        this.panelShown = true;
        this.buttonsShown = false;

        //Obtenemos los datos del intent
        Bundle b = getIntent().getExtras();
        // The image extra is optional. Without it no photo is loaded and displayBitmap stays null.
        if(b.getString("image") != null) {
            this.path = b.getString("image");
            //Cargaremos la imagen seleccionada deacuerdo a los tamaños
            this.loadBitmap(this.path);
        }
    }

    /**
     * Reset slides out in the opposite direction from save and share. The flag is cleared so later
     * checks know the buttons are gone.
     */
    private void hideButtons(){
        Animation pushRight = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        Animation pushLeft = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

        this.resetButton.startAnimation(pushLeft);
        this.resetButton.setVisibility(ImageButton.GONE);
        this.saveButton.startAnimation(pushRight);
        this.saveButton.setVisibility(ImageButton.GONE);
        this.shareButton.startAnimation(pushRight);
        this.shareButton.setVisibility(ImageButton.GONE);

        this.buttonsShown = false;
    }

    /**
     * Mirror of hideButtons using the matching "in" animations; sets buttonsShown so a second
     * sticker does not replay them.
     */
    private void showButtons(){
        Animation pushRight = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        Animation pushLeft = AnimationUtils.loadAnimation(this, R.anim.push_left_in);

        this.resetButton.startAnimation(pushRight);
        this.resetButton.setVisibility(ImageButton.VISIBLE);
        this.saveButton.startAnimation(pushLeft);
        this.saveButton.setVisibility(ImageButton.VISIBLE);
        this.shareButton.startAnimation(pushLeft);
        this.shareButton.setVisibility(ImageButton.VISIBLE);

        this.buttonsShown = true;
    }

    /**
     * Animates the strip up into view and records that it is shown.
     */
    private void showPanel() {
        Animation pushUp = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        this.stickerListView.startAnimation(pushUp);
        this.stickerListView.setVisibility(ListView.VISIBLE);
        this.panelShown = true;
    }

    /**
     * Animates the strip down and sets it to GONE so it takes no layout space while a sticker is
     * being edited.
     */
    private void hidePanel() {
        Animation pushDown = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
        this.stickerListView.startAnimation(pushDown);
        this.stickerListView.setVisibility(ListView.GONE);
        this.panelShown = false;
    }

    private void setListeners(){
        this.stickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
            {
                Sticker sticker = new Sticker(icons.get(position), PhotoComposerImageActivity.this);

                //Posición aleatoria cerca del centro de la superficie
                int min = -150;
                Random r = new Random();
                // nextInt(301) gives 0 to 300, so adding -150 yields an offset from -150 to 150
                // px. For example, a draw of 40 places the sticker 110 px left of centre.
                int random_x_pos = r.nextInt(301) + min;
                int random_y_pos = r.nextInt(301) + min;
                MultiTouchController.PositionAndScale pos = new MultiTouchController.PositionAndScale();
                // Centres the new sticker at the surface midpoint plus the random offsets, with
                // the given scale and angle values.
                pos.set(surfaceView.getWidth()/2 + random_x_pos, surfaceView.getHeight()/2 + random_y_pos, true, (float) 0.5, true, 2.0f, 2.0f, false, 180.0f);
                sticker.setPos(pos);
                // When a sticker deletes itself, the strip returns, and the buttons return only if
                // other stickers remain on the surface.
                sticker.setOnStickerDeleteListener(new Sticker.OnStickerDeleteListener() {
                    @Override
                    public void onDelete(Sticker sticker) {
                        surfaceView.removeSticker(sticker);
                        showPanel();
                        if (surfaceView.getStickers().size() > 0) {
                            showButtons();
                        }
                    }
                });
                surfaceView.addSticker(sticker);
                // Only the first sticker triggers the show animation; later additions find
                // buttonsShown already true.
                if (!buttonsShown) {
                    showButtons();
                }
            }
        });
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every sticker at once, so the buttons are hidden, since there is nothing
                // left to save.
                surfaceView.clearSticker();
                hideButtons();
            }
        });
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Combinamos la imagen con los stickers
                Bitmap composedPhoto = combineImages(backgroundPhoto.getDrawable(), surfaceView.getStickers());
                //Guardamos la imagen
                if (PhotoComposerImageActivity.this.progressDialog == null) {
                    PhotoComposerImageActivity.this.progressDialog = new ProgressDialog(PhotoComposerImageActivity.this);
                }
                // One dialog is created lazily and reused by save and share. Because it is not
                // cancellable, it stays up until a task dismisses it.
                PhotoComposerImageActivity.this.progressDialog.setCancelable(false);
                PhotoComposerImageActivity.this.progressDialog.setIndeterminate(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PhotoComposerImageActivity.this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                PhotoComposerImageActivity.this.progressDialog.show();
                // The custom layout is set after show(), once the dialog has built its own
                // content, so this layout replaces it.
                PhotoComposerImageActivity.this.progressDialog.setContentView(R.layout.progress_dialog_style);

                // The composed bitmap is built here on the UI thread, and only the file writing
                // runs in the task.
                new GuardarImagenAsyncTask(composedPhoto).execute();
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Guardamos la imagen temporalmente y luego compartimos
                if (PhotoComposerImageActivity.this.progressDialog == null) {
                    PhotoComposerImageActivity.this.progressDialog = new ProgressDialog(PhotoComposerImageActivity.this);
                }
                PhotoComposerImageActivity.this.progressDialog.setCancelable(false);
                PhotoComposerImageActivity.this.progressDialog.setIndeterminate(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PhotoComposerImageActivity.this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                PhotoComposerImageActivity.this.progressDialog.show();
                PhotoComposerImageActivity.this.progressDialog.setContentView(R.layout.progress_dialog_style);

                // Unlike save, the share task does the compositing itself inside doInBackground.
                new GuardarImagenTempAsyncTask().execute();
            }
        });
        // Touching a sticker clears the screen for editing by hiding the strip and buttons.
        // Touching empty surface brings the strip back, and the buttons too if any stickers exist.
        surfaceView.setOnSurfaceTouchListener(new StickerSurfaceView.OnSurfaceTouchListener(){
            @Override
            public void onTouch(boolean hasSticker) {
                if(hasSticker){
                    if(panelShown) hidePanel();
                    if(buttonsShown) hideButtons();
                }
                else {
                    if (!panelShown) showPanel();
                    if (!buttonsShown && surfaceView.getStickers().size() > 0) showButtons();
                }
            }
        });
    }

    /**
     * Decodes the file to fit the screen, rotates it by its EXIF orientation, and fits it again,
     * since a 90 or 270 degree turn swaps width and height. It then shows the result in the
     * background ImageView.
     */
    private void loadBitmap(String path){
        try {
            //Dependiendo del tamaño de la imagen realizaremos el calculo del escalado y decodificado
            int targetW = screenWidth;
            int targetH = screenHeight;

            Bitmap bitmap = ScalingUtilities.decodePath(path, targetW, targetH, ScalingUtilities.ScalingLogic.FIT);
            //Obtenemos la orientación de la imagen tomado de la cámara o diferente a lo normal
            int rotation = getCameraPhotoOrientation(this, Uri.fromFile(new File(path)), path);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap bitmapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            this.displayBitmap = ScalingUtilities.createScaledBitmap(bitmapRotate, targetW, targetH, ScalingUtilities.ScalingLogic.FIT);
            bitmapRotate.recycle();
		    this.backgroundPhoto.setImageBitmap(displayBitmap);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // If any step throws NullPointerException, the screen is left through the superclass
            // back handling, which skips this class's reside-menu check.
            super.onBackPressed();
        }
    }

    public Bitmap getBitmapFromUri(Uri imagePath) {
        Bitmap yourSelectedImage = null;
        ContentResolver cr = getContentResolver();
        cr.notifyChange(imagePath, null);
        /* notify observers that data has changed */
        try {
            yourSelectedImage = MediaStore.Images.Media.getBitmap(cr, Uri.parse("file://" + imagePath.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return yourSelectedImage;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Any other value, including mirrored
     * orientations, and any exception both give 0.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri,
                                                String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
	        e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Returns 1 when the decoded bounds fit within the requested size, and 3 when either dimension
     * exceeds it; for example 4000x3000 against 1080x1920 gives 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if(height > reqHeight || width > reqWidth){
            inSampleSize = 3;
        }
        return inSampleSize;
    }

    /**
     * Result size equals the on-screen surface, so sticker coordinates taken from the surface map
     * one to one onto the output bitmap.
     */
    private Bitmap combineImages(Drawable background, List<Sticker> stickers) {
        int resultWidth = this.surfaceView.getWidth();
        int resultHeight = this.surfaceView.getHeight();
        // Arguments are passed as height then width, matching scaleCenterCrop's parameter order.
        Bitmap result = Bitmap.createBitmap(scaleCenterCrop(this.displayBitmap, resultHeight, resultWidth));

        Canvas comboImage = new Canvas(result);
        //Dibujamos los stickers sobre la imagen de fondo
        for(final Sticker sticker : stickers){
            sticker.setFocus(false);
            sticker.setShowBorder(false);
            sticker.draw(comboImage);
        }
        //Agragamos el watermark si es que existe
        if(!this.section.getWatermarkImage().equals("")){
            String waterMarkFile = Utils.makeImageURL(appState, this.section.getWatermarkImage(), 1, section_pos, Utils.getRelativeWidth(appState, 40, 1));
            Sticker sticker = new Sticker(waterMarkFile, this);
            // The watermark's x position is the surface width minus a relative width computed with
            // 45, and its y is half the difference between screen and surface heights.
            int _x_pos = resultWidth - Utils.getRelativeWidth(appState, 45, 1);
            int _y_pos = (this.screenHeight - resultHeight) / 2;
            MultiTouchController.PositionAndScale pos = new MultiTouchController.PositionAndScale();
            pos.set(_x_pos, _y_pos, false, (float) 0.5, false, 2.0f, 2.0f, false, 180.0f);
            sticker.setPos(pos);
            sticker.setFocus(false);
            sticker.setShowBorder(false);
            sticker.draw(comboImage);
        }
        return result;
    }

    /**
     * Scales the source by the larger of the two ratios so it covers the target, then centres it,
     * letting the overflow fall outside. Example: 1000x500 into 400x400 gives ratios 0.4 and 0.8,
     * scale 0.8, a scaled size of 800x400, and a draw rect from left -200 to 600.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);
        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth)/2;
        float top = (newHeight - scaledHeight)/2;
        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        JSONSections section = appState.getWs().getSections().get(itemId);
        if(section.getType().equals("RadioVC")) {
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        }else {
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Looks up the player view on first use, then reinitialises it and toggles it with the given
     * song index and forced play.
     */
    public void startFlyPlayer(int curSong){
        if(flmp == null ) flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    /**
     * Shows the minified player only when a media section is set (not -1) and the view has not
     * been bound yet, so repeated calls do nothing.
     */
    public void showFlyPlayer(){
        if(appState.getMpSection() != -1 && flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // The menu type is checked first so resideMenu, which exists only for type "24", is never
        // read when it is null.
        if (this.config.getMenuType().equals("24") && this.resideMenu.isOpened()){
            this.resideMenu.closeMenu();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (!this.config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)) {
            if (item.getItemId() == android.R.id.home) {
                if (this.config.getMenuType().equals("24")) {
                    this.resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);  //RESIDE MENU
                } else {
                    onBackPressed(); // SimpleSideMenu and no sidemenu
                }
            }
        }
        // Always returns true, so every item counts as handled, including ids other than home.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // For the reside menu, all touches go through ResideMenu's dispatch.
        if(this.config.getMenuType().equals("24")) {
            return this.resideMenu.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // toggle exists only for menu type "4", so other types must skip this.
        if (this.config.getMenuType().equals("4")){
            // Sync the toggle state after onRestoreInstanceState has occurred.
            toggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Chekeamos el estado
        if(appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
        // The player is created if it was never bound; otherwise it is shown again only if it was
        // visible at pause, with auto play off.
        if(flmp == null) showFlyPlayer();
        else if(flmpShown) { flmp.setAutoPlay(false); flmp.showPlayer(); }
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        // Saves the player's visibility before hiding it so onResume can restore it.
        if(flmp != null) { flmpShown = flmp.isShown(); flmp.hidePlayer(); }
    }

    /**
     * Builds the composed image off the UI thread, writes it to the album folder, and hands it to
     * a share chooser. A null result means the write failed and nothing is shared.
     */
    public class GuardarImagenTempAsyncTask extends AsyncTask<String, String, File> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(String... arg0) {
            File file = null;
            try{
                //Guardamos la imagen compuesta en staging y luego compartimos
                Bitmap composedPhoto = combineImages(backgroundPhoto.getDrawable(), surfaceView.getStickers());

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String imageFileName = "IMG_" + timeStamp + "_";

                File albumF = Helpers.getAlbumDir(config.getAppName());
                // createTempFile adds its own generated part between the timestamp prefix and
                // ".jpg", so two saves in the same second still get different names.
                file = File.createTempFile(imageFileName, ".jpg", albumF);

                FileOutputStream fOut = new FileOutputStream(file);
                // Written as JPEG at quality 85, then the bitmap is recycled, since each share
                // composes a new one.
                composedPhoto.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();

                composedPhoto.recycle();
            } catch (Exception e) {
                // On failure the dialog is dismissed here, file is returned, and onPostExecute
                // skips sharing if it is null.
                progressDialog.dismiss();
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file){
            super.onPostExecute(file);
            //Compartir imagen
            if (file != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The file is shared by its file Uri, with the app name as a hashtag in the text.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "#" + config.getAppName());
                startActivity(Intent.createChooser(shareIntent, "Compartir:") );
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Writes a bitmap already composed on the UI thread to the album folder and registers it with
     * the media scanner; the Boolean result selects the success or error toast.
     */
    public class GuardarImagenAsyncTask extends AsyncTask<String, String, Boolean> {
        private Bitmap picture;

        public GuardarImagenAsyncTask(Bitmap picture){
            // The task takes ownership of the bitmap and recycles it after writing, so the caller
            // must not draw it again.
            this.picture = picture;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean result = true;
            try {
                //Create a file to output the drawing.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String imageFileName = "IMG_" + timeStamp + "_";

                File albumF = Helpers.getAlbumDir(PhotoComposerImageActivity.this.config.getAppName());
                File file = File.createTempFile(imageFileName, ".jpg", albumF);

                //Una vez añadido todos los stickers procedemos a guardarlos en el album de fotos
                FileOutputStream fOut = new FileOutputStream(file);
                this.picture.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();

                this.picture.recycle();

                //Agregamos al MediaStore
                MediaScannerConnection.scanFile(PhotoComposerImageActivity.this, new String[] { file.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {}
                });
            } catch (Exception e) {
                PhotoComposerImageActivity.this.progressDialog.dismiss();
                e.printStackTrace();
                // Any exception in creating, writing or scanning the file ends with false, which
                // shows the save_error toast.
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isSave){
            super.onPostExecute(isSave);
            // Dismissed on every outcome before the toast is shown.
            PhotoComposerImageActivity.this.progressDialog.dismiss();
            if(isSave){
                Toast.makeText(PhotoComposerImageActivity.this, R.string.save_ok, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PhotoComposerImageActivity.this, R.string.save_error, Toast.LENGTH_LONG).show();
            }
        }
    }

}
