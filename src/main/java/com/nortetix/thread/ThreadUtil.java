package com.nortetix.thread;

import com.nortetix.data.tuple.Pair;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.FunctionThrowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class ThreadUtil {
	private static final Logger log = Logger.getLogger(ThreadUtil.class.getName());

	public static Thread getThreadByName(@NotNull final String name) {
		//Find top-level thread group
		Thread returnThread = null;
		ThreadGroup gr = Thread.currentThread().getThreadGroup();
		ThreadGroup top = null;
		while (gr != null) {
			top = gr;
			gr = gr.getParent();
		}
		if (top != null) {
			//Enumerate each thread in `temp` (stores all running threads)
			Thread[] temp = new Thread[top.activeCount()];
			top.enumerate(temp, true);

			//Iterate through `temp`, keeping the last name match found
			for (Thread t : temp) {
				if (t.getName().equals(name)) {
					returnThread = t;
				}
			}
		}
		return returnThread;
	}

	/**
	 * Waits for the future result without declaring any checked exceptions; task exceptions are rethrown unchecked.
	 */
	public static <T> T get(Future<T> future, boolean cancelOnInterrupt) {
		return get(future, cancelOnInterrupt, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function ensures that the future will either be complete on return, or the thread which called the function will be interrupted (in case of an exception being thrown)
	 */
	public static <T, E1 extends Throwable> T get(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1) throws E1 {
		return get(future, cancelOnInterrupt, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function ensures that the future will either be complete on return, or the thread which called the function will be interrupted (in case of an exception being thrown)
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable> T get(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2) throws E1, E2 {
		return get(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function ensures that the future will either be complete on return, or the thread which called the function will be interrupted (in case of an exception being thrown)
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T get(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3 {
		return get(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function ensures that the future will either be complete on return, or the thread which called the function will be interrupted (in case of an exception being thrown)
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T get(Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6 {
		boolean isInterrupted = false;
		try {
			while (true) {
				try {
					return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
				}
				catch (InterruptedException ex) {
					Thread.interrupted();
					isInterrupted=true;
					if (cancelOnInterrupt) {
						future.cancel(true);
						log.log(Level.WARNING,"Thread "+Thread.currentThread().getName()+ " was interrupted, sending cancellation request");
					}
					else {
						log.log(Level.WARNING,"Thread "+Thread.currentThread().getName()+ " was interrupted, but will be ignored until task completes");
					}
				}
			}
		}
		finally {
			if (isInterrupted) {
				Thread.currentThread().interrupt(); //restore the interrupt status cleared while waiting
			}
		}
	}


	/**
	 * This function exists to allow using a try/catch block with the assurance that it will either return with the future result, or it will re-throw an {@link java.lang.InterruptedException}.
	 */
	public static <T> T getInterruptible(Future<T> future) throws InterruptedException {
		return getInterruptible(future, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function exists to allow using a try/catch block with the assurance that it will either return with the future result, or it will throw the listed exception(s).
	 */
	public static <T, E1 extends Throwable> T getInterruptible(Future<T> future, Class<E1> exceptionClass1) throws E1, InterruptedException {
		return getInterruptible(future, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function exists to allow using a try/catch block with the assurance that it will either return with the future result, or it will throw the listed exception(s).
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable> T getInterruptible(Future<T> future, Class<E1> exceptionClass1, Class<E2> exceptionClass2) throws E1, E2, InterruptedException {
		return getInterruptible(future, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function exists to allow using a try/catch block with the assurance that it will either return with the future result, or it will throw the listed exception(s).
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getInterruptible(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3, InterruptedException {
		return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class,RuntimeException.class);
	}

	/**
	 * This function exists to allow using a try/catch block with the assurance that it will either return with the future result, or it will throw the listed exception(s).
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> T getInterruptible(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4) throws E1, E2, E3, E4, InterruptedException {
		return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, RuntimeException.class, RuntimeException.class);
	}

	/**
	 * This function exists to allow using a try/catch block with the assurance that it will either return with the future result, or it will throw the listed exception(s).
	 */
	public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T getInterruptible(Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6, InterruptedException {
		if (future == null) {
			throw new IllegalArgumentException("Null future object was passed to ThreadUtil.getInterruptible()");
		}
		try {
			return future.get();
		} catch (ExecutionException ex) {
			// Task exception passed to the calling thread
			Throwable cause = ex.getCause();

			if (exceptionClass1.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass2.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass3.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass4.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass5.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass6.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else { // Cause is none of the listed types, so rethrow it in an unchecked fashion
				throw ExceptionUtils.rethrowUnchecked(ex.getCause());
			}
		}
	}


	/**
	 * Returns the future result, or null (after logging a warning) if getting it fails
	 */
	public static <T> T getOrNull(Future<T> future) {
		try {
			return future.get();
		}
		catch (Exception ex) {
			log.log(Level.WARNING,"Error while getting future result",ex);
			return null;
		}
	}

	public static <T, I> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task) throws InterruptedException, ExecutionException {
		//Each future yields a pair of (index, result)
		List<Future<Pair<Integer, T>>> futures = new ArrayList<>(inputs.size());
		ExecutorService worker = Executors.newFixedThreadPool(Math.max(1, inputs.size()));
		try {
			int nextIndex = 0;
			for (I input : inputs) {
				//Build a list of futures for each job
				int index = nextIndex++;
				futures.add(worker.submit(() -> new Pair<>(index, task.invoke(input))));
				//Each future handles I -> T internally and reports its input index
			}
			List<T> result = new ArrayList<>(inputs.size());
			//Fill result with nulls so each result can be set at its index
			for (int resultIndex = 0; resultIndex < inputs.size(); resultIndex++) {
				result.add(null);
			}
			//Get results from futures
			for (Future<Pair<Integer, T>> future : futures) {
				try {
					//Wait for result of future task, it will either throw execution exception or return a result
					Pair<Integer, T> pair = future.get();
					//Place the result at the index of its input
					result.set(pair.a, pair.b);
				} catch (InterruptedException ex) {
					throw ex;
				}
			}
			return result;
		} finally {
			worker.shutdown();
		}
	}

	/**
	 * Runs the task on each input in parallel and returns the results in input order.
	 * A task exception matching one of the listed classes is rethrown as is; any other is rethrown unchecked.
	 */
	public static <T, I, E1 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1) throws InterruptedException, E1 {
		return doTasks(inputs,task,exceptionClass1,RuntimeException.class,RuntimeException.class,RuntimeException.class,RuntimeException.class,RuntimeException.class);
	}
	

	/**
	 * Runs the task on each input in parallel and returns the results in input order.
	 * A task exception matching one of the listed classes is rethrown as is; any other is rethrown unchecked.
	 */
	public static <T, I, E1 extends Throwable, E2 extends Throwable>  List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2) throws InterruptedException, E1, E2 {
		return doTasks(inputs,task,exceptionClass1,exceptionClass2,RuntimeException.class,RuntimeException.class,RuntimeException.class,RuntimeException.class);
	}

	/**
	 * Runs the task on each input in parallel and returns the results in input order.
	 * A task exception matching one of the listed classes is rethrown as is; any other is rethrown unchecked.
	 */
	public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>  List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws InterruptedException, E1, E2, E3 {
		return doTasks(inputs,task,exceptionClass1,exceptionClass2,exceptionClass3,RuntimeException.class,RuntimeException.class,RuntimeException.class);
	}

	/**
	 * Runs the task on each input in parallel and returns the results in input order.
	 * A task exception matching one of the listed classes is rethrown as is; any other is rethrown unchecked.
	 */
	public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable>  List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4) throws InterruptedException, E1, E2, E3, E4 {
		return doTasks(inputs,task,exceptionClass1,exceptionClass2,exceptionClass3,exceptionClass4,RuntimeException.class,RuntimeException.class);
	}

	/**
	 * Runs the task on each input in parallel and returns the results in input order.
	 * A task exception matching one of the listed classes is rethrown as is; any other is rethrown unchecked.
	 */
	public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable>  List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5) throws InterruptedException, E1, E2, E3, E4, E5 {
		return doTasks(inputs,task,exceptionClass1,exceptionClass2,exceptionClass3,exceptionClass4,exceptionClass5,RuntimeException.class);
	}


	/**
	 * Runs the task on each input in parallel and returns the results in input order.
	 * A task exception matching one of the listed classes is rethrown as is; any other is rethrown unchecked.
	 */
	public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable>  List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6) throws InterruptedException, E1, E2, E3, E4, E5, E6 {
		try {
			return doTasks(inputs, task);
		} catch (ExecutionException ex) {
			// Task exception passed to the calling thread
			Throwable cause = ex.getCause();
			if (exceptionClass1.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass2.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass3.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass4.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass5.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else if (exceptionClass6.isAssignableFrom(cause.getClass())) {
				throw (E1)cause;
			}
			else { // Cause is none of the listed types, so rethrow it in an unchecked fashion
				throw ExceptionUtils.rethrowUnchecked(ex.getCause());
			}
		}
	}

}
