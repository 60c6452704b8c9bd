/*
 * A TextView that turns web links, @names and #tags in a string into clickable spans. Each span
 * reports its matched text to the TextLinkClickListener.
 */
package com.rallalia.mobappcreator.Twitter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClickableTextView extends TextView {
	/**
	 * Receives the clicked view and the text of the clicked span.
	 */
	private TextLinkClickListener mListener;
	
	//@names, #tags and web links found in a tweet
	private Pattern screenNamePattern = Pattern.compile("@[A-Za-z0-9_]+");
	private Pattern hashTagsPattern = Pattern.compile("#[A-Za-z0-9_]+");
	private Pattern hyperLinksPattern = Pattern.compile("[Hh][Tt][Tt][Pp][Ss]?://[^\\s]*[^\\s.,;:!?\"')]");
	
	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}
	
	public void gatherLinksForText(String text) {
		SpannableString linkableText = new SpannableString(text);
		// Links are spanned first, so the later @name and #tag passes can skip any match that
		// overlaps them.
		gatherLinks(linkableText, hyperLinksPattern);
		gatherLinks(linkableText, screenNamePattern);
		gatherLinks(linkableText, hashTagsPattern);
		setText(linkableText);
	}
	
	private void gatherLinks(SpannableString s, Pattern pattern) {
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			//A #tag or @name inside a link belongs to the link
			if (s.getSpans(m.start(), m.end(), InternalURLSpan.class).length == 0)
				s.setSpan(new InternalURLSpan(m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Each span keeps the exact matched text and passes it to the listener with its '@' or '#'
	 * included.
	 */
	private class InternalURLSpan extends ClickableSpan {
		private String clickedString;
		
		public InternalURLSpan(String clickedString) {
			this.clickedString = clickedString;
		}
		
		@Override
		public void onClick(View textView) {
			mListener.onTextLinkClick(textView, clickedString);
		}
	}
}
