/*
 * Starts one HeightPIDComputer per JMeter thread group. start arms a one-shot 1 s Swing timer and
 * the shared sender timer. When the one-shot timer fires, it groups the registered
 * HeightThroughputTimer instances by thread group, then builds, starts and records a controller
 * for the first timer of each group. stop halts the one-shot timer, the sender timer and every
 * recorded controller.
 */
package com.miroren.jmeter.plugin.pid;

import com.miroren.jmeter.plugin.HeightThroughputTimer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.swing.Timer;

import org.apache.jmeter.threads.AbstractThreadGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeightTimerComputer {
    private static final Logger log = LoggerFactory.getLogger(HeightTimerComputer.class);
    private static final int REFRESH_PERIOD = 1000;
    private static long testStarted;
    public static Timer timer;
    /**
     * Running controllers keyed by thread group; cleared by both start and stop.
     */
    private static final ConcurrentMap<AbstractThreadGroup, HeightPIDComputer> computerMap = new ConcurrentHashMap<>();

    static {
        timer = new Timer(REFRESH_PERIOD, e -> {
            // Timers without a thread group at this moment never get a controller, because this
            // timer fires only once per start.
            List<HeightThroughputTimer> timerList = HeightThroughputTimer.timerList.stream()
                    .filter(t -> Objects.nonNull(t.getThreadContext().getThreadGroup()))
                    .collect(Collectors.toList());
            //过滤出来每个线程组中的第一个计时器
            Map<AbstractThreadGroup, List<HeightThroughputTimer>> timerMap = timerList.stream().collect(
                    Collectors.groupingBy(t -> t.getThreadContext().getThreadGroup()));
            Set<Map.Entry<AbstractThreadGroup, List<HeightThroughputTimer>>> entries = timerMap.entrySet();
            for (Map.Entry<AbstractThreadGroup, List<HeightThroughputTimer>> entry : entries) {
                // groupingBy keeps encounter order, so the controller uses the first registered
                // timer of the group.
                HeightPIDComputer computer = new HeightPIDComputer(entry.getValue().get(0));
                computer.start();
                computerMap.put(entry.getKey(), computer);
            }
            // Stopping inside its own action makes the timer fire once; a later start arms it
            // again.
            timer.stop();
        });
    }

    public static void start() {
        timer.start();
        HeightPIDComputer.senderTimer.start();
        // Drops entries recorded by a previous run.
        computerMap.clear();
        testStarted = System.currentTimeMillis();
    }

    /**
     * Stops each group's own timer before dropping it, and the creation timer in case it has not
     * fired yet.
     */
    public static void stop() {
        timer.stop();
        HeightPIDComputer.senderTimer.stop();
        computerMap.values().forEach(c -> c.stop());
        computerMap.clear();
    }
}
