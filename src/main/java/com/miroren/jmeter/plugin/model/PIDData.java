/*
 * Records one controller tick of a thread group as a mutable bean whose values end up split
 * between a tag entry (transaction, taskId, eventTime) and a field entry (rt, tps, target, error,
 * highLimit) of a posted batch.
 */
package com.miroren.jmeter.plugin.model;

/**
 * One controller tick of a group: the measured rt, tps and error count, and the target it had.
 */
public class PIDData {
    /**
     * The transaction as DynamicContext derives it from the group name: "all" for a group named
     * "ruled", which has no "@@".
     */
    private String transaction;
    private String taskId;
    /**
     * Boxed, so it stays null until set; posted entries are checked to carry a positive value.
     */
    private Long eventTime;
    private float rt;
    private float tps;
    private int target;
    private int error;
    private int highLimit;

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getEventTime() {
        return eventTime;
    }

    public void setEventTime(Long eventTime) {
        this.eventTime = eventTime;
    }

    public float getRt() {
        return rt;
    }

    public void setRt(float rt) {
        this.rt = rt;
    }

    public float getTps() {
        return tps;
    }

    public void setTps(float tps) {
        this.tps = tps;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getHighLimit() {
        return highLimit;
    }

    public void setHighLimit(int highLimit) {
        this.highLimit = highLimit;
    }
}
