/*
 * Shows downloads of one type from a bound download service, queues new downloads handed in by the
 * launching intent or a broadcast, and refreshes the rows every two seconds. onCreate starts and
 * binds DownloadService only when external storage is mounted. The connection callback posts
 * MSG_DOWNLOAD_REQ, and the handler then loads the list, queues the requested items and posts
 * MSG_SHOW_ONLY, which reloads the list and starts the MSG_REFRESH loop. onPause stops that loop
 * and onResume restarts it. The receiver swaps in a new request intent and reruns the same path,
 * and context menu choices call the service for the item under the finger.
 */
package com.garnovex.video.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnovex.common.utils.JsonParser;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;
import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.service.DownloadService;
import com.garnovex.video.service.IDownloadService;
import com.garnovex.video.utils.DownloadItem;
import com.garnovex.video.utils.InputVideo;
import com.garnovex.video.utils.VideoCfg;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity holding the shared list, the service handle and the handler that orders loading,
 * queuing and refreshing on the main thread.
 */
public class DownloadingList extends ListActivity {

    private static final Logger logger = new Logger();
    /**
     * Message codes for mHandler: request (load, queue, then show), show only (load and start
     * refresh), and periodic refresh.
     */
    private static final int MSG_DOWNLOAD_REQ = 1;
    private static final int MSG_SHOW_ONLY = 2;
    private static final int MSG_REFRESH = 3;
    /**
     * Null until the first load from the service, then replaced by a new list on every load or
     * refresh; the adapter reads this field directly, so rows always reflect the latest list.
     */
    protected List<DownloadItem> mDownloadList;
    /**
     * Null until onServiceConnected, and again after a disconnect or onDestroy; the load and
     * refresh paths check it before use.
     */
    private IDownloadService mService = null;
    private MyVideoHead mMyVideoHead = null;
    private MyVideoSubHead mMyVideoSubHead = null;
    /**
     * Type passed to the service when asking for the list; protected so a subclass can list
     * another kind of download.
     */
    protected int mDownloadType = DownloadItem.TYPE_VIDEO;
    /**
     * Source of the items to queue; a broadcast replaces it, and startDownload removes each extra
     * once read so a later run doesn't queue the same items again.
     */
    private Intent mIntent = null;
    /** Whether DownloadService is bound, so that onDestroy unbinds it. */
    private boolean mBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_list);
        mIntent = getIntent();
        String title = mIntent.getStringExtra("title");
        if (null == title || title.length() <= 0) {
            // with null title, set it as default. otherwise it will be blank
            title = getString(R.string.MyDownload);
        }
        mMyVideoHead = new MyVideoHead(this);
        mMyVideoSubHead = new MyVideoSubHead(this, title);
        // Clears the empty view's text, so an empty list shows no message.
        TextView tv = (TextView) findViewById(android.R.id.empty);
        tv.setText(null);
        // start download service
        String storageState = Environment.getExternalStorageState();
        // Without mounted storage the service is neither started nor bound, so mService stays
        // null, the handler never gets a request and the list stays empty apart from the toast.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            DownloadService.startService(this);
            // Flags of 0 mean binding won't create the service, which is why it is started first;
            // binding is on the application context, so the unbind in onDestroy must use the same
            // context.
            mBound = getApplicationContext().bindService(new Intent(this, DownloadService.class), serviceConnection, 0);

        } else {
            Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
        }

        // register receiver; only this app, which holds the permission, can send to it
        IntentFilter filter = new IntentFilter("MAIN_TAB_ACTION_MSG");
        // Only senders holding Main.TAB_ACTION_PERMISSION can deliver "MAIN_TAB_ACTION_MSG".
        registerReceiver(mReceiver, filter, Main.TAB_ACTION_PERMISSION, null);

        // show list
        activitySetListAdapter();
        // add ctx menu
        getListView().setOnCreateContextMenuListener(this);

    }

    /**
     * Menu item ids, reused as the cases in onContextItemSelected.
     */
    protected static final int MENU_ABORT = 1;
    protected static final int MENU_PAUSE = 2;
    protected static final int MENU_RESUME = 3;
    protected static final int MENU_PLAY = 4;
    protected static final int MENU_START = 5;
    protected static final int MENU_RESTART = 6;

    @Override
    protected void onPause() {
        super.onPause();
        // stop refresh when not in foreground
        mHandler.removeMessages(MSG_REFRESH);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start refresh when back to foreground
        mHandler.removeMessages(MSG_REFRESH);
        // Removing first keeps a single refresh chain running; the first refresh comes 2000 ms
        // after returning to the foreground.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 2 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // remove all msg
        mHandler.removeMessages(MSG_REFRESH);
        if (mBound) {
            getApplicationContext().unbindService(serviceConnection);
            mBound = false;
        }
        // Dropping the handle makes any message still handled after destruction skip the service
        // calls.
        mService = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The list view's context menu info gives the adapter position of the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int pos = info.position;
        DownloadItem item = getDownloadItem(pos);
        if (item != null) {
            addMenuOnItem(menu, item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo item = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int pos = item.position;
        // The position is looked up again here; getDownloadItem returns null if the list shrank
        // after the menu opened.
        DownloadItem downItem = getDownloadItem(pos);
        if (downItem == null) {
            logger.e("null download item of pos=" + pos);
        } else {
            switch (menuItem.getItemId()) {
                case MENU_ABORT:
                    try {
                        mService.abortDownload(downItem.getItemId());
                    } catch (RemoteException e) {
                        logger.e(e);
                    }
                    break;
                case MENU_RESUME:
                // Resume and start both map to startDownload; they differ only in the label
                // addMenuOnItem picks.
                case MENU_START:
                    try {
                        mService.startDownload(downItem.getItemId());
                    } catch (RemoteException e) {
                        logger.e(e);
                    }
                    break;
                case MENU_PAUSE:
                    try {
                        mService.pauseDownload(downItem.getItemId());
                    } catch (RemoteException e) {
                        logger.e(e);
                    }
                    break;
                case MENU_RESTART:
                    try {
                        mService.restartDownload(downItem.getItemId());
                    } catch (RemoteException e) {
                        logger.e(e);
                    }
                    break;
                case MENU_PLAY:
                    play(downItem);
                    break;
            }
            // Brings the new status on screen after 500 ms; the refresh case removes pending
            // refreshes before reposting, so this extra message merges back into the one
            // two-second chain.
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
        }
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DownloadItem downItem = getDownloadItem(position);
        if (downItem == null) {
            logger.e("null download item of pos=" + position);
        } else {
            play(downItem);
        }
    }

    /**
     * Picks menu entries from the item's status. Finished: play, delete, restart. Running: pause,
     * cancel. A paused item with 0 bytes gets start and cancel; with bytes, resume, restart and
     * cancel. A waiting item gets start or resume, then pause and cancel. Any other status adds
     * nothing, so no menu appears.
     */
    protected void addMenuOnItem(ContextMenu menu, DownloadItem item) {
        if (menu != null && item != null) {
            int status = item.getStatus();
            if (status == DownloadItem.FINISHED) {
                menu.add(0, MENU_PLAY, 0, getText(R.string.play));
                menu.add(0, MENU_ABORT, 0, getText(R.string.delete_download));
                menu.add(0, MENU_RESTART, 0, getText(R.string.restart_download));
            } else if (status == DownloadItem.RUNNING) {
                menu.add(0, MENU_PAUSE, 0, getText(R.string.pause_download));
                menu.add(0, MENU_ABORT, 0, getText(R.string.cancel_download));
            } else if (status == DownloadItem.WAITING
                    || status == DownloadItem.PAUSED) {
                // resume is different from start, resume means item already
                // have downloaded parts
                if (item.getDownloadSize() > 0) {
                    menu.add(0, MENU_RESUME, 0, getText(R.string.resume_download));
                } else {
                    menu.add(0, MENU_START, 0, getText(R.string.start_download));
                }
                if (status == DownloadItem.WAITING) {
                    menu.add(0, MENU_PAUSE, 0, getText(R.string.pause_download));
                } else if (item.getDownloadSize() > 0) {
                    menu.add(0, MENU_RESTART, 0, getText(R.string.restart_download));
                }
                menu.add(0, MENU_ABORT, 0, getText(R.string.cancel_download));
            }
        }
    }

    @Override
    public void finish() {
        // Instead of closing this activity, broadcasts "MAIN_TAB_ACTION_EXIT" and leaves the exit
        // to its receiver.
        sendBroadcast(new Intent("MAIN_TAB_ACTION_EXIT"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and turned into the same exit broadcast as finish.
            sendBroadcast(new Intent("MAIN_TAB_ACTION_EXIT"));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only finished items play; the file path is plain concatenation, e.g. fileStoreDir
     * "/sdcard/video/" plus "a.mp4" gives "/sdcard/video/a.mp4", handed to VideoPlayer as a video
     * URI.
     */
    protected void play(DownloadItem downItem) {
        if (downItem != null) {
            if (downItem.getStatus() == DownloadItem.FINISHED) {
                String url = VideoCfg.fileStoreDir + downItem.getFileName();
                Intent intent = new Intent(DownloadingList.this, VideoPlayer.class);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, "video/*");
                startActivity(intent);
            }
        }
    }

    /**
     * Returns null for negative or out-of-range positions or before the list is loaded, e.g.
     * position 3 on a list of size 3.
     */
    protected DownloadItem getDownloadItem(int pos) {
        DownloadItem item = null;
        if (pos >= 0 && mDownloadList != null && mDownloadList.size() > pos) {
            item = mDownloadList.get(pos);
        }
        return item;
    }

    /**
     * Callbacks arrive on the main thread and only set mService and post to the handler.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.d("onServiceConnected...");
            mService = IDownloadService.Stub.asInterface(service);
            // Posting instead of loading here lets the request run through the handler, in the
            // same order as the broadcast path.
            Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_REQ);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.d("onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * Reads the outer mDownloadList on every call, so a refresh only needs notifyDataSetChanged.
     */
    protected class DownloadListAdapter extends BaseAdapter {

        protected Context mContext;

        public DownloadListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDownloadList == null ? 0 : mDownloadList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the item; callers in this class fetch items through
            // getDownloadItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (mDownloadList != null) {
                // Reuses a recycled row when given one and inflates download_list_item only when
                // none is passed in.
                view = convertView;
                if (convertView == null) {
                    view = LayoutInflater.from(mContext)
                            .inflate(R.layout.download_list_item, parent, false);
                }
                DownloadItem downItem = mDownloadList.get(position);
                // name
                TextView tv = (TextView) view.findViewById(R.id.name);
                // The display name wins when non-empty; otherwise the stored file name is shown.
                if (downItem.getShowName() != null && downItem.getShowName().length() > 0) {
                    tv.setText(downItem.getShowName());
                } else {
                    tv.setText(downItem.getFileName());
                }
                // size
                tv = (TextView) view.findViewById(R.id.size);
                long size = downItem.getFileSize();
                tv.setText(toSizeString(size));
                // percent
                tv = (TextView) view.findViewById(R.id.percent);
                long percent = 0;
                if (downItem.getFileSize() > 0) {
                    // Multiplies before dividing so integer math keeps the percentage, e.g. 30 of
                    // 120 bytes gives 3000 / 120 = 25; an unknown size of 0 or less shows 0%.
                    percent = downItem.getDownloadSize() * 100 / downItem.getFileSize();
                }
                tv.setText(toPercentString(percent));
                // process bar
                ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);
                pb.setProgress((int) percent);
                logger.d("precent: " + percent);
            }

            return view;
        }

        /**
         * Pads to three characters so the column lines up, e.g. 5 gives "  5%", 42 gives " 42%",
         * 100 gives "100%".
         */
        private String toPercentString(long percent) {
            StringBuffer buf = new StringBuffer();
            if (percent < 10) {
                buf.append("  ");
            } else if (percent < 100) {
                buf.append(' ');
            }
            buf.append(percent).append('%');
            return buf.toString();
        }

        /**
         * Negative sizes show as zero. For example, 5242880 bytes is 5.0 MB, so it shows as
         * "5.0M". 10000 bytes is about 0.0095 MB, below 0.01, so it switches to 9.765625 K, which
         * is cut to "9.76K".
         */
        private String toSizeString(long size) {
            if (size < 0) {
                size = 0;
            }
            Double megaBytes = size / 1048576.0;
            Double fileSize = megaBytes;
            // sizes below 0.01M are shown in K
            if (megaBytes < 0.01) {
                fileSize = size / 1024.0;
            }
            String sizeString = fileSize.toString();
            // keep at most two decimals
            int dotIndex = sizeString.indexOf('.');
            // Cuts instead of rounding, and only when two digits follow the dot, e.g. "2.5" stays
            // "2.5" and "9.765625" becomes "9.76".
            if (dotIndex > 0 && dotIndex + 3 <= sizeString.length()) {
                sizeString = sizeString.substring(0, dotIndex + 3);
            }
            // The unit is chosen from the megabyte value again, so it always matches the branch
            // that set fileSize.
            sizeString += megaBytes < 0.01 ? "K" : "M";
            return sizeString;
        }
    }

    /**
     * A null item counts as a duplicate, so callers skip it.
     */
    private boolean isItemDuplicate(DownloadItem item) {
        if (item == null)
            return true;
        return isItemDuplicate(item.getUrl(), item.getFileName());
    }

    private boolean isItemDuplicate(String url, String filename) {
        // An empty url also counts as a duplicate; otherwise a url matching any listed item,
        // ignoring case, does.
        if (TextUtils.isEmpty(url))
            return true;

        // filename maybe refine when create new download item
        if (mDownloadList != null) {
            for (DownloadItem it : mDownloadList) {
                // only the url is compared
                if (it.getUrl().equalsIgnoreCase(url)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Needs mDownloadList loaded first, because the duplicate check reads it. Takes items from the
     * intent in this order: the json string extra, then the "list" parcelable array, then a single
     * "item". The extra that was used is removed so reruns don't requeue.
     */
    private void startDownload() {

        if (mDownloadList == null) {
            logger.e("service list is not init!");
        } else {
            ArrayList<DownloadItem> list = null;
            Intent intent = mIntent;
            String jsonParam = intent.getStringExtra("borqsParam");
            if (jsonParam != null) {
                logger.d("borqsParam=" + jsonParam);
                // The json extra is removed even when parsing yields null, so bad input is not
                // parsed again.
                list = parseListFromJson(jsonParam);
                // make sure it happen only once.
                intent.removeExtra("borqsParam");
            } else {
                list = intent.getParcelableArrayListExtra("list");
                if (list == null) {
                    // try to read a single item
                    DownloadItem item = intent.getParcelableExtra("item");
                    if (item != null) {
                        list = new ArrayList<DownloadItem>(1);
                        list.add(item);
                        intent.removeExtra("item");
                    }
                } else
                    intent.removeExtra("list");
            }

            if (list == null || list.size() == 0) {
                logger.i("no item or list is requested");
                return;
            }

            for (DownloadItem it : list) {
                // check if valid url input
                if (!TextUtils.isEmpty(it.getUrl()) && !isItemDuplicate(it)) {
                    try {
                        // create download item then add to db and report
                        // service
                        String fileName = toPlainFileName(it.getFileName());
                        if (TextUtils.isEmpty(fileName)) {
                            fileName = toPlainFileName(Utils.getFilenameFromUrl(it.getUrl()));
                        }
                        it.setFileName(fileName);
                        // Stores the item in the database and sets its id; the service is told
                        // about it only after that succeeds.
                        DownloadItem item = createDownloadItem(it);
                        if (item == null) {
                            // not stored, so not queued
                            continue;
                        }
                        // Passes the stored item's fields, including its new database id, so the
                        // service's queue refers to the same row.
                        mService.addToDownload(item.getItemId(), item.getStatus(), item.getUrl(),
                                item.getTimeStep(), item.getFileName(), item.getShowName(),
                                item.getFileSize(), item.getDownloadSize(), item.getType(),
                                item.getContentId());
                        // the next video's duplicate check sees this one
                        refreshDataList();
                    } catch (RemoteException e) {
                        logger.e(e);
                    }
                }
            }
        }
    }

    /**
     * Reduces a file name to its last path segment so that the stored file
     * stays inside the download folder.
     */
    private static String toPlainFileName(String name) {
        if (name == null) {
            return null;
        }
        // When neither separator is present, max is -1, so the substring starts at 0 and keeps the
        // whole name.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Created on the main thread with no looper argument, so every message runs on the UI thread
     * and may touch the list view.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_ONLY:
                    logger.d("on message: show");
                    initDataList();

                    // start refresh task
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 2 * 1000);
                    break;

                case MSG_DOWNLOAD_REQ:
                    logger.d("on message: download req");
                    // Loading must come before startDownload, which returns early while the list
                    // is null.
                    initDataList();

                    startDownload();
                    // show list and start refresh task
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_ONLY));
                    break;

                case MSG_REFRESH:
                    logger.d("on message: refresh");
                    // Reloads from the service and redraws the visible rows, then keeps a single
                    // pending refresh two seconds ahead.
                    refreshDataList();
                    getListView().invalidateViews();
                    mHandler.removeMessages(MSG_REFRESH);
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 2 * 1000);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Runs on each "MAIN_TAB_ACTION_MSG" broadcast while the activity is registered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d("Receiver broadcast");
            // The intent is kept even while unbound; onServiceConnected later posts the request
            // that reads it.
            mIntent = intent;
            if (mService != null) {
                Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_REQ);
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Returns the same item with its database id set, or null when the url is empty, the DAO
     * returns -1 or it throws.
     */
    private DownloadItem createDownloadItem(DownloadItem item) {
        if (item == null) {
            logger.e("null item");
            return null;
        }
        if (TextUtils.isEmpty(item.getUrl())) {
            logger.e("invalid item: " + item.toString());
            return null;
        }
        DownloadItem newItem = null;
        try {
            // add to DB
            long itemId = DownloadDao.getInstance(this).addDownloadItem(item);
            if (-1 == itemId) {
                logger.e("create new download item in DB failed:" + item);
            } else {
                item.setItemId(itemId);
                logger.d("create new download item in DB: " + item);
                newItem = item;
            }

        } catch (Exception ex) {
            logger.e(ex);
        }
        return newItem;

    }

    /**
     * load the download list from the service and show it
     */
    private void initDataList() {
        if (mService != null) {
            try {
                // Replaces the list and installs a fresh adapter, so the view starts over from the
                // new data.
                mDownloadList = mService.getDownloadList(mDownloadType);
                logger.d("init list size:" + mDownloadList.size());
                activitySetListAdapter();

            } catch (RemoteException ex) {
                logger.e(ex);
            }
        }
    }

    /**
     * reload the download list from the service
     */
    private void refreshDataList() {
        if (mService != null) {
            try {
                // Logs old size minus new size, e.g. going from 5 items to 3 logs 2.
                int oldSize = mDownloadList.size();
                mDownloadList = mService.getDownloadList(mDownloadType);
                if (oldSize != mDownloadList.size()) {
                    logger.d("list size changed: " + (oldSize - mDownloadList.size()));
                }
                // the list view learns of the new list, and of its new count
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

            } catch (RemoteException ex) {
                logger.e(ex);
            }
        }
    }

    protected void activitySetListAdapter() {
        // Protected so a subclass can install another adapter over the same list.
        setListAdapter(new DownloadListAdapter(this));
    }

    /**
     * Parses the "videos" array of the json parameter into download items.
     * 
     * @param jsonParam
     * @return the items, or null if none were found
     */
    protected ArrayList<DownloadItem> parseListFromJson(final String jsonParam) {
        if (jsonParam != null) {

            JsonParser root = JsonParser.parse(jsonParam);
            if (root != null) {
                List<InputVideo> array = root.getObjectList("videos", InputVideo.class);
                if (array != null && array.size() > 0) {
                    ArrayList<DownloadItem> list = new ArrayList<DownloadItem>(array.size());
                    for (InputVideo it : array) {
                        if (it != null) {
                            DownloadItem item = it.toDownloadItem();
                            list.add(item);
                        }
                    }
                    return list;
                } else {
                    logger.e("json err: no videos found");
                }
            }
        }
        return null;
    }
}
