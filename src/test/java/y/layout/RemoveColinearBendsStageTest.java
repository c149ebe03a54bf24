/*
 * Tests a stage that drops bends where neighbouring segments lie on one line. It uses a horizontal
 * edge whose bends include a turn-back pair and one point that is off the line by 0.001. One test
 * removes everything; the other keeps turn-backs and then raises the rounding scale so the tiny
 * offset counts.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;

public class RemoveColinearBendsStageTest {

  private static Edge straightEdgeWithBends(DefaultLayoutGraph g) {
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize(a, 10, 10);
    g.setCenter(a, 0, 0);
    g.setSize(b, 10, 10);
    g.setCenter(b, 100, 0);
    Edge e = g.createEdge(a, b);
    EdgeLayout el = g.getLayout(e);
    el.addPoint(20, 0);      // straight on
    el.addPoint(50, 0);      // the path turns back here
    el.addPoint(30, 0);      // and turns forward again
    el.addPoint(70, 0.001);  // collinear only after rounding to 2 decimals
    return e;
  }

  @Test
  public void removesCollinearBends() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Edge e = straightEdgeWithBends(g);
    new RemoveColinearBendsStage().doLayout(g);
    // Turn-backs count as collinear here, so all four bends go.
    assertEquals(0, g.getLayout(e).pointCount());
  }

  @Test
  public void keepsTurnBackBendsWhenRemovingStraightOnly() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Edge e = straightEdgeWithBends(g);
    RemoveColinearBendsStage stage = new RemoveColinearBendsStage();
    stage.setRemoveStraightOnly(true);
    stage.doLayout(g);
    EdgeLayout el = g.getLayout(e);
    // Only the reversal points (50, 0) and (30, 0) survive; (20, 0) and (70, 0.001) are dropped.
    assertEquals(2, el.pointCount());
    assertEquals(new YPoint(50, 0), el.getPoint(0));
    assertEquals(new YPoint(30, 0), el.getPoint(1));

    // with scale 4 the rounding no longer hides the 0.001 offset
    e = straightEdgeWithBends(g);
    // The new edge is in the same graph; it keeps three bends: the two turn-backs plus (70,
    // 0.001).
    stage.setScale(4);
    stage.doLayout(g);
    assertEquals(3, g.getLayout(e).pointCount());
  }
}
