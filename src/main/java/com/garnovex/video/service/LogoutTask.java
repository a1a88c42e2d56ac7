package com.garnovex.video.service;

import android.content.Context;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.video.dao.LoginDao;

public class LogoutTask extends AbstractTask {

	public LogoutTask(Context context, TaskCallbackIfc callback) {
		super(context, callback);
	}

	@Override
	public void doExecute() throws Exception {
		LoginDao.getInstance(mContext).setValue("account", "userpassword", "");
		LoginDao.getInstance(mContext).setValue("account", "passport", "");
		LoginDao.getInstance(mContext).setValue("account", "state", "2");
	}
}
