package y.layout.tree;

import y.base.DataMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.NodeHalo;
import y.util.Maps;

/**
 * Places the children of a node in one row below it such that all nodes of the same depth share
 * one layer of the whole graph, each layer as high as its highest node with its halo.
 */
public class LayeredNodePlacer extends AbstractRotatableNodePlacer {
  private double layerSpacing = 40.0d;
  private double busAlignment = 0.3d;
  private double verticalAlignment = 0.5d;
  // 0: straight edges; 1: orthogonal edges through a bus below the parent's layer
  private int routingStyle;
  private boolean polylineLabeling;
  private boolean dendrogramStyle;

  // the layering of the current run: layer of each node, top and height of each layer
  private NodeMap layer;
  private double[] layerTop;
  private double[] layerHeight;

  /**
   * Creates a placer. Placers with the same layer id share one layering; as every placer computes
   * it from the whole graph, equal settings give equal layers.
   */
  public LayeredNodePlacer(Matrix modificationMatrix, Object layerId) {
    super(modificationMatrix);
  }

  public void setLayerSpacing(double layerSpacing) {
    this.layerSpacing = layerSpacing;
  }

  public void setRoutingStyle(int routingStyle) {
    this.routingStyle = routingStyle;
  }

  /** Sets where the bus lies in the gap below the parent's layer, as a fraction of the gap. */
  public void setBusAlignment(double busAlignment) {
    this.busAlignment = busAlignment;
  }

  /** Sets where a node lies in its layer: 0 top, 0.5 centre, 1 bottom. */
  public void setVerticalAlignment(double verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /** Specifies whether the layer heights take the whole node shapes, labels included. */
  public void setPolylineLabelingEnabled(boolean polylineLabeling) {
    this.polylineLabeling = polylineLabeling;
  }

  /** Specifies whether all leaves go on the deepest layer. */
  public void setDendrogramStyleEnabled(boolean dendrogramStyle) {
    this.dendrogramStyle = dendrogramStyle;
  }

  protected byte determineChildConnector(Node child) {
    return 0;
  }

  /**
   * Returns a processor that drops the layering of an earlier run; the next placement computes
   * it anew.
   */
  public Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node root) {
    return new Processor() {
      public void preProcess(DataMap placerMap, DataMap portAssignmentMap, DataMap comparatorMap) {
        layer = null;
      }

      public void postProcess() {
      }
    };
  }

  protected SubtreeShapeView placeSubtree(Node root, byte parentConnector) {
    if (layer == null) {
      computeLayers();
    }
    final SubtreeShapeView ctx = createRootNodeShape(root);
    final SubtreeShapeView[] children = createChildShapes(root);
    final double top = ctx.nodeTop() - offset(root);
    for (int i = 0; i < children.length; i++) {
      children[i].move(0, top + offset(children[i].getShape().root) - children[i].nodeTop());
    }
    packRow(children, spacing);
    alignRoot(ctx, children, false);
    final int l = layer.getInt(root);
    connectRow(ctx, root, children, routingStyle == 1,
        top + layerTop[l] + layerHeight[l] + busAlignment * layerSpacing);
    return ctx;
  }

  /** The top of the node's shape relative to the top of the first layer. */
  private double offset(Node node) {
    final int l = layer.getInt(node);
    return layerTop[l] + (layerHeight[l] - height(node)) * verticalAlignment;
  }

  private double height(Node node) {
    if (polylineLabeling) {
      final GenericTreeLayouter.SubtreeShape shape =
          (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(node);
      return shape.nodeBox[3] - shape.nodeBox[1];
    }
    final NodeHalo halo = NodeHalo.getHalo(graph, node);
    return graph.getHeight(node) + halo.top + halo.bottom;
  }

  /**
   * Puts each node on the layer of its depth, or with the dendrogram style each leaf on the
   * deepest layer.
   */
  private void computeLayers() {
    layer = Maps.createHashedNodeMap();
    final NodeList queue = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        queue.add(nc.node());
      }
    }
    int deepest = 0;
    final NodeList order = new NodeList();
    while (!queue.isEmpty()) {
      final Node n = queue.popNode();
      order.add(n);
      deepest = Math.max(deepest, layer.getInt(n));
      for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
        layer.setInt(nc.node(), layer.getInt(n) + 1);
        queue.add(nc.node());
      }
    }
    layerTop = new double[deepest + 1];
    layerHeight = new double[deepest + 1];
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (dendrogramStyle && n.outDegree() == 0) {
        layer.setInt(n, deepest);
      }
      layerHeight[layer.getInt(n)] = Math.max(layerHeight[layer.getInt(n)], height(n));
    }
    for (int i = 1; i <= deepest; i++) {
      layerTop[i] = layerTop[i - 1] + layerHeight[i - 1] + layerSpacing;
    }
  }
}
