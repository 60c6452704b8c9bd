/*
 * Stand-in for the FancyCoverFlow library (at.technikum.mti.fancycoverflow): only the members this
 * app calls. A Gallery whose items turn, shrink, fade and lose colour the farther they are from
 * the centre, and may show a reflection below them.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

	private boolean reflectionEnabled = false;
	private float reflectionRatio = 0.4f;
	private int reflectionGap = 20;
	private float unselectedAlpha;
	private float unselectedSaturation = 1f;
	private float unselectedScale = 0.75f;
	private int maxRotation = 75;
	private float scaleDownGravity = 0.5f;

	private final Camera transformationCamera = new Camera();

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public void setReflectionEnabled(boolean reflectionEnabled) {
		this.reflectionEnabled = reflectionEnabled;
	}

	boolean isReflectionEnabled() {
		return reflectionEnabled;
	}

	/** Height of the reflection as a part of the item's height. */
	public void setReflectionRatio(float reflectionRatio) {
		this.reflectionRatio = reflectionRatio;
	}

	float getReflectionRatio() {
		return reflectionRatio;
	}

	/** Pixels between an item and its reflection. */
	public void setReflectionGap(int reflectionGap) {
		this.reflectionGap = reflectionGap;
	}

	int getReflectionGap() {
		return reflectionGap;
	}

	@Override
	public void setUnselectedAlpha(float unselectedAlpha) {
		super.setUnselectedAlpha(unselectedAlpha);
		this.unselectedAlpha = unselectedAlpha;
	}

	public void setUnselectedSaturation(float unselectedSaturation) {
		this.unselectedSaturation = unselectedSaturation;
	}

	public void setUnselectedScale(float unselectedScale) {
		this.unselectedScale = unselectedScale;
	}

	/** Degrees an item at the edge is turned about its vertical axis. */
	public void setMaxRotation(int maxRotation) {
		this.maxRotation = maxRotation;
	}

	/** Where, from top (0) to bottom (1), a shrinking item keeps its place. */
	public void setScaleDownGravity(float scaleDownGravity) {
		this.scaleDownGravity = scaleDownGravity;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int coverFlowWidth = getWidth();
		int childWidth = child.getWidth();
		int childHeight = child.getHeight();
		int actionDistance = (coverFlowWidth + childWidth) / 2;
		float childOffset = child.getLeft() + childWidth / 2f - coverFlowWidth / 2f;
		float effectsAmount = actionDistance == 0 ? 0f : Math.min(1f, Math.max(-1f, childOffset / actionDistance));
		float effectsStrength = Math.abs(effectsAmount);

		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);

		t.setAlpha((unselectedAlpha - 1f) * effectsStrength + 1f);

		if (child instanceof FancyCoverFlowItemWrapper) {
			((FancyCoverFlowItemWrapper) child).setSaturation((unselectedSaturation - 1f) * effectsStrength + 1f);
		}

		Matrix matrix = t.getMatrix();
		transformationCamera.save();
		transformationCamera.rotateY(-effectsAmount * maxRotation);
		transformationCamera.getMatrix(matrix);
		transformationCamera.restore();

		float zoom = (unselectedScale - 1f) * effectsStrength + 1f;
		matrix.preScale(zoom, zoom);

		float pivotX = childWidth / 2f;
		float pivotY = childHeight * scaleDownGravity;
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
		return true;
	}

	public static class LayoutParams extends Gallery.LayoutParams {
		public LayoutParams(int w, int h) {
			super(w, h);
		}
	}
}
