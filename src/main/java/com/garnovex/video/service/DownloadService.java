/*
 * Runs a queue of downloads as an Android service, loading the list from DownloadDao on create and
 * saving each item back on destroy, and is driven through the static helpers or the bound
 * IDownloadService stub. Starting an item sets it RUNNING and hands a GET request to NetworkMgr on
 * a new thread, with a Range header when a partial file exists. DownloadHttpHandler appends the
 * body to the .part file and, when no error code is set, renames and scans it. Completion or a
 * stopped transfer is posted to m_svcHandler, which saves the item and starts the next WAITING
 * item of the same type after it. The item status, shared by the handler and the public calls,
 * decides which calls take effect.
 */
package com.garnovex.video.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.DownloadItem;
import com.garnovex.video.utils.MIMEMap;
import com.garnovex.video.utils.VideoCfg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This service keeps the download queue in memory, loaded from DownloadDao. It downloads each item
 * into a ".part" file on a background thread, renames the file when it is complete, and registers
 * it with the media store (MediaStore.scanFile). Item state changes arrive through m_svcHandler.
 */
public class DownloadService extends Service {

    /**
     * onCreate starts a queued item only when nothing of this type is running, and its search
     * looks only at items of this type.
     */
    private static final int DEFAULT_TYPE = DownloadItem.TYPE_VIDEO;

    /**
     * Id of the status notification; stopService cancels it before stopping the service.
     */
    public static final int DOWNLOAD_SERVICE_STATUS = -10;

    final static Logger logger = new Logger();

    /**
     * Set by the constructor and cleared at the end of onDestroy, so startService and stopService
     * can tell whether an instance exists.
     */
    private static DownloadService m_instance = null;

    public static DownloadService getinstance() {
        return m_instance;
    }

    /**
     * Sends the start intent only when no instance exists; otherwise the call does nothing.
     * onCreate then restores the queue and may start a download.
     */
    public static void startService(Context ctx) {
        logger.v("startService() ---> Enter");

        if (m_instance == null) {
            Intent i = new Intent(ctx, DownloadService.class);
            ctx.startService(i);
            logger.v("startService() ---> Exit");
        }
    }

    /**
     * Does nothing without an instance. Otherwise it cancels the notification and calls stopSelf,
     * which leads to onDestroy saving every item.
     */
    public static void stopService() {
        logger.v("stopService() ---> Enter");

        if (m_instance != null) {
            NotificationManager nm = (NotificationManager) m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(DOWNLOAD_SERVICE_STATUS);
            m_instance.stopSelf();
            logger.v("stopService() ---> Exit");
        }
    }

    private static final String FILE_SUFFIX = ".part";

    private static final String ITEM_ID = "itemId";

    /**
     * In-memory queue, null until onCreate runs; its order decides which WAITING item the
     * round-robin search picks next, and new items are appended at the end.
     */
    private LinkedList<DownloadItem> mDownloadList = null;
    private DownloadDao mDao = null;

    public DownloadService() {
        super();
        m_instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDao = DownloadDao.getInstance(getApplicationContext());
        // The whole stored queue is restored here before any status is adjusted.
        mDownloadList = mDao.queryDownloadList(null);

        for (DownloadItem item : mDownloadList) {
            logger.d(item.toString());
            switch (item.getStatus()) {
                // Items stored as INIT become WAITING, so nextRunningItem can pick them.
                case DownloadItem.INIT:
                    item.setStatus(DownloadItem.WAITING);
                    break;
                // An item still running when the service stopped is set waiting first, so
                // startDownload accepts it and it resumes from its .part file.
                case DownloadItem.RUNNING:
                    item.setStatus(DownloadItem.WAITING);
                    startDownload(item);
                    break;
            }
        }

        // A running item resumed by the loop above is already RUNNING, so in that case no second
        // item is started.
        if (getRunningItemCount(DEFAULT_TYPE) == 0) {
            startDownloadNext(DEFAULT_TYPE);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Each item is saved with its current status and sizes, so a PAUSED or RUNNING item is
        // back in the list on the next onCreate.
        for (DownloadItem item : mDownloadList) {
            mDao.updateDownloadItem(item);
        }

        m_instance = null;
    }

    /**
     * These characters are stripped from file names; the map built below lets isIllegalChar test
     * each character with a single lookup.
     */
    public static final char [] FILENAME_ILLEGAL_CHARS = {':','\\', '/', '*', '>', '<', '?', '|', '\"'};
    private static final Map<Character, Boolean> sIllegalCharsMap;
    static {
        sIllegalCharsMap = new HashMap<>(FILENAME_ILLEGAL_CHARS.length);
        for (int i=0;i<FILENAME_ILLEGAL_CHARS.length;i++) {
            char c = FILENAME_ILLEGAL_CHARS[i];
            sIllegalCharsMap.put(c, true);
        }
    }

    /**
     * Entry point for the binder; an unknown or negative id is ignored without a log.
     */
    public void startDownload(long itemId) {
        DownloadItem item = getDownloadItem(itemId);
        if (item != null) {
            startDownload(item);
        }
    }

    private void startDownload(DownloadItem item) {
        if (item != null) {
            int status = item.getStatus();
            // RUNNING (what getRunningItemCount counts), FINISHED (set on completion) and ABORTED
            // (set by abortDownload) are refused. RUNNING is set before the request, so the item
            // counts as running at once.
            if (DownloadItem.RUNNING != status
                    && DownloadItem.FINISHED != status
                    && DownloadItem.ABORTED != status) {
                item.setStatus(DownloadItem.RUNNING);
                download(item.getItemId(), item.getUrl(), item.getFileName());
            } else {
                logger.e("start download: illegal item status " + status);
            }
        }
    }

    /**
     * Starts the first WAITING item of the type, scanning from index 0, and returns it, or null
     * when none is waiting.
     */
    private DownloadItem startDownloadNext(int downloadType) {
        DownloadItem item = nextRunningItem(downloadType);
        if (item != null) {
            startDownload(item);
        }
        return item;
    }

    /**
     * Continues the round-robin after curItemId, so items after the one just handled are tried
     * before earlier ones.
     */
    private DownloadItem startDownloadNext(int downloadType, long curItemId) {
        DownloadItem item = nextRunningItemById(downloadType, curItemId);
        if (item != null) {
            startDownload(item);
        }

        return item;
    }

    /**
     * Returns the index after curItemId's position, wrapping to 0 after the last item; an id not
     * in the list also gives 0. With three items, an id at index 2 gives 0 and an id at index 0
     * gives 1.
     */
    private int nextItemIndex(long curItemId) {
        int idx = 0;
        for (int i=0;i<mDownloadList.size();i++) {
            DownloadItem item = mDownloadList.get(i);
            if (item.getItemId() == curItemId) {
                idx = i == mDownloadList.size() - 1 ? 0 : i + 1;
                break;
            }
        }

        return idx;
    }

    /**
     * Counts RUNNING items of the type; the add and create paths start a new item only when this
     * is 0.
     */
    public int getRunningItemCount(int downloadType) {
        int cnt = 0;
        for (DownloadItem item : mDownloadList) {
            if (DownloadItem.RUNNING == item.getStatus() && item.getType() == downloadType) {
                ++cnt;
            }
        }

        return cnt;
    }

    private DownloadItem nextRunningItemById(int downloadType, long curItemId) {
        int idx = nextItemIndex(curItemId);
        return nextRunningItem(downloadType, idx);
    }

    private DownloadItem nextRunningItem(int downloadType) {
        return nextRunningItem(downloadType, 0);
    }

    /**
     * This is a round-robin search: from idx to the end, then from 0 to idx - 1, so each item is
     * checked once. An out-of-range idx counts as 0. It returns the first item of the type with
     * status WAITING, or null when there is none, including on an empty list.
     */
    private DownloadItem nextRunningItem(int downloadType, int idx) {
        if (idx < 0 || idx >= mDownloadList.size()) {
            idx = 0;
        }

        DownloadItem item = null;
        for (int i=idx; i < mDownloadList.size(); i++) {
            item = mDownloadList.get(i);
            if (item.getStatus() == DownloadItem.WAITING && item.getType() == downloadType) {
                return item;
            }
        }

        for (int i=0;i<idx;i++) {
            item = mDownloadList.get(i);
            if (item.getStatus() == DownloadItem.WAITING && item.getType() == downloadType) {
                return item;
            }
        }

        return null;
    }

    /**
     * Linear search by id. A negative id returns null at once, which is how the handler rejects a
     * message that lacks itemId and so reads -1.
     */
    public DownloadItem getDownloadItem(long itemId) {
        if (itemId >= 0) {
            for (DownloadItem item : mDownloadList) {
                if (item.getItemId() == itemId)
                    return item;
            }
        }

        return null;
    }

    /**
     * Path of the partial file under VideoCfg.fileStoreDir: for clip.mp4 it ends in clip.mp4.part.
     * The finished file has the same path without the suffix.
     */
    private String getDownloadFilePath (String filename) {
        return VideoCfg.fileStoreDir + filename + FILE_SUFFIX;
    }

    private boolean isIllegalChar(char c) {
        return sIllegalCharsMap.containsKey(c);
    }

    /**
     * Returns the name with every character from FILENAME_ILLEGAL_CHARS removed, so a:b?.mp4
     * becomes ab.mp4. A null or empty name comes back unchanged, and a name made only of such
     * characters becomes empty, which callers check.
     */
    private String filtIllegallCharsOfFilename(String filename) {
        String nfn = filename;
        if (!TextUtils.isEmpty(filename)) {
            StringBuffer sb = new StringBuffer(filename.length());
            for (int i=0;i<filename.length();i++) {
                char c = filename.charAt(i);
                if (!isIllegalChar(c)) {
                    sb.append(c);
                }
            }

            nfn = sb.toString();
        }

        return nfn;
    }

    /**
     * Adds each DownloadItem without starting it, and logs and skips any other object. Afterwards
     * only the first DownloadItem is started, and only when nothing of its type is running; the
     * others wait for the chain of completions in m_svcHandler.
     */
    public void addToDownload(List list) {
        if (list != null) {
            DownloadItem firstItem = null;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof DownloadItem) {
                    DownloadItem item = (DownloadItem) o;
                    addToDownload(item, false);

                    if (firstItem == null) {
                        firstItem = item;
                    }
                } else {
                    logger.e("unkown object type in list");
                }
            }

            if (firstItem != null && getRunningItemCount(firstItem.getType()) == 0) {
                startDownload(firstItem);
            }
        } else {
            logger.e("add null list to download");
        }
    }

    /**
     * With doStart true, the newly added item starts only when no item of its type is running;
     * with false, it is left WAITING for the caller.
     */
    private void addToDownload(DownloadItem item, boolean doStart) {
        if (item != null) {
            // An id already in the list is not added a second time. startDownload is called
            // on the listed item instead, which refuses it while it runs or once it is done.
            item.setStatus(DownloadItem.WAITING);
            Iterator<DownloadItem> it = mDownloadList.iterator();

            while (it.hasNext()) {
                DownloadItem it_item = it.next();
                if (it_item.getItemId() == item.getItemId()) {
                    startDownload(it_item);
                    return;
                }
            }

            // The name is filtered before the item is added; an item whose name filters to empty
            // is dropped with a log and never enters the list.
            String nfn = filtIllegallCharsOfFilename(item.getFileName());
            if (TextUtils.isEmpty(nfn)) {
                logger.e("totally consists of illegal chars, filename:" + item.getFileName());
                return;
            }
            item.setFileName(nfn);

            logger.i("add item " + item.getItemId() + ", " + item.getFileName() + "," + item.getUrl());

            mDownloadList.add(item);

            if (doStart && getRunningItemCount(item.getType()) == 0) {
                startDownload(item);
            }
        }
    }

    /**
     * Builds a DownloadItem from the fields and adds it with doStart true; addToDownload replaces
     * the given status with WAITING.
     */
    public void addToDownload(long itemId, int status, String url, long timeStep, String filename, String showName
            , long fileSize, long downloadSize, int downloadType, String contentid) {
        addToDownload(new DownloadItem(itemId, status, url, timeStep, filename, showName, fileSize, downloadSize, downloadType, contentid), true);
    }

    public void abortDownload(long itemId) {
        logger.i("abort download item:" + itemId);
        DownloadItem item = getDownloadItem(itemId);
        if (item != null) {
            // An item that is not running is removed at once, with its files and its database row.
            // A running item is only marked ABORTED, and onDataRecved stops it at its next chunk.
            if (item.getStatus() == DownloadItem.ABORTED) {
                logger.w("download item has been aborted, " + itemId);
            } else if (item.getStatus() != DownloadItem.RUNNING) {
                removeDownload(itemId);
            } else {
                item.setStatus(DownloadItem.ABORTED);
            }
        } else {
            logger.e("abort: no download item " + itemId);
        }
    }

    // delete db record and remove item from download list
    private boolean removeDownload(long itemId) {
        logger.i("remove download item:" + itemId);
        // Only positive ids are handled. The database row is deleted before the list is searched,
        // so an id that is in the database but not in the list still loses its row while the
        // method returns false.
        if (itemId > 0) {
            mDao.deleteDownloadItem(itemId);

            Iterator<DownloadItem> it = mDownloadList.iterator();
            while (it.hasNext()) {
                DownloadItem item = it.next();
                if (item.getItemId() == itemId) {
                    logger.d("Remove: " + VideoCfg.fileStoreDir + item.getFileName());

                    // Both the final name and the .part name are deleted when present, so removal
                    // works whatever stage the item reached; the store directory is then
                    // rescanned.
                    File f = new File(VideoCfg.fileStoreDir + item.getFileName());
                    if (f.exists()) {
                        f.delete();
                    }

                    f = new File(VideoCfg.fileStoreDir + item.getFileName() + FILE_SUFFIX);
                    if (f.exists()) {
                        f.delete();
                    }

                    MediaStore.scanFile(getContentResolver(), new File(VideoCfg.fileStoreDir));

                    it.remove();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A DAO exception is logged and swallowed, so the handler still goes on to start the next
     * item. Items with negative ids are not saved.
     */
    private void updateDownloadItem(DownloadItem item) {
        if (item != null && item.getItemId() >= 0) {
            try {
                mDao.updateDownloadItem(item);
            } catch (Exception ex) {
                logger.e(ex);
            }
        } else {
            logger.e("update: invalid item=" + item.toString());
        }
    }

    /**
     * Bytes counted so far, or -1 for an unknown id; while a transfer runs, this grows with each
     * chunk written.
     */
    public long downloadedSize(long itemId) {
        DownloadItem item = getDownloadItem(itemId);
        return item != null ? item.getDownloadSize() : -1;
    }

    /**
     * A null type returns the live list itself. With a type, it returns a filtered copy without
     * ABORTED items.
     */
    public List getDownloadList(Integer type) {
        List<DownloadItem> l = mDownloadList;
        if (type != null) {
            l = new ArrayList<DownloadItem>(mDownloadList.size());
            for (DownloadItem item : mDownloadList) {
                if (item.getType() == type && item.getStatus() != DownloadItem.ABORTED) {
                    l.add(item);
                }
            }
        }

        return l;
    }

    public void pauseDownload(long itemId) {
        logger.i("pause download item:" + itemId);
        DownloadItem item = this.getDownloadItem(itemId);
        if (item != null) {
            // Only WAITING or RUNNING items can be paused. A running transfer stops at its
            // next chunk.
            switch (item.getStatus()) {
                case DownloadItem.WAITING:
                case DownloadItem.RUNNING:
                    item.setStatus(DownloadItem.PAUSED);
                    break;
                default:
                    logger.w("download item can't be paused, status=" + item.getStatus());
                    break;
            }
        } else {
            logger.e("pause: no download item " + itemId);
        }
    }

    /**
     * A FINISHED item loses its completed file and a PAUSED one its .part file, so download finds
     * no partial file and requests from byte 0 with no Range header.
     */
    public void restartDownload(long itemId) {
        logger.i("restart download item:" + itemId);
        DownloadItem item = getDownloadItem(itemId);
        if (item != null) {
            String fp = null;
            int status = item.getStatus();
            if (status == DownloadItem.FINISHED) {
                fp = VideoCfg.fileStoreDir + item.getFileName();
            } else if (status == DownloadItem.PAUSED) {
                fp = getDownloadFilePath(item.getFileName());
            } else {
                logger.w("download item can't be restarted, status=" + status);
                return;
            }

            File f = new File(fp);
            logger.i("delete file: " + fp);
            if (f.exists()) {
                boolean succ = f.delete();
                if (!succ) {
                    logger.e("delete file failed: " + fp);
                }
            }

            // The sizes and media id are reset and the status is set to WAITING first, so
            // startDownload accepts the item and sets it to RUNNING.
            item.setDownloadSize(0);
            item.setFileSize(-1);
            item.setMediaId(-1);
            item.setStatus(DownloadItem.WAITING);
            startDownload(item);
        } else {
            logger.e("restart: no download item " + itemId);
        }
    }

    /**
     * An empty url or file name is only logged, and no request is made.
     */
    private void download(Long itemId, final String url, String filename) {
        if (filename == null || filename.length() == 0
                || url == null || url.length() == 0) {
            logger.e("invalid download, url:" + url + ", filename:" + filename);
            return;
        }

        logger.i("start download thread, item " + itemId + "," + filename + "," + url);
        DownloadItem item = getDownloadItem(itemId);
        final DownloadHttpHandler handler = new DownloadHttpHandler(item, getApplicationContext());
        String filepath = getDownloadFilePath(filename);
        File f = new File(filepath);

        // An existing .part file sets the resume point: its length becomes the downloaded size. A
        // 5000-byte file with a known fileSize of 5000 counts as complete, so no request is made
        // and it goes straight to rename and scan. With fileSize -1 (unknown), it is requested
        // again from byte 5000.
        if (f.exists()) {
            item.setDownloadSize(f.length());
            if (item.getDownloadSize() >= item.getFileSize() && item.getFileSize() > 0) {
                logger.i("file has been totally downloaded, id=" + itemId + ", url=" + url);
                // scan
                String nfp = renameDownloadedFile(filepath);
                scanDownloadedFile(itemId, nfp, item.getAttachId());
                return;
            }
        } else {
            item.setDownloadSize(0);
        }

        // The Range start equals the bytes already on disk, so a 4096-byte partial file sends
        // "bytes=4096-".
        final Map<String, String> headers = new HashMap<String, String>(1);
        if (item.getDownloadSize() > 0) {
            headers.put("range", "bytes=" + item.getDownloadSize() + "-");
        }

        // The request runs on a new thread, so this method returns at once; the handler's
        // callbacks update the item and post to m_svcHandler.
        new Thread() {
            public void run() {
                try {
                    NetworkMgr.getInstance(getApplicationContext()).doRequestURLSingle("GET", url, headers, null, handler, true, "", true);
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }.start();
    }

    /**
     * Strips the .part suffix by renaming, so dir/clip.mp4.part becomes dir/clip.mp4. An existing
     * file with the final name is first moved to a .bak copy, which replaces any older .bak.
     * Returns the new path on success; after a failed rename, an exception or a path without the
     * suffix, the input path is returned unchanged.
     */
    private String renameDownloadedFile(String filepath) {
        if (filepath != null && filepath.endsWith(FILE_SUFFIX)) {
            try {
                int idx = filepath.lastIndexOf(FILE_SUFFIX);
                String nfp = filepath.substring(0, idx);

                File f = new File(nfp);
                if (f.exists()) {
                    File back = new File(f.getAbsolutePath() + ".bak");
                    if (back.exists()) {
                        logger.i("delete back file:" + back.getAbsolutePath());
                        back.delete();
                    }

                    logger.i("file(" + f.getAbsolutePath() + ") exists, rename it to " + back.getAbsolutePath());

                    if (!f.renameTo(back)) {
                        logger.e("rename file failed:" + f.getAbsolutePath());
                    }
                }

                File down = new File (filepath);
                if (down.renameTo(f)) {
                    filepath = nfp;
                } else {
                    logger.e("rename file failed: " + down.getAbsolutePath());
                }
            } catch (Exception e) {
                logger.e("rename failed: " + e);
            }
        }

        return filepath;
    }

    /**
     * Scans the file into the media store and posts MSG_DOWNLOAD_COMPLETE with the item id, adding
     * the row's _id as mediaId when the scan returns a uri. The MIME type chosen here is only
     * logged: ctype when given, otherwise taken from the extension, with mp4 when there is none.
     */
    private void scanDownloadedFile(long itemId, String filepath, String ctype) {
        if (filepath != null) {
            Uri uri = null;
            try {
                String mimeType = ctype;
                if (ctype == null || ctype.length() <= 0) {
                    String fext = "mp4";
                    if (filepath != null && filepath.length() > 1) {
                        String nfp = filepath;
                        int idx = filepath.lastIndexOf(FILE_SUFFIX);
                        if (idx > 0) {
                            nfp = filepath.substring(0, idx);
                        }

                        // The extension counts only when its dot comes after the last slash, so
                        // dir.v1/clip keeps mp4 while dir/clip.MKV gives mkv.
                        int index = nfp.lastIndexOf(".");
                        int lastPathSegmentIndex = nfp.lastIndexOf("/");
                        if (index > lastPathSegmentIndex) {
                            fext = nfp.substring(index + 1).toLowerCase();
                        }
                    }
                    mimeType = MIMEMap.getMIMEByFileExt(fext);
                }

                if (mimeType == null) {
                    logger.e("unkown mime of file type");
                }

                long tm1 = System.currentTimeMillis();
                uri = MediaStore.scanFile(getContentResolver(), new File(filepath));

                long tm2 = System.currentTimeMillis();
                logger.d("scan file("+filepath+") spent " + (tm2 - tm1) + "ms, type=" + mimeType + ", uri=" + uri);

                if (uri == null) {
                    logger.e("media scanner scan file failed, " + filepath);
                }
            } catch (Exception e) {
                logger.e(e);
            }

            // The message is sent even when scanning failed; it then carries no mediaId, and the
            // handler stores -1.
            Message msg = m_svcHandler.obtainMessage(MSG_DOWNLOAD_COMPLETE);
            if (uri != null) {
                Cursor cs = getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
                if (cs != null) {
                    if (cs.moveToFirst()) {
                        long mediaId = cs.getLong(0);
                        msg.getData().putLong("mediaId", mediaId);
                    }
                    cs.close();
                }
            }

            msg.getData().putLong(ITEM_ID, itemId);
            m_svcHandler.sendMessage(msg);
        } else {
            logger.e("invalid file:" + filepath);
        }
    }

    /***************************************/
    /***         Message Handle          ***/
    /***************************************/
    private static final int MSG_ERROR = 0;
    /**
     * Message codes for m_svcHandler. Only MSG_START_DOWNLOAD_NEXT and MSG_DOWNLOAD_COMPLETE are
     * acted on; any other code returns without changes.
     */
    private static final int MSG_START_DOWNLOAD = 1;
    private static final int MSG_START_DOWNLOAD_NEXT = 2;
    private static final int MSG_DOWNLOAD_COMPLETE = 3;
    private static final int MSG_DOWNLOAD_PROGRESS = 4;
    private static final int MSG_DOWNLOAD_INTERRUPTED = 5;
    private static final int MSG_DOWNLOAD_ABORTED = 6;

    /**
     * Each message must carry itemId, and a message whose id is no longer in the list is logged
     * and dropped. For the two handled codes, the item is saved and the next WAITING item of its
     * type is started, searching round-robin from the one after it.
     */
    Handler m_svcHandler = new Handler() {
        public void handleMessage(final Message msg) {
            if (msg != null) {
                Bundle data = msg.getData();
                long itemId = data.getLong(ITEM_ID, -1);
                DownloadItem item = getDownloadItem(itemId);
                if (item == null) {
                    logger.e("recved msg(" + msg.what + "): null item with id "+itemId);
                } else {
                    try {
                        switch (msg.what) {
                            // A paused or aborted transfer needs no change here; it goes on to the
                            // save and the start of the next item.
                            case MSG_START_DOWNLOAD_NEXT:
                                break;
                            case MSG_DOWNLOAD_COMPLETE:
                                logger.i("recved msg: download completed, item "+itemId);
                                long mediaId = data.getLong("mediaId", -1);
                                // The size is read from the file on disk under its final name and
                                // overrides any size taken from the response headers; a
                                // 1048576-byte file sets both the downloaded size and the file
                                // size to 1048576.
                                File f = new File(VideoCfg.fileStoreDir + item.getFileName());

                                long fileSize = f.length();
                                item.setDownloadSize(fileSize);
                                if (item.getFileSize() != fileSize) {
                                    item.setFileSize(fileSize);
                                }

                                // The completion time is stored as the time step.
                                item.setTimeStep(System.currentTimeMillis());
                                item.setStatus(DownloadItem.FINISHED);
                                item.setMediaId(mediaId);
                                updateDownloadItem(item);
                                break;
                            default:
                                return;
                        }

                        updateDownloadItem(item);
                        startDownloadNext(item.getType(), item.getItemId());
                    } catch (Throwable e) {
                        logger.e("Exception: " + e);
                    }
                }
            }
        }
    };

    /**
     * Callbacks for one item's HTTP transfer. onStart takes the size, name and type from the
     * headers and opens the .part file, onDataRecved appends each chunk, and onFinish closes the
     * file and, when no error code is set, renames and scans it.
     */
    class DownloadHttpHandler extends AbstractHttpHandler {

        private DownloadItem mItem = null;
        /**
         * Bytes written since the last progress message; reset to 0 each time one is posted.
         */
        private long deltaSize = 0;

        private FileOutputStream mFileOS = null;

        /**
         * A progress message is posted after 30720 bytes or after 1 percent of the file size,
         * whichever comes first. For a 1048576-byte file, the percent test fires first, at 10486
         * bytes; with size -1, the quotient is negative, so only the byte test applies.
         */
        private static final int STAT_SIZE = 30 * 1024;
        private static final int STAT_PERCENT = 1;

        public DownloadHttpHandler(DownloadItem item, Context ctx) {
            super(ctx);

            mItem = item;
        }

        @Override
        protected void onStart() {
            // The total size is taken from the text after the last "/" of Content-Range (for
            // "bytes 100-999/1000" that is "1000"). Without that header, Content-Length is used.
            // Without either, or with an unknown total ("*"), the size stays unknown (-1).
            String v = getSingleHeader("Content-Range");
            String key = "/";
            int index, tmp;
            if (v != null && v.length() > 0) {
                index = v.lastIndexOf(key);
                tmp = index + key.length();
                v = v.substring(tmp);
            } else {
                v = getSingleHeader("Content-Length");
            }
            long fsize = -1;
            try {
                fsize = Long.parseLong(v);
            } catch (NumberFormatException e) {
                logger.w("unknown file size: " + v);
            }
            mItem.setFileSize(fsize);

            logger.d("item " + mItem.getItemId() + ", change file size to " + mItem.getFileSize() + " = downloaded " + mItem.getDownloadSize());

            // filename
            String filename = mItem.getFileName();
            // A name with no dot, or with the dot as the last character, is replaced by the name
            // from Content-disposition. For `attachment; filename="clip.mp4"`, the opening quote
            // after "filename=" is skipped and the trailing quote is cut off, leaving clip.mp4; an
            // unquoted name is taken whole. The show name is only filled in when it is null, and
            // the filtered name is only used when it is not empty.
            int index2 = filename.lastIndexOf(".");
            if (index2 < 0 || index2 >= filename.length() - 1) {
                String fn = getSingleHeader("Content-disposition");

                if (fn != null && fn.length() > 0) {
                    key = "filename=";
                    index = fn.lastIndexOf(key);
                    tmp = index + key.length();
                    fn = fn.substring(fn.startsWith("\"", tmp) ? tmp + 1 : tmp, fn.length());
                    int index_par = fn.lastIndexOf("\"");
                    if (index_par == (fn.length() - 1)) {
                        fn = fn.substring(0, index_par);
                    }

                    if (mItem.getShowName() == null) {
                        mItem.setShowName(fn);
                    }

                    String nfn = filtIllegallCharsOfFilename(fn);
                    if (!TextUtils.isEmpty(nfn)) {
                        mItem.setFileName(nfn);
                    }
                }
            }

            logger.d("FN: " + mItem.getFileName());

            // mimetype
            String ctype = getSingleHeader("Content-Type");
            if (ctype != null && ctype.length() > 0) {
                mItem.setAttachId(ctype);
            }

            // The path uses the name as it stands after the Content-disposition step. An existing
            // file is opened for append so a ranged response continues it; otherwise an empty file
            // is created. If opening fails, mFileOS stays null and onDataRecved stops the transfer
            // at the first chunk.
            String fPath = getDownloadFilePath(mItem.getFileName());
            File f = new File(fPath);

            try {
                if (f.exists()) {
                    mFileOS = new FileOutputStream(f, true);
                } else {
                    f.createNewFile();
                    mFileOS = new FileOutputStream(f);
                }
            } catch (IOException ioe) {
                logger.e(ioe);
            }
        }

        @Override
        protected boolean onDataRecved(byte[] data, int len) {
            int stat = mItem.getStatus();
            // ABORTED (set by abortDownload) or PAUSED (set by pauseDownload) ends the transfer
            // at the next chunk. MSG_START_DOWNLOAD_NEXT makes the service handler persist the
            // item and start the next waiting one, and returning false stops the read loop.
            if (stat != DownloadItem.ABORTED && stat != DownloadItem.PAUSED) {
                if (mFileOS == null) {
                    return false;
                }

                if (data != null && len > 0) {
                    try {
                        mFileOS.write(data, 0, len);
                    } catch (IOException e) {
                        nErrorCode = ConstDef.FILE_WRITE_FAILED;
                        return false;
                    }
                }
                // The downloaded size is a running total that starts from the resume offset set in
                // download.
                mItem.setDownloadSize(mItem.getDownloadSize() + len);

                deltaSize += len;
                if (deltaSize >= STAT_SIZE || ((deltaSize * 100) / mItem.getFileSize() >= STAT_PERCENT)) {
                    Message msg = m_svcHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS);
                    msg.getData().putLong("itemId", mItem.getItemId());
                    msg.getData().putLong("downloadedSize", deltaSize);
                    m_svcHandler.sendMessage(msg);
                    deltaSize = 0;
                }
            } else {
                Message msg = m_svcHandler.obtainMessage(MSG_START_DOWNLOAD_NEXT);
                msg.getData().putLong("itemId", mItem.getItemId());
                m_svcHandler.sendMessage(msg);
                return false;
            }

            return true;
        }

        @Override
        protected void onFinish() {
            logger.d("onFinish: " + getErrCode());
            if (mFileOS != null) {
                try {
                    mFileOS.close();
                    mFileOS = null;

                    if (0 == getErrCode()) {
                        // The path is rebuilt from the item's current file name, which onStart may
                        // have replaced with the Content-disposition name.
                        String nfp = renameDownloadedFile(getDownloadFilePath(mItem.getFileName()));

                        scanDownloadedFile(mItem.getItemId(), nfp, mItem.getAttachId());
                    }
                } catch (IOException e) {
                    logger.e(e);
                }
            }
        }
    }

    /**
     * Binder handed out by onBind. Each method forwards to the service method of the same name,
     * except that addToDownloadList calls the list overload of addToDownload and
     * getTotalDownloadList calls getDownloadList(null).
     */
    IDownloadService.Stub mBinder = new IDownloadService.Stub() {

        private DownloadService service = DownloadService.this;

        public void startDownload(long itemId) throws RemoteException {
            service.startDownload(itemId);
        }

        public void abortDownload(long itemId) throws RemoteException {
            service.abortDownload(itemId);
        }

        public long downloadedSize(long itemId) throws RemoteException {
            return service.downloadedSize(itemId);
        }

        public void addToDownload(long itemId, int status, String url, long timeStep,
                                  String filename, String showName, long fileSize, long downSize, int downloadType, String contentId) throws RemoteException {
            service.addToDownload(itemId, status, url, timeStep, filename, showName, fileSize, downSize, downloadType, contentId);
        }

        public void addToDownloadList(List slist) throws RemoteException {
            service.addToDownload(slist);
        }

        public void pauseDownload(long itemId) throws RemoteException {
            service.pauseDownload(itemId);
        }

        public void restartDownload(long itemId) throws RemoteException {
            service.restartDownload(itemId);
        }

        // The int is boxed to a non-null Integer, so this returns a filtered copy; only
        // getTotalDownloadList returns the live list.
        public List getDownloadList(int type) throws RemoteException {
            return service.getDownloadList(type);
        }

        @Override
        public List getTotalDownloadList() throws RemoteException {
            return service.getDownloadList(null);
        }
    };
}
