/*
 * Holds one outgoing batch that is serialized to JSON and posted to the collection centre: a send
 * time, a measurement name ("height" in the posted batches) and two lists that are read pairwise
 * by index.
 */
package com.miroren.jmeter.plugin.model;

import java.util.List;

/**
 * One batch for the collection centre: the samples of 5 s as parallel tag and field lists.
 */
public class HeightRequestMetrics {
    private long time;
    private String measurement;
    /**
     * Kept the same length as field; the posted batches are checked for equal sizes, and their
     * last tag is read together with their last field.
     */
    private List<HeightRequestTag> tag;
    private List<HeightRequestField> field;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }

    public List<HeightRequestTag> getTag() {
        return tag;
    }

    public void setTag(List<HeightRequestTag> tag) {
        this.tag = tag;
    }

    public List<HeightRequestField> getField() {
        return field;
    }

    public void setField(List<HeightRequestField> field) {
        this.field = field;
    }
}
