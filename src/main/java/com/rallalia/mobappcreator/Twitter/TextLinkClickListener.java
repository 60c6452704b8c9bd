/*
 * Callback receiving the view and link text when a link is tapped.
 */
package com.rallalia.mobappcreator.Twitter;

import android.view.View;

public interface TextLinkClickListener {
	public void onTextLinkClick(View textView, String clickedString);
}
