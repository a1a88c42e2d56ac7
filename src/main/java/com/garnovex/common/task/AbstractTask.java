package com.garnovex.common.task;

import android.content.Context;
import android.os.Bundle;

import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;
import com.garnovex.video.network.AbstractHttpHandler;

/**
 * task
 *
 */
public abstract class AbstractTask
{
	private static final Logger logger = new Logger();
	private TaskEngine m_TE = null;
	protected TaskCallbackIfc mCallback = null;
	protected Context mContext = null;
	private boolean mIsCanceled = false;
	AbstractTask m_parent = null;
	int m_nChildCnt = 0;
	int m_nTaskGroupId = -99;
	int m_nPriority = 1;	
	protected int nErrorCode = 0;
	protected String sErrorMsg = "";
	/**
	 * flow stat tag
	 */
	protected String m_strFlowStatTag = null;
	
	public AbstractTask(Context context, TaskCallbackIfc callback)
	{
		mContext = context;
		mCallback = callback;
	}
	/**
	 * execute process, implements in sub-classes
	 * @throws Exception
	 */
	public abstract void doExecute() throws Exception;
	/**
	 * get task result
	 * @return
	 */
	protected Bundle[] doGetResultDataArray()
	{
		return null;
	}
	
	/**
	 * callback, notify caller task complete
	 */
	protected void doCallbackFinish()
	{
		// A canceled task never calls back. mCallback is cleared so the callback runs at most
		// once.
		if(null != mCallback && !isCanceled())
		{
			mCallback.call(this);
			mCallback = null; // ensure will not be call back more than once
		}
	}
	/**
	 * get result as Bundle
	 * @return
	 */
	public Bundle getResultAsBundle()
	{
		// The array goes under "retdataarr" only when the subclass returns a non-null one.
		Bundle ret = new Bundle();
		ret.putInt("errcode", nErrorCode);
		ret.putString("errmsg", sErrorMsg);
		Bundle[] dataArr = doGetResultDataArray();
		if(null != dataArr)
		{
			ret.putParcelableArray("retdataarr", dataArr);
		}
		return ret;
	}
	/**
	 * Cancellation spreads up through every parent, not down to children.
	 */
	public synchronized void cancel()
	{
		mIsCanceled = true;
		if(null != m_parent)
		{
			m_parent.cancel();
		}
	}
	public synchronized boolean isCanceled()
	{
		return mIsCanceled;
	}
	/**
	 * set error code and error message
	 * @param nErrorCode
	 * @param sErrorMsg
	 */
	protected void setError(int nErrorCode, String sErrorMsg)
	{
		this.nErrorCode = nErrorCode;
		this.sErrorMsg = sErrorMsg;
	}
	public int getErrorCode()
	{
		return nErrorCode;
	}
	public String getErrorMsg()
	{
		return sErrorMsg;
	}
	public String formatErrMsg()
	{
		return sErrorMsg + "(" + nErrorCode + ")";
	}
	/**
	 * get task engine
	 * @return the task engine that execute this task
	 */
	public TaskEngine getTaskEngine()
	{
		return m_TE;
	}
	public void setTaskEngine(TaskEngine te)
	{
		m_TE = te;
	}
	/**
	 * set flow stat tag
	 * @param strTag
	 */
	public void setFlowStatTag(String strTag)
	{
		m_strFlowStatTag = strTag;
	}
	public String getFlowStatTag()
	{
		return m_strFlowStatTag;
	}
	/**
	 * execute task, errors thrown by doExecute are stored as error code -100
	 */
	public void execute()
	{
		try
		{
			doExecute();
		}
		catch(Throwable ex)
		{
			// An error code that doExecute set before it threw is kept. Only otherwise is -100
			// recorded with the exception message and class name.
			if(0 == getErrorCode())
			{
				setError(ConstDef.LOCAL_EXCEPTION, ex.getMessage() + " " + ex.getClass().getName());
			}
		}
	}
	
	/**
	 * do clean up work, e.g. close stream, network ...
	 * @throws Exception 
	 */
	public void cleanUp() throws Exception
	{}
	
	/**
	 * 结束此任务：没有未完成的子任务时调用doCallbackFinish，并通知父任务
	 */
	public void callbackFinish()
	{
		// Finishes only when no forked children are pending. Each finishing child decrements the
		// parent's count and retries the parent. Example: the parent forks 2 children, so the
		// count is 2. The first child's finish leaves 1, and the second leaves 0, which finishes
		// the parent.
		if(m_nChildCnt < 1)
		{
			doCallbackFinish();
			// Checked again because the callback may have forked new children. In that case the
			// parent waits for them.
			if(m_nChildCnt < 1 && null != m_parent)
			{
				m_parent.m_nChildCnt--;
				m_parent.callbackFinish();
			}
		}
	}
	/**
	 * fork a child task
	 * @param child
	 */
	public void forkChildTask(AbstractTask child)
	{
		// The child copies the group id and priority at fork time, so later changes on the parent
		// do not reach it. A null child is ignored.
		if(null != child)
		{
			child.m_parent = this;
			child.m_nTaskGroupId = m_nTaskGroupId;
			child.m_nPriority = m_nPriority;
			m_nChildCnt++;
		}
	}
	
	/**
	 * task group id
	 * @param nTaskGroupId
	 */
	public void setTaskGroupId(int nTaskGroupId)
	{
		m_nTaskGroupId = nTaskGroupId;
	}
	public int getTaskGroupId()
	{
		return m_nTaskGroupId;
	}
	/**
	 * Set task priority
	 * @param nPriority
	 */
	public void setPriority(int nPriority)
	{
		m_nPriority = nPriority;
	}
	/**
	 * Get task priority<br/>
	 * note: Task priority will be inherited when fork task<br/>
	 * @return
	 */
	public int getPriority()
	{
		return m_nPriority;
	}
	/**
	 * 处理AbstractHttpHandler的异常信息
	 * @return true:已经处理 false:没处理
	 */
	protected boolean handleError(AbstractHttpHandler httpHandler)
	{
		boolean bRet = false;
		// Checks run in order: a transport error, then an HTTP status of 400 or more (401 gives
		// -2, others give -5), then an X-Updating header of "true" (-4). A null handler returns
		// false.
		if(null == httpHandler);
		else if(0 != httpHandler.getErrCode())
		{
			// exception
			setError(httpHandler.getErrCode(), httpHandler.getErrMsg());
			logger.e("Error: " + this.nErrorCode + ", " + this.nErrorCode + ": "  + sErrorMsg);
			bRet = true;
		}
		else if(httpHandler.getStatusCode() >= 400)
		{
			logger.e("status: " + httpHandler.getStatusCode());
			if(401 == httpHandler.getStatusCode())
			{
				setError(ConstDef.NEEED_AUTH, "");
			}
			else
			{
				setError(ConstDef.SERVER_RETURN_ERROR, mContext.getString(R.string.error_server_return_error) + " " + httpHandler.getStatusCode());
			}
			bRet = true;
		}
		else
		{
			// server maintain
			String sUpdating = httpHandler.getSingleHeader("X-Updating");
			if(null != sUpdating
					&& sUpdating.length() > 0
					&& "true".equalsIgnoreCase(sUpdating))
			{
				logger.e("[NetworkTask.request] server maintain");
				setError(ConstDef.SERVER_MAINTAIN, mContext.getString(R.string.error_server_maintaining));
				bRet = true;
			}//if(updating)
		}
		return bRet;
	}
}
