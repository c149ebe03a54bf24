package y.io.graphml.output;

/**
 * Called back by a {@link GraphMLWriteContext} for each item to write; marks the event handled
 * when it has written the item.
 */
public interface SerializationHandler {
  void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException;
}
