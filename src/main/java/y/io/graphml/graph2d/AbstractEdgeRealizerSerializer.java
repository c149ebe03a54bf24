package y.io.graphml.graph2d;

/**
 * Edge realizer serializer base; only its property key is read here.
 */
public abstract class AbstractEdgeRealizerSerializer {
  /** Key of the deserialization property that holds the EdgeRealizer being read. */
  public static final Object CURRENT_EDGE_REALIZER = "y.io.graphml.graph2d.currentEdgeRealizer";
}
