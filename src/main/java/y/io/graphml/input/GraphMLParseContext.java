/* Plain stand-in for a full GraphML reader: a handler list, current objects and properties; the caller walks the document. */
package y.io.graphml.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import y.base.Graph;

/**
 * Holds the graph being read, the deserialization handlers, a stack of current objects (e.g. the
 * edge whose data is read) and deserialization properties. {@link #deserialize(Node)} offers a
 * node to the handlers in the order they were added
 * until one of them sets a result.
 */
public class GraphMLParseContext {
  private final Graph graph;
  private final List handlers = new ArrayList();
  private final List currentObjects = new ArrayList();
  private final Map properties = new HashMap();
  private final Map lookups = new HashMap();

  public GraphMLParseContext(Graph graph) {
    this.graph = graph;
  }

  /**
   * Parses a document with a namespace-aware DOM parser.
   */
  public static Document parse(InputStream in) throws GraphMLParseException {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    try {
      return f.newDocumentBuilder().parse(in);
    } catch (ParserConfigurationException e) {
      throw new GraphMLParseException("Can't parse", e);
    } catch (SAXException e) {
      throw new GraphMLParseException("Can't parse", e);
    } catch (IOException e) {
      throw new GraphMLParseException("Can't parse", e);
    }
  }

  public Graph getGraph() {
    return graph;
  }

  public void addDeserializationHandler(DeserializationHandler handler) {
    handlers.add(handler);
  }

  /**
   * The result of the first handler that takes the node. Null reads as null; a node no handler
   * takes is an error.
   */
  public Object deserialize(Node node) throws GraphMLParseException {
    if (node == null) {
      return null;
    }
    DeserializationEvent event = new DeserializationEvent(this, node);
    for (int i = 0; i < handlers.size() && !event.isHandled(); i++) {
      ((DeserializationHandler) handlers.get(i)).onHandleDeserialization(event);
    }
    if (!event.isHandled()) {
      throw new GraphMLParseException("No handler for " + node.getNodeName());
    }
    return event.getResult();
  }

  public void pushCurrentObject(Object o) {
    currentObjects.add(o);
  }

  /**
   * The innermost current object, or null.
   */
  public Object getCurrentObject() {
    return currentObjects.isEmpty() ? null : currentObjects.get(currentObjects.size() - 1);
  }

  public void setDeserializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  public Object getDeserializationProperty(Object key) {
    return properties.get(key);
  }

  /**
   * Registers the object {@link #lookup(Class)} returns for the class.
   */
  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }

  /**
   * The object registered for the class, or null.
   */
  public Object lookup(Class type) {
    return lookups.get(type);
  }
}
