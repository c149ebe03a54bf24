package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.Grouping;
import y.util.DataProviderAdapter;

/**
 * Routes edges orthogonally around the nodes.
 * <p>
 * Plain stand-in for a full routing engine: the free space is partitioned into rectangular cells
 * along the node borders ({@link Partition}), each edge is routed by an A* search over cell
 * entrances ({@link PathSearch}) with the path search extensions for edge grouping, bundle
 * alignment of fixed edges and group node crossings, and the segments are then placed in the free
 * space along their cells so that the edge to edge and node to edge distances hold where there is
 * room, segment groups share a coordinate and, with a grid, segments lie on its lines. Edge ends
 * keep the node corner distance and follow the port constraints. Self-crossings are removed
 * afterwards. Every order the router walks follows the order of the graph's edges and nodes.
 */
public class EdgeRouter implements Layouter {
  /** Key of an edge data provider that gives the {@link EdgeLayoutDescriptor} of an edge. */
  public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";

  /** Key of an edge data provider whose boolean marks the edges to route; without it all edges are routed. */
  public static final Object SELECTED_EDGES = "y.layout.router.polyline.EdgeRouter.SELECTED_EDGES";

  static int z;

  /** Key of the edge data provider that maps an edge to its edge group. */
  static Object EDGE_GROUP_DPKEY = new Object();

  private static final double NODE_TO_EDGE_DISTANCE = 10;

  private final EdgeLayoutDescriptor defaultEdgeLayoutDescriptor = new EdgeLayoutDescriptor();
  private LayoutGraph graph;
  private Grid grid;

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    this.graph = graph;
    graph.addDataProvider(SelfCrossingRemovalStage.LAYOUT_DESCRIPTOR_DPKEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return getEdgeLayoutDescriptor((Edge) edge);
      }
    });
    SelfCrossingRemovalStage stage = new SelfCrossingRemovalStage(false);
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        route(graph);
      }
    });
    stage.doLayout(graph);
    graph.removeDataProvider(SelfCrossingRemovalStage.LAYOUT_DESCRIPTOR_DPKEY);
    this.graph = null;
  }

  public EdgeLayoutDescriptor getDefaultEdgeLayoutDescriptor() {
    return defaultEdgeLayoutDescriptor;
  }

  /** Returns the descriptor registered for the edge in the graph being routed, else the default. */
  public EdgeLayoutDescriptor getEdgeLayoutDescriptor(Edge edge) {
    DataProvider dp = graph == null ? null : graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    EdgeLayoutDescriptor descriptor = dp == null ? null : (EdgeLayoutDescriptor) dp.get(edge);
    return descriptor != null ? descriptor : defaultEdgeLayoutDescriptor;
  }

  /** Returns the grid whose lines segments lie on where their range holds one, or null. */
  public Grid getGrid() {
    return grid;
  }

  public void setGrid(Grid grid) {
    this.grid = grid;
  }

  /** true if the edge is routed now, false if its route is fixed. */
  public boolean isSelected(Edge edge, LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(SELECTED_EDGES);
    return dp == null || dp.getBool(edge);
  }

  private void route(LayoutGraph graph) {
    Grouping grouping = new Grouping(graph);
    PathSearchConfiguration config = new PathSearchConfiguration(graph, this, grouping);
    PathSearchExtension[] extensions = {
        new GroupedEdgeRoutingExtension(), new EdgeBundleAligner(), new GroupNodeCrossingPenalty()};
    for (int i = 0; i < extensions.length; i++) {
      extensions[i].initialize(config);
    }
    Partition partition = new Partition(graph, NODE_TO_EDGE_DISTANCE);
    config.partition = partition;
    PathSearchResult result = new PathSearchResult();
    PathSearch search = new PathSearch();

    // one context per edge group, one more for the other edges to route
    DataProvider groups = graph.getDataProvider(EDGE_GROUP_DPKEY);
    LinkedHashMap contexts = new LinkedHashMap();
    EdgeList ungrouped = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean selected = isSelected(e, graph);
      if (!selected) {
        result.put(e, new EdgeInfo(e, getSegments(e, graph), null, config));
      }
      Object group = groups == null ? null : groups.get(e);
      if (group != null) {
        EdgeList list = (EdgeList) contexts.get(group);
        if (list == null) {
          contexts.put(group, list = new EdgeList());
        }
        list.add(e);
      } else if (selected) {
        ungrouped.add(e);
      }
    }
    List lists = new ArrayList(contexts.values());
    if (!ungrouped.isEmpty()) {
      lists.add(ungrouped);
    }

    for (int c = 0; c < lists.size(); c++) {
      PathSearchContext context = new PathSearchContext(config, result, search, (EdgeList) lists.get(c));
      for (int i = 0; i < extensions.length; i++) {
        extensions[i].initializeEdges(context);
      }
      for (EdgeCursor ec = context.getEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!isSelected(e, graph) || e.isSelfLoop()) {
          continue;
        }
        PartitionCell source = new PartitionCell(graph.getRectangle(e.source()), -1, -1);
        PartitionCell target = new PartitionCell(graph.getRectangle(e.target()), -1, -1);
        Set targetCells = partition.cellsIn(target.getBounds());
        Set sourceCells = partition.cellsIn(source.getBounds());
        sourceCells.removeAll(targetCells);
        context.setCurrentEdge(e, getEdgeLayoutDescriptor(e), sourceCells, targetCells, source, target);
        for (int i = 0; i < extensions.length; i++) {
          extensions[i].initializeCurrentEdge(context);
        }
        Path path = search.search(context, extensions, sourceCells, targetCells, true);
        if (path == null) {
          path = search.search(context, extensions, sourceCells, targetCells, false);
        }
        if (path != null) {
          search.setFinalizedPath(e, path);
          result.put(e, new EdgeInfo(e, path, context));
        }
        for (int i = 0; i < extensions.length; i++) {
          extensions[i].finalizeCurrentEdge(context);
        }
      }
      for (int i = 0; i < extensions.length; i++) {
        extensions[i].finalizeEdges(context);
      }
    }

    placeSegments(graph, result);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (search.getFinalizedPath(e) != null || result.replaced.contains(e)) {
        graph.setPath(e, result.getEdgeInfo(e).route());
      }
    }
    for (int i = 0; i < extensions.length; i++) {
      extensions[i].cleanup();
    }
    grouping.dispose();
  }

  /**
   * Gives each segment a coordinate in its location range, the narrowest ranges first. The members
   * of a segment group get one coordinate. A coordinate keeps the edge to edge distance to the
   * placed parallel segments whose extents overlap, and then the node to edge distance to the other
   * nodes, as far as the range allows; among those it is the nearest to the preferred one (the range
   * end the alignment asks for, or the centre). With a grid, it lies on a grid line if the range
   * holds one.
   */
  private void placeSegments(LayoutGraph graph, PathSearchResult result) {
    List units = new ArrayList();
    Set seen = new HashSet();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeInfo info = result.getEdgeInfo(ec.edge());
      for (int i = 0; info != null && i < info.segmentCount(); i++) {
        SegmentInfo s = info.getSegmentInfo(i);
        if (s.getLocationRange() == null) {
          continue;
        }
        SegmentGroup g = s.getSegmentGroup();
        if (g == null) {
          List single = new ArrayList(1);
          single.add(s);
          units.add(new SegmentGroup(s.getLocationRange(), single));
        } else if (seen.add(g)) {
          units.add(g);
        }
      }
    }
    Collections.sort(units, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(((SegmentGroup) o1).getRange().getSize(), ((SegmentGroup) o2).getRange().getSize());
      }
    });
    List placed = new ArrayList();
    for (int u = 0; u < units.size(); u++) {
      SegmentGroup unit = (SegmentGroup) units.get(u);
      List members = unit.getSegmentInfos();
      SegmentInfo first = (SegmentInfo) members.get(0);
      Interval range = unit.getRange();
      double preferred = range.getCenter();
      if (members.size() == 1 && first.getPreferredAlignment() != 0) {
        preferred = first.getPreferredAlignment() < 0 ? range.getMin() : range.getMax();
      }
      List forbidden = new ArrayList();
      List halos = new ArrayList();
      List candidates = new ArrayList();
      candidates.add(new double[]{preferred});
      candidates.add(new double[]{range.getMin()});
      candidates.add(new double[]{range.getMax()});
      for (int m = 0; m < members.size(); m++) {
        halos.addAll(((SegmentInfo) members.get(m)).halos);
      }
      for (int i = 0; i < halos.size(); i++) {
        candidates.add(new double[]{((double[]) halos.get(i))[0]});
        candidates.add(new double[]{((double[]) halos.get(i))[1]});
      }
      for (int i = 0; i < placed.size(); i++) {
        SegmentInfo q = (SegmentInfo) placed.get(i);
        if (q.isVertical() != first.isVertical()) {
          continue;
        }
        for (int m = 0; m < members.size(); m++) {
          SegmentInfo s = (SegmentInfo) members.get(m);
          if (s.extentMin < q.extentMax - 1e-6 && q.extentMin < s.extentMax - 1e-6) {
            double d = Math.max(s.owner.distance, q.owner.distance);
            forbidden.add(new double[]{q.coordinate - d, q.coordinate + d});
            candidates.add(new double[]{q.coordinate - d});
            candidates.add(new double[]{q.coordinate + d});
            break;
          }
        }
      }
      boolean onGrid = grid != null && grid.hasLineIn(range, first.isVertical());
      double best = preferred;
      double bestDistance = Double.MAX_VALUE;
      int bestConflicts = 3;
      for (int i = 0; i < candidates.size() * (onGrid ? 2 : 1); i++) {
        double v = ((double[]) candidates.get(onGrid ? i / 2 : i))[0];
        if (onGrid) {
          v = grid.line(v, first.isVertical(), i % 2 == 1);
        }
        int conflicts = (inside(forbidden, v) ? 2 : 0) + (inside(halos, v) ? 1 : 0);
        if (range.distanceTo(v) > 1e-9 || conflicts > bestConflicts
            || conflicts == bestConflicts && Math.abs(v - preferred) >= bestDistance) {
          continue;
        }
        best = v;
        bestDistance = Math.abs(v - preferred);
        bestConflicts = conflicts;
      }
      for (int m = 0; m < members.size(); m++) {
        SegmentInfo s = (SegmentInfo) members.get(m);
        s.coordinate = best;
        placed.add(s);
      }
    }
  }

  /** true if the value lies inside one of the open intervals */
  private static boolean inside(List intervals, double v) {
    for (int i = 0; i < intervals.size(); i++) {
      double[] iv = (double[]) intervals.get(i);
      if (v > iv[0] + 1e-9 && v < iv[1] - 1e-9) {
        return true;
      }
    }
    return false;
  }

  /** true if the current route of the edge can be aligned: orthogonal ends and every other segment between axis-parallel ones */
  static boolean isAlignable(Edge edge, LayoutGraph graph) {
    LineSegment[] segments = getSegments(edge, graph);
    if (segments.length == 0) {
      return false;
    }
    for (int i = 0; i < segments.length; i++) {
      if (!axisParallel(segments[i]) && (i == 0 || i == segments.length - 1
          || !axisParallel(segments[i - 1]) || !axisParallel(segments[i + 1]))) {
        return false;
      }
    }
    return true;
  }

  private static boolean axisParallel(LineSegment s) {
    return isVertical(s) || isHorizontal(s);
  }

  /** The segments of the current route of the edge. */
  static LineSegment[] getSegments(Edge edge, LayoutGraph graph) {
    YPoint[] points = graph.getPath(edge).toArray();
    LineSegment[] segments = new LineSegment[Math.max(0, points.length - 1)];
    for (int i = 0; i < segments.length; i++) {
      segments[i] = new LineSegment(points[i], points[i + 1]);
    }
    return segments;
  }

  /** true if the segment is horizontal */
  static boolean isHorizontal(LineSegment s) {
    return Math.abs(s.getFirstEndPoint().getY() - s.getSecondEndPoint().getY()) < 1e-6;
  }

  /** true if the segment is vertical */
  static boolean isVertical(LineSegment s) {
    return Math.abs(s.getFirstEndPoint().getX() - s.getSecondEndPoint().getX()) < 1e-6;
  }

  /** true if the slope is octilinear */
  static boolean isOctilinear(double slope) {
    return Math.abs(Math.abs(slope) - 1) < 1e-6;
  }
}
