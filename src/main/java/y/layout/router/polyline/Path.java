package y.layout.router.polyline;

import java.util.ArrayList;

/**
 * A chain of cell entrances from a source cell to a target cell. Equality is identity.
 */
public class Path {
  private final ArrayList entrances;

  Path(ArrayList entrances) {
    this.entrances = entrances;
  }

  /** The live list of entrances. */
  ArrayList getEntrances() {
    return entrances;
  }

  public int length() {
    return entrances.size();
  }

  public CellEntrance getEntrance(int i) {
    return (CellEntrance) entrances.get(i);
  }

  public void setEntrance(int i, CellEntrance entrance) {
    entrances.set(i, entrance);
  }

  public int positionOf(CellEntrance entrance) {
    return entrances.indexOf(entrance);
  }
}
