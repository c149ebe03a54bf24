package y.layout.radial;

import java.util.List;

/**
 * Routes an edge of the radial layout through its entries.
 */
interface EdgeRouter {
  /**
   * @param edgeNodes the entries of the edge from source to target (LayoutInfo)
   * @return the bend points (YPoint) between the two end nodes
   */
  List computeSegments(List edgeNodes, RadialLayer[] segments);
}
