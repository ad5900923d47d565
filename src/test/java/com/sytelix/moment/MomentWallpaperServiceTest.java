/*
 * Drives the wallpaper engine under Robolectric and checks the colour it draws at the centre of
 * the screen. The shadow swaps the engine's surface for a bitmap the size of the display, so
 * whatever the engine draws through lockCanvas lands in ShadowEngine.screen. The tests cover a
 * frame read from the disk cache, swipes, the fallback when no default video is set, and the free
 * version's ad toast.
 */
package com.sytelix.moment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.ads.AdView;
import com.sytelix.moment.constants.MomentConstants;
import com.sytelix.moment.datamanagement.DataManager;
import com.sytelix.moment.utility.DiskLruImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MomentWallpaperServiceTest.ShadowEngine.class)
public class MomentWallpaperServiceTest {

	/** Plays the system's part: the engine's surface is a bitmap. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Static so that the shadow, which Robolectric creates, and the test helpers share one
		 * bitmap; engine() replaces it before each engine is built.
		 */
		static Bitmap screen;

		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			// Only lockCanvas answers, with a canvas over the screen bitmap; every other method of
			// the holder returns null.
			return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
					(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
		}
	}

	private WallpaperService.Engine engine() {
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		ShadowEngine.screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = Robolectric.setupService(MomentWallpaperService.class).onCreateEngine();
		// Hands the engine the display size so it draws at the size of the screen bitmap; the
		// holder argument is null because the shadow supplies the holder.
		engine.onSurfaceChanged(null, 0, metrics.widthPixels, metrics.heightPixels);
		return engine;
	}

	private static int centre() {
		return ShadowEngine.screen.getPixel(ShadowEngine.screen.getWidth() / 2, ShadowEngine.screen.getHeight() / 2);
	}

	/**
	 * Each event has equal down and event times and y = 10, so only the action and x vary.
	 */
	private static void touch(WallpaperService.Engine engine, int action, float x) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	@Test
	public void drawsTheCachedFrameAndSwipesStepOnBySpeedOnRelease() {
		Context context = RuntimeEnvironment.getApplication();
		DataManager.sharedManager().setWallpaperVideo(1);
		Bitmap cached = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
		cached.eraseColor(Color.YELLOW);
		// Opening a cache under BITMAP_IMAGE_CACHE shares its entries with any other cache of that
		// name. The key follows the videoId_filter_sequence layout of Utility's cache keys: video
		// 1, filter 0, frame 8.
		new DiskLruImageCache(context, "BITMAP_IMAGE_CACHE", 1 << 20, Bitmap.CompressFormat.JPEG, 100).put("1_0_8", cached);
		// Stored as a string, as list preferences keep their values.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_SPEED_ADJUSTMENT", "5").commit();

		WallpaperService.Engine engine = engine();
		// The ints compare as doubles, so 0x0A0A0A is a tolerance on the whole packed ARGB value.
		// It absorbs JPEG error in the low bytes, for example up to 10 in red alone (10 × 65536 =
		// 655360 < 657930).
		assertEquals(Color.YELLOW, centre(), 0x0A0A0A);
		touch(engine, MotionEvent.ACTION_DOWN, 200);
		touch(engine, MotionEvent.ACTION_MOVE, 200);
		touch(engine, MotionEvent.ACTION_MOVE, 100);
		// While the finger is still down after moving 100 px left, the centre must already show
		// another colour.
		assertEquals(0xFF1E88E5, centre(), 0x0A0A0A);
		touch(engine, MotionEvent.ACTION_UP, 100);
		// Lifting the finger must change the centre once more.
		assertEquals(0xFFD81B60, centre(), 0x0A0A0A);
	}

	@Test
	public void withoutADefaultVideoDrawsTheIconThenReloadsWhenOneIsSet() {
		WallpaperService.Engine engine = engine();
		// No tolerance here: with no default video the centre must be exactly this colour.
		assertEquals(0xFF2E7D32, centre());
		DataManager.sharedManager().setWallpaperVideo(1);
		// Becoming visible again is what must make the engine load the video set on the line
		// before.
		engine.onVisibilityChanged(true);
		assertEquals(0xFF00ACC1, centre(), 0x0A0A0A);
	}

	@Test
	public void theFreeVersionShowsTheAdViewInItsContainerWhileVisible() {
		// The static flag and ad view are reset in finally, so other tests run as the paid
		// version.
		MomentConstants.IS_FREE_VERSION = true;
		try {
			MomentWallpaperService.adView = new AdView(RuntimeEnvironment.getApplication(), null);
			WallpaperService.Engine engine = engine();
			engine.onVisibilityChanged(true);
			assertNotNull(MomentWallpaperService.adView.getParent());
			Toast shown = ShadowToast.getLatestToast();
			// The toast shown last must carry the ad view's container as its view.
			assertSame(MomentWallpaperService.adView.getParent(), shown.getView());
			engine.onVisibilityChanged(false);
			// Hiding the engine must cancel that toast.
			assertTrue(shadowOf(shown).isCancelled());
		} finally {
			MomentConstants.IS_FREE_VERSION = false;
			MomentWallpaperService.adView = null;
		}
	}
}
