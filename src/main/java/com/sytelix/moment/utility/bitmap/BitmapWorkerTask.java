package com.sytelix.moment.utility.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sytelix.moment.constants.MomentConstants;
import com.sytelix.moment.utility.Utility;

import java.lang.ref.WeakReference;

/**
 * The type Bitmap worker task.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Integer, Bitmap> {
    /**
     * Held weakly so a finished task does not keep the view, or the screen holding it, alive;
     * onPostExecute checks get() for null before using it.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private Bitmap mBitmapImage;
    private boolean mIsPortrait;
    private int mFilterType = MomentConstants.FILTER_NONE;

    /**
     * Instantiates a new Worker task.
     *
     * @param imageView   the image view
     * @param bitmapImage the bitmap image
     * @param isPortrait  the is portrait
     * @param filterType  the filter type
     */
    public BitmapWorkerTask(ImageView imageView, Bitmap bitmapImage, boolean isPortrait, int filterType) {
        mImageViewReference = new WeakReference<ImageView>(imageView);
        this.mIsPortrait = isPortrait;
        this.mFilterType = filterType;
        this.mBitmapImage = bitmapImage;

    }

    /**
     * No work happens off the UI thread: the bitmap from the constructor is handed straight back,
     * and rotation and filtering run later in onPostExecute.
     */
    @Override
    protected Bitmap doInBackground(Integer... params) {


        return mBitmapImage;
    }

    // Once complete, see if ImageView is still around and set bitmap.

    @Override
    protected void onPostExecute(Bitmap bitmapParam) {
        if (mImageViewReference != null && mBitmapImage != null) {
            if (mIsPortrait) {
                Matrix matrix = new Matrix();
                // Rotates 90 degrees about the centre. A 640x480 bitmap becomes a new 480x640 one
                // in createBitmap; the filter flag smooths the resampling.
                matrix.postRotate(90, (mBitmapImage.getWidth() / 2), (mBitmapImage.getHeight() / 2));

                mBitmapImage = Bitmap.createBitmap(mBitmapImage, 0, 0, mBitmapImage.getWidth(), mBitmapImage.getHeight(), matrix, true);
            }

            ImageView imageView = mImageViewReference.get();
            if (imageView != null) {
                // Any value the Utility calls return is discarded, so only changes made to this
                // bitmap reach the view.
                applyImageFilter(mBitmapImage);
                imageView.setImageBitmap(mBitmapImage);
            }
        }
    }


    // Grey scale or sepia, anything else leaves the bitmap unchanged
    private void applyImageFilter(Bitmap bitmap) {
        switch (mFilterType) {
            case MomentConstants.FILTER_GREY_SCALE:
                Utility.bitmapToGrayscale(bitmap);
                break;
            case MomentConstants.FILTER_SEPIA:
                Utility.bitmapToSepia(bitmap);
                break;
        }
    }
}
