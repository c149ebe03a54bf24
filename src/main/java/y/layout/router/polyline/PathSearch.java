package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.grouping.Grouping;

/**
 * Plain stand-in for a full path search: an A* search over cell entrances of the partition.
 * A step goes to one of the four neighbour cells; it costs the distance of the cell centres, a
 * bend cost for a turn, a halo cost near other nodes and what the extensions add. Cells of other
 * non-group nodes are blocked; group nodes can be passed. There are no turns inside the source or
 * target node, and with strict rules a turn that breaks the minimal first or last segment length
 * is refused, and so are ends that cannot keep the node corner distance. A source or target port
 * constraint fixes the side the path leaves or enters its node by, a strong one also the cell that
 * holds the given end point.
 */
public class PathSearch {
  static final double BEND_COST = 30;
  static final double HALO_COST = 20;

  private final HashMap finalizedPaths = new HashMap();
  /** per state (cell, direction, first run): the search run that closed or reached it, and the best cost */
  private int[] closed;
  private int[] reached;
  private double[] best;
  private int run;

  /** Returns the path found for the edge in this run or null. */
  public Path getFinalizedPath(Edge edge) {
    return (Path) finalizedPaths.get(edge);
  }

  void setFinalizedPath(Edge edge, Path path) {
    finalizedPaths.put(edge, path);
  }

  private static class Step {
    final CellEntrance entrance;
    final double g;
    final double f;
    final boolean firstRun;
    final int seq;

    Step(CellEntrance entrance, double g, double f, boolean firstRun, int seq) {
      this.entrance = entrance;
      this.g = g;
      this.f = f;
      this.firstRun = firstRun;
      this.seq = seq;
    }
  }

  Path search(PathSearchContext context, PathSearchExtension[] extensions, Set sourceCells, Set targetCells,
              boolean strict) {
    Partition partition = context.configuration.partition;
    Grouping grouping = context.configuration.getGrouping();
    Edge edge = context.getCurrentEdge();
    EdgeLayoutDescriptor descriptor = context.getCurrentEdgeLayoutDescriptor();
    YRectangle src = context.getCombinedSourceCell().getBounds();
    YRectangle tgt = context.getCombinedTargetCell().getBounds();
    double corner = descriptor.getMinimalNodeCornerDistance();
    LayoutGraph graph = context.configuration.getGraph();
    PortConstraint spc = PortConstraint.getSPC(graph, edge);
    PortConstraint tpc = PortConstraint.getTPC(graph, edge);
    int sd = portDirection(spc, true);
    int td = portDirection(tpc, false);

    List starts = new ArrayList();
    for (Iterator it = sourceCells.iterator(); it.hasNext();) {
      PartitionCell cell = (PartitionCell) it.next();
      for (int d = 0; d < 4; d++) {
        PartitionCell next = partition.neighbour(cell, d);
        if (next != null && !sourceCells.contains(next)
            && (sd < 0 || d == sd && holds(spc, cell, d, graph.getSourcePointAbs(edge)))
            && (!strict || fits(cell, d, band(src, d, corner), null, 0, 0))) {
          starts.add(new CellEntrance(cell, Partition.DIRECTIONS[d], Partition.border(cell, d), null, 0));
        }
      }
    }
    int ownStarts = starts.size();
    for (int i = 0; i < extensions.length; i++) {
      extensions[i].appendStartEntrances(starts);
    }

    PriorityQueue queue = new PriorityQueue(64, new Comparator() {
      public int compare(Object o1, Object o2) {
        Step s1 = (Step) o1;
        Step s2 = (Step) o2;
        return s1.f < s2.f ? -1 : s1.f > s2.f ? 1 : s1.seq - s2.seq;
      }
    });
    int seq = 0;
    for (int i = 0; i < starts.size(); i++) {
      CellEntrance start = (CellEntrance) starts.get(i);
      if (i >= ownStarts && (sourceCells.contains(start.getCell()) || targetCells.contains(start.getCell())
          || blocked(start.getCell(), edge, grouping, PartitionCellKeys.NODES_KEY))) {
        continue;
      }
      double g = start.getCosts();
      for (int j = 0; j < extensions.length; j++) {
        g += extensions[j].calculateStartEntranceCost(start);
      }
      // the run of the start entrance: walk back while the direction stays the same
      CellEntrance runStart = start;
      while (runStart.getPreviousEntrance() != null
          && runStart.getPreviousEntrance().getEnterDirection() == start.getEnterDirection()) {
        runStart = runStart.getPreviousEntrance();
      }
      queue.add(new Step(start, g, g + estimate(start.getCell(), tgt), runStart.getPreviousEntrance() == null, seq++));
    }

    if (closed == null || closed.length != partition.size() * 8) {
      closed = new int[partition.size() * 8];
      reached = new int[closed.length];
      best = new double[closed.length];
    }
    run++;
    while (!queue.isEmpty()) {
      Step step = (Step) queue.poll();
      CellEntrance entrance = step.entrance;
      PartitionCell cell = entrance.getCell();
      int dir = Partition.dirIndex(entrance.getEnterDirection());
      int key = (partition.id(cell) * 4 + dir) * 2 + (step.firstRun ? 1 : 0);
      if (closed[key] == run) {
        continue;
      }
      closed[key] = run;
      if (targetCells.contains(cell)) {
        ArrayList list = new ArrayList();
        for (CellEntrance e = entrance; e != null; e = e.getPreviousEntrance()) {
          list.add(e);
        }
        Collections.reverse(list);
        return new Path(list);
      }
      boolean inSource = sourceCells.contains(cell);
      for (int d = 0; d < 4; d++) {
        boolean turn = d != dir;
        if (d == (dir + 2) % 4 || (turn && inSource)) {
          continue;
        }
        PartitionCell next = partition.neighbour(cell, d);
        if (next == null || sourceCells.contains(next) || blocked(next, edge, grouping, PartitionCellKeys.NODES_KEY)) {
          continue;
        }
        boolean goal = targetCells.contains(next);
        if (goal && td >= 0 && (d != td || !holds(tpc, next, d, graph.getTargetPointAbs(edge)))) {
          continue;
        }
        if (strict && turn && step.firstRun
            && reach(cell, dir, src, true) < descriptor.getMinimalFirstSegmentLength()) {
          continue;
        }
        // a turn into a run that may enter the target must leave room for the last segment and,
        // after the first run, let both segments keep the corner distance and their minimal lengths
        if (strict && turn && ahead(cell, d, tgt) && (reach(cell, d, tgt, false) < descriptor.getMinimalLastSegmentLength()
            || step.firstRun && (!fits(cell, d, band(tgt, d, corner), src, dir, descriptor.getMinimalFirstSegmentLength())
              || !fits(cell, dir, band(src, dir, corner), tgt, (d + 2) % 4, descriptor.getMinimalLastSegmentLength())))) {
          continue;
        }
        // the last segment keeps the corner distance; a straight path needs nodes that overlap enough
        double[] tb = band(tgt, d, corner);
        double[] sb = band(src, d, corner);
        if (strict && goal && (!fits(next, d, tb, null, 0, 0)
            || !turn && step.firstRun && Math.max(sb[0], tb[0]) > Math.min(sb[1], tb[1]))) {
          continue;
        }
        boolean horizontal = d == 0 || d == 2;
        double cost = Math.abs(center(next, horizontal) - center(cell, horizontal));
        if (turn) {
          cost += BEND_COST;
        }
        if (blocked(next, edge, grouping, PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY)) {
          cost += HALO_COST;
        }
        OrthogonalInterval interval = Partition.border(cell, d);
        for (int j = 0; j < extensions.length; j++) {
          double[] costs = new double[1];
          extensions[j].calculateCosts(entrance, next, new OrthogonalInterval[]{interval}, new EdgeCellInfo[1], costs,
              new double[]{Double.POSITIVE_INFINITY});
          cost += costs[0];
        }
        double g = step.g + cost;
        int nextKey = (partition.id(next) * 4 + d) * 2 + (step.firstRun && !turn ? 1 : 0);
        if (reached[nextKey] == run && g >= best[nextKey]) {
          continue;
        }
        reached[nextKey] = run;
        best[nextKey] = g;
        CellEntrance nextEntrance = new CellEntrance(next, Partition.DIRECTIONS[d], interval, entrance, g);
        queue.add(new Step(nextEntrance, g, g + estimate(next, tgt), step.firstRun && !turn, seq++));
      }
    }
    return null;
  }

  /** The direction index by which the constraint makes the edge leave its source or enter its target, -1 for any. */
  static int portDirection(PortConstraint pc, boolean atSource) {
    if (pc == null || pc.isAtAnySide()) {
      return -1;
    }
    int out = pc.isAtEast() ? 0 : pc.isAtSouth() ? 1 : pc.isAtWest() ? 2 : 3;
    return atSource ? out : (out + 2) % 4;
  }

  /** true unless the constraint is strong and the end point lies beside the cell, seen across direction d */
  private static boolean holds(PortConstraint pc, PartitionCell cell, int d, YPoint p) {
    boolean xAxis = d == 1 || d == 3;
    double v = xAxis ? p.getX() : p.getY();
    return !pc.isStrong() || cell.min(xAxis) <= v + 1e-6 && v - 1e-6 <= cell.max(xAxis);
  }

  /** true if a node other than the edge's ends and not a group node is listed for the cell under the key */
  private static boolean blocked(PartitionCell cell, Edge edge, Grouping grouping, Object key) {
    List nodes = (List) cell.getData(key);
    for (int i = 0; i < nodes.size(); i++) {
      Node n = (Node) nodes.get(i);
      if (n != edge.source() && n != edge.target() && !grouping.isGroupNode(n)) {
        return true;
      }
    }
    return false;
  }

  private static double center(PartitionCell cell, boolean xAxis) {
    return (cell.min(xAxis) + cell.max(xAxis)) * 0.5;
  }

  /** The Manhattan distance of the cell centre to the rectangle. */
  private static double estimate(PartitionCell cell, YRectangle r) {
    double x = center(cell, true), y = center(cell, false);
    double dx = Math.max(0, Math.max(r.getX() - x, x - r.getX() - r.getWidth()));
    double dy = Math.max(0, Math.max(r.getY() - y, y - r.getY() - r.getHeight()));
    return dx + dy;
  }

  /**
   * The part of the box's extent across direction d that keeps the corner distance from its ends,
   * or its centre if the box is too small.
   */
  static double[] band(YRectangle box, int d, double corner) {
    boolean xAxis = d == 1 || d == 3;
    double min = xAxis ? box.getX() : box.getY();
    double max = min + (xAxis ? box.getWidth() : box.getHeight());
    double centre = (min + max) / 2;
    return new double[]{Math.min(min + corner, centre), Math.max(max - corner, centre)};
  }

  /**
   * true if the cell's extent across direction d meets the band and, if a box is given, the part
   * that lies at least length beyond the box's side in direction e
   */
  private static boolean fits(PartitionCell cell, int d, double[] band, YRectangle box, int e, double length) {
    boolean xAxis = d == 1 || d == 3;
    double lo = Math.max(cell.min(xAxis), band[0]);
    double hi = Math.min(cell.max(xAxis), band[1]);
    if (box != null && e < 2) {
      lo = Math.max(lo, (xAxis ? box.getX() + box.getWidth() : box.getY() + box.getHeight()) + length);
    } else if (box != null) {
      hi = Math.min(hi, (xAxis ? box.getX() : box.getY()) - length);
    }
    return lo <= hi + 1e-6;
  }

  /** true if a run from the cell in direction d could enter the box: the box lies ahead and beside the run */
  private static boolean ahead(PartitionCell cell, int d, YRectangle box) {
    boolean xAxis = d == 1 || d == 3;
    double min = xAxis ? box.getX() : box.getY();
    double max = min + (xAxis ? box.getWidth() : box.getHeight());
    return cell.max(xAxis) > min && cell.min(xAxis) < max && reach(cell, d, box, false) > 0;
  }

  /**
   * The longest first segment that can end in the cell when leaving the source box in direction
   * d, or the longest last segment that can start in the cell when entering the target box.
   */
  static double reach(PartitionCell cell, int d, YRectangle box, boolean atSource) {
    boolean xAxis = d == 0 || d == 2;
    double boxMin = xAxis ? box.getX() : box.getY();
    double boxMax = boxMin + (xAxis ? box.getWidth() : box.getHeight());
    if (atSource) {
      return d < 2 ? cell.max(xAxis) - boxMax : boxMin - cell.min(xAxis);
    }
    return d < 2 ? boxMin - cell.min(xAxis) : cell.max(xAxis) - boxMax;
  }
}
