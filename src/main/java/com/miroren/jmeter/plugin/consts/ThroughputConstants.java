package com.miroren.jmeter.plugin.consts;

public class ThroughputConstants {
    /**
     * Separates a thread group's name from its transaction: "name@@transaction".
     */
    public static final String TEST_NAME_MD5_SPLIT = "@@";
}
