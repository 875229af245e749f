/*
 * Carries the numbers of one controller sample as a mutable bean that is serialized into a batch's
 * field list; in the posted JSON these entries carry tps, rt, target and error, while the sample's
 * transaction, taskId and eventTime go into the matching tag entry.
 */
package com.miroren.jmeter.plugin.model;

/**
 * The values of one PIDData sample; entry i of a batch's field list belongs to tag i.
 */
public class HeightRequestField {
    private float rt;
    private float tps;
    private int target;
    private int error;
    private int highLimit;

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
