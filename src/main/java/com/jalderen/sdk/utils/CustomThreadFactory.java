/*
 * Builds threads that set their own Android priority and, when given, a StrictMode thread policy
 * before running the task they were made for, so both settings land on the worker thread and not
 * on the caller. Threads are named name-1, name-2 and so on.
 */
package com.jalderen.sdk.utils;

import android.os.Process;
import android.os.StrictMode;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂：线程名为 name-序号，线程启动时设置 Android 线程优先级和 StrictMode 策略。
 */
public class CustomThreadFactory implements ThreadFactory {

    /**
     * Counts from 1, and getAndIncrement gives each concurrent newThread call its own suffix.
     */
    private final AtomicInteger number = new AtomicInteger(1);
    private final String name;
    private final int priority;
    private final StrictMode.ThreadPolicy policy;

    public CustomThreadFactory(String name, int priority, StrictMode.ThreadPolicy policy) {
        this.name = name;
        this.priority = priority;
        this.policy = policy;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // priority 是 Android 线程优先级（如 THREAD_PRIORITY_BACKGROUND = 10），不是 Thread.setPriority 的取值
                Process.setThreadPriority(priority);
                // A null policy leaves the thread's StrictMode policy untouched.
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                runnable.run();
            }
        }, name + "-" + number.getAndIncrement());
    }
}
