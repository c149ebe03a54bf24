/*
 * Builds a new chain of layouters around the subclass's core for each canLayout and doLayout call
 * and runs that chain. wrap skips a stage that is disabled or null and otherwise points the stage
 * at the next inner layouter, so the same stage objects are rewired on every call and keep that
 * link until the next one. The self-loop and parallel edge stages hide edges while the inner
 * layouters run, then unhide them and give them routes. Self-loops are routed around their node;
 * each further edge between a node pair is routed along a shifted copy of the path of the first
 * edge found for that pair.
 */
package y.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;
import y.layout.grouping.GroupNodeHider;
import y.util.GraphHider;

/**
 * Base of the layouters that run a core algorithm inside a fixed chain of stages. From the
 * outside in: appended stages (the last appended outermost), label layouter, orientation
 * layouter, component layouter, group node hider, self-loop stage, parallel edge stage, core.
 * Each stage runs only if it is enabled.
 */
public abstract class CanonicMultiStageLayouter implements Layouter {
  /**
   * Null and disabled by default, so no label stage runs until a stage is set and enabled.
   */
  private LayoutStage labelLayouter;
  private boolean labelLayouterEnabled;
  private LayoutStage orientationLayouter = new OrientationLayouter();
  private boolean orientationLayouterEnabled = true;
  /**
   * Final with no setter, unlike the orientation layouter; only its enabled flag can change.
   */
  private final LayoutStage componentLayouter = new ComponentLayouter();
  private boolean componentLayouterEnabled = true;
  private LayoutStage groupNodeHider = new GroupNodeHider();
  private boolean groupNodeHidingEnabled = true;
  private final LayoutStage selfLoopLayouter = new SelfLoopStage();
  private boolean selfLoopLayouterEnabled = true;
  private final LayoutStage parallelEdgeLayouter = new ParallelEdgeStage();
  private boolean parallelEdgeLayouterEnabled = true;
  /**
   * Appended stages are always wrapped; removeStage is the only way to stop one from running.
   */
  private final ArrayList stages = new ArrayList();

  protected abstract boolean canLayoutCore(LayoutGraph graph);

  protected abstract void doLayoutCore(LayoutGraph graph);

  /**
   * Asks the core on the graph as the stages would hand it over.
   */
  public boolean canLayout(LayoutGraph graph) {
    // The whole chain is built here too, so the edge-hiding stages hide their edges while the core
    // is asked and unhide them before returning.
    return createChain().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    createChain().doLayout(graph);
  }

  /**
   * The anonymous layouter is the innermost link and delegates to the subclass's abstract core
   * methods.
   */
  private Layouter createChain() {
    Layouter chain = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
      }

      public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
      }
    };
    // Wrapping starts at the innermost stage; each call puts the next stage outside the chain
    // built so far.
    chain = wrap(parallelEdgeLayouter, parallelEdgeLayouterEnabled, chain);
    chain = wrap(selfLoopLayouter, selfLoopLayouterEnabled, chain);
    chain = wrap(groupNodeHider, groupNodeHidingEnabled, chain);
    chain = wrap(componentLayouter, componentLayouterEnabled, chain);
    chain = wrap(orientationLayouter, orientationLayouterEnabled, chain);
    chain = wrap(labelLayouter, labelLayouterEnabled, chain);
    // Stages are wrapped in the order they were appended.
    for (Iterator it = stages.iterator(); it.hasNext();) {
      chain = wrap((LayoutStage) it.next(), true, chain);
    }
    return chain;
  }

  /**
   * Returns the stage itself, so the stage object, not a copy, becomes the next link of the chain.
   */
  private static Layouter wrap(LayoutStage stage, boolean enabled, Layouter core) {
    if (!enabled || stage == null) {
      return core;
    }
    stage.setCoreLayouter(core);
    return stage;
  }

  public void appendStage(LayoutStage stage) {
    stages.add(stage);
  }

  public void removeStage(LayoutStage stage) {
    stages.remove(stage);
  }

  public LayoutStage getLabelLayouter() {
    return labelLayouter;
  }

  public void setLabelLayouter(LayoutStage labelLayouter) {
    this.labelLayouter = labelLayouter;
  }

  public void setLabelLayouterEnabled(boolean enabled) {
    this.labelLayouterEnabled = enabled;
  }

  public LayoutStage getOrientationLayouter() {
    return orientationLayouter;
  }

  public void setOrientationLayouter(LayoutStage orientationLayouter) {
    this.orientationLayouter = orientationLayouter;
  }

  public void setOrientationLayouterEnabled(boolean enabled) {
    this.orientationLayouterEnabled = enabled;
  }

  public LayoutStage getComponentLayouter() {
    return componentLayouter;
  }

  public boolean isComponentLayouterEnabled() {
    return componentLayouterEnabled;
  }

  public void setComponentLayouterEnabled(boolean enabled) {
    this.componentLayouterEnabled = enabled;
  }

  public LayoutStage getGroupNodeHider() {
    return groupNodeHider;
  }

  public void setGroupNodeHider(LayoutStage groupNodeHider) {
    this.groupNodeHider = groupNodeHider;
  }

  public void setGroupNodeHidingEnabled(boolean enabled) {
    this.groupNodeHidingEnabled = enabled;
  }

  public void setSelfLoopLayouterEnabled(boolean enabled) {
    this.selfLoopLayouterEnabled = enabled;
  }

  public void setParallelEdgeLayouterEnabled(boolean enabled) {
    this.parallelEdgeLayouterEnabled = enabled;
  }

  /**
   * Hides some edges while the core runs and routes them afterwards.
   */
  private abstract static class EdgeHidingStage extends AbstractLayoutStage {
    /**
     * Distance per loop or parallel edge, in the graph's coordinate units.
     */
    static final double SPACING = 10.0;

    abstract EdgeList findEdges(LayoutGraph graph);

    abstract void route(LayoutGraph graph, Edge edge);

    public boolean canLayout(LayoutGraph graph) {
      // Hides the edges for the check only; unhideAll brings back the same edges that were hidden
      // here.
      GraphHider hider = hide(graph, findEdges(graph));
      boolean result = canLayoutCore(graph);
      hider.unhideAll();
      return result;
    }

    public void doLayout(LayoutGraph graph) {
      // findEdges runs once per doLayout, so the maps that the subclasses fill there match the
      // edges routed below.
      EdgeList edges = findEdges(graph);
      GraphHider hider = hide(graph, edges);
      doLayoutCore(graph);
      // Edges are unhidden before routing, because route writes to their layouts in the graph.
      hider.unhideAll();
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        route(graph, ec.edge());
      }
    }

    private static GraphHider hide(LayoutGraph graph, EdgeList edges) {
      GraphHider hider = new GraphHider(graph);
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        hider.hide(ec.edge());
      }
      return hider;
    }
  }

  /**
   * Gives each self-loop an orthogonal loop around the upper right corner of its node, from the
   * top side to the right side; further loops of the same node run farther out.
   */
  private static class SelfLoopStage extends EdgeHidingStage {
    /**
     * Number of loops routed per node in the current run; cleared by findEdges, so numbering
     * restarts with each layout.
     */
    private final Map counts = new HashMap();

    EdgeList findEdges(LayoutGraph graph) {
      counts.clear();
      EdgeList loops = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (ec.edge().isSelfLoop()) {
          loops.add(ec.edge());
        }
      }
      return loops;
    }

    void route(LayoutGraph graph, Edge edge) {
      Node v = edge.source();
      Integer count = (Integer) counts.get(v);
      // The first loop of a node gets k = 1, the next k = 2, and so on.
      int k = count == null ? 1 : count.intValue() + 1;
      counts.put(v, Integer.valueOf(k));
      double w = graph.getWidth(v);
      double h = graph.getHeight(v);
      // For a node of width 40 and height 30, d = 7.5.
      double d = Math.min(w, h) / 4.0;
      double x = graph.getX(v);
      double y = graph.getY(v);
      EdgeLayout el = graph.getLayout(edge);
      el.clearPoints();
      // With x, y as the node's upper left corner, the end points work as offsets from its centre:
      // for a 40 by 30 node at (0, 0) the source is (12.5, -15), that is (32.5, 0) on the top
      // side, and the target is (20, -7.5), that is (40, 7.5) on the right side.
      el.setSourcePoint(new YPoint(w / 2.0 - d, -h / 2.0));
      el.setTargetPoint(new YPoint(w / 2.0, -h / 2.0 + d));
      // In that example with k = 1 the bends are (32.5, -10), (50, -10) and (50, 7.5); each
      // segment is horizontal or vertical, and loop k runs k * SPACING out.
      el.addPoint(x + w - d, y - k * SPACING);
      el.addPoint(x + w + k * SPACING, y - k * SPACING);
      el.addPoint(x + w + k * SPACING, y + d);
    }
  }

  /**
   * Keeps one edge of each set of edges joining the same two nodes for the core and gives each
   * other edge of the set the path of that edge, shifted sideways by a multiple of the spacing.
   */
  private static class ParallelEdgeStage extends EdgeHidingStage {
    /**
     * Maps each hidden edge to the first edge of its node pair that the edge cursor met; that
     * first edge stays visible for the core.
     */
    private final Map representatives = new HashMap();
    /**
     * Rank of each edge; the first edge's entry also counts how many further edges its pair has so
     * far.
     */
    private final Map ranks = new HashMap();

    EdgeList findEdges(LayoutGraph graph) {
      representatives.clear();
      ranks.clear();
      Map firstEdges = new HashMap();
      EdgeList parallel = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node s = e.source();
        Node t = e.target();
        // A two-element list of the nodes ordered by index, so edges A to B and B to A give equal
        // keys under the list's element-wise equals and hashCode.
        ArrayList key = new ArrayList();
        key.add(s.index() < t.index() ? s : t);
        key.add(s.index() < t.index() ? t : s);
        Edge first = (Edge) firstEdges.get(key);
        if (first == null) {
          firstEdges.put(key, e);
          ranks.put(e, Integer.valueOf(0));
        } else {
          // For edges e1, e2 and e3 between the same nodes, e1 gets 0, e2 gets 1 and e3 gets 2,
          // with e1's counter ending at 2.
          int rank = ((Integer) ranks.get(first)).intValue() + 1;
          ranks.put(first, Integer.valueOf(rank));
          ranks.put(e, Integer.valueOf(rank));
          representatives.put(e, first);
          parallel.add(e);
        }
      }
      return parallel;
    }

    void route(LayoutGraph graph, Edge edge) {
      Edge rep = (Edge) representatives.get(edge);
      // For rank 2 the shift is 20.
      double k = ((Integer) ranks.get(edge)).intValue() * SPACING;
      YPoint s = graph.getCenter(rep.source());
      YPoint t = graph.getCenter(rep.target());
      double dx = t.x - s.x;
      double dy = t.y - s.y;
      double len = Math.sqrt(dx * dx + dy * dy);
      // Shift along the unit normal (-dy, dx) of the centre line, times k; with centres (0, 0) and
      // (100, 0) this is (0, k). If the centres coincide, the shift is k along y.
      double ox = len > 0 ? -dy / len * k : 0;
      double oy = len > 0 ? dx / len * k : k;
      EdgeLayout rl = graph.getLayout(rep);
      EdgeLayout el = graph.getLayout(edge);
      // For an edge that runs the other way, the ends are swapped and the bends are read
      // backwards, so the copy still goes from this edge's source to its target.
      boolean same = edge.source() == rep.source();
      YPoint sp = same ? rl.getSourcePoint() : rl.getTargetPoint();
      YPoint tp = same ? rl.getTargetPoint() : rl.getSourcePoint();
      el.setSourcePoint(new YPoint(sp.x + ox, sp.y + oy));
      el.setTargetPoint(new YPoint(tp.x + ox, tp.y + oy));
      // Old bends are cleared so that only the shifted copies remain.
      el.clearPoints();
      int n = rl.pointCount();
      for (int i = 0; i < n; i++) {
        YPoint p = rl.getPoint(same ? i : n - 1 - i);
        el.addPoint(p.x + ox, p.y + oy);
      }
    }
  }
}
