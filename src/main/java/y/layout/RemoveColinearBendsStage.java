/*
 * Runs the core layout first, then removes bends that lie on a straight line between their
 * neighbours from every edge with at least one bend. Each edge's source point, bends and target
 * point are walked as a sliding window of three points. A bend is dropped when the three points
 * are collinear, either exactly or after rounding coordinates to `scale` decimal places. With
 * `removeStraightOnly` set, the path must also keep its direction through the bend. The bends are
 * written back only when something was removed.
 */
package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;

public class RemoveColinearBendsStage
  extends AbstractLayoutStage
{
  /**
   * Number of decimal places used by `roundPoint`: 2 gives a factor of 100.
   */
  private double scale = 2.0D;
  /**
   * When true, a collinear bend where the path turns back on itself is kept.
   */
  private boolean removeStraightOnly;
  
  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }
  
  public double getScale()
  {
    return this.scale;
  }
  
  public void setScale(double scale)
  {
    this.scale = scale;
  }
  
  public boolean isRemoveStraightOnly()
  {
    return this.removeStraightOnly;
  }
  
  public void setRemoveStraightOnly(boolean removeStraightOnly)
  {
    this.removeStraightOnly = removeStraightOnly;
  }
  
  public void doLayout(LayoutGraph graph)
  {
    boolean earlyExit = LayoutGraph.z;
    doLayoutCore(graph);
    EdgeCursor cursor = graph.edges();
    while (cursor.ok())
    {
      Edge edge = cursor.edge();
      EdgeLayout layout = graph.getLayout(edge);
      if (layout.pointCount() >= 1)
      {
        // source point, bends and target point of the edge
        YList points = new YList();
        points.add(graph.getSourcePointAbs(edge));
        int count = 0;
        for (;;)
        {
          if (count < layout.pointCount())
          {
            points.add(layout.getPoint(count));
            count++;
            if (earlyExit) {
              break;
            }
            continue;
          }
          points.add(graph.getTargetPointAbs(edge));
          count = points.size();
          break;
        }
        ListCell firstCell = points.firstCell();
        YPoint previous = (YPoint)firstCell.getInfo();
        ListCell middleCell = firstCell.succ();
        YPoint middle = (YPoint)middleCell.getInfo();
        ListCell nextCell = middleCell.succ();
        int result;
        for (;;)
        {
          if (nextCell != null)
          {
            YPoint next = (YPoint)nextCell.getInfo();
            ListCell followingCell = nextCell.succ();
            // `previous` is the last kept point, not simply the preceding cell, so a whole run of
            // collinear bends is tested against the same anchor and removed.
            result = isRedundantBend(previous, middle, next) ? 1 : 0;
            if (earlyExit) {
              break;
            }
            // A bend that fails the exact test is retried with rounded coordinates, so tiny
            // floating-point deviations do not keep it.
            if (result != 0)
            {
              points.removeCell(middleCell);
            }
            else if (isRedundantBend(roundPoint(previous), roundPoint(middle), roundPoint(next)))
            {
              points.removeCell(middleCell);
            }
            else
            {
              // the bend is kept, so it becomes the anchor for the next test
              previous = middle;
            }
            middleCell = nextCell;
            middle = next;
            nextCell = followingCell;
            continue;
          }
          // `result` takes the original point count, so that the size comparison below detects any
          // removal.
          result = count;
          break;
        }
        if (result != points.size())
        {
          // Strips the source and target end points so that only the remaining bends are written
          // back.
          points.pop();
          points.popLast();
          graph.setPoints(edge, points);
        }
      }
      cursor.next();
      if (earlyExit) {
        break;
      }
    }
  }
  
  private boolean isRedundantBend(YPoint first, YPoint middle, YPoint last)
  {
    return (Geom.collinear(first, middle, last)) && ((!this.removeStraightOnly) || (isSameDirection(first, middle, last)));
  }
  
  private boolean isSameDirection(YPoint first, YPoint middle, YPoint last)
  {
    // Each axis must be monotone through `middle`. For (0,0),(5,0),(2,0), x gives false versus
    // true, so the reversal is kept.
    return (first.x > middle.x == middle.x > last.x) && (first.y > middle.y == middle.y > last.y);
  }
  
  private YPoint roundPoint(YPoint point)
  {
    // For scale 2, x = 3.14159 becomes rint(314.159) / 100 = 3.14.
    double factor = Math.pow(10.0D, this.scale);
    return new YPoint(Math.rint(point.getX() * factor) / factor, Math.rint(point.getY() * factor) / factor);
  }
}
