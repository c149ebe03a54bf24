package y.layout;

import java.util.Iterator;

import y.base.YList;
import y.geom.YPoint;

/**
 * Chooses among label candidates.
 */
class LabelCandidateChooser {
  private LabelCandidateChooser() {
  }

  /**
   * The first candidate whose box centre lies nearest to <code>p</code>, or null if there is none.
   */
  static LabelCandidate nearest(YList candidates, YPoint p) {
    LabelCandidate best = null;
    double bestDist = Double.POSITIVE_INFINITY;
    for (Iterator it = candidates.iterator(); it.hasNext(); ) {
      LabelCandidate lc = (LabelCandidate) it.next();
      double dist = YPoint.distance(lc.getBox().getCenter(), p);
      if (dist < bestDist) {
        bestDist = dist;
        best = lc;
      }
    }
    return best;
  }
}
