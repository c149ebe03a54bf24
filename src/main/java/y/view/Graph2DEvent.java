package y.view;

import java.util.EventObject;

/**
 * A change of a property of a Graph2D or of one of its elements.
 */
public class Graph2DEvent extends EventObject {
  final Object subject;
  final String propertyName;
  final Object oldValue, newValue;

  public Graph2DEvent(Graph2D graph, Object subject, String propertyName, Object oldValue, Object newValue) {
    super(graph);
    this.subject = subject;
    this.propertyName = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public Graph2D getGraph2D() {
    return (Graph2D) getSource();
  }

  public Object getSubject() {
    return subject;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }
}
