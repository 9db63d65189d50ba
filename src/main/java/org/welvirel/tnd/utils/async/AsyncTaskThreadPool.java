package org.welvirel.tnd.utils.async;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link AsyncTaskEx} tasks on a pool that grows from corePoolSize to maximumPoolSize
 * threads before queuing (see {@link ScalingQueue}); threads above the core stop after
 * keepAliveTime seconds idle.
 */
public class AsyncTaskThreadPool {

	private final ThreadPoolExecutor mExecutor;
	private final List<AsyncTaskEx<?, ?, ?>> mTasks = new CopyOnWriteArrayList<AsyncTaskEx<?, ?, ?>>();

	public AsyncTaskThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
		ScalingQueue<Runnable> queue = new ScalingQueue<Runnable>();
		mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
				TimeUnit.SECONDS, queue, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "AsyncTaskThreadPool");
						thread.setDaemon(true);
						return thread;
					}
				});
		// The queue refuses tasks while every thread is busy so the pool grows; once it is full
		// the refused task is queued anyway.
		mExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		queue.setThreadPoolExecutor(mExecutor);
	}

	/**
	 * Calls onPreExecute on this thread, then doInBackground(params) on the pool.
	 */
	@SafeVarargs
	public final <Params> void executeAsyncTask(final AsyncTaskEx<Params, ?, ?> task, final Params... params) {
		task.onPreExecute();
		mTasks.add(task);
		task.mFuture = mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					task.run(params);
				} finally {
					mTasks.remove(task);
				}
			}
		});
	}

	public void cancelTask(AsyncTaskEx<?, ?, ?> task, boolean mayInterruptIfRunning) {
		mTasks.remove(task);
		task.cancel(mayInterruptIfRunning);
	}

	public void cancelAllTasks(boolean mayInterruptIfRunning) {
		for (AsyncTaskEx<?, ?, ?> task : mTasks) {
			cancelTask(task, mayInterruptIfRunning);
		}
	}
}
