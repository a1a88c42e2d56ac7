/*
 * Serializes background work on one daemon worker thread, which is created together with the
 * singleton. Callers queue a task with a priority and either a fresh group id or a parent's group
 * id. The worker sleeps on the engine's monitor until enqueue notifies it. The queue, the running
 * task and the id counter are all guarded by that one monitor, so cancelTaskGroup sees every task
 * of a group as either queued or running.
 */
package com.garnovex.common.task;

import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs queued tasks one at a time on its own thread: a lower priority value runs first, and tasks
 * of equal priority run in the order they were added. Each task is executed, cleaned up, then
 * finished (its callback, and its parent's once all forked children are done).
 */
public class TaskEngine implements TaskIdAllocIfc {
	private static final Logger logger = new Logger();
	private static TaskEngine _instance = null;

	public static synchronized TaskEngine getInstance() {
		if (null == _instance) {
			_instance = new TaskEngine();
		}
		return _instance;
	}

	/**
	 * Pairs a task with an insertion number because PriorityBlockingQueue gives no order among
	 * equal elements; the number breaks ties, so equal priorities come out first-in first-out.
	 */
	private static class Entry implements Comparable<Entry> {
		final AbstractTask task;
		final long seq;

		Entry(AbstractTask task, long seq) {
			this.task = task;
			this.seq = seq;
		}

		@Override
		public int compareTo(Entry o) {
			int p = Integer.compare(task.getPriority(), o.task.getPriority());
			return p != 0 ? p : Long.compare(seq, o.seq);
		}
	}

	private final PriorityBlockingQueue<Entry> m_queue = new PriorityBlockingQueue<Entry>();
	private final AtomicLong m_seq = new AtomicLong();
	private int m_nNextTaskId = ConstDef.TASKID_TASKENGINE_START;
	/** the task the worker runs, null between tasks; taken from the queue under the same lock */
	private AbstractTask m_running = null;

	private TaskEngine() {
		Thread worker = new Thread("TaskEngine") {
			@Override
			public void run() {
				while (true) {
					AbstractTask task;
					synchronized (TaskEngine.this) {
						Entry next;
						// Polling and waiting under the same monitor that enqueue notifies on
						// means a task added between poll and wait cannot be missed.
						while (null == (next = m_queue.poll())) {
							try {
								TaskEngine.this.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						task = m_running = next.task;
					}
					runTask(task);
					synchronized (TaskEngine.this) {
						m_running = null;
					}
				}
			}
		};
		// As a daemon, the worker does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public synchronized int allocTaskId() {
		int id = m_nNextTaskId;
		// END itself is still handed out; the call after it returns START, so ids are reused after
		// a full cycle.
		m_nNextTaskId = id >= ConstDef.TASKID_TASKENGINE_END ? ConstDef.TASKID_TASKENGINE_START : id + 1;
		return id;
	}

	/**
	 * Queues a task in a new task group.
	 * @return the group id, or -1 for a null task
	 */
	public int addTaskTail(AbstractTask task, int priority) {
		if (null == task) {
			return -1;
		}
		int id = allocTaskId();
		task.setTaskGroupId(id);
		enqueue(task, priority);
		return id;
	}

	/**
	 * Queues a forked child into its parent's group.
	 */
	public boolean addTaskTail(AbstractTask task, int groupId, int priority) {
		if (null == task) {
			return false;
		}
		task.setTaskGroupId(groupId);
		enqueue(task, priority);
		return true;
	}

	private synchronized void enqueue(AbstractTask task, int priority) {
		// Priority is set before the entry is added because the heap orders entries by it at
		// insertion time.
		task.setPriority(priority);
		task.setTaskEngine(this);
		m_queue.add(new Entry(task, m_seq.incrementAndGet()));
		notifyAll();
	}

	/**
	 * Cancels the group's tasks that are queued or running: a queued one will not execute, and a
	 * cancelled task does not call back.
	 */
	public synchronized void cancelTaskGroup(int groupId) {
		for (Entry e : m_queue) {
			if (e.task.getTaskGroupId() == groupId) {
				e.task.cancel();
			}
		}
		if (null != m_running && m_running.getTaskGroupId() == groupId) {
			m_running.cancel();
		}
	}

	private void runTask(AbstractTask task) {
		try {
			if (!task.isCanceled()) {
				task.execute();
			}
			task.cleanUp();
		} catch (Throwable t) {
			logger.e(t);
		}
		// This is a separate try so that callbackFinish still runs when execute or cleanUp throws;
		// a canceled task still goes through both cleanUp and callbackFinish.
		try {
			task.callbackFinish();
		} catch (Throwable t) {
			logger.e(t);
		}
	}
}
