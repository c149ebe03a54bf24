/*
 * GraphCopier uses this factory to build a new Graph2D through createGraph and fill it through
 * copyNode and copyEdge, each element getting a fresh copy of its realizer. The hierarchic
 * subclass then rebuilds the nesting in postCopyGraphData from the map of original nodes to their
 * copies.
 */
package y.view;

import java.util.Iterator;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * Copies Graph2D elements with copies of their realizers (read from the element's own graph).
 */
public class Graph2DCopyFactory implements GraphCopier.CopyFactory {
  public Graph2DCopyFactory() {
  }

  public Node copyNode(Graph target, Node n) {
    // The realizer is read from the graph the copied node belongs to, not from the target.
    return ((Graph2D) target).createNode(((Graph2D) n.getGraph()).getRealizer(n).createCopy());
  }

  public Edge copyEdge(Graph target, Node s, Node t, Edge e) {
    return ((Graph2D) target).createEdge(s, t, ((Graph2D) e.getGraph()).getRealizer(e).createCopy());
  }

  public Graph createGraph() {
    return new Graph2D();
  }

  public void preCopyGraphData(Graph from, Graph to) {
  }

  public void postCopyGraphData(Graph from, Graph to, Map nodeMap, Map edgeMap) {
  }

  /**
   * Also copies the hierarchy: copied groups become groups, copied folders (empty) folders, and
   * each copy gets the copy of its parent as parent.
   */
  public static class HierarchicGraph2DCopyFactory extends Graph2DCopyFactory {
    public HierarchicGraph2DCopyFactory() {
    }

    public void postCopyGraphData(Graph from, Graph to, Map nodeMap, Map edgeMap) {
      HierarchyManager hm = HierarchyManager.getInstance(from);
      // If the source has no hierarchy, there is nothing to rebuild.
      if (hm == null) {
        return;
      }
      HierarchyManager thm = HierarchyManager.getInstance(to);
      if (thm == null) {
        // A target without a hierarchy manager gets a new one.
        thm = new HierarchyManager((Graph2D) to);
      }
      // Groups and folders are converted in a separate pass, so the type of every copy is set
      // before any parent is assigned.
      for (Iterator it = nodeMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry en = (Map.Entry) it.next();
        Node n = (Node) en.getKey();
        if (hm.isGroupNode(n)) {
          thm.convertToGroupNode((Node) en.getValue());
        } else if (hm.isFolderNode(n)) {
          thm.convertToFolderNode((Node) en.getValue());
        }
      }
      for (Iterator it = nodeMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry en = (Map.Entry) it.next();
        Node p = hm.getParentNode((Node) en.getKey());
        // A parent that was not copied is skipped, so no parent is set here for that copy.
        if (p != null && nodeMap.get(p) != null) {
          thm.setParentNode((Node) en.getValue(), (Node) nodeMap.get(p));
        }
      }
    }
  }
}
