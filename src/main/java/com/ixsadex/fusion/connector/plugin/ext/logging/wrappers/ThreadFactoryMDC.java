package com.ixsadex.fusion.connector.plugin.ext.logging.wrappers;

import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.MDC;

/**
 * Daemon threads named by a format with one counter (e.g. "worker-%d"), each starting with the
 * MDC of the thread that created it.
 */
public class ThreadFactoryMDC implements ThreadFactory {

  private final String nameFormat;
  private final AtomicInteger counter = new AtomicInteger();

  public ThreadFactoryMDC(String nameFormat) {
    this.nameFormat = nameFormat;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Map<String, String> context = MDC.getCopyOfContextMap();
    Thread thread = new Thread(() -> {
      if (context != null) {
        MDC.setContextMap(context);
      }
      runnable.run();
    }, String.format(nameFormat, counter.getAndIncrement()));
    thread.setDaemon(true);
    return thread;
  }
}
