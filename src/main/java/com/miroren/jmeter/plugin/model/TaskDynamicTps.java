package com.miroren.jmeter.plugin.model;

/**
 * A new target TPS for a transaction; ms is the epoch millis of the change.
 */
public class TaskDynamicTps {
    private String transaction;
    private double tps;
    private long ms;

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public double getTps() {
        return tps;
    }

    public void setTps(double tps) {
        this.tps = tps;
    }

    public long getMs() {
        return ms;
    }

    public void setMs(long ms) {
        this.ms = ms;
    }
}
