package y.io.graphml.input;

/**
 * Called back by a {@link GraphMLParseContext} for each XML node to read; sets a result on the
 * event when it has read the node.
 */
public interface DeserializationHandler {
  void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException;
}
