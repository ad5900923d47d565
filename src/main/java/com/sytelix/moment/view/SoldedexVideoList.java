/*
 * Lists the media of one category, fetched in a background task, keeping only items whose
 * thumbnails are landscape, and lets the user play or import each one. The task downloads every
 * thumbnail and caches it under the media's timestamp, both in a static soft-reference map and as
 * a file in a cache directory. It then swaps the response's list for the filtered one before
 * handing it to the adapter. Row drawing and import both look for a thumbnail first in the map and
 * then on disk. Result code 1 reports an import and 2 reports a failed load.
 */
package com.sytelix.moment.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.sytelix.moment.constants.MomentConstants;
import com.sytelix.moment.datamanagement.DataManager;
import com.sytelix.moment.datamanagement.dao.VideoDataDAO;
import com.sytelix.moment.lib.R;
import com.sytelix.moment.utility.RestClient;
import com.sytelix.moment.utility.Utility;
import com.soldedex.SoldedexMedia;
import com.soldedex.SoldedexMediasResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class SoldedexVideoList.
 * Used to display the soldedex videos for a specific category and to allow users to import the selected videos
 */
public class SoldedexVideoList extends ListActivity {


    /** The Constant TAG. */
    public static final String TAG = "MOMENTVIDDY";

    /**
     * Static, so entries outlive a single activity instance. Soft references let the collector
     * reclaim bitmaps under memory pressure. Every reader then falls back to the disk file stored
     * under the same timestamp key.
     */
    private static Map<String, SoftReference<Bitmap>> s_IconCache = new HashMap<String, SoftReference<Bitmap>>();
    private DataManager m_DataManager = DataManager.sharedManager();
    private SoldedexMediasResponse m_SoldedexMediasResponse;
    private String m_SoldedexCategory = "";
    private boolean isSoldedexDataExtracted = false;
    private ProgressDialog mProgressDialog;

    /**
     * Holds one file per media, named by its timestamp. The background task writes these files,
     * and getView and importVideo read them back when the in-memory copy is gone.
     */
    private File m_cacheDir;


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soldedex_video_list);

        m_SoldedexCategory = getIntent().getStringExtra("soldedex.category");
        setTitle("Soldedex - " + m_SoldedexCategory);


        // External storage is used only when it is mounted, under a LazyList folder. Otherwise the
        // app's private cache directory is used. The folder is created on first use.
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            m_cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "LazyList");
        else
            m_cacheDir = getCacheDir();
        if (!m_cacheDir.exists())
            m_cacheDir.mkdirs();


        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // This only warns. Loading starts whatever the Wi-Fi state is.
        if (!mWifi.isConnected()) {
            Toast toast = Toast.makeText(this, getString(R.string.toast_soldedex_wifi_warning), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

        // The task is a single field-initialized AsyncTask instance, and an AsyncTask can be
        // executed only once, so each activity instance loads its list once.
        loadSoldedexJSON.execute();


    }


    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        confirmSoldedexVideoAction(position);
    }


    private void playVideo(int position) {

        // The position indexes the filtered list that onPostExecute put into the response. That
        // list is the same one the adapter shows, so rows and media stay aligned.
        SoldedexMedia soldedexMedia = m_SoldedexMediasResponse.medias.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(soldedexMedia.source), "video/mp4");
        startActivity(intent);

    }


    /**
     * Import video.
     * Used to import the selected soldedex video into the moment database
     *
     * @param position the position
     */
    private void importVideo(int position) {


        int videoCount = m_DataManager.getVideoCount();


        // A count above 15 is refused. With exactly 15 stored videos an import still goes ahead,
        // bringing the total to 16.
        if (videoCount > 15) {
            Toast toast = Toast.makeText(this, getString(R.string.message_add_video_error), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {

            SoldedexMedia soldedexMedia = m_SoldedexMediasResponse.medias.get(position);


            Bitmap bitmapForThumbnail = null;


            // Uses the same two-step lookup as getView: memory first, then the timestamp-named
            // file. Any exception while reading shows the failure toast and returns without saving
            // anything.
            SoftReference<Bitmap> softReferenceForDrawable = s_IconCache.get("" + soldedexMedia.timestamp);
            if (softReferenceForDrawable != null && softReferenceForDrawable.get() != null)
                bitmapForThumbnail = softReferenceForDrawable.get();
            else {


                try {

                    // A missing file has length 0, and opening it throws, which lands in the catch
                    // below.
                    File fileIn = new File(m_cacheDir, "" + soldedexMedia.timestamp);
                    byte[] imgDataIn = new byte[(int) fileIn.length()];
                    try (DataInputStream dataIs = new DataInputStream(new FileInputStream(fileIn))) {
                        dataIs.readFully(imgDataIn);
                    }


                    Bitmap bm = Utility.byteArrayToBitmap(imgDataIn, new BitmapFactory.Options());

                    // The decoded bitmap goes back into the shared map, so the next lookup for
                    // this media skips the disk.
                    SoftReference<Bitmap> srBitmap = new SoftReference(bm);
                    s_IconCache.put("" + soldedexMedia.timestamp, srBitmap);

                    bitmapForThumbnail = bm;


                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.toast_video_failed), Toast.LENGTH_SHORT).show();
                    return;
                }


            }

            // A null bitmap from either source stops the import with the same failure toast,
            // before any record is built.
            if (bitmapForThumbnail == null) {
                Toast.makeText(this, getString(R.string.toast_video_failed), Toast.LENGTH_SHORT).show();
                return;
            }


            VideoDataDAO videoDataDAO = new VideoDataDAO();
            // Imported items are stored as landscape with no filter. The creation time is now, in
            // milliseconds, and the URI is the media's remote source URL.
            videoDataDAO.dateTimeCreated = new Date().getTime();
            videoDataDAO.videoUri = soldedexMedia.source;
            videoDataDAO.isPortrait = false;
            videoDataDAO.filterType = MomentConstants.FILTER_NONE;


            Log.i(TAG, bitmapForThumbnail.getWidth() + ":" + bitmapForThumbnail.getHeight());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The thumbnail is re-encoded as JPEG at quality 100, and those bytes become the
            // preview blob saved with the record.
            bitmapForThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] previewImageBlob = stream.toByteArray();


            m_DataManager.saveVideoData(videoDataDAO, previewImageBlob);

            // Result code 1 tells the caller that at least one import took place. Later imports
            // set the same value.
            setResult(1);

            Toast toast = Toast.makeText(this, getString(R.string.toast_soldedex_import_complete), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


    }


    /**
     * Shows a three-button dialog: play hands the media to a video viewer, import stores it, and
     * cancel only closes. The chosen position is captured as final for the listeners.
     */
    private void confirmSoldedexVideoAction(final int position) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.confirm);

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.message_action_soldedex));

        // Setting Positive "Play" Button
        alertDialog.setPositiveButton(getString(R.string.message_action_soldedex_play), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                playVideo(position);
            }
        });

        // Setting Negative "Import" Button
        alertDialog.setNegativeButton(getString(R.string.message_action_soldedex_import), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The import, with its toasts, runs before the dialog is closed, whereas play
                // closes the dialog first.
                importVideo(position);
                dialog.cancel();

            }
        });

        alertDialog.setNeutralButton(getString(R.string.message_action_soldedex_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        // Showing Alert Message
        alertDialog.show();


    }


    /**
     * Keeps the response so the click handlers index the same list the new adapter displays.
     */
    private void refreshSoldedexList(SoldedexMediasResponse soldedexMediasResponse) {
        this.m_SoldedexMediasResponse = soldedexMediasResponse;
        SoldedexDataAdapter soldedexDataAdapter = new SoldedexDataAdapter(this, R.layout.soldedex_video_data_row, m_SoldedexMediasResponse.medias);
        setListAdapter(soldedexDataAdapter);
    }


    /**
     * Runs on a background thread between a modal spinner, which cannot be cancelled, and a
     * main-thread finish step. It shares soldedexMediasResponse and the filtered list with that
     * finish step through fields of this anonymous class.
     */
    private AsyncTask<Void, Integer, Integer> loadSoldedexJSON = new AsyncTask<Void, Integer, Integer>() {


        SoldedexMediasResponse soldedexMediasResponse;
        // Filled on the background thread with each media whose thumbnail downloaded, decoded and
        // passed the shape check, in the service's order. onPostExecute reads it afterwards.
        ArrayList<SoldedexMedia> soldedexMediaListOut = new ArrayList<SoldedexMedia>();


        @Override
        protected void onPreExecute() {


            // The dialog is made non-cancellable, so the user waits until onPostExecute dismisses
            // it or the activity finishes.
            mProgressDialog = new ProgressDialog(SoldedexVideoList.this);
            mProgressDialog.setMessage(getString(R.string.message_loading_soldedex));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();


        }


        @Override
        protected void onPostExecute(Integer result) {
            // A null response means the fetch failed. The activity ends with result code 2 and the
            // list is never shown.
            if (soldedexMediasResponse == null) {
                setResult(2);
                finish();
            } else {

                // The filtered list replaces the full one, so every position used later by
                // getView, playVideo and importVideo refers to a media with a cached thumbnail.
                soldedexMediasResponse.medias = soldedexMediaListOut;

                isSoldedexDataExtracted = true;

                // The Handler is created on the main thread here, so the refresh and the dismiss
                // run in a later turn of the main loop, after onPostExecute returns.
                Handler h = new Handler();
                h.post(new Runnable() {
                    public void run() {
                        refreshSoldedexList(soldedexMediasResponse);
                        mProgressDialog.dismiss();
                    }
                });
                super.onPostExecute(result);
            }
        }


        @Override
        protected Integer doInBackground(Void... voids) {

            // Once data has been extracted, the response is taken from
            // RestClient.soldedexMediaResponse instead of a new request.
            if (!isSoldedexDataExtracted)
                soldedexMediasResponse = RestClient.getViddysForCategory(m_SoldedexCategory);
            else
                soldedexMediasResponse = RestClient.soldedexMediaResponse;


            // A null response skips the loop, and onPostExecute then treats it as a failed load.
            if (soldedexMediasResponse != null) {

                // Only landscape thumbnails are kept; each one is cached in memory and on disk
                for (SoldedexMedia soldedexMedia : soldedexMediasResponse.medias) {


                    InputStream is = null;
                    try {
                        is = (InputStream) new URL(soldedexMedia.thumbnail.url).getContent();


                        // A null stream skips this media. The finally still runs and has nothing
                        // to close.
                        if (is == null)
                            continue;


                        // If decoding yields no drawable, calling getBitmap on it throws. The
                        // catch below turns that into a skip of this media.
                        Drawable d = Drawable.createFromStream(is, "viddyicon");
                        Bitmap bm = ((BitmapDrawable) d).getBitmap();
                        if (bm == null)
                            continue;
                        // Portrait images are dropped, while a square one such as 120x120 passes
                        // because its width is not smaller than its height.
                        if (bm.getWidth() < bm.getHeight())
                            continue;

                        soldedexMediaListOut.add(soldedexMedia);
                        // The media is added to the list before its bitmap is cached and written.
                        // A failure in these later steps still leaves it listed, and getView then
                        // clears its icon once the memory copy is gone.
                        s_IconCache.put("" + soldedexMedia.timestamp, new SoftReference(bm));

                        File fileOut = new File(m_cacheDir, "" + soldedexMedia.timestamp);
                        try (FileOutputStream fos = new FileOutputStream(fileOut)) {
                            fos.write(Utility.bitmapToByteArray(bm));
                        }


                    } catch (Exception e) {
                        // A failure before the add drops this media and the loop moves on to the
                        // next one.
                        Log.w(TAG, e.getMessage());
                        continue;
                    } finally {
                        // The stream is closed whether the media was kept, skipped or failed. A
                        // failing close is only logged.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {

                                Log.w(TAG, e.getMessage());
                            }
                        }

                    }


                }
            }

            // The result is unused. onPostExecute decides success from soldedexMediasResponse alone.
            return null;
        }


    };


    /**
     * Builds each row from the media's title, date and cached thumbnail. It reads the same list
     * that the activity's click handlers index.
     */
    private class SoldedexDataAdapter extends ArrayAdapter<SoldedexMedia> {
        private List<SoldedexMedia> items;

        /**
         * Instantiates a new Soldedex video media adapter.
         *
         * @param context          the context
         * @param layoutResourceId the layout resource id
         * @param items            the items
         */
        public SoldedexDataAdapter(Context context, int layoutResourceId, List<SoldedexMedia> items) {

            super(context, layoutResourceId, items);
            this.items = items;

        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewOut = convertView;
            // A recycled row is reused as is. Its text and image are overwritten below, so no
            // stale content stays.
            if (viewOut == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewOut = vi.inflate(R.layout.soldedex_video_data_row, null);
            }

            TextView tvSoldedexVideoTitle = (TextView) viewOut.findViewById(R.id.soldedex_video_title);
            TextView tvSoldedexVideoDate = (TextView) viewOut.findViewById(R.id.soldedex_video_date);


            SoldedexMedia soldedexMedia = items.get(position);
            tvSoldedexVideoTitle.setText(soldedexMedia.title);
            tvSoldedexVideoDate.setText(soldedexMedia.getDateCreated());

            ImageView soldedexIcon = (ImageView) viewOut.findViewById(R.id.soldedex_video_icon);


            Bitmap bitmapThumbNail = null;
            try {

                SoftReference<Bitmap> softReferenceForDrawable = s_IconCache.get(("" + soldedexMedia.timestamp));
                if (softReferenceForDrawable != null && softReferenceForDrawable.get() != null)
                    bitmapThumbNail = softReferenceForDrawable.get();
                else {
                    // Reaching this point means the soft reference was never set or has been
                    // cleared, so the file on disk is the fallback.
                    Log.w(TAG, "NO ICON IN CACHE FOR : " + soldedexMedia.thumbnail.url);


                    File fileIn = new File(m_cacheDir, "" + soldedexMedia.timestamp);


                    // For a media whose file was never written, the length is 0 and opening the
                    // file throws. The catch logs it and the row is shown without an icon.
                    byte[] imgDataIn = new byte[(int) fileIn.length()];
                    try (DataInputStream dataIs = new DataInputStream(new FileInputStream(fileIn))) {
                        dataIs.readFully(imgDataIn);
                    }


                    Bitmap bm = Utility.byteArrayToBitmap(imgDataIn, new BitmapFactory.Options());

                    SoftReference<Bitmap> srBitmap = new SoftReference(bm);
                    s_IconCache.put("" + soldedexMedia.timestamp, srBitmap);

                    // Right after construction the soft reference still points to bm, which is
                    // held strongly by the local variable, so this returns the decoded bitmap.
                    bitmapThumbNail = srBitmap.get();


                }
            } catch (Exception e) {

                Log.w(TAG, e.getLocalizedMessage());

            }

            // When no thumbnail is found the ImageView is cleared, so a reused row drops its
            // previous image.
            if (bitmapThumbNail != null)
                soldedexIcon.setImageBitmap(bitmapThumbNail);
            else
                soldedexIcon.setImageDrawable(null);


            return viewOut;
        }


    }


}
