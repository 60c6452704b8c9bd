/*
 * Stand-in for the FancyCoverFlow library (at.technikum.mti.fancycoverflow): the item wrapper the
 * adapter puts around each item. It lays the item out at its own layout size and draws it with the
 * given saturation and, if enabled, a fading mirror image below it.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

class FancyCoverFlowItemWrapper extends ViewGroup {

	private boolean reflectionEnabled;
	private float reflectionRatio;
	private int reflectionGap;
	private float saturation = 1f;

	private final ColorMatrix colorMatrix = new ColorMatrix();
	private final Paint saturationPaint = new Paint();
	private final Paint reflectionPaint = new Paint();

	FancyCoverFlowItemWrapper(Context context) {
		super(context);
		reflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	void setReflectionEnabled(boolean reflectionEnabled) {
		this.reflectionEnabled = reflectionEnabled;
		requestLayout();
	}

	void setReflectionRatio(float reflectionRatio) {
		this.reflectionRatio = reflectionRatio;
		requestLayout();
	}

	void setReflectionGap(int reflectionGap) {
		this.reflectionGap = reflectionGap;
		requestLayout();
	}

	void setSaturation(float saturation) {
		if (saturation != this.saturation) {
			this.saturation = saturation;
			colorMatrix.setSaturation(saturation);
			saturationPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = getChildAt(0);
		if (child == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		measureChild(child, widthMeasureSpec, heightMeasureSpec);
		int height = child.getMeasuredHeight();
		if (reflectionEnabled) {
			height += reflectionGap + (int) (child.getMeasuredHeight() * reflectionRatio);
		}
		setMeasuredDimension(child.getMeasuredWidth(), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChildAt(0);
		if (child != null) {
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		int width = getWidth();
		int childHeight = child.getHeight();
		boolean saturate = saturation != 1f;
		if (saturate) {
			canvas.saveLayer(0, 0, width, getHeight(), saturationPaint);
		}

		drawChild(canvas, child, getDrawingTime());

		int reflectionTop = childHeight + reflectionGap;
		int reflectionBottom = getHeight();
		if (reflectionEnabled && reflectionBottom > reflectionTop) {
			canvas.saveLayer(0, reflectionTop, width, reflectionBottom, null);
			canvas.save();
			canvas.translate(0, reflectionTop + childHeight);
			canvas.scale(1f, -1f);
			drawChild(canvas, child, getDrawingTime());
			canvas.restore();
			reflectionPaint.setShader(new LinearGradient(0, reflectionTop, 0, reflectionBottom, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
			canvas.drawRect(0, reflectionTop, width, reflectionBottom, reflectionPaint);
			canvas.restore();
		}

		if (saturate) {
			canvas.restore();
		}
	}
}
