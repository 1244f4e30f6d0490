/*
 * Collects per-action timing samples in a process-wide map keyed by action name. addSample finds
 * or creates the action's instance and records the value through the synchronized _log, which
 * keeps a 30-sample moving sum, an overall sum, a count and a smoothed average. The Callable form
 * first times the task in milliseconds. The static attribute methods turn the map into one display
 * string per action.
 */
package com.nortetix.shared;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks performance timing per action *within the context of a given server* running the shared system.
 */
public class PerformanceInfo implements Serializable   {
    public static final ConcurrentHashMap<String,PerformanceInfo> performanceInfoMap = new ConcurrentHashMap<String,PerformanceInfo>();
    private static final long serialVersionUID = 5601189073215391459L;

    /**
     * Holds the last 30 samples, so movingSum can subtract whichever sample is evicted.
     */
    transient ArrayBlockingQueue<Long> bounded = new ArrayBlockingQueue<Long>(30);
    final Date runningSince = new Date();
    Date lastActivity = new Date();

    transient long movingSum = 0;
    transient long overallSum = 0;

    double exponentialMovingAvg = 0;
    long totalCount;
    private transient long previousValue;

    public synchronized double getExponentialMovingAvg() {
        return exponentialMovingAvg;
    }

    public synchronized Date getLastActivity() {
        return lastActivity;
    }

    public synchronized long getTotalCount() {
        return totalCount;
    }

    public synchronized long getOverallSum() {
        return overallSum;
    }

    public synchronized Date getRunningSince() {
        return runningSince;
    }

    public static void addSample(String action, long value) {
        PerformanceInfo performanceInfo = performanceInfoMap.get(action);
        if (performanceInfo == null) {
            // putIfAbsent followed by get makes concurrent first callers share one instance; the
            // PerformanceInfo that lost the race is discarded.
            performanceInfoMap.putIfAbsent(action, new PerformanceInfo());
            performanceInfo = performanceInfoMap.get(action);
        }
        performanceInfo._log(value);
    }


    /**
     * Timing uses wall-clock milliseconds; if the task throws, the exception propagates and no
     * sample is recorded.
     */
    public static <E> E addSample(String action, Callable<E> task) throws Exception {
        long start = System.currentTimeMillis();
        E call = task.call();

        addSample(action, (System.currentTimeMillis() - start));
        return call;
    }

    private synchronized void _log(long value) {
        // When the queue is full, the oldest sample is evicted and subtracted. With 30 samples of
        // 10 and a new 40, movingSum goes from 300 to 290 and then to 330.
        while (bounded.offer(value) == false) {
            Long removed = bounded.poll();
            if (removed != null) {
                movingSum -= removed;
            }
        };
        movingSum += value;
        overallSum += value;

        // A zero average means there is no sample yet, or only zero-valued ones, so the value
        // seeds the average directly.
        if (exponentialMovingAvg == 0) {
            exponentialMovingAvg = value;
            previousValue = value;
        } else {
            double smoothing = .75;
            // Moves the average 75% of the way toward the sample stored on the previous call. For
            // example, an average of 100 and a previous sample of 200 give 100 + 0.75*100 = 175;
            // the current value is then kept for the next call.
            exponentialMovingAvg += smoothing * (previousValue - exponentialMovingAvg);
            previousValue = value;
        }
        totalCount++;
        lastActivity =new Date();
    }

    @Override
    public String toString() {
        return "PerformanceInfo{" +
                "exponentialMovingAvg=" + exponentialMovingAvg +
                '}';
    }

    public static Map<String, Object> getExtraFixedAttributes() {
        final HashMap<String, Object> result = new HashMap<>(performanceInfoMap.size() + 12);
        for (Map.Entry<String, PerformanceInfo> e : performanceInfoMap.entrySet()) {
            PerformanceInfo value = e.getValue();
            // The overall average uses integer division of overallSum by totalCount before
            // rounding, so 25 ms over 2 samples shows as 12ms.
            result.put(e.getKey(),
                    String.format("%d: %dms avg overall, %dms moving avg",
                            value.totalCount,
                            Math.round(value.overallSum/value.totalCount),
                            Math.round((double)(value.exponentialMovingAvg))));
        }
        return result;
    }

    public static Map<String, Object> getExtraRelativeAttributes() {
        final HashMap<String, Object> result = new HashMap<>(performanceInfoMap.size());
        for (Map.Entry<String, PerformanceInfo> e : performanceInfoMap.entrySet()) {
            PerformanceInfo value = e.getValue();
            result.put(e.getKey(),
                    String.format("%,d ms avg",
                            Math.round(value.exponentialMovingAvg)));
        }
        return result;
    }

    public static PerformanceInfo getAction(String action) {
        return performanceInfoMap.get(action);
    }

}
