package com.sytelix.moment.datamanagement.dao;

import com.sytelix.moment.datamanagement.model.VideoDataModel;

import java.io.Serializable;

/** Data access object for the video data model
 *
 */
public class VideoDataDAO implements Serializable {
	
	//	Constants
		
	private static final long serialVersionUID = 1L;
	
	// Constructor
	
	public VideoDataDAO() {
		
	}
	
	// Members
	
	public long videoId;
	public String  videoUri;
	public int duration;
	public boolean isDefaultVideo;
	public boolean isPortrait;
	/**
	 * One of the MomentConstants FILTER_ values.
	 */
	public int filterType;
	public int wallpaperFilterType;
	/**
	 * DataManager sorts by this value, newest first.
	 */
	public long dateTimeCreated;
	
	// VideoDataDAO from VideoDataModel
	
	public static VideoDataDAO daoFromModel(VideoDataModel model) {
		
		VideoDataDAO dao = new VideoDataDAO();	
		
		// videoId is the database row id of the model.
		dao.videoId = model.getId();
		dao.videoUri = model.videoUri;
		dao.duration = model.duration;
		dao.isDefaultVideo = model.isDefaultVideo;
		dao.isPortrait = model.isPortrait;
		dao.filterType = model.filterType;
		dao.wallpaperFilterType = model.wallpaperFilterType;
		dao.dateTimeCreated = model.dateTimeCreated;
		
		return dao;
	}

	/** Maps the DAO properties onto the db model
	 * @param model The db model to write to
	 */
	public void daoToModel(VideoDataModel model) {
		
		// videoId is not written, so this never moves the model to another row; saveVideoData
		// chooses the row beforehand.
		model.videoUri = videoUri;
		model.duration = duration;
		model.isDefaultVideo = isDefaultVideo;
		model.isPortrait = isPortrait;
		model.filterType = filterType;
		model.wallpaperFilterType = wallpaperFilterType;
		model.dateTimeCreated = dateTimeCreated;
	}
}
