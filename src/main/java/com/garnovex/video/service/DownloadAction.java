/*
 * Turns the "__action" value of an incoming Bundle into queued work. "mt_download" adds an
 * AutoRegisterTask at the tail of the TaskEngine with argument 2 and returns addTaskTail's result.
 * Any other action queues nothing and returns 0.
 */
package com.garnovex.video.service;

import android.content.Context;
import android.os.Bundle;

import com.garnovex.common.service.AbstractAction;
import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.task.TaskEngine;

public class DownloadAction extends AbstractAction
{
    public DownloadAction(Context context)
    {
        super(context);
    }

    @Override
    public int process(Bundle in, TaskCallbackIfc callback) throws Exception
    {
        int ret = 0;
        String action = in.getString("__action");
        if ("mt_download".equals(action))
        {
            AbstractTask task = new AutoRegisterTask(mContext, callback);
            ret = TaskEngine.getInstance().addTaskTail(task, 2);
        }
        return ret;
    }

}
