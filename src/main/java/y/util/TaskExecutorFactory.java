/*
 * SINGLE_THREADED runs a task list in order on the caller's thread; getDefault's executors submit
 * it to a fixed thread pool and wait for all. Each pooled executor owns a new pool until dispose
 * shuts it down.
 */
package y.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Creates task executors.
 */
public abstract class TaskExecutorFactory {
  /**
   * Runs the tasks one after another in the caller's thread.
   */
  public static final TaskExecutorFactory SINGLE_THREADED = new TaskExecutorFactory() {
    public TaskExecutor createExecutor() {
      return new TaskExecutor() {
        public void execute(List tasks) {
          // A task that throws ends the loop, so later tasks do not run and the exception reaches
          // the caller.
          for (Iterator it = tasks.iterator(); it.hasNext(); ) {
            ((Runnable) it.next()).run();
          }
        }

        public void dispose() {
        }
      };
    }
  };

  private static final TaskExecutorFactory POOLED = new TaskExecutorFactory() {
    public TaskExecutor createExecutor() {
      return new PoolExecutor();
    }
  };

  public abstract TaskExecutor createExecutor();

  /**
   * A factory whose executors run tasks on a pool of daemon threads, one per processor.
   */
  public static TaskExecutorFactory getDefault() {
    return POOLED;
  }

  private static final class PoolExecutor implements TaskExecutor, ThreadFactory {
    /**
     * The pool has one thread per processor counted at construction, each made by newThread below
     * as a daemon, so idle pools do not keep the JVM alive.
     */
    private final ExecutorService pool =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), this);

    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }

    public void execute(List tasks) {
      List calls = new ArrayList(tasks.size());
      for (Iterator it = tasks.iterator(); it.hasNext(); ) {
        calls.add(Executors.callable((Runnable) it.next()));
      }
      try {
        for (Iterator it = pool.invokeAll(calls).iterator(); it.hasNext(); ) {
          ((Future) it.next()).get();
        }
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        // The interrupt flag is set again before wrapping, so callers can still see it.
        throw new RuntimeException(ex);
      } catch (ExecutionException ex) {
        Throwable c = ex.getCause();
        // Futures are read in list order, so the first failing task in the list decides: a
        // RuntimeException cause is rethrown as is, an Error or checked cause is wrapped.
        throw c instanceof RuntimeException ? (RuntimeException) c : new RuntimeException(c);
      }
    }

    public void dispose() {
      pool.shutdown();
    }
  }
}
