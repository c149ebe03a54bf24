package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Copies graphs through a {@link CopyFactory}.
 */
public class GraphCopier {
  /**
   * Creates the copies of nodes and edges in the target graph.
   */
  public interface CopyFactory {
    Node copyNode(Graph targetGraph, Node original);

    Edge copyEdge(Graph targetGraph, Node newSource, Node newTarget, Edge original);

    Graph createGraph();

    void preCopyGraphData(Graph src, Graph dst);

    void postCopyGraphData(Graph src, Graph dst, Map nodeMap, Map edgeMap);
  }

  private final CopyFactory factory;

  public GraphCopier(CopyFactory factory) {
    this.factory = factory;
  }

  /**
   * Copies all of src into dst and returns the new nodes.
   */
  public NodeList copy(Graph src, Graph dst) {
    return copy(src, src.nodes(), src.edges(), dst);
  }

  /**
   * Copies the given nodes and those given edges whose ends were both copied; returns the new nodes.
   */
  public NodeList copy(Graph src, NodeCursor nodes, EdgeCursor edges, Graph dst) {
    factory.preCopyGraphData(src, dst);
    Map nodeMap = new HashMap();
    Map edgeMap = new HashMap();
    NodeList result = new NodeList();
    for (; nodes.ok(); nodes.next()) {
      Node v = nodes.node();
      Node c = factory.copyNode(dst, v);
      nodeMap.put(v, c);
      result.add(c);
    }
    for (; edges.ok(); edges.next()) {
      Edge e = edges.edge();
      Node s = (Node) nodeMap.get(e.source());
      Node t = (Node) nodeMap.get(e.target());
      if (s != null && t != null) {
        edgeMap.put(e, factory.copyEdge(dst, s, t, e));
      }
    }
    factory.postCopyGraphData(src, dst, nodeMap, edgeMap);
    return result;
  }
}
