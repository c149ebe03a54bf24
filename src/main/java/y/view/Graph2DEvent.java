package y.view;

import java.util.EventObject;

/**
 * A change of a property of a Graph2D or of one of its elements.
 */
public class Graph2DEvent extends EventObject {
  public Graph2DEvent(Graph2D graph, Object subject, String propertyName, Object oldValue, Object newValue) {
    super(graph);
  }
}
