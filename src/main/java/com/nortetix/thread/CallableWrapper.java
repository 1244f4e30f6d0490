/*
 * Wraps a Callable so that another thread can interrupt it while it runs, and honours a request
 * made before it starts. call records its running thread under the wrapper's lock. interrupt sets
 * a lasting flag and interrupts that thread only while it is recorded and not complete.
 */
package com.nortetix.thread;

import java.util.concurrent.Callable;

public class CallableWrapper<C> implements Callable<C>
{
    private final Callable<C> callable;
    private Thread thread;
    private boolean complete = false;
    private boolean interrupt = false;

    public CallableWrapper(Callable<C> callable) {
        this.callable = callable;
    }

    @Override
    public C call() throws Exception {
        synchronized (this) {
            thread = Thread.currentThread();
            if (interrupt)
                thread.interrupt();
        }
        try {
            return callable.call();
        } finally {
            synchronized(this) {
                complete = true;
            }
            // Clears the thread's interrupt status, however it was set, before the thread goes on
            // to other work.
            Thread.interrupted();
        }
    }

    public void interrupt() {
        synchronized (this) {
            interrupt = true;
            // Once complete is set, the thread may be running other work, so it is left alone.
            if (thread != null && !complete)
                thread.interrupt();
        }
    }
}
