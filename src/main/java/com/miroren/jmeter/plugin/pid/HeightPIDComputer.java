/*
 * Adjusts the target TPS of one JMeter thread group once per second. A Swing timer asks the inner
 * PIDComputer for a new target, which it derives from the group's latest score in
 * MetricsCollectUtil.scoreMap. When that target differs from the current positive target in
 * DynamicContext, the timer publishes it, skips the next 40 ticks, and after 10 s resets the
 * controller and the group's collected data. Each computation also appends a PIDData sample to a
 * static list shared by all instances. A static 5 s timer swaps that list out and queues its
 * samples as one HeightRequestMetrics batch on HeightBackendSender.
 */
package com.miroren.jmeter.plugin.pid;

import com.miroren.jmeter.plugin.HeightThroughputTimer;
import com.miroren.jmeter.plugin.common.DynamicContext;
import com.miroren.jmeter.plugin.common.PIDConstant;
import com.miroren.jmeter.plugin.consts.ThroughputConstants;
import com.miroren.jmeter.plugin.model.HeightRequestField;
import com.miroren.jmeter.plugin.model.HeightRequestMetrics;
import com.miroren.jmeter.plugin.model.HeightRequestTag;
import com.miroren.jmeter.plugin.model.PIDData;
import com.miroren.jmeter.plugin.model.TaskDynamicTps;
import com.miroren.jmeter.plugin.pid.util.MetricsCollectUtil;
import com.miroren.jmeter.plugin.pid.util.PIDControlUtil;
import com.miroren.jmeter.plugin.pid.util.StepControlUtil;
import com.miroren.jmeter.plugin.result.ScoreItemResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Timer;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.jmeter.threads.AbstractThreadGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeightPIDComputer {
    private static final Logger log = LoggerFactory.getLogger(HeightPIDComputer.class);
    /**
     * Tick period in milliseconds for the per-group timer.
     */
    private final int REFRESH_PERIOD = 1000;
    /**
     * Counts down ticks to ignore after a target change; 40 ticks at a 1 s period give about 40 s
     * before the next computation.
     */
    private int ticksToSkip = 0;
    /**
     * Set by start and used in compute as the window start when MetricsCollectUtil.lastStart is 0.
     */
    private long testStarted;
    private Timer timer;
    private HeightThroughputTimer htpt;
    private PIDComputer computer;

    /**
     * Samples from all groups; senderTimer replaces this list under lock and converts the old one.
     */
    private static List<PIDData> datas = new ArrayList<>();
    private static Object lock = new Object();
    public static Timer senderTimer;
    private static final String heightMeasurement = "height";
    /**
     * Read once at class load; empty when the property is absent.
     */
    private static String taskId = null;

    static {
        taskId = System.getProperty("__ENGINE_TASK_ID__", "");
        // The list is swapped inside the lock and converted outside it, so compute never waits on
        // the conversion.
        senderTimer = new Timer(5000, e -> {
            List<PIDData> copyDataList;
            synchronized (lock) {
                copyDataList = datas;
                // The fresh list is pre-sized to the previous batch's size; later samples go into
                // it.
                datas = new ArrayList<>(copyDataList.size());
            }
            List<HeightRequestTag> tags = new ArrayList<>();
            List<HeightRequestField> fields = new ArrayList<>();
            for (PIDData data : copyDataList) {
                // Each sample adds one tag and one field at the same index, so tags and fields
                // stay aligned one to one.
                HeightRequestTag tag = new HeightRequestTag() {{
                    setTransaction(data.getTransaction());
                    setEventTime(data.getEventTime());
                    setTaskId(data.getTaskId());
                }};
                tags.add(tag);
                HeightRequestField field = new HeightRequestField() {{
                    setRt(data.getRt());
                    setTps(data.getTps());
                    setTarget(data.getTarget());
                    setError(data.getError());
                    setHighLimit(data.getHighLimit());
                }};
                fields.add(field);
            }
            // A window with no samples queues nothing.
            if (tags.isEmpty() || fields.isEmpty()) {
                return;
            }
            HeightRequestMetrics metrics = new HeightRequestMetrics() {{
                // HeightBackendSender overwrites this time again with the moment of each send
                // attempt.
                setTime(System.currentTimeMillis());
                setMeasurement(heightMeasurement);
                setTag(tags);
                setField(fields);
            }};
            HeightBackendSender.add(metrics);
        });
    }

    /**
     * Only builds the timer; nothing runs until start.
     */
    public HeightPIDComputer(HeightThroughputTimer throughputTimer) {
        htpt = throughputTimer;
        computer = new PIDComputer();
        timer = new Timer(REFRESH_PERIOD, e -> {
            //添加执行一次后不执行的逻辑
            if (ticksToSkip != 0) {
                ticksToSkip--;
                return;
            }
            AbstractThreadGroup group = throughputTimer.getThreadContext().getThreadGroup();
            // Without a thread group the tick does nothing and the next tick tries again.
            if(Objects.isNull(group)){
                return;
            }
            String threadGroupName = group.getName();
            double newTarget = computer.compute(threadGroupName);
            double throughput = DynamicContext.getTargetTps(threadGroupName);
            // Nothing is published, and no skip window begins, when the current target is not
            // positive or equals the computed one; for example, current 100 and computed 100 leave
            // everything unchanged.
            if (throughput <= 0 || newTarget == throughput) {
                return;
            }
            String transaction;
            // The transaction is the text after the last separator, or "all" when the group name
            // has no separator; for example, a name ending in the separator plus "login" gives
            // "login".
            int splitPos = threadGroupName.lastIndexOf(ThroughputConstants.TEST_NAME_MD5_SPLIT);
            if (-1 != splitPos) {
                transaction = threadGroupName.substring(splitPos + ThroughputConstants.TEST_NAME_MD5_SPLIT.length());
            } else {
                transaction = "all";
            }
            TaskDynamicTps dynamicTps = new TaskDynamicTps() {{
                setTransaction(transaction);
                setTps(newTarget);
                setMs(System.currentTimeMillis());
            }};
            DynamicContext.flushTargetTps(dynamicTps);
            clearData(group);
            // The 10 s reset from clearData happens inside this 40-tick pause.
            ticksToSkip = 40;
        });
    }

    /**
     * 清除指定事务的数据
     */
    private void clearData(AbstractThreadGroup group) {
        // A new thread sleeps 10 s, then resets the controller and clears the group's collected
        // data in MetricsCollectUtil. It resets even if interrupted, because the interrupt is only
        // printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                computer.reset();
                MetricsCollectUtil.clearData(group.getName());
            }
        }.start();
    }

    public void start() {
        timer.start();
        // Set after the timer starts; the first tick comes a full period later.
        testStarted = System.currentTimeMillis();
    }

    public void stop() {
        timer.stop();
    }

    /**
     * Keeps a target that climbs in steps while the measured TPS stays within a band around it.
     * When errors rise it backs off to the successful throughput, and it fixes a ceiling in
     * endTarget once TPS settles.
     */
    private class PIDComputer {
        /**
         * 限流峰值
         */
        private Integer stableSize = 60;
        /**
         * 限流预测
         */
        private int errorSize = 60;
        /**
         * Holds the latest 60 TPS readings; CircularFifoQueue drops the oldest when full, so its
         * size never exceeds stableSize.
         */
        public volatile CircularFifoQueue<Integer> stableEndCounts = new CircularFifoQueue(stableSize);
        public volatile CircularFifoQueue<Integer> errorTps = new CircularFifoQueue(errorSize);
        /**
         * 梯度基数
         */
        private int count;
        /**
         * 绝对目标/梯度基数
         */
        private int reqCount;
        /**
         * 上一次TPS
         */
        private int lastTarget;
        private int lastSuccessTarget;
        /**
         * 目标TPS
         */
        private int newTarget;
        /**
         * stableTimes counts consecutive in-band ticks. The field error is the highest error count
         * seen since the last reset; compute shadows it with a local variable.
         */
        int stableTimes = 0, error = 0;

        /**
         * Zero while still searching; once set, the step increase branch no longer runs and
         * back-off targets are capped at it.
         */
        int endTarget = 0;
        /**
         * 误差最小的时候记录稳定时候的平均tps
         */
        int avgSuccessTps = 0;

        int stepTimes = 0;

        /**
         * pid调控次数
         */
        int stepPIDCount = 0;

        private PIDControlUtil pidControlUtil;
        private StepControlUtil stepControlUtil;

        /**
         * All targets start from PIDConstant.target.
         */
        public PIDComputer() {
            //初始化的一些操作
            count = PIDConstant.target;
            reqCount = count;
            lastTarget = PIDConstant.target;
            newTarget = lastTarget;
            lastSuccessTarget = newTarget;
            pidControlUtil = new PIDControlUtil();
            stepControlUtil = new StepControlUtil();
        }

        /**
         * Leaves newTarget, endTarget, lastSuccessTarget and stableTimes alone, so the current
         * target survives. stepPIDCount is cleared so the next first computation can again skip an
         * early error reading.
         */
        public void reset() {
            stepPIDCount = 0;
            error = 0;
            stepControlUtil.reset();
            stableEndCounts.clear();
        }

        public String getTransaction(String groupName) {
            String transaction;
            int splitPos = groupName.lastIndexOf(ThroughputConstants.TEST_NAME_MD5_SPLIT);
            if (-1 != splitPos) {
                transaction = groupName.substring(splitPos + ThroughputConstants.TEST_NAME_MD5_SPLIT.length());
            } else {
                transaction = "all";
            }
            return transaction;
        }

        /**
         * Returns the current target unchanged when no score exists or an exception occurs;
         * otherwise it may change the target as the branches below describe.
         */
        public float compute(String groupName) {
            try {
                ScoreItemResult result = MetricsCollectUtil.scoreMap.get(groupName);
                if (Objects.isNull(result)) {
                    log.info("score is empty pause 1000 ms");
                    return newTarget;
                }
                float rt = result.getAvgRt();
                float tps = result.getAvgTps();
                int error = (int) result.getError();
                stepPIDCount++;
                // On the first computation after a reset, an error reading with no previous error
                // is ignored. The counter has already moved past 1, so the next tick proceeds.
                if (this.error == 0 && result.getError() > 0 && stepPIDCount == 1) {
                    return newTarget;
                }
                // 开始调节
                int v = Math.abs((int) tps - newTarget);
                int had = (int) (PIDConstant.hadRate * newTarget);
                log.info("线程组：" + groupName + ";v:" + v + ";had:" + had + ";tps:" + tps + ";error:" + result.getError() + ";newTarget:" + newTarget);
                // HighLimit is 1 only when a ceiling is fixed and this reading has no errors.
                datas.add(new PIDData() {{
                    setTransaction(PIDComputer.this.getTransaction(groupName));
                    setTaskId(taskId);
                    setEventTime(System.currentTimeMillis());
                    setRt(rt);
                    setTps(tps);
                    setTarget(newTarget);
                    setError(error);
                    setHighLimit(endTarget > 0 && result.getError() == 0 ? 1 : 0);
                }});
                if (v <= had) {
                    // Back-off: tps 300 with success rate 0.9 gives 270, capped at endTarget. If
                    // the result is below the last good target, it is replaced by one step from
                    // lastSuccessTarget. The result becomes the new ceiling, and reset then sets
                    // this.error back to 0.
                    if (result.getError() > 0 && result.getError() > this.error) {
                        //把之前的成功率计算一下
                        this.error = (int) result.getError();
                        float successRate = result.getSuccessRate();
                        float successCount = result.getCount() * successRate;
                        long lastStarted = MetricsCollectUtil.lastStart == 0 ? testStarted : MetricsCollectUtil.lastStart;
                        float seconds = (System.currentTimeMillis() - lastStarted) / 1000f;
                        newTarget = (int) (tps * successRate);
                        if (endTarget != 0 && newTarget > endTarget) {
                            newTarget = endTarget;
                        }
                        if (newTarget < lastSuccessTarget) {
                            stepControlUtil.reset();
                            newTarget = (int) stepControlUtil.compute(lastSuccessTarget);
                        }
                        endTarget = newTarget;
                        reset();
                    } else if (endTarget == 0) {
                        // The post-increment compares the old value, so a step happens on the 16th
                        // consecutive in-band tick, after which the count restarts.
                        if (stableTimes++ >= 15) {
                            // Remembers the last target that held without errors, the floor for a
                            // later back-off.
                            lastSuccessTarget = newTarget;
                            //没有报错，步长调节
                            newTarget = (int) stepControlUtil.compute(newTarget);
                            stableTimes = 0;
                            stepTimes++;
                            // Limits the step to the average TPS in errorTps when that average
                            // exceeds avgSuccessTps.
                            if (errorTps.size() > 0) {
                                double allTps = errorTps.stream().mapToDouble(t -> t).sum();
                                int errAvgTps = (int) (allTps / errorTps.size());
                                if (errAvgTps > avgSuccessTps && newTarget > errAvgTps) {
                                    newTarget = errAvgTps;
                                }
                            }
                        }
                        // Plateau check: after 60 readings, once at least one step has been taken,
                        // a tps within 1 of the truncated average becomes the ceiling. For
                        // example, average 199 and tps 200.0 fix endTarget at 200, but tps 200.5
                        // does not.
                        stableEndCounts.offer((int) tps);
                        if (stableEndCounts.size() == stableSize) {
                            double allTps = stableEndCounts.stream().mapToDouble(t -> t).sum();
                            int avgTps = (int) (allTps / stableSize);
                            if (endTarget == 0 && stepTimes > 0 && (avgTps + 1 == tps || avgTps - 1 == tps || avgTps == tps)) {
                                endTarget = (int) tps;
                                newTarget = endTarget;
                            }
                        }
                    }
                } else {
                    // Out of band: the stability count restarts and the target stays.
                    stableTimes = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            log.info("线程组：" + groupName + ";新的目标：" + newTarget);
            lastTarget = newTarget;
            return newTarget;
        }
    }
}
