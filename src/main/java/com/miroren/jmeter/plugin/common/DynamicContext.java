package com.miroren.jmeter.plugin.common;

import com.miroren.jmeter.plugin.consts.ThroughputConstants;
import com.miroren.jmeter.plugin.model.TaskDynamicTps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current target TPS of each transaction. A group's transaction is the text after the last
 * TEST_NAME_MD5_SPLIT in its name, or "all" when the name has none.
 */
public class DynamicContext {
    private static final Logger log = LoggerFactory.getLogger(DynamicContext.class);
    private static final Map<String, Double> targetTpsMap = new ConcurrentHashMap<>();

    /**
     * The group's target, or 0 when none is set.
     */
    public static double getTargetTps(String groupName) {
        return targetTpsMap.getOrDefault(getTransaction(groupName), 0d);
    }

    /**
     * The group's target, which becomes defaultTps when none is set yet.
     */
    public static double getTargetTps(String groupName, double defaultTps) {
        return targetTpsMap.computeIfAbsent(getTransaction(groupName), k -> defaultTps);
    }

    public static void flushTargetTps(TaskDynamicTps dynamicTps) {
        targetTpsMap.put(dynamicTps.getTransaction(), dynamicTps.getTps());
        log.info("transaction:{} target tps:{}", dynamicTps.getTransaction(), dynamicTps.getTps());
    }

    public static void reset() {
        targetTpsMap.clear();
    }

    private static String getTransaction(String groupName) {
        int splitPos = groupName.lastIndexOf(ThroughputConstants.TEST_NAME_MD5_SPLIT);
        return -1 == splitPos ? "all" : groupName.substring(splitPos + ThroughputConstants.TEST_NAME_MD5_SPLIT.length());
    }
}
