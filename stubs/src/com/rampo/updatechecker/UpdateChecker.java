/*
 * Stand-in for rampo's UpdateChecker (com.rampo.updatechecker): only the members this app calls.
 * The library reads the app's Play Store page and tells the user about a newer version. This
 * stand-in has no network, so the check never finds a newer version and never shows a notice.
 */
package com.rampo.updatechecker;

import android.app.Activity;

public class UpdateChecker {

	public UpdateChecker(Activity activity) {
	}

	/** How many checks must find the same newer version before the user is told. */
	public static void setSuccessfulChecksRequired(int checksRequired) {
	}

	/** Starts a check: with no store to ask there is no newer version, so nothing follows. */
	public static void start() {
	}
}
