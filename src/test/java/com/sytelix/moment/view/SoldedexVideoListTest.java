/*
 * Runs SoldedexVideoList against a local HTTP server that serves files from stubs/soldedex/media,
 * and points RestClient at it through the soldedex.api.url property. Each test opens the list for
 * a category and waits for its adapter, or for the activity to finish. It then checks the rows,
 * the result code on failure, the play intent or the import into DataManager. choose clicks the
 * first row and presses a button of the dialog that the click shows. A new server on a free port
 * is started before each test and stopped after it.
 */
package com.sytelix.moment.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.soldedex.SoldedexMedia;
import com.sun.net.httpserver.HttpServer;
import com.sytelix.moment.datamanagement.DataManager;
import com.sytelix.moment.datamanagement.dao.VideoDataDAO;
import com.sytelix.moment.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import stub.SoldedexServer;

import static com.sytelix.moment.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoldedexVideoListTest {

	private HttpServer server;
	private String media;

	@Before
	public void startTheStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		server = SoldedexServer.start(0, new File("stubs/soldedex/media"));
		System.setProperty("soldedex.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
		// Base address of the clip files, matching the URIs asserted for play and import.
		media = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/popular/";
	}

	@After
	public void stopTheStandIn() {
		server.stop(0);
	}

	private static SoldedexVideoList open(String category) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SoldedexVideoList.class).putExtra("soldedex.category", category);
		SoldedexVideoList activity = Robolectric.buildActivity(SoldedexVideoList.class, intent).setup().get();
		// Either outcome ends the wait, since a failed load finishes the activity without an
		// adapter; idleUntil gives up after about 10 seconds.
		idleUntil(() -> activity.getListAdapter() != null || activity.isFinishing());
		return activity;
	}

	private static void choose(SoldedexVideoList activity, int button) {
		// Position 0 is the first clip, which the later tests expect to be Blue_square.mp4.
		activity.getListView().performItemClick(null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// Runs the work the button posted before the assertions look at its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheLandscapeClipsWithTitleAndDateAfterTheWifiWarning() throws Exception {
		SoldedexVideoList activity = open("popular");
		assertEquals(activity.getString(R.string.toast_soldedex_wifi_warning), ShadowToast.getTextOfLatestToast());
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(2, adapter.getCount());
		android.view.View row = adapter.getView(1, null, activity.getListView());
		assertEquals("Red square", ((TextView) row.findViewById(R.id.soldedex_video_title)).getText().toString());
		String date = ((TextView) row.findViewById(R.id.soldedex_video_date)).getText().toString();
		assertEquals(((SoldedexMedia) adapter.getItem(1)).getDateCreated(), date);
		// Two digits, a word, two digits, then hours and minutes.
		assertTrue(date.matches("\\d\\d \\w+ \\d\\d \\d\\d:\\d\\d"));

		// A thumbnail gone from the memory cache is read back from its file, which is closed again.
		Field iconCache = SoldedexVideoList.class.getDeclaredField("s_IconCache");
		iconCache.setAccessible(true);
		((Map<?, ?>) iconCache.get(null)).clear();
		ImageView icon = row.findViewById(R.id.soldedex_video_icon);
		icon.setImageDrawable(null);
		// Rebinding the same row as a recycled view must set the icon once more.
		adapter.getView(1, row, activity.getListView());
		assertNotNull(icon.getDrawable());
		// The thumbnail's file name ends in "/" plus the clip's timestamp.
		String file = "/" + ((SoldedexMedia) adapter.getItem(1)).timestamp;
		// /proc/self/fd holds one symbolic link per open descriptor of this process; none may
		// point at the thumbnail file, which shows it was closed after the read. This works only
		// on Linux.
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(descriptors.anyMatch(fd -> linkTarget(fd).endsWith(file)));
		}
	}

	private static String linkTarget(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (IOException gone) {
			// A descriptor can close between listing and reading its link, and the empty string
			// then matches no file.
			return "";
		}
	}

	@Test
	public void anUnknownCategoryOrAStoppedServiceClosesTheListWithResult2() throws Exception {
		SoldedexVideoList unknown = open("nothing");
		assertTrue(unknown.isFinishing());
		assertEquals(2, shadowOf(unknown).getResultCode());
		// With the server stopped the request cannot connect, which covers the unreachable case;
		// it must also end with result 2.
		server.stop(0);
		SoldedexVideoList unreachable = open("popular");
		assertTrue(unreachable.isFinishing());
		assertEquals(2, shadowOf(unreachable).getResultCode());
	}

	@Test
	public void playSendsTheClipToAVideoPlayer() throws Exception {
		SoldedexVideoList activity = open("popular");
		choose(activity, AlertDialog.BUTTON_POSITIVE);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(media + "Blue_square.mp4", play.getDataString());
		assertEquals("video/mp4", play.getType());
	}

	@Test
	public void importStoresTheClipWhichThenProcessesUntilTheVideoLimit() throws Exception {
		DataManager dataManager = DataManager.sharedManager();
		SoldedexVideoList activity = open("popular");
		choose(activity, AlertDialog.BUTTON_NEGATIVE);
		// A finished import sets result 1.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.toast_soldedex_import_complete), ShadowToast.getTextOfLatestToast());
		VideoDataDAO imported = dataManager.getAllVideos().get(0);
		assertEquals(media + "Blue_square.mp4", imported.videoUri);
		assertNotNull(dataManager.getVideoPreviewFrame(imported.videoId));

		Intent intent = new Intent(activity, VideoFramesActivity.class).putExtra("video.data", imported);
		VideoFramesActivity frames = Robolectric.buildActivity(VideoFramesActivity.class, intent).setup().get();
		shadowOf(frames).clickMenuItem(R.id.menu_process_frames);
		// The import stored a preview but no frames. Processing from the frames screen must add
		// four frame rows, and the wait also ends only once the title no longer starts with
		// "process".
		idleUntil(() -> dataManager.getVideoFrameCount(imported.videoId) == 4 && !frames.getTitle().toString().startsWith("process"));
		assertEquals(4, dataManager.getVideoFrameCount(imported.videoId));

		// Adds blank videos until there are 16; with 2 already stored, i runs from 2 to 15 and
		// adds 14. The next import must then be refused.
		for (int i = dataManager.getVideoCount(); i <= 15; i++) {
			dataManager.saveVideoData(new VideoDataDAO(), null);
		}
		choose(activity, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.message_add_video_error), ShadowToast.getTextOfLatestToast());
		// The refused import must add no row.
		assertEquals(16, dataManager.getVideoCount());
	}
}
