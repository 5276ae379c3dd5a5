// Stand-in for the Tika fork-parser process pool (org.apache.tika.client.TikaProcessPool), which no published Tika artifact contains.
package org.apache.tika.client;

import org.apache.tika.config.TikaConfig;

/**
 * Keeps the settings of a pool of forked Tika processes; it forks nothing.
 */
public class TikaProcessPool {

    private final TikaConfig tikaConfig;
    private final String workDir;
    private final String forkMainPath;
    private final int maxHeapMb;
    private final int minIdle;
    private final int maxIdle;
    private final int maxTotal;
    private final boolean blockWhenExhausted;
    private final long maxWaitMillis;
    private final long timeBetweenEvictionRunsMillis;
    private final long minEvictableIdleTimeMillis;
    private final long softMinEvictableIdleTimeMillis;

    public TikaProcessPool(TikaConfig tikaConfig, String workDir, String forkMainPath, int maxHeapMb, int minIdle,
                           int maxIdle, int maxTotal, boolean blockWhenExhausted, long maxWaitMillis,
                           long timeBetweenEvictionRunsMillis, long minEvictableIdleTimeMillis,
                           long softMinEvictableIdleTimeMillis) {
        this.tikaConfig = tikaConfig;
        this.workDir = workDir;
        this.forkMainPath = forkMainPath;
        this.maxHeapMb = maxHeapMb;
        this.minIdle = minIdle;
        this.maxIdle = maxIdle;
        this.maxTotal = maxTotal;
        this.blockWhenExhausted = blockWhenExhausted;
        this.maxWaitMillis = maxWaitMillis;
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
        this.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeMillis;
    }

    public TikaConfig getTikaConfig() {
        return tikaConfig;
    }

    public String getWorkDir() {
        return workDir;
    }

    public String getForkMainPath() {
        return forkMainPath;
    }

    public int getMaxHeapMb() {
        return maxHeapMb;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public boolean isBlockWhenExhausted() {
        return blockWhenExhausted;
    }

    public long getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public long getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    public long getSoftMinEvictableIdleTimeMillis() {
        return softMinEvictableIdleTimeMillis;
    }
}
