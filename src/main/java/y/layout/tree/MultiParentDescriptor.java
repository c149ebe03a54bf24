package y.layout.tree;

/**
 * Describes how parents that share the same children are drawn: side by side in one block, joined
 * to their children by a bus below the block.
 */
public class MultiParentDescriptor {
  // 1: orthogonal edges through the bus, 0: straight edges
  private byte edgeStyle = 1;
  private double verticalAlignment = 0.5d;
  private double minimumNodeDistance = 20.0d;
  private double minimumBusDistance = 10.0d;

  public byte getEdgeStyle() {
    return edgeStyle;
  }

  public void setEdgeStyle(byte edgeStyle) {
    this.edgeStyle = edgeStyle;
  }

  /**
   * Returns the alignment of the parents inside their block: 0 top, 0.5 centre, 1 bottom.
   */
  public double getVerticalAlignment() {
    return verticalAlignment;
  }

  public void setVerticalAlignment(double verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Returns the gap between two parents of the same block.
   */
  public double getMinimumNodeDistance() {
    return minimumNodeDistance;
  }

  public void setMinimumNodeDistance(double minimumNodeDistance) {
    this.minimumNodeDistance = minimumNodeDistance;
  }

  /**
   * Returns the distance between the bottom of the block and the bus.
   */
  public double getMinimumBusDistance() {
    return minimumBusDistance;
  }

  public void setMinimumBusDistance(double minimumBusDistance) {
    this.minimumBusDistance = minimumBusDistance;
  }
}
