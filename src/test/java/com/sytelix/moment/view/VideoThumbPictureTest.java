/*
 * Checks that VideoThumbPicture draws its whole mBitmap into the canvas, recycles that bitmap
 * afterwards, and draws again without throwing.
 */
package com.sytelix.moment.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoThumbPictureTest {

	@Test
	public void drawsTheWholeThumbnailThenRecyclesItAndARedrawWithoutANewOneDoesNotCrash() {
		VideoThumbPicture view = new VideoThumbPicture(RuntimeEnvironment.getApplication());
		Bitmap thumbnail = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(Color.BLUE);
		// A default Paint fills opaque black, so the thumbnail's lower-right quarter turns black.
		new Canvas(thumbnail).drawRect(160, 90, 320, 180, new Paint());
		view.mBitmap = thumbnail;
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// Drawn into 100x100, (20,20) falls in the blue part and (80,80) in the black quarter.
		assertEquals(Color.BLUE, drawn.getPixel(20, 20));
		assertEquals(Color.BLACK, drawn.getPixel(80, 80));
		assertTrue(thumbnail.isRecycled());
		view.draw(new Canvas(drawn));
	}
}
