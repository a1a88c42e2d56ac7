/*
 * Holds one online video's fields in memory, with plain getters and setters and no validation. A
 * thumbnail can be held both as raw bytes and as a decoded Bitmap, and the two are set
 * independently.
 */
package com.garnovex.video.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * One video of the online list shown by the widget, as stored in DownloadDao's t_online_videos.
 */
public class OnlineVideoItem {
	private long id = -1;
	private String title;
	/**
	 * Defaults to the creation time in epoch milliseconds, so an item built without setTime
	 * carries the time it was made.
	 */
	private long time = System.currentTimeMillis();
	private long size;
	private String streamingUrl;
	private String downUrl;
	private String thumbnailUrl;
	private boolean visited;
	private byte[] thumbnail;
	private Bitmap thumbnailBitmap;

	public OnlineVideoItem() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getStreamingUrl() {
		return streamingUrl;
	}

	public void setStreamingUrl(String streamingUrl) {
		this.streamingUrl = streamingUrl;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Bitmap getThumbnailBitmap() {
		return thumbnailBitmap;
	}

	public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
		this.thumbnailBitmap = thumbnailBitmap;
	}

	/**
	 * The same video: equal title, streaming url and download url, as DownloadDao matches rows.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OnlineVideoItem)) {
			return false;
		}
		OnlineVideoItem other = (OnlineVideoItem) o;
		// Id, time, size, thumbnails and visited are ignored here, and TextUtils.equals counts two
		// nulls as equal, so two items with all three fields null are equal.
		return TextUtils.equals(title, other.title) && TextUtils.equals(streamingUrl, other.streamingUrl)
				&& TextUtils.equals(downUrl, other.downUrl);
	}
}
