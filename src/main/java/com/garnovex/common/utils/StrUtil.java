/*
 * Collects helpers for URL query editing, host extraction, number and boolean parsing, cookie
 * headers and comma-joined id lists. None of them throws on null or malformed input; each returns
 * the input, a default or an empty result instead.
 */
package com.garnovex.common.utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrUtil {
	/**
	 * Sets one query parameter: an existing "name=" is replaced where it stands, otherwise
	 * "name=value" is appended after "?" or "&". The value is URL encoded.
	 */
	public static String setUrlParam(String url, String name, String value) {
		if (url == null || name == null || name.length() < 1) {
			return url;
		}
		String pair = name + "=";
		try {
			// URLEncoder form-encodes the value, so a space becomes + and & becomes %26; the
			// fallback appends the raw value.
			pair += URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			pair += value;
		}
		int q = url.indexOf('?');
		if (q >= 0) {
			// Walks each &-separated parameter; e.g. setUrlParam("a?x=1&y=2", "y", "3") reaches
			// "y=2" and returns "a?x=1&y=3". Only the first match is replaced.
			int start = q + 1;
			while (start <= url.length()) {
				int end = url.indexOf('&', start);
				if (end < 0) {
					end = url.length();
				}
				String p = url.substring(start, end);
				// A bare "name" with no = is replaced too, while "names=1" is not, since a match
				// needs the full name followed by = or by the end of the part.
				if (p.equals(name) || p.startsWith(name + "=")) {
					return url.substring(0, start) + pair + url.substring(end);
				}
				start = end + 1;
			}
		}
		if (q < 0) {
			return url + "?" + pair;
		}
		// No separator is added after a trailing ? or &, so "a?" gives "a?n=v".
		return url + (url.endsWith("?") || url.endsWith("&") ? "" : "&") + pair;
	}

	/**
	 * A relative "/path" gets "http://" and the host in front; any other url is returned as it is.
	 */
	public static String fixUrlHost(String url, String host) {
		if (url != null && url.startsWith("/")) {
			return "http://" + host + url;
		}
		return url;
	}

	/**
	 * Host and port of an absolute url, e.g. "127.0.0.1:8080" for "http://127.0.0.1:8080/a?b",
	 * or null when the url has no scheme.
	 */
	public static String getUrlHost(String url) {
		int idx = url == null ? -1 : url.indexOf("://");
		if (idx < 0) {
			return null;
		}
		String s = url.substring(idx + 3);
		for (char c : new char[] {'/', '?', '#'}) {
			int end = s.indexOf(c);
			if (end >= 0) {
				s = s.substring(0, end);
			}
		}
		return s.substring(s.lastIndexOf('@') + 1);
	}

	public static long parseLong(String s, long def) {
		try {
			// Null, empty and out-of-range text all throw inside the try and give def; surrounding
			// spaces are trimmed first.
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * "true" or "false" in any case; any other text, or null, gives def.
	 */
	public static boolean parseBoolean(String s, boolean def) {
		if (s != null) {
			s = s.trim();
			if ("true".equalsIgnoreCase(s)) {
				return true;
			}
			if ("false".equalsIgnoreCase(s)) {
				return false;
			}
		}
		return def;
	}

	/**
	 * Replaces every occurrence of target; a null replacement counts as empty.
	 */
	public static String replaceStr(String src, String target, String replacement) {
		if (src == null || target == null || target.length() < 1) {
			return src;
		}
		return src.replace(target, replacement == null ? "" : replacement);
	}

	/**
	 * Writes prefix followed by "name=value" pairs joined with "; ", as a cookie header.
	 */
	public static String encodeCookie(String prefix, Map<String, String> cookies) {
		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		if (cookies != null) {
			boolean first = true;
			// Pairs follow the map's iteration order, and a null value is written as an empty
			// value.
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				if (!first) {
					sb.append("; ");
				}
				sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
				first = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the "name=value" pairs of a cookie header; parts without a name are skipped.
	 */
	public static Map<String, String> parseCookieHdr(String hdr) {
		Map<String, String> ret = new HashMap<String, String>();
		if (hdr != null) {
			for (String part : hdr.split(";")) {
				int idx = part.indexOf('=');
				String name = (idx < 0 ? part : part.substring(0, idx)).trim();
				if (name.length() > 0) {
					// A repeated name keeps its last value, and a part without = maps to an empty
					// value.
					ret.put(name, idx < 0 ? "" : part.substring(idx + 1).trim());
				}
			}
		}
		return ret;
	}

	/**
	 * Joins the ids with ","; empty ids keep their place.
	 */
	public static String encodeIdList(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		if (ids != null) {
			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(ids.get(i) == null ? "" : ids.get(i));
			}
		}
		return sb.toString();
	}

	public static ArrayList<String> parseIdList(String s) {
		ArrayList<String> ret = new ArrayList<String>();
		if (s != null && s.length() > 0) {
			// The -1 limit keeps trailing empty ids: "a,,b," gives a, "", b, "". An empty string
			// gives an empty list.
			for (String id : s.split(",", -1)) {
				ret.add(id);
			}
		}
		return ret;
	}
}
