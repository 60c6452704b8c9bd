/*
 * Holds one image sticker's position, scale and rotation, tests touches against it, and draws it
 * on a canvas. A MultiTouchController passes PositionAndScale updates to setPos, which accepts a
 * move only if the sticker keeps part of itself inside the screen margin. When the sticker has
 * focus, a close button is drawn on its rotated top-left corner, and containsPoint calls the
 * delete listener when a touch lands on that button. Screen size comes from resources and can be
 * replaced through setDisplayMetrics.
 */
package com.rallalia.mobappcreator.PhotoComposerModule.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

import org.metalev.multitouch.controller.MultiTouchController;

/**
 * Draggable sticker class.
 */
public class Sticker {

    public interface OnStickerDeleteListener{
        public void onDelete(Sticker sticker);
    }

    private String image;

    /**
     * Center, scales and angle are stored only when setPos accepts a move, so they always match
     * the min/max bounds below.
     */
    private float centerX; // region center x coord
    private float centerY; // region center y coord
    /**
     * The angle is in radians: Math.cos uses it directly, and draw converts it to degrees.
     */
    private float angle; // angle of rotation
    private float scaleX;
    private float scaleY;

    /**
     * Unrotated, axis-aligned box of the scaled image; rotation is applied only when drawing and
     * in the close-button test.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    private Drawable drawable;
    private Drawable closeDrawable;

    private OnStickerDeleteListener onStickerDeleteListener;

    /**
     * Mode flags are tested bitwise against mUIMode.
     */
    private static final int UI_MODE_ROTATE = 1;
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

    private int width;
    private int height;

    private int closeWidth;
    private int closeHeight;

    /**
     * Screen size in pixels, swapped to match the current orientation.
     */
    private int displayWidth;
    private int displayHeight;

    private Context context;
    private boolean firstLoad;

    private int borderColor;
    private boolean showBorder = false;

    private int mUIMode = UI_MODE_ROTATE;

    private boolean hasFocus;

    /**
     * Pixels of the screen edge that the sticker's box must reach past for a move to be accepted.
     */
    private static final float SCREEN_MARGIN = 100;

    public Sticker(String image, Context context) {
        String stickerListViewBackColor = "#" + Integer.toHexString(386).substring(1) + "FFFFFF";

        this.image = image;

        this.firstLoad = true;
        this.borderColor = Color.parseColor(stickerListViewBackColor);

        this.context = context;

        getMetrics(context.getResources());

        load(context.getResources());
    }

    private void getMetrics(Resources res){

        DisplayMetrics metrics = res.getDisplayMetrics();
        // In landscape the larger side is the width, otherwise the smaller; for example 1080x1920
        // in landscape gives width 1920 and height 1080.
        displayWidth = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
        displayHeight = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public void setDisplayMetrics(int displayWidth, int displayHeight){
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    public void load(Resources res){

        // Width and height come from the image's intrinsic size and are used as the unscaled size
        // in setPos.
        getMetrics(res);
        drawable = Utils.loadDrawableFromFile(context, Utils.getAppConfig(context), image);
        closeDrawable = res.getDrawable(R.drawable.btn_photo_comp_close);

        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();

        closeWidth = closeDrawable.getIntrinsicWidth();
        closeHeight = closeDrawable.getIntrinsicHeight();
    }

    public void unload(){
        // draw calls the drawable directly, so load must run again before the next draw.
        drawable = null;
    }

    public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale){
        // mUIMode stays UI_MODE_ROTATE in this class, so (1 & 2) is 0 and the uniform scale is
        // used for both axes.
        return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
    }

    private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {

        // Integer division halves the size before scaling; for example width 101 with scale 2
        // gives 50 * 2 = 100.
        float scaledWidth = (width / 2) * scaleX;
        float scaledHeight = (height / 2) * scaleY;

        float minX = centerX - scaledWidth;
        float minY = centerY - scaledHeight;
        float maxX = centerX + scaledWidth;
        float maxY = centerY + scaledHeight;

        boolean ok = true;

        // prevent object from getting out of screen
        if (minX > displayWidth - SCREEN_MARGIN || maxX < SCREEN_MARGIN || minY > displayHeight - SCREEN_MARGIN || maxY < SCREEN_MARGIN) {
            ok = false;
        } else {

            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;

            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        return ok;
    }

    public boolean containsPoint(float touchX, float touchY) {

        // Rotates the top-left corner around the center by the angle, which gives the on-screen
        // center of the close button.
        int px = (int) ((minX - centerX) * Math.cos(angle) - (minY - centerY) * Math.sin(angle) + centerX);
        int py = (int) ((minX - centerX) * Math.sin(angle) + (minY - centerY) * Math.cos(angle) + centerY);

        if(hasFocus){
            // The delete listener is called as a side effect of the hit test. The return value
            // still uses the unrotated box, whatever the result of the close-button check.
            if (touchX >= (px - (closeWidth/2)) && touchX <= ((closeWidth/2) + px)){
                if (touchY >= (py - (closeHeight/2)) && touchY <= ((closeHeight/2) + py)){

                    if(onStickerDeleteListener!=null){
                        onStickerDeleteListener.onDelete(this);
                    }
                }
            }
        }

        return (touchX >= minX && touchX <= maxX && touchY >= minY && touchY <= maxY);
    }

    public void draw(Canvas canvas) {

        float cx = (maxX + minX) / 2;
        float cy = (maxY + minY) / 2;

        canvas.save();

        // The drawable fills the unrotated box, and the canvas is rotated around that box's center
        // to draw it turned.
        drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);

        canvas.translate(cx, cy);
        canvas.rotate(angle * 180.0f / (float) Math.PI);
        canvas.translate(-cx, -cy);

        drawable.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStrokeWidth(3.5f);
        paint.setStyle(Paint.Style.STROKE);

        // The border is drawn inside the same rotation, so it follows the sticker's tilt.
        if (showBorder) {
            canvas.drawRect(minX, minY, maxX, maxY, paint);
        }

        float closeHalfWidth = (closeDrawable.getIntrinsicWidth() / 2) * 1.0f;
        float closeHalfHeight = (closeDrawable.getIntrinsicHeight() / 2) * 1.0f;

        // The close button's box is centered on the sticker's unrotated top-left corner.
        float cminX = minX - closeHalfWidth;
        float cmaxX = minX + closeHalfWidth;
        float cminY = minY - closeHalfHeight;
        float cmaxY = minY + closeHalfHeight;

        canvas.restore();

        // The close button is drawn only with focus, under the same rotation, so it lands on the
        // turned corner that containsPoint tests.
        if(hasFocus){
            canvas.save();

            closeDrawable.setBounds((int) cminX, (int) cminY, (int) cmaxX, (int) cmaxY);

            canvas.translate(cx, cy);
            canvas.rotate(angle * 180.0f / (float) Math.PI);
            canvas.translate(-cx, -cy);

            closeDrawable.draw(canvas);

            canvas.restore();
        }
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAngle() {
        return angle;
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public OnStickerDeleteListener getOnStickerDeleteListener() {
        return onStickerDeleteListener;
    }

    public void setOnStickerDeleteListener(OnStickerDeleteListener onStickerDeleteListener) {
        this.onStickerDeleteListener = onStickerDeleteListener;
    }

    public boolean getFocus() {
        return hasFocus;
    }

    public void setFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }
}
