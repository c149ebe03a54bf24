package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;

import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.hierarchic.incremental.Layerer;

/**
 * Layers the graph from the current vertical node positions: sorted by their top, a node starts a
 * new layer when it lies completely below the nodes of the current layer. Node boxes are the
 * height times the scaling factor plus twice the halo, clamped to the minimum and maximum size.
 */
public class AsIsLayerer implements Layerer {
  private double minimumNodeSize;
  private double maximumNodeSize = Double.MAX_VALUE;
  private double halo;
  private double nodeScalingFactor = 1.0;

  public double getMinimumNodeSize() {
    return minimumNodeSize;
  }

  public double getMaximumNodeSize() {
    return maximumNodeSize;
  }

  public double getHalo() {
    return halo;
  }

  public double getNodeScalingFactor() {
    return nodeScalingFactor;
  }

  public int assignLayers(final LayoutGraph graph, NodeMap layerIds) {
    final Node[] nodes = graph.getNodeArray();
    Arrays.sort(nodes, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(top(graph, (Node) o1), top(graph, (Node) o2));
      }
    });
    int layer = -1;
    double bottom = -Double.MAX_VALUE;
    for (int i = 0; i < nodes.length; i++) {
      final double top = top(graph, nodes[i]);
      final double nodeBottom = top + size(graph, nodes[i]);
      if (layer < 0 || top > bottom) {
        layer++;
        bottom = nodeBottom;
      } else {
        bottom = Math.max(bottom, nodeBottom);
      }
      layerIds.setInt(nodes[i], layer);
    }
    return layer + 1;
  }

  private double size(LayoutGraph graph, Node n) {
    return Math.max(minimumNodeSize, Math.min(maximumNodeSize, 2 * halo + graph.getHeight(n) * nodeScalingFactor));
  }

  private double top(LayoutGraph graph, Node n) {
    return graph.getY(n) + 0.5 * (graph.getHeight(n) - size(graph, n));
  }
}
