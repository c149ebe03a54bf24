package y.layout.radial;

import java.util.Comparator;

import y.base.ListCell;
import y.base.YList;

/**
 * An entry on a ring of the radial layout: its place in the ring order, its parent and children in
 * the tree of sectors, its sector, and the chain links of an edge that is not part of the tree.
 */
class LayoutInfo {
  /** Ring index. */
  int layer;
  /** Position in the ring as given by the sequencer. */
  int order;
  LayoutInfo parent;
  final YList children = new YList();
  double diameter;
  double sectorStart;
  double sectorSize;
  double maxSize;
  double weight;
  double minArcLength;
  /** Non-zero for entries that own a sector (nodes and entries with children), 0 for plain bends. */
  double extent;
  /** The inner entry whose bend chain leads to this entry. */
  LayoutInfo origin;
  /** Bend chain links outward and inward; null when unset. */
  YList outgoing;
  YList incoming;

  LayoutInfo(int offset, int layer) {
    this.order = offset;
    this.layer = layer;
  }

  void addChild(LayoutInfo child) {
    children.add(child);
  }

  /** Links bend as the next entry of this entry's bend chain. */
  void addBend(LayoutInfo bend) {
    if (outgoing == null) {
      outgoing = new YList();
    }
    outgoing.add(bend);
    if (bend.incoming == null) {
      bend.incoming = new YList();
    }
    bend.incoming.add(this);
    bend.origin = this;
  }

  boolean isComplete() {
    return !children.isEmpty();
  }

  /** Sorts the children by ring order, in the whole subtree. */
  void refresh() {
    children.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((LayoutInfo) o1).order - ((LayoutInfo) o2).order;
      }
    });
    for (ListCell c = children.firstCell(); c != null; c = c.succ()) {
      ((LayoutInfo) c.getInfo()).refresh();
    }
  }

  /** Clears the values computed per sector pass. */
  void reset() {
    sectorStart = 0;
    sectorSize = 0;
    maxSize = 0;
    weight = 0;
    minArcLength = 0;
    extent = isComplete() || diameter > 0 ? 1 : 0;
  }

  /** The middle of the sector. */
  double getAngle() {
    return sectorStart + sectorSize / 2;
  }
}
