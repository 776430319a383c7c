/*
 * Builds shared executors once in a static initializer: an IO pool, a CPU pool and a four-thread
 * scheduler, plus a main-looper Handler for immediate and delayed UI posts. Callers pick a pool
 * through the method they call. With the default abort policy, execute throws
 * RejectedExecutionException when a bounded queue is full and the pool is already at its maximum.
 * The scheduler can be shut down and is rebuilt on the next scheduling call.
 */
package com.jalderen.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils
{
    private static int NUMBER_OF_CPU_CORES;
    private static double blockCoefficient;
    private static int maxPoolSize;
    private static int MAX_QUEUE_SIZE;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MINUTES;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static ThreadPoolExecutor ioExecutor;
    private static ThreadPoolExecutor cpuExecutor;
    private static ScheduledExecutorService scheduledExecutor;

    static
    {
        NUMBER_OF_CPU_CORES = Runtime.getRuntime().availableProcessors();
        scheduledExecutor = Executors.newScheduledThreadPool(4, factory("Taurus_ScheduledThreadPool", Process.THREAD_PRIORITY_DEFAULT));
        //io密集型线程
        blockCoefficient = 0.5;
        // With a coefficient of 0.5 this is cores divided by 0.5, so 4 cores give 8 threads.
        // Threads beyond the core count start only once the queue is full.
        maxPoolSize = (int) (NUMBER_OF_CPU_CORES / (1 - blockCoefficient));
        MAX_QUEUE_SIZE = 100;
        // The queue capacity scales with cores, so 4 cores give 400 slots before extra IO threads
        // are created.
        BlockingQueue<Runnable> mIOThreadQueue = new LinkedBlockingQueue<Runnable>(
                NUMBER_OF_CPU_CORES * MAX_QUEUE_SIZE);
        ioExecutor = new ThreadPoolExecutor(NUMBER_OF_CPU_CORES, maxPoolSize, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                mIOThreadQueue, factory("Taurus_IOThreadPool", 11));


        //CPU密集型线程
        int MAXIMUM_CPU_THREADS = NUMBER_OF_CPU_CORES;
        BlockingQueue<Runnable> mCPUThreadQueue = new LinkedBlockingQueue<Runnable>(MAX_QUEUE_SIZE);
        // Core and maximum sizes are equal, so the pool stays at one thread per core and the
        // keep-alive never shrinks it. Its queue holds only 100 tasks.
        cpuExecutor = new ThreadPoolExecutor(MAXIMUM_CPU_THREADS, MAXIMUM_CPU_THREADS, KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, mCPUThreadQueue, factory("Taurus_CPUThreadPool", 11));

    }

    public static void runOnIOThread(Runnable runnable)
    {
        ioExecutor.execute(runnable);
    }

    public static void runOnUIThread(Runnable runnable)
    {
        sHandler.post(runnable);
    }

    public static void runOnCPUThread(Runnable runnable)
    {
        cpuExecutor.execute(runnable);
    }

    public static void runOnUIThreadDelay(Runnable runnable, long delay)
    {
        sHandler.postDelayed(runnable, delay);
    }

    /**
     * Removes only pending Handler posts of this exact runnable; tasks already handed to the pools
     * or the scheduler are not affected.
     */
    public static void cancelAction(Runnable runnable)
    {
        if (runnable != null)
        {
            sHandler.removeCallbacks(runnable);
        }
    }

    public synchronized static void runOnScheduledThread(final Runnable runnable, long delay, TimeUnit timeUnit)
    {

        if (runnable != null)
        {
            // The scheduler is rebuilt after shutDownScheduleExecutor(), so scheduling keeps
            // working. The check, the replacement and the shutdown hold the class lock.
            if (scheduledExecutor.isShutdown())
            {
                scheduledExecutor = Executors.newScheduledThreadPool(4, factory("Taurus_ScheduledThreadPool", Process.THREAD_PRIORITY_DEFAULT));
            }
            // The task runs once after the delay; a null runnable is silently ignored.
            scheduledExecutor.schedule(runnable, delay, timeUnit);
        }
    }

    public synchronized static void shutDownScheduleExecutor()
    {
        if (!scheduledExecutor.isShutdown())
        {
            // By default, delayed tasks that were already scheduled still run after shutdown,
            // while new schedule calls are refused until the scheduler is rebuilt.
            scheduledExecutor.shutdown();
        }
    }

    private static ThreadFactory factory(String name, int priority)
    {
        return new CustomThreadFactory(name, priority, null);
    }

    private static ThreadFactory factory(String name, int priority, StrictMode.ThreadPolicy policy)
    {
        return new CustomThreadFactory(name, priority, policy);
    }
}
