/*
 * Defines the string literals for HTTP methods, request and response header names, and the custom
 * header and parameter names the client exchanges with its server.
 */
package com.garnovex.common.utils;

public class HTTPLiteral {
	/**
	 * Exact method names as sent on the request line.
	 */
	public static final String METHOD_POST = "POST";
	public static final String METHOD_GET = "GET";
	
	// HTTP HEADER
	public static final String RSP_CONTENT_LENGTH = "Content-Length";
	public static final String RSP_CONTENT_TYPE = "Content-Type";
	public static final String RSP_CONTENT_ENCODING = "Content-Encoding";
	public static final String RSP_RANGE = "Content-Range";
	public static final String RSP_TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String RSP_LAST_MODIFIED = "Last-Modified";
	/**
	 * HTTP header names are case-insensitive, so this lowercase form matches a WWW-Authenticate
	 * header in any case.
	 */
	public static final String RSP_WWW_AUTHENTICATE = "www-authenticate";
	public static final String RSP_EXPIRES = "Expires";
	public static final String RSP_X_POWER_BY = "X-Powered-By";
	public static final String RSP_ETAG = "Etag";
    public static final String RSP_CACHE_CONTROL = "Cache-Control";
	
	// =========borqs http literal =========
	public final static String RSP_CONTENT_DISPOSITION = "Content-disposition";
	public final static String RSP_LOCATION = "location";
	/**
	 * Lowercase like location, and matched without regard to case as well.
	 */
	public final static String RSP_SETCOOKIE = "set-cookie";
	
	// borqs 服务器支持的API
	// Params
	public final static String BORQS_PASSPORT = "borqsPassport";
	
	// 服务器返回的特殊标识
	public final static String BORQS_MARK = "Borqs";
	
	// Header - Request
	public static final String REQ_RANGE = "Range";
	public static final String REQ_REFERER = "Referer";
	public static final String REQ_HOST = "Host";
	/**
	 * Same value as RSP_CONTENT_LENGTH; the header is used in both directions.
	 */
	public static final String REQ_CONTENT_LENGTH = "Content-Length";
	
	// Conditional Header
	public static final String REQ_IF_MODIFIED_SINCE = "If-Modified-Since";
	/**
	 * Paired with REQ_IF_MODIFIED_SINCE; these use the values from RSP_LAST_MODIFIED and RSP_ETAG
	 * of an earlier response.
	 */
	public static final String REQ_IF_NONE_MATCH = "If-None-Match";
	
	// server 响应中的用于区分数据的
	public final static String BORQS_X_CLIENT = "X-Borqs-Client";
	/**
	 * Value sent in the X-Client header defined just above.
	 */
	public final static String BORQS_VALUE_MOBEEAGENT= "MobeeAgent";
    public final static String BORQS_X_REQUEST_BY = "X-Request-By";
    public final static String BORQS_X_DEVICE_RES = "X-Device-Res";
    public final static String BORQS_X_DEVICE_DENSITY = "X-Device-DensityFactor";
    public final static String BORQS_X_MARKET = "X-Bqs-Market";//市场标识
	
}
