package com.nortetix.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class RunTaskPassthroughInterrupt {
    private static final Logger log = Logger.getLogger(RunTaskPassthroughInterrupt.class.getName());

    /**
     * Submits a task to the executor service, passing on any interrupts to the executing thread.
     * Note: No checked exception so you don't need to wrap this in a try/catch
     *
     * @param executorService The executor service to use
     * @param callable        The task to run
     * @return The result of the task
     */
    public static <T> T get(ExecutorService executorService, Callable<T> callable) {
        return get(executorService, callable, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Submits a task to the executor service, passing on any interrupts to the executing thread.
     * The exception types passed in will be rethrown as checked exceptions
     *
     * @param executorService The executor service to use
     * @param callable        The task to run
     * @return The result of the task
     */
    public static <T, E1 extends Throwable> T get(ExecutorService executorService, Callable<T> callable, @NotNull Class<E1> exceptionClass1) throws E1 {
        return get(executorService, callable, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Submits a task to the executor service, passing on any interrupts to the executing thread.
     * The exception types passed in will be rethrown as checked exceptions
     *
     * @param executorService The executor service to use
     * @param callable        The task to run
     * @return The result of the task
     */
    public static <T, E1 extends Throwable, E2 extends Throwable> T get(ExecutorService executorService, Callable<T> callable, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2) throws E1, E2 {
        return get(executorService, callable, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Submits a task to the executor service, passing on any interrupts to the executing thread.
     * The exception types passed in will be rethrown as checked exceptions
     *
     * @param executorService The executor service to use
     * @param callable        The task to run
     * @return The result of the task
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T get(ExecutorService executorService, Callable<T> callable, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3 {
        return get(executorService, callable, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Submits a task to the executor service, passing on any interrupts to the executing thread.
     *
     * @param executorService The executor service to use
     * @param callable        The task to run
     * @return The result of the task
     */
    @SuppressWarnings("BusyWait")
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T get(ExecutorService executorService, Callable<T> callable, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4,
                                                                                                                                                                        @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6 {
        boolean isInterrupted = false;

        CallableWrapper<T> wrapper = new CallableWrapper<>(callable);
        Future<T> future = executorService.submit(wrapper);
        try {
            while (true) {
                try {
                    return RunTaskInterruptible.get(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
                } catch (InterruptedException e) {
                    // Remember the interrupt, relay it to the task and keep waiting for the result
                    isInterrupted = true;
                    wrapper.interrupt();

                    log.log(Level.WARNING, "Thread " + Thread.currentThread().getName() + " was interrupted, relaying interrupt to callable thread");
                }
            }
        } finally {
            if (isInterrupted) {
                // We may get more than one interrupt during the loop, so only set it once
                // When we finish our loop, re-interrupt ourselves so callers see the interrupt
                Thread.currentThread().interrupt();
            }
        }
    }
}
