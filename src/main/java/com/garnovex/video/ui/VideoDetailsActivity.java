/*
 * Shows the details of one video whose fields arrive as string extras. initUI takes a frame
 * through MediaMetadataRetriever, scales it to a 192x192 thumbnail, then formats the size and
 * modified time and fills the labelled TextViews.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoDetailsActivity extends Activity
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_details);
        initUI();
    }

    private void initUI()
    {
        try
        {
            Intent intent = getIntent();
            String path = intent.getStringExtra("_data");
            // Frame extraction has its own try so that an unreadable file only leaves the
            // thumbnail empty, and the text fields are still filled.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(path);
                Bitmap bitmap = retriever.getFrameAtTime();
                // Passes OPTIONS_RECYCLE_INPUT, the ThumbnailUtils flag that allows the full-size
                // frame to be recycled once it has been scaled.
                Bitmap bm = Utils.extractThumbnail(bitmap, 192, 192, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                ImageView v = (ImageView) findViewById(R.id.thrumb);
                v.setImageBitmap(bm);
            }
            catch(IllegalArgumentException ex)
            {
            }
            catch(RuntimeException ex)
            {
            }
            catch(NoSuchMethodError ex)
            {
            }
            finally
            {
                try
                {
                    // Released in finally so the retriever is freed whether or not a frame was
                    // obtained; an error from release itself is swallowed.
                    retriever.release();
                }
                catch(RuntimeException ex)
                {
                }
            }

            String title = intent.getStringExtra("title");
            String type = intent.getStringExtra("mime_type");
            String duration = intent.getStringExtra("duration");
            String size = intent.getStringExtra("_size");
            // "_size" is a byte count held as a string. A null or non-numeric value throws to the
            // outer catch, and all the text fields are then left unset.
            long iSize = Long.parseLong(size);
            String ssize;
            // Bytes become kilobytes, and values of 1024 K or more become megabytes. For example,
            // 524,288 bytes gives "512K" and 3,145,728 bytes gives "3M", with up to two decimals
            // and grouping commas.
            float fSize = iSize / 1024.0f;
            if (fSize < 1024.0f)
            {
                ssize = new DecimalFormat("###,###,###.##").format(fSize) + "K";
            }
            else
            {
                fSize = fSize / 1024.0f;
                ssize = new DecimalFormat("###,###,###.##").format(fSize) + "M";
            }
            String resl = intent.getStringExtra("resolution");
            String date = intent.getStringExtra(MediaStore.MediaColumns.DATE_MODIFIED);
            // The value is in seconds since the epoch, so it is multiplied by 1000 for Date, which
            // takes milliseconds.
            long ldate = Long.parseLong(date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date dt = new Date(ldate * 1000);
            String sdate = sdf.format(dt);

            ((TextView) findViewById(R.id.name)).setText(getString(R.string.video_name) + title);
            ((TextView) findViewById(R.id.location)).setText(getString(R.string.video_location) + path);
            ((TextView) findViewById(R.id.type)).setText(getString(R.string.video_type) + type);
            ((TextView) findViewById(R.id.duration)).setText(getString(R.string.video_len) + duration);
            ((TextView) findViewById(R.id.size)).setText(getString(R.string.video_size) + ssize);
            ((TextView) findViewById(R.id.resl)).setText(getString(R.string.video_dens) + resl);
            ((TextView) findViewById(R.id.modify_time)).setText(getString(R.string.video_modify_time) + sdate);
        }
        catch (Exception e)
        {
            // do nothing...
        }
    }
}
