package y.layout.hierarchic.incremental;

import y.base.NodeList;

/**
 * One layer of a hierarchic layout (type 0 = normal); its list holds the nodes in sequence order.
 */
public interface Layer {
  byte getType();

  NodeList getList();
}
