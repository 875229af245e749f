package com.miroren.jmeter.plugin;

import com.miroren.jmeter.plugin.common.DynamicContext;
import com.miroren.jmeter.plugin.pid.HeightTimerComputer;
import com.miroren.jmeter.plugin.pid.util.MetricsCollectUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.testelement.TestStateListener;
import org.apache.jmeter.testelement.ThreadListener;
import org.apache.jmeter.threads.AbstractThreadGroup;
import org.apache.jmeter.timers.ConstantThroughputTimer;

/**
 * The timer a test plan puts into a thread group. It paces the group at the group's target from
 * DynamicContext, which starts at the configured throughput and is then moved by the group's
 * HeightPIDComputer; it starts and stops the controllers with the test and hands every sample in
 * its scope to MetricsCollectUtil.
 */
public class HeightThroughputTimer extends ConstantThroughputTimer
        implements TestStateListener, ThreadListener, SampleListener {
    private static final long serialVersionUID = 1L;

    /**
     * Every thread's copy, for HeightTimerComputer to find the thread groups.
     */
    public static final List<HeightThroughputTimer> timerList = new CopyOnWriteArrayList<>();

    /**
     * Samples per minute: the group's target TPS × 60. Outside a thread group, the configured
     * throughput.
     */
    @Override
    public double getThroughput() {
        AbstractThreadGroup group = getThreadContext().getThreadGroup();
        if (group == null) {
            return super.getThroughput();
        }
        return DynamicContext.getTargetTps(group.getName(), super.getThroughput() / 60) * 60;
    }

    @Override
    public void testStarted() {
        timerList.clear();
        DynamicContext.reset();
        MetricsCollectUtil.reset();
        HeightTimerComputer.start();
    }

    @Override
    public void testStarted(String host) {
        testStarted();
    }

    @Override
    public void testEnded() {
        HeightTimerComputer.stop();
    }

    @Override
    public void testEnded(String host) {
        testEnded();
    }

    /**
     * Runs on the thread's own thread, so the context it keeps holds the thread group.
     */
    @Override
    public void threadStarted() {
        getThreadContext();
        timerList.add(this);
    }

    @Override
    public void threadFinished() {
    }

    @Override
    public void sampleOccurred(SampleEvent e) {
        MetricsCollectUtil.compute(e.getResult());
    }

    @Override
    public void sampleStarted(SampleEvent e) {
    }

    @Override
    public void sampleStopped(SampleEvent e) {
    }
}
