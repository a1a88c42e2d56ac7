/*
 * Downloads the ad configuration file for the current channel and hands back the raw reply bytes,
 * unparsed, as "retdata" in the result bundle.
 */
package com.garnovex.video.service;

import android.content.Context;
import android.os.Bundle;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.utils.Logger;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

public class CheckAdCfgTask extends AbstractTask
{
    private static final Logger logger = new Logger();

    /**
     * Built once when the class loads, so a channel set in VideoCfg after that does not change the
     * path.
     */
    private static final String DEF_ADCFG = "/ad_cfg/android_video/" + VideoCfg.m_strChannel + ".xml";

    /**
     * Null until a successful reply arrives, so "retdata" holds null in any other case.
     */
    private byte mLData[] = null;

    /**
     * This field initializer runs after super(ctx, callback), so the handler gets the mContext
     * that is available once the base constructor has run.
     */
    private AbstractHttpHandler mCheckAdCfgHandler = new AbstractHttpHandler(mContext)
    {
        @Override
        protected void onFinish()
        {
            if (CheckAdCfgTask.this.handleError(this))
                return;
            if (CheckAdCfgTask.this.isCanceled())
                return;

            CheckAdCfgTask.this.mLData = mData;
            if (CheckAdCfgTask.this.isCanceled())
                return;
            CheckAdCfgTask.this.finishOK();
        }
    };

    public CheckAdCfgTask(Context ctx, TaskCallbackIfc callback)
    {
        super(ctx, callback);
    }

    @Override
    public void doExecute() throws Exception
    {
        String strUrl = DEF_ADCFG;
        logger.d("URL: " + strUrl);
        NetworkMgr.getInstance(mContext).requestURL("GET", strUrl, null, null,
                mCheckAdCfgHandler, getFlowStatTag());
    }

    @Override
    protected Bundle[] doGetResultDataArray()
    {
        Bundle[] data = new Bundle[1];
        data[0] = new Bundle();
        data[0].putByteArray("retdata", mLData);
        return data;
    }

    private void finishOK()
    {
    }

}
