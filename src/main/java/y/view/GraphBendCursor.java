package y.view;

import java.util.ArrayList;

import y.base.EdgeCursor;

/**
 * A cursor over all bends of all edges of a graph (a snapshot taken at creation).
 */
public class GraphBendCursor extends BendList.ArrayCursor {
  public GraphBendCursor(Graph2D g) {
    super(collect(g));
  }

  static Object[] collect(Graph2D g) {
    ArrayList all = new ArrayList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      all.addAll(g.getRealizer(ec.edge()).bends);
    }
    return all.toArray();
  }
}
