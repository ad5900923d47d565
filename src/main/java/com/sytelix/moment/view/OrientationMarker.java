/*
 * Draws a translucent green outline of the area that video takes up inside this view. The view's
 * tag chooses between a centered horizontal band and a centered vertical strip. The size comes
 * from the display's width and height, divided in an order set by the current orientation, and not
 * from this view's own proportions.
 */
package com.sytelix.moment.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * The Class OrientationMarker.
 * Used to draw a frame marker showing the video area for the current orientation.
 */
public class OrientationMarker extends View {

    private static final String TAG = "MOMENT";
    private Paint paint = new Paint();


    /**
     * Instantiates a new OrientationMarker image view.
     *
     * @param context the context
     */
    public OrientationMarker(Context context) {
        super(context);
    }

    /**
     * Instantiates a new OrientationMarker image view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public OrientationMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.i(TAG, (float) getWidth() + ":" + (float) getHeight());


        // The tag must be set. Only a case-insensitive match of marker_landscape draws the band,
        // and any other value draws the strip.
        String tag = (String) getTag();


        paint.setStrokeWidth(2f);
        paint.setColor(Color.GREEN);
        paint.setAlpha(180);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawColor(Color.TRANSPARENT);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        float aspectRatio;
        // Example: a 1080x1920 portrait display gives 1080/1920 = 0.5625. If the metrics read
        // 1920x1080 in landscape, height/width gives the same 0.5625.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            aspectRatio = (float) width / (float) height;
        } else {
            aspectRatio = (float) height / (float) width;
        }


        if (tag.equalsIgnoreCase("marker_landscape")) {
            // With ratio 0.5625 and a 400x300 view, the band is 400 x 0.5625 = 225 high and starts
            // at 150 - 112.5 = 37.5, so it is centered vertically.
            float videoHeight = getWidth() * (aspectRatio);
            float startPointY = (getHeight() * .5f) - (videoHeight * .5f);
            canvas.drawRect(0, startPointY, getWidth(), (startPointY + videoHeight), paint);

        } else {
            // The strip is half of width times ratio. For a 400-wide view that is 400 x 0.5625 x
            // 0.5 = 112.5 wide, starting at 200 - 56.25 = 143.75.
            float videoWidth = (getWidth() * aspectRatio) * .5f;
            float startPointX = (getWidth() * .5f) - (videoWidth * .5f);
            canvas.drawRect(startPointX, 0, (startPointX + videoWidth), getHeight(), paint);


        }

        canvas.save();


    }
}
