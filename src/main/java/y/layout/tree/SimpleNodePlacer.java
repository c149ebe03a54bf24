package y.layout.tree;

import y.base.Node;

/**
 * Places the children of a node in one row below it, spacing apart, with the node centred over
 * its outer or its median child.
 */
public class SimpleNodePlacer extends AbstractRotatableNodePlacer {
  private RootAlignment rootAlignment;
  private boolean createBus;

  public SimpleNodePlacer(Matrix modificationMatrix, RootAlignment rootAlignment) {
    super(modificationMatrix);
    this.rootAlignment = rootAlignment;
  }

  /** Specifies whether the edges run orthogonally through a common bus. */
  public void setCreateBus(boolean createBus) {
    this.createBus = createBus;
  }

  public void setRootAlignment(RootAlignment rootAlignment) {
    this.rootAlignment = rootAlignment;
  }

  protected byte determineChildConnector(Node child) {
    return 0;
  }

  protected SubtreeShapeView placeSubtree(Node root, byte parentConnector) {
    final SubtreeShapeView ctx = createRootNodeShape(root);
    final SubtreeShapeView[] children = createChildShapes(root);
    final double rootBottom = ctx.getMaxY();
    for (int i = 0; i < children.length; i++) {
      children[i].move(0, rootBottom + spacing - children[i].nodeTop());
    }
    packRow(children, spacing);
    alignRoot(ctx, children, rootAlignment.median);
    connectRow(ctx, root, children, createBus, rootBottom + spacing / 2);
    return ctx;
  }
}
