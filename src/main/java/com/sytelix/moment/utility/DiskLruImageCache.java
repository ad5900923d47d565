/*
 * Stores bitmaps on disk, compressed in one fixed format and quality, each under a string key in a
 * DiskLruCache with one value per entry, and decodes them on the way back. The constructor opens
 * the cache once. put compresses into an editor, then commits and flushes. getBitmap and
 * containsKey read through a snapshot that is closed after use. I/O failures are logged and become
 * a skipped write, a null or a false.
 */
package com.sytelix.moment.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A disk cache of compressed bitmaps, in a folder of the given name under the app's cache. Every
 * cache opened under the same name shares its entries.
 */
public class DiskLruImageCache {

	private static final String TAG = "MOMENT";

	/**
	 * Not final because it is assigned inside the try block of the constructor.
	 */
	private DiskLruCache mDiskCache;
	private final Bitmap.CompressFormat mCompressFormat;
	private final int mCompressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
			Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
		try {
			// App version 1 and one value per entry, so index 0 is the only stream put and
			// getBitmap use; diskCacheSize is the byte limit past which the least recently used
			// entries are dropped.
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), 1, 1, diskCacheSize);
		} catch (IOException e) {
			Log.w(TAG, "Cannot open the disk cache " + uniqueName, e);
		}
	}

	public void put(String key, Bitmap bitmap) {
		DiskLruCache.Editor editor = null;
		try {
			editor = mDiskCache.edit(key);
			// edit gives null while another editor holds the same key, and the write is then
			// skipped rather than waited for.
			if (editor == null) {
				return;
			}
			try (OutputStream out = editor.newOutputStream(0)) {
				bitmap.compress(mCompressFormat, mCompressQuality, out);
			}
			editor.commit();
			// Flushing writes the journal, so a cache opened later on the same folder sees the
			// committed entry.
			mDiskCache.flush();
		} catch (IOException e) {
			Log.w(TAG, "Cannot cache " + key, e);
			try {
				if (editor != null) {
					// Aborting discards the partial write, so the key keeps its earlier value or
					// stays absent.
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/** The bitmap cached under the key, or null on a miss. */
	public Bitmap getBitmap(String key) {
		try (DiskLruCache.Snapshot snapshot = mDiskCache.get(key)) {
			if (snapshot == null) {
				return null;
			}
			try (InputStream in = snapshot.getInputStream(0)) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot read " + key, e);
			return null;
		}
	}

	public boolean containsKey(String key) {
		try (DiskLruCache.Snapshot snapshot = mDiskCache.get(key)) {
			return snapshot != null;
		} catch (IOException e) {
			Log.w(TAG, "Cannot read " + key, e);
			return false;
		}
	}
}
