package com.garnovex.video.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.utils.DownloadItem;
import com.garnovex.video.utils.OnlineVideoItem;

import java.util.LinkedList;

public class DownloadDao{
	private static final Logger logger = new Logger();
	private static DownloadDao _instance = null;

	public static final String MEDIAID = "mediaid";
	public static final String SHOWNAME = "showname";
	public static final String FILESIZE = "filesize";
	public static final String TIMESTAMP = "timestamp";
	public static final String STATUS = "status";
	public static final String FILENAME = "filename";
	public static final String DOWNLOADSIZE = "downloadsize";
	public static final String TYPE = "type";
	public static final String CONTENTID = "contentid";
	public static final String URL = "url";
	
	
	/**
	 * COLUMN_ID is the primary key of both tables, and COLUMN_TIMESTAMP has the same text as
	 * TIMESTAMP, so both tables carry a "timestamp" column.
	 */
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_STREAMING_URL = "streaming_url";
	private static final String COLUMN_DOWNLOAD_URL = "download_url";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_SIZE = "size";
	private static final String COLUMN_VISITED = "visited";
	private static final String COLUMN_THUMBNAIL  = "thumbnail";
	

	private static final String T_ONLINE_VIDEOS = "t_online_videos";
	/**
	 * The _id column autoincrements, so addOnlineVideoItem gets its id from the insert; thumbnail
	 * is the only column that may hold null.
	 */
	private static final String CREATE_ONLINE_VIDEOS = 
		"create table "+T_ONLINE_VIDEOS+" ( "+
		COLUMN_ID +" integer primary key autoincrement, "+
		COLUMN_TITLE+" text not null, "+
		COLUMN_STREAMING_URL+" text not null, "+
		COLUMN_DOWNLOAD_URL+" text not null, "+
		COLUMN_TIMESTAMP+" long not null, "+
		COLUMN_SIZE +" integer not null, "+
		COLUMN_VISITED+" integer not null, "+
		COLUMN_THUMBNAIL+" blob);";
	
	protected static final String TABLE_NAME = "DownloadTable";

	/**
	 * At version 1, onUpgrade drops both tables and recreates them, so every stored download and
	 * online video is lost when the version number rises.
	 */
	class DownloadDBHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "download.db";
		public DownloadDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The _id column is declared as the integer primary key, so SQLite assigns a rowid
			// when an insert leaves it out, as addDownloadItem does. Both tables are created in
			// this one callback when the database file is first made.
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(TABLE_NAME);
			sb.append(" (");
			sb.append(COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY,");
			sb.append(STATUS + " ingeger not null,");
			sb.append(URL + " text not null,");
			sb.append(TIMESTAMP + " long not null,");
			sb.append(FILENAME + " text not null,");
			sb.append(SHOWNAME + " text not null,");
			sb.append(FILESIZE + " ingeger not null,");
			sb.append(DOWNLOADSIZE + " ingeger not null,");
			sb.append(TYPE + " ingeger not null,");
			sb.append(CONTENTID + " text not null,");
			sb.append(MEDIAID + " ingeger not null);");
			db.execSQL(sb.toString());
			db.execSQL(CREATE_ONLINE_VIDEOS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("DROP TABLE IF EXISTS " + T_ONLINE_VIDEOS + ";");
			onCreate(db);
		}
	}

	private DownloadDBHelper mOpenHelper = null;
	/**
	 * Opened once in the constructor and shared by all methods; this class never closes it.
	 */
	public SQLiteDatabase mDb = null;
	
	private DownloadDao(Context ctx) {
		mOpenHelper = new DownloadDBHelper(ctx);
		mDb = mOpenHelper.getWritableDatabase();
	}
	
	/**
	 * The first call creates the instance; later calls ignore ctx and return that same instance.
	 */
	public static DownloadDao getInstance(Context ctx) {
		if (_instance == null) {
			_instance = new DownloadDao(ctx);
		}
		return _instance;
	}

	/**
	 * Readers and writers index this array by position (0 is _id, 1 status, 2 url, 4 filename, 10
	 * mediaid), so reordering it silently remaps every column.
	 */
	private static final String[] DOWNLOAD_COLUMNS = new String[] {
			COLUMN_ID, STATUS, URL, TIMESTAMP, FILENAME, SHOWNAME, FILESIZE, DOWNLOADSIZE, TYPE, CONTENTID, MEDIAID
	};
	
	public static final String[] mValueProjection = new String[] {
			COLUMN_ID, STATUS
	};
	
	/**
	 * The item id is used only for the duplicate check and is not written; SQLite assigns a fresh
	 * _id, which is returned, or -1 if the insert fails. For example, an item with id 5 and no row
	 * 5 is inserted and may come back with a different id, such as 1.
	 */
	public long addDownloadItem(DownloadItem downloadItem) throws Exception {
		if (downloadItem == null) {
			throw new NullPointerException("null downloadItem");
		}

		if (isDownloadItemExist(downloadItem.getItemId())) {
			throw new Exception("DUPLICATE_DOWNLOAD_ITEM");
		}

		ContentValues values = new ContentValues();
		values.put(DOWNLOAD_COLUMNS[1], downloadItem.getStatus());
		values.put(DOWNLOAD_COLUMNS[2], downloadItem.getUrl());
		values.put(DOWNLOAD_COLUMNS[3], downloadItem.getTimeStep());
		values.put(DOWNLOAD_COLUMNS[4], downloadItem.getFileName());
		values.put(DOWNLOAD_COLUMNS[5], downloadItem.getShowName());
		values.put(DOWNLOAD_COLUMNS[6], downloadItem.getFileSize());
		values.put(DOWNLOAD_COLUMNS[7], downloadItem.getDownloadSize());
		values.put(DOWNLOAD_COLUMNS[8], downloadItem.getType());
		values.put(DOWNLOAD_COLUMNS[9], downloadItem.getContentId());
		values.put(DOWNLOAD_COLUMNS[10], downloadItem.getMediaId());

		return mDb.insert(TABLE_NAME, null, values);
	}

	/**
	 * Returns false both when no row matches and when the query throws, in which case the error is
	 * only logged.
	 */
	private boolean isDownloadItemExist(long itemId) {
		try {
			Cursor c = mDb.query(TABLE_NAME, null, DOWNLOAD_COLUMNS[0] + "='" + itemId + "'", null, null, null, null);
			if(null != c){
				boolean exist = c.getCount() > 0;
				c.close();
				return exist;
			}
		} catch (Exception e) {
			logger.e(e);
		}
		return false;
	}
	
	/**
	 * Removes at most one row, since _id is the primary key; an unknown id changes nothing.
	 */
	public void deleteDownloadItem(long itemId) {
		mDb.delete(TABLE_NAME, DOWNLOAD_COLUMNS[0] + "=" + itemId, null);
	}

	/**
	 * Returns null when no row has this id.
	 */
	public DownloadItem queryDownloadItem(long id) {
		DownloadItem downloadItem = null;
		Cursor c = mDb.query(TABLE_NAME, DOWNLOAD_COLUMNS, DOWNLOAD_COLUMNS[0] + "=" + id, null, null, null, null);
		if(c != null){
			if (c.moveToFirst()) {
				downloadItem = toDownloadItem(c);
			}
			c.close();
		}
		return downloadItem;
	}
	
	/**
	 * Requires an exact url match plus the finished status; if several rows match, only the first
	 * one returned is mapped. String.valueOf turns a null url into the text "null", which is then
	 * searched literally.
	 */
	public DownloadItem findDownloadedItemByUrl(String url) {
		DownloadItem downloadItem = null;
		// status 3 marks a finished download
		Cursor c = mDb.query(TABLE_NAME, null, DOWNLOAD_COLUMNS[2] + "=? and " + DOWNLOAD_COLUMNS[1] + "=3", new String[]{String.valueOf(url)}, null, null, null);
		if(c != null){
			if (c.moveToFirst()) {
				downloadItem = toDownloadItem(c);
			}
			c.close();
		}
		return downloadItem;
	}
	
	/**
	 * Same lookup as findDownloadedItemByUrl, but keyed on the stored file name.
	 */
	public DownloadItem findDownloadedItemByFileName(String fileName) {
		DownloadItem downloadItem = null;
		Cursor c = mDb.query(TABLE_NAME, null, DOWNLOAD_COLUMNS[4] + "=? and " + DOWNLOAD_COLUMNS[1] + "=3", new String[]{String.valueOf(fileName)}, null, null, null);
		if(c != null){
			if (c.moveToFirst()) {
				downloadItem = toDownloadItem(c);
			}
			c.close();
		}
		return downloadItem;
	}
	
	/**
	 * Columns are found by name, not position, so this works both with the DOWNLOAD_COLUMNS
	 * projection and with the all-column queries. mediaId is not a constructor argument, so it is
	 * set afterwards.
	 */
	private DownloadItem toDownloadItem(Cursor c) {
		if (c == null) {
			return null;
		}
		int id = c.getInt(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[0]));
		int status = c.getInt(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[1]));
		String url = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[2]));
		long timeStep = c.getLong(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[3]));
		String fileName = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[4]));
		String showName = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[5]));
		long fileSize = c.getLong(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[6]));
		long finishedSize = c.getLong(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[7]));
		int type = c.getInt(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[8]));
		String contentId = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[9]));
		long mediaId = c.getLong(c.getColumnIndexOrThrow(DOWNLOAD_COLUMNS[10]));
		DownloadItem item = new DownloadItem(id, status, url, timeStep, fileName, showName, fileSize, finishedSize, type, contentId);
		item.setMediaId(mediaId);
		return item;
	}

	/**
	 * A null status returns every row; otherwise only rows with that exact status, for example 3
	 * for finished downloads. No ordering is requested, so rows come back in SQLite's own order.
	 * The cursor is closed in finally even if mapping a row throws.
	 */
	public LinkedList<DownloadItem> queryDownloadList(Integer status) {
		Cursor c;
		if(status == null) {
			c = mDb.query(TABLE_NAME, DOWNLOAD_COLUMNS, null, null, null, null, null);
		} else {
			c = mDb.query(TABLE_NAME, DOWNLOAD_COLUMNS, DOWNLOAD_COLUMNS[1] + "=" + status, null, null, null, null);
		}
		LinkedList<DownloadItem> list = new LinkedList<DownloadItem>();
		if(null != c){
			try {
				while (c.moveToNext()) {
					DownloadItem downloadItem = toDownloadItem(c);
					list.add(downloadItem);
				}
			} finally {
				c.close();
			}
		}
		return list;
	}

	/**
	 * Overwrites all ten data columns of the row whose _id equals the item id and returns the
	 * number of rows changed, 0 if none. A null item throws NullPointerException here.
	 */
	public int updateDownloadItem(DownloadItem downloadItem) {
		ContentValues values = new ContentValues();
		values.put(DOWNLOAD_COLUMNS[1], downloadItem.getStatus());
		values.put(DOWNLOAD_COLUMNS[2], downloadItem.getUrl());
		values.put(DOWNLOAD_COLUMNS[3], downloadItem.getTimeStep());
		values.put(DOWNLOAD_COLUMNS[4], downloadItem.getFileName());
		values.put(DOWNLOAD_COLUMNS[5], downloadItem.getShowName());
		values.put(DOWNLOAD_COLUMNS[6], downloadItem.getFileSize());
		values.put(DOWNLOAD_COLUMNS[7], downloadItem.getDownloadSize());
		values.put(DOWNLOAD_COLUMNS[8], downloadItem.getType());
		values.put(DOWNLOAD_COLUMNS[9], downloadItem.getContentId());
		values.put(DOWNLOAD_COLUMNS[10], downloadItem.getMediaId());
		return mDb.update(TABLE_NAME, values, DOWNLOAD_COLUMNS[0] + "=" + downloadItem.getItemId(), null);
	}
	
	/**
	 * Despite the variable name, the result is the count of rows updated (0 or 1), or -1 for a
	 * null item.
	 */
	public long updateOnlineVideoItem(OnlineVideoItem item){
		long id = -1;
		if(item!=null){
			ContentValues values = new ContentValues();
			values.put(COLUMN_TITLE, item.getTitle());
			values.put(COLUMN_TIMESTAMP, item.getTime());
			values.put(COLUMN_SIZE, item.getSize());
			values.put(COLUMN_STREAMING_URL, item.getStreamingUrl());
			values.put(COLUMN_DOWNLOAD_URL, item.getDownUrl());
			// The boolean is stored as 1 or 0; toOnlineVideoItem reads any positive value back as
			// true.
			values.put(COLUMN_VISITED, item.isVisited()?1:0);
			values.put(COLUMN_THUMBNAIL, item.getThumbnail());
			id = mDb.update(T_ONLINE_VIDEOS, values, COLUMN_ID+"="+item.getId(), null);
		}
		return id;
	}

	/**
	 * The generated id is written back into the item, so the caller can later update or delete it.
	 * A failed insert returns -1, and that -1 is also stored in the item.
	 */
	public long addOnlineVideoItem(OnlineVideoItem item) {
		long id = -1;
		if(item!=null){
			ContentValues values = new ContentValues();
			values.put(COLUMN_TITLE, item.getTitle());
			values.put(COLUMN_TIMESTAMP, item.getTime());
			values.put(COLUMN_SIZE, item.getSize());
			values.put(COLUMN_STREAMING_URL, item.getStreamingUrl());
			values.put(COLUMN_DOWNLOAD_URL, item.getDownUrl());
			values.put(COLUMN_VISITED, item.isVisited()?1:0);
			values.put(COLUMN_THUMBNAIL, item.getThumbnail());
			id = mDb.insert(T_ONLINE_VIDEOS, null, values);
			item.setId(id);
		}
		return id;
	}

	public void deleteOnlineVideoItem(long id) {
		mDb.delete(T_ONLINE_VIDEOS, COLUMN_ID+"="+id, null);
	}

	public void deleteOnlineVideoAll() {
		mDb.delete(T_ONLINE_VIDEOS, null, null);
	}

	/**
	 * Returns null when no row has this id.
	 */
	public OnlineVideoItem queryOnlineVideoItem(long id) {
		OnlineVideoItem item = null;
		Cursor c = mDb.query(T_ONLINE_VIDEOS, null, COLUMN_ID + "="+ id, null,
				null, null, null);
		if(null != c){
			if(c.moveToFirst()){
				item = toOnlineVideoItem(c);
			}
			c.close();
		}
		return item;
	}
	
	/**
	 * Each field is read by column name, so the all-column query in queryOnlineVideoItem and
	 * queryOnlineVideoList supplies everything needed.
	 */
	private OnlineVideoItem toOnlineVideoItem(Cursor c) {
		if (c == null) {
			return null;
		}
		OnlineVideoItem item = new OnlineVideoItem();
		item.setId(c.getInt(c.getColumnIndexOrThrow(COLUMN_ID)));
		item.setSize(c.getInt(c.getColumnIndexOrThrow(COLUMN_SIZE)));
		item.setTitle(c.getString(c.getColumnIndexOrThrow(COLUMN_TITLE)));
		item.setDownUrl(c.getString(c.getColumnIndexOrThrow(COLUMN_DOWNLOAD_URL))); 
		item.setStreamingUrl(c.getString(c.getColumnIndexOrThrow(COLUMN_STREAMING_URL)));
		item.setTime(c.getLong(c.getColumnIndexOrThrow(COLUMN_TIMESTAMP)));
		item.setVisited(c.getShort(c.getColumnIndexOrThrow(COLUMN_VISITED))>0?true:false);
		item.setThumbnail(c.getBlob(c.getColumnIndexOrThrow(COLUMN_THUMBNAIL)));
		return item;
	}

	public LinkedList<OnlineVideoItem> queryOnlineVideoList() {
		// Sorted by timestamp descending, so the newest entry comes first.
		Cursor c = mDb.query(T_ONLINE_VIDEOS, null, null, null, null, null, COLUMN_TIMESTAMP+" desc");
		LinkedList<OnlineVideoItem> list = new LinkedList<OnlineVideoItem>();
		if (null != c) {
			try {
				while (c.moveToNext()) {
					list.add(toOnlineVideoItem(c));
				}
			} finally {
				c.close();
			}
		}
		return list;
	}
	
	/**
	 * A match needs all three of title, streaming URL and download URL; size, time, visited and
	 * thumbnail are ignored. Null fields become the text "null" through String.valueOf, and a null
	 * item returns false.
	 */
	public boolean isOnlineVideoExist(OnlineVideoItem item){
		if(item != null){
			Cursor c = mDb.query(T_ONLINE_VIDEOS, new String[]{COLUMN_ID}, COLUMN_TITLE+"=? and "
					+COLUMN_STREAMING_URL+"=? and "+COLUMN_DOWNLOAD_URL+"=?", 
					new String[]{String.valueOf(item.getTitle()), String.valueOf(item.getStreamingUrl()), String.valueOf(item.getDownUrl())},
					null, null, null);
			if(null != c){
				boolean exist = c.getCount() > 0;
				c.close();
				return exist;
			}
		}
		return false;
	}

}
