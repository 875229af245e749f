/*
 * Drives the target request rate for one JMeter thread group. Once start is called, a Swing Timer
 * ticks every 1000 ms on the event dispatch thread and asks the inner PIDComputer for a target
 * based on the group's score in MetricsCollectUtil.scoreMap. When that target differs from the
 * timer's configured throughput, it is published into the static dynamicTpsMap under the group
 * name. Each publish starts a 40-tick pause and also starts a thread that, after about 10 s,
 * resets the same PIDComputer and flags the group in MetricsCollectUtil.clearedMap.
 */
package com.miroren.jmeter.plugin;

import com.miroren.jmeter.plugin.common.PIDConstant;
import com.miroren.jmeter.plugin.poissonarrivals.HeightPreciseThroughputTimer;
import com.miroren.jmeter.plugin.result.ScoreItemResult;
import com.miroren.jmeter.plugin.util.MetricsCollectUtil;
import com.miroren.jmeter.plugin.util.PIDControlUtil;
import com.miroren.jmeter.plugin.util.ResultUtil;
import com.miroren.jmeter.plugin.util.StepControlUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Timer;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.jmeter.threads.AbstractThreadGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeightPIDComputer {

    private final static Logger log = LoggerFactory.getLogger(HeightTimerComputer.class);

    private final int REFRESH_PERIOD = 1000;

    private int ticksToSkip = 0;

    private long testStarted;

    public Timer timer;

    private HeightPreciseThroughputTimer htpt;

    private PIDComputer computer;

    /**
     * Shared by all instances and keyed by thread-group name, so each controller overwrites only
     * its own group's entry; ConcurrentHashMap lets the timers of several groups write to it at
     * once.
     */
    public static Map<String, Double> dynamicTpsMap = new ConcurrentHashMap<>();

    public HeightPIDComputer(HeightPreciseThroughputTimer throughputTimer) {
        htpt=throughputTimer;
        computer = new PIDComputer();
        // A tick publishes nothing while ticks are being skipped, when the group is unknown, when
        // the timer's throughput is not positive, or when the computed target equals that
        // throughput.
        timer = new Timer(REFRESH_PERIOD, e -> {
            // ticksToSkip counts down after a publish. 40 ticks at 1000 ms is
            // about 40 s.
            if (ticksToSkip != 0) {
                ticksToSkip--;
                return;
            }
            AbstractThreadGroup group = throughputTimer.getThreadContext().getThreadGroup();
            if(Objects.isNull(group)){
                return;
            }
            // compute runs before the throughput check, so its counters (stepPIDCount,
            // stableTimes, the stability window) advance even on ticks that end without
            // publishing.
            double newTarget = computer.compute(group);

            double throughput =htpt.getThroughput();
            if (throughput <= 0) {
                return;
            }

            // Exact comparison of the widened target with the configured throughput: a target of
            // 100 against a throughput of 100.0 publishes nothing and starts no pause.
            if (newTarget == throughput) {
                return;
            }

            dynamicTpsMap.put(group.getName(), newTarget);
            // Every publish both schedules clearData and starts the 40-tick pause.
            clearData(group);
            // 更新目标后，跳过接下来的40个周期
            ticksToSkip = 40;

        });

    }

    /**
     * The sleep runs on a new thread so the timer tick is not blocked. Because the 10 s delay is
     * shorter than the 40-tick pause, the reset lands while compute is not being called.
     */
    private void clearData(AbstractThreadGroup group) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                computer.reset();
                MetricsCollectUtil.clearedMap.put(group.getName(), true);
            }
        }.start();
    }


    /**
     * testStarted is the fallback start time that the error branch of compute uses when
     * ResultUtil.lastStart is 0.
     */
    public void start() {
        this.timer.start();
        testStarted = System.currentTimeMillis();
    }
    public void stop(){
        this.timer.stop();
    }

    /**
     * Holds the target state for one group: newTarget is the current target, endTarget (once
     * non-zero) is the locked final target, and error is the highest error count seen since the
     * last reset.
     */
    private class PIDComputer {

        private Integer stableSize = 60;
        private int errorSize = 60;
        /**
         * Sliding window of the last 60 per-tick integer tps values; CircularFifoQueue drops the
         * oldest entry on overflow, so its size stays at 60 once full.
         */
        public volatile CircularFifoQueue<Integer> stableEndCounts = new CircularFifoQueue(stableSize);
        public volatile CircularFifoQueue<Integer> errorTps = new CircularFifoQueue(errorSize);
        private int count;

        private int reqCount;
        private int lastTarget;
        private int newTarget;

        int stableTimes = 0;
        int error = 0;

        int endTarget = 0;

        int avgSuccessTps = 0;

        int stepTimes = 0;

        int stepPIDCount = 0;

        private PIDControlUtil pidControlUtil;

        private StepControlUtil stepControlUtil;

        /**
         * All targets start from PIDConstant.target, so the first returned value is that constant
         * unless a step or an error adjustment changes it.
         */
        public PIDComputer() {

            this.count = PIDConstant.target;
            this.reqCount = this.count;
            this.lastTarget = PIDConstant.target;
            this.newTarget = this.lastTarget;
            pidControlUtil = new PIDControlUtil();
            stepControlUtil = new StepControlUtil();
        }

        /**
         * Clears only per-phase state: newTarget, endTarget, stableTimes and stepTimes survive, so
         * a locked endTarget stays locked across resets.
         */
        public void reset() {
            stepPIDCount = 0;
            error = 0;
            stepControlUtil.reset();
            stableEndCounts.clear();
        }

        /**
         * With no score for the group, the current target is returned unchanged. Otherwise the
         * target is adjusted only while measured tps stays within the had tolerance of it. Any
         * exception is printed and the current target returned.
         */
        public float compute(AbstractThreadGroup group) {
            try {

                ScoreItemResult result =  MetricsCollectUtil.scoreMap.get(group.getName());
                if(Objects.isNull(result)){
                    log.info("score is empty pause 1000 ms");
                    return this.newTarget;
                }
                int rt = (int) result.getAvgRt();
                float tps = result.getAvgTps();
                stepPIDCount++;
                // On the first call after construction or reset, with no error recorded, a score
                // that already shows errors is passed over once; the next call proceeds normally.
                if (error == 0) {
                    if (result.getError() > 0 && stepPIDCount == 1) {
                        return this.newTarget;
                    }
                }
                int v = Math.abs((int) tps - newTarget);
                // The tolerance is a fraction of the target: with a hadRate of 0.1 and newTarget
                // 200, had is 20, so tps 185 (v = 15) is in band and tps 170 (v = 30) is not.
                int had = (int) (PIDConstant.hadRate * newTarget);
                log.info("线程组："+group.getName()+";v:" + v + ";had:" + had + ";tps:" + tps + ";newTarget:" + newTarget);
                if (v <= had) {

                    if (result.getError() > 0 && result.getError() > error) {

                        // 一旦出现error，上一轮的结果就固定住了
                        error = (int) result.getError();

                        float successRate = result.getSuccessRate();
                        float successCount = result.getCount() * successRate;

                        long lastStarted = ResultUtil.lastStart == 0 ? testStarted : ResultUtil.lastStart;
                        float seconds = (float) (System.currentTimeMillis() - lastStarted) / 1000;
                        // The target drops to the successful share of measured tps; for example,
                        // tps 180 at a success rate of 0.9 gives 162. Once endTarget is set, later
                        // errors can only lower it.
                        newTarget = (int) (tps * successRate);
                        if (endTarget != 0 && newTarget > endTarget) {
                            newTarget = endTarget;
                        }
                        endTarget = newTarget;

                        reset();
                    } else if (endTarget == 0) {

                        // Post-increment: the check sees 0, 1, … 15 on successive in-band ticks,
                        // so the step is applied on the 16th consecutive one and the count
                        // restarts. Any out-of-band tick sets it back to 0.
                        if (stableTimes++ >= 15
                        ) {

                            newTarget += stepControlUtil.compute(newTarget);

                            stableTimes = 0;
                            stepTimes++;

                            // 如果有error，目标也不能大于最大的error tps平均值
                            if (errorTps.size() > 0) {
                                double allTps = errorTps.stream().mapToDouble(t -> t.intValue()).sum();
                                int errAvgTps = (int) (allTps / errorTps.size());
                                if (errAvgTps > avgSuccessTps && newTarget > errAvgTps) {
                                    newTarget = errAvgTps;
                                }
                            }
                        }

                        stableEndCounts.offer((int) tps);
                        // Once the window holds 60 samples and at least one step has happened, the
                        // target locks at the current tps if that tps is within 1 of the truncated
                        // average. For example, an average of 149.6 truncates to 149, and tps
                        // 150.0 matches avgTps + 1.
                        if (stableEndCounts.size() == stableSize) {
                            double allTps = stableEndCounts.stream().mapToDouble(t -> t.intValue()).sum();
                            int avgTps = (int) (allTps / stableSize);
                            if (endTarget == 0 && stepTimes > 0) {
                                if (avgTps + 1 == tps || avgTps - 1 == tps || avgTps == tps) {
                                    endTarget = (int) tps;
                                    newTarget = endTarget;
                                }
                            }

                        }
                    }

                } else {
                    stableTimes = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            log.info("线程组："+group.getName()+";新的目标：" + newTarget);

            lastTarget = newTarget;
            return newTarget;

        }
    }

}
