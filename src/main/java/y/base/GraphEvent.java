package y.base;

/**
 * An event that tells of a change of a graph. Type 0 means node created, 1 edge created.
 */
public class GraphEvent {
  private final Graph graph;
  private final byte type;
  private final Object data;

  public GraphEvent(Graph source, byte type, Object data) {
    this.graph = source;
    this.type = type;
    this.data = data;
  }
}
