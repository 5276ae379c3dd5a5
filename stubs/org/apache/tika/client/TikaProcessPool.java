// Stand-in for the Tika fork-parser process pool (org.apache.tika.client.TikaProcessPool), which no published Tika artifact contains.
package org.apache.tika.client;

import org.apache.tika.config.TikaConfig;

/**
 * Keeps the settings of a pool of forked Tika processes; it forks nothing.
 */
public record TikaProcessPool(TikaConfig tikaConfig, String workDir, String forkMainPath, int maxHeapMb, int minIdle,
                              int maxIdle, int maxTotal, boolean blockWhenExhausted, long maxWaitMillis,
                              long timeBetweenEvictionRunsMillis, long minEvictableIdleTimeMillis,
                              long softMinEvictableIdleTimeMillis) {
}
