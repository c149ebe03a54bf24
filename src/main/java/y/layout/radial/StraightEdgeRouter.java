/*
 * Routes each edge as a straight line by returning no bend points.
 */
package y.layout.radial;

import java.util.List;

import y.base.YList;

/**
 * Straight edges: no bends.
 */
class StraightEdgeRouter implements EdgeRouter {
  public List computeSegments(List edgeNodes, RadialLayer[] segments) {
    return new YList();
  }
}
