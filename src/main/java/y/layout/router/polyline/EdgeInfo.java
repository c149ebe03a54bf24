package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * The route of an edge as segments with location ranges, and how it passes the partition cells.
 * Equality is identity.
 */
public class EdgeInfo {
  private static final double EPS = 1e-6;

  /** the cell path of the route; null if there is none */
  Path path;
  private final SegmentInfo[] segments;
  private final List edgeCellInfos = new ArrayList();
  private final IdentityHashMap cellInfoMap = new IdentityHashMap();
  /** the minimal distance of this route to other routes */
  final double distance;
  /** the given route of a fixed edge; null for a routed edge */
  private final YPoint[] points;
  private YRectangle sourceBox;
  private YRectangle targetBox;

  /**
   * Creates the info of a route that the search found. Each run of entrances with one direction
   * gives a segment whose location range is the row or column of its cells, widened over the
   * neighbouring rows or columns that are free along the segment (the first and last segment stay
   * beside their node and keep the minimal node corner distance) and narrowed so that the minimal
   * first and last segment lengths hold. A strong port constraint fixes the range of the end segment
   * to the given end point.
   */
  EdgeInfo(Edge edge, Path path, PathSearchContext context) {
    this.path = path;
    this.points = null;
    EdgeLayoutDescriptor descriptor = context.getCurrentEdgeLayoutDescriptor();
    this.distance = descriptor.getMinimalEdgeToEdgeDistance();
    this.sourceBox = context.getCombinedSourceCell().getBounds();
    this.targetBox = context.getCombinedTargetCell().getBounds();
    Partition partition = context.configuration.partition;
    LayoutGraph graph = context.configuration.getGraph();
    int n = path.length();
    int[] segNo = new int[n];
    int count = 0;
    for (int i = 1; i < n; i++) {
      if (path.getEntrance(i).getEnterDirection() != path.getEntrance(i - 1).getEnterDirection()) {
        count++;
      }
      segNo[i] = count;
    }
    count++;
    segments = new SegmentInfo[count];
    int[] dirs = new int[count];
    Interval[] ranges = new Interval[count];
    // per segment: the rows (of a horizontal) or columns (of a vertical segment) it may lie in, and
    // the columns or rows of its cells
    int[] lo = new int[count];
    int[] hi = new int[count];
    int[] from = new int[count];
    int[] to = new int[count];
    for (int i = 0, k = 0; i < n; i = nextRun(segNo, i), k++) {
      int last = nextRun(segNo, i) - 1;
      dirs[k] = Partition.dirIndex(path.getEntrance(i).getEnterDirection());
      boolean horizontal = dirs[k] == 0 || dirs[k] == 2;
      PartitionCell first = i > 0 ? path.getEntrance(i - 1).getCell() : path.getEntrance(i).getCell();
      PartitionCell end = path.getEntrance(last).getCell();
      lo[k] = hi[k] = horizontal ? first.row : first.col;
      from[k] = Math.min(horizontal ? first.col : first.row, horizontal ? end.col : end.row);
      to[k] = Math.max(horizontal ? first.col : first.row, horizontal ? end.col : end.row);
    }
    // the end segments first, as they have the least room
    for (int m = 0; m < count; m++) {
      int k = m == 0 ? 0 : m == 1 ? count - 1 : m - 1;
      while (free(partition, context, dirs, lo, hi, from, to, k, lo[k] - 1, lo[k])) {
        lo[k]--;
      }
      while (free(partition, context, dirs, lo, hi, from, to, k, hi[k] + 1, hi[k])) {
        hi[k]++;
      }
    }
    for (int k = 0; k < count; k++) {
      double[] cross = dirs[k] == 0 || dirs[k] == 2 ? partition.ys : partition.xs;
      ranges[k] = new Interval(cross[lo[k]], cross[hi[k] + 1]);
    }
    Interval[] wide = ranges.clone();
    if (count > 1) {
      ranges[1] = narrow(ranges[1], dirs[0], side(sourceBox, dirs[0]), descriptor.getMinimalFirstSegmentLength());
      int d = (dirs[count - 1] + 2) % 4;
      ranges[count - 2] = narrow(ranges[count - 2], d, side(targetBox, d), descriptor.getMinimalLastSegmentLength());
    }
    double corner = descriptor.getMinimalNodeCornerDistance();
    ranges[0] = inner(ranges[0], wide[0], sourceBox, dirs[0], corner);
    ranges[count - 1] = inner(ranges[count - 1], wide[count - 1], targetBox, dirs[count - 1], corner);
    PortConstraint spc = PortConstraint.getSPC(graph, edge);
    PortConstraint tpc = PortConstraint.getTPC(graph, edge);
    if (PathSearch.portDirection(spc, true) >= 0 && spc.isStrong()) {
      ranges[0] = at(graph.getSourcePointAbs(edge), dirs[0]);
    }
    if (PathSearch.portDirection(tpc, false) >= 0 && tpc.isStrong()) {
      ranges[count - 1] = at(graph.getTargetPointAbs(edge), dirs[count - 1]);
    }
    for (int k = 0; k < count; k++) {
      int align = 0;
      if (k > 0 && k < count - 1) {
        int before = dirs[k - 1] < 2 ? -1 : 1;
        int after = dirs[k + 1] < 2 ? 1 : -1;
        align = before == after ? before : 0;
      }
      boolean horizontal = dirs[k] == 0 || dirs[k] == 2;
      double[] along = horizontal ? partition.xs : partition.ys;
      int[] a = along(dirs.length, lo, hi, from, to, k);
      // the extent of an end segment starts at its node's side
      double lower = along[a[0]];
      double upper = along[a[1] + 1];
      if (k == 0 && dirs[0] < 2) {
        lower = Math.max(lower, side(sourceBox, dirs[0]));
      } else if (k == 0) {
        upper = Math.min(upper, side(sourceBox, dirs[0]));
      }
      if (k == count - 1 && dirs[k] < 2) {
        upper = Math.min(upper, side(targetBox, (dirs[k] + 2) % 4));
      } else if (k == count - 1) {
        lower = Math.max(lower, side(targetBox, (dirs[k] + 2) % 4));
      }
      segments[k] = new SegmentInfo(this, !horizontal, Partition.DIRECTIONS[dirs[k]], ranges[k], align, lower, upper);
      // the bands within the node to edge distance of the borders of other nodes near the segment
      List near = new ArrayList();
      for (int t = a[0]; t <= a[1]; t++) {
        for (int j = lo[k]; j <= hi[k]; j++) {
          PartitionCell cell = horizontal ? partition.cell(t, j) : partition.cell(j, t);
          List nodes = (List) cell.getData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
          for (int m = 0; m < nodes.size(); m++) {
            Node node = (Node) nodes.get(m);
            if (node != edge.source() && node != edge.target() && !near.contains(node)) {
              near.add(node);
              YRectangle r = graph.getRectangle(node);
              double min = horizontal ? r.getY() : r.getX();
              double max = min + (horizontal ? r.getHeight() : r.getWidth());
              segments[k].halos.add(new double[]{min - partition.distance, min + partition.distance});
              segments[k].halos.add(new double[]{max - partition.distance, max + partition.distance});
            }
          }
        }
      }
    }
    addCellInfos(segNo);
  }

  /** The columns or rows along segment k: those of its cells and of the ranges of its neighbours. */
  private static int[] along(int count, int[] lo, int[] hi, int[] from, int[] to, int k) {
    int a = from[k];
    int b = to[k];
    if (k > 0) {
      a = Math.min(a, lo[k - 1]);
      b = Math.max(b, hi[k - 1]);
    }
    if (k + 1 < count) {
      a = Math.min(a, lo[k + 1]);
      b = Math.max(b, hi[k + 1]);
    }
    return new int[]{a, b};
  }

  /**
   * true if segment k may also lie in row or column j next to row or column prev of its range: the
   * cells of j along the segment are covered by the same nodes as those of prev (so no other node
   * and no group border is met), and the first and last segment stay beside their node.
   */
  private static boolean free(Partition partition, PathSearchContext context, int[] dirs, int[] lo, int[] hi,
                              int[] from, int[] to, int k, int j, int prev) {
    boolean horizontal = dirs[k] == 0 || dirs[k] == 2;
    double[] cross = horizontal ? partition.ys : partition.xs;
    if (j < 0 || j + 1 >= cross.length
        || k == 0 && !beside(cross[j], cross[j + 1], context.getCombinedSourceCell().getBounds(), horizontal)
        || k == dirs.length - 1 && !beside(cross[j], cross[j + 1], context.getCombinedTargetCell().getBounds(), horizontal)) {
      return false;
    }
    int[] a = along(dirs.length, lo, hi, from, to, k);
    for (int t = a[0]; t <= a[1]; t++) {
      PartitionCell cell = horizontal ? partition.cell(t, j) : partition.cell(j, t);
      PartitionCell before = horizontal ? partition.cell(t, prev) : partition.cell(prev, t);
      if (!cell.getData(PartitionCellKeys.NODES_KEY).equals(before.getData(PartitionCellKeys.NODES_KEY))) {
        return false;
      }
    }
    return true;
  }

  /** true if [min, max] lies within the box's extent across a horizontal (y) or vertical (x) segment */
  private static boolean beside(double min, double max, YRectangle box, boolean horizontal) {
    double boxMin = horizontal ? box.getY() : box.getX();
    return min >= boxMin - EPS && max <= boxMin + (horizontal ? box.getHeight() : box.getWidth()) + EPS;
  }

  /**
   * The part of the range of an end segment that keeps the corner distance from the corners of its
   * node; if there is none, the part of the range before the narrowing for the segment lengths.
   */
  private static Interval inner(Interval range, Interval wide, YRectangle box, int d, double corner) {
    double[] band = PathSearch.band(box, d, corner);
    Interval r = Interval.calculateIntersection(range, new Interval(band[0], band[1]));
    Interval w = Interval.calculateIntersection(wide, new Interval(band[0], band[1]));
    return r != null ? r : w != null ? w : range;
  }

  /** The range of an end segment in direction d through the point. */
  private static Interval at(YPoint point, int d) {
    double v = d == 1 || d == 3 ? point.getX() : point.getY();
    return new Interval(v, v);
  }

  /**
   * Creates the info of a given route. Zero-length segments are dropped and collinear neighbours
   * merged; the location range of each axis-parallel segment is its coordinate. If all segments
   * are axis-parallel, the route is traced through the partition to give the cell path.
   */
  EdgeInfo(Edge edge, LineSegment[] segments, List bendReduction, PathSearchConfiguration configuration) {
    this.distance = configuration.getEdgeRouter().getEdgeLayoutDescriptor(edge).getMinimalEdgeToEdgeDistance();
    ArrayList pts = new ArrayList();
    for (int i = 0; i < segments.length; i++) {
      if (i == 0) {
        pts.add(segments[0].getFirstEndPoint());
      }
      YPoint q = segments[i].getSecondEndPoint();
      YPoint last = (YPoint) pts.get(pts.size() - 1);
      if (Math.abs(q.getX() - last.getX()) < EPS && Math.abs(q.getY() - last.getY()) < EPS) {
        continue;
      }
      if (pts.size() > 1 && sameDirection((YPoint) pts.get(pts.size() - 2), last, q)) {
        pts.remove(pts.size() - 1);
      }
      pts.add(q);
    }
    this.points = (YPoint[]) pts.toArray(new YPoint[pts.size()]);
    int count = Math.max(0, points.length - 1);
    this.segments = new SegmentInfo[count];
    int[] dirs = new int[count];
    boolean orthogonal = count > 0;
    for (int k = 0; k < count; k++) {
      YPoint a = points[k], b = points[k + 1];
      boolean vertical = Math.abs(a.getX() - b.getX()) < EPS;
      boolean horizontal = Math.abs(a.getY() - b.getY()) < EPS;
      dirs[k] = horizontal ? (b.getX() > a.getX() ? 0 : 2) : vertical ? (b.getY() > a.getY() ? 1 : 3) : -1;
      orthogonal &= dirs[k] >= 0;
      this.segments[k] = new SegmentInfo(this, vertical, dirs[k] >= 0 ? Partition.DIRECTIONS[dirs[k]] : null,
          dirs[k] < 0 ? null : vertical ? new Interval(a.getX(), a.getX()) : new Interval(a.getY(), a.getY()),
          0, vertical ? a.getY() : a.getX(), vertical ? b.getY() : b.getX());
    }
    if (orthogonal && configuration.partition != null) {
      trace(configuration.partition, dirs);
    }
  }

  private static boolean sameDirection(YPoint a, YPoint b, YPoint c) {
    boolean h = Math.abs(a.getY() - b.getY()) < EPS && Math.abs(b.getY() - c.getY()) < EPS;
    boolean v = Math.abs(a.getX() - b.getX()) < EPS && Math.abs(b.getX() - c.getX()) < EPS;
    return (h && (b.getX() - a.getX()) * (c.getX() - b.getX()) > 0) || (v && (b.getY() - a.getY()) * (c.getY() - b.getY()) > 0);
  }

  /** Builds the cell path of a given orthogonal route. */
  private void trace(Partition partition, int[] dirs) {
    ArrayList entrances = new ArrayList();
    ArrayList segNo = new ArrayList();
    PartitionCell cell = null;
    CellEntrance prev = null;
    for (int k = 0; k < dirs.length; k++) {
      int d = dirs[k];
      boolean xAxis = d == 0 || d == 2;
      int sign = d < 2 ? 1 : -1;
      if (k == 0) {
        cell = partition.locate(points[0].getX() - EPS * Partition.DX[d], points[0].getY() - EPS * Partition.DY[d]);
        prev = new CellEntrance(cell, Partition.DIRECTIONS[d], Partition.border(cell, d), null, 0);
        entrances.add(prev);
        segNo.add(new Integer(0));
      }
      double shift = k == dirs.length - 1 ? EPS : -EPS;
      int to = xAxis ? partition.col(points[k + 1].getX() + shift * Partition.DX[d])
                     : partition.row(points[k + 1].getY() + shift * Partition.DY[d]);
      while (((xAxis ? cell.col : cell.row) - to) * sign < 0) {
        PartitionCell next = partition.neighbour(cell, d);
        if (next == null) {
          break;
        }
        prev = new CellEntrance(next, Partition.DIRECTIONS[d], Partition.border(cell, d), prev, 0);
        entrances.add(prev);
        segNo.add(new Integer(k));
        cell = next;
      }
    }
    path = new Path(entrances);
    int[] nos = new int[segNo.size()];
    for (int i = 0; i < nos.length; i++) {
      nos[i] = ((Integer) segNo.get(i)).intValue();
    }
    addCellInfos(nos);
  }

  private static int nextRun(int[] segNo, int i) {
    int j = i + 1;
    while (j < segNo.length && segNo[j] == segNo[i]) {
      j++;
    }
    return j;
  }

  /** The coordinate of the box side in direction d. */
  private static double side(YRectangle box, int d) {
    switch (d) {
      case 0:
        return box.getX() + box.getWidth();
      case 1:
        return box.getY() + box.getHeight();
      case 2:
        return box.getX();
      default:
        return box.getY();
    }
  }

  /** Keeps the part of the range that lies at least length beyond border in direction d. */
  private static Interval narrow(Interval range, int d, double border, double length) {
    Interval limit = d < 2 ? new Interval(border + length, Double.MAX_VALUE) : new Interval(-Double.MAX_VALUE, border - length);
    Interval r = Interval.calculateIntersection(range, limit);
    if (r != null) {
      return r;
    }
    double v = d < 2 ? range.getMax() : range.getMin();
    return new Interval(v, v);
  }

  private void addCellInfos(int[] segNo) {
    for (int i = 0; i < path.length(); i++) {
      CellEntrance e = path.getEntrance(i);
      boolean hasNext = i + 1 < path.length();
      EdgeCellInfo info = new EdgeCellInfo(cut(e.getEnterInterval(), segments[segNo[i]]), segNo[i],
          hasNext ? cut(path.getEntrance(i + 1).getEnterInterval(), segments[segNo[i + 1]]) : null,
          hasNext ? segNo[i + 1] : -1);
      edgeCellInfos.add(info);
      cellInfoMap.put(e, info);
    }
  }

  /** The interval cut to the location range of the segment that crosses it. */
  private static OrthogonalInterval cut(OrthogonalInterval interval, SegmentInfo segment) {
    Interval r = Interval.calculateIntersection(interval.getRange(), segment.getLocationRange());
    if (r == null) {
      return interval;
    }
    return new OrthogonalInterval(r.getMin(), r.getMax(), interval.getCoordinate(), interval.isVertical());
  }

  public EdgeCellInfo getEdgeCellInfo(CellEntrance entrance) {
    return (EdgeCellInfo) cellInfoMap.get(entrance);
  }

  public List getEdgeCellInfos() {
    return edgeCellInfos;
  }

  public SegmentInfo getSegmentInfo(int i) {
    return segments[i];
  }

  public int segmentCount() {
    return segments.length;
  }

  /**
   * The route: for a fixed edge its given points, otherwise the source and target points on the
   * node borders and the bends where consecutive placed segments meet.
   */
  YList route() {
    YList list = new YList();
    if (points != null) {
      for (int i = 0; i < points.length; i++) {
        list.add(points[i]);
      }
      return list;
    }
    int n = segments.length;
    list.add(end(segments[0], side(sourceBox, Partition.dirIndex(segments[0].getDirection()))));
    for (int k = 0; k + 1 < n; k++) {
      SegmentInfo a = segments[k], b = segments[k + 1];
      list.add(a.isVertical() ? new YPoint(a.coordinate, b.coordinate) : new YPoint(b.coordinate, a.coordinate));
    }
    int d = (Partition.dirIndex(segments[n - 1].getDirection()) + 2) % 4;
    list.add(end(segments[n - 1], side(targetBox, d)));
    return list;
  }

  private static YPoint end(SegmentInfo s, double along) {
    return s.isVertical() ? new YPoint(s.coordinate, along) : new YPoint(along, s.coordinate);
  }
}
