/*
 * Turns a user request into a task: the "__action" value picks an auto-register, login or logout
 * task, each built with the service's completion callback and appended to the TaskEngine queue.
 */
package com.garnovex.video.service;

import android.content.Context;
import android.os.Bundle;

import com.garnovex.common.service.AbstractAction;
import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.task.TaskEngine;

public class UserAction extends AbstractAction {
	
	public UserAction(Context ctx){
		super(ctx);
	}

	@Override
	public int process(final Bundle param, final TaskCallbackIfc callback) throws Exception {
		int ret = 0;
		// An unknown or missing action queues nothing and returns 0, which processReq does not
		// count as failure, so the client gets no callback.
		String action = param.getString("__action");
		if ("auto_reg".equals(action)) {
			AbstractTask tsk = new AutoRegisterTask(mContext, callback);
			ret = TaskEngine.getInstance().addTaskTail(tsk, 2);
		}
		else if ("login".equals(action)) {
			AbstractTask tsk = new LoginTask(mContext, callback, 
					param.getString("name"),
					param.getString("password"),
					param.getBoolean("is_tmp", false));
			ret = TaskEngine.getInstance().addTaskTail(tsk, 2);
		}
		else if ("logout".equals(action)) {
			AbstractTask tsk = new LogoutTask(mContext, callback);
			ret = TaskEngine.getInstance().addTaskTail(tsk, 2);
		}
		return ret;
	}

}
