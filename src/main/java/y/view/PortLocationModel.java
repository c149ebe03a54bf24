package y.view;

import y.geom.YPoint;

/**
 * Computes the location of a node port from a parameter.
 */
public interface PortLocationModel {
  /**
   * The absolute location of the port for the given parameter.
   */
  YPoint getLocation(NodePort port, PortLocationModelParameter parameter);

  /**
   * A parameter that puts a port of the given realizer at (or as close as possible to) the absolute location.
   */
  PortLocationModelParameter createParameter(NodeRealizer owner, YPoint location);
}
