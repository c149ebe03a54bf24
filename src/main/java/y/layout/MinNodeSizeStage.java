/*
 * Records the original size of each node narrower or lower than the minimum in a map, grows only
 * those nodes for the core run, then restores them from that map. Nodes already at least 1 x 1 are
 * never recorded or resized.
 */
package y.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * Enlarges nodes smaller than 1 x 1 around their centers while the core layouter runs and gives
 * them back their sizes, keeping the new centers, afterwards.
 */
public class MinNodeSizeStage extends AbstractLayoutStage {
  private static final double MIN_SIZE = 1.0;

  public MinNodeSizeStage(Layouter core) {
    super(core);
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    Map sizes = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      YDimension size = graph.getSize(v);
      // A node of 0.5 x 3 is recorded and becomes 1 x 3. Its center is read first so that
      // setCenter can put it back on the same center after the resize.
      if (size.getWidth() < MIN_SIZE || size.getHeight() < MIN_SIZE) {
        YPoint c = graph.getCenter(v);
        sizes.put(v, size);
        graph.setSize(v, Math.max(MIN_SIZE, size.getWidth()), Math.max(MIN_SIZE, size.getHeight()));
        graph.setCenter(v, c);
      }
    }
    doLayoutCore(graph);
    for (Iterator it = sizes.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      Node v = (Node) entry.getKey();
      // The center the core layouter chose is read before the old size is set back, so shrinking
      // keeps that center rather than drifting.
      YPoint c = graph.getCenter(v);
      graph.setSize(v, (YDimension) entry.getValue());
      graph.setCenter(v, c);
    }
  }
}
