package y.algo;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Breadth first search in layers.
 */
public class Bfs {
  /**
   * Direction: follow in-edges.
   */
  public static final byte DIRECTION_PREDECESSOR = 1;
  /**
   * Direction: follow out-edges.
   */
  public static final byte DIRECTION_SUCCESSOR = 2;
  /**
   * Direction: follow all edges.
   */
  public static final byte DIRECTION_BOTH = 3;

  private Bfs() {
  }

  /**
   * Undirected layers from core; layer ids go to layerIds (unreached nodes get -1).
   */
  public static NodeList[] getLayers(Graph g, NodeList core, NodeMap layerIds) {
    return getLayers(g, core, DIRECTION_BOTH, layerIds, 0);
  }

  /**
   * Layers that follow out-edges (directed) or all edges; at most maxLayers layers if positive.
   */
  public static NodeList[] getLayers(Graph g, NodeList core, boolean directed, NodeMap layerIds, int maxLayers) {
    return getLayers(g, core, directed ? DIRECTION_SUCCESSOR : DIRECTION_BOTH, layerIds, maxLayers);
  }

  /**
   * Layers in the given direction; layer 0 is core, at most maxLayers layers if positive.
   */
  public static NodeList[] getLayers(Graph g, NodeList core, byte direction, NodeMap layerIds, int maxLayers) {
    int[] layer = new int[g.N()];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      layer[nc.node().index()] = -1;
    }
    ArrayList layers = new ArrayList();
    NodeList current = new NodeList();
    for (NodeCursor nc = core.nodes(); nc.ok(); nc.next()) {
      if (layer[nc.node().index()] < 0) {
        layer[nc.node().index()] = 0;
        current.add(nc.node());
      }
    }
    while (!current.isEmpty() && (maxLayers <= 0 || layers.size() < maxLayers)) {
      layers.add(current);
      NodeList next = new NodeList();
      for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        EdgeCursor ec = direction == DIRECTION_PREDECESSOR ? v.inEdges()
            : direction == DIRECTION_SUCCESSOR ? v.outEdges() : v.edges();
        for (; ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node w = e.opposite(v);
          if (layer[w.index()] < 0) {
            layer[w.index()] = layers.size();
            next.add(w);
          }
        }
      }
      current = next;
    }
    for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
      layer[nc.node().index()] = -1;
    }
    if (layerIds != null) {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        layerIds.setInt(nc.node(), layer[nc.node().index()]);
      }
    }
    return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
  }
}
