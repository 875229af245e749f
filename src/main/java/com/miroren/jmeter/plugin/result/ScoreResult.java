/*
 * Gathers ScoreItemResult entries for a run in a HashSet, with start and end time strings and
 * overall counts. Lookups scan the set by label or by thread group and return null when nothing
 * matches.
 */
package com.miroren.jmeter.plugin.result;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.jmeter.threads.AbstractThreadGroup;

public class ScoreResult {

    private String startTime;

    private String endTime;

    private Long allCount;

    private Long allError;

    /**
     * Items are equal by label, so the set holds at most one item per label.
     */
    private Set<ScoreItemResult> scores = new HashSet<>();

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Long getAllCount() {
        return allCount;
    }

    public void setAllCount(Long allCount) {
        this.allCount = allCount;
    }

    public Long getAllError() {
        return allError;
    }

    public void setAllError(Long allError) {
        this.allError = allError;
    }

    public Set<ScoreItemResult> getScores() {
        return scores;
    }

    public void setScores(Set<ScoreItemResult> scores) {
        this.scores = scores;
    }

    public ScoreItemResult findByName(String name) {
        // Returns null at once for an empty set; the stream below would also yield null.
        if (scores.isEmpty()) {
            return null;
        }
        return scores.stream().filter(i -> Objects.equals(i.getLabel(), name))
                .findFirst().orElse(null);
    }

    /**
     * Compares the stored group with Objects.equals and returns the first match in the set's
     * iteration order.
     */
    public ScoreItemResult findByGroup(AbstractThreadGroup group) {
        if (scores.isEmpty()) {
            return null;
        }
        return scores.stream().filter(i -> Objects.equals(i.getGroup(), group))
                .findFirst().orElse(null);
    }

    /**
     * Since labels are unique in the set, at most one item is removed.
     */
    public void removeScoreItemByLabel(String label) {
        if (scores.isEmpty()) {
            return;
        }
        ScoreItemResult result = scores.stream().filter(i -> Objects.equals(i.getLabel(), label))
                .findFirst().orElse(null);
        if (Objects.nonNull(result)) {
            scores.remove(result);
        }
    }

    /**
     * HashSet.add keeps the item already present when the labels match, so a new item with an
     * existing label is not stored.
     */
    public void addItem(ScoreItemResult itemResult) {
        scores.add(itemResult);
    }
}
