package com.sytelix.moment.utility;

import android.widget.Toast;

/**
 * Holds the toast that shows the ads, so that it can be hidden from anywhere.
 */
public final class ToastExpander {

	private static Toast sToast;

	private ToastExpander() {
	}

	/** Shows the toast and holds it until it is hidden. */
	public static void showToast(Toast toast) {
		sToast = toast;
		sToast.show();
	}

	/** Hides the toast it holds, if any. */
	public static void hideToast() {
		if (sToast != null) {
			sToast.cancel();
			sToast = null;
		}
	}
}
