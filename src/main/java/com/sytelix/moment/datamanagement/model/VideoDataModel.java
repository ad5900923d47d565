package com.sytelix.moment.datamanagement.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sytelix.moment.constants.MomentConstants;

/** Models properties for storing data for a video
 */
@Table(name = "video_data_model")
public class VideoDataModel extends Model {
	
	/** The URI to the video */

	@Column(name = "VideoUri")
	public String videoUri;

	/** The duration of the video */

	@Column(name = "Duration")
	public int duration;

	/** A flag which indicates if the video is selected as the default video on the home screen */

	@Column(name = "IsDefaultVideo")
	public boolean isDefaultVideo;

	/** A flag indicates if the video is portrait (true) or landscape (false) */

	@Column(name = "IsPortrait")
	public boolean isPortrait = false;
	
	/** Denotes the filter (none, black and white etc) to apply */
	@Column(name = "FilterType")
	public int filterType = MomentConstants.FILTER_NONE;
	
	/**
	 * Kept apart from filterType so the wallpaper and the editing view can use different filters.
	 * Both start at FILTER_NONE.
	 */
	@Column(name = "WallPaperFilterType")
	public int wallpaperFilterType = MomentConstants.FILTER_NONE;
	/** Time/Date stamp of when the video was created to allow us to sort and display */
	@Column(name = "DateTimeCreated")
	public long dateTimeCreated;

	/** Non argument constructor for active android */
	public VideoDataModel() {
		super();
	}
}
