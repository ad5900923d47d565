/*
 * Live wallpaper that shows one frame of the app's default video and steps through its stored
 * frames as the user drags sideways. onCreateEngine builds an engine that already holds a video,
 * or a placeholder engine when there is no default video. Each time the engine becomes visible, it
 * reads the default video again and reloads its frame list if the video or its filter changed.
 * Every redraw goes through updatePictureFrame, which moves the frame index, gets the bitmap from
 * a disk cache or from the data manager, rotates portrait video, crops it to the screen's aspect
 * ratio and posts it to the surface. The disk cache is built by a background task, and cache reads
 * wait until that task has finished. In the free build, an ad banner is shown in a toast while the
 * wallpaper is visible.
 */
package com.sytelix.moment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.sytelix.moment.constants.MomentConstants;
import com.sytelix.moment.datamanagement.DataManager;
import com.sytelix.moment.datamanagement.dao.VideoDataDAO;
import com.sytelix.moment.datamanagement.model.VideoFrameModel;
import com.sytelix.moment.lib.R;
import com.sytelix.moment.utility.DiskLruImageCache;
import com.sytelix.moment.utility.ToastExpander;
import com.sytelix.moment.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class MomentWallpaperService extends WallpaperService {
	private static final String LOG_TAG = "MOMENT_WALLPAPER";
	/**
	 * Outer-class field, so all engines of this service share it. It stops showAdvertisingView
	 * from requesting another ad while one is already shown, until the wallpaper is hidden again.
	 */
	private boolean isShowingAdvetisingView = false;
	/**
	 * Static, so it is inflated once and then reused by every engine. showAdvertisingView does
	 * nothing with ads while adView is null.
	 */
	private static LinearLayout adViewContainer = null;
	public static AdView adView;
	private Toast toastForAds;
	/**
	 * Direction of the last drag step, reused on ACTION_UP to keep moving the same way. True means
	 * forward, which is a finger moving left.
	 */
	private boolean previousupdatePictureFrameForward = false;
	
	@Override
	public Engine onCreateEngine() {
		// With a default video, the engine loads its frame list at once. Otherwise it starts in
		// placeholder mode and draws only the app icon.
		VideoDataDAO videoDAO = DataManager.sharedManager().getDefaultVideo();
		if(videoDAO != null) {
			return new MyWallpaperEngine(videoDAO);
		}
		return new MyWallpaperEngine();
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	private class MyWallpaperEngine extends Engine {
		DataManager mDataManager = DataManager.sharedManager();
		VideoDataDAO mVideoDAO;
		VideoFrameModel mVideoFrameModel;
		/**
		 * -1 means no reference x has been recorded since the last down or up event.
		 */
		private float mLastXposition = -1f; 
		/**
		 * Index into mFrameSequences of the frame last drawn or about to be drawn.
		 */
		private int mCurrentFrame = 0;
		private Rect mRectFrame;
		private boolean isNoVideo = false;
	    private boolean isCachingFrames = false;
	    private List<VideoFrameModel> mFrameSequences = new ArrayList<VideoFrameModel>();
	    private DiskLruImageCache mDiskLruCache;
	    /**
	     * Guards mDiskLruCache and mDiskCacheStarting. Readers wait on it until InitDiskCacheTask
	     * clears the flag and calls notifyAll.
	     */
	    private final Object mDiskCacheLock = new Object();
	    private boolean mDiskCacheStarting = true;
	    private Bitmap mImageBitmap;
	    
		public MyWallpaperEngine() {
			isNoVideo = true;
		}
		
		public MyWallpaperEngine(VideoDataDAO videoDAO) {
			mVideoDAO = videoDAO;
			new InitDiskCacheTask().execute();
			mFrameSequences = mDataManager.getVideoFrameSequences(mVideoDAO.videoId);
			// Starts near the middle: with 10 frames, 10 * 0.5 - 1 gives index 4. With no frames
			// it gives -1.
			mCurrentFrame = (int) (mFrameSequences.size() * 0.5f - 1);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if(visible) {
				if(isNoVideo) {
					try {
						// The build flag picks which activity is started. That activity is
						// launched each time the wallpaper becomes visible without a video.
						// NEW_TASK is required because the start comes from a service context, not
						// an activity.
						String className = "com.sytelix.moment.pro.MainActivity";
						if(MomentConstants.IS_FREE_VERSION) {
							className = "com.sytelix.moment.demo.MainActivity";	
						}
						
						Intent mainActivityIntent = new Intent(getBaseContext(),Class.forName(className));
					    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	 
					    startActivity(mainActivityIntent);
					} catch (ClassNotFoundException e) {
						Log.e(LOG_TAG, e.getMessage());
						e.printStackTrace();
					}
				}
				showAdvertisingView();
			} else {
				hideAdvertisingView();
			}
			
		    // Skipped while frames are being reloaded. Locking mFrameSequences keeps
		    // updatePictureFrame, which locks the same list, from running while the list is
		    // swapped.
		    if(visible && !isCachingFrames) {
				synchronized (mFrameSequences) {
					
					 // Get Default Video so if changed in app we refresh
					 VideoDataDAO videoDAO = mDataManager.getDefaultVideo();
					
					 // Reloads only when a default video exists and differs from the current one
					 // by id or by filter type, so a change of filter alone also forces a reload.
					 if(videoDAO != null && (mVideoDAO == null || videoDAO.videoId != mVideoDAO.videoId || 
					    		videoDAO.wallpaperFilterType != mVideoDAO.wallpaperFilterType)) {
					    	// The flag is set again before the new task starts, so cache reads
					    	// block until the new cache is built.
					    	mDiskCacheStarting = true;
					    	new InitDiskCacheTask().execute();
					    	isCachingFrames = true;
					    	mVideoDAO = videoDAO;
					    	mFrameSequences = mDataManager.getVideoFrameSequences(mVideoDAO.videoId);
					    	configureScreenDimensions();
					    	mCurrentFrame = (int) (mFrameSequences.size() * 0.5f - 1);
					    	isCachingFrames = false;
					    	isNoVideo = false;
					    	// updatePictureFrame(true) advances before drawing, so with 10 frames
					    	// the reset index 4 becomes 5 and frame 5 is shown.
					    	updatePictureFrame(true);
						}
				}
		    }
	        
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,  int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// mRectFrame is rebuilt before drawing because every frame is scaled into it, and the
			// surface size may have changed.
			configureScreenDimensions();
			updatePictureFrame(true);	
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touches are ignored in placeholder mode and while frames are being reloaded.
			if(!isNoVideo && !isCachingFrames) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLastXposition = -1f;
	
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
					// The first move after a down only records x. Each later move steps exactly
					// one frame: forward when x decreased, backward otherwise. With exitOnBoundry
					// true, it stops at either end without redrawing.
					if(mLastXposition < 0f) {
						mLastXposition = event.getRawX();
						return;
					} else {
						if(mLastXposition > event.getRawX()) {
							previousupdatePictureFrameForward = true;
							updatePictureFrame(true,true);
						} else {
							previousupdatePictureFrameForward = false;
							updatePictureFrame(false,true);
						}
						mLastXposition = event.getRawX();
					}
				
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
	
					// On release, the engine keeps stepping in the last drag direction as many
					// times as the speed preference says, for example 10 extra frames for a value
					// of 10 and none for 0. The stored value is parsed with Integer.valueOf, so it
					// must be a numeric string.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MomentWallpaperService.this);
				    String speedAdjustmentStr = sharedPref.getString(MomentConstants.KEY_SPEED_ADJUSTMENT, getString(R.string.pref_speed_adjustment_default));
				    int speedAdjustment = Integer.valueOf(speedAdjustmentStr);
				    for(int i=0;i<speedAdjustment;i++) {
				    	updatePictureFrame(previousupdatePictureFrameForward,true);
				    }
					mLastXposition = -1f;
					
				}
				super.onTouchEvent(event);
			}
		}
		
		/**
		 * Clears the shared flag so the next visible period may show an ad again.
		 */
		private void hideAdvertisingView() {
			isShowingAdvetisingView = false;
			ToastExpander.hideToast();
		}

		private void showAdvertisingView() {
			// Only in the free build, and only once per visible period.
			if(MomentConstants.IS_FREE_VERSION && !isShowingAdvetisingView) {
				isShowingAdvetisingView = true;
				
				if(toastForAds == null) {
					toastForAds = new Toast(getApplicationContext());
					// Placed at the top centre, offset downward by two banner heights.
					toastForAds.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, AdSize.BANNER.getHeight() * 2);
					toastForAds.setDuration(Toast.LENGTH_SHORT);
				} 
				
				// The container is inflated once and keeps adView as its child, so later calls
				// only reuse it.
				if (adViewContainer == null && adView != null) {
					LayoutInflater inflate = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					adViewContainer = (LinearLayout) inflate.inflate(R.layout.google_adds, null);
					adViewContainer.addView(adView);
				} 
				
				if(adView != null) {
					toastForAds.setView(adViewContainer);
					AdRequest adRequest = new AdRequest();
					
					// Each visible period requests a fresh ad before showing the toast.
					adView.loadAd(adRequest);
					ToastExpander.showToast(toastForAds);
				}
				
			}
		}

		private void updatePictureFrame(boolean goforward) {
			updatePictureFrame(goforward,false);
		}
		
		/**
		 * Steps the index by one, keeps it in bounds, then decodes and draws that frame. The top
		 * bound is size - 2: with 10 frames, moving forward from 8 gives 9, which is stepped back
		 * to 8. With exitOnBoundry true (touch input), hitting either end returns without
		 * redrawing. With false, the bounded frame is drawn anyway.
		 */
		private void updatePictureFrame(boolean goforward, boolean exitOnBoundry) {
			synchronized (mFrameSequences) {
			Canvas canvas = null;
			if(goforward) {
				mCurrentFrame++;
				} else {
				mCurrentFrame--;
			}
			
			if(mCurrentFrame >= mFrameSequences.size() - 1) {
				mCurrentFrame--;
				if(exitOnBoundry) {
					return;
				}
			} else if(mCurrentFrame < 0) {
				if(exitOnBoundry) {
					mCurrentFrame = 0;
					return;
				} else {
					mCurrentFrame = 0;
				}
			} 
					
			try {
				
				if(isNoVideo) {
					mImageBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_moment);
				} else {
					long frameSequence = mFrameSequences.get(mCurrentFrame).frameSequence;
					String bitmapImageCacheKey = Utility.formatCacheKeyForWallpaper(mVideoDAO, frameSequence);
					Log.i(LOG_TAG, "KEY FOR IMAGE : " + bitmapImageCacheKey);
					 
					// This call can block here until the disk cache task has finished. On a miss,
					// the frame is decoded from its stored bytes and then added to the cache.
					mImageBitmap = getBitmapFromDiskCache(bitmapImageCacheKey);
					
					if(mImageBitmap == null) {
						Log.w(LOG_TAG, "NO IMAGE FOUND FOR " + bitmapImageCacheKey);
						byte[] frameData = mDataManager.getVideoFrame(mVideoDAO.videoId, frameSequence).frameData;
						Options options = new Options();
						options.inPurgeable = true;
						mImageBitmap = Utility.byteArrayToBitmap(frameData, options);
						addBitmapToCache(bitmapImageCacheKey, mImageBitmap);
					}
					
					// Portrait video is rotated 90 degrees about the bitmap centre. The rotated
					// copy replaces mImageBitmap.
					if(mVideoDAO.isPortrait) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90, mImageBitmap.getWidth()/2, mImageBitmap.getHeight()/2);
						mImageBitmap =Bitmap.createBitmap(mImageBitmap, 0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight(), matrix, true);
					}
				}
			} catch (OutOfMemoryError e) {
				Log.i(LOG_TAG, "OutOfMemoryError");
				return;
			}
			
				try {
					canvas = getSurfaceHolder().lockCanvas();
					if (canvas != null) {
						float xPos, boxRatio;
						int boxWidth, boxHeight;
						int screenWidth, screenHeight;
						
						if (isNoVideo) {
							canvas.drawBitmap(mImageBitmap, (canvas.getWidth() /2  - mImageBitmap.getWidth()/2), (canvas.getHeight() /2  - mImageBitmap.getHeight()/2), null);
						}
						else {
							
							// The display size gives the aspect ratio used for cropping, while
							// mRectFrame is the target the crop is scaled into.
							screenWidth = getResources().getDisplayMetrics().widthPixels;
							screenHeight = getResources().getDisplayMetrics().heightPixels;
							
							canvas.drawColor(Color.BLACK);
							
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								
								if (mVideoDAO.isPortrait) {
									Log.i(LOG_TAG, "CANVAS:"+ canvas.getWidth()+ ":"+ canvas.getHeight());
									// Landscape screen with portrait video: a vertically centred
									// band with the screen's height-to-width ratio is cut out. For
									// a 1280x720 screen, the ratio is 0.5625. A rotated 720x1280
									// bitmap gives a band height of 405 and y = 640 - 202.5, which
									// truncates to 437.
									boxRatio = (float) screenHeight / (float) screenWidth;
									float boxHeightf = mImageBitmap.getWidth()* boxRatio;
									boxHeight = (int) boxHeightf;
									
									float yPos = mImageBitmap.getHeight() * 0.5f - boxHeight * 0.5f;
									boxWidth = mImageBitmap.getWidth();
									Bitmap bitmapCut = Bitmap.createBitmap(mImageBitmap, 0, (int)yPos, boxWidth, boxHeight);
									canvas.drawBitmap(bitmapCut, null, mRectFrame, null);
									
								} else {
								
									canvas.drawBitmap(mImageBitmap, null, mRectFrame, null);
								}
							
							} else {
								
								if (mVideoDAO.isPortrait) {
									canvas.drawBitmap(mImageBitmap, null, mRectFrame, null);
								
								} else {
									
									// Portrait screen with landscape video: a horizontally centred
									// strip is cut out. For a 720x1280 screen, the ratio is
									// 0.5625. A 1280x720 bitmap gives a width of (int)(1280 *
									// 0.5625 * 0.5) = 360 and x = 640 - 180 = 460.
									boxRatio = (float) screenWidth / (float) screenHeight;
									boxHeight = mImageBitmap.getHeight();
									boxWidth = (int) (mImageBitmap.getWidth()* boxRatio * 0.5f);
									xPos = mImageBitmap.getWidth() * 0.5f- boxWidth * 0.5f;
									
									Bitmap bitmapCut = Bitmap.createBitmap(
											mImageBitmap, (int) xPos, 0, boxWidth,
											boxHeight);
									canvas.drawBitmap(bitmapCut, null, mRectFrame,
											null);
								}
							}
		
						}
						if (mVideoFrameModel != null) {
							mVideoFrameModel.frameData = null;
							mVideoFrameModel = null;
						}
					}
				} catch(Exception e) {
					Log.i(LOG_TAG, "OutOfMemoryError");
				} finally {
					// The canvas is always posted back and the decoded bitmap recycled, so no
					// bitmap survives between calls. Each step decodes again from the cache.
					if (canvas != null) getSurfaceHolder().unlockCanvasAndPost(canvas);
					if(mImageBitmap != null) {
						mImageBitmap.recycle();
						mImageBitmap = null;
					}
				}
			}
      }

		
		private void configureScreenDimensions() {
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(metrics);
			
			// Covers the full display in pixels; every video frame is scaled to fill it.
			mRectFrame = new Rect(0, 0, metrics.widthPixels,metrics.heightPixels);
		}
		
		
		/**
		 * Writes only when the cache exists and has no bitmap under that key, so repeated misses
		 * never overwrite an entry.
		 */
		public void addBitmapToCache(String key, Bitmap bitmap) {
			synchronized (mDiskCacheLock) {
				if (mDiskLruCache != null) {
					if(mDiskLruCache.getBitmap(key) == null) {
						mDiskLruCache.put(key, bitmap);
					}
				}
			}
		}
	 
		/**
		 * Waits until the cache task clears the starting flag; an interrupt just resumes waiting.
		 * Returns null if the cache is absent or has no entry for the key.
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
			}
			
			return null;
		}
		
		/**
		 * Builds the disk cache off the UI thread with JPEG at quality 100, then clears the
		 * starting flag and wakes waiting readers. Each reload runs a new task, which replaces
		 * mDiskLruCache.
		 */
		class InitDiskCacheTask extends AsyncTask<Void, Void, Void> {
	        @Override
	        protected Void doInBackground(Void... params) {
	            synchronized (mDiskCacheLock) {
	                mDiskLruCache = new DiskLruImageCache(getBaseContext(),"BITMAP_IMAGE_CACHE", MomentConstants.DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 100);
	                mDiskCacheStarting = false;
	                mDiskCacheLock.notifyAll();
	            }
	            return null;
	        }
	    }
	}
}
