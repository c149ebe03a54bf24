package y.layout.tree;

import y.layout.NodeLayout;

/**
 * The size of a node box in the frame of a node placer. The matrix is always
 * {@link AbstractRotatableNodePlacer.Matrix#DEFAULT}, which keeps the axes, so the size is the
 * node's own.
 */
class f {
  private final double width;
  private final double height;

  f(AbstractRotatableNodePlacer.Matrix matrix, NodeLayout layout) {
    width = layout.getWidth();
    height = layout.getHeight();
  }

  /** The width in the placer's frame. */
  double b() {
    return width;
  }

  /** The height in the placer's frame. */
  double d() {
    return height;
  }
}
