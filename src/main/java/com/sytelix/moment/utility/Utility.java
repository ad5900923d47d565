package com.sytelix.moment.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.sytelix.moment.datamanagement.dao.VideoDataDAO;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Shared helpers: cache keys, bitmap bytes, image filters and the frame decoder that reads a video
 * one frame at a time.
 */
public final class Utility {

	private static final String TAG = "MOMENT";

	/** The decoder of the video opened last; drawFrameBitmap reads its next frame. */
	private static FrameGrab sFrameGrab;
	private static SeekableByteChannel sVideoChannel;

	private Utility() {
	}

	/** The disk cache key of a frame of the video, as filtered for the editing view. */
	public static String formatCacheKey(VideoDataDAO videoDataDAO, long frameSequence) {
		return videoDataDAO.videoId + "_" + videoDataDAO.filterType + "_" + frameSequence;
	}

	/** The disk cache key of a frame of the video, as filtered for the wallpaper. */
	public static String formatCacheKeyForWallpaper(VideoDataDAO videoDataDAO, long frameSequence) {
		return videoDataDAO.videoId + "_" + videoDataDAO.wallpaperFilterType + "_" + frameSequence;
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	public static Bitmap byteArrayToBitmap(byte[] data, BitmapFactory.Options options) {
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** Turns the bitmap's own pixels grey, and returns it. */
	public static Bitmap bitmapToGrayscale(Bitmap bitmap) {
		int[] pixels = getPixels(bitmap);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int grey = (int) (Color.red(p) * 0.299f + Color.green(p) * 0.587f + Color.blue(p) * 0.114f);
			pixels[i] = Color.argb(Color.alpha(p), grey, grey, grey);
		}
		return setPixels(bitmap, pixels);
	}

	/** Tones the bitmap's own pixels sepia, and returns it. */
	public static Bitmap bitmapToSepia(Bitmap bitmap) {
		int[] pixels = getPixels(bitmap);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
			pixels[i] = Color.argb(Color.alpha(p),
					Math.min(255, (int) (r * 0.393f + g * 0.769f + b * 0.189f)),
					Math.min(255, (int) (r * 0.349f + g * 0.686f + b * 0.168f)),
					Math.min(255, (int) (r * 0.272f + g * 0.534f + b * 0.131f)));
		}
		return setPixels(bitmap, pixels);
	}

	private static int[] getPixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/**
	 * Writes ARGB pixels back into the bitmap. decodeByteArray and createBitmap give immutable
	 * bitmaps, which refuse setPixels, so their bytes are copied in, in the bitmap's own byte order.
	 */
	private static Bitmap setPixels(Bitmap bitmap, int[] pixels) {
		if (bitmap.isMutable()) {
			bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			return bitmap;
		}
		Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		probe.setPixel(0, 0, Color.RED);
		ByteBuffer order = ByteBuffer.allocate(4);
		probe.copyPixelsToBuffer(order);
		boolean redFirst = order.get(0) != 0;
		ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);
		for (int p : pixels) {
			buffer.put((byte) (redFirst ? Color.red(p) : Color.blue(p))).put((byte) Color.green(p))
					.put((byte) (redFirst ? Color.blue(p) : Color.red(p))).put((byte) Color.alpha(p));
		}
		buffer.rewind();
		bitmap.copyPixelsFromBuffer(buffer);
		return bitmap;
	}

	/**
	 * Opens the video that a video's URI names: a local file path, a file: URI or an http address,
	 * which is downloaded whole. Its frames are then read in turn by drawFrameBitmap.
	 */
	public static boolean openVideoFile(String uri) {
		try {
			if (sVideoChannel != null) {
				sVideoChannel.close();
			}
			sFrameGrab = null;
			if (uri.startsWith("http:") || uri.startsWith("https:")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = new URL(uri).openStream()) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				}
				sVideoChannel = new ByteBufferSeekableByteChannel(ByteBuffer.wrap(bytes.toByteArray()), bytes.size());
			} else {
				File file = uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri);
				sVideoChannel = NIOUtils.readableChannel(file);
			}
			sFrameGrab = FrameGrab.createFrameGrab(sVideoChannel);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Cannot open video " + uri, e);
			return false;
		}
	}

	/**
	 * Draws the next frame of the open video into the bitmap, scaled to width x height.
	 * @return false when no video is open or no frame is left
	 */
	public static boolean drawFrameBitmap(Bitmap bitmap, int width, int height) {
		try {
			Picture picture = sFrameGrab == null ? null : sFrameGrab.getNativeFrame();
			if (picture == null) {
				return false;
			}
			Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
			byte[] data = rgb.getPlaneData(0);
			int frameWidth = picture.getCroppedWidth();
			int frameHeight = picture.getCroppedHeight();
			int[] pixels = new int[frameWidth * frameHeight];
			for (int y = 0; y < frameHeight; y++) {
				for (int x = 0; x < frameWidth; x++) {
					int i = (y * rgb.getWidth() + x) * 3;
					pixels[y * frameWidth + x] = Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128);
				}
			}
			Bitmap frame = Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawBitmap(frame, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
			frame.recycle();
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Cannot decode frame", e);
			return false;
		}
	}
}
