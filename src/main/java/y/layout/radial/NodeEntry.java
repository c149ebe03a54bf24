package y.layout.radial;

import y.base.Node;

/**
 * A real node on a ring.
 */
class NodeEntry extends LayoutInfo {
  private final Node node;

  NodeEntry(int layer, int offset, Node node) {
    super(offset, layer);
    this.node = node;
  }

  Node getNode() {
    return node;
  }
}
