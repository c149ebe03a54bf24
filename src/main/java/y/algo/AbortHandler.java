package y.algo;

import y.base.DataProvider;
import y.base.Graph;
import y.util.DataProviders;

/**
 * Lets long algorithm runs stop early. check() throws only after stop() was called.
 */
public class AbortHandler {
  /**
   * Data provider key under which a graph holds its handler.
   */
  public static final Object ABORT_HANDLER_DPKEY = "y.algo.AbortHandler";

  private volatile boolean stopped;

  /**
   * Attaches a new handler to g and returns it.
   */
  public static AbortHandler createForGraph(Graph g) {
    AbortHandler h = new AbortHandler();
    g.addDataProvider(ABORT_HANDLER_DPKEY, DataProviders.createConstantDataProvider(h));
    return h;
  }

  /**
   * The handler attached to g, or a fresh one that is never stopped.
   */
  public static AbortHandler getFromGraph(Graph g) {
    DataProvider dp = g.getDataProvider(ABORT_HANDLER_DPKEY);
    Object h = dp == null ? null : dp.get(g);
    return h instanceof AbortHandler ? (AbortHandler) h : new AbortHandler();
  }

  public void stop() {
    stopped = true;
  }

  public void check() {
    if (stopped) {
      throw new RuntimeException("algorithm aborted");
    }
  }
}
