/*
 * Queries the system media store for videos on external storage through the context's content
 * resolver, using one shared instance that keeps the first context it is given. Both public
 * queries go through the private query helper, which returns null when the resolver is missing or
 * the query throws, so callers must check for null and close any cursor they receive.
 */
package com.garnovex.video.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import com.garnovex.common.utils.Logger;

public class VideoDao {
    private static final Logger logger = new Logger();

    private static VideoDao mInstance = null;
    private Context mCtx = null;

    public static VideoDao getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new VideoDao(context);
        }
        return mInstance;
    }

    private VideoDao(Context context) {
        mCtx = context;
    }

    public Cursor queryVideo() {
        return query(Media.EXTERNAL_CONTENT_URI, null,
                null, null, null);
    }

    public Cursor queryTracksByDir(String dir) {
        // Single quotes are doubled so a directory such as /sdcard/it's keeps the SQL string
        // literal closed; the trailing % then matches every file whose path starts with dir,
        // ordered by title_key.
        String path = dir.replaceAll("'", "''");
        return query(Media.EXTERNAL_CONTENT_URI, null,
                Media.DATA + " LIKE '" + path + "%'", null, "title_key");
    }

    private Cursor query(Uri _uri, String[] prjs, String selections, String[] selectArgs, String order) {
        ContentResolver cr = mCtx.getContentResolver();
        Cursor cursor = null;
        if (null == cr) {
            return null;
        }
        try {
            cursor = cr.query(_uri, prjs, selections, selectArgs, order);
        } catch (Exception e) {
            logger.e("query exception: " + e);
        }
        return cursor;
    }
}
