/*
 * Runs BitmapWorkerTask on a 40 × 20 red thumbnail with the portrait flag and the sepia filter,
 * waits until the view gets a drawable, and checks that the bitmap shown is turned to 20 × 40 and
 * tinted.
 */
package com.sytelix.moment.utility.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sytelix.moment.constants.MomentConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.sytelix.moment.Start.idleUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BitmapWorkerTaskTest {

	@Test
	public void putsAPortraitThumbnailTurnedAndFilteredIntoItsView() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Bitmap thumbnail = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(Color.RED);
		new BitmapWorkerTask(view, thumbnail, true, MomentConstants.FILTER_SEPIA).execute();
		idleUntil(() -> view.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
		// Matches Utility's sepia weights applied to pure red (255, 0, 0): 255 × 0.393 = 100, 255
		// × 0.349 = 88 and 255 × 0.272 = 69 after truncation. The delta allows a small rounding
		// error.
		assertEquals(Color.rgb(100, 88, 69), shown.getPixel(10, 20), 0x020202);
	}
}
