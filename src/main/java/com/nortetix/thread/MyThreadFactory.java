/*
 * Creates named threads with names of the form name-pool-thread-n. Here pool counts the factories
 * created in this JVM and n counts the threads made by this factory. Each thread's interrupt first
 * calls the overridable interrupt(Thread) hook and then does the normal interrupt, so subclasses
 * can react. Daemon status and priority are set from the factory's own settings, not inherited
 * from the creating thread.
 */
package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class MyThreadFactory implements ThreadFactory
{
    private static final Logger log = Logger.getLogger(MyThreadFactory.class.getName());
    /**
     * Shared by all factories, so two factories given the same name still get distinct prefixes,
     * for example "io-1-thread-" and then "io-2-thread-".
     */
    final static AtomicInteger poolNumber = new AtomicInteger(1);
    final ThreadGroup group;
    final AtomicInteger threadNumber = new AtomicInteger(1);
    final String namePrefix;
    private final boolean daemon;
    private Integer priority;

    public MyThreadFactory(String name) {
        this(name, false);
    }

    public MyThreadFactory(String name, boolean daemon) {
        this.daemon = daemon;
        SecurityManager s = System.getSecurityManager();
        // Uses the security manager's thread group when one is installed, and otherwise the
        // creating thread's group.
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = name + "-" + poolNumber.getAndIncrement() + "-thread-";
    }

    public Thread newThread(@NotNull Runnable r) {
        String threadName = namePrefix + threadNumber.getAndIncrement();
        // Stack size 0 leaves the stack size to the JVM default.
        Thread t = new Thread(group, r, threadName, 0) {
            public void interrupt() {
                if (log.isLoggable(Level.FINE)) {
                    Exception stacktrace = new Exception("stack trace only");
                    // Index 1 of the trace is the caller of interrupt. Only interrupts coming from
                    // a method named cancel are logged, at FINE, with their stack.
                    if ("cancel".equals(stacktrace.getStackTrace()[1].getMethodName())) {
                        log.log(Level.FINE, "Interrupting thread factory", stacktrace);
                    }
                }
                try {
                    // A failure in the hook is logged and never stops the real interrupt below.
                    MyThreadFactory.this.interrupt(this);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Error while interrupting thread " + this, e);
                }
                super.interrupt();
            }
        };

        if (!daemon && t.isDaemon())
            t.setDaemon(false);
        else if (daemon && !t.isDaemon())
            t.setDaemon(true);

        // A null priority means normal priority, not the creating thread's priority.
        if (priority == null) {
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
        } else {
            t.setPriority(priority);
        }
        return t;
    }

    protected void interrupt(Thread thread) {
        // to be overridden by subclass
    }

    /**
     * Takes effect only for threads created after this call.
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
