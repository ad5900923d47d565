/*
 * Exercises the shared DataManager under Robolectric: saving and listing videos, the default-video
 * flag, previews and frame rows. The asserted counts are one higher than the videos each test
 * adds, so each test expects exactly one video to exist when it starts.
 */
package com.sytelix.moment.datamanagement;

import com.sytelix.moment.datamanagement.dao.VideoDataDAO;
import com.sytelix.moment.datamanagement.model.VideoFrameModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	private final DataManager dataManager = DataManager.sharedManager();

	/**
	 * Saves a new video whose URI is built from its creation time, which also sets its place in
	 * the newest-first list; the tests use the saved DAO's videoId.
	 */
	private VideoDataDAO video(long created, byte[] preview) {
		VideoDataDAO dao = dataManager.createNewVideo();
		dao.videoUri = "/videos/" + created + ".mp4";
		dao.dateTimeCreated = created;
		return dataManager.saveVideoData(dao, preview);
	}

	@Test
	public void videosAreListedNewestFirstCountedMadeDefaultAndDeleted() {
		VideoDataDAO older = video(1, new byte[] { 1 });
		// Long.MAX_VALUE as the creation time puts this video first in the list, whatever other
		// video exists.
		VideoDataDAO newer = video(Long.MAX_VALUE, new byte[] { 2 });
		List<VideoDataDAO> videos = dataManager.getAllVideos();
		assertEquals(3, dataManager.getVideoCount());
		assertEquals(newer.videoId, videos.get(0).videoId);
		assertEquals("/videos/1.mp4", videos.get(2).videoUri);

		// Setting a second default must clear the first, so only the newer video keeps the flag.
		dataManager.setWallpaperVideo(older.videoId);
		dataManager.setWallpaperVideo(newer.videoId);
		assertEquals(newer.videoId, dataManager.getDefaultVideo().videoId);
		assertFalse(dataManager.getAllVideos().get(2).isDefaultVideo);

		dataManager.insertVideoFrame(newer.videoId, 0, new byte[] { 3 });
		// Deleting the default video must also remove its preview and frames and leave no default
		// at all.
		dataManager.deleteVideo(newer);
		assertEquals(2, dataManager.getVideoCount());
		assertNull(dataManager.getVideoPreviewFrame(newer.videoId));
		assertEquals(0, dataManager.getVideoFrameCount(newer.videoId));
		assertNull(dataManager.getDefaultVideo());
		assertArrayEquals(new byte[] { 1 }, dataManager.getVideoPreviewFrame(older.videoId));
	}

	@Test
	public void savingAgainUpdatesTheRowAndReplacesItsOnlyPreview() {
		VideoDataDAO video = video(Long.MAX_VALUE, new byte[] { 1 });
		video.filterType = 2;
		// Saving a DAO that already has an id must update its row: the count stays 2, the id is
		// kept and the preview is replaced.
		VideoDataDAO saved = dataManager.saveVideoData(video, new byte[] { 9 });
		assertEquals(video.videoId, saved.videoId);
		assertEquals(2, dataManager.getVideoCount());
		assertEquals(2, dataManager.getAllVideos().get(0).filterType);
		assertArrayEquals(new byte[] { 9 }, dataManager.getVideoPreviewFrame(video.videoId));
		// A null preview must leave the stored one untouched.
		dataManager.saveVideoData(video, null);
		assertArrayEquals(new byte[] { 9 }, dataManager.getVideoPreviewFrame(video.videoId));
	}

	@Test
	public void eachInsertedFrameIsItsOwnRowFoundAtOrAfterItsSequence() {
		VideoDataDAO video = video(5, null);
		// Inserts sequences 0, 2 and 4 as three rows, each with a one-byte payload equal to its
		// sequence.
		for (int sequence = 0; sequence <= 4; sequence += 2) {
			dataManager.insertVideoFrame(video.videoId, sequence, new byte[] { (byte) sequence });
		}
		assertEquals(3, dataManager.getVideoFrameCount(video.videoId));
		List<VideoFrameModel> frames = dataManager.getVideoFrames(video.videoId);
		assertEquals(0, frames.get(0).frameSequence);
		assertEquals(4, dataManager.getVideoFrameSequences(video.videoId).get(2).frameSequence);
		// getVideoFrameSequences lists sequences without their frame data.
		assertNull(dataManager.getVideoFrameSequences(video.videoId).get(0).frameData);
		assertArrayEquals(new byte[] { 2 }, dataManager.getVideoFrame(video.videoId, 2).frameData);

		dataManager.deleteVideoFrame(video.videoId, 2);
		// With sequence 2 gone, asking for 1 must return the first frame at or after it, sequence
		// 4, whose payload is {4}.
		assertArrayEquals(new byte[] { 4 }, dataManager.getVideoFrame(video.videoId, 1).frameData);
		// No frame lies at or after 5, so the lookup gives null.
		assertNull(dataManager.getVideoFrame(video.videoId, 5));
		assertTrue(dataManager.getVideoFrames(99).isEmpty());

		dataManager.deleteAllVideos();
		assertEquals(0, dataManager.getVideoCount());
		// After deleteAllVideos no frame rows are left, even for id 1.
		assertEquals(0, dataManager.getVideoFrameCount(1));
	}
}
