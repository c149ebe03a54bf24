package y.io.graphml.output;

/**
 * Thrown when an item can't be written.
 */
public class GraphMLWriteException extends Exception {
  public GraphMLWriteException(String message) {
    super(message);
  }

  public GraphMLWriteException(String message, Throwable cause) {
    super(message, cause);
  }
}
