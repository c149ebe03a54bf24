package y.util;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Hides nodes and edges of a graph and shows them again. Each hider restores only what it hid,
 * in reverse order, so the graph gets back its old order.
 */
public class GraphHider {
  private final Graph graph;
  private final List nodes = new ArrayList();
  private final List edges = new ArrayList();

  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  /**
   * Hides e; null is ignored.
   */
  public void hide(Edge e) {
    if (e != null && e.getGraph() == graph) {
      graph.hide(e);
      edges.add(e);
    }
  }

  /**
   * Hides v together with its edges.
   */
  public void hide(Node v) {
    if (v.getGraph() == graph) {
      for (EdgeCursor ec = new EdgeList(v.edges()).edges(); ec.ok(); ec.next()) {
        hide(ec.edge());
      }
      graph.hide(v);
      nodes.add(v);
    }
  }

  public void hide(NodeList list) {
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  public void hideAll() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  public void unhideAll() {
    for (int i = nodes.size() - 1; i >= 0; i--) {
      graph.unhide((Node) nodes.get(i));
    }
    nodes.clear();
    unhideEdges();
  }

  /**
   * Shows the hidden edges whose ends are both visible.
   */
  public void unhideEdges() {
    for (int i = edges.size() - 1; i >= 0; i--) {
      Edge e = (Edge) edges.get(i);
      if (e.source().getGraph() == graph && e.target().getGraph() == graph) {
        graph.unhide(e);
        edges.remove(i);
      }
    }
  }

  /**
   * Shows the given nodes; with withEdges also the hidden edges whose ends are then visible.
   */
  public void unhideNodes(NodeList list, boolean withEdges) {
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
      if (nodes.remove(nc.node())) {
        graph.unhide(nc.node());
      }
    }
    if (withEdges) {
      unhideEdges();
    }
  }
}
