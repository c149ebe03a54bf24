/* Plain stand-in for a full GraphML writer: a handler list and an XmlWriter, no graph traversal or keys. */
package y.io.graphml.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the writer and the serialization handlers; {@link #serialize(Object)} offers an item to
 * the handlers in the order they were added until one of them handles it.
 */
public class GraphMLWriteContext {
  private final XmlWriter writer;
  private final List handlers = new ArrayList();

  public GraphMLWriteContext(XmlWriter writer) {
    this.writer = writer;
  }

  public XmlWriter getWriter() {
    return writer;
  }

  public void addSerializationHandler(SerializationHandler handler) {
    handlers.add(handler);
  }

  /**
   * Writes the item with the first handler that takes it. Null writes nothing; an item no handler
   * takes is an error.
   */
  public void serialize(Object item) throws GraphMLWriteException {
    if (item == null) {
      return;
    }
    SerializationEvent event = new SerializationEvent(this, writer, item);
    for (int i = 0; i < handlers.size() && !event.isHandled(); i++) {
      ((SerializationHandler) handlers.get(i)).onHandleSerialization(event);
    }
    if (!event.isHandled()) {
      throw new GraphMLWriteException("No handler for " + item.getClass().getName());
    }
  }
}
