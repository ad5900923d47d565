package com.sytelix.moment.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytelix.moment.MomentWallpaperService;
import com.sytelix.moment.constants.MomentConstants;
import com.sytelix.moment.datamanagement.DataManager;
import com.sytelix.moment.datamanagement.dao.VideoDataDAO;
import com.sytelix.moment.datamanagement.model.VideoFrameModel;
import com.sytelix.moment.lib.R;
import com.sytelix.moment.utility.DiskLruImageCache;
import com.sytelix.moment.utility.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * Provides a preview of the frames that will used as wallpaper.
 * Also acts as a container for the async task that processes the
 * frames into bitmaps that are used as wallpaper.
 */
public class VideoFramesActivity extends Activity {
	
	private static final String TAG = "MOMENT";
	
	private DataManager mDataManager = DataManager.sharedManager();
	private VideoDataDAO mVideoDataDAO;
	private DiskLruImageCache mDiskLruCache;
	private final Object mDiskCacheLock = new Object();
    private boolean mDiskCacheStarting = true;
	
    private Bitmap mBitmap;
	private Bitmap mBitmapCutForOrientation;
	private VideoFrameModel mVideoFrameModelForFrame;
	
	private ImageView mImageViewPreview;
	
	private List<VideoFrameModel> mFrameDaoList;
	private ProgressDialog mProgressDialog;
	
	private MenuItem mMenuItemFilterFrames;
	private MenuItem mMenuItemProcessFrames;
	private MenuItem mMenuItemSetWallpaper;
	private MenuItem mMenuItemDeleteVideo;
	
	private int mCurrentFrameForPreviewPictureTouches = 0;
	private int mCurrentFrame = 0;
	private float mLastXposition = -1;
	private View mVideoControls;
	private static final int FRAMES_RATIO = 2;
	private List<Long> mFrameSequences = new ArrayList<Long>();
	private boolean isOkToWallpaper = false;
	private TextView mVideoMetaData;
	private boolean mIsProcessingVideo = false;
	private int mNextMenuState = 0;
	private boolean m_isFromTemplate = false;
		
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_frames);
        setTitle(getString(R.string.process_video));
        new InitDiskCacheTask().execute();
    	
        //1) Load the active video that was passed in.
        Serializable videoData = null;
        // No extras means no video was passed in. That marks the template path, which uses the
        // first stored video and starts processing at once.
        if (getIntent() != null && getIntent().getExtras() != null) {
        	m_isFromTemplate = false;
        	videoData = getIntent().getExtras().getSerializable("video.data");
        }
        else {
        	m_isFromTemplate = true;
        }
		if (videoData != null) {
			mVideoDataDAO = (VideoDataDAO) videoData;
			Log.i(TAG, mVideoDataDAO.videoUri);
		}
		else { 
			mVideoDataDAO = mDataManager.getAllVideos().get(0); //Use the default video
		}
		//2) Create the preview and controls
        mImageViewPreview = (ImageView) findViewById(R.id.video_frames_video_preview);
		int frameCount = mDataManager.getVideoFrameCount(mVideoDataDAO.videoId);
		// If frames are already stored for this video, the wallpaper can be set without
		// processing.
		isOkToWallpaper = frameCount != 0;
		
		mVideoMetaData = (TextView) findViewById(R.id.video_frames_video_meta_data);
		mVideoMetaData.setVisibility(View.INVISIBLE);
		
		mVideoControls = findViewById(R.id.video_frames_lower_controls);
		mVideoControls.setVisibility(View.INVISIBLE);		
		//Configue according to orientation			
		configureImageViewTouchListeners();
		configureImageControls();
		configureForConfiguration(this.getResources().getConfiguration()); //Displays image correctly according to screen orientation
		
        //3) Show ads on the free version
        if (getIntent() != null && getIntent().getExtras() != null) {
        	boolean isFreeVersion = getIntent().getExtras().getBoolean("isfree.version", false);        	
        	if (isFreeVersion) {
        		View adView = findViewById(R.id.adView);
        		adView.setVisibility(View.VISIBLE);
        	}
        }
        // The template path goes straight to state 1, and its menu, once created, shows the
        // set-wallpaper item.
        mNextMenuState = 0;
        if (m_isFromTemplate) {
        	mNextMenuState = 1;
        	processFrames();
        }
    }
    
	/**
	 * Ensure cleanup of bitmap references...
	 */
	@Override
	protected void onDestroy() {
		// On the template path, bitmaps are not recycled on destroy or on back.
		if (!m_isFromTemplate) {
			cleanUp();
		}
		super.onDestroy();
	}
	
	/**
	 * Must override onBackPressed() to release any references to Bitmaps
	 */
	@Override
	public void onBackPressed() {
		if (!m_isFromTemplate) {
			cleanUp();
		}
		super.onBackPressed();
	}
	
	/**
	 * Clean up references, clear caches, perform GC
	 */
	private void cleanUp() {
		
		// Both bitmaps are recycled, and the preview may still show one of them, so nothing should
		// draw after this call.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		if (mBitmapCutForOrientation != null) {
			mBitmapCutForOrientation.recycle();			
		}
		
		mVideoFrameModelForFrame = null;
		
		if (mFrameDaoList != null) {
			for (VideoFrameModel frameDao : mFrameDaoList) {
				System.gc();
			}
			mFrameDaoList.clear();
		}	
		System.gc();
		
	}
	
	/*
	 * Presents the first preview image. 
	 */
	private void showInitialPreviewImage() {
		configureForConfiguration(this.getResources().getConfiguration()); //Displays image correctly according to screen orientation
	}

	/**
	 * Configures the displayed image for the given orientation.
	 * @param configuration 
	 */
	private void configureForConfiguration(Configuration configuration) {
		
		View orientationMarkerPortrait = findViewById(R.id.orientation_marker_portrait);
		View orientationMarkerLandscape = findViewById(R.id.orientation_marker_landscape);
		orientationMarkerLandscape.setVisibility(View.INVISIBLE);
		orientationMarkerPortrait.setVisibility(View.INVISIBLE);
		
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		// Until frames are processed, the preview comes from the stored preview blob. It is
		// decoded afresh on each call, so a filter change is applied to unfiltered pixels. Once
		// frames exist, mBitmap is the current frame set by updatePictureFrame.
		if (mFrameSequences.size() == 0) {
			byte[] previewImageBlob = mDataManager.getVideoPreviewFrame(mVideoDataDAO.videoId);
			mBitmap = BitmapFactory.decodeByteArray(previewImageBlob, 0, previewImageBlob.length, options);
			previewImageBlob = null;
			System.gc();
			addBitmapToCache(mVideoDataDAO.videoId + "_" + "preview", mBitmap);
			if (mVideoDataDAO.isPortrait) {
				Matrix matrix = new Matrix();
				// A 90-degree turn about the centre swaps width and height; for example, 1280 x
				// 720 becomes 720 x 1280. The crop maths below work on the rotated size.
				matrix.postRotate(90, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
				mBitmap = Bitmap.createBitmap(mBitmap , 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			}
		}
						
		// Each call replaces the crop, and the previous one is recycled first so only one cut copy
		// is held.
		if (mBitmapCutForOrientation != null) {
			mBitmapCutForOrientation.recycle();
			mBitmapCutForOrientation = null;
			System.gc();
		}
		
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			if (mVideoDataDAO.isPortrait) { 
				if (mBitmap != null) {
					// Cuts a band from the middle of the rotated frame to match the screen's
					// aspect. For example, a 720 x 1280 bitmap on a 1280 x 720 screen gives a
					// ratio of 0.5625 and a boxHeight of 405. yPos is 640 - 202.5 = 437.5, so the
					// cut starts at y 437.
					float boxRatio = (float)screenHeight / (float) screenWidth;
					float boxHeightf = (mBitmap.getWidth()) * boxRatio;
					int boxHeight = (int) boxHeightf;
					float yPos = mBitmap.getHeight() * 0.5f - boxHeight * 0.5f;
					int boxWidth = mBitmap.getWidth();
					mBitmapCutForOrientation = Bitmap.createBitmap(mBitmap, 0, (int)yPos, boxWidth, boxHeight);
					mImageViewPreview.setImageBitmap(mBitmapCutForOrientation);
					mImageViewPreview.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			else {
				mImageViewPreview.setImageBitmap(mBitmap);
				mImageViewPreview.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
		else {
						
			if (mVideoDataDAO.isPortrait) {
				//We'll letterbox this rather than stretch it to full-width.
				mImageViewPreview.setImageBitmap(mBitmap);
				mImageViewPreview.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else {
				//The preview is probably taller than the width of the screen in portrait so we'll cut a chunk from the middle for the preview...
				//Two adjustments - width and x-position
				if (mBitmap != null) {
					// For example, a 1280 x 720 bitmap on a 720 x 1280 screen gives a ratio of
					// 0.5625. boxWidth is 1280 × 0.5625 × 0.5 = 360 and xPos is 640 - 180 = 460,
					// giving a 360 x 720 strip from the centre. The extra 0.5 halves the width
					// beyond the screen's own ratio.
					float boxRatio = (float)screenWidth / (float) screenHeight;
					int boxHeight = mBitmap.getHeight();
					int boxWidth = (int) ((mBitmap.getWidth()) * boxRatio * 0.5f);
					float xPos = mBitmap.getWidth() * 0.5f - boxWidth * 0.5f;
					mBitmapCutForOrientation = Bitmap.createBitmap(mBitmap, (int)xPos, 0, boxWidth, boxHeight);
					mImageViewPreview.setImageBitmap(mBitmapCutForOrientation);
					mImageViewPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
		}
		
		// The filter is applied here only in the preview case, since processed frames are filtered
		// when they are decoded.
		if (mFrameSequences.size() == 0) {//On first-run we need to filter the preview bitmap
			applyImageFilter(mBitmap);
			if (mBitmapCutForOrientation != null) {
				applyImageFilter(mBitmapCutForOrientation);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// While either background task runs, mIsProcessingVideo is set and the wallpaper task
		// reuses and recycles mBitmap, so the preview is not laid out again during that time.
		if (!mIsProcessingVideo) {
			configureForConfiguration(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}
		  
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_video_frames, menu);
		// Positions 0 to 3 follow the item order in R.menu.activity_video_frames. Reordering the
		// menu resource changes which item each field holds.
		mMenuItemFilterFrames= menu.getItem(0);
		mMenuItemProcessFrames = menu.getItem(1);
		mMenuItemSetWallpaper = menu.getItem(2);
		mMenuItemDeleteVideo = menu.getItem(3);
		showMenuItems(mNextMenuState);
	    return true;
	}
	
	/**
	 * State 0 is before frames are processed and 1 after. This is called both from
	 * onCreateOptionsMenu and after processing, since the menu may not exist yet. The null check
	 * covers that case, and mNextMenuState carries the state across. The filter item is not hidden
	 * by the first step, so any state other than 0 or 1 leaves it as it was.
	 */
	private void showMenuItems(int nState) {
		
		//Hide the items first, then show the ones for the given state
		if (mMenuItemProcessFrames != null) {
			mMenuItemProcessFrames.setVisible(false);
			mMenuItemSetWallpaper.setVisible(false);
			mMenuItemDeleteVideo.setVisible(false);
			switch (nState) {
			case 0:
				mMenuItemFilterFrames.setVisible(true);
				mMenuItemProcessFrames.setVisible(true);
				mMenuItemDeleteVideo.setVisible(true);
				break;
			case 1: //We've got some frames so display the correct menu items
				mMenuItemFilterFrames.setVisible(false);
				mMenuItemProcessFrames.setVisible(false);
				mMenuItemSetWallpaper.setVisible(true);
				mMenuItemDeleteVideo.setVisible(true);
				break;
			}
			if (m_isFromTemplate) {
				mMenuItemFilterFrames.setVisible(false);
				mMenuItemDeleteVideo.setVisible(false);				
			}
		}
	}
	
	private void configureImageControls() {
		ImageButton btnBackFrame = (ImageButton) findViewById(R.id.video_frames_show_previous);
		btnBackFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatePictureFrame(false);
			}
		});
		
		ImageButton btnNextFrane = (ImageButton) findViewById(R.id.video_frames_show_next);
		btnNextFrane.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatePictureFrame(true);
			}
		});
		
		ImageButton btnDeleteFrame = (ImageButton) findViewById(R.id.video_frames_delete_frame);
		if (m_isFromTemplate) {
			btnDeleteFrame.setVisibility(View.GONE);
		}
		btnDeleteFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mFrameSequences == null || mFrameSequences.size() == 0) {
					Toast.makeText(VideoFramesActivity.this, getString(R.string.toast_process_frames_first), Toast.LENGTH_LONG).show();
				}
				else if (mFrameSequences.size() == 1) {
					Toast.makeText(VideoFramesActivity.this, getString(R.string.toast_cannot_delete_remaining_frame), Toast.LENGTH_LONG).show();
				}
				else { //Process the delete
					long frameSequence = mFrameSequences.get(mCurrentFrameForPreviewPictureTouches);
					mDataManager.deleteVideoFrame(mVideoDataDAO.videoId, frameSequence);
					mFrameDaoList = mDataManager.getVideoFrameSequences(mVideoDataDAO.videoId);
					mFrameSequences.clear();
					for (VideoFrameModel videoFrameDAO : mFrameDaoList) {
						mFrameSequences.add(videoFrameDAO.frameSequence);
					}
					//Decrement the counter and call the update...
					mCurrentFrameForPreviewPictureTouches--;
					updatePictureFrame(true);
				}
			}
		});
	}

	/**
	 * Set up the on touch lister for the preview image so dragging left/right
	 * shows next and previous images.
	 */
	private void configureImageViewTouchListeners() {
		final ImageView iv = (ImageView) findViewById(R.id.video_frames_video_preview);
		iv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mFrameSequences != null && mFrameSequences.size() != 0) {
					// The first MOVE after a DOWN only records the x position. After that, each
					// MOVE event steps one frame: moving left shows the next frame and moving
					// right the previous one. Returning true keeps the view receiving the rest of
					// the gesture.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mLastXposition = -1;
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (mLastXposition < 0) {
							mLastXposition = event.getRawX();
							return false;
						}
						if (mLastXposition > event.getRawX()) {
							updatePictureFrame(true);
						}
						else {
							updatePictureFrame(false);
						}
						mLastXposition = event.getRawX();
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						mLastXposition = -1;
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Increment/Decrement the preview frame displayed in the preview window.
	 * @param nextframe
	 */
	private void updatePictureFrame(boolean nextframe) {
		if (mFrameSequences != null && mFrameSequences.size() != 0) {			
			boolean isBitmapProcessingRequired = true;
			//Update the frame position according to the user's action
			if (nextframe) {
				mCurrentFrameForPreviewPictureTouches++; //Increment the frame
			}
			else {
				mCurrentFrameForPreviewPictureTouches--; //Decrementr the frame.
			}
			// A step past either end is undone and the reload is skipped, so the current bitmap
			// stays on screen. The counter text is still refreshed.
			if (mCurrentFrameForPreviewPictureTouches >= mFrameSequences.size()) {
				mCurrentFrameForPreviewPictureTouches--;
				isBitmapProcessingRequired = false;
			}
			else if (mCurrentFrameForPreviewPictureTouches < 0) {
				mCurrentFrameForPreviewPictureTouches = 0;
				isBitmapProcessingRequired = false;
			}
			//TODO: We should clear the cache for any Bmitaps that haven't been accessed recently.
			//Show the current frame live on the screen
			String frameNumberStr = String.format("%03d", (mCurrentFrameForPreviewPictureTouches + 1));
			String totalFramesStr  = String.format("%03d", mFrameSequences.size());
			mVideoMetaData.setText(frameNumberStr + "/" + totalFramesStr);
			mVideoMetaData.setVisibility(View.VISIBLE);
			if (isBitmapProcessingRequired) { //Clip to limits...
				long frameSequence = mFrameSequences.get(mCurrentFrameForPreviewPictureTouches);
				//Extract the frame data as decoded bitmap image
				mBitmap = getBitmapFromDiskCache(Utility.formatCacheKey(mVideoDataDAO, frameSequence));			
				if (mBitmap == null) {
					mVideoFrameModelForFrame = mDataManager.getVideoFrame(mVideoDataDAO.videoId, frameSequence);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inInputShareable = true;
					// frameData is cleared after decoding so the model no longer holds the byte
					// array.
					mBitmap = BitmapFactory.decodeByteArray(mVideoFrameModelForFrame.frameData, 0, mVideoFrameModelForFrame.frameData.length, options);
					mVideoFrameModelForFrame.frameData = null;
					mVideoFrameModelForFrame = null;
					System.gc();
					applyImageFilter(mBitmap);
					addBitmapToCache(Utility.formatCacheKey(mVideoDataDAO, frameSequence), mBitmap);
				}
				if (mVideoDataDAO.isPortrait) { //Rotate the bitmop by 90 degrees...
					// Rotation starts from the cached copy, which already carries the filter. On a
					// cache miss the method returns without updating the view.
					mBitmap = getBitmapFromDiskCache(Utility.formatCacheKey(mVideoDataDAO, frameSequence));
					if (mBitmap == null) { return; }
					Matrix matrix = new Matrix();
					matrix.postRotate(90, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
					mBitmap = Bitmap.createBitmap(mBitmap , 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
				}
				configureForConfiguration(this.getResources().getConfiguration()); //Displays image correctly according to screen orientation
			}
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    int id = item.getItemId();
		if (id == R.id.menu_process_frames) {
			// The record is saved before processing starts, and saveVideoToDataStore also sets
			// result 1.
			saveVideoToDataStore(null); //Save current state (_id)
			mNextMenuState = 1;
			processFrames();
		}
		else if (id == R.id.menu_set_wallpaper) {
			if (!isOkToWallpaper) {
				Toast.makeText(this, getString(R.string.toast_process_frames_first), Toast.LENGTH_LONG).show();
			}
			else {
				if (!m_isFromTemplate) {
					mDataManager.setWallpaperVideo(mVideoDataDAO.videoId);
					mVideoDataDAO.isDefaultVideo = true;
					mVideoDataDAO.wallpaperFilterType = mVideoDataDAO.filterType;
					saveVideoToDataStore(null); //Save current state (filtertype)
				}
				startWallpaperIntent();
			}
		}
		else if (id == R.id.menu_video_delete) {		
			// Deletion is refused for the video currently set as wallpaper and for the only stored
			// video.
			if (mVideoDataDAO.isDefaultVideo) {
				Toast.makeText(this, getString(R.string.toast_assign_another_video), Toast.LENGTH_LONG).show();
			}
			else if (mDataManager.getVideoCount() == 1) {
				Toast.makeText(this, getString(R.string.toast_one_video_required), Toast.LENGTH_LONG).show();
			}
			else {
				confirmDeleteForVideo();
			}
		}
		else if (id == R.id.menu_video_filter_none) {
			// Only the in-memory record changes here. The filter type is persisted on the next
			// saveVideoToDataStore.
			if (mVideoDataDAO.filterType != MomentConstants.FILTER_NONE) {
				mVideoDataDAO.filterType = MomentConstants.FILTER_NONE;
				showInitialPreviewImage();
			}
		}
		else if (id == R.id.menu_video_filter_grey_scale) {
			if (mVideoDataDAO.filterType != MomentConstants.FILTER_GREY_SCALE) {
				mVideoDataDAO.filterType = MomentConstants.FILTER_GREY_SCALE;			
				showInitialPreviewImage();
			}
		}
		else if (id == R.id.menu_video_filter_sepia) {
			if (mVideoDataDAO.filterType != MomentConstants.FILTER_SEPIA) {
				mVideoDataDAO.filterType = MomentConstants.FILTER_SEPIA;
				showInitialPreviewImage();
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void confirmVideoDeleteOnYesHandler() {
		DataManager.sharedManager().deleteVideo(mVideoDataDAO);
		setResult(1);
		cleanUp();
		this.finish();
	}
	
	private void confirmDeleteForVideo() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.confirm);
		alertDialog.setMessage(getString(R.string.confirm_delete_video));
		// On positive option
		alertDialog.setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				confirmVideoDeleteOnYesHandler();
				return;
			}
		});
		// On negative option
		alertDialog.setNegativeButton(getString(R.string.text_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				return;
			}
		});
		alertDialog.show();
	}
	
	/*
	 * Kick off an async task that loads and caches every nth frame for the
	 * video and applies the image filter mode chosen by the user. The every
	 * nth frame ratio is defined above by FRAMES_RATIO.
	 * Bitmaps are cached on disk in a DiskLruImageCache.
	 */
	private void processFrames() {
        mCurrentFrame = 0;
		AsyncTask<Void, Integer, Integer> loadFramesTask = new AsyncTask<Void, Integer, Integer>() {
		
		@Override
		protected void onPreExecute() {
			mIsProcessingVideo = true;
			int videoFrameCount = mDataManager.getVideoFrameCount(mVideoDataDAO.videoId);
			boolean isFramesCached = videoFrameCount > 0;
			mProgressDialog = new ProgressDialog(VideoFramesActivity.this);
			mProgressDialog.setMessage(VideoFramesActivity.this.getString(R.string.message_loading_frames));
			mProgressDialog.setCancelable(false);
			if (isFramesCached) {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			else {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setIndeterminate(true);			
			}
			mProgressDialog.setProgress(0);
			mProgressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			isOkToWallpaper = true; //Since we've got some frames we assume it's ok to wallpaper
			mIsProcessingVideo = false;
			VideoFramesActivity.this.setTitle(getString(R.string.set_wallpaper));
			showMenuItems(mNextMenuState);
			mVideoControls.setVisibility(View.VISIBLE);
			
			//Now we'll set the preview frame to a frame in the middle of the range for good measure.
			float centreFrame = mFrameSequences.size() * 0.5f;
			mCurrentFrameForPreviewPictureTouches = (int) centreFrame - 1;
			updatePictureFrame(true);
			
			//Persist the middle frame as the video's preview image
			byte[] previewFrame = mDataManager.getVideoFrame(mVideoDataDAO.videoId, mFrameSequences.get(mCurrentFrameForPreviewPictureTouches)).frameData;
			saveVideoToDataStore(previewFrame);

			String frameNumberStr = String.format("%03d", mCurrentFrameForPreviewPictureTouches + 1);
			String totalFramesStr  = String.format("%03d", mFrameSequences.size());
			mVideoMetaData.setText(frameNumberStr + "/" + totalFramesStr);
			mVideoMetaData.setVisibility(View.VISIBLE);
		}

		
		@Override
		protected Integer doInBackground(Void... params) {
			
			mCurrentFrame = 0;
			List<VideoFrameModel> frameDaoList = mDataManager.getVideoFrameSequences(mVideoDataDAO.videoId);
			boolean isFramesCached = frameDaoList.size() > 0;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			for (VideoFrameModel videoFrameDAO : frameDaoList) {
				mFrameSequences.add(videoFrameDAO.frameSequence);
				mCurrentFrame++;
			}
			frameDaoList.clear();
			
			// Frames are already stored for this video. The sequence list filled above is all the
			// preview needs, so nothing is decoded.
			if (isFramesCached) { //The video has already been cached so we can exit here.
				isOkToWallpaper = true; //Set the flag so the menu says 'Set wallpaper'
				return null;
			}
			
			Utility.openVideoFile(mVideoDataDAO.videoUri);		
			//Fetch the preview bitmap to get the frame size.
			Bitmap mBitmapLocal = getBitmapFromDiskCache(mVideoDataDAO.videoId + "_" + "preview");
			if (mBitmapLocal == null) {
				byte[] previewImageBlob = mDataManager.getVideoPreviewFrame(mVideoDataDAO.videoId);
				mBitmapLocal = BitmapFactory.decodeByteArray(previewImageBlob, 0, previewImageBlob.length, options);
				addBitmapToCache(mVideoDataDAO.videoId + "_" + "preview", mBitmapLocal);
				previewImageBlob = null;
				System.gc();
			}
			
			//TODO: Fetch the video size here - also we should check if the video is above a certain size and if so resize!
			//For now we'll treat 1280 x 720 as the highest allowable video size
			int picWidth = mBitmapLocal.getWidth();
			int picHeight = mBitmapLocal.getHeight();
			Log.i(TAG, picWidth + ":" + picHeight);
					
			// Both limits must be exceeded to stop. 1920 x 1080 is rejected, while 1280 x 1080 or
			// 1920 x 720 go on.
			if (picWidth > MomentConstants.RESOLUTION_MAX_WIDTH && picHeight > MomentConstants.RESOLUTION_MAX_HEIGHT) {
				//Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(VideoFramesActivity.this, getString(R.string.resolution_error_message), Toast.LENGTH_LONG).show();
					}
				});
				return null;
			}
			
			mCurrentFrame = 0;
			frame_loop:
			do {
				Log.d(TAG, "mCurrentFrame : " + mCurrentFrame);
				mBitmapLocal = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
				boolean drawnOK = Utility.drawFrameBitmap(mBitmapLocal, picWidth, picHeight);
				if (!drawnOK) {
					break frame_loop;
				}
				// With FRAMES_RATIO at 2, frames 0, 2, 4 and so on are kept. The cache key and the
				// stored sequence are the decoded frame number, not the position in
				// mFrameSequences.
				if (mCurrentFrame % FRAMES_RATIO == 0) {//Get only every FRAMES_RATIO-th frame
					//Convert the cleaned frame back to bytes
					byte[] videoFrameByteArray = Utility.bitmapToByteArray(mBitmapLocal);
					mFrameSequences.add((long) mCurrentFrame);
					applyImageFilter(mBitmapLocal);
					addBitmapToCache(Utility.formatCacheKey(mVideoDataDAO, mCurrentFrame), mBitmapLocal);
					//Store the frame sequence number and blob to disk for use later...
					mDataManager.insertVideoFrame(mVideoDataDAO.videoId, mCurrentFrame, videoFrameByteArray);
					videoFrameByteArray = null;
					mBitmapLocal.recycle();
					mBitmapLocal = null;			
				}
				mCurrentFrame ++;
			} while (mCurrentFrame <= MomentConstants.MAXIMUM_FRAMES_TO_PROCESS);
			if (mBitmapLocal != null) {
				mBitmapLocal.recycle();
			}
			return null;
		}
	};
	
	loadFramesTask.execute();
	
	}
	
	/*
	 * We can now start the wallpaper service. If this is a new video selected by the user
	 * then it will first be set as the default wallpaper video.
	 */
	private void startWallpaperIntent() {
		
		// On the template path, the chosen filter is copied into wallpaperFilterType and this
		// video becomes the wallpaper video before the frames are cached.
		if (m_isFromTemplate) {
			mVideoDataDAO.wallpaperFilterType = mVideoDataDAO.filterType;
			saveVideoToDataStore(null);
			DataManager.sharedManager().setWallpaperVideo(mVideoDataDAO.videoId);
			setResult(1);
		}
		
        AsyncTask<Void, Integer, Integer> loadAndCacheWallpaperFrames = new AsyncTask<Void, Integer, Integer>() {
        	
        	@Override
        	protected void onPreExecute() {
        		super.onPreExecute();
        		mIsProcessingVideo = true;
        		mProgressDialog = new ProgressDialog(VideoFramesActivity.this);
        		mProgressDialog.setMessage(getString(R.string.saving_wallpaper_frames));
        		mProgressDialog.setCancelable(false);
    			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			mProgressDialog.setIndeterminate(true);
            	mProgressDialog.show();
        	}
        	
        	@Override
        	protected void onPostExecute(Integer result) {
        		super.onPostExecute(result);
        		mIsProcessingVideo = false;
        		mProgressDialog.dismiss();
        		// Outside the template path the caller receives result 2 and the activity closes.
        		// Saves and deletes elsewhere set result 1.
        		if (!m_isFromTemplate) {
        			setResult(2);
        			cleanUp();
        			finish();
        		}
        		else {
        	        // setAction replaces the action given to the constructor, so this intent opens
        	        // the live wallpaper chooser. The component extra is still attached.
        	        Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER"); 
        			intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(VideoFramesActivity.this, MomentWallpaperService.class)); 
        			intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        			startActivity(intent);
        		}
        	}
        	
        	@Override
        	protected Integer doInBackground(Void... params) {
        		
        		mCurrentFrame = 0;
    			List<VideoFrameModel> frameModelList = mDataManager.getVideoFrameSequences(mVideoDataDAO.videoId);
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inPurgeable = true;
    			options.inInputShareable = true;
    			for (VideoFrameModel videoFrameDAO : frameModelList) {
    				
    				String bitmapcacheKey = Utility.formatCacheKey(mVideoDataDAO, videoFrameDAO.frameSequence);
    				boolean isBitmapInCache = isBitmapInDiskCache(bitmapcacheKey);
    				Log.i(TAG, "IN_CACHE:" + bitmapcacheKey + isBitmapInCache);
    				// Only frames missing from the disk cache are read from the database, filtered
    				// and written. When the task ends, every frame the database returns has a
    				// cache entry, unless the cache could not store it.
    				if (!isBitmapInCache) { //Caches the Bitmaps ahead of time...
        				mVideoFrameModelForFrame = mDataManager.getVideoFrame(mVideoDataDAO.videoId, videoFrameDAO.frameSequence);
        				if (mVideoFrameModelForFrame != null) {
        					mBitmap = BitmapFactory.decodeByteArray(mVideoFrameModelForFrame.frameData, 0, mVideoFrameModelForFrame.frameData.length, options);
        					applyImageFilter(mBitmap);
        					// The put is repeated until the cache reports the key as present, at
        					// most three times, so a frame the cache cannot store is skipped.
        					int attempts = 0;
        					do {
        						addBitmapToCache(bitmapcacheKey, mBitmap);
        					} while (!isBitmapInDiskCache(bitmapcacheKey) && ++attempts < 3);
        					Log.i(TAG, bitmapcacheKey + (attempts < 3 ? " : Added OK" : " : Not cached"));
        					mBitmap.recycle();
        					mBitmap = null;
        					mVideoFrameModelForFrame.frameData = null;
        					mVideoFrameModelForFrame = null;
        					System.gc();
        					mCurrentFrame++;
        				}
    				}
    			}
    			if (mBitmap != null) {
    				mBitmap.recycle();
    				mBitmap = null;
    			}
    			if (mVideoFrameModelForFrame != null) {
    				mVideoFrameModelForFrame.frameData = null;
    				mVideoFrameModelForFrame = null;
    				System.gc();
    			}
				return null;
			}
        	
        	@Override
        	protected void onProgressUpdate(Integer... values) {
        		super.onProgressUpdate(values);
        		mProgressDialog.setProgress(values[0]);
        	}
        };
        
        loadAndCacheWallpaperFrames.execute();
	}
	
    /*
     * Create the disk image cache, firing async to avoid potential blocking on the UI thread
     */
    class InitDiskCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mDiskCacheLock) {
                // The disk cache holds up to 100 MiB, stored as JPEG at quality 100.
                mDiskLruCache = new DiskLruImageCache(getBaseContext(), "BITMAP_IMAGE_CACHE", MomentConstants.DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 100);
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }
    
    /**
     * Stores a bitmap only once the cache exists and holds no entry for the key, so the first
     * bitmap written under a key stays. A later call with the same key, even after a filter
     * change, leaves the entry as it is. Unlike the getters, this does not wait for
     * InitDiskCacheTask, so a put made before the cache is created is skipped.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Add to disk cache
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null && mDiskLruCache.getBitmap(key) == null) {
                mDiskLruCache.put(key, bitmap);
            }
        }
    }
    
    /**
     * Blocks the calling thread, including the UI thread, until InitDiskCacheTask clears
     * mDiskCacheStarting. An interrupt does not end the wait. Returns null on a miss.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {}
            }
            if (mDiskLruCache != null) {
                return mDiskLruCache.getBitmap(key);
            }
            return null;
        }
    }    
    
    /**
     * Uses the same wait as getBitmapFromDiskCache before the cache can be queried.
     */
    public boolean isBitmapInDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {}
            }
            if (mDiskLruCache != null) {
                return mDiskLruCache.containsKey(key);
            }
            return false;
        }
    }    
    
	/*
	 * Apply image filter, updating the bitmap.
	 * @param bitmap
	 */
	private void applyImageFilter(Bitmap bitmap) {
		// Any filterType other than grey scale or sepia leaves the bitmap unchanged.
		switch (mVideoDataDAO.filterType) {
		case MomentConstants.FILTER_NONE:
			break;
		case MomentConstants.FILTER_GREY_SCALE:
			Utility.bitmapToGrayscale(bitmap);
			break;
		case MomentConstants.FILTER_SEPIA:
			Utility.bitmapToSepia(bitmap);
			break;
		}
	}
	
	/*
	 * Saves persistent state information about the video to the local
	 * database through the DataManager.
	 * @param previewImageBlob
	 */
	private void saveVideoToDataStore(byte[] previewImageBlob) {
		// Callers pass null except after processing, where the centre frame's bytes are passed as
		// the preview.
		setResult(1);
		mDataManager.saveVideoData(mVideoDataDAO, previewImageBlob);
	}

}
