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
import y.geom.YRectangle;
import y.layout.grouping.Grouping;

/**
 * Plain stand-in for a full path search: an A* search over cell entrances of the partition.
 * A step goes to one of the four neighbour cells; it costs the distance of the cell centres, a
 * bend cost for a turn, a halo cost near other nodes and what the extensions add. Cells of other
 * non-group nodes are blocked; group nodes can be passed. There are no turns inside the source or
 * target node, and with strict rules a turn that breaks the minimal first or last segment length
 * is refused.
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
    final PartitionCell turnCell;
    final int seq;

    Step(CellEntrance entrance, double g, double f, boolean firstRun, PartitionCell turnCell, int seq) {
      this.entrance = entrance;
      this.g = g;
      this.f = f;
      this.firstRun = firstRun;
      this.turnCell = turnCell;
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

    List starts = new ArrayList();
    for (Iterator it = sourceCells.iterator(); it.hasNext();) {
      PartitionCell cell = (PartitionCell) it.next();
      for (int d = 0; d < 4; d++) {
        PartitionCell next = partition.neighbour(cell, d);
        if (next != null && !sourceCells.contains(next)) {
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
      PartitionCell turnCell = runStart.getPreviousEntrance() == null ? null : runStart.getPreviousEntrance().getCell();
      queue.add(new Step(start, g, g + estimate(start.getCell(), tgt), turnCell == null, turnCell, seq++));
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
        PartitionCell turnCell = turn ? cell : step.turnCell;
        if (strict && turn && step.firstRun
            && reach(cell, dir, src, true) < descriptor.getMinimalFirstSegmentLength()) {
          continue;
        }
        if (strict && goal && (turn || !step.firstRun)
            && reach(turnCell, d, tgt, false) < descriptor.getMinimalLastSegmentLength()) {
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
          extensions[j].b(entrance, next, new OrthogonalInterval[]{interval}, new EdgeCellInfo[1], costs,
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
        queue.add(new Step(nextEntrance, g, g + estimate(next, tgt), step.firstRun && !turn, turnCell, seq++));
      }
    }
    return null;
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
