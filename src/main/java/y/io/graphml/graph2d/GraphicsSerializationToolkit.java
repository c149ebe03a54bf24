/* Plain stand-in for a full label graphics toolkit: geometry, sizing and text only, no fonts or colours. */
package y.io.graphml.graph2d;

import java.awt.Insets;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeLabel;
import y.view.YLabel;

/**
 * Label geometry attributes. x and y are the centre of the label box relative to the source
 * intersection of the label's edge realizer (relative to the origin for a label without one);
 * width, height, upX and upY give the box's size and up vector; autoSizePolicy, the four insets and
 * contentWidth and contentHeight give what the label's size comes from.
 */
public class GraphicsSerializationToolkit {
  private GraphicsSerializationToolkit() {
  }

  public static void serializeLabelGraphics(XmlWriter writer, YLabel label, GraphMLWriteContext ctx) throws GraphMLWriteException {
    OrientedRectangle box = label.getOrientedBox();
    YPoint c = box.getCenter();
    Point2D src = origin(label);
    writer.writeAttribute("x", c.x - src.getX());
    writer.writeAttribute("y", c.y - src.getY());
    writer.writeAttribute("width", box.getWidth());
    writer.writeAttribute("height", box.getHeight());
    writer.writeAttribute("upX", box.getUpX());
    writer.writeAttribute("upY", box.getUpY());
    Insets in = label.getInsets();
    writer.writeAttribute("autoSizePolicy", label.getAutoSizePolicy());
    writer.writeAttribute("topInset", in.top);
    writer.writeAttribute("leftInset", in.left);
    writer.writeAttribute("bottomInset", in.bottom);
    writer.writeAttribute("rightInset", in.right);
    writer.writeAttribute("contentWidth", label.getWidth() - in.left - in.right);
    writer.writeAttribute("contentHeight", label.getHeight() - in.top - in.bottom);
  }

  static Point2D origin(YLabel label) {
    if (label instanceof EdgeLabel && ((EdgeLabel) label).getOwner() != null) {
      return ((EdgeLabel) label).getOwner().getSourceIntersection();
    }
    return new Point2D.Double();
  }

  /**
   * Lets the hook configure the label, sets the sizing attributes if all are there, then sets its
   * text: the element's own text content, or empty if hasText is false.
   */
  public static void parseLabelGraphics(Node node, YLabel label, LabelConfigurator hook, GraphMLParseContext ctx) throws GraphMLParseException {
    hook.configure(label, node, ctx);
    String[] names = {"autoSizePolicy", "topInset", "leftInset", "bottomInset", "rightInset", "contentWidth", "contentHeight"};
    double[] v = new double[names.length];
    int found = 0;
    for (int i = 0; i < names.length; i++) {
      Node a = node.getAttributes().getNamedItem(names[i]);
      if (a != null) {
        v[i] = Double.parseDouble(a.getNodeValue());
        found++;
      }
    }
    if (found == names.length) {
      label.setAutoSizePolicy((byte) v[0]);
      label.setInsets(new Insets((int) v[1], (int) v[2], (int) v[3], (int) v[4]));
      label.setContentSize(v[5], v[6]);
    }
    StringBuffer text = new StringBuffer();
    Node hasText = node.getAttributes().getNamedItem("hasText");
    if (hasText == null || !"false".equals(hasText.getNodeValue())) {
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
          text.append(n.getNodeValue());
        }
      }
    }
    label.setText(text.toString());
  }

  /**
   * The label box given by the geometry attributes, with the centre relative to (srcX, srcY);
   * null if they are missing.
   */
  public static OrientedRectangle parseLabelBox(Node node, double srcX, double srcY) {
    String[] names = {"x", "y", "width", "height", "upX", "upY"};
    double[] v = new double[names.length];
    for (int i = 0; i < names.length; i++) {
      Node a = node.getAttributes().getNamedItem(names[i]);
      if (a == null) {
        return null;
      }
      v[i] = Double.parseDouble(a.getNodeValue());
    }
    OrientedRectangle box = new OrientedRectangle(0, 0, v[2], v[3], v[4], v[5]);
    box.setCenter(srcX + v[0], srcY + v[1]);
    return box;
  }

  /**
   * Hook that may configure a label from its element before the text is read.
   */
  public interface LabelConfigurator {
    boolean configure(YLabel label, Node node, GraphMLParseContext ctx);
  }
}
