package y.layout.radial;

import y.base.Edge;
import y.base.Graph;

/**
 * Specialized edge node that computes the bend position.
 */
class RadialEdgeNode extends LayoutInfo{
  private final Edge associatedEdge;

  private double bendValue;

  RadialEdgeNode(int layerIndex, int offset, Edge edge) {
    // The superclass takes the offset first, then the layer.
    super(offset, layerIndex);
    associatedEdge = edge;
  }

  Edge getAssociatedEdge() {
    return associatedEdge;
  }

  double getBendValue() {
    return bendValue;
  }

  public void computeBend(RadialLayer[] segments) {
    boolean tracing = RadialLayouter.tracingEnabled;
    final double rA = segments[layer].getRadius();
    final double alphaA = origin.getAngle();
    final double rB = segments[origin.layer].getRadius();

    // Follow the chain to the next entry with a non-zero extent
    LayoutInfo nextEntry = this.outgoing != null ? (LayoutInfo) outgoing.first() : (LayoutInfo) incoming.first();
    while (nextEntry.extent == 0)
      nextEntry = nextEntry.outgoing != null ? (LayoutInfo) nextEntry.outgoing.first() : (LayoutInfo) nextEntry.incoming.first();

    double alphaC = nextEntry.getAngle();
    // The angle is interpolated by radius along the shorter arc from the origin toward nextEntry.
    // For example, rB=100, rA=150 and nextEntry's radius 200 gives a fraction of 0.5, which is
    // halfway.
    bendValue = RadialLayouter.PolarCoordinate.normalizeAngle(alphaA
    + (rA - rB) / (segments[nextEntry.layer].getRadius() - rB)
    * RadialLayouter.PolarCoordinate.angularDistance(alphaA, alphaC,
    RadialLayouter.PolarCoordinate.isWithinHalfTurn(alphaA, alphaC)));
    if (Graph.z != 0) RadialLayouter.tracingEnabled = !tracing;
  }
  
}
