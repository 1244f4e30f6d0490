/* Replacement for the edtFTPj/PRO class BandwidthThrottler, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Keeps a transfer at or under a rate, by sleeping when it runs ahead.
 */
public class BandwidthThrottler {

    /** bytes per second */
    private int threshold;

    /** when the current transfer started */
    private long start = System.currentTimeMillis();

    public BandwidthThrottler(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Starts timing a new transfer.
     */
    public void reset() {
        start = System.currentTimeMillis();
    }

    /**
     * Sleeps as long as needed for the bytes so far to stay within the rate.
     *
     * @param bytesSoFar bytes transferred since reset()
     */
    public void throttleTransfer(long bytesSoFar) {
        long due = bytesSoFar * 1000L / threshold;
        long elapsed = System.currentTimeMillis() - start;
        if (due > elapsed) {
            try {
                Thread.sleep(due - elapsed);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
