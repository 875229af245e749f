/*
 * Collects per-thread-group statistics during a JMeter run. compute(SampleResult) adds each sample
 * to the group's Calculator in totMap, then copies that Calculator's figures into the group's
 * ScoreItemResult in scoreMap. A Swing timer started when the class loads prints every group's
 * totals every five seconds, but only on ticks after compute or clearData has set dataChanged.
 * Sample adds and the print loop share one lock. reset and clearData drop gathered data and
 * restart lastStart.
 */
package com.miroren.jmeter.plugin.pid.util;

import com.miroren.jmeter.plugin.result.ScoreItemResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.AbstractThreadGroup;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.util.Calculator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsCollectUtil {

    private static final Logger log = LoggerFactory.getLogger(MetricsCollectUtil.class);

    // One formatter per sampler thread, with "." as decimal separator whatever the locale, so
    // that Float.parseFloat reads back what it writes.
    private static ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(
            () -> new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)));
    public static Map<String, Boolean> clearedMap = new HashMap<>();
    /**
     * Keyed by thread group name; an entry is created on the first sample of its group.
     */
    public static Map<String, Calculator> totMap = new ConcurrentHashMap<>();

    /**
     * Every Calculator made here gets this same label, so every ScoreItemResult built from one
     * shares it too.
     */
    private static final String CALCULATOR_TOTAL_LABEL = "总体";
    private static final transient Object lock = new Object();

    private final static int REFRESH_PERIOD = 1000 * 5; // How often to print the values (msec);

    /**
     * Volatile because sampler threads write it while the timer reads it on the Swing event
     * thread.
     */
    private volatile static boolean dataChanged;

    static {
        new javax.swing.Timer(REFRESH_PERIOD, e -> {
            if (!dataChanged) {
                return;
            }
            // Cleared before printing, so a sample that lands during the print sets it again and
            // is shown on the next tick.
            dataChanged = false;
            synchronized (lock) {
                Iterator<Map.Entry<String, Calculator>> iterator = totMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Calculator> entry = iterator.next();
                    String groupName = entry.getKey();
                    Calculator tot = entry.getValue();
                    StringBuilder totStr = new StringBuilder();
                    totStr.append("count:" + tot.getCount() + ",");
                    totStr.append("minRt:" + tot.getMin() + ",");
                    totStr.append("maxRt:" + tot.getMax() + ",");
                    totStr.append("avgRt:" + tot.getMeanAsNumber().floatValue() + ",");
                    totStr.append("avgTps:" + tot.getRate() + ",");
                    // The error percentage is a fraction, so 0.02 gives a success rate of 0.98.
                    totStr.append("successRate:" + (1 - (float)tot.getErrorPercentage()) + ",");
                    // For example, 200 samples × 0.025 gives 5 errors, truncated toward zero.
                    totStr.append("error:" + (long)(tot.getCount() * tot.getErrorPercentage()) + ",");
                    System.out.println(totStr.toString());
                }
            }
        }).start();
    }

    public static Calculator createNew() {
        return new Calculator(CALCULATOR_TOTAL_LABEL);
    }

    public static Map<String, ScoreItemResult> scoreMap = new ConcurrentHashMap<>();


    /**
     * Swaps in new empty maps without setting dataChanged, so nothing is printed until the next
     * sample arrives.
     */
    public static void reset() {
        scoreMap = new ConcurrentHashMap<>();
        totMap = new ConcurrentHashMap<>();
        lastStart = System.currentTimeMillis();
    }

    /**
     * Sets dataChanged so that the next tick prints the groups that remain.
     */
    public static void clearData(String groupName) {
        scoreMap.remove(groupName);
        totMap.remove(groupName);
        dataChanged = true;
        lastStart = System.currentTimeMillis();
    }

    public static long lastStart;

    public static void compute(SampleResult result) {
        AbstractThreadGroup group = JMeterContextService.getContext().getThreadGroup();
        // computeIfAbsent makes one Calculator per group name, even when several threads of a
        // group sample at once.
        Calculator tot = totMap.computeIfAbsent(group.getName(), name -> new Calculator(CALCULATOR_TOTAL_LABEL));

        // Same lock as the timer loop, so a print never reads a Calculator while a sample is being
        // added.
        synchronized (lock) {
            tot.addSample(result);
        }

        compute(group, tot);

        dataChanged = true;
    }

    /**
     * Reuses the item stored under the group name; otherwise it creates one labelled with the
     * Calculator's label and tied to the group.
     */
    public static void compute(AbstractThreadGroup group, Calculator row) {
        String groupName = group.getName();

        String name = row.getLabel();
        ScoreItemResult itemResult = scoreMap.get(groupName);
        if (Objects.isNull(itemResult)) {
            itemResult = new ScoreItemResult();
            itemResult.setLabel(name);
            itemResult.setGroup(group);
        }
        itemResult.setError((long)(row.getCount() * row.getErrorPercentage()));
        itemResult.setCount(row.getCount());
        itemResult.setAvgRt(row.getMeanAsNumber().floatValue());
        itemResult.setAvgTps(((float)row.getRate()));
        itemResult.setSuccessRate(1 - (float)row.getErrorPercentage());
        itemResult.setMaxRt(row.getMax());
        itemResult.setMinRt(row.getMin());
        // Ratio of max RT to average RT: a max of 450 over an average of 300 gives 1.5. It stays 0
        // when the average is 0, which keeps the division from running.
        float waveRt = 0;
        if (itemResult.getAvgRt() != 0) {
            // Formatting then parsing rounds to two decimals: 1.23456 becomes "1.23" and then
            // 1.23.
            waveRt = Float.parseFloat(df.get().format(
                    row.getMax() / itemResult.getAvgRt()
            ));
        }
        itemResult.setWaveRt(waveRt);
        // Wave TPS is fixed at 0 and the score at 100 here.
        itemResult.setWaveTps(0);
        itemResult.setFraction(100);

        scoreMap.put(groupName, itemResult);
    }


}
