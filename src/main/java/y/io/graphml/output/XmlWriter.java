/* Plain stand-in for a streaming XML writer: builds a DOM and prints it at the end. */
package y.io.graphml.output;

import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a namespace-aware DOM document element by element. Elements of the graphics namespace get
 * the prefix "y", all others are unprefixed. {@link #write(Writer)} prints the document without
 * indentation, so mixed text content stays as written.
 */
public class XmlWriter {
  static final String Y_NS = "http://www.yworks.com/xml/graphml";

  private final Document document;
  private Node current;

  public XmlWriter() {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    try {
      document = f.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
    current = document;
  }

  public void writeStartElement(String localName, String ns) {
    Element e = document.createElementNS(ns, Y_NS.equals(ns) ? "y:" + localName : localName);
    current.appendChild(e);
    current = e;
  }

  public void writeEndElement() {
    current = current.getParentNode();
  }

  public void writeText(String text) {
    current.appendChild(document.createTextNode(text));
  }

  public void writeAttribute(String name, String value) {
    ((Element) current).setAttribute(name, value);
  }

  public void writeAttribute(String name, double value) {
    writeAttribute(name, Double.toString(value));
  }

  public void writeAttribute(String name, int value) {
    writeAttribute(name, Integer.toString(value));
  }

  public void writeAttribute(String name, boolean value) {
    writeAttribute(name, Boolean.toString(value));
  }

  /**
   * Prints the document as XML text.
   */
  public void write(Writer out) throws GraphMLWriteException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "no");
      t.transform(new DOMSource(document), new StreamResult(out));
    } catch (TransformerException e) {
      throw new GraphMLWriteException("Can't print the document", e);
    }
  }
}
