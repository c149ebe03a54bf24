package y.view;

import java.util.EventObject;

import y.base.Edge;
import y.base.Node;

/**
 * A change of the selection state of a graph element (node, edge, bend, label or port).
 */
public class Graph2DSelectionEvent extends EventObject {
  final Object subject;

  public Graph2DSelectionEvent(Graph2D graph, Object subject) {
    super(graph);
    this.subject = subject;
  }

  public Graph2D getGraph2D() {
    return (Graph2D) getSource();
  }

  public Object getSubject() {
    return subject;
  }

  public boolean isNodeSelection() {
    return subject instanceof Node;
  }

  public boolean isEdgeSelection() {
    return subject instanceof Edge;
  }
}
