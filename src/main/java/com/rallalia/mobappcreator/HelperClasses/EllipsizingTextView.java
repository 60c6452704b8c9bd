/*
 * Keeps the full text set by callers and, on the next draw after the text, size or maxLines
 * changes, replaces what is shown with a version cut to fit maxLines lines plus an ellipsis.
 * setMaxLines, onTextChanged and onSizeChanged only mark the view stale. onDraw then runs
 * resetText, which measures candidate strings with a StaticLayout built from the view's own paint
 * and line spacing. resetText writes the result back through setText while programmaticChange is
 * set, so its own write is not taken as new full text.
 */
package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts a multi-line text with an ellipsis ("…") at the end of its
 * last line (maxLines).
 */
public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "\u2026";

	// No initial values on purpose: TextView's constructor may call setMaxLines/setText before they would run.
	private boolean isStale;
	/**
	 * True only while resetText is calling setText, so that onTextChanged leaves fullText alone.
	 */
	private boolean programmaticChange;
	private CharSequence fullText;
	private int maxLines;
	/**
	 * Line spacing is copied here so the measuring layouts wrap lines the same way the view draws
	 * them.
	 */
	private float lineSpacingMultiplier;
	private float lineAdditionalVerticalPadding;

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The spacing getters exist only from Jelly Bean (API 16), so older devices fall back to
		// plain spacing of 1.0 and 0 extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			lineSpacingMultiplier = getLineSpacingMultiplier();
			lineAdditionalVerticalPadding = getLineSpacingExtra();
		} else {
			lineSpacingMultiplier = 1.0f;
			lineAdditionalVerticalPadding = 0.0f;
		}
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		// Only flagged here; the cut is computed in onDraw, when the final width is known.
		isStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// Without this check, resetText's own setText would overwrite fullText with the shortened
		// string, and the original could not be restored after a resize.
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		isStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale) {
			// Done at draw time because getWidth() is 0 until the view has been laid out.
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		// Cleared first, so a missing fullText or an early return still counts as handled.
		isStale = false;
		if (fullText == null) {
			return;
		}
		String workingText = fullText.toString();
		int lines = getLinesToShow();
		// Width left for text after padding and compound drawables, on both sides.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// With no line limit (-1) or no width yet, the full text is shown unchanged.
		if (lines > 0 && width > 0) {
			Layout layout = createWorkingLayout(workingText, width);
			if (layout.getLineCount() > lines) {
				workingText = workingText.substring(0, layout.getLineEnd(lines - 1)).trim();
				// Adding "…" can push the text onto one more line. Each pass drops the last word,
				// or one character when there is no space, until text plus ellipsis fits. If
				// nothing fits, the text ends up empty and only "…" is shown.
				while (workingText.length() > 0
						&& createWorkingLayout(workingText + ELLIPSIS, width).getLineCount() > lines) {
					int lastSpace = workingText.lastIndexOf(' ');
					if (lastSpace == -1) {
						workingText = workingText.substring(0, workingText.length() - 1);
					} else {
						workingText = workingText.substring(0, lastSpace).trim();
					}
				}
				workingText = workingText + ELLIPSIS;
			}
		}
		// setText runs only when the result differs; it invalidates the view, so calling it every
		// draw would keep the view redrawing.
		if (!workingText.equals(getText().toString())) {
			programmaticChange = true;
			// The finally block resets the flag even if setText throws, so later user edits are
			// still recorded.
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
	}

	// maxLines when set, else -1 (no limit)
	private int getLinesToShow() {
		// Integer.MAX_VALUE, 0 and negative values all mean no limit.
		if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
			return maxLines;
		}
		return -1;
	}

	private Layout createWorkingLayout(String workingText, int width) {
		// includepad is false, so line counts are taken without extra font padding.
		return new StaticLayout(workingText, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
	}
}
