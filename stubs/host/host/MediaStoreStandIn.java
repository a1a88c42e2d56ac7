/*
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks: it scans the
 * external storage folder for video files into a table with the columns the app reads, runs the
 * app's own selection and sort order on it, answers the "scan_file" call that MediaStore.scanFile
 * makes, and answers video thumbnails with an empty cursor. Durations and resolutions are read
 * from the files' MP4 headers (mvhd, tkhd); other files have none.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {
    static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /** the video files' types by extension; the backend stand-in serves the same files */
    static final Map<String, String> MIME = new HashMap<String, String>();
    static {
        MIME.put("mp4", "video/mp4");
        MIME.put("3gp", "video/3gpp");
        MIME.put("avi", "video/x-msvideo");
        MIME.put("mov", "video/quicktime");
        MIME.put("mpg", "video/mpeg");
        MIME.put("wmv", "video/x-ms-wmv");
        MIME.put("rmvb", "video/vnd.rn-realvideo");
    }

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table video (_id integer primary key autoincrement, _data text unique, title text,"
                + " title_key text, mime_type text, duration integer, _size integer, resolution text,"
                + " date_modified integer)");
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().contains("thumbnails")) {
            return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }
        if (uri.getPathSegments().size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
        }
        // Every Uri except thumbnails reads the one video table, so an image or audio Uri gets
        // video rows here, unlike the platform media store, which keeps each media type apart.
        Cursor c = db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), VIDEOS);
        return c;
    }

    /** "scan_file": rescans the file or folder; answers the file's content Uri under EXTRA_STREAM */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle ret = new Bundle();
        if (MediaStore.SCAN_FILE_CALL.equals(method)) {
            ret.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
            getContext().getContentResolver().notifyChange(VIDEOS, null);
        }
        return ret;
    }

    Uri scan(File f) {
        String path = f.getAbsolutePath();
        if (f.isDirectory()) {
            try (Cursor c = db.query("video", new String[] {"_id", "_data"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    if (c.getString(1).startsWith(path + "/") && !new File(c.getString(1)).exists()) {
                        db.delete("video", "_id=" + c.getLong(0), null);
                    }
                }
            }
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    scan(child);
                }
            }
            return null;
        }
        String name = f.getName();
        String mime = MIME.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (!f.isFile() || mime == null) {
            db.delete("video", "_data=?", new String[] {path});
            return null;
        }
        long[] header = new long[3]; // duration in ms, width, height
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            readBoxes(in, 0, in.length(), header);
        } catch (Exception e) {
            // not an MP4 file: no duration or resolution
        }
        String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", title);
        v.put("title_key", title.toLowerCase());
        v.put("mime_type", mime);
        v.put("duration", header[0]);
        v.put("_size", f.length());
        v.put("resolution", header[1] > 0 ? header[1] + "x" + header[2] : null);
        v.put("date_modified", f.lastModified() / 1000);
        if (db.update("video", v, "_data=?", new String[] {path}) == 0) {
            db.insert("video", null, v);
        }
        return ContentUris.withAppendedId(VIDEOS,
                DatabaseUtils.longForQuery(db, "select _id from video where _data=?", new String[] {path}));
    }

    /** walks the MP4 boxes: the duration from moov/mvhd, the size from the first trak/tkhd with one */
    static void readBoxes(RandomAccessFile in, long start, long end, long[] header) throws Exception {
        for (long pos = start, size; pos + 8 <= end; pos += size) {
            in.seek(pos);
            size = in.readInt() & 0xFFFFFFFFL;
            byte[] t = new byte[4];
            in.readFully(t);
            String type = new String(t, "ISO-8859-1");
            long body = pos + 8;
            if (size == 1) {
                size = in.readLong();
                body += 8;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < body - pos) {
                return;
            }
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, body, pos + size, header);
            } else if (type.equals("mvhd")) {
                int version = in.read();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long scale = in.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                header[0] = scale > 0 ? duration * 1000 / scale : 0;
            } else if (type.equals("tkhd") && header[1] == 0) {
                int version = in.read();
                in.skipBytes(3 + (version == 1 ? 32 : 20) + 52);
                header[1] = in.readInt() >>> 16;
                header[2] = in.readInt() >>> 16;
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null, unlike the platform media store, which answers a MIME type for its Uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and answers null, unlike the platform media store, which adds the row and
        // answers its Uri; rows come only from scan.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and answers 0, unlike the platform media store; a row goes only when
        // scan finds its file gone or not a video.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and answers 0, unlike the platform media store.
        return 0;
    }
}
