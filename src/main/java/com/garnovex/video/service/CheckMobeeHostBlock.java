/*
 * Probes whether the service host is blocked by fetching a general reachability URL. doExecute
 * resets the host failure counters in VideoCfg, saves them, and then requests the check URL. A 200
 * reply makes handleHostBlocked switch to a backup host. When no backup is left, it queues a
 * GetMobeeHostTask as a child to fetch the hosts again.
 */
package com.garnovex.video.service;

import android.content.Context;
import android.util.Log;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.InheridTaskCallback;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

public class CheckMobeeHostBlock extends AbstractTask
{
    final String TAG = "CheckMobeeHostBlock";
    final String REACH_URL = "http://www.baidu.com";

    String m_strUrl = REACH_URL;

    public CheckMobeeHostBlock(Context cxt, TaskCallbackIfc callback)
    {
        super(cxt, callback);
    }

    @Override
    public void doExecute() throws Exception
    {
        // A configured check URL replaces the default; an empty one keeps the default.
        if (VideoCfg.m_strHostReachCheckUrl != null && VideoCfg.m_strHostReachCheckUrl.length() > 0)
            m_strUrl = VideoCfg.m_strHostReachCheckUrl;
        VideoCfg.m_lHostNetworkFailedCnt = 0;
        VideoCfg.m_lHostNetworkFailedTS = 0;
        VideoCfg.saveCfg(mContext);

        AbstractHttpHandler handler = new AbstractHttpHandler(mContext)
        {
            @Override
            protected void onFinish() throws Exception
            {
                // A failed request goes to handleError, and no host switch happens.
                if (CheckMobeeHostBlock.this.handleError(this))
                    return;
                // the check URL is reachable, so the host itself is blocked
                if (nStatusCode == 200)
                    CheckMobeeHostBlock.this.handleHostBlocked();
            }
        };
        handler.setFilterWap(false);
        NetworkMgr.getInstance(mContext).requestURL("GET", m_strUrl, null, null, handler,
                false, getFlowStatTag());
    }

    /**
     * The child gets an InheridTaskCallback wrapping this task and is queued at the tail of this
     * task's group. If queuing fails, this task ends with LOCAL_EXCEPTION.
     */
    void handleHostBlocked()
    {
        Log.d(TAG, "Handle host blocked");
        // switch to a backup host
        boolean ok = GetMobeeHostTask.switchToABackupHost(mContext);
        if (!ok)
        {
            // no more, so re-get host
            AbstractTask childTask = new GetMobeeHostTask(mContext, new InheridTaskCallback(this));
            forkChildTask(childTask);
            ok = getTaskEngine().addTaskTail(childTask, getTaskGroupId(), 0);
            if (!ok)
            {
                Log.e(TAG, "Error add child task");
                setError(ConstDef.LOCAL_EXCEPTION, "Can't fork child task");
            }
        }
    }
}
