/*
 * Typed node list built on YList: elements are stored as plain objects and the node accessors cast
 * them back, so a list holding a non-Node element makes them throw ClassCastException.
 */
package y.base;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeList extends YList {
  public NodeList() {
  }

  public NodeList(Node v) {
    addLast(v);
  }

  public NodeList(NodeCursor c) {
    super(c);
  }

  public NodeList(Iterator it) {
    super(it);
  }

  public NodeList(Collection c) {
    super(c);
  }

  public NodeCursor nodes() {
    return new ListCursor(this);
  }

  public Node firstNode() {
    return (Node) first();
  }

  public Node lastNode() {
    return (Node) last();
  }

  public Node popNode() {
    return (Node) pop();
  }

  public Node[] toNodeArray() {
    return (Node[]) toArray(new Node[size()]);
  }
}
