// Stand-in for the old Google ad SDK, which no registry here serves: a plain banner view that
// layouts can hold; loadAd fetches nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
