package y.layout.orthogonal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.OrientationLayouter;

/**
 * Plain stand-in for a full orthogonal layout engine. Nodes are put on levels along the edges
 * whose styles ({@link EdgeEndStyle#SOURCE_STYLES_DPKEY}, {@link EdgeEndStyle#TARGET_STYLES_DPKEY}) are directed: such an edge always ends on a higher
 * level than it starts, and higher levels lie above (smaller y). Other edges follow a topological
 * order, so every edge that is no self-loop spans at least one level; long edges get dummy
 * points. Each level is ordered by barycenters (or by the current x in sketch mode), centers are
 * snapped to the grid, and every edge is routed orthogonally: up from a port on the top side of
 * its lower node, through the channels between the levels on its own track and into a port on
 * the bottom side of its upper node. Edge ends that share a style object with port mode 1 share
 * a port. Self-loops go around the upper right corner of their node. Edge labels, if asked for,
 * go into a band of a channel next to their edge and are mapped into the final frame with the
 * given orientation. Node labels, if asked for, count as part of their node for the spacing, the
 * rows and the self-loops, and ports keep to the part of a side that no label beyond it covers.
 */
public class DirectedOrthogonalEngine implements Layouter {
  private static final double EPS = 1e-6;
  private final OrientationLayouter orientation;
  private EdgeLayoutDescriptor defaultDescriptor;
  private boolean alignDegreeOneNodes;
  private boolean edgeLabels;
  private boolean nodeLabels;
  private boolean compactChannels;
  private boolean fromSketch;
  private double grid = 20;

  private LayoutGraph graph;
  private Edge[] edges;
  private int[] level;
  private double[] x;
  private double[] width;
  private double[] leftExtra;
  private double[] rightExtra;
  /** Per node the boxes of its labels relative to its upper left corner, as {x1, y1, x2, y2}. */
  private double[][][] labelBoxes;
  private ArrayList[] levels;
  private ArrayList[] neighbors;
  private int[][] chains;
  private double[][] ports;
  private int[] topSlots;
  private Net[][] nets;

  /**
   * @param orientation the orientation that maps this engine's frame into the final one
   */
  public DirectedOrthogonalEngine(OrientationLayouter orientation) {
    this.orientation = orientation;
  }

  /** Sets the descriptor for edges without their own. */
  public void setEdgeLayoutDescriptor(EdgeLayoutDescriptor descriptor) {
    defaultDescriptor = descriptor;
  }

  /** Puts every node of degree one on the level next to its neighbor. */
  public void setAlignDegreeOneNodes(boolean align) {
    alignDegreeOneNodes = align;
  }

  /** Keeps other nodes and the edges off the node labels. */
  public void setConsiderNodeLabels(boolean nodeLabels) {
    this.nodeLabels = nodeLabels;
  }

  /** Places edge labels. */
  public void setEdgeLabeling(boolean edgeLabels) {
    this.edgeLabels = edgeLabels;
  }

  /** Layout style: this stand-in has only style 0. */
  public void setLayoutStyle(short style) {
  }

  /** 2 compacts the channels (segments that do not overlap share tracks), 3 does not. */
  public void setPostprocessing(short postprocessing) {
    compactChannels = postprocessing == 2;
  }

  /** Perceived bends optimization: no effect in this stand-in. */
  public void setPerceivedBendsOptimization(boolean optimize) {
  }

  /** No effect in this stand-in. */
  public void b(boolean flag) {
  }

  /** Keeps the order of the current x coordinates within each level. */
  public void setFromSketch(boolean fromSketch) {
    this.fromSketch = fromSketch;
  }

  /** Sets the grid spacing. */
  public void setGrid(int grid) {
    this.grid = Math.max(1, grid);
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    this.graph = graph;
    int n = graph.nodeCount();
    if (n == 0) {
      return;
    }
    edges = graph.getEdgeArray();
    Node[] nodes = graph.getNodeArray();
    collectNodeLabels(nodes);
    assignLevels(nodes);
    orderLevels();
    double[][] loops = loopOffsets();
    assignX();
    assignPorts(loops);
    int top = levels.length - 1;
    double[] rowCenter = new double[levels.length];
    double[] lastTrack = new double[levels.length];
    List[] labels = collectLabels();
    double[] band = new double[levels.length];
    for (int l = 0; l < top; l++) {
      band[l] = arrangeLabels(labels[l]);
    }
    // rows and channels from top to bottom
    double y = 0;
    for (int l = top; l >= 0; l--) {
      double up = 0;
      double down = 0;
      for (Iterator it = levels[l].iterator(); it.hasNext();) {
        int item = ((Integer) it.next()).intValue();
        if (item < n) {
          double[] b = bounds(nodes[item]);
          up = Math.max(up, graph.getHeight(nodes[item]) / 2 - b[1]);
          down = Math.max(down, b[3] - graph.getHeight(nodes[item]) / 2);
        }
      }
      rowCenter[l] = snapUp(y + up);
      if (l > 0) {
        y = routeChannel(l - 1, rowCenter[l] + down, loops, band[l - 1], lastTrack);
      }
    }
    for (int v = 0; v < n; v++) {
      graph.setCenter(nodes[v], x[v], rowCenter[level[v]]);
    }
    for (int i = 0; i < edges.length; i++) {
      if (chains[i] != null) {
        setPath(i);
      }
    }
    routeLoops(nodes, loops);
    placeLabels(labels, lastTrack);
    this.graph = null;
    labelBoxes = null;
    edges = null;
    levels = null;
    neighbors = null;
    nets = null;
  }

  private EdgeEndStyle style(Object key, Edge edge) {
    DataProvider dp = graph.getDataProvider(key);
    return dp == null ? null : (EdgeEndStyle) dp.get(edge);
  }

  private boolean isDirected(Edge edge) {
    EdgeEndStyle s = style(EdgeEndStyle.SOURCE_STYLES_DPKEY, edge);
    EdgeEndStyle t = style(EdgeEndStyle.TARGET_STYLES_DPKEY, edge);
    return s != null && s.getDirection() == 2 || t != null && t.getDirection() == 2;
  }

  private EdgeLayoutDescriptor descriptor(Edge edge) {
    DataProvider dp = graph.getDataProvider(OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    Object d = dp == null ? null : dp.get(edge);
    return d != null ? (EdgeLayoutDescriptor) d : defaultDescriptor;
  }

  private double minLength(Edge edge, boolean atSource) {
    EdgeLayoutDescriptor d = descriptor(edge);
    if (d == null) {
      return 0;
    }
    return atSource ? d.getMinimumFirstSegmentLength() : d.getMinimumLastSegmentLength();
  }

  private double snapUp(double v) {
    return Math.ceil(v / grid - EPS) * grid;
  }

  /**
   * Topological order of the directed edges (a node of a cycle is taken when nothing else is
   * free); every other edge runs from the earlier to the later node. Levels are longest paths in
   * that order, dummies fill the levels an edge skips.
   */
  private void assignLevels(Node[] nodes) {
    int n = nodes.length;
    int[] indeg = new int[n];
    for (int i = 0; i < edges.length; i++) {
      if (!edges[i].isSelfLoop() && isDirected(edges[i])) {
        indeg[edges[i].target().index()]++;
      }
    }
    int[] pos = new int[n];
    boolean[] done = new boolean[n];
    YList queue = new YList();
    int next = 0;
    for (int k = 0; k < n;) {
      if (queue.isEmpty()) {
        for (int v = 0; v < n; v++) {
          if (!done[v] && indeg[v] == 0) {
            queue.add(nodes[v]);
          }
        }
        while (queue.isEmpty() && done[next]) {
          next++;
        }
        if (queue.isEmpty()) {
          queue.add(nodes[next]);
        }
      }
      Node v = (Node) queue.pop();
      if (done[v.index()]) {
        continue;
      }
      done[v.index()] = true;
      pos[v.index()] = k++;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        int t = edge.target().index();
        if (!edge.isSelfLoop() && isDirected(edge) && --indeg[t] == 0 && !done[t]) {
          queue.add(edge.target());
        }
      }
    }
    Node[] byPos = new Node[n];
    for (int v = 0; v < n; v++) {
      byPos[pos[v]] = nodes[v];
    }
    int[] lev = new int[n];
    for (int k = 0; k < n; k++) {
      Node v = byPos[k];
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node u = ec.edge().opposite(v);
        if (pos[u.index()] < k) {
          lev[v.index()] = Math.max(lev[v.index()], lev[u.index()] + 1);
        }
      }
    }
    if (alignDegreeOneNodes) {
      for (int v = 0; v < n; v++) {
        Edge edge = nodes[v].degree() == 1 ? nodes[v].edges().edge() : null;
        if (edge != null && !edge.isSelfLoop()) {
          int u = edge.opposite(nodes[v]).index();
          lev[v] = pos[v] < pos[u] ? lev[u] - 1 : lev[u] + 1;
        }
      }
    }
    int min = Integer.MAX_VALUE;
    int max = 0;
    for (int v = 0; v < n; v++) {
      min = Math.min(min, lev[v]);
    }
    int total = n;
    for (int v = 0; v < n; v++) {
      lev[v] -= min;
      max = Math.max(max, lev[v]);
    }
    for (int i = 0; i < edges.length; i++) {
      if (!edges[i].isSelfLoop()) {
        total += Math.abs(lev[edges[i].source().index()] - lev[edges[i].target().index()]) - 1;
      }
    }
    level = new int[total];
    width = new double[total];
    leftExtra = new double[total];
    rightExtra = new double[total];
    x = new double[total];
    neighbors = new ArrayList[total];
    levels = new ArrayList[max + 1];
    for (int l = 0; l <= max; l++) {
      levels[l] = new ArrayList();
    }
    for (int k = 0; k < n; k++) {
      int v = byPos[k].index();
      level[v] = lev[v];
      width[v] = graph.getWidth(nodes[v]);
      double[] b = bounds(nodes[v]);
      leftExtra[v] = -b[0];
      rightExtra[v] = b[2] - width[v];
      x[v] = graph.getCenterX(nodes[v]);
      levels[lev[v]].add(Integer.valueOf(v));
    }
    for (int i = 0; i < total; i++) {
      neighbors[i] = new ArrayList();
    }
    chains = new int[edges.length][];
    int item = n;
    for (int i = 0; i < edges.length; i++) {
      if (edges[i].isSelfLoop()) {
        continue;
      }
      int s = edges[i].source().index();
      int t = edges[i].target().index();
      int low = lev[s] < lev[t] ? s : t;
      int high = low == s ? t : s;
      int[] c = new int[lev[high] - lev[low] + 1];
      c[0] = low;
      c[c.length - 1] = high;
      for (int k = 1; k < c.length - 1; k++) {
        c[k] = item++;
        level[c[k]] = lev[low] + k;
        x[c[k]] = x[low] + (x[high] - x[low]) * k / (c.length - 1);
        levels[level[c[k]]].add(Integer.valueOf(c[k]));
      }
      for (int k = 0; k + 1 < c.length; k++) {
        neighbors[c[k]].add(Integer.valueOf(c[k + 1]));
        neighbors[c[k + 1]].add(Integer.valueOf(c[k]));
      }
      chains[i] = c;
    }
  }

  /**
   * Sorts each level by the current x (sketch) or by barycenter sweeps over the neighbors.
   */
  private void orderLevels() {
    final double[] key = new double[x.length];
    Comparator byKey = new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(key[((Integer) o1).intValue()], key[((Integer) o2).intValue()]);
      }
    };
    System.arraycopy(x, 0, key, 0, x.length);
    for (int l = 0; l < levels.length; l++) {
      Collections.sort(levels[l], byKey);
    }
    if (fromSketch) {
      return;
    }
    double[] rank = new double[x.length];
    updateRanks(rank);
    for (int pass = 0; pass < 8; pass++) {
      for (int k = 0; k < levels.length; k++) {
        int l = pass % 2 == 0 ? k : levels.length - 1 - k;
        for (Iterator it = levels[l].iterator(); it.hasNext();) {
          int item = ((Integer) it.next()).intValue();
          double sum = 0;
          int count = 0;
          for (Iterator nb = neighbors[item].iterator(); nb.hasNext();) {
            int other = ((Integer) nb.next()).intValue();
            if (level[other] == l + (pass % 2 == 0 ? -1 : 1)) {
              sum += rank[other];
              count++;
            }
          }
          key[item] = count > 0 ? sum / count : rank[item];
        }
        Collections.sort(levels[l], byKey);
        updateRanks(rank);
      }
    }
  }

  private void updateRanks(double[] rank) {
    for (int l = 0; l < levels.length; l++) {
      for (int k = 0; k < levels[l].size(); k++) {
        rank[((Integer) levels[l].get(k)).intValue()] = k;
      }
    }
  }

  private double separation(int a, int b) {
    return snapUp(width[a] / 2 + rightExtra[a] + width[b] / 2 + leftExtra[b] + grid);
  }

  /**
   * Centers on grid multiples: each level is placed as close to the wanted positions as the
   * separations allow (mean of a left-to-right and a right-to-left pass), repeatedly with the
   * neighbors' mean as wanted position; in sketch mode once with the current x.
   */
  private void assignX() {
    int passes = fromSketch ? 1 : 10;
    for (int pass = 0; pass < passes; pass++) {
      for (int k = 0; k < levels.length; k++) {
        int l = pass % 2 == 0 ? k : levels.length - 1 - k;
        int m = levels[l].size();
        double[] want = new double[m];
        for (int j = 0; j < m; j++) {
          int item = ((Integer) levels[l].get(j)).intValue();
          double sum = 0;
          for (Iterator nb = neighbors[item].iterator(); nb.hasNext();) {
            sum += x[((Integer) nb.next()).intValue()];
          }
          want[j] = Math.round((pass == 0 || neighbors[item].isEmpty() ? x[item] : sum / neighbors[item].size()) / grid) * grid;
        }
        double[] left = new double[m];
        double[] right = new double[m];
        for (int j = 0; j < m; j++) {
          left[j] = j == 0 ? want[j] : Math.max(want[j], left[j - 1] + separation(item(l, j - 1), item(l, j)));
        }
        for (int j = m - 1; j >= 0; j--) {
          right[j] = j == m - 1 ? want[j] : Math.min(want[j], right[j + 1] - separation(item(l, j), item(l, j + 1)));
        }
        for (int j = 0; j < m; j++) {
          x[item(l, j)] = Math.floor((left[j] + right[j]) / 2 / grid + EPS) * grid;
        }
      }
    }
  }

  private int item(int l, int j) {
    return ((Integer) levels[l].get(j)).intValue();
  }

  /**
   * Ports on the top side (edges going up) and bottom side (edges coming from below) of each
   * node, ordered by the x of the next point; ends with one shared bundle style share a port.
   * Self-loops take the rightmost slots of the top side.
   */
  private void assignPorts(double[][] loopOffsets) {
    ports = new double[edges.length][2];
    Node[] nodes = graph.getNodeArray();
    topSlots = new int[nodes.length];
    for (int v = 0; v < nodes.length; v++) {
      for (int side = 0; side < 2; side++) {
        Map groups = new LinkedHashMap();
        int loops = side == 0 ? loopOffsets[v].length : 0;
        for (EdgeCursor ec = nodes[v].edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          int i = edge.index();
          int[] c = chains[i];
          if (c == null || c[side == 0 ? 0 : c.length - 1] != v) {
            continue;
          }
          EdgeEndStyle s = style(edge.source() == nodes[v] ? EdgeEndStyle.SOURCE_STYLES_DPKEY : EdgeEndStyle.TARGET_STYLES_DPKEY, edge);
          Object key = s != null && s.getPortMode() == 1 ? s : edge;
          List group = (List) groups.get(key);
          if (group == null) {
            group = new ArrayList();
            groups.put(key, group);
          }
          group.add(Integer.valueOf(i));
        }
        final List sorted = new ArrayList(groups.values());
        final int end = side;
        // by the mean x of the next points; parallel edges keep their order at both ends
        Collections.sort(sorted, new Comparator() {
          public int compare(Object o1, Object o2) {
            int c = Double.compare(nextX((List) o1, end), nextX((List) o2, end));
            return c != 0 ? c : ((Integer) ((List) o1).get(0)).compareTo((Integer) ((List) o2).get(0));
          }
        });
        topSlots[v] = side == 0 ? sorted.size() : topSlots[v];
        int slots = sorted.size() + loops;
        double[] part = freePart(nodes[v], side);
        double left = x[v] - width[v] / 2 + part[0];
        for (int j = 0; j < sorted.size(); j++) {
          for (Iterator it = ((List) sorted.get(j)).iterator(); it.hasNext();) {
            ports[((Integer) it.next()).intValue()][side] =
                left + (part[1] - part[0]) * (j + 1) / (slots + 1);
          }
        }
      }
    }
  }

  private double nextX(List group, int side) {
    double sum = 0;
    for (Iterator it = group.iterator(); it.hasNext();) {
      int[] c = chains[((Integer) it.next()).intValue()];
      sum += x[side == 0 ? c[1] : c[c.length - 2]];
    }
    return sum / group.size();
  }

  /**
   * Per node: the distance of each self-loop from the node border, innermost first.
   */
  private double[][] loopOffsets() {
    Node[] nodes = graph.getNodeArray();
    double[][] result = new double[nodes.length][];
    double step = grid / 4;
    for (int v = 0; v < nodes.length; v++) {
      ArrayList loops = new ArrayList();
      double base = step;
      for (EdgeCursor ec = nodes[v].outEdges(); ec.ok(); ec.next()) {
        if (ec.edge().isSelfLoop()) {
          loops.add(ec.edge());
          base = Math.max(base, Math.max(minLength(ec.edge(), true), minLength(ec.edge(), false)));
        }
      }
      result[v] = new double[loops.size()];
      for (int j = 0; j < loops.size(); j++) {
        result[v][j] = base + j * step;
        rightExtra[v] = bounds(nodes[v])[2] - width[v] + result[v][j] + step;
      }
      for (int j = 0; j < loops.size(); j++) {
        LabelLayoutData[] data = labels((Edge) loops.get(j));
        for (int k = 0; data != null && k < data.length; k++) {
          rightExtra[v] += size(data[k])[0] + step;
        }
      }
    }
    return result;
  }

  private static class Net {
    final int edge;
    final double lo;
    final double up;
    int track = -1;
    double y = Double.NaN;

    Net(int edge, double lo, double up) {
      this.edge = edge;
      this.lo = lo;
      this.up = up;
    }
  }

  /**
   * Routes the channel between level l (below) and l + 1 (above) that starts at the given y:
   * top margin, one track per net that changes its x (shared by nets apart from each other when
   * compacting; a net whose upper x equals another's lower x gets the higher track), the label
   * band and the bottom margin. Returns the y where the channel ends.
   */
  private double routeChannel(int l, double top, double[][] loops, double band, double[] lastTrack) {
    if (nets == null) {
      nets = new Net[edges.length][];
    }
    double a = grid;
    double b = grid;
    List list = new ArrayList();
    int n = graph.nodeCount();
    for (Iterator it = levels[l].iterator(); it.hasNext();) {
      int item = ((Integer) it.next()).intValue();
      if (item < n && loops[item].length > 0) {
        b = Math.max(b, loops[item][loops[item].length - 1] + grid / 4);
      }
    }
    for (int i = 0; i < edges.length; i++) {
      int[] c = chains[i];
      if (c == null || level[c[0]] > l || level[c[c.length - 1]] <= l) {
        continue;
      }
      if (nets[i] == null) {
        nets[i] = new Net[c.length - 1];
      }
      int k = l - level[c[0]];
      boolean lowIsSource = edges[i].source().index() == c[0];
      if (k == 0) {
        b = Math.max(b, minLength(edges[i], lowIsSource));
      }
      if (k + 2 == c.length) {
        a = Math.max(a, minLength(edges[i], !lowIsSource));
      }
      Net net = new Net(i, k == 0 ? ports[i][0] : x[c[k]], k + 2 == c.length ? ports[i][1] : x[c[k + 1]]);
      nets[i][k] = net;
      if (Math.abs(net.lo - net.up) > EPS) {
        list.add(net);
      }
    }
    int tracks = 0;
    List placed = new ArrayList();
    while (placed.size() < list.size()) {
      Net next = null;
      for (Iterator it = list.iterator(); it.hasNext() && next == null;) {
        Net candidate = (Net) it.next();
        if (candidate.track < 0 && !hasOpenPredecessor(candidate, list)) {
          next = candidate;
        }
      }
      if (next == null) {
        for (Iterator it = list.iterator(); it.hasNext() && next == null;) {
          Net candidate = (Net) it.next();
          next = candidate.track < 0 ? candidate : null;
        }
      }
      int track = compactChannels ? 0 : placed.size();
      for (Iterator it = placed.iterator(); it.hasNext();) {
        Net other = (Net) it.next();
        if (Math.abs(other.up - next.lo) < EPS) {
          track = Math.max(track, other.track + 1);
        }
      }
      while (compactChannels && overlaps(next, track, placed)) {
        track++;
      }
      next.track = track;
      placed.add(next);
      tracks = Math.max(tracks, track + 1);
    }
    for (Iterator it = list.iterator(); it.hasNext();) {
      Net net = (Net) it.next();
      net.y = top + a + net.track * grid;
    }
    lastTrack[l] = top + a + Math.max(0, tracks - 1) * grid;
    return lastTrack[l] + band + b;
  }

  private static boolean hasOpenPredecessor(Net net, List list) {
    for (Iterator it = list.iterator(); it.hasNext();) {
      Net other = (Net) it.next();
      if (other != net && other.track < 0 && Math.abs(other.up - net.lo) < EPS) {
        return true;
      }
    }
    return false;
  }

  private boolean overlaps(Net net, int track, List placed) {
    for (Iterator it = placed.iterator(); it.hasNext();) {
      Net other = (Net) it.next();
      if (other.track == track && Math.min(net.lo, net.up) < Math.max(other.lo, other.up) + grid / 4
          && Math.min(other.lo, other.up) < Math.max(net.lo, net.up) + grid / 4) {
        return true;
      }
    }
    return false;
  }

  private void setPath(int i) {
    int[] c = chains[i];
    Node[] nodes = graph.getNodeArray();
    Node low = nodes[c[0]];
    Node high = nodes[c[c.length - 1]];
    YList path = new YList();
    path.add(new YPoint(ports[i][0], graph.getY(low)));
    for (int k = 0; k < nets[i].length; k++) {
      Net net = nets[i][k];
      if (!Double.isNaN(net.y)) {
        path.add(new YPoint(net.lo, net.y));
        path.add(new YPoint(net.up, net.y));
      }
    }
    path.add(new YPoint(ports[i][1], graph.getY(high) + graph.getHeight(high)));
    if (edges[i].source() != low) {
      path.reverse();
    }
    graph.setPath(edges[i], path);
  }

  /**
   * Loop j leaves the top side at a slot from the right, goes up and right around the corner
   * and enters the right side; outer loops run farther out.
   */
  private void routeLoops(Node[] nodes, double[][] loops) {
    for (int v = 0; v < nodes.length; v++) {
      int j = 0;
      int count = loops[v].length;
      double w = graph.getWidth(nodes[v]);
      double h = graph.getHeight(nodes[v]);
      double left = graph.getX(nodes[v]);
      double top = graph.getY(nodes[v]);
      double[] b = bounds(nodes[v]);
      double[] part = freePart(nodes[v], 0);
      double[] side = freePart(nodes[v], 2);
      int slots = topSlots[v];
      for (EdgeCursor ec = nodes[v].outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (!edge.isSelfLoop()) {
          continue;
        }
        double s = loops[v][j];
        double px = left + part[0]
            + (part[1] - part[0]) * (slots + count - j) / (slots + count + 1);
        double py = top + side[0] + (side[1] - side[0]) * (j + 1) / (count + 1);
        YList path = new YList();
        path.add(new YPoint(px, top));
        path.add(new YPoint(px, top + b[1] - s));
        path.add(new YPoint(left + b[2] + s, top + b[1] - s));
        path.add(new YPoint(left + b[2] + s, py));
        path.add(new YPoint(left + w, py));
        graph.setPath(edge, path);
        j++;
      }
      // labels of the loops in a row right of the outermost loop
      double lx = left + b[2] + (count > 0 ? loops[v][count - 1] : 0);
      for (EdgeCursor ec = nodes[v].outEdges(); ec.ok(); ec.next()) {
        LabelLayoutData[] data = ec.edge().isSelfLoop() ? labels(ec.edge()) : null;
        for (int k = 0; data != null && k < data.length; k++) {
          double[] size = size(data[k]);
          lx += grid / 4;
          place(data[k], lx + size[0] / 2, graph.getCenterY(nodes[v]));
          lx += size[0];
        }
      }
    }
  }

  /**
   * Per channel the labels to place there as {edge, label index, width, height} in this frame:
   * at the source end, the target end or the middle channel of the edge.
   */
  private List[] collectLabels() {
    List[] result = new List[levels.length];
    for (int l = 0; l < levels.length; l++) {
      result[l] = new ArrayList();
    }
    for (int i = 0; i < edges.length; i++) {
      LabelLayoutData[] data = labels(edges[i]);
      int[] c = chains[i];
      for (int k = 0; c != null && data != null && k < data.length; k++) {
        int low = level[c[0]];
        int high = level[c[c.length - 1]] - 1;
        boolean lowIsSource = edges[i].source().index() == c[0];
        int l = (low + high) / 2;
        if (data[k].getPreferredPlacementDescriptor() != null && data[k].getPreferredPlacementDescriptor().isAtSource()) {
          l = lowIsSource ? low : high;
        } else if (data[k].getPreferredPlacementDescriptor() != null && data[k].getPreferredPlacementDescriptor().isAtTarget()) {
          l = lowIsSource ? high : low;
        }
        double[] size = size(data[k]);
        result[l].add(new double[]{i, k, size[0], size[1], l == low ? ports[i][0] : x[c[l - low]]});
      }
    }
    return result;
  }

  /**
   * Arranges the labels of a channel in rows of its band: left to right by the x of their
   * edge's lower vertical segment, each just right of it, in the first row where it overlaps no
   * other label. Stores x and y offset in the entries and returns the band height.
   */
  private double arrangeLabels(List entries) {
    Collections.sort(entries, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(((double[]) o1)[4], ((double[]) o2)[4]);
      }
    });
    double gap = grid / 4;
    double rowHeight = 0;
    for (Iterator it = entries.iterator(); it.hasNext();) {
      rowHeight = Math.max(rowHeight, ((double[]) it.next())[3] + gap);
    }
    List rowEnds = new ArrayList();
    for (Iterator it = entries.iterator(); it.hasNext();) {
      double[] entry = (double[]) it.next();
      double lx = entry[4] + gap;
      int row = 0;
      while (row < rowEnds.size() && ((Double) rowEnds.get(row)).doubleValue() + gap > lx) {
        row++;
      }
      if (row == rowEnds.size()) {
        rowEnds.add(null);
      }
      rowEnds.set(row, Double.valueOf(lx + entry[2]));
      entry[4] = lx + entry[2] / 2;
      entry[3] = gap + row * rowHeight + entry[3] / 2;
    }
    return rowEnds.size() * rowHeight + (entries.isEmpty() ? 0 : gap);
  }

  private void placeLabels(List[] labels, double[] lastTrack) {
    for (int l = 0; l < labels.length; l++) {
      for (Iterator it = labels[l].iterator(); it.hasNext();) {
        double[] entry = (double[]) it.next();
        place(labels(edges[(int) entry[0]])[(int) entry[1]], entry[4], lastTrack[l] + entry[3]);
      }
    }
  }

  /**
   * Takes the boxes of the node labels, if asked for, relative to their nodes.
   */
  private void collectNodeLabels(Node[] nodes) {
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    labelBoxes = new double[nodes.length][][];
    for (int v = 0; v < nodes.length; v++) {
      LabelLayoutData[] data =
          nodeLabels && dp != null ? (LabelLayoutData[]) dp.get(nodes[v]) : null;
      labelBoxes[v] = new double[data == null ? 0 : data.length][];
      for (int k = 0; k < labelBoxes[v].length; k++) {
        YRectangle r = data[k].getBounds().getBoundingBox();
        double x0 = graph.getX(nodes[v]);
        double y0 = graph.getY(nodes[v]);
        labelBoxes[v][k] =
            new double[]{r.x - x0, r.y - y0, r.x + r.width - x0, r.y + r.height - y0};
      }
    }
  }

  /**
   * The bounds of the node with its labels relative to its upper left corner, as {x1, y1, x2, y2}.
   */
  private double[] bounds(Node node) {
    double[] b = {0, 0, graph.getWidth(node), graph.getHeight(node)};
    double[][] boxes = labelBoxes[node.index()];
    for (int k = 0; k < boxes.length; k++) {
      for (int c = 0; c < 4; c++) {
        b[c] = c < 2 ? Math.min(b[c], boxes[k][c]) : Math.max(b[c], boxes[k][c]);
      }
    }
    return b;
  }

  /**
   * The longer part of the node's top (side 0), bottom (1) or right (2) side, as offsets from its
   * upper left corner, beside the labels that lie beyond that side; the whole side if they cover
   * all of it.
   */
  private double[] freePart(Node node, int side) {
    double w = graph.getWidth(node);
    double h = graph.getHeight(node);
    int axis = side < 2 ? 0 : 1;
    double length = axis == 0 ? w : h;
    double from = length;
    double to = 0;
    double[][] boxes = labelBoxes[node.index()];
    for (int k = 0; k < boxes.length; k++) {
      double[] r = boxes[k];
      if (side == 0 ? r[1] < -EPS : side == 1 ? r[3] > h + EPS : r[2] > w + EPS) {
        from = Math.min(from, r[axis]);
        to = Math.max(to, r[axis + 2]);
      }
    }
    if (from <= EPS && to >= length - EPS) {
      return new double[]{0, length};
    }
    return from >= length - to
        ? new double[]{0, Math.min(from, length)} : new double[]{Math.max(to, 0), length};
  }

  private LabelLayoutData[] labels(Edge edge) {
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    return edgeLabels && dp != null ? (LabelLayoutData[]) dp.get(edge) : null;
  }

  /**
   * Width and height of the label's bounding box in this frame.
   */
  private double[] size(LabelLayoutData data) {
    YRectangle box = data.getBounds().getBoundingBox();
    boolean turned = orientation != null && orientation.isHorizontalOrientation();
    return new double[]{turned ? box.height : box.width, turned ? box.width : box.height};
  }

  /**
   * Moves the label so that its center is the given point of this frame.
   */
  private void place(LabelLayoutData data, double cx, double cy) {
    YPoint center = toFinal(cx, cy);
    data.setLocation(center.x - data.getWidth() / 2, center.y - data.getHeight() / 2);
  }

  /**
   * Maps a point of this frame into the final frame, as the orientation layouter maps nodes.
   */
  private YPoint toFinal(double px, double py) {
    byte o = orientation == null ? 0 : orientation.getOrientation();
    if (orientation != null && orientation.isOrientationMirrored(o)) {
      switch (o) {
        case 0: return new YPoint(-px, py);
        case 1: return new YPoint(py, px);
        case 2: return new YPoint(px, -py);
        case 3: return new YPoint(-py, -px);
        default: return new YPoint(px, py);
      }
    }
    switch (o) {
      case 1: return new YPoint(py, -px);
      case 2: return new YPoint(-px, -py);
      case 3: return new YPoint(-py, px);
      default: return new YPoint(px, py);
    }
  }
}
