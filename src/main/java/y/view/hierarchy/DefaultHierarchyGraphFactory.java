package y.view.hierarchy;

import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * Supplies the realizers of new group and folder nodes: a proxy that holds a copy of the default
 * group realizer (index 0) and of the default folder realizer (index 1).
 */
public class DefaultHierarchyGraphFactory {
  NodeRealizer groupRealizer = new GroupNodeRealizer();
  NodeRealizer folderRealizer = new GroupNodeRealizer();

  public DefaultHierarchyGraphFactory() {
    ((GroupNodeRealizer) folderRealizer).setGroupClosed(true);
  }

  public NodeRealizer getDefaultGroupNodeRealizer() {
    return groupRealizer;
  }

  public void setDefaultGroupNodeRealizer(NodeRealizer r) {
    groupRealizer = r;
  }

  public NodeRealizer getDefaultFolderNodeRealizer() {
    return folderRealizer;
  }

  public void setDefaultFolderNodeRealizer(NodeRealizer r) {
    folderRealizer = r;
  }

  /**
   * A new proxy realizer, placed like its delegate: the folder copy if folder is true, else the group copy.
   */
  public ProxyShapeNodeRealizer createNodeRealizer(boolean folder) {
    ProxyShapeNodeRealizer r = new ProxyShapeNodeRealizer();
    NodeRealizer group = groupRealizer.createCopy();
    NodeRealizer fold = folderRealizer.createCopy();
    r.addRealizer(group);
    r.addRealizer(fold);
    NodeRealizer d = folder ? fold : group;
    r.setSize(d.getWidth(), d.getHeight());
    r.setLocation(d.getX(), d.getY());
    r.setRealizerDelegate(d);
    while (d.labelCount() > 0) {
      r.addLabel(d.getLabel(0));
      d.removeLabel(0);
    }
    return r;
  }
}
