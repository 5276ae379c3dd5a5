package com.ixsadex.apollo.common.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queue view that refuses the first "skip" elements offered to it (offer returns false) and
 * passes every later one to its delegate.
 */
public final class SkippingQueue<E> extends AbstractQueue<E> {

    private final Queue<E> delegate;
    private final AtomicInteger toSkip;

    private SkippingQueue(Queue<E> delegate, int skip) {
        this.delegate = delegate;
        this.toSkip = new AtomicInteger(skip);
    }

    public static <E> Queue<E> wrap(Queue<E> delegate, int skip) {
        return new SkippingQueue<>(delegate, skip);
    }

    @Override
    public boolean offer(E e) {
        if (toSkip.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            return false;
        }
        return delegate.offer(e);
    }

    @Override
    public E poll() {
        return delegate.poll();
    }

    @Override
    public E peek() {
        return delegate.peek();
    }

    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
