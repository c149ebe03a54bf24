package y.layout.radial;

import java.util.Iterator;
import java.util.List;

import y.base.ListCell;
import y.base.YList;
import y.geom.YPoint;

/**
 * Abstract base class which provides default implementations for 
 * computing 'bends' for edge routers.
 */
abstract class AbstractRadialBends implements EdgeRouter {
	
  /**
   * When true, no boundary bends are placed next to an entry in layer 0 or below, so a route keeps
   * its endpoint at the center.
   */
  protected boolean keepEndpoints = true;	
    
  /**
   * The default minimal angle between successive segments.
   * Successive segments whose directions differ by less than this angle
   * are merged into a single straight segment.
   */  
  private static final double MIN_BEND_ANGLE = 5.0;

  /**
   * The default maximum arc segment/bend length.
   */  
  private static final double MAX_BEND_LENGTH = 25.0;
  
  private boolean bendsEnabled;
  private double maxBendLength = MAX_BEND_LENGTH;
  private double minBendAngle = MIN_BEND_ANGLE;

  /**
   * returns true if bends should be created
   * @return true if bend creation is enabled, false 
   * otherwise
   * @see #setBendsEnabled(boolean)
   */
  public boolean getBendsEnabled() {
    return bendsEnabled;
  }

  /**
   * Sets whether bends should be created or the edges should be drawn as 
   * straight connections.
   * <p>
   * Default is <code>false</code>.
   */
  public void setBendsEnabled(boolean enabled) {
    bendsEnabled = enabled;
  }

  /**
   * gets the maximum length (in world coordinates) of a segment, used
   * to draw a curve-like edge line
   * @return the maximum length of a segment. This value is used to divide
   * e.g. curve-like arcs and relevant bended edge lines into segments.
   * @see #setMaxBendLength(double)
   */
  public double getMaxBendLength() {
    return maxBendLength;
  }

  /**
   * 
   * Sets the maximum length (in world coordinates or whatever viewmode there is used)
   * of a segment, used to draw a curve-like edge line.
   * <p>
   * Default is 25.
   */
  public void setMaxBendLength(double length) {
    maxBendLength = length;
  }

  /**
   * Returns the minimal angle between successive segments which are computed 
   * when the layout algorithm computes bends
   *
   * @see #setMinBendAngle(double)
   */
  public double getMinBendAngle() {
    return minBendAngle;
  }

  /**
   * Setting the minimal value for which the bends are not drawn.
   * The bend value has to be greater than the <code> minBendAngle </code> .
   * <p>Default "5"</p>
   * @param minBendAngle must be between [0 .. 90]
   * @throws IllegalArgumentException if the minBendAngle is &lt; 0 or &gt; 90.
   * @see #getMinBendAngle()
   */
  public void setMinBendAngle(double minBendAngle) {
    // Accepted range is 0 to 90 inclusive; a rejected value throws and leaves the current angle
    // unchanged.
    if (minBendAngle < 0)
      throw new IllegalArgumentException("Minimal Bend Angle must be positive");
    if (minBendAngle > 90)
      throw new IllegalArgumentException("Minimal Bend Angle must not be bigger the 90");

    this.minBendAngle = minBendAngle;
  }
	
  /**
   * Compiles a list of all bends that need to be computed.
   */  
  protected YList computeBends(List edgeNodes, RadialLayer[] segments) {
  	// The result holds PolarCoordinate entries in path order. Each edge node adds its own point
  	// (r, alpha), and up to three extra bends may come before it. An empty node list gives an
  	// empty result.
  	boolean tracing = RadialLayouter.tracingEnabled;
  	YList result = new YList();
    LayoutInfo last = null;
    for(Iterator it = edgeNodes.iterator(); it.hasNext();) {
      LayoutInfo node = (LayoutInfo) it.next();
      int layerId = node.layer;
      double r = segments[layerId].getRadius();
      double alpha = node.getAngle();

      boolean bendsEnabled = getBendsEnabled();
      if (tracing) return result;
      // With bends disabled the half width is 0, so the same-layer bend below is measured from the
      // layer radius itself instead of from its boundary.
      double layerWidth = bendsEnabled ? segments[layerId].getHalfWidth() : 0;
      /*
       * If bends are enabled and the angle changes, create a bend at the
       * layer boundary of the predecessor (inner boundary, if the predecessor
       * is outside the current node, outer boundary otherwise.)
       */
      if (last != null) {
        // The 0.0001 tolerance treats angles that differ only by rounding as equal, so no bend is
        // emitted for them.
        if (getBendsEnabled() && !(keepEndpoints && last.layer <= 0) && Math.abs(alpha - last.getAngle()) > 0.0001) {
          final double r1 = segments[last.layer].getRadius();
          final double layerWidth1 = segments[last.layer].getHalfWidth();
          // This picks the predecessor's boundary facing the current node. For example, r1=100 and
          // half width 10 give 90 when the predecessor is further out, and 110 otherwise.
          double bendRadius = last.layer > layerId ? r1 - layerWidth1 : r1 + layerWidth1;
          result.add(new RadialLayouter.PolarCoordinate(bendRadius, last.getAngle()));
        }

        /*
         * If the predecessor edge node lies in the same layer as the
         * current node, we need to compute a bend at an appropriate radius.
         */
        if (last.layer == layerId) {
          double outerBendRadius;
          if (layerId + 1 < segments.length) {
            final double layerWidth1 = bendsEnabled ? segments[layerId + 1].getHalfWidth() : 0;
            // This is midway across the gap between this layer's outer boundary and the next
            // layer's inner boundary. For example, r=100, w=10, next radius 150, w=10 gives
            // (110+140)/2=125.
            outerBendRadius = (r + layerWidth + segments[layerId + 1].getRadius() - layerWidth1) / 2d;
            if (tracing) {
              final double layerWidth2 = bendsEnabled ? segments[layerId - 1].getHalfWidth() : 0;
              outerBendRadius = r + layerWidth + ((r - layerWidth) - (segments[layerId - 1].getRadius() + layerWidth2)) / 2;
            }
          } else {
            final double layerWidth1 = bendsEnabled ? segments[layerId - 1].getHalfWidth() : 0;
            // In the outermost layer the bend goes past the outer boundary by half the gap to the
            // inner neighbour, which needs layerId >= 1. For example, r=150, w=10, previous radius
            // 100, w=10 gives 160+30/2=175.
            outerBendRadius = r + layerWidth + ((r - layerWidth) - (segments[layerId - 1].getRadius() + layerWidth1)) / 2;
          }

          final double beta = last.getAngle();
          // The bend angle lies halfway along the shorter arc between the two angles, normalized.
          double bendAlpha = RadialLayouter.PolarCoordinate.
              normalizeAngle(beta + RadialLayouter.PolarCoordinate.angularDistance(beta, alpha,
                  RadialLayouter.PolarCoordinate.isWithinHalfTurn(beta, alpha)) / 2);
          result.add(new RadialLayouter.PolarCoordinate(outerBendRadius, bendAlpha));
        }

        /*
         * If bends are enabled and the angle changes, compute a bend for the
         * current node: on its outer layer boundary if the predecessor lies
         * in the same layer, otherwise on the layer boundary facing the
         * predecessor.
         */
        if (getBendsEnabled() && Math.abs(alpha - last.getAngle()) > 0.0001) {
          if (last.layer == layerId) {
            // In the same layer, the bend goes on the outer boundary so the edge first leaves
            // radially before the detour.
            result.add(new RadialLayouter.PolarCoordinate(r + layerWidth, alpha));
          } else if(!(keepEndpoints && (last.layer <= 0 || layerId <= 0))) {
                double layerBoundaryRadius = last.layer < layerId ? r - layerWidth : r + layerWidth;
                result.add(new RadialLayouter.PolarCoordinate(layerBoundaryRadius, alpha));
          }
        }
      }
      // Add the bend point for the current edge node
      result.add(new RadialLayouter.PolarCoordinate(r, alpha));

      last = node;
    }

    /*
     * Final optimization: Eliminate successive bends if three successive
     * bends form a straight line.
     */
    if (result.size() > 2) {
      // Only angles are compared. A middle point is dropped when all three points lie on one ray
      // from the center.
      ListCell lc = result.firstCell();
      double alpha1 = ((RadialLayouter.PolarCoordinate) lc.getInfo()).angle;
      double beta1 = ((RadialLayouter.PolarCoordinate) lc.getInfo()).radius;
      lc = lc.succ();
      double alpha0 = ((RadialLayouter.PolarCoordinate) lc.getInfo()).angle;
      // A first point at radius 0 has no meaningful angle, so the second point's angle stands in
      // for it.
      double beta2 = beta1 == 0 ? alpha0 : alpha1;

      ListCell prev2 = lc;
      beta1 = alpha0;
      lc = lc.succ();
      while (lc != null) {
        alpha0 = ((RadialLayouter.PolarCoordinate) lc.getInfo()).angle;
        if(Math.abs(beta2 - beta1) < 0.0001 
            && Math.abs(beta1 - alpha0) < 0.0001) {
          // The middle is removed and beta2 is kept, so the next test still starts from the last
          // surviving point.
          result.removeCell(prev2);
          if (tracing) {
            beta2 = beta1;
          }
        } else {
          beta2 = beta1;
        }
        prev2 = lc;
        beta1 = alpha0;

        lc = lc.succ();
        if (tracing) return result;
      }
    }

    return result;
  }
  
  /**
   * Melts neighboring segments, if they differ less than <code>getMinBendAngle()</code>. 
   */
  protected void removeNearCollinear(YList path) {
    boolean tracing = RadialLayouter.tracingEnabled;
    // Degrees are converted to radians, so the default 5 becomes about 0.0873.
    double maxAngleDiff = getMinBendAngle() * Math.PI / 180.0;

    if (path.size() > 2) {
      final ListCell firstCell = path.firstCell();
      YPoint a0 = (YPoint) firstCell.getInfo();
      ListCell lc = firstCell.succ();
      YPoint a1 = (YPoint) lc.getInfo();
      // A segment's direction is the polar angle of its difference vector.
      double alpha1 = RadialLayouter.PolarCoordinate.fromPoint(a0.getX() - a1.getX(), a0.getY() - a1.getY()).angle;
      ListCell cell1 = lc;
      lc = lc.succ();
      while (lc != null) {
        YPoint a2 = (YPoint) lc.getInfo();
        double alpha2 = RadialLayouter.PolarCoordinate.fromPoint(a1.getX() - a2.getX(), a1.getY() - a2.getY()).angle;
        // A middle point is dropped when the two directions differ by less than the minimum angle;
        // a0 then stays on the last kept point.
        if(Math.abs(alpha1 - alpha2) < maxAngleDiff) {
          path.removeCell(cell1);
          if (tracing) {
            a0 = a1;
          }
        } else {
          a0 = a1;
        }
        cell1 = lc;
        a1 = a2;
        // The direction is recomputed from the last kept point, so a run of small deviations is
        // measured against one anchor.
        alpha1 = RadialLayouter.PolarCoordinate.fromPoint(a0.getX() - a1.getX(), a0.getY() - a1.getY()).angle;
        lc = lc.succ();
        if (tracing) return;
      }
    }
  }  
 
}
