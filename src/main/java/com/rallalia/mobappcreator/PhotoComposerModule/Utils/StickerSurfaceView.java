/*
 * Draws a stack of stickers on one view and lets the user drag, pinch and rotate each one through
 * a MultiTouchController that calls back into this view. The list order is paint order: onDraw
 * paints from first to last, so later stickers cover earlier ones. Hit testing walks the list
 * backwards, so the topmost sticker under a finger wins. Selecting a sticker clears every border
 * and focus flag, marks the chosen one and moves it to the end of the list. The owning screen must
 * forward its pause and resume so sticker resources are released and reloaded.
 */
package com.rallalia.mobappcreator.PhotoComposerModule.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * 
 * This class takes care of rendering of the stickers and touch events.
 * 
 * Note that each sticker translates, rotates and scales independently.
 * 
 */
public class StickerSurfaceView extends View implements MultiTouchObjectCanvas<Sticker> {

  /**
   * These are bit flags, tested with & in getPositionAndScale, so both could be combined in
   * mUIMode.
   */
  private static final int UI_MODE_ROTATE = 1;
  private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

  private List<Sticker> stickers;
  private MultiTouchController<Sticker> multiTouchController;
  /**
   * With only the rotate bit set, the controller gets one uniform scale plus rotation instead of
   * separate X and Y scales.
   */
  private int mUIMode = UI_MODE_ROTATE;

  private OnSurfaceTouchListener onSurfaceTouchListener;

  public StickerSurfaceView(Context context) {
    super(context);
    init();
  }

  public StickerSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StickerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * All three constructors share this, so the list and controller exist however the view is
   * created.
   */
  private void init() {
    stickers = new ArrayList<Sticker>();
    multiTouchController = new MultiTouchController<Sticker>(this);
  }

  public void addSticker(Sticker newSticker) {
    // Before the first layout pass, getWidth and getHeight return 0.
    newSticker.setDisplayMetrics(getWidth(), getHeight());
    stickers.add(newSticker);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    for (Sticker sticker : stickers)
      sticker.draw(canvas);
  }

  public void onResume() {
    for (Sticker sticker : stickers)
      sticker.load(getResources());
  }

  public void onPause() {
    for (Sticker sticker : stickers)
      sticker.unload();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return multiTouchController.onTouchEvent(event);
  }

  /**
   * Scans from the end of the list, which is the top of the paint order, and returns the first
   * sticker containing the point. A miss reports false to the listener, clears every border and
   * returns null, so nothing is dragged.
   */
  @Override
  public Sticker getDraggableObjectAtPoint(PointInfo pt) {
    float x = pt.getX();
    float y = pt.getY();
    int n = stickers.size();
    for (int i = n - 1 ; i >= 0; i--) {
      Sticker sticker = stickers.get(i);
      if (sticker.containsPoint(x, y)) {
        if (onSurfaceTouchListener != null)
          onSurfaceTouchListener.onTouch(true);
        return sticker;
      }
    }
    if (onSurfaceTouchListener != null)
      onSurfaceTouchListener.onTouch(false);

    removeBorderStickers();
    return null;
  }

  @Override
  public void getPositionAndScale(Sticker img, PositionAndScale objPosAndScaleOut) {
    // Unless the anisotropic bit is set, the uniform scale offered is the mean of the two axis
    // scales; for example, scaleX 1.2 and scaleY 0.8 give 1.0. Rotation is enabled only by the
    // rotate bit.
    objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (img.getScaleX() + img.getScaleY()) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(), img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0, img.getAngle());
  }

  @Override
  public boolean setPositionAndScale(Sticker obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
    // The sticker decides whether to accept the new position, and the view redraws only when it
    // does.
    boolean ok = obj.setPos(newObjPosAndScale);
    if (ok)
      invalidate();

    return ok;
  }

  /**
   * Removing and re-adding moves the chosen sticker to the end of the list, so it draws on top and
   * is hit first. A null object only triggers a redraw.
   */
  @Override
  public void selectObject(Sticker obj, PointInfo touchPoint) {

    if (obj != null) {
      removeBorderStickers();
      obj.setShowBorder(true);
      obj.setFocus(true);
      stickers.remove(obj);
      stickers.add(obj);
    }

    invalidate();
  }

  private void removeBorderStickers() {
    for (Sticker sticker : stickers) {
      sticker.setShowBorder(false);
      sticker.setFocus(false);
    }

    invalidate();
  }

  /**
   * Sticker is removed from the view 
   * @param sticker
   */
  public void removeSticker(Sticker sticker) {
    // A sticker not in the list is ignored and causes no redraw.
    if (stickers.contains(sticker)) {
      stickers.remove(sticker);
      invalidate();
    }
  }

  /**
   * All stickers will removed 
   */
  public void clearSticker() {
    stickers.clear();
    invalidate();
  }

  /**
   * This returns the live list, so changes made through it skip invalidate.
   */
  public List<Sticker> getStickers() {
    return stickers;
  }

  public OnSurfaceTouchListener getOnSurfaceTouchListener() {
    return onSurfaceTouchListener;
  }

  public void setOnSurfaceTouchListener(OnSurfaceTouchListener onSurfaceTouchListener) {
    this.onSurfaceTouchListener = onSurfaceTouchListener;
  }

  public interface OnSurfaceTouchListener {
    public void onTouch(boolean isSticker);
  }
}
