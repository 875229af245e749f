/*
 * Runs HeightThroughputTimer inside a real JMeter thread context: startThread binds a ThreadGroup
 * to the calling thread before threadStarted, samples go through sampleOccurred into
 * MetricsCollectUtil, and targets in DynamicContext are read back through getThroughput.
 * DynamicContext, MetricsCollectUtil and timerList are static and shared by all tests in the JVM,
 * so each test uses its own group name or resets the state it counts.
 */
package com.miroren.jmeter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miroren.jmeter.plugin.common.DynamicContext;
import com.miroren.jmeter.plugin.model.TaskDynamicTps;
import com.miroren.jmeter.plugin.pid.util.MetricsCollectUtil;
import com.miroren.jmeter.plugin.result.ScoreItemResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jmeter.timers.ConstantThroughputTimer;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeightThroughputTimerTest {

    /**
     * JMeter runs in the user's locale; this one writes decimals with a comma.
     */
    @BeforeClass
    public static void useADecimalCommaLocale() {
        // Locale.setDefault is global, so the comma locale also holds for every later test class
        // in the same JVM.
        Locale.setDefault(Locale.GERMANY);
    }

    /**
     * A timer copy started on this thread, as JMeter starts one per thread of the named group.
     */
    public static HeightThroughputTimer startThread(String groupName, double perMinute) {
        ThreadGroup group = new ThreadGroup();
        group.setName(groupName);
        // The group has to be on this thread's context before threadStarted runs; without it
        // getThroughput finds no group and just returns the configured per-minute rate.
        JMeterContextService.getContext().setThreadGroup(group);
        HeightThroughputTimer timer = new HeightThroughputTimer();
        // 600 per minute becomes a default target of 600 / 60 = 10 TPS on the first getThroughput.
        timer.setThroughput(perMinute);
        // Shared mode spreads the rate over the group's active threads, which the delay check in
        // the pacing test relies on.
        timer.setCalcMode(ConstantThroughputTimer.Mode.AllActiveThreadsInCurrentThreadGroup_Shared.ordinal());
        timer.threadStarted();
        return timer;
    }

    /**
     * Ten samples from start to start + 1000 ms: 10 per second.
     */
    static void sampleTenPerSecond(HeightThroughputTimer timer, String groupName, int failures) {
        // Starting 5 s back puts every end time, the latest being start + 1000, at least 4 s
        // before now.
        long start = System.currentTimeMillis() - 5000;
        for (int i = 0; i < 10; i++) {
            // Each sample lasts 100 ms and starts 100 ms after the previous one: 10 samples in 1 s
            // with a response time of 100 ms each.
            SampleResult result = SampleResult.createTestSample(start + i * 100, start + i * 100 + 100);
            // The first `failures` samples fail; with 2, samples 0 and 1 fail, giving a success
            // rate of 8 / 10 = 0.8.
            result.setSuccessful(i >= failures);
            timer.sampleOccurred(new SampleEvent(result, groupName));
        }
    }

    @Test
    public void samplesBecomeTheGroupsScore() {
        HeightThroughputTimer timer = startThread("scored", 600);
        sampleTenPerSecond(timer, "scored", 2);

        ScoreItemResult score = MetricsCollectUtil.scoreMap.get("scored");
        assertEquals(10, score.getCount());
        assertEquals(2, score.getError());
        assertEquals(0.8f, score.getSuccessRate(), 1e-6);
        assertEquals(10f, score.getAvgTps(), 1e-3);
        assertEquals(100f, score.getAvgRt(), 1e-3);
        assertEquals(1f, score.getWaveRt(), 0);
    }

    /**
     * The threads of one group, after test start, all deliver their first samples at once.
     */
    @Test
    public void samplesFromThreadsThatStartTogetherAllCount() throws InterruptedException {
        // Cleared first so that the count is 16 threads × 100 samples = 1600 and includes nothing
        // from other tests.
        MetricsCollectUtil.reset();
        int threads = 16;
        // Every thread waits here, so all 16 first sampleOccurred calls hit the same fresh group
        // entry at the same moment.
        CyclicBarrier together = new CyclicBarrier(threads);
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        List<Thread> started = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            // Response times run from 50 to 65 across threads, plus i % 9, so the samples are not
            // all alike.
            int rt = 50 + t;
            Thread thread = new Thread(() -> {
                try {
                    HeightThroughputTimer timer = startThread("crowded", 600);
                    together.await();
                    for (int i = 0; i < 100; i++) {
                        timer.sampleOccurred(new SampleEvent(SampleResult.createTestSample(rt + i % 9), "crowded"));
                    }
                } catch (Throwable e) {
                    failures.add(e);
                }
            });
            thread.start();
            started.add(thread);
        }
        for (Thread thread : started) {
            thread.join();
        }
        // Comparing against "[]" puts any exception a thread caught into the failure message.
        assertEquals("[]", failures.toString());
        assertEquals(threads * 100, MetricsCollectUtil.totMap.get("crowded").getCount());
    }

    @Test
    public void pacesAtTheConfiguredRateThenFollowsAPublishedTarget() {
        // The "@@" makes the transaction "pacedTx", so a target published for that name reaches
        // this group.
        HeightThroughputTimer timer = startThread("paced@@pacedTx", 600);
        assertEquals(600, timer.getThroughput(), 1e-9);
        // Passes only because getThroughput has just stored 10 as the default; before that, this
        // lookup would return 0.
        assertEquals(10, DynamicContext.getTargetTps("paced@@pacedTx"), 1e-9);

        TaskDynamicTps change = new TaskDynamicTps();
        change.setTransaction("pacedTx");
        change.setTps(40);
        DynamicContext.flushTargetTps(change);

        // 40 TPS × 60 = 2400 samples per minute.
        assertEquals(2400, timer.getThroughput(), 1e-9);
        // The first delay call sets up the timer's schedule, and the second gives the gap: 1000 ms
        // / 40 = 25 ms, less whatever time has passed since the first call.
        timer.delay();
        long delay = timer.delay();
        assertTrue("delay " + delay, delay > 15 && delay <= 25);
    }

    /**
     * The whole loop as JMeter runs it: test start, a thread, its samples, and the controller
     * that HeightTimerComputer starts a second later.
     */
    @Test(timeout = 40000)
    public void stepsTheGroupUpAfterSixteenSteadyTicks() throws InterruptedException {
        // Outside any thread group; its testStarted clears timerList and both stores and starts
        // HeightTimerComputer, so it has to run before startThread, or the clear would drop the
        // thread's timer.
        HeightThroughputTimer planTimer = new HeightThroughputTimer();
        planTimer.testStarted();
        try {
            HeightThroughputTimer timer = startThread("stepped", 600);
            assertEquals(600, timer.getThroughput(), 1e-9);
            // Ten per second equals the target of 10, inside the 10% band, so every controller
            // tick counts as steady.
            sampleTenPerSecond(timer, "stepped", 0);
            long started = System.currentTimeMillis();
            // Polls every 100 ms until the controller first changes the target.
            while (DynamicContext.getTargetTps("stepped") == 10) {
                Thread.sleep(100);
            }
            // No change may come before 16 one-second ticks have passed.
            assertTrue(System.currentTimeMillis() - started >= 16000);
            assertEquals(23, DynamicContext.getTargetTps("stepped"), 1e-9);
            assertEquals(23 * 60, timer.getThroughput(), 1e-9);
        } finally {
            // In finally, so the controllers stop even when an assertion fails and keep running
            // into no other test.
            planTimer.testEnded();
        }
    }
}
