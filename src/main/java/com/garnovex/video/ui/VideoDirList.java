/*
 * Lists each directory that holds videos from VideoDao.queryVideo, with the number of videos in
 * it. Tapping a row opens VideoList filtered to that directory. On every resume, the activity
 * re-queries its owned cursor, rebuilds mDirList and installs a fresh adapter. The cursor is
 * closed before each re-query and again on destroy.
 */
package com.garnovex.video.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;
import com.garnovex.video.dao.VideoDao;

import java.util.ArrayList;

public class VideoDirList extends ListActivity
{
    private static final Logger logger = new Logger();
    private MyVideoHead mMyVideoHead = null;
    private MyVideoSubHead mMyVideoSubHead = null;

    private VideoDao mVideoDao = null;
    private Cursor mCursor = null;
    ArrayList<DirItem> mDirList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_list);

        mVideoDao = VideoDao.getInstance(this);
        String title = getIntent().getStringExtra("title");
        // Falls back to the AllvideoByDir string when the extra is absent or empty.
        if (title == null || title.length() <= 0)
        {
            title = getString(R.string.AllvideoByDir);
        }

        mMyVideoHead = new MyVideoHead(VideoDirList.this);
        mMyVideoSubHead = new MyVideoSubHead(VideoDirList.this, title);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilt on every resume so the list reflects files added or removed while another
        // activity was in front.
        initListAdapter();
        MyListAdapter adapter = new MyListAdapter();
        setListAdapter(adapter);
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

    private void initListAdapter()
    {
        // The previous cursor is closed before it is replaced, so only one is ever held open.
        if (mCursor != null)
        {
            mCursor.close();
            mCursor = null;
        }
        mCursor = mVideoDao.queryVideo();
        initFolderList();
    }

    /**
     * Groups rows by the parent directory of "_data", compared without regard to case, and keeps
     * the spelling of the first path seen. For example, "/sdcard/a/x.mp4", "/sdcard/A/y.mp4" and
     * "/sdcard/b/z.mp4" give "/sdcard/a" with 2 and "/sdcard/b" with 1. A null cursor leaves
     * mDirList as it was.
     */
    private void initFolderList()
    {
        if (mCursor != null)
        {
            mDirList = new ArrayList<DirItem>();
            if (mCursor.moveToFirst())
            {
                do
                {
                    String data = mCursor.getString(mCursor.getColumnIndexOrThrow("_data"));
                    // Keeps everything before the last "/", so "/sdcard/a/x.mp4" becomes
                    // "/sdcard/a".
                    data = data.substring(0, data.lastIndexOf("/"));

                    boolean find = false;
                    for (int i = 0; i < mDirList.size(); i++)
                    {
                        DirItem item = mDirList.get(i);
                        if (item.dir.equalsIgnoreCase(data))
                        {
                            find = true;
                            item.count++;
                            break;
                        }
                    }
                    if (find == false)
                    {
                        DirItem item = new DirItem();
                        // count starts at 0, so this increment records the directory's first file.
                        item.count++;
                        item.dir = data;
                        mDirList.add(item);
                    }
                }
                while (mCursor.moveToNext());
            }

            getListView().invalidateViews();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent();
        // The same directory is sent as both the title and "folderStr"; VideoList uses "folderStr"
        // to choose its query.
        intent.putExtra("title", mDirList.get(position).dir);
        intent.putExtra("folderStr", mDirList.get(position).dir);
        intent.setClass(VideoDirList.this, VideoList.class);
        startActivity(intent);
    }

    private class MyListAdapter extends BaseAdapter
    {
        public MyListAdapter()
        {
        }

        public int getCount()
        {
            // Before the first build, mDirList is null and the list shows no rows.
            return mDirList != null ? mDirList.size() : 0;
        }

        public Object getItem(int arg0)
        {
            // getItem and getItemId return fixed values; row data is always read from mDirList by
            // position.
            return null;
        }

        public long getItemId(int arg0)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // A recycled row is reused, and a new one is inflated only when none is offered.
            if (view == null)
            {
                LayoutInflater factory = LayoutInflater.from(VideoDirList.this);
                view = factory.inflate(R.layout.localdir_list_item, parent, false);
            }
            ImageView imageView = (ImageView)view.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.myvideo_icon_folder);
            imageView.setPadding(6, 10, 6, 10);

            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(mDirList.get(position).dir);

            TextView tv = (TextView) view.findViewById(R.id.number);
            tv.setText("" + mDirList.get(position).count);

            tv.setBackgroundResource(R.drawable.myvideo_bg_number);

            return view;
        }
    }

    private class DirItem
    {
        String dir = null;
        int count = 0;
    }
}
