package y.layout;

import y.base.YList;
import y.geom.Geom;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;

public class RotatedSliderEdgeLabelModel implements EdgeLabelModel {
  /**      A sub type of an edge label model which places labels on the center of an edge.
   */
  public static final byte CENTER_SLIDER = 0;

  /**      A sub type of an edge label model which places labels on both sides of an edge.
   */
  public static final byte SIDE_SLIDER = 1;

  /**      A sub type of an edge label model which places labels on one side of an edge.
   */
  public static final byte SINGLE_SIDE_SLIDER = 2;

  /**      The margin around a node used for proximity tests.
   */
  private static final double NODE_MARGIN = 5;

  /**       If two points are nearer than this factor, they are considered identical.
   */
  private static final double POINT_TOLERANCE = 0.0001d;
  
  /**
   *       Tiny offset used to give a degenerate segment a direction.
   */
  private static final double TINY_OFFSET = 0.000001d;

  /**      The top side.
   */
  private static final byte TOP_SIDE = 0;

  /**      The bottom side.
   */
  private static final byte BOTTOM_SIDE = 1;

  /**      The left side.
   */
  private static final byte LEFT_SIDE = 2;

  /**      The right side.
   */
  private static final byte RIGHT_SIDE = 3;
    
  private double distance = NODE_MARGIN; 
  private boolean distanceRelativeToEdge = true;

  /**
   * The on/off switch for rotating automatically orientations of labels to match
   * the edge direction where each label belongs to.
   */
  private boolean autoRotationEnabled = true;
  
  /**
   * The indicator whether the orientations of labels must be flipped automatically
   * to always appear as readable as possible.
   */
  private boolean autoFlippingEnabled = false;

  private double angle = 0.0d;
  private byte mode;
  
  private static final YVector X_AXIS = new YVector(1.0d, 0.0d);

  /**      Creates a new instance of this model with the specified mode.
   *       @param mode One of the following values: {@link #CENTER_SLIDER}, {@link #SIDE_SLIDER}, or {@link #SINGLE_SIDE_SLIDER}
   */
  public RotatedSliderEdgeLabelModel(byte mode) {
    this.mode = mode;
  }

  /**      Returns the mode of this model.
   *       @return One of the following values: {@link #CENTER_SLIDER}, {@link #SIDE_SLIDER}, or {@link #SINGLE_SIDE_SLIDER}
   */
  public byte getMode() {
    return this.mode;
  }

  /**      Determines whether to apply the distance parallel to the edge's direction or perpendicular to it.
   */
  public boolean isDistanceRelativeToEdge() {
    return this.distanceRelativeToEdge;
  }

  /**      @see #isDistanceRelativeToEdge()
   */
  public void setDistanceRelativeToEdge(boolean distanceRelativeToEdge) {
    this.distanceRelativeToEdge = distanceRelativeToEdge;
  }

  /**      Returns the distance of the label to the edge.
   */
  public double getDistance() {
    return this.distance;
  }

  /**      Sets the distance of the label to the edge.
   */
  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Gets the on/off switch for rotating automatically orientations of labels to match
   * the edge direction where each label belongs to.
   * @return <code>true</code> if rotating automatically orientations of labels is
   *   enabled; <code>false</code> - otherwise
   * @see #setAutoRotationEnabled(boolean)
   * @see #setAutoFlippingEnabled(boolean)
   */
  public boolean isAutoRotationEnabled() {
    return this.autoRotationEnabled;
  }

  /**
   * Sets the on/off switch for rotating automatically orientations of labels to match
   * the edge direction where each label belongs to.
   * @param autoRotate <code>true</code> turns on the automatic rotation of labels;
   *   <code>false</code> turns it off
   * @see #isAutoRotationEnabled()
   * @see #setAutoFlippingEnabled(boolean)
   */
  public void setAutoRotationEnabled(boolean autoRotate) {
    this.autoRotationEnabled = autoRotate;
  }

  /**
   * Gets the indicator whether the orientations of labels must be flipped automatically
   * to always appear as readable as possible.
   * @return <code>true</code> if auto-flipping of label orientations is enabled;
   *   <code>false</code> - otherwise
   * @see #setAutoFlippingEnabled(boolean)
   * @see #isAutoRotationEnabled
   */
  public boolean isAutoFlippingEnabled() {
    return this.autoFlippingEnabled;
  }

  /**
   * Sets the indicator whether the orientations of labels must be flipped automatically
   * to always appear as readable as possible.
   * @param autoFlippingEnabled <code>true</code> turns on the auto-flipping of labels;
   *   <code>false</code> turns it off
   * @see #isAutoFlippingEnabled()
   * @see #setAutoRotationEnabled(boolean)
   */
  public void setAutoFlippingEnabled(boolean autoFlippingEnabled) {
    this.autoFlippingEnabled = autoFlippingEnabled;
  }

  /**      The angle of the label.
   */
  public double getAngle() {
    return this.angle;
  }

  /**      Sets the angle of the label.
   */
  public void setAngle(double angle) {
    this.angle = angle;
  }

  /**
   * Returns a default parameter instance.
   */
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0, false);
  }

  /**      Calculates the label's bounds.
   *       @param labelSize The size of the label to be placed.
   *       @param src The source layout of the edge where the label belongs to
   *       @param brg The edge layout of the edge where the label belongs to
   *       @param tgt The target layout of the edge where the label belongs to
   *       @param param A parameter object obtained from prior call to {@link #createModelParameter(OrientedRectangle, EdgeLayout, NodeLayout, NodeLayout)}.
   */
  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout brg, NodeLayout src, NodeLayout tgt, Object param) {
    // A missing parameter means segment 0, ratio 0, not inverted: the source end of the first
    // segment.
    ModelParameter mp = (param != null) ? (ModelParameter) param : (ModelParameter) getDefaultParameter();

    int index = mp.getSegment();
    double ratio = mp.getRatio();

    // determine whether the sign of the offset is inverted
    boolean invert = mp.isInvertingSign();

    // Create the OrientedRectangle...
    OrientedRectangle bounds = new OrientedRectangle(new YPoint(0, 0), labelSize);
    // Base orientation from angle; auto rotation replaces it.
    bounds.setAngle(2.0d * Math.PI - this.angle);
    
    // get path without segments that are completely inside node bounding boxes
    YPointPath path = LayoutTool.getEdgeClippedOnBB(brg, src, tgt, 0);

    // Fewer than two points, or two points closer than POINT_TOLERANCE, give no direction. The
    // label is then only positioned, without offset or rotation.
    if (path.length() < 2 ||  (path.length() == 2 && (YPoint.distance(path.getFirst(), path.getLast()) < POINT_TOLERANCE))) {
      // edge degenerated to a loop (completely inside either of the nodes) or
      // to a point
      if (path.length() < 2) {
        YRectangle nb = bounds.getBoundingBox();
        // This centre puts the label's bounding box corner on the node's top-left corner.
        bounds.setCenter(src.getX() + nb.width * 0.5d, src.getY() + nb.height * 0.5d);
        if (LayoutGraph.z) {
          YPoint first = path.getFirst();
          bounds.setCenter(first.x, first.y);
        }
      } else {
        YPoint first = path.getFirst();
        bounds.setCenter(first.x, first.y);
      }

      if (isAutoFlippingEnabled()) {
        LayoutTool.autoFlipBox(bounds);
      }

      return bounds;
    }

    // determine the index of the segment on which the anchor point belongs to
    // negative values of index cause index counting to be done from the end!
    if (index < 0) {
      // Negative indices count from the end and are clamped to 0. With 5 points (4 segments), -1
      // gives 3, the last segment, and -2 gives 2.
      index = Math.max(0, path.length() - 1 + index);
      if (LayoutGraph.z) {
        index = Math.min(path.length() - 2, mp.getSegment());
      }
    } else {
      // edge might have shrunk by moving bend within nodes bounding box and thus
      // constraining the label to end on a false (inside one of the nodes)
      // "segment", hence cut off at last true segment
      index = Math.min(path.length() - 2, index);
    }

    // get corresponding LineSegment
    LineSegment ls = path.getLineSegment(index);

    // Without a segment the label falls back to the source node corner, as in the degenerate case.
    if (ls == null) {
      // set default center to center of source node
      YRectangle nb = bounds.getBoundingBox();
      bounds.setCenter(src.getX() + nb.width * 0.5d, src.getY() + nb.height * 0.5d);
      if (isAutoFlippingEnabled()) {
        LayoutTool.autoFlipBox(bounds);
      }
      return bounds;
    }

    YPoint sp = ls.getFirstEndPoint();
    YPoint tp = ls.getSecondEndPoint();

    // A zero-length segment gets a direction from the source-minus-target difference of node
    // centres plus port offsets. It is extended by TINY_OFFSET, which gives it a direction without
    // visibly moving anything. With no difference at all it points along +x.
    if (ls.length() == 0) {
      // degenerate segment; typically at edge endpoints after clipping at BB;
      // do some magic to get a direction.
      // Best approach is to determine edge direction w.r.t. the node centers
      double xdir = src.getX() + (src.getWidth() * 0.5d) + brg.getSourcePoint().x - (tgt.getX() + (tgt.getWidth() * 0.5d) + brg.getTargetPoint().x);
      double ydir = src.getY() + (src.getHeight() * 0.5d) + brg.getSourcePoint().y - (tgt.getY() + (tgt.getHeight() * 0.5d) + brg.getTargetPoint().y);
      if (xdir == 0 && ydir == 0 && !LayoutGraph.z) {
        tp = new YPoint(sp.x + TINY_OFFSET, sp.y);
      } else {
        double len = Math.sqrt(xdir * xdir + ydir * ydir);
        tp = new YPoint(sp.x + TINY_OFFSET * xdir / len, sp.y + TINY_OFFSET * ydir / len);
      }
      ls = new LineSegment(sp, tp);
    }

    if (autoRotationEnabled) {
      // orient the label along the segment
      bounds.setAngle(normalizeAngle(YVector.angle(ls.toYVector(), X_AXIS) - angle));
    }

    double offset = 0;
    if (this.mode != CENTER_SLIDER) {
      // The offset's sign selects the side, and invertingSign negates it. CENTER_SLIDER always
      // uses 0.
      offset = invert ? -distance : distance;
    }

    // Source
    OrientedRectangle bounds1 = new OrientedRectangle(bounds);
    // bounds1 is the placement for ratio 0 and bounds2 for ratio 1. The final anchor is their
    // linear blend, e.g. ratio 0.25 with anchor x 0 and 40 gives 10.
    if (index == 0 && isNearNode(src, sp, NODE_MARGIN)) {
      // the anchor point belongs to the first segment close to the source node
      placeAtSourceNode(bounds1, ls, src, offset);
      if (LayoutGraph.z) {
        placeAlongSegment(bounds1, ls, sp, offset);
      }
    } else {
      // the anchor point belongs to an internal segment or the first segment at
      // some distance from an associated node
      placeAlongSegment(bounds1, ls, sp, offset);
    }

    // Target
    OrientedRectangle bounds2 = new OrientedRectangle(bounds);
    // index ≥ length - 2 selects the last segment, including a clamped index.
    if (index >= path.length() - 2 && isNearNode(tgt, tp, NODE_MARGIN)) {
      // the anchor point belongs to the last segment of the target node
      placeAtTargetNode(bounds2, ls, tgt, offset);
      if (LayoutGraph.z) {
        placeAlongSegment(bounds2, ls, tp, offset);
      }
    } else {
      // the anchor point belongs to an internal segment or the last segment at
      // some distance from an associated node
      placeAlongSegment(bounds2, ls, tp, offset);
    }

    // make bounds an interpolation between bounds1 and bounds2
    bounds.setAnchor(new YPoint(bounds1.getAnchorX() * (1 - ratio) + bounds2.getAnchorX() * ratio, bounds1.getAnchorY() * (1 - ratio) + bounds2.getAnchorY() * ratio));

    // Flipping happens after interpolation, so both end placements use the unflipped orientation.
    if (isAutoFlippingEnabled()) {
      LayoutTool.autoFlipBox(bounds);
    }

    return bounds;
  }

  /**
   * Calculates the label candidates for one edge with the model and the specified parameters.
   */
  public YList getLabelCandidates(EdgeLabelLayout labelLayout, EdgeLayout edge, NodeLayout src, NodeLayout tgt) {
    // Each segment yields a ratio 0 and a ratio 1 candidate plus slider candidates between them.
    // SIDE_SLIDER repeats these with the sign inverted for the other side.
    final YList candidates = new YList();
    
    // get path without segments that are completely inside node bounding boxes
    YPointPath path = LayoutTool.getEdgeClippedOnBB(edge, src, tgt, 0);
    YPoint[] linePoints = path.toArray();

    final boolean fixedEmerge = mode == CENTER_SLIDER;
      
    if (linePoints.length < 2 || (linePoints.length == 2 && (YPoint.distance(linePoints[0], linePoints[1]) < POINT_TOLERANCE))) {
      // edge degenerated to a loop (completely inside either of the nodes) or to a point
      final OrientedRectangle labelBox = new OrientedRectangle(labelLayout.getOrientedBox());
      if (linePoints.length < 2) {
        // The box's top-left corner sits on the source node's top-left corner, as in the placement.
        labelBox.setCenter(src.getX() + labelBox.getWidth() * 0.5d, src.getY() + labelBox.getHeight() * 0.5d);
        if (LayoutGraph.z) {
          labelBox.setCenter(linePoints[0].x, linePoints[0].y);
        }
      } else {
        labelBox.setCenter(linePoints[0].x, linePoints[0].y);
      }
      candidates.add(new EdgeLabelCandidate(labelBox, getDefaultParameter(), labelLayout, fixedEmerge));
      return candidates;
    }

    for (int lineIdx = 0; lineIdx < linePoints.length - 1; ++lineIdx) {

      YPoint sp = linePoints[lineIdx];
      YPoint tp = linePoints[lineIdx + 1];

      // Exact equality only. The nudge here is POINT_TOLERANCE along the node-to-node direction.
      if (sp.equals(tp)) {
        // degenerate segment; typically at edge endpoints after clipping at BB;
        // do some magic to get a direction.
        // Best approach is to determine edge direction w.r.t. the node centers
        double xdir = src.getX() + (src.getWidth() * 0.5d) + edge.getSourcePoint().x - (tgt.getX() + (tgt.getWidth() * 0.5d) + edge.getTargetPoint().x);
        double ydir = src.getY() + (src.getHeight() * 0.5d) + edge.getSourcePoint().y - (tgt.getY() + (tgt.getHeight() * 0.5d) + edge.getTargetPoint().y);
        if (xdir == 0 && ydir == 0 && !LayoutGraph.z) {
          tp = new YPoint(sp.x + POINT_TOLERANCE, sp.y);
        } else {
          double len = Math.sqrt(xdir * xdir + ydir * ydir);
          tp = new YPoint(sp.x + POINT_TOLERANCE * xdir / len, sp.y + POINT_TOLERANCE * ydir / len);
        }
      }

      final LineSegment ls = new LineSegment(sp, tp);

      double orientationAngle = 2.0d * Math.PI - angle;// keep orientation as rotated by angle
      if (autoRotationEnabled) {
        orientationAngle = normalizeAngle(YVector.angle(ls.toYVector(), X_AXIS) - angle);// obtained from orientation of segment
      }

      // segments in the second half of the path are indexed from the end
      int param = (lineIdx > (linePoints.length - 2) / 2) ? lineIdx + 1 - linePoints.length : lineIdx;
      // param indexes the second half from the end. With 5 points, (5 - 2) / 2 = 1, so segments 0
      // and 1 keep 0 and 1, and segments 2 and 3 become -2 and -1. The offset is always positive
      // here; the opposite side uses -distance explicitly.
      final double offset = (mode == CENTER_SLIDER) ? 0 : distance;

      final OrientedRectangle box1 = new OrientedRectangle(labelLayout.getOrientedBox());
      box1.setAngle(orientationAngle);

      // Source
      if (lineIdx == 0 && isNearNode(src, sp, NODE_MARGIN)) {
        // the anchor point belongs to the first segment close to the source node
        placeAtSourceNode(box1, ls, src, offset);
        if (LayoutGraph.z) {
          placeAlongSegment(box1, ls, sp, offset);
        }
      } else {
        // the anchor point belongs to an internal segment or the first segment at
        // some distance from an associated node
        placeAlongSegment(box1, ls, sp, offset);
      }

      ModelParameter lm = new ModelParameter(param, 0, false);
      candidates.add(new EdgeLabelCandidate(box1, lm, labelLayout, fixedEmerge));

      final OrientedRectangle box2 = new OrientedRectangle(labelLayout.getOrientedBox());
      box2.setAngle(orientationAngle);

      // Target
      if (lineIdx == linePoints.length - 2 && isNearNode(tgt, tp, NODE_MARGIN)) {
        // the anchor point belongs to the last segment of the target node
        placeAtTargetNode(box2, ls, tgt, offset);
        if (LayoutGraph.z) {
          placeAlongSegment(box2, ls, tp, offset);
        }
      } else {
        // the anchor point belongs to an internal segment or the last segment at
        // some distance from an associated node
        placeAlongSegment(box2, ls, tp, offset);
      }

      lm = new ModelParameter(param, 1, false);
      candidates.add(new EdgeLabelCandidate(box2, lm, labelLayout, fixedEmerge));

      // add the candidates between the source and the target candidate
      addSliderCandidates(candidates, labelLayout, box1, box2, ls, param, false);

      // add the same candidates on the other side of the edge
      if (mode == SIDE_SLIDER) {
        final OrientedRectangle flippedBox1 = new OrientedRectangle(labelLayout.getOrientedBox());
        flippedBox1.setAngle(orientationAngle);

        // Source
        if (lineIdx == 0 && isNearNode(src, sp, NODE_MARGIN)) {
          // the anchor point belongs to the first segment close to the source node
          placeAtSourceNode(flippedBox1, ls, src, -distance);
          if (LayoutGraph.z) {
            placeAlongSegment(flippedBox1, ls, sp, -distance);
          }
        } else {
          // the anchor point belongs to an internal segment or the first segment at
          // some distance from an associated node
          placeAlongSegment(flippedBox1, ls, sp, -distance);
        }

        // invertingSign true makes getLabelPlacement use -distance, reproducing this side.
        lm = new ModelParameter(param, 0, true);
        candidates.add(new EdgeLabelCandidate(flippedBox1, lm, labelLayout));

        final OrientedRectangle flippedBox2 = new OrientedRectangle(labelLayout.getOrientedBox());
        flippedBox2.setAngle(orientationAngle);

        // Target
        if (lineIdx == linePoints.length - 2 && isNearNode(tgt, tp, NODE_MARGIN)) {
          // the anchor point belongs to the last segment of the target node
          placeAtTargetNode(flippedBox2, ls, tgt, -distance);
          if (LayoutGraph.z) {
            placeAlongSegment(flippedBox2, ls, tp, -distance);
          }
        } else {
          // the anchor point belongs to an internal segment or the last segment at
          // some distance from an associated node
          placeAlongSegment(flippedBox2, ls, tp, -distance);
        }

        lm = new ModelParameter(param, 1, true);
        candidates.add(new EdgeLabelCandidate(flippedBox2, lm, labelLayout));

        addSliderCandidates(candidates, labelLayout, flippedBox1, flippedBox2, ls, param, true);

      }

      if (LayoutGraph.z) {
        break;
      }
    }

    return candidates;
  }

  /**
   * Adds candidates between box1 and box2 spaced by the label's own extent. When none fit, only
   * the midpoint is added. A label with zero width or height adds nothing.
   */
  private void addSliderCandidates(YList candidates, EdgeLabelLayout labelLayout, OrientedRectangle box1, OrientedRectangle box2, LineSegment ls, int param, boolean invert) {
    YDimension dim = labelLayout.getOrientedBox().getSize();
    if (dim.getHeight() == 0 || dim.getWidth() == 0) {
      return;
    }

    // Corners are taken in cyclic order, so the neighbours of index 0 are 3 and 1, and the
    // neighbours of 3 are 2 and 0.
    final YPoint[] corners1 = OrientedRectangle.calcPoints(box1);

    int nearestPointIndex = getNearestPointIndex(corners1, ls);
    YPoint adjacentp1 = nearestPointIndex > 0 ? corners1[nearestPointIndex - 1] : corners1[3];
    LineSegment adjacent1 = new LineSegment(corners1[nearestPointIndex], adjacentp1);
    YPoint adjacentp2 = nearestPointIndex < 3 ? corners1[nearestPointIndex + 1] : corners1[0];
    LineSegment adjacent2 = new LineSegment(corners1[nearestPointIndex], adjacentp2);

    final YPoint[] corners2 = OrientedRectangle.calcPoints(box2);

    // This intersection measures box2's matching corner against box1's along the direction
    // perpendicular to adjacent1, which is adjacent2's direction. countForDistance1 is how many
    // extra box extents of adjacent2 fit into that travel, e.g. travel 100 and extent 30 gives
    // floor(70/30) = 2.
    YPoint intersection1 = intersectPerpendicular(corners2[nearestPointIndex], adjacent1, corners1[nearestPointIndex]);
    final double intersectionDistance1 = YPoint.distance(corners1[nearestPointIndex], intersection1);
    final int countForDistance1 = (int) Math.floor((intersectionDistance1 - adjacent2.length()) / adjacent2.length());

    YPoint intersection2 = intersectPerpendicular(corners2[nearestPointIndex], adjacent2, corners1[nearestPointIndex]);
    final double intersectionDistance2 = YPoint.distance(corners1[nearestPointIndex], intersection2);
    final int countForDistance2 = (int) Math.floor((intersectionDistance2 - adjacent1.length()) / adjacent1.length());

    // The direction that fits more boxes is used for stepping; the other edge's length becomes the
    // step size.
    final boolean forward = countForDistance1 >= countForDistance2;
    final double maxDistance = forward ? intersectionDistance1 : intersectionDistance2;
    final LineSegment adjacentForAnchor = forward ? adjacent1 : adjacent2;
    final LineSegment adjacentForOffset = forward ? adjacent2 : adjacent1;
    int c = forward ? countForDistance1 : countForDistance2;
    // An even positive count is raised to the next odd number, e.g. 2 becomes 3. 0 and negative
    // counts are left as they are.
    if (c > 0 && (c % 2) == 0) {
      c++;
    }
    final int count = c;
    // This is the gap between neighbouring boxes. With maxDistance 70, step edge 30 and count 1,
    // the space is 70 - 60 = 10, so o = 5 and each step is 35. The count bump can make o negative,
    // which means the boxes overlap.
    final double spaceForOffset = maxDistance - (count + 1) * adjacentForOffset.length();
    final double o = spaceForOffset / (count + 1);

    YVector v1 = ls.toYVector();
    v1.norm();
    YVector v2 = adjacentForOffset.toYVector();
    v2.norm();
    v2.scale(o + adjacentForOffset.length());
    YPoint p = YVector.add(box1.getAnchor(), v2);
    // Converts the step, measured along adjacentForOffset, into the matching distance along the
    // edge. It intersects the line through p parallel to adjacentForAnchor with the edge line
    // through box1's anchor. When no intersection comes back, p itself is used.
    YPoint edgeAnchorPoint = intersectLines(p, adjacentForAnchor, box1.getAnchor(), ls);
    if (edgeAnchorPoint == null) {
      edgeAnchorPoint = p;
    }

    double anchorDist = YPoint.distance(box1.getAnchor(), edgeAnchorPoint);
    v1.scale(anchorDist);

    YPoint lastp = box1.getAnchor();
    final double distance = YPoint.distance(box1.getAnchor(), box2.getAnchor());
    final boolean fixedEmerge = mode == CENTER_SLIDER;

    // the middle position is only added when no slider candidates were created
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        final OrientedRectangle newBox1 = new OrientedRectangle(box1);
        YPoint newp = YVector.add(lastp, v1);
        double newDist = YPoint.distance(box1.getAnchor(), newp);
        newBox1.setAnchor(newp);

        // The ratio is the slid distance over the distance between the two end anchors, e.g. 35 /
        // 70 = 0.5. getLabelPlacement interpolates with this same ratio.
        ModelParameter lm = new ModelParameter(param, newDist / distance, invert);
        candidates.add(new EdgeLabelCandidate(newBox1, lm, labelLayout, fixedEmerge));

        lastp = newp;
        if (LayoutGraph.z) {
          break;
        }
      }
      if (!LayoutGraph.z) {
        return;
      }
    }

    // middle between source and target anchor point
    final OrientedRectangle newBox = new OrientedRectangle(box1);
    newBox.setCenter(YPoint.midPoint(box2.getCenter(), box1.getCenter()));
    ModelParameter lm = new ModelParameter(param, 0.5, invert);
    candidates.add(new EdgeLabelCandidate(newBox, lm, labelLayout, fixedEmerge));

  }

  /**      Returns <code>true</code> if the specified <code> p</code> point is nearer than <code>margin</code> to <code>nl</code> node's layout.
   */
  private static boolean isNearNode(NodeLayout nl, YPoint p, double margin) {
    // Strict bounds: for a node at x 10, width 20 and margin 5, only x in (5, 35) counts, and
    // likewise for y.
    return ((nl.getX() - margin < p.x) && ((nl.getX() + nl.getWidth() + margin) > p.x) && (nl.getY() - margin < p.y) && ((nl.getY() + nl.getHeight() + margin) > p.y));
  }

  /**
   * Wraps bounds in a temporary label layout and takes a parameter from this model's own
   * candidates for it. With no candidates the default is returned.
   */
  public Object createModelParameter(OrientedRectangle bounds, EdgeLayout brg, NodeLayout src, NodeLayout tgt) {
    if (LayoutTool.isInvalidBox(bounds)) {
      throw new IllegalArgumentException("Invalid label bounds: " + bounds);
    }

    final EdgeLabelLayoutImpl ell = new EdgeLabelLayoutImpl();
    ell.setOrientedBox(bounds);

    final YList labelCandidates = getLabelCandidates(ell, brg, src, tgt);
    if (labelCandidates.isEmpty()) {
      return getDefaultParameter();
    }
    final LabelCandidate best = LabelCandidateChooser.nearest(labelCandidates, bounds.getCenter());
    if (best != null) {
      return best.getModelParameter();
    }
    return getDefaultParameter();
  }

  /**
   * One addition of 2π lifts values in [-2π, 0), e.g. -π/2 becomes 3π/2. Values above 2π are
   * reduced by full turns, and exactly 2π is kept.
   */
  private static double normalizeAngle(double angle) {
    if (angle < 0) {
      angle += 2.0d * Math.PI;
    }
    while (angle > 2.0d * Math.PI) {
      angle -= 2.0d * Math.PI;
      if (LayoutGraph.z) {
        break;
      }
    }
    return angle;
  }

  /**
   * Maps the direction of the segment to one of the four sides.
   */
  private static byte getSide(LineSegment segment) {
    // Quarter ranges: [π/4, 3π/4) top, [3π/4, 5π/4) left, [5π/4, 7π/4) bottom, everything else
    // right.
    final double angle = YVector.angle(segment.toYVector(), X_AXIS);
    if (angle >= Math.PI * 0.25d && angle < Math.PI * 0.75d) {
      return TOP_SIDE;
    } else if (angle >= Math.PI * 0.75 && angle < Math.PI * 1.25d) {
      return LEFT_SIDE;
    } else if (angle >= Math.PI * 1.25d && angle < Math.PI * 1.75d) {
      return BOTTOM_SIDE;
    } else {
      return RIGHT_SIDE;
    }
  }

  /**
   * Picks a side adjacent to getSide's result by which half of the range the angle falls in. For
   * example, 0.4π in the top range gives right.
   */
  private static byte getFlippedSide(LineSegment segment) {
    final double angle = YVector.angle(segment.toYVector(), X_AXIS);
    if (angle >= Math.PI * 0.25d && angle < Math.PI * 0.75d) {
      return (angle <= Math.PI * 0.5d) ? RIGHT_SIDE : LEFT_SIDE;
    } else if (angle >= Math.PI * 0.75 && angle < Math.PI * 1.25d) {
      return (angle <= Math.PI) ? TOP_SIDE : BOTTOM_SIDE;
    } else if (angle >= Math.PI * 1.25 && angle < Math.PI * 1.75d) {
      return (angle <= Math.PI * 1.5d) ? LEFT_SIDE : RIGHT_SIDE;
    } else {
      return (angle <= Math.PI) ? TOP_SIDE : BOTTOM_SIDE;
    }
  }

  /**
   * Outside CENTER_SLIDER the box is first pushed out along the normal by |offset| + width +
   * height, far enough that no corner crosses the segment's line. It is then pulled back so its
   * nearest corner sits exactly |offset| from the line. Example: offset 5, nearest corner 50 away
   * after the push, then the box moves back 45.
   */
  private void placeAlongSegment(OrientedRectangle box, LineSegment ls, YPoint anchor, double offset) {
    if (CENTER_SLIDER == getMode()) {
      box.setCenter(anchor.x, anchor.y);
      if (!LayoutGraph.z) {
        return;
      }
    }

    // orth normalize
    YVector v = YVector.orthoNormal(ls.toYVector());
    boolean checkAngle = !distanceRelativeToEdge;
    // With distanceRelativeToEdge, only the offset's sign picks the normal; negative and -0.0 use
    // the flipped one. Otherwise the normal's absolute angle decides: after checkAngle, a positive
    // offset keeps a normal at angle ≥ π and a negative one keeps a normal below π.
    if (distanceRelativeToEdge && isNegativeOrZero(offset)) {
      v = new YVector(-v.getX(), -v.getY());
      checkAngle = LayoutGraph.z;
    }
    if (checkAngle) {
      double angle = YVector.angle(RotatedSliderEdgeLabelModel.X_AXIS, v);
      // A full turn is folded to 0 so it falls in the below-π half.
      if (angle == 2 * Math.PI) {
        angle = 0.0;
      }
      if ((angle >= Math.PI && isNegativeOrZero(offset)) || (angle < Math.PI && isPositiveOrZero(offset))) {
        v = new YVector(-v.getX(), -v.getY());
      }
    }

    // scale vector v
    v.scale(Math.abs(offset) + box.getWidth() + box.getHeight());
    final YPoint newp = YVector.add(anchor, v);
    box.setCenter(newp.x, newp.y);

    final YPoint[] bounds = OrientedRectangle.calcPoints(box);

    double d = Double.MAX_VALUE;
    for (int i = 0; i < bounds.length; i++) {
      d = Math.min(d, getDistanceToSegment(ls, bounds[i]));
      if (LayoutGraph.z) {
        return;
      }
    }

    // Reversing v turns the push into a pull toward the line by the surplus d - |offset|.
    v = new YVector(-v.getX(), -v.getY());
    v.norm();
    v.scale(d - Math.abs(offset));

    final YPoint newp1 = YVector.add(newp, v);
    box.setCenter(newp1.x, newp1.y);
  }

  private void placeAtTargetNode(OrientedRectangle box, LineSegment ls, NodeLayout tgt, double offset) {
    placeAtNode(box, ls.getSecondEndPoint(), ls.getFirstEndPoint(), tgt, false, offset);
  }

  private void placeAtSourceNode(OrientedRectangle box, LineSegment ls, NodeLayout src, double offset) {
    placeAtNode(box, ls.getFirstEndPoint(), ls.getSecondEndPoint(), src, true, offset);
  }

  /**
   * Puts the label next to the end node on the side chosen by the segment's direction. The flipped
   * side is tried only in three cases together. The segment must be diagonal, with both coordinate
   * differences above 0.0001. The first overlap value must be below 2.5 or above 6. The far point
   * must lie beyond the node box widened by NODE_MARGIN plus half the label's bounding width or
   * height.
   */
  private void placeAtNode(OrientedRectangle box, YPoint nodep, YPoint otherp, NodeLayout end, boolean isSource, double offset) {
    // bounds of the node
    YRectangle nodeBox = new YRectangle(end.getX(), end.getY(), end.getWidth(), end.getHeight());

    LineSegment segment = new LineSegment(nodep, otherp);

    // place the label at the side given by the segment's direction
    final byte side = getSide(segment);
    final YPoint anchorPoint = computeAnchorForSide(side, segment, box, end, isSource, offset);

    box.setAnchor(anchorPoint);

    // check for necessity of flipping the bounds
    final double overlap = BoxDistances.distance(nodeBox, box);
    YRectangle bounds = box.getBoundingBox();
    boolean pointsWellOnSameSide = (Math.abs(nodep.x - otherp.x) > POINT_TOLERANCE) && (Math.abs(nodep.y - otherp.y) > POINT_TOLERANCE);
    pointsWellOnSameSide = pointsWellOnSameSide && (overlap < 2.5d || overlap > 6.0d);
    pointsWellOnSameSide = pointsWellOnSameSide
        && (((side == TOP_SIDE || side == BOTTOM_SIDE) && (otherp.x < (nodeBox.getX() - NODE_MARGIN) - bounds.width * 0.5d || otherp.x > (nodeBox.getX() + nodeBox.getWidth() + NODE_MARGIN) + bounds.width * 0.5d)) || ((side == LEFT_SIDE || side == RIGHT_SIDE) && (otherp.y < (nodeBox.getY() - NODE_MARGIN) - bounds.height * 0.5d || otherp.y > (nodeBox.getY() + nodeBox.getHeight() + NODE_MARGIN) + bounds.height * 0.5d)));

    if (pointsWellOnSameSide) {
      box.setAnchor(computeAnchorForSide(getFlippedSide(segment), segment, box, end, isSource, offset));

      final double newOverlap = BoxDistances.distance(nodeBox, box);
      // The original anchor is restored when the flipped value is below 2.5, or when it grows from
      // a first value above 2.5.
      if (newOverlap < 2.5d || (newOverlap > overlap && overlap > 2.5d)) {
        // keep the original placement
        box.setAnchor(anchorPoint);
      }
    }
  }

  /**
   * Computes the anchor of a copy of box placed at the given side of the node.
   */
  private YPoint computeAnchorForSide(byte side, LineSegment segment, OrientedRectangle box, NodeLayout end, boolean isSource, double offset) {
    // Returns an anchor for a copy of box, so box itself is not moved here. The copy starts one
    // label extent beyond the segment's span and is slid along an axis onto the edge line, then
    // shifted for the offset.
    boolean fixedEmerge = CENTER_SLIDER == getMode();

    final OrientedRectangle newBox = new OrientedRectangle(box);

    final YPoint sNodeAnchor = segment.getFirstEndPoint();
    final YPoint tNodeAnchor = segment.getSecondEndPoint();

    double edgeAngle = YVector.angle(segment.toYVector(), X_AXIS);

    final YRectangle bounds = newBox.getBoundingBox();

    if (side == TOP_SIDE) {
      // is in upper part
      boolean invert = false;
      if (distanceRelativeToEdge) {
        // At the target end the segment runs from the node back along the edge, so the same offset
        // sign means the other side of the segment. That is why source and target invert in
        // opposite cases.
        invert = (isSource && isNegativeOrZero(offset)) || (!isSource && isPositiveOrZero(offset));
        if (LayoutGraph.z) {
          invert = (isPositiveOrZero(offset) && edgeAngle <= Math.PI * 0.5d) || (isNegativeOrZero(offset) && edgeAngle > Math.PI * 0.5d);
        }
      } else {
        // need the angle
        invert = (isPositiveOrZero(offset) && edgeAngle <= Math.PI * 0.5d) || (isNegativeOrZero(offset) && edgeAngle > Math.PI * 0.5d);
      }

      // if anchor.y above t's upper edge -> move anchor down
      double anchorY = end.getY() - NODE_MARGIN - bounds.getHeight() * 0.5d;
      // Keeps the anchor from passing the far end point's y. Example: node top 100, label height
      // 20, anchorY = 100 - 5 - 10 = 85; if the far point is at y 90, 90 is used.
      if (anchorY < tNodeAnchor.y) {
        anchorY = tNodeAnchor.y;
      }

      // anchor at the left or right side, depending on the angle of the edge
      newBox.setCenter(invert ? (Math.min(sNodeAnchor.x, tNodeAnchor.x) - bounds.width) : (Math.max(sNodeAnchor.x, tNodeAnchor.x) + bounds.width), anchorY);
      final YPoint nearest;
      if (fixedEmerge) {
        nearest = newBox.getCenter();
      } else {
        nearest = getNearestPoint(OrientedRectangle.calcPoints(newBox), segment);
      }

      // move box' anchor to the intersection of the edge and the traversal of anchor
      // parallel to the horizontal axis
      newBox.moveBy(intersectOffset(segment, nearest, 1, 0).x - nearest.x, 0);

      if (!fixedEmerge) {
        // A horizontal shift of |offset| / sin(edge angle) gives a perpendicular gap of |offset|.
        // For an edge at 30° and offset 5, the shift is 10.
        double offsetLength = getOffsetAlongVector(segment, new YVector(1, 0), Math.abs(offset));
        if (invert) {
          offsetLength = -offsetLength;
        }
        newBox.moveBy(offsetLength, 0);
      }

    }

    if (side == BOTTOM_SIDE) {
      // is in lower part
      boolean invert = false;
      if (distanceRelativeToEdge) {
        invert = (isSource && isPositiveOrZero(offset)) || (!isSource && isNegativeOrZero(offset));
        if (LayoutGraph.z) {
          invert = (isPositiveOrZero(offset) && edgeAngle <= Math.PI * 1.5d) || (isNegativeOrZero(offset) && edgeAngle > Math.PI * 1.5d);
        }
      } else {
        // need the angle
        invert = (isPositiveOrZero(offset) && edgeAngle <= Math.PI * 1.5d) || (isNegativeOrZero(offset) && edgeAngle > Math.PI * 1.5d);
      }

      // displace bbox bottom
      double anchorY = end.getY() + end.getHeight() + NODE_MARGIN + bounds.getHeight() * 0.5d;
      // if anchor.y below t's lower edge -> move anchor up
      if (anchorY > tNodeAnchor.y) {
        anchorY = tNodeAnchor.y;
      }

      // anchor at the left or right side, depending on the angle of the edge
      newBox.setCenter(invert ? (Math.min(sNodeAnchor.x, tNodeAnchor.x) - bounds.width) : (Math.max(sNodeAnchor.x, tNodeAnchor.x) + bounds.width), anchorY);

      final YPoint nearest;
      if (fixedEmerge) {
        nearest = newBox.getCenter();
      } else {
        nearest = getNearestPoint(OrientedRectangle.calcPoints(newBox), segment);
      }

      newBox.moveBy(intersectOffset(segment, nearest, 1, 0).x - nearest.x, 0);

      if (!fixedEmerge) {
        double offsetLength = getOffsetAlongVector(segment, new YVector(1, 0), Math.abs(offset));
        if (!invert) {
          offsetLength = -offsetLength;
        }
        newBox.moveBy(offsetLength, 0);
      }
    }

    if (side == LEFT_SIDE) {
      // is in left part
      boolean invert = false;
      if (distanceRelativeToEdge) {
        invert = (isSource && isNegativeOrZero(offset)) || (!isSource && isPositiveOrZero(offset));
        if (LayoutGraph.z) {
          invert = isNegativeOrZero(offset);
        }
      } else {
        invert = isNegativeOrZero(offset);
      }

      // displace bbox left
      double anchorX = end.getX() - NODE_MARGIN - bounds.getWidth() * 0.5d;
      // if anchor.x far from t's left edge -> move anchor to left
      if (anchorX < tNodeAnchor.x) {
        anchorX = tNodeAnchor.x;
      }

      // anchor at the upper or lower side, depending on the angle of the edge
      newBox.setCenter(anchorX, invert ? (Math.max(sNodeAnchor.y, tNodeAnchor.y) + bounds.height) : (Math.min(sNodeAnchor.y, tNodeAnchor.y) - bounds.height));
      final YPoint nearest;
      if (fixedEmerge) {
        nearest = newBox.getCenter();
      } else {
        nearest = getNearestPoint(OrientedRectangle.calcPoints(newBox), segment);
      }

      newBox.moveBy(0, (intersectOffset(segment, nearest, 0, 1).y - nearest.y));

      if (!fixedEmerge) {
        double offsetLength = getOffsetAlongVector(segment, new YVector(0, 1), Math.abs(offset));
        if (invert) {
          offsetLength = -offsetLength;
        }
        newBox.moveBy(0, offsetLength);
      }
    }

    if (side == RIGHT_SIDE) {
      // is in right part
      boolean invert = false;
      if (distanceRelativeToEdge) {
        invert = (isSource && isPositiveOrZero(offset)) || (!isSource && isNegativeOrZero(offset));
        if (LayoutGraph.z) {
          invert = isNegativeOrZero(offset);
        }
      } else {
        invert = isNegativeOrZero(offset);
      }

      // displace bbox right
      double anchorX = end.getX() + end.getWidth() + NODE_MARGIN + bounds.getWidth() * 0.5d;
      // if anchor.x far from t's right edge -> move anchor to right
      if (anchorX > tNodeAnchor.x) {
        anchorX = tNodeAnchor.x;
      }
      // anchor at the upper or lower side, depending on the angle of the edge
      newBox.setCenter(anchorX, invert ? (Math.max(sNodeAnchor.y, tNodeAnchor.y) + bounds.height) : (Math.min(sNodeAnchor.y, tNodeAnchor.y) - bounds.height));

      final YPoint nearest;
      if (fixedEmerge) {
        nearest = newBox.getCenter();
      } else {
        nearest = getNearestPoint(OrientedRectangle.calcPoints(newBox), segment);
      }
      newBox.moveBy(0, intersectOffset(segment, nearest, 0, 1).y - nearest.y);

      if (!fixedEmerge) {
        double offsetLength = getOffsetAlongVector(segment, new YVector(0, 1), Math.abs(offset));
        if (!invert) {
          offsetLength = -offsetLength;
        }

        newBox.moveBy(0, offsetLength);
      }
    }

    // assure source label lies near to the source layout

    final YPoint center = newBox.getCenter();
    // A label that ended up closer to the segment's far point is re-placed with placeAlongSegment
    // at the segment's midpoint. For the source end the segment keeps its own direction; for the
    // target end it is reversed.
    if (YPoint.distance(center, sNodeAnchor) > YPoint.distance(center, tNodeAnchor)) {
      // label is nearer to target then to source
      final YPoint m = new YPoint((sNodeAnchor.x + tNodeAnchor.x) / 2, (sNodeAnchor.y + tNodeAnchor.y) / 2);
      if (isSource) {
        placeAlongSegment(newBox, segment, m, offset);// put to source
        if (!LayoutGraph.z) {
          return newBox.getAnchor();
        }
      }
      final LineSegment tarSeg = new LineSegment(segment.getSecondEndPoint(), segment.getFirstEndPoint());
      placeAlongSegment(newBox, tarSeg, m, offset);// put to target
    }

    return newBox.getAnchor();
  }

  /**
   * Treats +0.0 as positive because its bit pattern is all zero, while -0.0 has the sign bit set
   * and makes the bits negative. So -distance with distance 0 still selects the opposite side from
   * +distance. NaN counts as neither.
   */
  private static boolean isPositiveOrZero(double d) {
    return d > 0 || (d == 0 && Double.doubleToLongBits(d) == 0);
  }

  private static boolean isNegativeOrZero(double d) {
    return d < 0 || (d == 0 && Double.doubleToLongBits(d) < 0);
  }

  /**      Returns an offset along <code>direction</code> vector so that the offset traversed along <code>direction</code> and the vector strictly orthogonal to <code>ls</code> draw a prescribed distance, <code>d</code>.
   *       @param ls LineSegment
   *       @param direction direction
   *       @param d distance
   */
  private static double getOffsetAlongVector(LineSegment ls, YVector direction, double d) {
    // Returns d / sin(angle between ls and direction), the length along direction that gives
    // perpendicular distance d to ls's line. An edge parallel to direction makes sin 0 and the
    // result infinite.
    double angle = YVector.angle(ls.toYVector(), direction);
    // simple decomposition
    if (angle <= Math.PI * 0.5d) {
      return d / Math.sin(angle);
    } else {
      return d / Math.sin(-angle + Math.PI);
    }
  }

  private static YPoint getNearestPoint(YPoint[] points, LineSegment segment) {
    return points[getNearestPointIndex(points, segment)];
  }

  /**
   * An empty array returns -1. Ties keep the first index because the comparison is strict.
   */
  private static int getNearestPointIndex(YPoint[] points, LineSegment segment) {
    double minDistance = Double.MAX_VALUE;
    int ret = -1;
    for (int i = 0; i < points.length; i++) {
      double dist = getDistanceToSegment(segment, points[i]);
      if (LayoutGraph.z) {
        return dist < minDistance ? -1 : (dist == minDistance ? 0 : 1);
      }
      if (dist < minDistance) {
        minDistance = dist;
        ret = i;
      }
    }
    return ret;
  }

  /**
   * Distance from x to the infinite line through the segment, not clamped to its endpoints. It is
   * |x-p1|² minus the squared projection over |p2-p1|². For (0,0)-(10,0) and x=(20,3): 409 -
   * 200²/100 = 9, giving 3 even though x lies past the end. A zero-length segment divides by zero,
   * so callers nudge such segments first.
   */
  private static double getDistanceToSegment(LineSegment s, YPoint x) {
    YPoint p1 = s.getFirstEndPoint();
    YPoint p2 = s.getSecondEndPoint();

    double xlp1 = p2.x - p1.x;
    double ylp1 = p2.y - p1.y;

    double xp1 = x.x - p1.x;
    double yp1 = x.y - p1.y;

    double l1 = xp1 * xlp1 + yp1 * ylp1;
    double l2 = xp1 * xp1 + yp1 * yp1;
    double l3 = xlp1 * xlp1 + ylp1 * ylp1;

    // Rounding can make d slightly negative when x lies on the line; that case is clamped to 0
    // before the square root.
    double d = l2 - (l1 * l1) / l3;

    if (d < 0) {
      d = 0;
    }
    return Math.sqrt(d);
  }

  /**      Returns the intersection of the line through <code>point</code> parallel to <code>seg1</code>
   *       and the line through <code>point2</code> perpendicular to <code>seg1</code>.
   */
  private static YPoint intersectPerpendicular(YPoint point, LineSegment seg1, YPoint point2) {
    final YPoint p1 = seg1.getFirstEndPoint();
    final YPoint p2 = seg1.getSecondEndPoint();
    final double dx = p2.getX() - p1.getX();
    final double dy = p2.getY() - p1.getY();

    // 1. segment of line
    final double X1 = point.getX();
    final double Y1 = point.getY();
    final double X2 = X1 + dx;
    final double Y2 = Y1 + dy;

    // 2. segment of line
    final double X3 = point2.getX();
    final double Y3 = point2.getY();
    // (-dy, dx) is seg1's direction turned by a right angle.
    final double X4 = X3 + -dy;
    final double Y4 = Y3 + dx;

    return Geom.calcIntersection(X1, Y1, X2, Y2, X3, Y3, X4, Y4);
  }

  /**
   * Only the directions of seg1 and seg2 are used; the lines pass through point and point2.
   */
  private static YPoint intersectLines(YPoint point, LineSegment seg1, YPoint point2, LineSegment seg2) {
    final YPoint p1 = seg1.getFirstEndPoint();
    final YPoint p2 = seg1.getSecondEndPoint();
    final double dx = p2.getX() - p1.getX();
    final double dy = p2.getY() - p1.getY();

    // 1. segment of line
    final double X1 = point.getX();
    final double Y1 = point.getY();
    final double X2 = X1 + dx;
    final double Y2 = Y1 + dy;

    // 2. segment of line
    final YPoint p3 = seg2.getFirstEndPoint();
    final YPoint p4 = seg2.getSecondEndPoint();
    final double X3 = point2.getX();
    final double Y3 = point2.getY();
    final double X4 = X3 + (p4.getX() - p3.getX());
    final double Y4 = Y3 + (p4.getY() - p3.getY());

    return Geom.calcIntersection(X1, Y1, X2, Y2, X3, Y3, X4, Y4);
  }

  /**      Returns the intersection of <code>line</code> and the line through <code>point</code> in the given direction.
   *       @param line the line to intersect with
   *       @param point the point the second line passes through
   *       @param offx offset in x-direction
   *       @param offy offset in y-direction
   */
  private static YPoint intersectOffset(LineSegment line, YPoint point, double offx, double offy) {
    // The endpoint order does not change the line. Callers pass (1,0) or (0,1) to slide a point
    // horizontally or vertically onto the edge.
    final double X1 = line.getSecondEndPoint().getX();
    final double Y1 = line.getSecondEndPoint().getY();
    final double X2 = line.getFirstEndPoint().getX();
    final double Y2 = line.getFirstEndPoint().getY();

    final double X3 = point.getX();
    final double Y3 = point.getY();
    final double X4 = X3 + offx;
    final double Y4 = Y3 + offy;

    return Geom.calcIntersection(X1, Y1, X2, Y2, X3, Y3, X4, Y4);
  }

  /**
   * Stores the model parameter for a slider label.
   */
  public static class ModelParameter {
    /**
     * Negative values count segments from the end of the clipped path.
     */
    private final int segment;
    /**
     * 0 is the source-side end placement, 1 the target-side one, and values between are
     * interpolated.
     */
    private final double ratio;
    /**
     * When true the distance is applied on the opposite side of the edge.
     */
    private final boolean invertingSign;

    public ModelParameter(int segment, double ratio, boolean invertingSign) {
      this.segment = segment;
      this.ratio = ratio;
      this.invertingSign = invertingSign;
    }

    public int getSegment() {
      return segment;
    }

    public double getRatio() {
      return ratio;
    }

    public boolean isInvertingSign() {
      return invertingSign;
    }
  }
}
