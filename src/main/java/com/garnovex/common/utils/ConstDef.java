/*
 * Gathers the string keys and values shared by request and response maps: negative status codes,
 * parameter and result key names, object and action names sent under the __obj and __action keys,
 * task id ranges and tag names. It holds only constants and runs no code, so callers depend on the
 * exact string values rather than the field names.
 */
package com.garnovex.common.utils;

public class ConstDef {
	/**
	 * Key under which a request's id is passed.
	 */
	public static final String PARAM_REQUEST_ID = "requestid";

	// -------------- status code --------------
	public static final int NOERROR = 0;
	/**
	 * Success is 0 and each failure kind has its own negative code; -1 to -10 run without gaps,
	 * and LOCAL_EXCEPTION stands apart at -100.
	 */
	public static final int FAILED = -1;
	public static final int NEEED_AUTH = -2;
	public static final int NETWORK_FAILED = -3;
	public static final int SERVER_MAINTAIN = -4;
	public static final int SERVER_RETURN_ERROR = -5;
	public static final int SERVER_RETURN_ILLFORM = -6;
	public static final int FILE_WRITE_FAILED = -7;
	public static final int FILE_READ_FAILED = -8;
	public static final int APP_ERROR = -9;
	public static final int BLOCK_ERROR = -10;
	public static final int LOCAL_EXCEPTION = -100;

	/**
	 * Unlike every parameter, result, object and action string below, these three key names begin
	 * with a double underscore, so none of them equals any of those strings.
	 */
	public static final String ACTION = "__action";
	public static final String OBJ = "__obj";
	public static final String SID = "__sid";
	//-------------- param key names --------------
	public static final String PARAM_PRIORITY	= "priority";
	public static final String PARAM_METHOD		= "method";
	/**
	 * Flag keys in this group, such as is_online and is_tmp, name boolean switches passed with a
	 * request.
	 */
	public static final String PARAM_FLAG_ONLINE= "is_online";
	public final static String PARAM_FLAG_IS_TMP = "is_tmp";
	public static final String PARAM_CALLBACK   = "callback";
	public static final String PARAM_CONTENT_TYPE = "content_type";
	/**
	 * Holds the same string as PARAM_CONTENT_TYPE, and RET_CONTENT_TYPE below holds it too, so in
	 * one map all three name a single entry.
	 */
	public static final String PARAM_CONTENTTYPE = "content_type";
	public static final String PARAM_URL 		= "url";
	public static final String PARAM_FILEPATH 	= "file_path";
	public static final String PARAM_FILEPATHNAME="file_path_name";
	public static final String PARAM_RELATIVEPATH="relative_path";
	public static final String PARAM_NAME		= "name";
	public static final String PARAM_TEXT		= "txt";
	public static final String PARAM_USERDATA 	= "userdata";
	public static final String PARAM_DATA 		= "data";
	public static final String PARAM_CODE 		= "code";
	/**
	 * current_size and total_size name the two counts a progress report carries.
	 */
	public static final String PARAM_CURRENT_SIZE 		= "current_size";
	public static final String PARAM_TOTAL_SIZE 		= "total_size";
	public static final String PARAM_PASSWORD 	= "password";
	public static final String PARAM_PACKAGE_NAME	= "packagename";
	public static final String PARAM_MODULE_ID 	= "moduleid";
	public static final String PARAM_ID 		= "id";	
	/**
	 * id_width, id_start and id_end name the parts of an id range in a request.
	 */
	public static final String PARAM_ID_WIDTH = "id_width";
	public static final String PARAM_ID_START = "id_start";
	public static final String PARAM_ID_END = "id_end";
	/**
	 * count_1 and count_2 are two separate count keys; their values never clash with the RET_SIZE
	 * key size.
	 */
	public static final String PARAM_COUNT_1 = "count_1";
	public static final String PARAM_COUNT_2 = "count_2";
	public static final String PARAM_UUID		= "uuid";
	public static final String PARAM_URI		= "uri";
	public static final String PARAM_SERVICE_TYPE= "service_type";
	public static final String PARAM_FLOWSTAT_TAG= "flowtag";
	public static final String PARAM_APPENDPASSPORT = "appendpassport";
    public static final String PARAM_RESUME_LAST_DOWNLOAD = "resume_last_download";
    /**
     * Key names in this group use the same lowercase underscore form as the parameter keys above.
     */
    public static final String PARAM_SYNC_METHOD = "sync_method";
    public final static String PARAM_DO_PROGRESS_CALL = "do_progress_call";
    public final static String PARAM_DO_PROGRESS_CALL_2 = "do_progress_call_2";
    public final static String PARAM_CHECK_IN_LIST = "check_in_list";

    public final static String PARAM_FLAG_NEED_ACTIVATE = "need_act";//为注册是否需要激活而传入的参数
    public final static String PARAM_FLAG_ALWAYS_RECHECK = "always_recheck";//用于检查数据缓存源是否有效，比如注册激活码的获取

	//-------------- result members --------------
	public static final String RET_CRC32 		= "crc32";
	/**
	 * Result keys mostly carry a ret prefix in the value, retdata, retdataarr, retversion, returl,
	 * while errcode, errmsg, size, time, crc32 and taskid do not.
	 */
	public static final String RET_DATA 		= "retdata";
	public static final String RET_DATA_ARRAY	= "retdataarr";
	public static final String RET_VERSION 		= "retversion";
	public static final String RET_ERRCODE 		= "errcode";
	public static final String RET_ERRMSG 		= "errmsg";
	public static final String RET_SIZE 		= "size";
	public static final String RET_TIME 		= "time";
	public static final String RET_CONTENT_TYPE = "content_type";
	public static final String RET_URL			= "returl";
	public static final String RET_TASKID		= "taskid";
	
	//-------------- obj --------------
	public static final String VALUE_OBJ_USER 		= "user";
	/**
	 * Object names pair with the action names below: user goes with the user actions, sys with the
	 * sys actions, app with the app actions, network with mt_download.
	 */
	public static final String VALUE_OBJ_SYS 			= "sys";
	public static final String VALUE_OBJ_APP 			= "app";
	public static final String VALUE_OBJ_NETWORK 			= "network";
	public static final String VALUE_OBJ_DOWNLOAD 			= "download";
	public static final String VALUE_OBJ_STORE 			= "store";
	public static final String VALUE_OBJ_PUSH 			= "push";
	/**
	 * Declared among the object names, but its name marks it as an action value for the store
	 * object.
	 */
	public static final String VALUE_ACT_STORE_REQUEST = "request";
	
	//-------------- action --------------
	public static final String VALUE_ACTION_USER_REGISTER		= "register";
	/**
	 * User actions; auto_reg and reg_activate sit beside the plain register action.
	 */
	public static final String VALUE_ACTION_USER_AUTOREGISTER	= "auto_reg";
	public static final String VALUE_ACTION_USER_REG_ACTIVATE	= "reg_activate";
	public static final String VALUE_ACTION_USER_LOGIN 			= "login";
	public static final String VALUE_ACTION_USER_LOGOUT 		= "logout";
	public static final String VALUE_ACTION_USER_MODIFY			= "modifyuser";
	
	/**
	 * Sys actions; ntf is the short value for notify.
	 */
	public static final String VALUE_ACTION_SYS_VERSION			= "checkversion";
	public static final String VALUE_ACTION_SYS_CHECK_ADCFG		= "checkadcfg";
	public static final String VALUE_ACTION_SYS_CHECK_FUNCTION_ENTRY = "checkfunctionentry";
	public static final String VALUE_ACTION_SYS_NOTIFY			= "ntf";	
	public static final String VALUE_ACTION_SYS_RESETUIAUTOCHECKER = "rst_ui_autochecker";
	public static final String VALUE_ACTION_SYS_GET_CURRENT_CITY = "getcurrentcity";
	
	// 系统显示的时候有变化的通知外部
	public static final String VALUE_ACTION_SYS_NTF_ORIENTATION_CHANGE= "ntf_ui_orientation_change";
	/**
	 * Spelled with a full action_sys_ntf_ prefix, unlike the ntf_ui_ form of the orientation
	 * notice above.
	 */
	public static final String VALUE_ACTION_SYS_NTF_NETWORKFAILED= "action_sys_ntf_networkfailed";
	
	/**
	 * App download actions differ only in the kind of payload named.
	 */
	public static final String VALUE_ACTION_APP_DOWNLOAD_IMAGE	= "downloadimage";
	public static final String VALUE_ACTION_APP_DOWNLOAD_SMALLDATA = "downloadsmalldata";
	public static final String VALUE_ACTION_APP_DOWNLOAD_MOBEEXML	= "downloadmobeexml";
	public static final String VALUE_ACTION_APP_DOWNLOAD_XML	= "downloadxml";
	
	/**
	 * Every music list action value starts with getmusiconlinelist, including create, remove,
	 * rename and itemremove.
	 */
	public static final String VALUE_ACTION_APP_MUSIC_ONLINELISTITEMS = "getmusiconlinelistitems";
	public static final String VALUE_ACTION_APP_MUSIC_ONLINELIST = "getmusiconlinelist";
	public static final String VALUE_ACTION_APP_MUSIC_ONLINELIST_CREATE = "getmusiconlinelistcreate";
	public static final String VALUE_ACTION_APP_MUSIC_ONLINELIST_REMOVE = "getmusiconlinelistremove";
	public static final String VALUE_ACTION_APP_MUSIC_ONLINELIST_RENAME = "getmusiconlinelistrename";
	public static final String VALUE_ACTION_APP_MUSIC_ONLINELIST_ITEMREMOVE = "getmusiconlinelistitemremove";
	public static final String VALUE_ACTION_APP_MUSIC_ONLINELISTITEMS_BYID = "getmusiconlinelistitemsbyid";
	
	/**
	 * Podcast actions for the app object.
	 */
	public static final String VALUE_ACTION_APP_PCAST_GETITEMLIST = "getpcastitemlist";
	public static final String VALUE_ACTION_APP_PCAST_REQUEST = "podcastrequest";
	
	/**
	 * Multi-threaded download action for the network object.
	 */
	public static final String VALUE_ACTION_NETWORK_MT_DOWNLOAD = "mt_download";
	
	// 内部使用的获取Mobee Host信息的ACTION
	public static final String VALUE_ACTION_GET_MOBEE_HOST = "action_get_mobee_host";
	
	/**
	 * Not final, so the ranges can be reassigned at run time; as set, ids 1 to 100000 go to the
	 * task engine and 100001 to 200000 to the downloader, two adjacent ranges of 100000 ids each
	 * that never overlap.
	 */
	public static int TASKID_TASKENGINE_START = 1;
	public static int TASKID_TASKENGINE_END = 100000;
	public static int TASKID_DOWNLOADER_START = 100001;
	public static int TASKID_DOWNLOADER_END = 200000;
	
	// 默认使用的KEY，在API请求使用参数的时候采用
	public static final class Tags{
	
		/**
		 * Catch-all tag for requests that fit no other category.
		 */
		public final static String MISC 	= "misc";
		// 新闻
		public final static String NEWS 		= "news";
		// 书
		public final static String BOOK		= "book";
		// 音乐
		public final static String MUSIC		= "music";
		/**
		 * Tag for comic content.
		 */
		public final static String COMIC 	= "comic";
		
		/**
		 * Tag value is udrop.
		 */
		public final static String UDROP		= "udrop";
		
		// uclient数据同步数据
		public final static String UCLIENT		= "uclient";
		
		// SMS 同步
		public final static String SMS     = "sms";
		
		// STOCK 同步
		public final static String STOCK   = "stock";
		
		// 专辑 同步
		public final static String ALBUM   = "album";
		
		// 通讯录 同步
		public final static String ADDRESS = "address";
		
		// 天气 同步
		public final static String WEATHER = "weather";
	}
	
}
