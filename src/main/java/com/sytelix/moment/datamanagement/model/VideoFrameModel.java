package com.sytelix.moment.datamanagement.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Model for individual video frames
 */
@Table(name = "video_frame_model")
public class VideoFrameModel extends Model {

	// Vars
	
	@Column(name = "VideoId")
	public Long videoId;
	/**
	 * Raw frame bytes. Queries that select other columns leave this null.
	 */
	@Column(name = "FrameData")
	public byte[] frameData;

	/** Frame sequence in video */
	@Column(name = "FrameSequence")
	public long frameSequence;

	/** Flag marking the frame as deleted
	 */
	@Column(name = "IsDeleted")
	public boolean isDeleted = false;
}
