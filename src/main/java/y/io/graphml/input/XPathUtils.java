package y.io.graphml.input;

import org.w3c.dom.Node;

/**
 * Child element look-ups on a namespace-aware DOM.
 */
public class XPathUtils {
  private XPathUtils() {
  }

  /**
   * The first child element with the given local name and namespace, or null.
   */
  public static Node selectFirstChildElement(Node parent, String localName, String ns) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
        return n;
      }
    }
    return null;
  }

  /**
   * The first child element, or null; text, comments and the like are skipped.
   */
  public static Node selectFirstSignificantChild(Node parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        return n;
      }
    }
    return null;
  }
}
