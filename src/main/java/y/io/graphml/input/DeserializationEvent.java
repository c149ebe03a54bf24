package y.io.graphml.input;

import org.w3c.dom.Node;

/**
 * One XML node handed to the deserialization handlers; setting a result marks it handled.
 */
public class DeserializationEvent {
  private final GraphMLParseContext context;
  private final Node node;
  private Object result;
  private boolean handled;

  public DeserializationEvent(GraphMLParseContext context, Node node) {
    this.context = context;
    this.node = node;
  }

  public Node getXmlNode() {
    return node;
  }

  public GraphMLParseContext getContext() {
    return context;
  }

  public void setResult(Object result) {
    this.result = result;
    handled = true;
  }

  public Object getResult() {
    return result;
  }

  public boolean isHandled() {
    return handled;
  }
}
