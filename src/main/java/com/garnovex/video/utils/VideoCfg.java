/*
 * Keeps app-wide configuration in mutable static fields and fills them at startup from three
 * sources. load reads the bundled config.properties asset, then the function-entry group from
 * LoginDao, then values saved under the "config" group. The saved values override the asset's.
 * saveCfg writes back the same keys that getSavedCfg reads. Setting the server host also rebuilds
 * m_strServiceEntry. Until load runs, the fields hold their initializer values, and none of them
 * is synchronized.
 */
package com.garnovex.video.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.dao.LoginDao;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class VideoCfg {
    private static final Logger logger = new Logger();
    public final static String PREFS_NAME = "com.garnovex.video.prefs";

    /**
     * The Property fields keep raw asset values; m_strChannel is the one in effect and may come
     * from saved config instead.
     */
    public static String m_strPropertyChannel = "";
    public static String m_strChannel = "";
    public static String m_strPropertyAdCfg = "";
    public static String m_strAdCfg = "";

    // user's phone last get ad's time
    public static Long	m_lLastAdCfgFetchTS = 0L;

    /**
     * Built in loadProperty from the platform name, OS release, brand and model.
     */
    public static String m_strHdrClientType = "";

    public static boolean m_bIsOPhone = false;

    public static String m_strPropertyHost = "";
    public static String m_strServerHost = "";
    public static String m_strServiceEntry = "http://"+m_strServerHost+"/phone/services";
    public static String m_strPropertyMobeeMore = "1";

    /**
     * Persisted by saveCfg and restored by getSavedCfg, which assigns new objects rather than
     * refilling these. A reference taken before load keeps pointing at the old collection.
     */
    public static Map<String, String> m_mapBackHost = new HashMap<String, String>();
    public static ArrayList<String> m_lstBackHostUrls = new ArrayList<String>();
    public static String m_strHostReachCheckUrl = "";
    /**
     * Persisted across runs under host_failed_ts and host_failed_cnt.
     */
    public static long	m_lHostNetworkFailedTS = 0L;
    public static long	m_lHostNetworkFailedCnt = 0L;

    /**
     * Starts as an empty TreeMap, but loadFE replaces it with whatever map LoginDao returns.
     */
    public static Map<String, String> m_mapFE = new TreeMap<String, String>();
    
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; the count threshold below is 3.
     */
    public static final long CHECK_HOST_BLOCK_THRESH_MS = 60L * 60L * 1000L;
    public static final long CHECK_HOST_BLOCK_THRESH_COUNT = 3L;

    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, eight hours.
     */
    public static final long REFRESH_ADCFG_INTERVAL_MS = 8L * 60L * 60L * 1000L; // in milli-second

    /**
     * Both values are in seconds, not milliseconds.
     */
    public static final int NETWORK_IDLE_CLOSE_S = 120;
    public static final int CONNECTION_IDLE_CLOSE_S = 60;

    public final static String MARKET_NO_SPECIFIED = "all";

    /**
     * Computed once at class load from the external storage path, with a trailing slash so file
     * names can be appended directly; fileStoreDir starts equal to it but can be reassigned.
     */
    public static final String sdcardFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobee/video/";
    public static String fileStoreDir = sdcardFileDir;

    /*----------------------------------------------------------------------*/
    public static void load(Context context) {
        // Order matters: loadProperty sets the host and channel defaults from the asset, and
        // getSavedCfg then overwrites them with any non-empty saved values.
        loadProperty(context);
        loadFE(context);
        getSavedCfg(context);

        // If nothing was saved for the channel but the asset names one, that channel is adopted
        // and saved, so the next start finds it in saved config.
        if ((m_strChannel == null || m_strChannel.length() < 1) && m_strPropertyChannel != null && m_strPropertyChannel.length() > 0) {
            m_strChannel = m_strPropertyChannel;
            LoginDao.getInstance(context).setValue("config", "channel", m_strChannel);
        }
        
		// The download directory is created only while external storage is mounted; otherwise this
		// step is skipped.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File fm = new File(fileStoreDir);
			if (!fm.exists()) {
				fm.mkdirs();
			}
		}
    }

    /*----------------------------------------------------------------------*/
    public static void saveCfg(Context context) {
        // Keys here must match the ones getSavedCfg reads; numbers are stored as decimal strings
        // through Long.toString.
        LoginDao.getInstance(context).setValue("config", "ad_cfg", m_strAdCfg);
        LoginDao.getInstance(context).setValue("config", "channel", m_strChannel);

        // The map is encoded with StrUtil.encodeCookie and read back with StrUtil.parseCookieHdr;
        // the list uses encodeIdList and parseIdList.
        LoginDao.getInstance(context).setValue("config", "back_host_list", StrUtil.encodeCookie("", m_mapBackHost));
        LoginDao.getInstance(context).setValue("config", "back_host_urls", StrUtil.encodeIdList(m_lstBackHostUrls));

        LoginDao.getInstance(context).setValue("config", "host_failed_cnt", Long.toString(m_lHostNetworkFailedCnt));
        LoginDao.getInstance(context).setValue("config", "host_failed_ts", Long.toString(m_lHostNetworkFailedTS));

        LoginDao.getInstance(context).setValue("config", "last_adcfg_fetch_ts", Long.toString(m_lLastAdCfgFetchTS));

        LoginDao.getInstance(context).setValue("config", "host_reach_check_url", m_strHostReachCheckUrl);

        LoginDao.getInstance(context).setValue("config", "server_host", m_strServerHost);
    }

    /*----------------------------------------------------------------------*/
    /*----------------------------------------------------------------------*/
    private static void getSavedCfg(Context context) {
        // Each saved value is applied only when it is non-null and non-empty, so an empty stored
        // string leaves the current value from the asset or initializer in place.
        String s = LoginDao.getInstance(context).getValue("config","ad_cfg");
        if (s != null && s.length() > 0) {
            m_strAdCfg = s;
        }

        s = LoginDao.getInstance(context).getValue("config", "back_host_list");

        if (s != null && s.length() > 0) {
            m_mapBackHost = StrUtil.parseCookieHdr(s);
        }

        s = LoginDao.getInstance(context).getValue("config", "back_host_urls");
        if (s != null && s.length() > 0) {
            m_lstBackHostUrls = StrUtil.parseIdList(s);
        }

        s = LoginDao.getInstance(context).getValue("config", "channel");
        if (s != null && s.length() > 0) {
            m_strChannel = s;
        }

        s = LoginDao.getInstance(context).getValue("config", "host_failed_cnt");
        if (s != null && s.length() > 0) {
            m_lHostNetworkFailedCnt = StrUtil.parseLong(s, 0L);
        }

        s = LoginDao.getInstance(context).getValue("config", "host_failed_ts");
        if (s != null && s.length() > 0) {
            m_lHostNetworkFailedTS = StrUtil.parseLong(s, 0L);
        }

        s = LoginDao.getInstance(context).getValue("config", "last_adcfg_fetch_ts");
        if (s != null && s.length() > 0) {
            m_lLastAdCfgFetchTS = StrUtil.parseLong(s, 0L);
        }

        s = LoginDao.getInstance(context).getValue("config", "host_reach_check_url");
        if (s != null && s.length() > 0) {
            m_strHostReachCheckUrl = s;
        }

        s = LoginDao.getInstance(context).getValue("config", "server_host");
        if (s != null && s.length() > 0) {
            m_strServerHost = s;
            m_strServiceEntry = "http://"+m_strServerHost+"/phone/services";
        }
    }

    /*----------------------------------------------------------------------*/
    /*----------------------------------------------------------------------*/
    private static void loadProperty(Context context) {
        // try-with-resources closes the asset stream. Any exception, such as a missing asset, is
        // logged, and the fields keep their earlier values. getProperty returns null for absent
        // keys, which is why load null-checks m_strPropertyChannel.
        try (InputStream in = context.getAssets().open("config.properties")) {
            Properties pro = new Properties();
            pro.load(in);
            m_strPropertyChannel = pro.getProperty("channel");
            m_strPropertyAdCfg = pro.getProperty("ad_cfg");
            m_strPropertyMobeeMore = pro.getProperty("MOBEEMORE");

            m_strPropertyHost = pro.getProperty("server_host");
            m_strServerHost = m_strPropertyHost;
            m_strServiceEntry = "http://"+m_strServerHost+"/phone/services";

        }catch(Exception e){
            logger.e("Exception load conf.properties: " + e);
        }

        // Runs outside the try block, so the client-type header is set even when the asset fails
        // to load; it reads like "Android" + release + "/video/" + brand + "/" + model.
        m_bIsOPhone = Utils.isOPhone();
        m_strHdrClientType = (m_bIsOPhone ? "OPhone" : "Android") + Build.VERSION.RELEASE + "/" + "video/" + Build.BRAND + "/" + Build.MODEL;
    }

    /*----------------------------------------------------------------------*/
    public static String getFunctionEntry(String fe, String dft) {
        // Returns the stored entry when it is non-empty, otherwise dft unchanged; for example,
        // with no "logon" entry, getFunctionEntry(KEY_LOGON, DEF_LOGON) returns
        // "/mservices/phone/secure/logon.action".
        String ret = null;
        String s = m_mapFE.get(fe);
        if (s != null && s.length() > 0) {
            ret = s;
        }

        if (ret == null || ret.length() < 1) {
            ret = dft;
        }

        return ret;
    }

    /*----------------------------------------------------------------------*/
    public static void loadFE(Context context) {
        // Empties the current map before LoginDao's group map replaces it.
        m_mapFE.clear();
        m_mapFE = LoginDao.getInstance(context).getGroupValues("functionentry");
    }

    /*----------------------------------------------------------------------*/
    public static final String DEF_ACTIVATE = "/mservices/phone/secure/activate.action";
    public static final String DEF_BINDREQSMS = "/mservices/phone/secure/bindreqsms.action";
    public static final String DEF_BIND = "/mservices/phone/secure/bind.action";
    public static final String DEF_BINDACT = "/mservices/phone/secure/bindact.action";
    public static final String DEF_REGMSP = "/mservices/phone/regmsp.action";
    public static final String DEF_REGREQSMS = "/mservices/phone/regreqsms.action";
    public static final String DEF_REGACT = "/mservices/phone/regact.action";
    public static final String DEF_LOGON = "/mservices/phone/secure/logon.action";
    public static final String DEF_CLIENTVERSION = "/mservices/phone/clientVersion.action";
    public static final String DEF_COMPONENT = "/mservices/mobilemspaces/MobileCompAdmin.action";

    public static final String DEF_NOTICE = "/mservices/phone/notice.action";
    public static final String DEF_INVITE_URL = "/mservices/m/home.action";
    public static final String DEF_AR_GETWAPSP = "/mservices/phone/numsp.action";
    public static final String DEF_AR_REGISTER = "/mservices/phone/reginnsp.action";
    public static final String DEF_AR_MODIFYUSER = "/mservices/phone/s/moduser.action";
    public static final String DEF_PUSHFINISH = "/mservices/offline/pushFinish.action";
    public static final String DEF_FLOW = "/mservices/phone/secure/flowstat.action";
    public static final String DEF_FLOWUPLOAD = "/mservices/flowcontrol/stats.action";
    public static final String DEF_ONLINEBROWSE = "/mservices/online/query.action";
    /**
     * This path carries its own query string, recent=1.
     */
    public static final String URL_ONLINE_VIDEO = "/music/h/ophone/video.action?recent=1";
    public static final String URL_VIDEO_LIST = "/music/h/ophone/service/video_list.action";

    public static final String DEF_UCLIENT_HOMEPAGE = "/uclient/index.html";
    public static final String DEF_UCLIENT_PLUGIN = "/uclient/uclient_plugins.xml";
    public static final String DEF_UCLIENT_BANNER_WEATHER = "/mservices/weather/weather.action";

    /**
     * Lowercase names that can serve as getFunctionEntry's first argument.
     */
    public static final String KEY_ACTIVATE = "activate";
    public static final String KEY_BINDREQSMS = "bindreqsms";
    public static final String KEY_BIND = "bind";
    public static final String KEY_BINDACT = "bindact";
    public static final String KEY_REGMSP = "regmsp";
    public static final String KEY_REGREQSMS = "regreqsms";
    public static final String KEY_REGACT = "regact";
    public static final String KEY_LOGON = "logon";
    public static final String KEY_CLIENTVERSION = "clientversion";
    public static final String KEY_COMPONENT = "component";
    public static final String KEY_NOTICE = "notice";
    public static final String KEY_INVITE_URL = "invite";
    public static final String KEY_AR_GETWAPSP = "numsp";
    public static final String KEY_AR_REGISTER = "reginnsp";
    public static final String KEY_AR_MODIFYUSER = "moduser";
    public static final String KEY_PUSHFINISH = "pushfinish";
    public static final String KEY_FLOW = "flow";
    public static final String KEY_FLOWUPLOAD = "flowupload";
    public static final String KEY_ONLINEBROWSE = "onlinebrowse";
    public static final String KEY_UCLIENT_HOMEPAGE = "uclient_homepage";
    public static final String KEY_UCLIENT_PLUGIN = "uclient_plugin";
    public static final String KEY_UCLIENT_BANNER_WEATHER = "uclient_banner_weather";
}
