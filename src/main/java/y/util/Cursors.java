/*
 * Builds node and edge cursors by handing a collection's iterator to a new NodeList or EdgeList
 * and returning that list's cursor.
 */
package y.util;

import java.util.Collection;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Cursors over plain collections (snapshots).
 */
public class Cursors {
  private Cursors() {
  }

  public static NodeCursor createNodeCursor(Collection c) {
    return new NodeList(c.iterator()).nodes();
  }

  public static EdgeCursor createEdgeCursor(Collection c) {
    return new EdgeList(c.iterator()).edges();
  }
}
