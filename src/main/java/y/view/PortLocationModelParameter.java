package y.view;

/**
 * A location parameter of a node port, interpreted by its model.
 */
public interface PortLocationModelParameter {
  PortLocationModel getModel();
}
