/*
 * Task queue for a ThreadPoolExecutor that refuses tasks while no idle thread is free, so the
 * executor adds threads instead of queueing.
 */
package org.welvirel.tnd.utils.async;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class ScalingQueue<T> extends LinkedBlockingQueue<T> {

	private static final long serialVersionUID = 1L;
	private ThreadPoolExecutor executor;

	public ScalingQueue() {

	}

	public ScalingQueue(int capacity) {

		super(capacity);
	}

	public void setThreadPoolExecutor(ThreadPoolExecutor executor) {

		this.executor = executor;
	}

	@Override
	public boolean offer(T obj) {

		// Call setThreadPoolExecutor before any offer. With 2 active threads, 1 queued task and a
		// pool size of 3, the check 3 < 3 fails and the offer returns false.
		int allWorkingThreads = executor.getActiveCount() + super.size();
		return allWorkingThreads < executor.getPoolSize() && super.offer(obj);
	}
}
