package y.io.graphml.graph2d;

/**
 * Node realizer serializer base; only its flow flag is read here.
 */
public abstract class AbstractNodeRealizerSerializer {
  /** Flow flag read by the label serializers; stays 0. */
  public static int controlFlag;
}
