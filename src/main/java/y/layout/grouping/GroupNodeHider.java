/*
 * Runs the core layouter with group nodes hidden, for canLayout as well as doLayout, and unhides
 * everything afterwards. Nothing is hidden unless the graph carries all three grouping providers.
 * Then every group node with children is hidden, and childless group nodes too while
 * hidingEmptyGroupNodes is on, which is the default.
 */
package y.layout.grouping;

import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.util.GraphHider;

/**
 * Hides the group nodes of a grouped graph, with their edges, while the core layouter runs.
 */
public class GroupNodeHider extends AbstractLayoutStage {
  private boolean hidingEmptyGroupNodes = true;

  public void setHidingEmptyGroupNodes(boolean hidingEmptyGroupNodes) {
    this.hidingEmptyGroupNodes = hidingEmptyGroupNodes;
  }

  public boolean canLayout(LayoutGraph graph) {
    GraphHider hider = hideGroups(graph);
    boolean result = canLayoutCore(graph);
    hider.unhideAll();
    return result;
  }

  public void doLayout(LayoutGraph graph) {
    GraphHider hider = hideGroups(graph);
    doLayoutCore(graph);
    hider.unhideAll();
  }

  private GraphHider hideGroups(LayoutGraph graph) {
    GraphHider hider = new GraphHider(graph);
    if (Grouping.isGrouped(graph)) {
      Grouping grouping = new Grouping(graph);
      NodeList groups = new NodeList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (grouping.isGroupNode(nc.node()) && (hidingEmptyGroupNodes || grouping.hasChildren(nc.node()))) {
          groups.add(nc.node());
        }
      }
      // The grouping only serves to pick the nodes, so it is disposed before the hiding starts.
      grouping.dispose();
      hider.hide(groups);
    }
    return hider;
  }
}
