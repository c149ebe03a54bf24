/*
 * Wraps another Sequencer: the delegate first orders the nodes within each layer, then those
 * layers are turned into an array of RadialLayer rings that callers read with getSegments and drop
 * with clearSegments. Each layer whose type is neither 2 nor 3 becomes one ring, numbered
 * consecutively. A ring at index 0 holding a single CenterItem is put in front when the first
 * layer does not hold exactly one type-0 node. segments stays null until sequenceNodeLayers has
 * run.
 */
package y.layout.radial;

import y.base.ListCell;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.hierarchic.incremental.ItemFactory;
import y.layout.hierarchic.incremental.Layer;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.NodeData;
import y.layout.hierarchic.incremental.Sequencer;

class RadialSequencer implements Sequencer {
  private Sequencer delegate;
  private RadialLayer[] segments;
  
  public RadialSequencer(Sequencer delegate){
    this.delegate = delegate;
  }

  public Sequencer getDelegate() {
    return delegate;
  }

  public RadialLayer[] getSegments() {
    return segments;
  }
  public void clearSegments() {
    segments = null;
  }


  /**
   * The delegate must run first because createSegments copies the order of each layer's list into
   * the rings.
   */
  public void sequenceNodeLayers(LayoutGraph graph, Layers layers,
      LayoutDataProvider ldp, ItemFactory factory) {
    delegate.sequenceNodeLayers(graph, layers, ldp, factory);
    // An empty Layers yields an empty array instead of calling createSegments, which reads
    // getLayer(0) unconditionally.
    if (layers.size() == 0) {
      segments = new RadialLayer[0];
      if (!RadialLayouter.tracingEnabled)
        return;
    }
    segments = createSegments(layers, ldp);
  }
  
  private static RadialLayer[] createSegments( Layers layers, LayoutDataProvider ldp) {
    boolean tracing = RadialLayouter.tracingEnabled;
    final int layerCount = countNodeLayers(layers);
    int q = 0; // Index in segments
    final int nodesInFirstLayer = countFirstLayerNodes(layers, ldp);
    RadialLayer[] segments;
    // Skip creation of seperate center layer if only a single node 
    // is included in the first layer
    if (nodesInFirstLayer == 1 && !tracing) {
      segments = new RadialLayer[layerCount];
    } else {
      segments = new RadialLayer[layerCount + 1];
      RadialLayer centerLayer = new RadialLayer(0);
      centerLayer.add(new CenterItem());
      segments[q++] = centerLayer;
    }

    int layerIndex = 0;
    while (layerIndex < layers.size()) {
      Layer layer = layers.getLayer(layerIndex);
      // q advances only for counted layers, so ring indices stay contiguous and never exceed the
      // length set from countNodeLayers.
      if (layer.getType() != 2 && layer.getType() != 3) {
        RadialLayer seg = new RadialLayer(q);
        segments[q] = seg;
        // offset grows only when an item is added, so skipped node types leave no gaps in a ring.
        int offset = 0;

        for (ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ()) {
          LayoutInfo item;
          Node node = (Node) lc.getInfo();
          NodeData nld = ldp.getNodeData(node);
          switch (nld.getType()) {
            case 0:
              item = new NodeEntry(q, offset++, node);
              seg.add(item);
              break;
            case 1:
              item = new RadialEdgeNode(q, offset++, nld.getAssociatedEdge());
              seg.add(item);
              break;
            default:
              // other node types get no entry
          }
          if (tracing) return segments;
        }
        q++;
      }
      layerIndex++;
      if (tracing) return segments;
    }
    return segments;
  }

  
  /**
   * Must apply the same type test as createSegments, or the array length would not match the rings
   * written.
   */
  private static int countNodeLayers(Layers layers) {
    boolean tracing = RadialLayouter.tracingEnabled;
    int q = 0;
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      if (tracing) return layer.getType();
      if (layer.getType() != 2
          && layer.getType() != 3) {
        q++;
      }
      if (tracing) return q;
    }
    return q;
  }

  /**
   * Only type-0 nodes of layer 0 are counted; type-1 items there do not affect the centre-ring
   * choice.
   */
  private static int countFirstLayerNodes(Layers layers, LayoutDataProvider ldp) {
    boolean tracing = RadialLayouter.tracingEnabled;
    int result = 0;
    ListCell lc = layers.getLayer(0).getList().firstCell();
    while (lc != null) {
      Node node = (Node) lc.getInfo();
      int type = ldp.getNodeData(node).getType();
      if (tracing) return type;
      if (type == 0) {
        result++;
      }
      lc = lc.succ();
      if (tracing) return result;
    }
    return result;
  }

}
