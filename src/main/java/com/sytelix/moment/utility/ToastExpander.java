package com.sytelix.moment.utility;

import android.widget.Toast;

/**
 * Holds the toast that shows the ads, so that it can be hidden from anywhere.
 */
public final class ToastExpander {

	private static Toast sToast;

	private ToastExpander() {
	}

	/** Hides the toast it holds, if any. */
	public static void hideToast() {
		if (sToast != null) {
			sToast.cancel();
			sToast = null;
		}
	}
}
