package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.google.inject.Provider;

import java.io.File;

import org.apache.tika.client.TikaProcessPool;

/**
 * Supplies one process pool shared by all provider instances through a static field.
 */
public class TikaProcessPoolProvider implements Provider<TikaProcessPool> {

  // system property names and defaults for the fork parser process pool
  public static final String SYSTEM_PROPERTY_PREFIX = "com.ixsadex.tika-fork-parser.";

  public static final String MAX_HEAP_MB = "maxHeapMb";
  public static final String MAX_HEAP_MB_DEFAULT_VALUE = "256";

  public static final String MIN_IDLE = "minIdle";
  public static final String MIN_IDLE_DEFAULT = "-1";

  public static final String MAX_IDLE = "maxIdle";
  public static final String MAX_IDLE_DEFAULT = "-1";

  public static final String MAX_TOTAL = "maxTotal";
  public static final String MAX_TOTAL_DEFAULT = "5";

  public static final String BLOCK_WHEN_EXHAUSTED = "blockWhenExhausted";
  public static final String BLOCK_WHEN_EXHAUSTED_DEFAULT = "true";

  public static final String MAX_WAIT_MILLIS = "maxWaitMillis";
  public static final String MAX_WAIT_MILLIS_DEFAULT = "-1";

  public static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS = "timeBetweenEvictionRunsMillis";
  public static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS_DEFAULT = "60000";

  public static final String MIN_EVICTABLE_IDLE_TIME_MILLIS = "minEvictableIdleTimeMillis";
  public static final String MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT = "60000";

  public static final String SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS = "softMinEvictableIdleTimeMillis";
  public static final String SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT = "-1";

  private static TikaProcessPool tikaProcessPool = null;

  @Override
  public TikaProcessPool get() {
    // Built on first get, under the class lock so concurrent first calls build one pool. Later
    // calls return the same pool. If construction failed, the field stays null and the next get
    // tries again.
    synchronized (TikaProcessPoolProvider.class) {
      if(tikaProcessPool == null) {
        initTikaProcessPool();
      }
      return tikaProcessPool;
    }
  }

  private static void initTikaProcessPool() {
    try {

      // Resolves to <var.dir>/work/tika-fork-parser. mkdirs' result is ignored, so an existing
      // directory is fine.
      String workDirectoryPath = System.getProperty("var.dir") + File.separator + "work";
      File tikaForkWorkDir = new File(workDirectoryPath, "tika-fork-parser");
      tikaForkWorkDir.mkdirs();

      // Each setting comes from a system property named with the prefix, e.g.
      // -Dcom.ixsadex.tika-fork-parser.maxTotal=10, and falls back to the default when unset.
      // The fork main path defaults to <apollo.home>/apps/tika-fork-main. A non-numeric value
      // makes valueOf throw, which surfaces as the RuntimeException below. Boolean.valueOf gives
      // false for anything other than "true" in any case.
      tikaProcessPool =
              new TikaProcessPool(
                      null,
                      tikaForkWorkDir.getAbsolutePath(),
                      System.getProperty("com.ixsadex.tika-fork-main.path", System.getProperty("apollo.home") + File.separator + "apps" + File.separator + "tika-fork-main"),
                      Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_HEAP_MB, MAX_HEAP_MB_DEFAULT_VALUE)),
                      Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MIN_IDLE, MIN_IDLE_DEFAULT)),
                      Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_IDLE, MAX_IDLE_DEFAULT)),
                      Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_TOTAL, MAX_TOTAL_DEFAULT)),
                      Boolean.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + BLOCK_WHEN_EXHAUSTED, BLOCK_WHEN_EXHAUSTED_DEFAULT)),
                      Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_WAIT_MILLIS, MAX_WAIT_MILLIS_DEFAULT)),
                      Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + TIME_BETWEEN_EVICTION_RUNS_MILLIS, TIME_BETWEEN_EVICTION_RUNS_MILLIS_DEFAULT)),
                      Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MIN_EVICTABLE_IDLE_TIME_MILLIS, MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT)),
                      Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS, SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT))
              );
    } catch(Exception e) {
      throw new RuntimeException("Could not initialize tika process pool.", e);
    }
  }
}
