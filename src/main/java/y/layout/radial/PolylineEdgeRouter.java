/*
 * Converts the polar bends from the inherited computeBends into Cartesian points, drops
 * near-collinear ones, then trims both ends of the list.
 */
package y.layout.radial;

import java.util.List;

import y.base.ListCell;
import y.base.YList;

/**
 * Polyline edges: straight segments through the bends of the edge.
 */
class PolylineEdgeRouter extends AbstractRadialBends {
  public List computeSegments(List edgeNodes, RadialLayer[] segments) {
    final YList points = new YList();
    for (ListCell c = computeBends(edgeNodes, segments).firstCell(); c != null; c = c.succ()) {
      final RadialLayouter.PolarCoordinate p = (RadialLayouter.PolarCoordinate) c.getInfo();
      points.add(RadialLayouter.PolarCoordinate.toPoint(p.radius, p.angle));
    }
    removeNearCollinear(points);
    // Removing the first and last points leaves the bends between the end nodes; each removal is
    // guarded because the list may already be empty.
    if (!points.isEmpty()) {
      points.pop();
    }
    if (!points.isEmpty()) {
      points.popLast();
    }
    return points;
  }
}
