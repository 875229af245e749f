/*
 * Mutable holder for one thread group's summary figures: count, errors, success rate, RT and TPS
 * figures, stability ratios, a score, thread figures and the group itself. equals and hashCode
 * look only at the label.
 */
package com.miroren.jmeter.plugin.result;

import java.util.Objects;

import org.apache.jmeter.threads.AbstractThreadGroup;

public class ScoreItemResult {
    //label 值
    private String label;

    //请求数
    private long count;

    //失败数
    private long error;

    //成功率
    private float successRate;

    //平均rt
    private float avgRt;

    //平均tps
    private float avgTps;

    //最小rt
    private float minRt;

    //最大rt
    private float maxRt;

    //最小tps
    private float minTps;

    //最大tps
    private float maxTps;

    //rt稳定系数
    private float waveRt;

    //tps稳定系数
    private float waveTps;

    //分数
    private float fraction;

    //线程数
    private int threadNum;

    /**
     * A whole number, unlike the float TPS fields.
     */
    private int threadAvgTps;

    /**
     * Left out of equals and hashCode; ScoreResult.findByGroup matches on this field.
     */
    private AbstractThreadGroup group;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getError() {
        return error;
    }

    /**
     * MetricsCollectUtil fills this with count × error fraction, truncated.
     */
    public void setError(long error) {
        this.error = error;
    }

    public float getSuccessRate() {
        return successRate;
    }

    /**
     * A fraction from 0 to 1, not a percentage, as MetricsCollectUtil computes it.
     */
    public void setSuccessRate(float successRate) {
        this.successRate = successRate;
    }

    public float getAvgRt() {
        return avgRt;
    }

    public void setAvgRt(float avgRt) {
        this.avgRt = avgRt;
    }

    public float getAvgTps() {
        return avgTps;
    }

    public void setAvgTps(float avgTps) {
        this.avgTps = avgTps;
    }

    public float getWaveRt() {
        return waveRt;
    }

    /**
     * MetricsCollectUtil stores max RT over average RT here, rounded to two decimals, or 0 when
     * the average is 0.
     */
    public void setWaveRt(float waveRt) {
        this.waveRt = waveRt;
    }

    public float getWaveTps() {
        return waveTps;
    }

    public void setWaveTps(float waveTps) {
        this.waveTps = waveTps;
    }

    public float getFraction() {
        return fraction;
    }

    /**
     * MetricsCollectUtil sets this to 100 on each refresh.
     */
    public void setFraction(float fraction) {
        this.fraction = fraction;
    }

    public float getMinRt() {
        return minRt;
    }

    public void setMinRt(float minRt) {
        this.minRt = minRt;
    }

    public float getMaxRt() {
        return maxRt;
    }

    public void setMaxRt(float maxRt) {
        this.maxRt = maxRt;
    }

    public float getMinTps() {
        return minTps;
    }

    public void setMinTps(float minTps) {
        this.minTps = minTps;
    }

    public float getMaxTps() {
        return maxTps;
    }

    public void setMaxTps(float maxTps) {
        this.maxTps = maxTps;
    }

    /**
     * Two items with the same label are equal even when their groups or figures differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScoreItemResult that = (ScoreItemResult) o;
        return Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label);
    }

    public int getThreadNum() {
        return threadNum;
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    public int getThreadAvgTps() {
        return threadAvgTps;
    }

    public void setThreadAvgTps(int threadAvgTps) {
        this.threadAvgTps = threadAvgTps;
    }

    public AbstractThreadGroup getGroup() {
        return group;
    }

    /**
     * Set once, when MetricsCollectUtil creates the item.
     */
    public void setGroup(AbstractThreadGroup group) {
        this.group = group;
    }
}
