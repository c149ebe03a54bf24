package y.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.view.hierarchy.HierarchyManager;

/*
 * Plain stand-in for a full neighbourhood search: the hierarchy and inter-edges are not looked at.
 */

/**
 * Neighbourhood search for focused nodes, and the collectors that receive its result: nodes only,
 * nodes with the edges between consecutive layers, or nodes of the layers below a depth with the
 * edges they induce.
 */
final class NeighborhoodSearch {
  final Collection nodes, edges;
  final int depth;

  private NeighborhoodSearch(Collection nodes, Collection edges, int depth) {
    this.nodes = nodes;
    this.edges = edges;
    this.depth = depth;
  }

  static NeighborhoodSearch collector(Collection nodesOut) {
    return new NeighborhoodSearch(nodesOut, null, -1);
  }

  static NeighborhoodSearch collector(Collection nodesOut, Collection edgesOut) {
    return new NeighborhoodSearch(nodesOut, edgesOut, -1);
  }

  static NeighborhoodSearch collector(Collection nodesOut, Collection edgesOut, int depth) {
    return new NeighborhoodSearch(nodesOut, edgesOut, depth);
  }

  /**
   * Breadth-first search from the focus nodes over in-edges (type 1), out-edges (type 2) or all
   * edges (other types) for at most distance steps; the result goes to the collector.
   */
  static void search(HierarchyManager hm, Collection focus, byte type, int distance, boolean keepInterEdges, NeighborhoodSearch c) {
    Map layer = new LinkedHashMap();
    ArrayList current = new ArrayList(focus);
    for (Iterator it = focus.iterator(); it.hasNext();) {
      layer.put(it.next(), new Integer(0));
    }
    for (int k = 0; k < distance && !current.isEmpty(); k++) {
      ArrayList next = new ArrayList();
      for (int i = 0; i < current.size(); i++) {
        Node v = (Node) current.get(i);
        for (EdgeCursor ec = type == LocalViewCreator.Neighborhood.NEIGHBORHOOD_TYPE_PREDECESSORS ? v.inEdges()
            : type == LocalViewCreator.Neighborhood.NEIGHBORHOOD_TYPE_SUCCESSORS ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          if (!layer.containsKey(w)) {
            layer.put(w, new Integer(k + 1));
            next.add(w);
          }
          if (c.edges != null && c.depth < 0 && ((Integer) layer.get(w)).intValue() == k + 1) {
            c.edges.add(ec.edge());
          }
        }
      }
      current = next;
    }
    HashSet found = new HashSet();
    for (Iterator it = layer.entrySet().iterator(); it.hasNext();) {
      Map.Entry en = (Map.Entry) it.next();
      if (c.depth < 0 || ((Integer) en.getValue()).intValue() < c.depth) {
        found.add(en.getKey());
        c.nodes.add(en.getKey());
      }
    }
    if (c.edges != null && c.depth >= 0) {
      for (Iterator it = found.iterator(); it.hasNext();) {
        for (EdgeCursor ec = ((Node) it.next()).outEdges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if (found.contains(e.target())) {
            c.edges.add(e);
          }
        }
      }
    }
  }
}
