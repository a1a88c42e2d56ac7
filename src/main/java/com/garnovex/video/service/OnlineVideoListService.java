/*
 * Keeps a list of online videos for the home-screen widget. It loads the cached list from
 * DownloadDao, requests a fresh XML list from the server about every two hours, fetches thumbnails
 * one item at a time, and rotates the widget through the items every ten seconds. Network work
 * runs on short-lived threads, and their HTTP handlers post results back to mHandler as messages.
 * A refresh runs MSG_UPDATE_ONLINE_VIDEOS, then the list handler's onFinish, then
 * MSG_UPDATE_TOTAL_COMPLETED and MSG_UPDATE_VIDEO_THUMBNAILS. The thumbnail step then drives a
 * chain of fetch and MSG_UPDATE_VIDEO_IMAGE until the list ends.
 */
package com.garnovex.video.service;

import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.OnlineVideoItem;
import com.garnovex.video.utils.VideoCfg;
import com.garnovex.video.widget.VideoAppWidgetProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OnlineVideoListService extends Service {
    //
    private static final Logger logger = new Logger();
    //
    public static final String PREF_LAST_UPDATE_TIME = "lastUpdateTimeOfOnlineVideo";
    //
    public static final int WIDGET_UPDATE_INTERVAL = 10000;     // 10sec
    /**
     * Used by MSG_NETWORK_ERROR: a failed list request is retried five minutes later instead of
     * waiting the normal two hours.
     */
    public static final int UPDATE_INTERVAL_AFTER_FAILED = 300000;  //300秒
    public static final int RETRY_COUNT_MAX = 5;             // 请求重试最大次数
    public static final int INTERVAL_AFTER_START_UCLIENT = 30000;
    /**
     * Target box for bytesToBitmap: an image is subsampled until its relatively longer side fits
     * 70 wide or 57 high.
     */
    public static final int THUMBNAIL_WIDTH = 70;               //缩略图宽
    public static final int THUMBNAIL_HEIGHT = 57;              //缩略图高
    //
    public static final int MSG_WIDGET_UPDATE = 0;
    /**
     * Message codes for mHandler; background threads and HTTP callbacks post these instead of
     * driving the widget or the database themselves.
     */
    public static final int MSG_UPDATE_ONLINE_VIDEOS = 1;
    public static final int MSG_UPDATE_VIDEO_THUMBNAILS = 2;        //请求在线列表缩略图
    public static final int MSG_UPDATE_TOTAL_COMPLETED = 3;
    public static final int MSG_NETWORK_ERROR = 4;
    public static final int MSG_UPDATE_VIDEO_IMAGE = 5;             //请求并更新列表缩略图
    //
    private List<OnlineVideoItem> mVideoList;
    /**
     * Index of the item the widget shows next; it wraps to 0 once it passes the list end and is
     * reset to 0 after each completed refresh.
     */
    private int mWidgetShowingIdx;
    //
    private Context mContext;
    /**
     * Starts false, so the widget rotation stays idle until onStart receives an appwidget update
     * or enabled action.
     */
    private boolean mWidgetEnabled;            // widget可见
    /**
     * Set by the screen broadcasts; while true the rotation is halted and no widget updates are
     * pushed.
     */
    private boolean mScreenOff;
    /**
     * Wall-clock start of the last list request, mirrored in shared preferences; the next refresh
     * is due two hours after it.
     */
    private long mLastUpdateTime;
    private AppWidgetManager mAppWidgetMgr;

    /**
     * Starts true; updateUserPassport can set it false when no local passport exists, and only a
     * completed list refresh sets it back to true.
     */
    private boolean mIsUserLogined = true;
    private String mUserPassport;
    //
    private AbstractHttpHandler mHttpHandler = null;
    /**
     * Separate handler for thumbnail responses; its onFinish writes into mItemCurrent, whereas
     * mHttpHandler parses the list XML.
     */
    private AbstractHttpHandler mImgHttpHandler = null;

    //视频列表缩略图
    private OnlineVideoItem mItemCurrent = null;
    /**
     * Position in mVideoList of the thumbnail being fetched; mItemCurrent is the item at that
     * position while its request runs, and both are reset when the chain passes the end.
     */
    private int mItemCurrentPos = 0;

    private ContentObserver mContentObserver;
    /**
     * Created while the service is constructed on the main thread, so every case below runs there
     * one message at a time.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WIDGET_UPDATE:
                    // Drops any queued rotation tick so that extra triggers (screen on, login
                    // change, onStart) never start a second ten-second loop.
                    mHandler.removeMessages(MSG_WIDGET_UPDATE);

                    // With the widget disabled or the screen off the loop simply stops; the
                    // screen-on broadcast or onStart restarts it.
                    if (mWidgetEnabled && !mScreenOff) {

                        // Empty list or no login: widgets get null text and -1 placeholders, and
                        // no tick is rescheduled, so a later trigger must restart the rotation.
                        if (mVideoList.isEmpty() || !mIsUserLogined) {
                            VideoAppWidgetProvider.updateAllAppWidgets(mContext, mAppWidgetMgr,
                                    null, null, null,
                                    null, -1, false,
                                    -1, -1, 0, mIsUserLogined);
                        } else {
                            // update widget text and thumbnail bitmap

                            if (mWidgetShowingIdx >= mVideoList.size()) {
                                // The list can shrink, or the index run past its end after the
                                // last tick; with three items the index goes 0, 1, 2, then 3 wraps
                                // back to 0.
                                mWidgetShowingIdx = 0;
                            }

                            OnlineVideoItem item = mVideoList.get(mWidgetShowingIdx);

                            // Position is passed 1-based with the total, so the first of three
                            // items shows as 1 of 3.
                            VideoAppWidgetProvider.updateAllAppWidgets(mContext, mAppWidgetMgr,
                                    item.getTitle(), item.getStreamingUrl(), item.getDownUrl(),
                                    item.getThumbnailBitmap(), item.getSize(),
                                    item.isVisited(), item.getTime(),
                                    mWidgetShowingIdx + 1, mVideoList.size(),
                                    mIsUserLogined);

                            // Advance and rearm the loop; each tick shows the next item ten
                            // seconds after the previous one.
                            mWidgetShowingIdx++;
                            mHandler.sendEmptyMessageDelayed(MSG_WIDGET_UPDATE, WIDGET_UPDATE_INTERVAL);
                        }
                    }
                    break;

                case MSG_UPDATE_ONLINE_VIDEOS:
                    logger.i("Message: online update: lastUpdateTime="
                            + new Date(mLastUpdateTime).toString());

                    // The timestamp is taken and saved when the request starts, not when it
                    // succeeds, so the two-hour interval is measured from the attempt.
                    mLastUpdateTime = System.currentTimeMillis();
                    writeLastUpdateTime(mLastUpdateTime);


                    // Runs the HTTP request on a new thread; its outcome comes back as
                    // MSG_UPDATE_TOTAL_COMPLETED plus MSG_UPDATE_VIDEO_THUMBNAILS, or as
                    // MSG_NETWORK_ERROR.
                    updateOnlineVideos();

                    // Discards already queued refresh and thumbnail-restart messages, so a
                    // scheduled refresh and a retry do not both fire for this round.
                    mHandler.removeMessages(MSG_UPDATE_ONLINE_VIDEOS);
                    mHandler.removeMessages(MSG_UPDATE_VIDEO_THUMBNAILS);

                    break;
                case MSG_UPDATE_VIDEO_THUMBNAILS:
                    logger.i("Message: update thumbnails");
                    // Restarts the one-at-a-time thumbnail chain at the first item;
                    // MSG_UPDATE_VIDEO_IMAGE then advances it.
                    mItemCurrentPos = 0;
                    updateOnlineVideosIcons();
                    mHandler.removeMessages(MSG_UPDATE_ONLINE_VIDEOS);
                    mHandler.removeMessages(MSG_UPDATE_VIDEO_THUMBNAILS);
                    break;

                case MSG_UPDATE_TOTAL_COMPLETED:
                    logger.i("Message: update total completed");
                    // 如果用户已经登录
                    setUserLogined(true);

                    // The table is cleared and refilled from the whole in-memory list, so it holds
                    // exactly what mVideoList holds; an empty list leaves the stored rows
                    // untouched.
                    if (mVideoList != null && !mVideoList.isEmpty()) {
                        DownloadDao.getInstance(mContext).deleteOnlineVideoAll(); // 清空 --> 添加
                        for (OnlineVideoItem item : mVideoList) {
                            DownloadDao.getInstance(mContext).addOnlineVideoItem(item);
                        }
                        mWidgetShowingIdx = 0;
                        mHandler.sendEmptyMessage(MSG_WIDGET_UPDATE);
                    }
                    // Schedules the next refresh two hours after mLastUpdateTime, which was set
                    // when this request started.
                    scheduleNextOnlineUpdate();
                    break;
                case MSG_NETWORK_ERROR:
                    // the list request failed: it is asked again after a while
                    mHandler.removeMessages(MSG_UPDATE_ONLINE_VIDEOS);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_ONLINE_VIDEOS, UPDATE_INTERVAL_AFTER_FAILED);
                    break;
                case MSG_UPDATE_VIDEO_IMAGE:
                    // Writes the item whose thumbnail was just fetched back to the database, so
                    // the cached list keeps thumbnails across restarts.
                    if (mItemCurrent != null) {
                        long code = DownloadDao.getInstance(mContext).updateOnlineVideoItem(mItemCurrent);
                        logger.i("update img  return long:" + code);
                    }
                    // Moves to the next item even when the fetch failed or was skipped;
                    // updateOnlineVideosIcons ends the chain once the position passes the end.
                    mItemCurrentPos++;
                    updateOnlineVideosIcons();
                    break;
            }
        }
    };

    private BroadcastReceiver mBroadcastRecver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen on restarts the rotation at once; screen off only sets the flag and removes
            // the queued tick.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                logger.i("recved broadcast: screen on");
                mScreenOff = false;
                mHandler.sendEmptyMessage(MSG_WIDGET_UPDATE);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                logger.i("recved broadcast: screen off");
                mScreenOff = true;
                mHandler.removeMessages(MSG_WIDGET_UPDATE);
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is refused; the service works only through start intents.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //
        mContext = getApplicationContext();
        // Main may not have run in this process, so the server host is loaded here too.
        VideoCfg.load(mContext);

        // Receives the list response; it parses the XML into mVideoList before posting completion,
        // so the completion handler already sees the new items.
        mHttpHandler = new AbstractHttpHandler(mContext) {
            @Override
            protected void onFinish() {
                if (getErrCode() != 0) {
                    Message msg = mHandler.obtainMessage(MSG_NETWORK_ERROR);
                    mHandler.sendMessage(msg);
                } else {
                    // Even when parsing adds nothing, both messages below are still sent, so the
                    // existing list is saved again and its thumbnails are fetched again.
                    parseXml(new ByteArrayInputStream(mData), null);
                    // Completion is queued before the thumbnail restart, so the list is saved and
                    // the widget reset before the first thumbnail request starts.
                    mHandler.sendEmptyMessage(MSG_UPDATE_TOTAL_COMPLETED);
                    mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_THUMBNAILS);
                    logger.v("list finish.");
                }
            }
        };

        mImgHttpHandler = new AbstractHttpHandler(mContext) {
            @Override
            protected void onFinish() {
                // A failed thumbnail is left as it is, and the next one is fetched.
                if (getErrCode() == 0) {
                    if (mItemCurrent != null) {
                        // The raw bytes are kept for the database and a decoded, scaled bitmap for
                        // the widget.
                        mItemCurrent.setThumbnail(mData);
                        Bitmap bm = bytesToBitmap(mData);
                        mItemCurrent.setThumbnailBitmap(bm);
                    }
                }
                // Posted on success and failure alike, so one bad URL never stalls the chain.
                mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_IMAGE);
            }
        };

        // register broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onDestroy; the screen on and off actions reach only
        // receivers registered in code.
        registerReceiver(mBroadcastRecver, filter);

        // Decides the login state before the first widget tick is drawn.
        updateUserPassport();

        // Defaults to 0 when nothing was saved, which makes scheduleNextOnlineUpdate's delay
        // negative and the refresh immediate.
        mLastUpdateTime = readLastUpdateTime(0);
        mVideoList = DownloadDao.getInstance(mContext).queryOnlineVideoList();
        logger.i("DB online video list size=" + mVideoList.size() + ", lastUpdate=" + new Date(mLastUpdateTime).toString());
        // No cached items means fetch at once; otherwise only the bitmaps are rebuilt from stored
        // bytes and the refresh waits for its two-hour slot.
        if (mVideoList.isEmpty()) {
            mHandler.sendEmptyMessage(MSG_UPDATE_ONLINE_VIDEOS);
        } else {
            // convert cached thumbnail image bytes to bitmap
            for (OnlineVideoItem item : mVideoList) {
                // Only raw bytes are stored, so bitmaps are decoded again on every start; items
                // without stored bytes get a null bitmap.
                Bitmap bm = bytesToBitmap(item.getThumbnail());
                item.setThumbnailBitmap(bm);

            }
            scheduleNextOnlineUpdate();
        }

        // Messages posted above are handled only after onCreate returns on the main thread, so
        // this field is set before any widget tick reads it.
        mAppWidgetMgr = AppWidgetManager.getInstance(mContext);
        mHandler.sendEmptyMessage(MSG_WIDGET_UPDATE);
    }

    @Override
    public void onDestroy() {
        // Saved so that a later start resumes the two-hour schedule.
        writeLastUpdateTime(mLastUpdateTime);

        unregisterReceiver(mBroadcastRecver);
        // no widget update, list or thumbnail fetch is left for a destroyed service
        mHandler.removeCallbacksAndMessages(null);
        //
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        mContext = getApplicationContext();

        // A sticky service restarted by the system gets no intent.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The update and enabled actions both turn the widget on and draw at once; disabled
            // turns it off and stops the service, whose onDestroy then clears all queued messages.
            if (action.equals("com.garnovex.video.action.appwidget.update")
                    || action.equals("com.garnovex.video.action.appwidget.enabled")) {
                mWidgetEnabled = true;
                mHandler.sendEmptyMessage(MSG_WIDGET_UPDATE);
            } else if (action.equals("com.garnovex.video.action.appwidget.disabled")) {
                logger.i("video widget disabled, stop service");
                mWidgetEnabled = false;
                mHandler.removeMessages(MSG_WIDGET_UPDATE);
                stopSelf();
            }
        }
    }


    /**
     * Delay is the last request time plus two hours minus now; a request 30 minutes ago gives 90
     * minutes, while one 3 hours ago gives minus 60 minutes, so the refresh is posted at once.
     */
    private void scheduleNextOnlineUpdate() {
        long nextUpdateDelay = mLastUpdateTime + AlarmManager.INTERVAL_HOUR * 2 - System.currentTimeMillis();
        if (nextUpdateDelay <= 0) {
            mHandler.sendEmptyMessage(MSG_UPDATE_ONLINE_VIDEOS);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_ONLINE_VIDEOS,
                    nextUpdateDelay);
        }
    }

    /**
     * 检查视频是否存在
     */
    protected boolean isOnlineVideoExist(OnlineVideoItem srcItem) {
        // Matches by OnlineVideoItem.equals; parseXml uses this to skip items the list already
        // holds.
        boolean exist = false;
        if (srcItem != null && mVideoList != null) {
            for (OnlineVideoItem item : mVideoList) {
                if (srcItem.equals(item)) {
                    return true;
                }
            }
        }
        return exist;
    }

    /**
     * 根据srcItem查找列表存在的Item
     */
    protected OnlineVideoItem findExistedOnlineVideo(OnlineVideoItem srcItem) {
        // Returns the list's own instance rather than srcItem, so a caller can change the cached
        // item in place; null when absent or when srcItem is null.
        if (srcItem != null && mVideoList != null) {
            for (OnlineVideoItem item : mVideoList) {
                if (srcItem.equals(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 根据srcItem的缩略图url查找列表存在的Item
     */
    protected OnlineVideoItem findExistedOnlineVideoByThumbnailUrl(OnlineVideoItem srcItem) {
        // Matches on thumbnail URL alone; a null source URL returns null at once.
        if (srcItem != null && srcItem.getThumbnailUrl() != null && mVideoList != null) {
            for (OnlineVideoItem item : mVideoList) {
                if (TextUtils.equals(srcItem.getThumbnailUrl()
                        , item.getThumbnailUrl())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Decodes image bytes, subsampled until the longer side fits the thumbnail size.
     */
    private Bitmap bytesToBitmap(byte[] bytes) {
        // Null or empty input yields null; the first decode reads only the size, and the second
        // decodes with the sample size found in between.
        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // cal scale
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;

            // Compares aspect ratios by cross-multiplying width/height against 70/57; for 280x200,
            // 280*57=15960 is at least 200*70=14000, so the width is limited to 70.
            boolean wider = options.outWidth * THUMBNAIL_HEIGHT >= options.outHeight * THUMBNAIL_WIDTH;
            float initialSize = wider ? options.outWidth : options.outHeight;
            int roundedSize = wider ? THUMBNAIL_WIDTH : THUMBNAIL_HEIGHT;
            // Raises the sample size until the chosen side divided by it is at most the limit; 280
            // wide gives 280, 140 and 93.3 at sizes 1 to 3, then 70 at size 4, which ends the
            // loop.
            for (float size = initialSize; size > roundedSize; size = initialSize / options.inSampleSize) {
                options.inSampleSize++;
            }

            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        return bitmap;
    }

    private void updateOnlineVideos() {
        Thread te = new Thread() {
            @Override
            public void run() {
                // The host is read from VideoCfg on each refresh, so the value loaded in onCreate
                // is used.
                String url = "http://" + VideoCfg.m_strServerHost + "/music/h/ophone/service/video_list.action";
                try {
	                NetworkMgr.getInstance(getApplicationContext())
	                        .doRequestURLSingle("GET", url, null, null, mHttpHandler, true, "", true);
                } catch (Exception e) {
                	logger.e(e);
                	e.printStackTrace();
                	Message msg = mHandler.obtainMessage(MSG_NETWORK_ERROR);
                    mHandler.sendMessage(msg);
				}
            }
        };
        te.start();

    }

    private void updateOnlineVideosIcons() {
        Thread te = new Thread() {
            @Override
            public void run() {
                // A position past the end, or an empty list, ends the chain and resets it for the
                // next MSG_UPDATE_VIDEO_THUMBNAILS.
                if (mItemCurrentPos >= 0 && mItemCurrentPos < mVideoList.size()) {
                    OnlineVideoItem item = mVideoList.get(mItemCurrentPos);
                    String url = item.getThumbnailUrl();
                    logger.i("request pos:" + mItemCurrentPos + " - request url is : " + url);
                    // No thumbnail URL means the item is skipped at once without a request.
                    if (url == null) {
                        mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_IMAGE);
                    } else {
                        // Recorded before the request so mImgHttpHandler's onFinish knows which
                        // item receives the bytes.
                        mItemCurrent = item;
                        try {
                        	NetworkMgr.getInstance(getApplicationContext())
	                                .doRequestURLSingle("GET", url, null, null, mImgHttpHandler, true, "", true);
						} catch (Exception e) {
							logger.e(e);
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_IMAGE);
						}
                    }
                } else {
                    mItemCurrentPos = 0;
                    mItemCurrent = null;
                }
            }
        };
        te.start();

    }

    //解析xml，结果加入mVideoList
    private void parseXml(ByteArrayInputStream bais, String charset) {
        // 创建解析器工厂
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations (external entities) where the parser supports it
        try {
            // This feature makes the parser reject any DOCTYPE; a parser that lacks the feature
            // throws, which is ignored, and parsing goes on.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try {
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            // A document that fails to parse adds nothing, and the list keeps its earlier items.
            Document doc = docBuilder.parse(bais);
            Element root = doc.getDocumentElement();
            NodeList videolist = root.getElementsByTagName("video");
            if (videolist != null && videolist.getLength() > 0) {
                int len = videolist.getLength();
                logger.d("nodes len: " + len);
                // 遍历video中的每个element节点
                for (int i = 0; i < len; i++) {
                    try {
                        // Any failure inside this try drops only this video element, and the loop
                        // continues with the next one.
                        OnlineVideoItem obj = OnlineVideoItem.class.newInstance();
                        Element node = (Element) videolist.item(i);
                        NodeList nodeList = node.getElementsByTagName("name");
                        if (nodeList != null && nodeList.getLength() > 0) {
                            // Only the first matching element's first child is read; an empty
                            // element has no child and leaves the field unset.
                            Node child = nodeList.item(0).getFirstChild();
                            if (child != null) {
                                String value = child.getNodeValue();
                                obj.setTitle(value);
                            }
                        }
                        nodeList = node.getElementsByTagName("picUrl");
                        if (nodeList != null && nodeList.getLength() > 0) {
                            Node child = nodeList.item(0).getFirstChild();
                            if (child != null) {
                                String value = child.getNodeValue();
                                obj.setThumbnailUrl(value);
                            }
                        }
                        nodeList = node.getElementsByTagName("streamingUrl");
                        if (nodeList != null && nodeList.getLength() > 0) {
                            Node child = nodeList.item(0).getFirstChild();
                            if (child != null) {
                                String value = child.getNodeValue();
                                obj.setStreamingUrl(value);
                            }
                        }
                        nodeList = node.getElementsByTagName("downUrl");
                        if (nodeList != null && nodeList.getLength() > 0) {
                            Node child = nodeList.item(0).getFirstChild();
                            if (child != null) {
                                String value = child.getNodeValue();
                                obj.setDownUrl(value);
                            }
                        }
                        logger.d("add obj");
                        // New items are appended to the existing list; ones already present by
                        // equals are skipped, so old entries are kept rather than replaced.
                        if (!isOnlineVideoExist(obj)) {
                            mVideoList.add(obj);
                        }
                    } catch (Exception ex) {
                        logger.e(ex);
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private long readLastUpdateTime(long defValue) {
        // Uses the same preferences file as writeLastUpdateTime; defValue is returned when no time
        // was ever saved.
        return mContext.getSharedPreferences("com.garnovex.video.prefs", MODE_PRIVATE)
                .getLong(PREF_LAST_UPDATE_TIME, defValue);
    }

    private void writeLastUpdateTime(long value) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.garnovex.video.prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_LAST_UPDATE_TIME, value);
        // commit writes synchronously, so the value is stored before onDestroy continues.
        editor.commit();
    }

    /**
     * 从本地读取用户passport
     */
    public boolean updateUserPassport() {
        // A missing or empty passport marks the user logged out; a present one does not set the
        // logged-in flag, which only a completed refresh does. Returns whether a passport was
        // found.
        String passport = LoginDao.getInstance(mContext).getPassportLocal();
        if (TextUtils.isEmpty(passport)) {
            logger.e("no passport, waiting for user login");

            setUserLogined(false);
            mUserPassport = null;

        } else {
            logger.i("get local passport");
            mUserPassport = passport;
        }

        return mUserPassport != null;
    }

    private void setUserLogined(boolean logined) {
        // Only a real change posts a widget update, so repeated calls with the same value draw
        // nothing.
        if (mIsUserLogined != logined) {
            mIsUserLogined = logined;
            mHandler.sendEmptyMessage(MSG_WIDGET_UPDATE);
        }
    }
}
