/*
 * Drives the video-frames screen under Robolectric and checks what it shows and stores. The screen
 * is either launched as the app's main activity on its built-in template video, or opened on a
 * given video through the "video.data" extra. Assertions cover the frame counter text, the
 * preview's centre pixel, menu visibility, toasts and dialogs. Stored rows and the disk cache are
 * read back through the shared DataManager. Helpers read the counter and preview, run processing
 * and wait for it to end, and save a clip-backed video.
 */
package com.sytelix.moment.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sytelix.moment.datamanagement.DataManager;
import com.sytelix.moment.datamanagement.dao.VideoDataDAO;
import com.sytelix.moment.datamanagement.model.VideoFrameModel;
import com.sytelix.moment.garden3D.MainActivity;
import com.sytelix.moment.lib.R;
import com.sytelix.moment.utility.DiskLruImageCache;
import com.sytelix.moment.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.sytelix.moment.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoFramesActivityTest {

	/**
	 * Tests act on the activity and then read stored videos and frames through this same
	 * singleton, which redSquareVideo also saves through.
	 */
	private final DataManager dataManager = DataManager.sharedManager();

	/**
	 * Runs the activity through setup() and visible(), so its views are laid out before a test
	 * reads them.
	 */
	private VideoFramesActivity open(VideoDataDAO video) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoFramesActivity.class).putExtra("video.data", video);
		return Robolectric.buildActivity(VideoFramesActivity.class, intent).setup().visible().get();
	}

	/**
	 * Zero-padded shown position over frame count, such as "005/009". It is empty until frames
	 * have loaded, which tests wait for with idleUntil.
	 */
	private static String counter(VideoFramesActivity activity) {
		return ((TextView) activity.findViewById(R.id.video_frames_video_meta_data)).getText().toString();
	}

	/**
	 * Requires the preview ImageView to hold a BitmapDrawable; it reads the pixel at half the
	 * bitmap's width and height.
	 */
	private static int previewCentre(VideoFramesActivity activity) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.video_frames_video_preview)).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Processing is taken as finished once the lower controls turn visible, so callers may read
	 * counters and stored frames right after.
	 */
	private static void process(VideoFramesActivity activity) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.menu_process_frames);
		idleUntil(() -> activity.findViewById(R.id.video_frames_lower_controls).getVisibility() == View.VISIBLE);
	}

	/** A video of 8 frames that the app decodes from the given address; its preview is the clip's thumbnail. */
	static VideoDataDAO redSquareVideo(String uri) throws Exception {
		VideoDataDAO video = new VideoDataDAO();
		video.videoUri = uri;
		video.dateTimeCreated = System.currentTimeMillis();
		return DataManager.sharedManager().saveVideoData(video,
				Files.readAllBytes(new File("stubs/soldedex/media/popular/Red_square.jpg").toPath()));
	}

	/**
	 * Kept in the order getVideoFrameSequences returns, because one test compares it with an
	 * ordered list.
	 */
	private static List<Long> sequences(long videoId) {
		List<Long> sequences = new ArrayList<>();
		for (VideoFrameModel frame : DataManager.sharedManager().getVideoFrameSequences(videoId)) {
			sequences.add(frame.frameSequence);
		}
		return sequences;
	}

	@Test
	public void launcherShowsTheTemplatesCentreFrameWithOnlySetWallpaperInItsMenu() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		idleUntil(() -> counter(activity).length() > 0);
		assertEquals("set wallpaper", activity.getTitle().toString());
		// The template's nine frames open on the fifth.
		assertEquals("005/009", counter(activity));
		// These ints widen to the double overload of assertEquals, so the third argument is a
		// tolerance on the packed ARGB value taken as one number, not per channel.
		assertEquals(0xFF00ACC1, previewCentre(activity), 0x0A0A0A);
		// An empty menu from a PopupMenu lets onCreateOptionsMenu be called directly and each
		// item's visibility be read.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Each item must be visible exactly when it is the set-wallpaper item.
			assertEquals(menu.getItem(i).getItemId() == R.id.menu_set_wallpaper, menu.getItem(i).isVisible());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.video_frames_delete_frame).getVisibility());
	}

	@Test
	public void buttonsAndSwipesStepFramesAndStopAtTheEnds() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		idleUntil(() -> counter(activity).length() > 0);
		activity.findViewById(R.id.video_frames_show_next).performClick();
		assertEquals("006/009", counter(activity));
		assertEquals(0xFF1E88E5, previewCentre(activity), 0x0A0A0A);
		// From 006, five more clicks would reach 011, but the counter holds at 009, so next does
		// nothing on the last frame.
		for (int i = 0; i < 5; i++) {
			activity.findViewById(R.id.video_frames_show_next).performClick();
		}
		assertEquals("009/009", counter(activity));
		View preview = activity.findViewById(R.id.video_frames_video_preview);
		// A drag from x=100 to x=200 at y=10, each event stamped with the current uptime. As
		// asserted below, it steps back from 009 to 007.
		int[][] swipeRight = { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 100 },
				{ MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } };
		for (int[] event : swipeRight) {
			long now = SystemClock.uptimeMillis();
			preview.dispatchTouchEvent(MotionEvent.obtain(now, now, event[0], event[1], 10, 0));
		}
		assertEquals("007/009", counter(activity));
		// Nine previous clicks from 007 would pass below 001, but the counter holds at 001.
		for (int i = 0; i < 9; i++) {
			activity.findViewById(R.id.video_frames_show_previous).performClick();
		}
		assertEquals("001/009", counter(activity));
		assertEquals(0xFFE53935, previewCentre(activity), 0x0A0A0A);

		// The landscape marker frames a screen-wide band of the screen's short-over-long ratio.
		View marker = activity.findViewById(R.id.orientation_marker_landscape);
		// The marker is drawn into its own bitmap so its pixels can be read.
		Bitmap drawn = Bitmap.createBitmap(marker.getWidth(), marker.getHeight(), Bitmap.Config.ARGB_8888);
		marker.draw(new Canvas(drawn));
		// Band height is the marker width times the display's width over height. For example, a
		// 400-wide marker on a 480x800 display gives 240. With a marker height of 600, top is 300
		// - 120 = 180.
		float band = marker.getWidth() * (float) activity.getResources().getDisplayMetrics().widthPixels
				/ activity.getResources().getDisplayMetrics().heightPixels;
		int top = (int) (marker.getHeight() / 2f - band / 2f);
		// The band's top edge carries green while the marker's centre stays fully transparent.
		assertNotEquals(0, Color.green(drawn.getPixel(marker.getWidth() / 2, top)));
		assertEquals(0, drawn.getPixel(marker.getWidth() / 2, marker.getHeight() / 2));
	}

	@Test
	public void deleteFrameRemovesItsRowButNeverBeforeProcessingNorTheLastOne() throws Exception {
		VideoDataDAO template = dataManager.getAllVideos().get(0);
		VideoFramesActivity activity = open(template);
		View delete = activity.findViewById(R.id.video_frames_delete_frame);
		// Before processing, deletion is refused with a toast.
		delete.performClick();
		assertEquals(activity.getString(R.string.toast_process_frames_first), ShadowToast.getTextOfLatestToast());
		process(activity);
		assertEquals("005/009", counter(activity));
		// The fifth shown frame is the row with sequence 8; deleting it leaves the counter at
		// 005/008.
		delete.performClick();
		assertFalse(sequences(template.videoId).contains(8L));
		assertEquals("005/008", counter(activity));
		// Seven more deletions take the eight frames down to one.
		for (int i = 0; i < 7; i++) {
			delete.performClick();
		}
		assertEquals(1, dataManager.getVideoFrameCount(template.videoId));
		// Cleared so the toast read next can only come from the following click.
		ShadowToast.reset();
		delete.performClick();
		assertEquals(activity.getString(R.string.toast_cannot_delete_remaining_frame), ShadowToast.getTextOfLatestToast());
		assertEquals(1, dataManager.getVideoFrameCount(template.videoId));
	}

	@Test
	public void filtersRedrawTheUnprocessedPreview() throws Exception {
		// Filters are chosen before processing and redraw the raw preview straight away.
		VideoFramesActivity activity = open(dataManager.getAllVideos().get(0));
		int cyan = previewCentre(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_video_filter_grey_scale);
		int grey = previewCentre(activity);
		// Grey scale gives equal red, green and blue.
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
		shadowOf(activity).clickMenuItem(R.id.menu_video_filter_sepia);
		int sepia = previewCentre(activity);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
		shadowOf(activity).clickMenuItem(R.id.menu_video_filter_none);
		// Removing the filter restores the exact original pixel.
		assertEquals(cyan, previewCentre(activity));
	}

	@Test
	public void processingKeepsEverySecondFrameRawAndShowsTheCentreOneFiltered() throws Exception {
		VideoDataDAO video = redSquareVideo(new File("stubs/soldedex/media/popular/Red_square.mp4").getAbsolutePath());
		VideoFramesActivity activity = open(video);
		shadowOf(activity).clickMenuItem(R.id.menu_video_filter_grey_scale);
		process(activity);
		// Of the clip's eight frames, processing keeps every second one: sequences 0, 2, 4 and 6.
		assertEquals(List.of(0L, 2L, 4L, 6L), sequences(video.videoId));
		// Four kept frames, with the third one (sequence 4) shown as the centre.
		assertEquals("003/004", counter(activity));
		assertEquals("set wallpaper", activity.getTitle().toString());
		int shown = previewCentre(activity);
		// The preview shows the grey-scale filter, while the stored bytes below stay unfiltered.
		assertTrue(Color.red(shown) == Color.green(shown) && Color.green(shown) == Color.blue(shown));
		byte[] stored = dataManager.getVideoFrame(video.videoId, 4).frameData;
		// The stored frame decodes to red at (2,2), within the same packed-value tolerance.
		assertEquals(Color.RED, Utility.byteArrayToBitmap(stored, null).getPixel(2, 2), 0x080808);
		// The video's preview frame is byte-for-byte the stored centre frame.
		assertTrue(java.util.Arrays.equals(stored, dataManager.getVideoPreviewFrame(video.videoId)));
	}

	@Test
	public void setWallpaperNeedsFramesThenCachesThemAsTheDefaultVideo() throws Exception {
		VideoDataDAO video = redSquareVideo(new File("stubs/soldedex/media/popular/Red_square.mp4").getAbsolutePath());
		VideoFramesActivity activity = open(video);
		// Setting the wallpaper before processing is refused with the same toast that frame
		// deletion gives.
		shadowOf(activity).clickMenuItem(R.id.menu_set_wallpaper);
		assertEquals(activity.getString(R.string.toast_process_frames_first), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.menu_video_filter_sepia);
		process(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_set_wallpaper);
		// After processing, setting the wallpaper finishes the activity with result code 2 and
		// makes this video the default.
		idleUntil(activity::isFinishing);
		assertEquals(2, shadowOf(activity).getResultCode());
		VideoDataDAO wallpaper = dataManager.getDefaultVideo();
		assertEquals(video.videoId, wallpaper.videoId);
		assertEquals(2, wallpaper.wallpaperFilterType);
		// Opens the cache directory that the activity wrote to, under the same name, to look up
		// each frame's wallpaper key.
		DiskLruImageCache cache = new DiskLruImageCache(activity, "BITMAP_IMAGE_CACHE", 1 << 20, Bitmap.CompressFormat.JPEG, 100);
		for (long sequence : sequences(video.videoId)) {
			assertTrue(cache.containsKey(Utility.formatCacheKeyForWallpaper(wallpaper, sequence)));
		}
	}

	@Test
	public void setWallpaperFromTheTemplateOpensTheLiveWallpaperChooser() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		idleUntil(() -> counter(activity).length() > 0);
		shadowOf(activity).clickMenuItem(R.id.menu_set_wallpaper);
		// For the template, the live wallpaper chooser is started, video id 1 becomes the default,
		// and the activity stays open.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", chooser.getAction());
		assertEquals(1L, dataManager.getDefaultVideo().videoId);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void setWallpaperEndsWhenTheDiskCacheCannotStoreTheFrames() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		idleUntil(() -> counter(activity).length() > 0);
		// The cache directory is replaced by a plain file of the same name, so frames cannot be
		// stored there.
		File cache = new File(activity.getCacheDir(), "BITMAP_IMAGE_CACHE");
		for (File file : cache.listFiles()) {
			file.delete();
		}
		assertTrue(cache.delete() && cache.createNewFile());
		shadowOf(activity).clickMenuItem(R.id.menu_set_wallpaper);
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Even then, the chooser is still started.
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void deleteVideoIsRefusedForTheWallpaperOrTheOnlyVideoElseConfirmed() throws Exception {
		VideoDataDAO template = dataManager.getAllVideos().get(0);
		VideoFramesActivity activity = open(template);
		// With only one video stored, deletion is refused.
		shadowOf(activity).clickMenuItem(R.id.menu_video_delete);
		assertEquals(activity.getString(R.string.toast_one_video_required), ShadowToast.getTextOfLatestToast());
		// A second video whose address is never decoded here, made the wallpaper both in storage
		// and on the object passed in the intent.
		VideoDataDAO other = redSquareVideo("unused.mp4");
		dataManager.setWallpaperVideo(other.videoId);
		other.isDefaultVideo = true;
		shadowOf(open(other)).clickMenuItem(R.id.menu_video_delete);
		assertEquals(activity.getString(R.string.toast_assign_another_video), ShadowToast.getTextOfLatestToast());
		// Neither refusal opened a confirmation dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With two videos and the template not the wallpaper, deletion asks for confirmation. The
		// positive button deletes it and finishes with result code 1.
		shadowOf(activity).clickMenuItem(R.id.menu_video_delete);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(activity::isFinishing);
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertEquals(1, dataManager.getVideoCount());
		// Deletion also removes the video's frames and its preview frame.
		assertEquals(0, dataManager.getVideoFrameCount(template.videoId));
		assertNull(dataManager.getVideoPreviewFrame(template.videoId));
	}

	@Test
	public void theFreeVersionShowsTheAdBanner() {
		// Only the "isfree.version" extra set to true makes the ad banner visible; open() leaves
		// it out, so the banner is gone.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoFramesActivity.class)
				.putExtra("video.data", dataManager.getAllVideos().get(0)).putExtra("isfree.version", true);
		VideoFramesActivity free = Robolectric.buildActivity(VideoFramesActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, free.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, open(dataManager.getAllVideos().get(0)).findViewById(R.id.adView).getVisibility());
	}
}
