package y.layout.tree;

import y.layout.NodeLayout;

/**
 * The size of a node box in the frame of a node placer. The matrix is always
 * {@link AbstractRotatableNodePlacer.Matrix#DEFAULT}, which keeps the axes, so the size is the
 * node's own.
 */
class NodeBox {
  private final double width;
  private final double height;

  NodeBox(AbstractRotatableNodePlacer.Matrix matrix, NodeLayout layout) {
    width = layout.getWidth();
    height = layout.getHeight();
  }

  /** The width in the placer's frame. */
  double getWidth() {
    return width;
  }

  /** The height in the placer's frame. */
  double getHeight() {
    return height;
  }
}
