package com.sytelix.moment.constants;

public final class MomentConstants {

	/** Flag to indicate if this is the free or paid version
	 */
	public static boolean IS_FREE_VERSION = false;
	
	/** Flag whether to perform google play check - indicate 1 or the other
	  */
	public static boolean IS_GOOGLE_PLAY_LICENCE_CHECK_REQUIRED = true;
	/**
	 * Computed once when the class loads, so it starts as the opposite of the Google Play flag but
	 * does not follow later changes to that flag.
	 */
	public static boolean IS_SAMSUNG_LICENCE_CHECK_REQUIRED = !IS_GOOGLE_PLAY_LICENCE_CHECK_REQUIRED;
	
	/** Samsung dev mode flag */
	public static final boolean IS_SAMSUNG_DEV_MODE = false; 
	
	
	
	/** media types */
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	
	

	/** Filter types */
	public static final int FILTER_NONE = 0;
	/**
	 * Stored in FilterType and WallPaperFilterType, which both default to FILTER_NONE.
	 */
	public static final int FILTER_GREY_SCALE = 1;
	public static final int FILTER_SEPIA = 2;
	
	/** video frame processing constants */
	public static final int MAXIMUM_VIDEOS_ALLOWED_PAID = 15;
	public static final int MAXIMUM_VIDEOS_ALLOWED_FREE = 5;
	public static final int MAXIMUM_FRAMES_TO_PROCESS = 1200;
	/** used for adjusting the width in landscape mode */
	public static final float LANDSCAPE_BOX_WIDTH_ADJUSTMENT = 0.5f;
	/** resolution constants  */
	public static final int RESOLUTION_MAX_WIDTH = 1280;
	/**
	 * With RESOLUTION_MAX_WIDTH this caps frames at 1280x720.
	 */
	public static final int RESOLUTION_MAX_HEIGHT = 720;
	/** Disk caching constants  */
	public static final int DISK_CACHE_SIZE = 1024 * 1024 * 100; // 100 MB
	
	/**
	 * Licensing
	 */

	/** Base 64 encoded public key for licencing */
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";


	/** Salt for obfuscation of licencing */
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };
	
	/** Preference Keys */
	public static final String KEY_SPEED_ADJUSTMENT = "KEY_SPEED_ADJUSTMENT";
}
