package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Orders the node list of every layer in place.
 */
public interface Sequencer {
  void sequenceNodeLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory);
}
