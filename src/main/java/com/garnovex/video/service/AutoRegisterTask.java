/*
 * Obtains an account from the server by auto-registration and stores it on the device. doExecute
 * builds a GET URL that carries the device IMSI with a checksum, device-type values, the channel
 * and a language flag, then passes it to NetworkMgr with mRegHandler. When the reply arrives,
 * onFinish runs it through parseXml, which fills the m_ fields from flat XML. It rejects any
 * status other than "0", and finishOK then writes the fields into the LoginDao "account" section.
 * Cookies are cleared both before the request and after the account is saved.
 */
package com.garnovex.video.service;

import android.content.Context;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.BorqsCheckMark;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class AutoRegisterTask extends AbstractTask
{
    private static final Logger logger = new Logger();
    final String CHECKMARK_PASSWORD = "<checkmark-password>"; // key for the IMSI checksum

    String m_strReqSpUrl = "";
    /**
     * Default timeout. parseXml overwrites it from a timeout element and falls back to 10 when
     * that text is not an integer or is null.
     */
    int m_nTimeout = 10;
    /**
     * Empty until a reply's sid element sets it. doExecute adds the sid parameter only when it is
     * non-empty.
     */
    String m_strSid = ""; // session id

    String m_status = "";
    String m_strMsg = ""; // server msg
    String m_strUserName = "";
    String m_strPassword = "";
    String m_strEmail = "";
    String m_strPhone = "";
    String m_strUserId = "";

    String m_strGlobalUserId = "";

    String m_strThirdUserId = "";
    /**
     * Starts true, so an account saved from a reply without a temporal element is stored with
     * is_temp "1".
     */
    boolean m_bTmpUser = true;
   
    private AbstractHttpHandler mRegHandler;

    public AutoRegisterTask(Context ctx, TaskCallbackIfc callback)
    {
        super(ctx, callback);

        mRegHandler = new AbstractHttpHandler(mContext)
        {
            @Override
            protected void onFinish()
            {
                // Order of exits: a failed request and a cancelled task both stop before parsing.
                // A parse failure sets a non-zero error code, which stops below, so finishOK runs
                // only for a well-formed reply with status "0".
                if (AutoRegisterTask.this.handleError(this))
                {
                    return;
                }

                if (AutoRegisterTask.this.isCanceled())
                {
                    return;
                }

                AutoRegisterTask.this.parseXml(new ByteArrayInputStream(mData), null);
                // parseXml reports failure through setError rather than by throwing, so the error
                // code has to be checked here.
                if (AutoRegisterTask.this.isCanceled() || AutoRegisterTask.this.getErrorCode() != 0)
                {
                    return;
                }
                // A missing status element leaves m_status empty, which also fails. For example,
                // status "3" with msg "busy" gives the failed-registration text followed by
                // "busy(3)".
                if (!"0".equals(m_status))
                {
                    AutoRegisterTask.this.setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_register_failed)
                            + m_strMsg + "(" + m_status + ")");
                    return;
                }
                AutoRegisterTask.this.finishOK();
            }
        };
    }

    @Override
    public void doExecute() throws Exception
    {
        String strUrl = VideoCfg.getFunctionEntry("reginnsp", "/mservices/phone/reginnsp.action");
        if (m_strSid != null && m_strSid.length() > 0)
            strUrl = StrUtil.setUrlParam(strUrl, "sid", m_strSid);

        String strImsi = Utils.getIMSI(mContext);
        logger.i("IMSI: " + strImsi);
        // Without an IMSI, neither imsi nor checksum is sent. The checksum is also left out when
        // makeCM returns null or empty.
        if (strImsi != null && strImsi.length() > 0)
        {
            strUrl = StrUtil.setUrlParam(strUrl, "imsi", strImsi);

            String cm = new BorqsCheckMark().makeCM(strImsi, CHECKMARK_PASSWORD);
            if (cm != null && cm.length() > 0)
                strUrl = StrUtil.setUrlParam(strUrl, "checksum", cm);
        }

        String strMan;
        String strPsType;
        // The device type picks the man/psVendor and psType values. On the other branch, SDK
        // version 2 selects one psType and any other version selects the second.
        if (!Utils.isOPhone())
        {
            strMan = "google";
            strPsType = "gphone";
        }
        else
        {
            strMan = "ophone";
            if (Utils.getSDKVersion() == 2)
                strPsType = "ophone";
            else
                strPsType = "ophone1.5";
        }
        String strOsVer = "u";
        String strOS = "u";
        strUrl = Utils.setUrlParam(strUrl, "man", strMan);
        strUrl = Utils.setUrlParam(strUrl, "psVendor", strMan);
        strUrl = Utils.setUrlParam(strUrl, "psType", strPsType);
        strUrl = Utils.setUrlParam(strUrl, "osVersion", strOsVer);
        strUrl = Utils.setUrlParam(strUrl, "os", strOS);
        strUrl = Utils.setUrlParam(strUrl, "swType", "video");

        String channel = VideoCfg.m_strChannel;
        // A channel of "all" or an empty channel sends neither market nor channel. Any other value
        // is sent as both.
        if (channel != null && channel.length() > 0 && !channel.equals("all"))
        {
            strUrl = Utils.setUrlParam(strUrl, "market", channel);
            strUrl = Utils.setUrlParam(strUrl, "channel", channel);
        }
        
        // custom=eng is added only when the language resource resolves to "en".
        if ("en".equals(mContext.getString(R.string.language))) {
        	 strUrl = StrUtil.setUrlParam(strUrl, "custom", "eng");
        }

        // Old cookies are removed so the registration request starts without any earlier session.
        NetworkMgr.getInstance(mContext).clearAllCookies();
        NetworkMgr.getInstance(mContext).requestURL("GET", strUrl, null, null, mRegHandler, getFlowStatTag());
    }

    /**
     * Called only after status "0". It stores the parsed account fields as plain key values under
     * "account", with state "2" and an empty passport.
     */
    private void finishOK()
    {
        // The logon name falls back from phone to email to user name. For example, a reply with no
        // phone element and an empty email stores the username as logonname.
        String logonName = m_strPhone;
        if (logonName == null || logonName.length() <= 0)
            logonName = m_strEmail;
        if (logonName == null || logonName.length() <= 0)
            logonName = m_strUserName;

        // Save automatic generated account
        LoginDao.getInstance(mContext).setValue("account", "logonname", logonName);
        LoginDao.getInstance(mContext).setValue("account", "userpassword", m_strPassword);
        LoginDao.getInstance(mContext).setValue("account", "username", m_strUserName);
        LoginDao.getInstance(mContext).setValue("account", "email", m_strEmail);
        LoginDao.getInstance(mContext).setValue("account", "phone", m_strPhone);
        LoginDao.getInstance(mContext).setValue("account", "user_id", m_strUserId);
        LoginDao.getInstance(mContext).setValue("account", "thirduserid", m_strThirdUserId);
        LoginDao.getInstance(mContext).setValue("account", "globaluserid", m_strGlobalUserId);
        LoginDao.getInstance(mContext).setValue("account", "is_temp", m_bTmpUser ? "1" : "0");
        LoginDao.getInstance(mContext).setValue("account", "state", "2");
        LoginDao.getInstance(mContext).setValue("account", "passport", "");

        // Clearing again drops any cookies set during the registration exchange.
        NetworkMgr.getInstance(mContext).clearAllCookies();
    }

    /**
     * Expects a root element whose children are flat text elements. The first nextTag moves onto
     * the root, and each loop nextTag lands on the next child. nextText leaves the parser on that
     * child's end tag, so the loop ends at the root's end tag. A child holding nested elements
     * makes nextText throw, and that ends up in the catch below.
     */
    protected void parseXml(InputStream ips, String encode)
    {
        try
        {
            KXmlParser xmlParser = new KXmlParser();
            xmlParser.setInput(ips, encode);
            xmlParser.nextTag();

            while (XmlPullParser.START_TAG == xmlParser.nextTag())
            {
                String key = xmlParser.getName();
                if (null != key && key.length() > 0)
                {
                    // Lower-casing lets both <UserId> and <userid> fill the same field.
                    key = key.toLowerCase();
                    String value = xmlParser.nextText();

                    if ("status".equals(key))
                    {
                        m_status = value;
                    }
                    else if ("msg".equals(key))
                    {
                        m_strMsg = value;
                    }
                    else if ("username".equals(key))
                    {
                        m_strUserName = value;
                    }
                    else if ("temporal".equals(key))
                    {
                        m_bTmpUser = "true".equalsIgnoreCase(value);
                    }
                    else if ("phone".equals(key))
                    {
                        m_strPhone = value;
                    }
                    else if ("userid".equals(key))
                    {
                        m_strUserId = value;
                    }
                    else if ("globaluserid".equals(key))
                    {
                        m_strGlobalUserId = value;
                    }
                    else if ("thirduserid".equals(key))
                    {
                        m_strThirdUserId = value;
                    }
                    else if ("password".equals(key))
                    {
                        m_strPassword = value;
                    }
                    else if ("reqspurl".equals(key))
                    {
                        m_strReqSpUrl = value;
                    }
                    else if ("timeout".equals(key))
                    {
                        try
                        {
                            m_nTimeout = Integer.parseInt(value);
                        }
                        catch (Throwable ex)
                        {
                            m_nTimeout = 10;
                        }
                    }
                    else if ("sid".equals(key))
                    {
                        m_strSid = value;
                    }
                    else
                    {
                        // Unknown elements are logged and skipped without failing the parse.
                        logger.e("[AutoRegisterTask.parseXml] Unsupported value: " + key + "=" + value);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any parse error sets FAILED with the ill-formed-reply message. Fields read before
            // the error keep their new values.
            logger.e("[RegisterTask.parseXml]: " + ex);
            setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_server_return_illformed));
        }
    }
}
