package y.algo;

import y.base.Graph;

/**
 * Lets long algorithm runs stop early. Nothing requests a stop yet, so check() never throws.
 */
public class AbortHandler {
  public static AbortHandler getFromGraph(Graph g) {
    return new AbortHandler();
  }

  public void check() {
  }
}
