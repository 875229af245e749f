/*
 * Bootstraps one HeightPIDComputer per JMeter thread group. start empties the registry and arms a
 * Swing Timer whose first tick, one second later, groups every HeightPreciseThroughputTimer in
 * timerList by its thread group. That tick builds and starts a controller from the first timer of
 * each group, then stops itself, so the grouping runs once per start. stop halts the bootstrap
 * timer and every registered controller and empties the registry. All state is static, so the JVM
 * holds a single registry.
 */
package com.miroren.jmeter.plugin;

import com.miroren.jmeter.plugin.common.PIDConstant;
import com.miroren.jmeter.plugin.poissonarrivals.HeightPreciseThroughputTimer;
import com.miroren.jmeter.plugin.result.ScoreItemResult;
import com.miroren.jmeter.plugin.result.ScoreResult;
import com.miroren.jmeter.plugin.util.PIDControlUtil;
import com.miroren.jmeter.plugin.util.ResultUtil;
import com.miroren.jmeter.plugin.util.StepControlUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.swing.Timer;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.jmeter.threads.AbstractThreadGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeightTimerComputer {

    private final static Logger log = LoggerFactory.getLogger(HeightTimerComputer.class);

    private static final int REFRESH_PERIOD = 1000;

    private static int ticksToSkip = 0;

    private static double TIMER_THROUGHPUT = 0.0d;

    private static long testStarted;

    public static Timer timer;

    private static Thread thread;

    /**
     * Keyed by the thread-group object itself, not its name; filled only by the bootstrap tick and
     * emptied by start and stop.
     */
    private static final ConcurrentMap<AbstractThreadGroup, HeightPIDComputer> computerMap = new ConcurrentHashMap<>();


    static {
        // Timers in the same group share one controller, which is driven by whichever timer comes
        // first in timerList for that group.
        timer = new Timer(REFRESH_PERIOD, e -> {
            Map<AbstractThreadGroup, List<HeightPreciseThroughputTimer>> timerMap = HeightPreciseThroughputTimer.timerList.stream().collect(
                    Collectors.groupingBy(t -> t.getThreadContext().getThreadGroup()));
            Set<Map.Entry<AbstractThreadGroup, List<HeightPreciseThroughputTimer>>> entries = timerMap.entrySet();
            for (Map.Entry<AbstractThreadGroup, List<HeightPreciseThroughputTimer>> entry : entries) {
                HeightPIDComputer computer = new HeightPIDComputer(entry.getValue().get(0));
                computer.start();
                computerMap.put(entry.getKey(),computer);
            }
            timer.stop();

        });
    }

    /**
     * Waits about 10 s on a separate thread before calling ResultUtil.clearData, so the caller's
     * thread is not held during the delay.
     */
    private static void clearData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ResultUtil.clearData();
            }
        }.start();
    }


    /**
     * The clear comes about one second before the first tick can refill the map, because a Swing
     * Timer's initial delay equals REFRESH_PERIOD. testStarted feeds the elapsed-time fallback in
     * the nested compute.
     */
    public static void start(double throughput) {
        timer.start();
        computerMap.clear();
        testStarted = System.currentTimeMillis();

    }
    /**
     * The bootstrap timer is stopped first so that no new controllers get registered, then each
     * controller's own timer is stopped. A clearData thread a controller has already started keeps
     * running and still resets after its sleep.
     */
    public static void stop(){
        timer.stop();
        computerMap.values().forEach(c->c.stop());
        computerMap.clear();
    }

    /**
     * Follows the same target rules as the controller inside HeightPIDComputer, but reads the
     * shared ResultUtil result for the group. On new errors, it derives the target from successful
     * requests per elapsed second.
     */
    private static class PIDComputer {

        private Integer stableSize = 60;
        private int errorSize = 60;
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

        public PIDComputer() {

            this.count = PIDConstant.target;
            this.reqCount = this.count;
            this.lastTarget = PIDConstant.target;
            this.newTarget = this.lastTarget;
            pidControlUtil = new PIDControlUtil();
            stepControlUtil = new StepControlUtil();
        }

        public void reset() {
            stepPIDCount = 0;
            error = 0;
            stepControlUtil.reset();
            stableEndCounts.clear();
        }

        /**
         * Returns the current target unchanged when ResultUtil has no result or its score list is
         * empty.
         */
        public float compute(AbstractThreadGroup group) {
            try {

                ScoreResult scoreResult = ResultUtil.getResult();
                if (Objects.isNull(scoreResult) || scoreResult.getScores().size() == 0) {
                    log.info("score is empty pause 1000 ms");
                    return this.newTarget;
                }

                ScoreItemResult result = scoreResult.findByGroup(group);
                if (Objects.isNull(result)) {
                    log.info("group:{} not have result", group);
                }
                int rt = (int) result.getAvgRt();
                float tps = result.getAvgTps();
                stepPIDCount++;
                if (error == 0) {
                    if (result.getError() > 0 && stepPIDCount == 1) {
                        return this.newTarget;
                    }
                }
                int v = Math.abs((int) tps - newTarget);
                // For example, with newTarget 50 and a hadRate of 0.1, had truncates from 5.0 to
                // 5, so only tps from 45 to 55 counts as in band.
                int had = (int) (PIDConstant.hadRate * newTarget);
                log.info("v:" + v + ";had:" + had + ";tps:" + tps + ";newTarget:" + newTarget);
                if (v <= had) {

                    if (result.getError() > 0 && result.getError() > error) {

                        // 一旦出现error，上一轮的结果就固定住了
                        error = (int) result.getError();

                        float successRate = result.getSuccessRate();
                        float successCount = result.getCount() * successRate;

                        // Elapsed time runs from ResultUtil.lastStart, or from testStarted when
                        // lastStart is 0.
                        long lastStarted = ResultUtil.lastStart == 0 ? testStarted : ResultUtil.lastStart;
                        float seconds = (float) (System.currentTimeMillis() - lastStarted) / 1000;
                        // Successful requests per elapsed second: 1000 requests at a success rate
                        // of 0.9 over 10 s give 900 / 10 = 90. The result is then capped at any
                        // earlier endTarget.
                        newTarget = (int) (successCount / seconds);
                        if (endTarget != 0 && newTarget > endTarget) {
                            newTarget = endTarget;
                        }
                        endTarget = newTarget;

                        reset();
                    } else if (endTarget == 0) {

                        // Post-increment, so the step fires on the 16th consecutive in-band tick.
                        // An out-of-band tick sets the count back to 0.
                        if (stableTimes++ >= 15
                        ) {

                            // 连续平稳超过15次，则按步长提高目标
                            newTarget += stepControlUtil.compute(newTarget);

                            stableTimes = 0;
                            stepTimes++;

                            // 如果有error，目标也不能大于最大的error tps平均值
                            if (errorTps.size() > 0) {
                                // Caps the raised target at the average of the errorTps samples,
                                // but only when that average exceeds avgSuccessTps. For example,
                                // samples 120 and 130 average 125, so a target of 140 becomes 125.
                                double allTps = errorTps.stream().mapToDouble(t -> t.intValue()).sum();
                                int errAvgTps = (int) (allTps / errorTps.size());
                                if (errAvgTps > avgSuccessTps && newTarget > errAvgTps) {
                                    newTarget = errAvgTps;
                                }
                            }
                        }

                        stableEndCounts.offer((int) tps);
                        // Needs the full 60-sample window. Because avgTps is truncated, a window
                        // averaging 99.9 gives 99, which locks only for a tps of exactly 98.0,
                        // 99.0 or 100.0, since the float tps is compared with whole numbers.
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
            log.info("新的目标：" + newTarget);

            lastTarget = newTarget;
            return newTarget;

        }
    }

}
