/*
 * Lists videos from VideoDao, either all of them or only those in the "folderStr" directory. Each
 * row shows a thumbnail, a title, the mime type and a formatted duration. Tapping a row plays the
 * file in VideoPlayer. The long-press menu either deletes the file after a confirmation or opens
 * VideoDetailsActivity with the row's fields as extras. The activity owns mCursor, re-queries it
 * on every resume and closes it on destroy, and list positions index straight into it. finish and
 * the back key send a "MAIN_TAB_ACTION_EXIT" broadcast instead of finishing this activity.
 */
package com.garnovex.video.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;
import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.dao.VideoDao;
import com.garnovex.video.utils.DownloadItem;

import java.io.File;

public class VideoList extends ListActivity
{
    private final static Logger logger = new Logger();

    /**
     * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
     */
    protected static final int MENU_DELETE = 1;
    protected static final int MENU_DETAIL = 2;
    private MyVideoHead mMyVideoHead = null;
    private MyVideoSubHead mMyVideoSubHead = null;

    private VideoDao mVideoDao = null;
    private Cursor mCursor = null;
    private String mDir = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_list);

        mVideoDao = VideoDao.getInstance(this);
        String title = getIntent().getStringExtra("title");
        if (title == null || title.length() <= 0)
        {
            title = getString(R.string.Allvideo);
        }

        // A null "folderStr" selects the query for all videos in initListAdapter.
        mDir = getIntent().getStringExtra("folderStr");
        mMyVideoHead = new MyVideoHead(VideoList.this);
        mMyVideoSubHead = new MyVideoSubHead(VideoList.this, title);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        initListAdapter();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mCursor != null)
        {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public void finish()
    {
        // super.finish is not called, so calling finish here only sends the broadcast.
        sendBroadcast(new Intent("MAIN_TAB_ACTION_EXIT"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // Back is consumed (true is returned) and turned into the exit broadcast; every other key
        // gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            sendBroadcast(new Intent("MAIN_TAB_ACTION_EXIT"));
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void initListAdapter()
    {
        if (mCursor != null)
        {
            mCursor.close();
            mCursor = null;
        }
        if (mDir != null)
        {
            mCursor = mVideoDao.queryTracksByDir(mDir);
        }
        else
        {
            mCursor = mVideoDao.queryVideo();
        }
        // Columns map pairwise to view ids: "_data" to icon, "title" to name, "mime_type" to type
        // and "duration" to duration. The ViewBinder below overrides how several of them are
        // shown.
        String[] cols = new String[] {"_data", "title", "mime_type", "duration"};
        IconCursorAdapter adapter = new IconCursorAdapter(this, R.layout.local_list_item, mCursor, cols,
                new int[] {R.id.icon, R.id.name, R.id.type, R.id.duration});
        setListAdapter(adapter);
        // Registers this activity to build the long-press menu for list rows.
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // Adapter rows are cursor rows, so the click position moves the cursor to the tapped
        // video; "_data" then supplies the path to play.
        if (mCursor.getCount() != 0)
        {
            mCursor.moveToPosition(position);
            String url = mCursor.getString(mCursor.getColumnIndexOrThrow("_data"));
            Intent intent = new Intent(this, VideoPlayer.class);
            Uri uri = Uri.parse(url);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(0, MENU_DELETE, 0, getText(R.string.delete));
        menu.add(0, MENU_DETAIL, 0, getText(R.string.details));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // The position of the row that was long-pressed; it is used to move the shared cursor
        // before its columns are read.
        int pos = menuInfo.position;
        if (mCursor.getCount() != 0)
        {
            mCursor.moveToPosition(pos);
            final String url = mCursor.getString(mCursor.getColumnIndexOrThrow("_data"));
            int id = menuItem.getItemId();
            switch(id)
            {
            case MENU_DELETE:
                deleteVideo(url);
                break;

            case MENU_DETAIL:
                {
                    String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
                    String type = mCursor.getString(mCursor.getColumnIndexOrThrow("mime_type"));
                    String duration = mCursor.getString(mCursor.getColumnIndexOrThrow("duration"));
                    String size = mCursor.getString(mCursor.getColumnIndexOrThrow("_size"));
                    String resl = mCursor.getString(mCursor.getColumnIndexOrThrow("resolution"));
                    // A missing resolution is shown as the unknown string.
                    if (resl == null)
                    {
                        resl = getString(R.string.unknown);
                    }
                    String modifytime = mCursor.getString(mCursor.getColumnIndexOrThrow("date_modified"));
                    int len = 0;
                    try
                    {
                        // len stays 0 when duration is null or not an integer.
                        len = Integer.parseInt(duration);
                    }
                    catch (Exception e)
                    {
                    }
                    String time = VideoControl.formatDuration(this, len);
                    Intent it = new Intent(this, VideoDetailsActivity.class);
                    it.putExtra("_data", url);
                    it.putExtra("title", title);
                    it.putExtra("mime_type", type);
                    // The details screen gets the already formatted duration and shows it as is.
                    // "_size" and "date_modified" are passed raw and parsed there.
                    it.putExtra("duration", time);
                    it.putExtra("_size", size);
                    it.putExtra("resolution", resl);
                    it.putExtra("date_modified", modifytime);
                    startActivity(it);
                }
                break;
            }
        }

        return true;
    }

    private void deleteVideo(final String url)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.ok);
        builder.setMessage(R.string.delete_video);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface arg0, int arg1)
            {
                // The parent path is taken before the delete, and the parent directory is scanned
                // whether or not the file existed.
                File f = new File(url);
                String p = f.getParent();
                if (f.exists())
                {
                    f.delete();
                }
                MediaStore.scanFile(getContentResolver(), new File(p));
            }
        });
        builder.create().show();
    }

    class IconCursorAdapter extends SimpleCursorAdapter
    {
        public IconCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
            setViewBinder(new SimpleCursorAdapter.ViewBinder()
            {
                // Returning true means the view was handled here; returning false lets
                // SimpleCursorAdapter apply its default binding for that column.
                public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                {
                    boolean result = false;
                    if (view instanceof ImageView)
                    {
                        String colName = cursor.getColumnName(columnIndex);
                        if ("_data".equals(colName))
                        {
                            // Looks up the thumbnail by the row's "_id" in the external Thumbnails
                            // table, one query for each bound row. It uses the DATA path of the
                            // first match and falls back to R.drawable.icon when there is none.
                            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            String thumbPath = null;
                            String where = Thumbnails.VIDEO_ID + "=?";
                            String [] selectionArgs = { id + "" };
                            String [] projection = { Thumbnails._ID,
                                Thumbnails.VIDEO_ID,
                                Thumbnails.DATA};
                            Cursor thumbCursor = VideoList.this.getContentResolver().query(
                                    Thumbnails.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);
                            if (thumbCursor != null)
                            {
                                if(thumbCursor.moveToFirst())
                                {
                                    thumbPath = thumbCursor.getString(
                                            thumbCursor.getColumnIndexOrThrow(Thumbnails.DATA));
                                }
                                thumbCursor.close();
                            }
                            if (thumbPath != null)
                            {
                                ((ImageView) view).setImageURI(Uri.parse(thumbPath));
                            }
                            else
                            {
                                ((ImageView) view).setImageResource(R.drawable.icon);
                            }
                        }
                        // True for every ImageView, so an ImageView bound to any column other than
                        // "_data" is left as it is.
                        result = true;
                    }
                    else if (view instanceof TextView)
                    {
                        String colName = cursor.getColumnName(columnIndex);
                        String colValue = cursor.getString(columnIndex);
                        // If the value fails to parse, the catch returns true, but finally still
                        // runs first. A value of "abc" therefore shows the formatted text for 0.
                        if ("duration".equals(colName))
                        {
                            int len = 0;
                            try
                            {
                                len = Integer.parseInt(colValue);
                            }
                            catch (Exception e)
                            {
                                return true;
                            }
                            finally
                            {
                                String time = VideoControl.formatDuration(VideoList.this, len);
                                ((TextView) view).setText(time);
                            }
                            return true;
                        }
                        else if ("title".equals(colName))
                        {
                            // The title is replaced by a download's show name when the file name
                            // after the last "/" matches a downloaded item. For example,
                            // "/sdcard/v/clip.mp4" is looked up as "clip.mp4", while a path with
                            // its only "/" at index 0 is looked up whole. Without a non-empty show
                            // name, the default title binding is used.
                            String filename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                            if (filename != null && filename.length() > 0)
                            {
                                int index = filename.lastIndexOf("/");
                                if (index > 0)
                                {
                                    filename = filename.substring(index + 1);
                                }
                                DownloadItem item = DownloadDao.getInstance(VideoList.this).findDownloadedItemByFileName(filename);
                                if (item != null && item.getShowName() != null && item.getShowName().length() > 0)
                                {
                                    ((TextView) view).setText(item.getShowName());
                                    return true;
                                }
                            }
                        }
                    }
                    // Reached for "mime_type" and for titles without a show name; false hands them
                    // to the default text binding.
                    return result;
                }
            });
        }
    }
}
