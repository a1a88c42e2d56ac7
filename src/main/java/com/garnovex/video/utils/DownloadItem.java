/*
 * Holds the state of one download task (row id, status, URL, file and display names, byte counts,
 * media identifiers) and can cross component boundaries as a Parcelable. writeToParcel and the
 * private Parcel constructor must handle fields in the same order, because the parcel stores no
 * field names. compareTo sorts items by status code ascending, then by newest timestamp first.
 * Only the status accessors are synchronized; all other fields are read and written without
 * locking.
 */
package com.garnovex.video.utils;

import android.os.Parcel;
import android.os.Parcelable;

/** Data item for download task. */
public class DownloadItem implements Comparable, Parcelable {

	/**
	 * Values for the type field; the URL constructor defaults to TYPE_VIDEO.
	 */
	public static final int TYPE_AUDIO = 0;
	public static final int TYPE_VIDEO = 1;

	private long id; // _id as rowid
	private int status; // download status
	private String url; // download url
	/**
	 * Epoch milliseconds, set from System.currentTimeMillis in the URL constructor; among items
	 * with equal status, compareTo puts the larger value first.
	 */
	private long timestep;
	private String fileName;
	private String showName;
	/**
	 * Starts at -1 in the URL constructor, and InputVideo sets -1 again explicitly.
	 */
	private long fileSize; // file size
	private long downloadSize; // downloaded size
	private String contentId;
	private String group;
	private String attachId;
	private long mediaId;
	private int type;

	/**
	 * Lowest status code, so compareTo sorts an INIT item ahead of every WAITING, RUNNING, PAUSED,
	 * FINISHED or ABORTED one.
	 */
	public static final int INIT = -1;

	/** download status,waiting for process*/
	public static final int WAITING = 0;

	/** download status,in process*/
	public static final int RUNNING = 1;
	/** download status,manully paused.*/
	public static final int PAUSED = 2;
	/** download status,completed*/
	public static final int FINISHED = 3;
	/** download status,aborted */
	public static final int ABORTED = 4;

	/*----------------------------------------------------------------------*/
	public DownloadItem(String url, String sName) {
		// String fields start empty rather than null, and id and mediaId start at -1, so a new
		// item has no row id yet.
		this.url = url;
		fileName = "";
		showName = sName;
		id = -1;
		status = INIT;
		fileSize = -1;
		downloadSize = 0;
		// The creation time becomes the secondary sort key in compareTo.
		timestep = System.currentTimeMillis();
		contentId = "";
		group = "";
		attachId = "";
		mediaId = -1;
		type = TYPE_VIDEO;
	}

	/*----------------------------------------------------------------------*/
	@Override
	public int describeContents() {
		// Returns 0, meaning the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This sequence is the wire format: type sits between downloadSize and contentId. Adding
		// or moving a field here needs the same change in the private Parcel constructor.
		out.writeLong(id);
		out.writeInt(status);
		out.writeString(url);
		out.writeLong(timestep);
		out.writeString(fileName);
		out.writeString(showName);
		out.writeLong(fileSize);
		out.writeLong(downloadSize);
		out.writeInt(type);
		out.writeString(contentId);
		out.writeString(group);
		out.writeString(attachId);
		out.writeLong(mediaId);
	}

	/**
	 * Android looks up this public static field to rebuild items from a parcel; it is raw-typed,
	 * but both methods return DownloadItem values.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public DownloadItem createFromParcel(Parcel in) {
			return new DownloadItem(in);
		}

		public DownloadItem[] newArray(int size) {
			return new DownloadItem[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel wrote; a mismatch would shift every later value
	 * into the wrong field or type.
	 */
	private DownloadItem(Parcel in) {
		id = in.readLong();
		status = in.readInt();
		url = in.readString();
		timestep = in.readLong();
		fileName = in.readString();
		showName = in.readString();
		fileSize = in.readLong();
		downloadSize = in.readLong();
		type = in.readInt();
		contentId = in.readString();
		group = in.readString();
		attachId = in.readString();
		mediaId = in.readLong();
	}

	/*----------------------------------------------------------------------*/
	public DownloadItem(long id, int status, String url, long timeStep, String fileName, String showName, long fileSize, long downloadSize, int type, String contentid) {
		// group and attachId are not assigned here, so they stay null, unlike in the URL
		// constructor, which sets them to empty strings; mediaId is always reset to -1.
		this.id = id;
		this.status = status;
		this.url = url;
		this.timestep = timeStep;
		this.fileName = fileName;

		this.showName = showName;

		this.fileSize = fileSize;
		this.downloadSize = downloadSize;

		this.type = type;
		this.contentId = contentid;

		mediaId = -1;
	}

	/*----------------------------------------------------------------------*/
	public long getItemId() {
		return id;
	}

	/*----------------------------------------------------------------------*/
	public void setItemId(long id) {
		this.id = id;
	}

	/*----------------------------------------------------------------------*/
	public synchronized int getStatus() {
		// Synchronized together with setStatus, so a thread reading the status sees the latest
		// value written by another thread.
		return status;
	}

	/*----------------------------------------------------------------------*/
	public synchronized void setStatus(int status) {
		this.status = status;
	}

	/*----------------------------------------------------------------------*/
	public String getUrl() {
		return url;
	}

	/*----------------------------------------------------------------------*/
	public long getTimeStep() {
		return timestep;
	}

	/*----------------------------------------------------------------------*/
	public void setTimeStep(long time) {
		timestep = time;
	}

	/*----------------------------------------------------------------------*/
	public String getFileName() {
		return fileName;
	}

	/*----------------------------------------------------------------------*/
	public void setFileName(String name) {
		fileName = name;
	}

	/*----------------------------------------------------------------------*/
	public String getShowName() {
		return showName;
	}

	/*----------------------------------------------------------------------*/
	public void setShowName(String name) {
		showName = name;
	}

	/*----------------------------------------------------------------------*/
	public long getFileSize() {
		return fileSize;
	}

	/*----------------------------------------------------------------------*/
	public void setFileSize(long size) {
		fileSize = size;
	}

	/*----------------------------------------------------------------------*/
	public long getDownloadSize() {
		return downloadSize;
	}

	/*----------------------------------------------------------------------*/
	public void setDownloadSize(long size) {
		downloadSize = size;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	/**
	 * No setter exists; the value comes only from the URL constructor (empty) or from a parcel.
	 */
	public String getGroupCode() {
		return group;
	}
	
	public String getAttachId() {
		return attachId;
	}

	public void setAttachId(String attachId) {
		this.attachId = attachId;
	}

	/*----------------------------------------------------------------------*/
	public long getMediaId() {
		return mediaId;
	}

	/*----------------------------------------------------------------------*/
	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	/*----------------------------------------------------------------------*/
	public int compareTo(Object obj) {
		// A null argument sorts this item first. Any other object is cast to DownloadItem, so a
		// non-DownloadItem throws ClassCastException. Example: two WAITING items with timesteps
		// 100 and 200; comparing the 100 item to the 200 item returns 1, so the 200 item sorts
		// ahead. The result is 0 only when both status and timestep match.
		int ret = 0;
		if (obj == null)
			ret = -1;
		else {
			DownloadItem other = (DownloadItem) obj;
			int ostat = other.getStatus();
			long otimestep = other.getTimeStep();
			if (getStatus() < ostat)
				ret = -1;
			else if (getStatus() > ostat)
				ret = 1;
			else if (getTimeStep() < otimestep)
				ret = 1;
			else if (getTimeStep() > otimestep)
				ret = -1;
		}
		return ret;
	}

	/*----------------------------------------------------------------------*/
	public String toString() {
		// Produces comma-joined text such as "5,-1,tp:1,stat:0,a.mp4,Clip,2048,512," followed by
		// the URL.
		StringBuilder sb = new StringBuilder();
		sb.append(id).append(',').append(mediaId).append(',').append("tp:")
				.append(type).append(',').append("stat:").append(status)
				.append(',').append(fileName).append(',').append(showName)
				.append(',').append(fileSize)
				.append(',').append(downloadSize)
				.append(',').append(url);
		return sb.toString();
	}

	/*----------------------------------------------------------------------*/
	public String getStatusString() {
		String sstat = null;
		// Maps each status code to one letter; any code outside INIT..ABORTED gives "U".
		switch (status) {
		case INIT:
			sstat = "I";
			break;
		case WAITING:
			sstat = "W";
			break;
		case RUNNING:
			sstat = "R";
			break;
		case PAUSED:
			sstat = "P";
			break;
		case FINISHED:
			sstat = "F";
			break;
		case ABORTED:
			sstat = "A";
			break;
		default:
			sstat = "U";
			break;
		}
		return sstat;
	}
}
