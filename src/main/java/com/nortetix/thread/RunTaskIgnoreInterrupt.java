/*
 * Waits for a Future's result and does not give up when interrupted: each interrupt during the
 * wait is logged and the wait resumes until the task finishes. The interrupt status is restored
 * afterwards, whether the method returns or throws, so callers further up still see it. Task
 * failures pass through RunTaskInterruptible, which rethrows the cause when it matches one of up
 * to six given exception classes. The overloads with fewer classes fill the rest with
 * RuntimeException.
 */
package com.nortetix.thread;

import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class RunTaskIgnoreInterrupt
{
    private static final Logger log = Logger.getLogger(RunTaskIgnoreInterrupt.class.getName());

    public static <T> T get(Future<T> future) {
        // With no classes given, only unchecked causes are matched by class, and any other cause
        // goes to the fallback in RunTaskInterruptible.
        return get(future, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T,E1 extends Throwable> T get(Future<T> future, @NotNull Class<E1> exceptionClass1) throws E1 {
        return get(future, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T,E1 extends Throwable,E2 extends Throwable> T get(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2) throws E1, E2 {
        return get(future, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T,E1 extends Throwable,E2 extends Throwable,E3 extends Throwable> T get(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3 {
        return get(future, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T,E1 extends Throwable,E2 extends Throwable,E3 extends Throwable,E4 extends Throwable,E5 extends Throwable,E6 extends Throwable>
    T get(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1,E2,E3,E4,E5,E6 {
        // Remembers an interrupt across retries, because an InterruptedException from the wait
        // clears the thread's status, so it has to be set again at the end.
        boolean isInterrupted = false;
        try {
            while (true) {
                try {
                    // Waits on the same Future again after each interrupt, and the task itself is
                    // never cancelled here.
                    return RunTaskInterruptible.get(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
                } catch (InterruptedException e) {
                    isInterrupted = true;
                    log.log(Level.WARNING, "Thread " + Thread.currentThread().getName() + " was interrupted, but will be ignored until task completes");
                    // thread interrupted; ignore, but don't forget!
                }
            }
        } finally {
            // Runs on both normal return and exception, so a caught interrupt is never lost.
            if (isInterrupted)
                Thread.currentThread().interrupt();
        }
    }
}
