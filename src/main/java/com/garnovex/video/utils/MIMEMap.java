/*
 * Keeps two fixed lookup tables, one from file extension to MIME type and one back, filled once in
 * a static initializer and only read afterward. The tables do not mirror each other. Several
 * extensions share one type (htm and html both give text/html), while the reverse table picks one
 * extension per type. It also holds types that no extension maps to; audio/mpeg, for example,
 * gives mp3. Lookups are exact, case-sensitive HashMap gets.
 */
package com.garnovex.video.utils;

import java.util.HashMap;
import java.util.Map;

public class MIMEMap {
	private static final Map<String, String> mMIMEToFileExt;
	private static final Map<String, String> mFileExtToMIME;
	static {
		mMIMEToFileExt = new HashMap<String, String>();
		mFileExtToMIME = new HashMap<String, String>();
		// Keys are lowercase extensions without a leading dot, so "MP4" or ".mp4" finds nothing.
		mFileExtToMIME.put("html", "text/html");
		mFileExtToMIME.put("htm", "text/html");
		mFileExtToMIME.put("xml", "text/xml");
		// Audios
		mFileExtToMIME.put("aac", "audio/aac");
		mFileExtToMIME.put("aif", "audio/x-aiff");
		mFileExtToMIME.put("amr", "audio/amr");
		mFileExtToMIME.put("au", "audio/basic");
		mFileExtToMIME.put("mid", "audio/mid");
		mFileExtToMIME.put("midi", "audio/midi");
		mFileExtToMIME.put("m3u", "audio/x-mpegurl");
		mFileExtToMIME.put("mp3", "audio/mp3");
		mFileExtToMIME.put("mpeg3", "audio/mpeg3");
		mFileExtToMIME.put("wma", "audio/x-ms-wma");
		// Videos
		mFileExtToMIME.put("asf", "video/x-ms-asf");
		mFileExtToMIME.put("avi", "video/x-msvideo");
		mFileExtToMIME.put("wmv", "video/x-ms-wmv");
		mFileExtToMIME.put("qt", "video/quicktime");
		mFileExtToMIME.put("mov", "video/quicktime");
		mFileExtToMIME.put("movie", "video/x-sgi-movie");
		mFileExtToMIME.put("mp2", "video/mpeg");
		mFileExtToMIME.put("mpa", "video/mpeg");
		mFileExtToMIME.put("mpg", "video/mpeg");
		mFileExtToMIME.put("mpe", "video/mpeg");
		mFileExtToMIME.put("mpeg", "video/mpeg");
		mFileExtToMIME.put("mp4", "video/mp4");
		mFileExtToMIME.put("3gp", "video/3gpp");
		mFileExtToMIME.put("3gpp", "video/3gpp");
		mFileExtToMIME.put("3g2", "video/3gpp2");
		mFileExtToMIME.put("3gpp2", "video/3gpp2");
		mFileExtToMIME.put("h263", "video/h263");
		mFileExtToMIME.put("h264", "video/h264");
		// These ra and ram entries give audio types even though they sit in the video group.
		mFileExtToMIME.put("ra", "audio/vnd.rn-realaudio");
		mFileExtToMIME.put("ram", "audio/vnd.rn-realaudio");
		mFileExtToMIME.put("rmvb", "video/vnd.rn-realvideo");
		mFileExtToMIME.put("rm", "application/vnd.rn-realmedia");
		
		// One extension per type: video/mpeg gives mpg although five extensions map to it, and
		// audio/x-ms-wmv appears only in this direction.
		mMIMEToFileExt.put("text/html", "html");
		mMIMEToFileExt.put("text/xml", "xml");
		// Audios
		mMIMEToFileExt.put("audio/aac", "aac");
		mMIMEToFileExt.put("audio/x-aiff", "aif");
		mMIMEToFileExt.put("audio/amr", "amr");
		mMIMEToFileExt.put("audio/basic", "au");
		mMIMEToFileExt.put("audio/mid", "mid");
		mMIMEToFileExt.put("audio/midi", "midi");
		mMIMEToFileExt.put("audio/x-mpegurl", "m3u");
		mMIMEToFileExt.put("audio/mp3", "mp3");
		mMIMEToFileExt.put("audio/mpeg", "mp3");
		mMIMEToFileExt.put("audio/mpeg3", "mpeg3");
		mMIMEToFileExt.put("audio/x-ms-wma", "wma");
		mMIMEToFileExt.put("audio/x-ms-wmv", "wmv");
		// Videos
		mMIMEToFileExt.put("video/x-ms-asf", "asf");
		mMIMEToFileExt.put("video/x-msvideo", "avi");
		mMIMEToFileExt.put("video/x-ms-wmv", "wmv");
		mMIMEToFileExt.put("video/quicktime", "mov");
		mMIMEToFileExt.put("video/x-sgi-movie", "movie");
		mMIMEToFileExt.put("video/mpeg", "mpg");
		mMIMEToFileExt.put("video/mp4", "mp4");
		mMIMEToFileExt.put("video/3gpp", "3gp");
		mMIMEToFileExt.put("video/3gpp2", "3g2");
		mMIMEToFileExt.put("video/h263", "h263");
		mMIMEToFileExt.put("video/h264", "h264");
		mMIMEToFileExt.put("audio/vnd.rn-realaudio", "ra");
		mMIMEToFileExt.put("video/vnd.rn-realvideo", "rmvb");
		mMIMEToFileExt.put("application/vnd.rn-realmedia", "rm");
	}
	
	public static String getMIMEByFileExt(String fileExt) {
		// A null argument returns null without touching the map, and an unknown extension also
		// returns null, so callers must handle null.
		return ((fileExt != null) ? mFileExtToMIME.get(fileExt) : null);
	}
	
	/**
	 * Like getMIMEByFileExt, this returns null for a null or unknown MIME type.
	 */
	public static String getFileExtByMIME(String mime) {
		return ((mime != null) ? mMIMEToFileExt.get(mime) : null);
	}
}
