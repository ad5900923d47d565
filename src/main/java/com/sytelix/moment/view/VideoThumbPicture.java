package com.sytelix.moment.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * The Class VideoThumbPicture.
 * Used to draw the selected video thumbnail.
 */
public class VideoThumbPicture extends View {


    /**
     * The constant TAG.
     */
    private static final String TAG = "MOMENT";
    /**
     * Must be set before each draw. It is recycled at the end of onDraw, so a redraw without a
     * fresh bitmap draws nothing.
     */
    public Bitmap mBitmap;
    private Paint paint = new Paint();

    /**
     * Instantiates a new Video thumb picture.
     *
     * @param context the context
     */
    public VideoThumbPicture(Context context) {
        super(context);
    }

    /**
     * Instantiates a new Video thumb picture.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public VideoThumbPicture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap.isRecycled()) return;

        Log.i(TAG, (float) getWidth() + ":" + (float) getHeight());


        paint.setStrokeWidth(2f);
        paint.setColor(Color.GREEN);
        paint.setAlpha(180);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawColor(Color.TRANSPARENT);

        // Scales the whole bitmap into the view's top-left 100x100 pixels.
        Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        Rect dest = new Rect(0, 0, 100, 100);


        canvas.drawBitmap(mBitmap, src, dest, null);


        canvas.save();

        // After recycle the bitmap can no longer be drawn; the next onDraw skips it.
        mBitmap.recycle();


    }
}
