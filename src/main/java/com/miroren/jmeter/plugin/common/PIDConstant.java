package com.miroren.jmeter.plugin.common;

/**
 * Settings of the per-group controller.
 */
public class PIDConstant {
    /**
     * The target TPS every controller starts from.
     */
    public static final int target = 10;
    /**
     * The band around the target, as a fraction of it, within which a measured TPS counts as
     * steady.
     */
    public static final double hadRate = 0.1;
}
