package com.garnovex.common.task;

/**
 * Implementations decide how ids are numbered and whether they are reused.
 */
public interface TaskIdAllocIfc
{
	/**
	 * allocate a task id
	 * @return
	 */
	public int allocTaskId();
}
