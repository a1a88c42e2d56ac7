package com.garnovex.common.task;

/**
 * 任务回调接口
 *
 */
public interface TaskCallbackIfc
{
	/**
	 * 回调
	 * @param task
	 */
	public void call(AbstractTask task);
}
