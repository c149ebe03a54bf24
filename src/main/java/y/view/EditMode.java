package y.view;

import y.base.Node;

/*
 * Plain stand-in for a full edit mode: no bends, labels, ports, resizing or marquee selection.
 */

/**
 * The default editing mode: a click selects the node under the mouse (or clears the selection),
 * a drag from a selected node moves the selected nodes, and a drag from an unselected node hands
 * over to the CreateEdgeMode child, which creates an edge from that node.
 */
public class EditMode extends ViewMode {
  final CreateEdgeMode createEdgeMode = new CreateEdgeMode();
  boolean allowEdgeCreation = true;
  Node pressNode;
  double lastX, lastY;
  boolean dragged;

  public ViewMode getCreateEdgeMode() {
    return createEdgeMode;
  }

  public boolean doAllowEdgeCreation() {
    return allowEdgeCreation;
  }

  public void allowEdgeCreation(boolean allow) {
    allowEdgeCreation = allow;
  }

  public void mousePressed(double x, double y) {
    pressNode = getHitInfo(x, y).getHitNode();
    lastX = x;
    lastY = y;
    dragged = false;
  }

  public void mouseDragged(double x, double y) {
    Graph2D graph = view.getGraph2D();
    if (!dragged && pressNode != null && !graph.isSelected(pressNode) && doAllowEdgeCreation()) {
      pressNode = null;
      setChild(getCreateEdgeMode(), lastPressEvent, lastDragEvent);
      return;
    }
    dragged = true;
    if (pressNode != null && graph.isSelected(pressNode)) {
      graph.moveNodes(graph.selectedNodes(), x - lastX, y - lastY);
      graph.updateViews();
    }
    lastX = x;
    lastY = y;
  }

  public void mouseReleased(double x, double y) {
    if (!dragged) {
      Graph2D graph = view.getGraph2D();
      graph.unselectAll();
      if (pressNode != null) {
        graph.setSelected(pressNode, true);
      }
      graph.updateViews();
    }
    pressNode = null;
  }
}
