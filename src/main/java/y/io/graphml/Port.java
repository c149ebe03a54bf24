package y.io.graphml;

/**
 * Marker for objects that GraphML writes as ports.
 */
public interface Port {
}
