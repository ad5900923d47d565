// Stand-in for the old Google ad SDK, which no registry here serves: the banner size.
package com.google.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(50);

	private final int mHeight;

	private AdSize(int height) {
		mHeight = height;
	}

	public int getHeight() {
		return mHeight;
	}
}
