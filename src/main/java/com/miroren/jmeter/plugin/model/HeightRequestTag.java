/*
 * Mutable holder for one tag entry of a metrics batch: the task id, the event time and the
 * transaction name that HeightPIDComputer copies from each recorded PIDData sample.
 */
package com.miroren.jmeter.plugin.model;

public class HeightRequestTag {
    private String taskId;
    private Long eventTime;
    private String transaction;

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

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }
}
