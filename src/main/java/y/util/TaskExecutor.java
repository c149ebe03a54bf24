package y.util;

import java.util.List;

/**
 * Runs lists of Runnables.
 */
public interface TaskExecutor {
  /**
   * Runs every task of the list and returns when all are done.
   */
  void execute(List tasks);

  void dispose();
}
