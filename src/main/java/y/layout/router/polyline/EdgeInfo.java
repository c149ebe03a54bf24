package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import y.base.Edge;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * The route of an edge as segments with location ranges, and how it passes the partition cells.
 * Equality is identity.
 */
public class EdgeInfo {
  private static final double EPS = 1e-6;

  /** the cell path of the route; null if there is none */
  Path p;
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
   * gives a segment whose location range is the row or column of its cells, narrowed so that the
   * minimal first and last segment lengths hold.
   */
  EdgeInfo(Edge edge, Path path, PathSearchContext context) {
    this.p = path;
    this.points = null;
    EdgeLayoutDescriptor descriptor = context.getCurrentEdgeLayoutDescriptor();
    this.distance = descriptor.getMinimalEdgeToEdgeDistance();
    this.sourceBox = context.getCombinedSourceCell().getBounds();
    this.targetBox = context.getCombinedTargetCell().getBounds();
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
    double[] extent = new double[2 * count];
    for (int i = 0, k = 0; i < n; i = nextRun(segNo, i), k++) {
      int last = nextRun(segNo, i) - 1;
      dirs[k] = Partition.dirIndex(path.getEntrance(i).getEnterDirection());
      boolean horizontal = dirs[k] == 0 || dirs[k] == 2;
      PartitionCell first = i > 0 ? path.getEntrance(i - 1).getCell() : path.getEntrance(i).getCell();
      PartitionCell end = path.getEntrance(last).getCell();
      ranges[k] = new Interval(first.min(!horizontal), first.max(!horizontal));
      extent[2 * k] = Math.min(first.min(horizontal), end.min(horizontal));
      extent[2 * k + 1] = Math.max(first.max(horizontal), end.max(horizontal));
    }
    if (count > 1) {
      ranges[1] = narrow(ranges[1], dirs[0], side(sourceBox, dirs[0]), descriptor.getMinimalFirstSegmentLength());
      int d = (dirs[count - 1] + 2) % 4;
      ranges[count - 2] = narrow(ranges[count - 2], d, side(targetBox, d), descriptor.getMinimalLastSegmentLength());
    }
    for (int k = 0; k < count; k++) {
      int align = 0;
      if (k > 0 && k < count - 1) {
        int before = dirs[k - 1] < 2 ? -1 : 1;
        int after = dirs[k + 1] < 2 ? 1 : -1;
        align = before == after ? before : 0;
      }
      segments[k] = new SegmentInfo(this, dirs[k] == 1 || dirs[k] == 3, Partition.DIRECTIONS[dirs[k]], ranges[k],
          align, extent[2 * k], extent[2 * k + 1]);
    }
    addCellInfos(segNo);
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
    p = new Path(entrances);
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
    for (int i = 0; i < p.length(); i++) {
      CellEntrance e = p.getEntrance(i);
      boolean hasNext = i + 1 < p.length();
      EdgeCellInfo info = new EdgeCellInfo(cut(e.getEnterInterval(), segments[segNo[i]]), segNo[i],
          hasNext ? cut(p.getEntrance(i + 1).getEnterInterval(), segments[segNo[i + 1]]) : null,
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
