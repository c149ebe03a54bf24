package y.io.graphml.output;

/**
 * One item handed to the serialization handlers, with the writer and context to write it with.
 */
public class SerializationEvent {
  private final GraphMLWriteContext context;
  private final XmlWriter writer;
  private final Object item;
  private boolean handled;

  public SerializationEvent(GraphMLWriteContext context, XmlWriter writer, Object item) {
    this.context = context;
    this.writer = writer;
    this.item = item;
  }

  public Object getItem() {
    return item;
  }

  public XmlWriter getWriter() {
    return writer;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  public boolean isHandled() {
    return handled;
  }

  public void setHandled(boolean handled) {
    this.handled = handled;
  }
}
