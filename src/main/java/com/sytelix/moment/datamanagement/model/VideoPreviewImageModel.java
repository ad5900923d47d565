package com.sytelix.moment.datamanagement.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Represents the image of a frame that represents the video visually (e.g. in the video list)
 *
 */
@Table(name = "video_preview_image_model")
public class VideoPreviewImageModel extends Model {

	// Vars
	
	@Column(name = "VideoId")
	public Long videoId = null;
	
	/**
	 * Bytes returned by DataManager.getVideoPreviewFrame for the matching VideoId.
	 */
	@Column(name = "PreviewImageBlob")
	public byte[] previewImageBlob;
}
