/*
 * Runs Runnable tasks on a thread pool whose workers can be paused and resumed, and reports queue
 * start, per-task progress and termination to a replaceable listener. Callers use the shared
 * default instance or create their own, queue tasks with add, then run them all with go. The
 * executor hooks beforeExecute, afterExecute and terminated drive the listener, while pause and
 * resume share a lock and condition that each worker checks before starting a task.
 */
package com.garretra.kshare;

import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KQueue extends ThreadPoolExecutor{
    public static String TAG = "KQueue";

    /**
     * Shared pool: 5 core threads, 10 maximum and a queue of 5, so a sixth thread starts only once
     * 5 tasks wait, and zero keep-alive ends extra threads as soon as they idle. With 10 busy
     * threads and a full queue, the handler drops the oldest queued task, cancels it if it is a
     * Future, and resubmits the new one; after shutdown the new task is dropped.
     */
    private static KQueue instance = new KQueue(5, 10, 
            0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(5), Executors.defaultThreadFactory(),
            new DiscardOldestPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    if (!e.isShutdown()) {
                        Runnable oldest = e.getQueue().poll();
                        if (oldest instanceof Future) {
                            ((Future<?>) oldest).cancel(false);
                        }
                        e.execute(r);
                    }
                }
            });
    
    /**
     * Guarded by pauseLock; while true, workers wait on unpaused before starting their next task.
     */
    private boolean isPaused = false;
    private boolean isStarted = false;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition unpaused = pauseLock.newCondition();
    /**
     * Callables built by add and run by go; they are kept after go returns.
     */
    private ArrayList<Callable<Object>> allTasks = new ArrayList<Callable<Object>>();
    private ArrayList<Runnable> allRunTasks = new ArrayList<Runnable>();
    
    private KQueue(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }
    
    /**
     * Listener interface.
     */
    public interface KQueueListener{
        void onTaskFinished(Runnable task, float progress);
        void onQueueStarted(KQueue Queue);
        void onQueueFinished(KQueue Queue);
    }
    /**
     * The default listener only logs, so the hooks can call it without a null check.
     */
    public KQueueListener mListener = new KQueueListener() {
        
        @Override
        public void onTaskFinished(Runnable task, float progress) {
            ULog.d(TAG, "onTaskFinished");
        }
        
        @Override
        public void onQueueStarted(KQueue Queue) {
            ULog.d(TAG, "onQueueStarted");
        }
        
        @Override
        public void onQueueFinished(KQueue Queue) {
            ULog.d(TAG, "onQueueFinished");
        }
    };
    
    public KQueueListener getListener(){
        return mListener;
    }
    
    public void setListener(KQueueListener listener){
        // A null listener is ignored and the current one stays.
        if(listener != null){
            this.mListener = listener;
        }
    }
     
    public static KQueue defaultInstance(){
        return KQueue.instance;
    }
    
    public static KQueue createInstance(){
        // The queue is unbounded, so this pool never grows past 5 threads and rejection happens
        // only after shutdown.
        return new KQueue(5, 10,
                0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(),
                new DiscardOldestPolicy());
    }
    
    private int taskFinishedCount = 0;
    
    /**
     * 暂停
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r){
        super.beforeExecute(t, r);
        System.out.println("开始任务:" + r.hashCode());
        pauseLock.lock();
        try 
        {
            while (isPaused) unpaused.await();
        }
        catch (InterruptedException ie){
            // Restores the interrupt flag; the task then runs even if the pool is still paused.
            t.interrupt();
        }finally {
                pauseLock.unlock();
            }
        // Fires onQueueStarted once, when the first task starts.
        if(!this.isStarted){
            this.mListener.onQueueStarted(this);
            this.isStarted = true;
        }
    }
    
    @Override
    protected void afterExecute(Runnable r, Throwable t){
        System.out.println("结束任务:" + r.hashCode());
        super.afterExecute(r, t);
        // Progress is the count before the increment over the scheduled count. For example, with 4
        // tasks the first to finish reports 0/4 = 0.0 and the fourth reports 3/4 = 0.75.
        this.mListener.onTaskFinished(r, (float)taskFinishedCount++ / this.getTaskCount());
    }
    
    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
       
    }
    
    public void resume(){
        pauseLock.lock();
        try {
            isPaused = false;
            // Wakes every waiting worker, not just one.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
    
    /**
     * executer中删除排队任务
     */
    
    public void removeAllTask(){
        System.out.println("当前线程数:" + this.getPoolSize() + "已完成执行近似任务数:" + this.getCompletedTaskCount()
                + "曾计划任务:" + this.getTaskCount());
        try{
            BlockingQueue<Runnable> queue= this.getQueue();
            // Drops each queued task without running it; running tasks are untouched.
            for (Runnable task : queue) {
                    queue.remove(task);
                    this.remove(task);
            }
            // Also removes cancelled Future tasks still in the queue.
            this.purge();

            System.out.println("当前线程数:" + this.getPoolSize() + "已完成执行近似任务数:" + this.getCompletedTaskCount()
                    + "曾计划任务:" + this.getTaskCount());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 销毁
     */
    public void destory(){
        System.out.println("线程池回收!");
    }
    
    @Override
    public void terminated(){
        super.terminated();
        // Called once the pool has shut down and all tasks have ended.
        this.mListener.onQueueFinished(this);
    }
    
    public void add(Runnable task){
        Callable<Object> c = Executors.callable(task);
        allTasks.add(c);
        allRunTasks.add(task);
    }
    
    public void go(){
        try
        {
            // Blocks the caller until every collected task completes; if interrupted, unfinished
            // tasks are cancelled and the trace is printed.
            invokeAll(allTasks);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
