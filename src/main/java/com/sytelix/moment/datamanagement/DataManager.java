package com.sytelix.moment.datamanagement;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.sytelix.moment.datamanagement.dao.VideoDataDAO;
import com.sytelix.moment.datamanagement.model.VideoDataModel;
import com.sytelix.moment.datamanagement.model.VideoFrameModel;
import com.sytelix.moment.datamanagement.model.VideoPreviewImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Provides data access to the various models as well as encapsulates neccessary business logic
 * for operating on multiple models
 */
public class DataManager {

	// Vars

	private VideoFrameModel videoFrameModel;
	private static DataManager mDataManager;

	// Methods

	public DataManager() {
		// A single frame model is reused for every insertVideoFrame call, so each insert
		// overwrites the fields left by the previous one.
		videoFrameModel = new VideoFrameModel();
	}

	/**
	 * Creates the shared instance on first call and returns that same instance afterwards; the
	 * public constructor still allows separate instances.
	 */
	public static DataManager sharedManager(){

		if(mDataManager == null){

			mDataManager = new DataManager();
		}

		return mDataManager;
	}

	/** Creates a new, empty video DAO.
	 *
	 * @return The new dao
	 */
	public VideoDataDAO createNewVideo(){
		return new VideoDataDAO();
	}

	/** Deletes the video (and frames etc)
	 */
	public void deleteVideo(VideoDataDAO mVideoDataDAO){
			// Removes the video row, then its preview image and frame rows matched by the same id.
			VideoDataModel.delete(VideoDataModel.class, mVideoDataDAO.videoId);
			new Delete().from(VideoPreviewImageModel.class).where("VideoId = ?", mVideoDataDAO.videoId).execute();
			new Delete().from(VideoFrameModel.class).where("VideoId = ?", mVideoDataDAO.videoId).execute();
	}

	/** Saves the DAO data (and associated preview image) to the db
	 * 
	 * @dao The data access object of the video data
	 */
	public VideoDataDAO saveVideoData(VideoDataDAO videoDataDAO, byte[] previewImageBlob) {

		// Query for existing record with matching video id

		VideoDataModel videoDataModel = new Select().from(VideoDataModel.class).where("Id = ?", videoDataDAO.videoId)
				.executeSingle();

		// When no row has videoDataDAO.videoId, a fresh model is created, so save() inserts a new
		// row instead of updating.
		if (videoDataModel == null)  {

			videoDataModel = new VideoDataModel();
		}

		// daoToModel never copies videoId, so the model keeps its own row id.
		videoDataDAO.daoToModel(videoDataModel);
		videoDataModel.save();

		// Store a preview frame if there is one. We always delete any previous and reinsert

		if (previewImageBlob != null) {

			new Delete().from(VideoPreviewImageModel.class).where("videoId = ?", videoDataModel.getId()).execute();

			VideoPreviewImageModel previewImageModel = new VideoPreviewImageModel();
			previewImageModel.videoId = videoDataModel.getId();
			previewImageModel.previewImageBlob = previewImageBlob;
			previewImageModel.save();
		}

		// Built from the saved model, so a newly inserted video comes back with its assigned id.
		return VideoDataDAO.daoFromModel(videoDataModel);
	}

	/**
	 * Writes through the shared videoFrameModel rather than a new instance per frame.
	 */
	public void insertVideoFrame(long videoId, int frameSequence, byte[] frameData) {

		videoFrameModel.videoId = videoId;
		videoFrameModel.frameSequence = frameSequence;
		videoFrameModel.frameData = frameData;

		videoFrameModel.saveForInsert();
	}

	/** Gets the number of videos stored in the database
	 */
	public int getVideoCount() {

		// Only Id is selected because just the row count is used.
		List<VideoDataModel> videoModelList = new Select("Id").from(VideoDataModel.class)
				.orderBy("dateTimeCreated DESC").execute();
		return videoModelList.size();
	}

	/** Returns a list of all videos stored in the database
	 */
	public List<VideoDataDAO> getAllVideos() {

		// Newest videos come first.
		List<VideoDataModel> videoModelList = new Select().from(VideoDataModel.class)
				.orderBy("dateTimeCreated DESC").execute();

		ArrayList<VideoDataDAO> daoList = new ArrayList<>();

		for (VideoDataModel model : videoModelList) {

			VideoDataDAO dao = VideoDataDAO.daoFromModel(model);
			daoList.add(dao);
		}

		if (videoModelList != null) {
		
			videoModelList.clear();
		}

		return daoList;
	}

	/** Retrieve the associated video preview frame
	 */
	public byte[] getVideoPreviewFrame(long videoId) {

		VideoPreviewImageModel previewImageModel = new Select().from(VideoPreviewImageModel.class)
				.where("VideoId = ?", videoId).executeSingle();

		return previewImageModel == null ? null : previewImageModel.previewImageBlob;
	}

	/** Retrieves a single video frame from the model
	 * @param videoId The video id
	 * @param frameSequence The frame sequence
	 *
	 * @returns The frame model
	 */
	public VideoFrameModel getVideoFrame(long videoId, long frameSequence) {

		// Matches any frame at or after frameSequence, so a deleted sequence number can still
		// yield a frame. Only FrameData is loaded. Returns null when nothing matches.
		return new Select("FrameData").from(VideoFrameModel.class)
				.where("videoId = ? and frameSequence >= ?", videoId, frameSequence)
				.executeSingle();
	}

	public int getVideoFrameCount(long videoId) {

		List<VideoFrameModel> videoFrames = new Select("Id").from(VideoFrameModel.class)
				.where("videoId = ?", videoId).orderBy("frameSequence ASC").execute();
		return videoFrames.size();
	}

	public List<VideoFrameModel> getVideoFrameSequences(long videoId) {

		// Only VideoId and FrameSequence are loaded, so frameData stays null in the returned
		// models.
		return new Select("VideoId, FrameSequence").from(VideoFrameModel.class)
				.where("videoId = ?", videoId).orderBy("frameSequence ASC").execute();
	}

	/** Returns all video frames for a given video id
	 * @param videoId The id of the video
	 */
	public List<VideoFrameModel> getVideoFrames(long videoId) {

		List<VideoFrameModel> frames = new Select().from(VideoFrameModel.class).
				where("videoId = ?", videoId).orderBy("frameSequence ASC").execute();

		// Callers always get a list, empty when the video has no frames.
		if (frames == null) {
			frames = new ArrayList<>();
		}
		
		return frames;
	}

	/**
	 * Returns the default selected video (if any)
	 *
	 */
	public VideoDataDAO getDefaultVideo() {

		// If several rows are flagged, the newest one wins.
		VideoDataModel videoDataModel = new Select().from(VideoDataModel.class)
				.where("IsDefaultVideo = ?", 1)
				.orderBy("dateTimeCreated DESC")
				.executeSingle();

		return videoDataModel != null ?	VideoDataDAO.daoFromModel(videoDataModel) : null;
	}

	public void deleteAllVideos(){

		new Delete().from(VideoDataModel.class).execute();
		new Delete().from(VideoPreviewImageModel.class).execute();
		new Delete().from(VideoFrameModel.class).execute();
	}

	/**
	 * Set the default video for the home screen wallpaper
	 *
	 * @param videoId The id of the video to set as the wallpaper.
	 */
	public void setWallpaperVideo(long videoId) {

		// Unset all other default videos (never more than one)

		new Update(VideoDataModel.class).set("IsDefaultVideo = 0").
				where("Id != ?", videoId).execute();

		// Set the flag for the specified video

		new Update(VideoDataModel.class).set("IsDefaultVideo = 1").
				where("Id = ?", videoId).execute();
	}

	/**
	 * Removes the row outright rather than setting IsDeleted.
	 */
	public void deleteVideoFrame(long videoId, long frameSequence) {

		new Delete().from(VideoFrameModel.class)
				.where("VideoId=? and FrameSequence=?", videoId, frameSequence)
				.execute();
	}
}
