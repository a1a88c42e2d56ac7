/*
 * Copies a finished child task's nonzero error code and message onto the parent task given at
 * construction. A zero error leaves the parent's error untouched.
 */
package com.garnovex.common.task;

/**
 * TaskCallbackIfc that inherits error from child task
 *
 */
public class InheridTaskCallback implements TaskCallbackIfc
{
	protected AbstractTask m_parentTsk = null;
	public InheridTaskCallback(AbstractTask parentTask)
	{
		m_parentTsk = parentTask;
	}
	@Override
	public void call(AbstractTask childTask)
	{
		if (null != m_parentTsk && null != childTask && 0 != childTask.nErrorCode)
		{
			m_parentTsk.setError(childTask.nErrorCode, childTask.sErrorMsg);
		}
	}
}
