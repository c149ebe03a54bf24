package y.io.graphml.input;

/**
 * Thrown when a document or one of its elements can't be read.
 */
public class GraphMLParseException extends Exception {
  public GraphMLParseException(String message) {
    super(message);
  }

  public GraphMLParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
