/*
 * Waits for a Future and unwraps its failure. If the task threw, the cause is rethrown as is when
 * it is an instance of one of the given classes, so callers can catch the task's own exceptions
 * instead of ExecutionException. Interruption of the waiting thread comes out as
 * InterruptedException. Causes that match no class go to ExceptionUtils.rethrowUnchecked, and its
 * result is thrown so the compiler sees the method end there.
 */
package com.nortetix.thread;

import com.nortetix.shared.ExceptionUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public class RunTaskInterruptible
{
    public static <T,E1 extends Throwable> T get(Future<T> future, Class<E1> exceptionClass1) throws E1, InterruptedException {
        // Padding with RuntimeException means any unchecked cause is also rethrown directly.
        return get(future, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T,E1 extends Throwable,E2 extends Throwable> T get(Future<T> future, Class<E1> exceptionClass1, Class<E2> exceptionClass2) throws E1, E2, InterruptedException {
        return get(future, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T,E1 extends Throwable,E2 extends Throwable,E3 extends Throwable> T get(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3, InterruptedException {
        return get(future, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T,E1 extends Throwable,E2 extends Throwable,E3 extends Throwable,E4 extends Throwable,E5 extends Throwable,E6 extends Throwable>
    T get(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1,E2,E3,E4,E5,E6,InterruptedException {
        // A null future is rejected before the wait starts.
        if (future == null)
            throw new IllegalArgumentException("Null future object was received as a parameter");
        try {
            return future.get();
        } catch(ExecutionException e) {
            Throwable cause = e.getCause();
            // Classes are checked in order and the first match wins. For example, with IOException
            // given first, a FileNotFoundException cause is rethrown unchanged.
            if (exceptionClass1.isAssignableFrom(cause.getClass()))
                throw (E1) cause;
            if (exceptionClass2.isAssignableFrom(cause.getClass()))
                throw (E1) cause;
            if (exceptionClass3.isAssignableFrom(cause.getClass()))
                throw (E1) cause;
            if (exceptionClass4.isAssignableFrom(cause.getClass()))
                throw (E1) cause;
            if (exceptionClass5.isAssignableFrom(cause.getClass()))
                throw (E1) cause;
            if (exceptionClass6.isAssignableFrom(cause.getClass()))
                throw (E1) cause;

            // Reached only when no given class matches the cause, for example an Error when the
            // rest are padded with RuntimeException.
            throw ExceptionUtils.rethrowUnchecked(e.getCause());
        }
    }
}
