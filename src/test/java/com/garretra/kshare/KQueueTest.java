/*
 * Plain JUnit tests of KQueue, which behaves as a thread pool: tasks given to add wait until go()
 * runs them, pause holds executed tasks until resume, and removeAllTask empties the waiting queue.
 * Each test uses its own instance from createInstance. tearDown resumes the queue before
 * shutdownNow so that no worker is left held by a pause.
 */
package com.garretra.kshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class KQueueTest {
	/**
	 * Each test gets a fresh queue, since JUnit makes a new test object for every test method.
	 */
	private final KQueue queue = KQueue.createInstance();

	@After
	public void tearDown() {
		// Resuming first lets tasks that are held by a pause end when shutdownNow interrupts them.
		queue.resume();
		queue.shutdownNow();
	}

	@Test
	public void goRunsEveryAddedTaskOnce() {
		final AtomicInteger runs = new AtomicInteger();
		final AtomicInteger started = new AtomicInteger();
		queue.setListener(new KQueue.KQueueListener() {
			public void onTaskFinished(Runnable task, float p) {
			}
			public void onQueueStarted(KQueue q) {
				started.incrementAndGet();
			}
			public void onQueueFinished(KQueue q) {
			}
		});
		queue.setListener(null);
		for (int i = 0; i < 3; i++) {
			queue.add(new Runnable() {
				public void run() {
					runs.incrementAndGet();
				}
			});
		}
		assertEquals("tasks wait for go()", 0, runs.get());
		// runs is read right after go() returns, with no wait, so all three tasks must have run by
		// then.
		queue.go();
		assertEquals(3, runs.get());
		assertTrue(started.get() >= 1);
	}

	@Test
	public void pausedQueueHoldsTasksUntilResumed() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		// The queue is paused before the task is executed, so the task cannot slip through.
		queue.pause();
		queue.execute(new Runnable() {
			public void run() {
				ran.countDown();
			}
		});
		// 300 ms without a run shows that the pause holds the task; after resume, the task gets up
		// to 5 s.
		assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
		queue.resume();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void removeAllTaskDropsQueuedTasks() throws Exception {
		final CountDownLatch gate = new CountDownLatch(1);
		final AtomicInteger runs = new AtomicInteger();
		Runnable blocker = new Runnable() {
			public void run() {
				try {
					gate.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		for (int i = 0; i < 5; i++) {
			// Five blockers wait on the gate and fill five threads, so the four counting tasks
			// after them stay queued.
			queue.execute(blocker);
		}
		for (int i = 0; i < 4; i++) {
			queue.execute(new Runnable() {
				public void run() {
					runs.incrementAndGet();
				}
			});
		}
		assertEquals("five core threads are busy, the rest wait", 4, queue.getQueue().size());
		queue.removeAllTask();
		assertEquals(0, queue.getQueue().size());
		// The gate opens only after removeAllTask, so the counting tasks could run only if they
		// were still queued. shutdown and awaitTermination make sure every thread has ended before
		// runs is read.
		gate.countDown();
		queue.shutdown();
		assertTrue(queue.awaitTermination(5, TimeUnit.SECONDS));
		assertEquals(0, runs.get());
	}
}
