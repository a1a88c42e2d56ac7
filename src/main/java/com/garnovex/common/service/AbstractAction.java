package com.garnovex.common.service;

import android.content.Context;
import android.os.Bundle;

import com.garnovex.common.task.TaskCallbackIfc;

public abstract class AbstractAction
{
	protected Context mContext = null;
	/**
	 * Subclasses implement process and use the context kept in mContext.
	 */
	public AbstractAction(Context context)
	{
		mContext = context;
	}
	/**
	 * process this action, implement business here
	 * @param inputParam
	 * @param cb , callback
	 * @return result code
	 */
	public abstract int process(Bundle inputParam, TaskCallbackIfc cb) throws Exception;
}
