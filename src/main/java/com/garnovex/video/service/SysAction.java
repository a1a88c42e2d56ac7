/*
 * Dispatches system requests by the "__action" string in the bundle. Version, ad-config and
 * function-entry checks become tasks appended to TaskEngine's queue. A network-failure notice
 * updates VideoCfg's failure counters and may queue GetMobeeHostTask. The return value is
 * addTaskTail's result, or 0 when nothing was queued.
 */
package com.garnovex.video.service;

import android.content.Context;
import android.os.Bundle;

import com.garnovex.common.service.AbstractAction;
import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.task.TaskEngine;
import com.garnovex.video.utils.VideoCfg;

public class SysAction extends AbstractAction {
    public SysAction(Context context) {
        super(context);
    }

    @Override
    public int process(Bundle param, TaskCallbackIfc callback) throws Exception {
        int ret = 0;
        String action = param.getString("__action");

        if ("checkversion".equals(action)) {
            AbstractTask tsk = new CheckVersionTask(mContext, callback);
            ret = TaskEngine.getInstance().addTaskTail(tsk, 2);
        }

        if ("checkadcfg".equals(action)) {
            AbstractTask tsk = new CheckAdCfgTask(mContext, callback);
            ret = TaskEngine.getInstance().addTaskTail(tsk, 2);
        }

        if ("checkfunctionentry".equals(action)) {
            AbstractTask tsk = new FunctionEntryTask(mContext, callback);
            ret = TaskEngine.getInstance().addTaskTail(tsk, 2);
        }

        if ("action_sys_ntf_networkfailed".equals(action)){
            long curTm = System.currentTimeMillis();
            // A stored time of 100 or less counts as unset, so the first failure after that
            // records the current time.
            if(VideoCfg.m_lHostNetworkFailedTS <= 100){
                VideoCfg.m_lHostNetworkFailedTS = curTm;
            }
            ++ VideoCfg.m_lHostNetworkFailedCnt;
            VideoCfg.saveCfg(mContext);

            // Both limits must be passed: more than the time threshold since the first recorded
            // failure and more than the count threshold; the time and count are not reset here.
            if(curTm - VideoCfg.m_lHostNetworkFailedTS > VideoCfg.CHECK_HOST_BLOCK_THRESH_MS && VideoCfg.m_lHostNetworkFailedCnt > VideoCfg.CHECK_HOST_BLOCK_THRESH_COUNT){
                AbstractTask tsk = new GetMobeeHostTask(mContext, callback);
                ret = TaskEngine.getInstance().addTaskTail(tsk, 2);
            }
        }

        return ret;
    }
}
