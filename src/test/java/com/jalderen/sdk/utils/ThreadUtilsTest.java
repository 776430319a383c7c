/*
 * Checks that ThreadUtils runs work on pools whose thread names carry a fixed prefix per pool, and
 * that the scheduled pool still takes work after shutDownScheduleExecutor. It also checks that UI
 * work runs on the main looper, delayed work waits out its delay and cancelled work never runs.
 */
package com.jalderen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    private static String threadNameOf(Consumer<Runnable> pool) throws Exception {
        CompletableFuture<String> name = new CompletableFuture<>();
        pool.accept(() -> name.complete(Thread.currentThread().getName()));
        // The task reports its own thread's name. The ten-second timeout makes a pool that never
        // runs the task fail the test instead of hanging it.
        return name.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void runsWorkOnNamedPools() throws Exception {
        assertTrue(threadNameOf(ThreadUtils::runOnIOThread).startsWith("Taurus_IOThreadPool"));
        assertTrue(threadNameOf(ThreadUtils::runOnCPUThread).startsWith("Taurus_CPUThreadPool"));
        assertTrue(threadNameOf(r -> ThreadUtils.runOnScheduledThread(r, 10, TimeUnit.MILLISECONDS))
                .startsWith("Taurus_ScheduledThreadPool"));

        ThreadUtils.shutDownScheduleExecutor();
        // After shutdown a new scheduled task must still run on a thread with the same prefix.
        assertTrue(threadNameOf(r -> ThreadUtils.runOnScheduledThread(r, 0, TimeUnit.MILLISECONDS))
                .startsWith("Taurus_ScheduledThreadPool"));
    }

    @Test
    public void runsUiWorkOnMainLooperAfterItsDelay() {
        Thread[] ranOn = new Thread[1];
        ThreadUtils.runOnUIThread(() -> ranOn[0] = Thread.currentThread());
        AtomicBoolean delayed = new AtomicBoolean();
        ThreadUtils.runOnUIThreadDelay(() -> delayed.set(true), 500);
        AtomicBoolean cancelled = new AtomicBoolean();
        Runnable toCancel = () -> cancelled.set(true);
        ThreadUtils.runOnUIThreadDelay(toCancel, 100);
        ThreadUtils.cancelAction(toCancel);

        // The main looper runs nothing until idled. After 400 ms the immediate task has run but
        // the 500 ms one has not, and 200 ms more moves the clock to 600 ms, past its delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
        assertFalse(delayed.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(delayed.get());
        assertFalse(cancelled.get());
    }
}
