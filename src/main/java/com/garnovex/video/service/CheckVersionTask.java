/*
 * Asks the server for the newest client version and keeps the download details for the caller.
 * doExecute builds a GET URL with the device type, app version name, language and market, and
 * sends it with mCheckVersionHandler. onFinish runs the reply through parseXml, which fills the m_
 * fields from flat XML. doGetResultDataArray then returns those fields in one Bundle.
 */
package com.garnovex.video.service;

import android.content.Context;
import android.os.Bundle;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class CheckVersionTask extends AbstractTask
{
    private static final Logger logger = new Logger();

    /**
     * Each field stays empty until the matching element appears in the reply.
     */
    String m_Url = ""; // download URL
    String m_Version = ""; // version Number
    String m_Size = "";
    String m_Time = ""; // Release Time
    String m_ContentType = "";
    String m_Crc32 = "";
    String m_Desc = "";

    private AbstractHttpHandler mCheckVersionHandler = new AbstractHttpHandler(mContext)
    {
        @Override
        protected void onFinish()
        {
            if (CheckVersionTask.this.handleError(this))
                return;
            if (CheckVersionTask.this.isCanceled())
                return;

            CheckVersionTask.this.parseXml(new ByteArrayInputStream(mData), null);
            if (CheckVersionTask.this.isCanceled())
                return;
            CheckVersionTask.this.finishOK();
        }
    };

    public CheckVersionTask(Context ctx, TaskCallbackIfc callback)
    {
        super(ctx, callback);
    }

    @Override
    public void doExecute() throws Exception
    {
        String strUrl = VideoCfg.getFunctionEntry("clientversion", "/mservices/phone/clientVersion.action");
        String strMan;
        String strPsType;
        // The device type picks the man and psType values. On the other branch, SDK version 2
        // selects one psType and any other version selects the second.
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
        strUrl = StrUtil.setUrlParam(strUrl, "man", strMan);
        strUrl = StrUtil.setUrlParam(strUrl, "psType", strPsType);
        strUrl = StrUtil.setUrlParam(strUrl, "osVersion", strOsVer);
        strUrl = StrUtil.setUrlParam(strUrl, "os", strOS);
        strUrl = StrUtil.setUrlParam(strUrl, "swType", "video");
        // The request also carries the app's version name and the language resource string, which
        // the registration request does not send.
        strUrl = StrUtil.setUrlParam(strUrl, "swVersion", Utils.getAppVersionName(mContext));
        strUrl = StrUtil.setUrlParam(strUrl, "lang", mContext.getString(R.string.language));

        // market is added only for a channel value other than empty or "all". No channel parameter
        // is sent here.
        if (VideoCfg.m_strChannel != null && VideoCfg.m_strChannel.length() > 0
                && !VideoCfg.m_strChannel.equals("all"))
            strUrl = StrUtil.setUrlParam(strUrl, "market", VideoCfg.m_strChannel);

        NetworkMgr.getInstance(mContext).requestURL("GET", strUrl, null, null,
                mCheckVersionHandler, getFlowStatTag());
    }

    /**
     * Maps each field to a bundle key. The description goes under "retdata", and values missing
     * from the reply come back as empty strings.
     */
    @Override
    protected Bundle[] doGetResultDataArray()
    {
        Bundle[] data = new Bundle[1];
        data[0] = new Bundle();
        data[0].putString("returl", m_Url);
        data[0].putString("retversion", m_Version);
        data[0].putString("content_type", m_ContentType);
        data[0].putString("crc32", m_Crc32);
        data[0].putString("size", m_Size);
        data[0].putString("time", m_Time);
        data[0].putString("retdata", m_Desc);

        return data;
    }

    /**
     * Does no extra work on success. The parsed fields leave the task only through
     * doGetResultDataArray.
     */
    private void finishOK()
    {
    }

    /**
     * Analysis download information: <result> <version> <url> <size> <time>
     * <crc32> <content_type> <desc>
     */
    protected void parseXml(InputStream ips, String encode)
    {
        try
        {
            KXmlParser xmlParser = new KXmlParser();
            xmlParser.setInput(ips, encode);
            // Moves onto the root element. Each nextTag in the loop then lands on the next child,
            // and nextText leaves the parser on that child's end tag, so the loop stops at the
            // root's end tag.
            xmlParser.nextTag();

            while (XmlPullParser.START_TAG == xmlParser.nextTag())
            {
                String key = xmlParser.getName();
                if (null != key && key.length() > 0)
                {
                    // Element names match in any case, so <URL> fills m_Url.
                    key = key.toLowerCase();
                    String value = xmlParser.nextText();

                    if ("result".equals(key))
                    {
                        // A result of "error" sets FAILED with the text "server: error", and break
                        // stops the reading, so elements after it are not stored. Any other result
                        // value is ignored.
                        if (value != null && value.equals("error"))
                        {
                            setError(ConstDef.FAILED, "server: " + value);
                            break;
                        }
                    }
                    else if ("version".equals(key))
                    {
                        m_Version = value;
                    }
                    else if ("url".equals(key))
                    {
                        m_Url = value;
                    }
                    else if ("size".equals(key))
                    {
                        m_Size = value;
                    }
                    else if ("time".equals(key))
                    {
                        m_Time = value;
                    }
                    else if ("crc32".equals(key))
                    {
                        m_Crc32 = value;
                    }
                    else if ("content_type".equals(key))
                    {
                        m_ContentType = value;
                    }
                    else if ("desc".equals(key))
                    {
                        m_Desc = value;
                    }
                    else
                    {
                        // Unknown elements are logged and skipped.
                        logger.e("[CheckVersionTask.parseXml] Unsupported value: " + key + "=" + value);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Malformed XML, or a child holding nested elements (nextText throws on them), sets
            // FAILED with the ill-formed-reply message.
            logger.e("[CheckVersionTask.parseXml]: " + ex);
            setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_server_return_illformed));
        }
    }

}
