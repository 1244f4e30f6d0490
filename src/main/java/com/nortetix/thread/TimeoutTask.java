package com.nortetix.thread;

import com.nortetix.shared.ExceptionUtils;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Use to run code that may execute for too long, specifying a timeout duration.
 */
public class TimeoutTask {

  private static final Logger log = Logger.getLogger(TimeoutTask.class.getName());

  /**
   * Executes a task in a separate thread and waits (blocks) until it has finished or the timeout expires.
   * If the task is still running after <code>aTimeoutMillis</code> milliseconds, onTimeout() is called
   * with the worker thread and a TimeoutException is thrown.
   *
   * @param task task to run
   * @param aTimeoutMillis  timeout in milliseconds. 0 or less specifies no timeout
   * @param workerThreadName an identifier for the thread spawned to perform the task
   * @throws InterruptedException if this thread was interrupted while waiting
   * @throws TimeoutException if timeout has expired for task
   */
  public final void doWithTimeout(Runnable task, int aTimeoutMillis, String workerThreadName) throws InterruptedException, TimeoutException {
    Thread workerThread = new Thread(task, workerThreadName);
    workerThread.start();
    try {
      if(aTimeoutMillis <= 0) workerThread.join(); // wait until the worker finishes
      else {
        workerThread.join(aTimeoutMillis); // wait until timeout expires
        if (workerThread.isAlive()) {
          // timeout has expired and still worker thread is still alive; interrupt it
          onTimeout(workerThread);
          throw new TimeoutException("Timeout task '" + workerThreadName + "' did not finish within " + aTimeoutMillis + " milliseconds.");
        }
      }
    } catch (InterruptedException e) {
      // this thread was interrupted while waiting; stop the worker as well
      workerThread.interrupt();
      throw e;
    }
  }

  public final <T> T doWithTimeout(Callable<T> task, int timeoutMilliseconds, String workerThreadName) throws InterruptedException, TimeoutException, ExecutionException {
    ExecutorService executor = Executors.newSingleThreadExecutor(new MyThreadFactory(workerThreadName, true));
    try {
      Future<T> future = executor.submit(task);
      if(timeoutMilliseconds <= 0) {
        return future.get();
      } else {
        try {
          return future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          future.cancel(true);
          throw e;
        } catch (InterruptedException e) {
          future.cancel(true);
          throw e;
        }
      }
    } finally {
      executor.shutdown();
    }
  }

  /**
   * Run a task in the current thread with a timeout; checked exceptions thrown by the task are rethrown unchecked.
   */
  public final  <T> T doWithTimeoutSingleThreaded(Callable<T> task, final int timeoutMilliseconds) {
    return doWithTimeoutSingleThreaded(task, timeoutMilliseconds, RuntimeException.class, RuntimeException.class);
  }

  /**
   * Run a task in the current thread with a timeout; exceptions of the specified class thrown by the task are rethrown as they are.
   */
  public final <T, E1 extends Throwable> T doWithTimeoutSingleThreaded(Callable<T> task, final int timeoutMilliseconds, Class<E1> exceptionClass1) throws E1 {
    return doWithTimeoutSingleThreaded(task, timeoutMilliseconds, exceptionClass1, RuntimeException.class);
  }

  /**
   * Run a task in the current thread until either it is finished or the timeout expires, whichever comes first.
   * A daemon thread watches the timeout; if the task has not finished by then, onTimeout() is called with the
   * current thread.
   * Exceptions thrown by the task that are instances of exceptionClass1 or exceptionClass2 are rethrown as they are;
   * any other exception is rethrown unchecked.
   *
   * @param exceptionClass1 if the task throws an exception of this type, then it will be rethrown.
   * @param exceptionClass2 if the task throws an exception of this type, then it will be rethrown.
   */
  public final <T, E1 extends Throwable, E2 extends Throwable> T doWithTimeoutSingleThreaded(final Callable<T> task, final int timeoutMilliseconds, Class<E1> exceptionClass1, Class<E2> exceptionClass2) throws E1, E2 {

    final Date timeout = new Date(System.currentTimeMillis() + timeoutMilliseconds);
    final Object lock = new Object();
    final Thread mainThread = Thread.currentThread();
    final boolean[] finished = new boolean[] {false};

    Thread thread = new Thread("Timeout thread will wait until " + timeout.toString()) {

      public void run() {
        try {
          synchronized(lock) {
            while(!finished[0]) {
              long msBeforeEnd = Math.max(timeout.getTime() - System.currentTimeMillis(), 1);
              lock.wait(msBeforeEnd);
              if(!finished[0] && System.currentTimeMillis() >= timeout.getTime()) {
                log.warning("Main thread "+ mainThread.getName() + " did not finish within timeout period of " + timeoutMilliseconds + "; will call onTimeout() method to interrupt it.");
                onTimeout(mainThread);
                break;
              }
            }
          }
        } catch (InterruptedException e) {
          log.warning("Timeout thread was interrupted; it will not trigger an interrupt() in the main thread");
        }
      }
    };

    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);

    thread.start();
    try {
      return task.call(); // WARNING: it may not be possible to interrupt the task by calling mainThread.interrupt(). It must then finish of its own accord.
    } catch (Exception e) {
      if(exceptionClass1.isAssignableFrom(e.getClass())) {
        throw (E1) e;
      } else if(exceptionClass2.isAssignableFrom(e.getClass())) {
        throw (E1) e;
      } else {
        throw ExceptionUtils.rethrowUnchecked(e);
      }
    } finally {
      synchronized(lock) {
        finished[0] = true;
        lock.notifyAll();
      }
    }
  }

  /**
   * Worker thread has timed out and method is called to interrupt it
   * @param workerThread thread running the task that timed out
   */
  protected void onTimeout(Thread workerThread) {
    workerThread.interrupt();
  }

}
