/*
 * Wraps a ThreadPoolExecutor that is built lazily from the constructor's sizes. Each public method
 * first calls initTreadPoolExecutor, so callers never build the pool themselves, and a shut-down
 * or terminated pool is replaced.
 */
package com.tutk.P2PCam264.EasySettingWIFI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolProxy {
	// 线程池对象
	private volatile ThreadPoolExecutor threadPool;

	private int corePoolSize; // 核心线程数
	private int maximumPoolSize; // 最大线程数
	/**
	 * Passed with TimeUnit.MILLISECONDS, so 3000 ends idle threads above the core count after
	 * three seconds.
	 */
	private int keepAliveTime; // 空闲线程存活时间（毫秒）

	// 构造方法
	public ThreadPoolProxy(int corePoolSize, int maximumPoolSize,
			int keepAliveTime) {

		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;
		this.keepAliveTime = keepAliveTime;
	}

	// 初始化线程池
	public void initTreadPoolExecutor() {
		// corPoolSize 和 maximumPoolSize 区别:
		// 当几个任务的时候，corPoolSize和maximumPoolSize都正常，但是当task数大于corPoolSize时，
		// 就会把自己加到线程池的任务队列中去，而maximumPoolSize是处理不过来放到队列后，才会发挥作用。
		// 如果，Task第n个还没执行完，还在队列中排队，这时，第n+1,n+2.......Task就无法加入到
		// 队列任务中，那么maximumPoolSize就会工作了。
		if (threadPool == null || threadPool.isShutdown()
				|| threadPool.isTerminated()) {
			// The check is repeated under the lock so racing threads build only one pool, and
			// volatile makes the new pool visible to the unlocked first check. The lock is the
			// class object, so all instances share it.
			synchronized (ThreadPoolProxy.class) {
				if (threadPool == null || threadPool.isShutdown()
						|| threadPool.isTerminated()) {
					TimeUnit unit = TimeUnit.MILLISECONDS;
					// 存放runnable的队列
					BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();
					// 任务拒绝策略
					RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();
					// 创建线程池
					threadPool = new ThreadPoolExecutor(corePoolSize,
							maximumPoolSize, keepAliveTime, unit, workQueue,
							handler);
				}
			}
		}
	}

	// 提交和执行任务
	public Future<?> submit(Runnable task) {
		initTreadPoolExecutor();
		Future<?> futureResult = threadPool.submit(task);
		return futureResult;
	}

	public void execute(Runnable task) {
		initTreadPoolExecutor();
		// Any task the executor rejects is dropped by DiscardPolicy with no exception and, unlike
		// submit, with no Future to check.
		threadPool.execute(task);
	}

	// 移除任务
	public void remove(Runnable task) {
		initTreadPoolExecutor();
		// This removes only a task still waiting in the queue. submit queues a wrapper rather than
		// the Runnable, so only tasks given to execute can be found here.
		threadPool.remove(task);
	}
}
