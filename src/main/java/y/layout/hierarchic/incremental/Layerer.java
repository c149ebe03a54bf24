package y.layout.hierarchic.incremental;

import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Assigns each visible node of the graph a layer index from 0 and returns the number of layers.
 */
public interface Layerer {
  int assignLayers(LayoutGraph graph, NodeMap layerIds);
}
