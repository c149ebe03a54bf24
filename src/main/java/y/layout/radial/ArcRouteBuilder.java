package y.layout.radial;

import java.util.List;

import y.base.ListCell;
import y.base.YList;

/**
 * Abstract base class for edge routers which replace bends by arcs.
 */
abstract class ArcRouteBuilder extends AbstractRadialBends {

  /**
   * Computes a polygonal chain simulating the bends as arcs of replacement of the bend.
   * Replaces the bends by a simulation of an arc in order to make the bend from the node to the intersection
   * more round and less sharp.
   *
   * @return the Arc copy of the chainSegments, each element is an <code> y.geom.YPoint</code>
   */
  public List computeSegments(List edgeNodes, RadialLayer[] segments) {
    boolean tracing = RadialLayouter.tracingEnabled;
    // Each consecutive pair (lastBend, curr) of these polar bends is turned into arc points.
    YList bends = computeBends(edgeNodes, segments);
    YList chainSegs = new YList();
    RadialLayouter.PolarCoordinate prev = null;
    RadialLayouter.PolarCoordinate lastBend = null;

    final ListCell cell = bends.firstCell();
    for (ListCell lc = cell; lc != null; lc = lc.succ()) {
      RadialLayouter.PolarCoordinate curr = (RadialLayouter.PolarCoordinate) lc.getInfo();

      if (tracing) return chainSegs;

      if (lastBend != null) {
        // This is true when the route ran outward into lastBend; it defaults to true for the first
        // pair, which has no predecessor.
        boolean dir01 = true;
        if (prev != null) {
          dir01 = prev.radius < lastBend.radius;
        }

        final boolean bendType = (lastBend.radius < curr.radius);
        boolean roundTypeInnerBend = false;

        if (lc.succ() != null) {
          final RadialLayouter.PolarCoordinate next = (RadialLayouter.PolarCoordinate) lc.succ().getInfo();
          final boolean dir23 = curr.radius < next.radius;
          // True when the radial direction reverses at curr, that is outward then inward or the
          // other way round.
          roundTypeInnerBend = bendType ^ dir23;
        }

        // With keepEndpoints set, a pair touching a radius-0 point adds nothing; && binds tighter
        // than ||.
        if(!keepEndpoints || lastBend.radius != 0 && curr.radius != 0) {
          // The first bend itself is never emitted; from the second pair on, the start bend is
          // added before its arc.
          if (prev != null) {
            chainSegs.add(RadialLayouter.PolarCoordinate.toPoint(lastBend.radius, lastBend.angle));
          }

          addArcPoints(chainSegs, lastBend, curr, dir01 ^ bendType, roundTypeInnerBend);
        }
      }
      prev = lastBend;
      lastBend = curr;
    }

    // Arc points whose directions differ by less than the minimum bend angle are merged.
    removeNearCollinear(chainSegs);

    return chainSegs;
  }

  /**
   * Adds the points of an arc which replaces the bend between s and e.
   * @param chainSegs All segments, where the new arc points can be added to
   * @param s The polar start coordinate
   * @param e The polar end coordinate
   * @param edgeEndPointsOnSameSide true, if the startpoint and the end point come from the same side
   * @param outside true, if the bend line is on the outside of the line between s and e
   */
  protected abstract void addArcPoints(YList chainSegs, RadialLayouter.PolarCoordinate s, RadialLayouter.PolarCoordinate e, boolean edgeEndPointsOnSameSide, boolean outside);
}
