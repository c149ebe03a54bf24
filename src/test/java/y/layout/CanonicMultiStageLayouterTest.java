/*
 * Tests a multi-stage layouter by plugging in a minimal core that puts nodes in a row and records
 * which graphs reach it. The first test builds three components, with parallel and reversed edges
 * and a self-loop. It checks that the core sees only small, simple graphs, that components end up
 * apart on a 25-unit grid, and that the loop and the multi-edges get routes. It then turns stages
 * off to see canLayout refuse the graph. The second test checks that a group and its members reach
 * the core as one unit.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.base.NodeMap;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.Maps;

public class CanonicMultiStageLayouterTest {

  /** Puts the nodes in a row, 50 apart, and accepts only graphs without self-loops and multi-edges. */
  static class RowLayouter extends CanonicMultiStageLayouter {
    /**
     * Largest node count of any graph passed to doLayoutCore across all calls; the tests read it
     * to see how the graph was split before it reached the core.
     */
    int maxNodesSeen;
    /**
     * Becomes true once doLayoutCore gets a graph that canLayoutCore would refuse, and stays true
     * because of the |=.
     */
    boolean sawRejectedGraph;

    /**
     * Keys each edge by its unordered end indices as "min-max", so 0->1 and 1->0 collide; a
     * self-loop or a repeated key returns false, and an edgeless graph passes.
     */
    protected boolean canLayoutCore(LayoutGraph g) {
      HashSet pairs = new HashSet();
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int s = e.source().index();
        int t = e.target().index();
        if (s == t || !pairs.add(Math.min(s, t) + "-" + Math.max(s, t))) {
          return false;
        }
      }
      return true;
    }

    protected void doLayoutCore(LayoutGraph g) {
      // Runs the check again on the graph actually passed in, which shows whether the stages
      // around the core hid loops and multi-edges first.
      sawRejectedGraph |= !canLayoutCore(g);
      maxNodesSeen = Math.max(maxNodesSeen, g.nodeCount());
      int i = 0;
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        // Node i in cursor order goes to (50*i, 0); for example, the third node goes to (100, 0).
        // Sizes are left as they are.
        g.setLocation(nc.node(), 50 * i++, 0);
      }
    }
  }

  @Test
  public void laysOutComponentsApartAndHidesLoopsAndMultiEdges() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[6];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // Nodes 0, 1 and 2 form one component with three edges between 0 and 1 (one reversed) and a
    // loop at 2; 3-4 is a second component and 5 stands alone.
    Edge e01 = g.createEdge(v[0], v[1]);
    Edge e10 = g.createEdge(v[1], v[0]);
    Edge e01b = g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    Edge loop = g.createEdge(v[2], v[2]);
    g.createEdge(v[3], v[4]);

    // The grid spacing of 25 set on the component layouter is what the modulo checks below test
    // against.
    RowLayouter layouter = new RowLayouter();
    ((ComponentLayouter) layouter.getComponentLayouter()).setGridSpacing(25);
    assertTrue(layouter.canLayout(g));
    layouter.doLayout(g);

    assertFalse(layouter.sawRejectedGraph);
    // 3 is the size of the largest component {0,1,2}, so the core received components one at a
    // time.
    assertEquals(3, layouter.maxNodesSeen);
    // Edges hidden from the core are back afterwards: all six remain.
    assertEquals(6, g.edgeCount());
    // the three components do not overlap, and they moved by grid multiples only
    YRectangle[] boxes = {box(g, v, 0, 3), box(g, v, 3, 5), box(g, v, 5, 6)};
    // Each pair of component bounding boxes is compared once; the boxes are built from nodes 0-2,
    // 3-4 and 5.
    for (int i = 0; i < 3; i++) {
      for (int j = i + 1; j < 3; j++) {
        assertFalse(YRectangle.intersects(boxes[i], boxes[j]));
      }
    }
    for (int i = 0; i < v.length; i++) {
      // The core only produces multiples of 50 and y = 0, so coordinates that are still multiples
      // of 25 show the components were shifted by whole grid steps.
      assertEquals(0, g.getX(v[i]) % 25, 0);
      assertEquals(0, g.getY(v[i]) % 25, 0);
    }
    // the self-loop runs around its node, outside of it
    assertEquals(3, g.getLayout(loop).pointCount());
    for (int i = 0; i < 3; i++) {
      assertFalse(g.getRectangle(v[2]).contains(g.getLayout(loop).getPoint(i)));
    }
    // multi-edges follow their representative side by side
    HashSet starts = new HashSet();
    Edge[] multi = {e01, e10, e01b};
    for (int i = 0; i < 3; i++) {
      // For each edge between 0 and 1, the end at node 0 is taken, whichever way the edge points;
      // three distinct points mean no two share a port there.
      starts.add(multi[i].source() == v[0] ? g.getSourcePointAbs(multi[i]) : g.getTargetPointAbs(multi[i]));
    }
    assertEquals(3, starts.size());
    // e10 ends at node 0, and its port there is expected at relative offset (0, 10).
    assertEquals(new YPoint(0, 10), g.getTargetPointRel(e10));

    // With either stage off, the loop or the triple edge reaches canLayoutCore, which refuses it;
    // the first flag is restored so only one stage is off per check.
    layouter.setSelfLoopLayouterEnabled(false);
    assertFalse(layouter.canLayout(g));
    layouter.setSelfLoopLayouterEnabled(true);
    layouter.setParallelEdgeLayouterEnabled(false);
    assertFalse(layouter.canLayout(g));
  }

  @Test
  public void keepsGroupNodeWithItsContent() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node group = g.createNode();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    // A fifth node with no parent and no edges forms a component of its own.
    g.createNode();
    g.createEdge(a, b);
    // Grouping goes in through three keys; the id provider returns the node itself, so parent
    // values can simply be nodes.
    NodeMap isGroup = Maps.createHashedNodeMap();
    NodeMap parent = Maps.createHashedNodeMap();
    isGroup.setBool(group, true);
    parent.set(a, group);
    parent.set(b, group);
    parent.set(c, group);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    RowLayouter layouter = new RowLayouter();
    layouter.doLayout(g);
    // a, b and c in one run (the group node hidden around the core), d on its own
    assertEquals(3, layouter.maxNodesSeen);
  }

  /**
   * Bounding box of v[from] to v[to-1], built from each node's position plus size; callers pass a
   * half-open range.
   */
  private static YRectangle box(LayoutGraph g, Node[] v, int from, int to) {
    double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
    for (int i = from; i < to; i++) {
      x0 = Math.min(x0, g.getX(v[i]));
      y0 = Math.min(y0, g.getY(v[i]));
      x1 = Math.max(x1, g.getX(v[i]) + g.getWidth(v[i]));
      y1 = Math.max(y1, g.getY(v[i]) + g.getHeight(v[i]));
    }
    return new YRectangle(x0, y0, x1 - x0, y1 - y0);
  }
}
