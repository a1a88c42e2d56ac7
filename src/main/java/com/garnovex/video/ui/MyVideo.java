/*
 * Shows a menu screen with a single downloads entry in one list and three local entries in
 * another, each entry a map holding an icon, a name, an optional count badge and an activity
 * class. Tapping a row looks up its map by position and starts the stored activity class, if
 * present. The screen first shows an entry image, and a handler message reveals the lists after
 * three seconds.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyVideo extends Activity {
	private final static Logger logger = new Logger();
	
	/**
	 * Keys of the row maps built by createItemDataMap and read by MyListAdapter.getView and the
	 * click listeners.
	 */
	public final static String COLUMN_ICON = "icon";
	public final static String COLUMN_NAME = "name";
	public final static String COLUMN_NUMBER = "number";
	public final static String COLUMN_TEXT = "text";
	
	public final static String PARAM_NAME_ACTIVITY = "activity";
	public final static String PARAMS = "params";
	
	public final static int MSG_ENTRY_ANIMATION = 1;
	private RelativeLayout mMainView = null;
	private ImageView mEntryView = null;
	
    private MyVideoHead mMyVideoHead = null;
    private ListView mLocalListView = null;
    private ListView mDownloadListView = null;
    
    /**
     * Row data indexed by list position; click listeners and the adapter read the same lists.
     */
    private ArrayList<Map> mLocalDataList = null;
    private ArrayList<Map> mDownloadDataList = null;
    
    /** Handler for make send ui, cache messages from other thread */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case MSG_ENTRY_ANIMATION:
            		mMainView.setVisibility(View.VISIBLE);
					mEntryView.setVisibility(View.INVISIBLE);
            		break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_list);
      
        mMainView = (RelativeLayout)findViewById(R.id.MainView);
        mEntryView = (ImageView)findViewById(R.id.EntryView);
        // Entry image shown and lists hidden until MSG_ENTRY_ANIMATION arrives 3000 ms later.
        mMainView.setVisibility(View.INVISIBLE);
        mEntryView.setVisibility(View.VISIBLE);
        // The head's my-video button is disabled on this screen.
        mMyVideoHead = new MyVideoHead(this);

        mMyVideoHead.getMyVideoButton().setEnabled(false);

        mLocalListView = (ListView)findViewById(R.id.local_list);
        mDownloadListView = (ListView)findViewById(R.id.download_list);
        // Initial capacities only; the local list ends up with three rows.
        mLocalDataList = new ArrayList<Map> ( 4 );
        mDownloadDataList = new ArrayList<Map> ( 1 );
        
        Map<String, Object> map = null;

        map = createItemDataMap(R.drawable.myvideo_icon_download,
				getText(R.string.MyDownload).toString(), null,
				DownloadingList.class, null);
		mDownloadDataList.add(map);
		mDownloadListView.setAdapter(new MyListAdapter(this, mDownloadDataList));
		mDownloadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// A row with no activity class is ignored on tap.
				Class activity = (Class) mDownloadDataList.get(pos)
						.get(PARAM_NAME_ACTIVITY);
				if (activity != null) {
					Intent intent = new Intent();
					intent.setClass(MyVideo.this, activity);
					startActivity(intent);
				}
			}
		});
        
       	map = createItemDataMap(R.drawable.icon_video, 
   						getString(R.string.Onlinevideo), null, 
   						OnlineVideo.class, null); 		
        mLocalDataList.add(map);
        
        map = createItemDataMap(R.drawable.icon_video, 
   						getString(R.string.Allvideo), null, 
   						VideoList.class, null);
        mLocalDataList.add(map);
        
        map = createItemDataMap(R.drawable.myvideo_icon_folder,
				getString(R.string.AllvideoByDir), null,
				VideoDirList.class, null);
		mLocalDataList.add(map);
      
        mLocalListView.setAdapter(new MyListAdapter(this, mLocalDataList));
        mLocalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				Class activity = (Class) mLocalDataList.get(pos).get(PARAM_NAME_ACTIVITY);
				if (activity != null) {
					Intent intent = new Intent();
					intent.setClass(MyVideo.this, activity);
					startActivity(intent);
				}
			}
		});

        mHandler.sendEmptyMessageDelayed(MSG_ENTRY_ANIMATION, 3000);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    
    }

	/**
	 * Binds a list of row maps to main_list_item views, reusing convertView when given.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Map> mDataList;

		public MyListAdapter(Context context, ArrayList<Map> dataList) {
			mContext = context;
			mDataList = dataList;
		}

		public int getCount() {
			return mDataList.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the row map.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.main_list_item, parent, false);
			}
			Map map = mDataList.get(position);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			// The icon entry must be an Integer resource id and the count a Long, or these casts
			// throw.
			imageView.setImageResource((Integer) map.get(COLUMN_ICON));
			TextView textView = (TextView) convertView.findViewById(R.id.name);
			textView.setText((String) map.get(COLUMN_NAME));
			Long number = (Long) map.get(COLUMN_NUMBER);
			textView = (TextView) convertView.findViewById(R.id.number);
			// Without a count the badge background and text are cleared, since a reused view may
			// still show another row's badge.
			if (number != null) {
				textView.setBackgroundResource(R.drawable.myvideo_bg_number);
				textView.setText(number.toString());
			} else {
				textView.setBackgroundDrawable(null);
				textView.setText(null);
			}
			return convertView;
		}
	}
	
	/**
	 * Builds a five-key row map; number and params may be null, and a null activity makes the row
	 * inert on tap.
	 */
	private Map<String, Object> createItemDataMap(Integer iconResId, String name, 
			Long number, Class activity, Map params) {
    	Map<String, Object> map = new HashMap<String, Object> (5);
        map.put(COLUMN_ICON, iconResId);
        map.put(COLUMN_NAME, name);
        map.put(COLUMN_NUMBER, number);
        map.put(PARAM_NAME_ACTIVITY, activity);
        map.put(PARAMS, params);        
        return map;
    }
}
