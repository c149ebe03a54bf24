package y.layout.router.polyline;

import y.layout.Direction;

/**
 * A step of the path search into a partition cell: the cell, the direction of the step, the
 * border crossed and the entrance the step came from. Equality is identity.
 */
public class CellEntrance {
  private final PartitionCell cell;
  private final Direction enterDirection;
  private OrthogonalInterval enterInterval;
  private CellEntrance previousEntrance;
  private double costs;

  public CellEntrance(PartitionCell cell, Direction enterDirection, OrthogonalInterval enterInterval,
                      CellEntrance previousEntrance, double costs) {
    this.cell = cell;
    this.enterDirection = enterDirection;
    this.enterInterval = enterInterval;
    this.previousEntrance = previousEntrance;
    this.costs = costs;
  }

  public CellEntrance(CellEntrance other) {
    this(other.cell, other.enterDirection, other.enterInterval, other.previousEntrance, other.costs);
  }

  public PartitionCell getCell() {
    return cell;
  }

  public Direction getEnterDirection() {
    return enterDirection;
  }

  public OrthogonalInterval getEnterInterval() {
    return enterInterval;
  }

  public void setEnterInterval(OrthogonalInterval enterInterval) {
    this.enterInterval = enterInterval;
  }

  public CellEntrance getPreviousEntrance() {
    return previousEntrance;
  }

  public void setPreviousEntrance(CellEntrance previousEntrance) {
    this.previousEntrance = previousEntrance;
  }

  public double getCosts() {
    return costs;
  }

  public void setCosts(double costs) {
    this.costs = costs;
  }
}
