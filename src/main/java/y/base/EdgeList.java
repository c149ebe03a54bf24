/*
 * Edge-typed YList: edges() wraps it in a ListCursor, and popEdge casts the result of pop() to
 * Edge.
 */
package y.base;

import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends YList {
  public EdgeList() {
  }

  public EdgeList(Edge e) {
    addLast(e);
  }

  public EdgeList(EdgeCursor c) {
    super(c);
  }

  public EdgeList(Iterator it) {
    super(it);
  }

  public EdgeCursor edges() {
    return new ListCursor(this);
  }

  public Edge popEdge() {
    return (Edge) pop();
  }
}
