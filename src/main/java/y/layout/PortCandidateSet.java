package y.layout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The port candidates of a node, each with the number of edges that may connect to it.
 */
public class PortCandidateSet {
  /** Key for a node provider of the node's <code>PortCandidateSet</code>. */
  public static final Object NODE_DP_KEY = "y.layout.PortCandidateSet.NODE_DP_KEY";
  private final ArrayList entries = new ArrayList();

  public void add(final PortCandidate candidate, final int connections) {
    entries.add(new Entry() {
      public PortCandidate getPortCandidate() {
        return candidate;
      }

      public int getConnections() {
        return connections;
      }
    });
  }

  /**
   * Iterates the entries in the order they were added.
   */
  public Iterator getEntries() {
    return entries.iterator();
  }

  public interface Entry {
    public PortCandidate getPortCandidate();

    public int getConnections();
  }
}
