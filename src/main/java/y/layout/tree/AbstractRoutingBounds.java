package y.layout.tree;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * Abstract class to manage a collection of {@link y.layout.tree.AbstractRoutingBounds.RoutingBound} instances
 * with the ability to move the reference point of the context so that all RoutingBounds are
 * aligned according to the chosen side.
 *
 * This class is able to collect bounds of drawn nodes and nodes to be drawn in next steps to build available directions for
 * the edge routing.
 */
abstract class AbstractRoutingBounds {
    /**
     * Padding applied by the *Padded aligners when addMargin is true; it widens a bound on every
     * side, so a point at x=100 yields minX 80 and maxX 120.
     */
    static final double MARGIN = 20.0d;
    static final int SIDE_NORTH = 0;
    static final int SIDE_EAST = 1;
    static final int SIDE_SOUTH = 2;
    static final int SIDE_WEST = 3;

    protected List bounds = new ArrayList();
    protected SubtreeShapeView context;

    protected AbstractRoutingBounds(SubtreeShapeView ctx) {
    	context = ctx;
    }

    void addBound(RoutingBound bound) {
        // Bounds without a first point are rejected because every min/max getter dereferences it.
        if (!bound.isComplete()) {
            throw new IllegalArgumentException("RoutingBound is not complete "+ bound);
        }
        bounds.add(bound);
    }

    RoutingBound getBound(int index) {
        return (RoutingBound)bounds.get(index);
    }

    private RoutingBound getAdjustedBound(int index, boolean withMargin) {
        RoutingBound result = getBound(index);
        if (withMargin) {
            // Works on a copy, so the stored bound keeps its own padding.
            result = result.withPadding(MARGIN);
        }

        return result;
    }

    int getBoundCount() {
        return bounds.size();
    }

    public BorderLine getTopBorder(int i) {
        return topBorderOf(getBound(i));
    }

    private BorderLine topBorderOf(RoutingBound bound) {
        // The border reads the current reference point, so its value changes with any later align
        // call.
        return new BorderLine(bound.getMinY(), getCurrentY(), getCurrentX());
    }

    public BorderLine getBottomBorder(int i) {
        return bottomBorderOf(getBound(i));
    }

    private BorderLine bottomBorderOf(RoutingBound bound) {
        return new BorderLine(getCurrentY(), bound.getMaxY(), getCurrentX());
    }

    void alignRight(int i) {
        alignRightTo(getAdjustedBound(i, false));
    }

    void alignRightPadded(int i, boolean addMargin) {
        alignRightTo(getAdjustedBound(i, addMargin));
    }

    void alignRightTo(RoutingBound bound) {
        setX(bound.getMaxX());
    }

    void alignLeft(int i) {
        alignLeftTo(getAdjustedBound(i, false));
    }

    void alignLeftPadded(int i, boolean addMargin) {
        alignLeftTo(getAdjustedBound(i, addMargin));
    }

    void alignLeftTo(RoutingBound bound) {
        setX(bound.getMinX());
    }


    void alignTop(int i) {
        alignTopTo(getAdjustedBound(i, false));
    }

    void alignTopPadded(int i, boolean addMargin) {
        alignTopTo(getAdjustedBound(i, addMargin));
    }

    void alignTopTo(RoutingBound bound) {
        setY(bound.getMinY());
    }

    void alignBottom(int i) {
        alignBottomTo(getAdjustedBound(i, false));
    }

    void alignBottomPadded(int i, boolean addMargin) {
        alignBottomTo(getAdjustedBound(i, addMargin));
    }

    void alignBottomTo(RoutingBound bound) {
        setY(bound.getMaxY());
    }


    private void setY(double y) {
        context.moveConnector(getCurrentX(), y);
    }

    private void setX(double x) {
        // Only x changes; the current y is passed through unchanged.
        context.moveConnector(x, getCurrentY());
    }

    protected double getCurrentX() {
        return context.getConnectorX();
    }

    protected double getCurrentY() {
        return context.getConnectorY();
    }


    /**
     * This class is used to collect the source- and targetnode and translate this to the visually seen bounds which may differ from the order depending to
     * the currently used angle.
     */
    static class NodeBounds extends AbstractRoutingBounds {

    	NodeBounds() {
    		// No context here: the align and border methods read it and must not be used on this
    		// instance.
    		super(null);
    	}

    	NodeBounds(SubtreeShapeView source, SubtreeShapeView target) {
            // The target doubles as the context whose reference point the aligners move.
            super(target);

            RoutingBound sourceBound = new RoutingBound();
            // Two opposite corners of the source; if they coincide, the bound keeps a single
            // point.
            sourceBound.addPoint(new YPoint(source.getMinX(), source.getMinY()));
    		sourceBound.addPoint(new YPoint(source.getMaxX(), source.getMaxY()));
            addBound(sourceBound);

            RoutingBound targetBound = new RoutingBound();
            targetBound.addPoint(new YPoint(target.getMinX(), target.getMinY()));
    		targetBound.addPoint(new YPoint(target.getMaxX(), target.getMaxY()));
            addBound(targetBound);
        }
    }

    /**
     * Holds the translated source point of an edge as a single point bound and appends
     * the target points of the context to the layout of that edge.
     */
    static class EdgeTargetBounds extends AbstractRoutingBounds {

        private YPoint targetPoint;
        private EdgeLayout edgeLayout;
        private boolean appended;

        EdgeTargetBounds(AbstractRotatableNodePlacer.Matrix matrix, LayoutGraph graph, Edge e, SubtreeShapeView ctx) {
            super(ctx);

            edgeLayout = graph.getEdgeLayout(e);
            // Existing bends are dropped so that appendTargets starts from an empty point list.
            edgeLayout.clearPoints();

            // targetPoint holds the edge's absolute source point translated by the matrix; it is
            // the only point of this bound.
            targetPoint = AbstractRotatableNodePlacer.translatePoint(matrix, graph.getSourcePointAbs(e));

            RoutingBound bound = new RoutingBound();
            bound.addPoint(new YPoint(targetPoint.getX(), targetPoint.getY()));
            addBound(bound);

        }

        YPoint getTargetPoint() {
            return targetPoint;
        }

        void appendTargets() {
            // Allowed once per instance; a second call, also through commitTarget, throws.
            if (appended) throw new IllegalStateException("TargetPoints already have beend appended");
            context.updateConnector();
            context.getShape().appendTargetPoints(edgeLayout);
            appended = true;
        }

        public void moveToTarget() {
            context.moveConnector(targetPoint.getX(), targetPoint.getY());
        }

        public void commitTarget() {
            // The context is moved to the target before its points are appended.
            moveToTarget();
            appendTargets();
            context.updateGeometry();
            context.updateConnector();
        }
    }

    /**
     * Simple container class to translate bounds which are either one point or two different points.
     */
    static class RoutingBound {

        private YPoint firstPoint;
        private YPoint secondPoint;
        private double padding;

        RoutingBound(){

        }

        /**
         * Shares the point references; the given padding replaces the source's padding instead of
         * adding to it, so repeated padding does not accumulate.
         */
        RoutingBound(RoutingBound routingBounds, double padding) {
            this.padding = padding;
            this.firstPoint = routingBounds.firstPoint;
            this.secondPoint = routingBounds.secondPoint;
        }

        RoutingBound(YPoint first, YPoint second) {
            this.firstPoint = first;
            this.secondPoint = second;
        }

        RoutingBound(YPoint first) {
            this.firstPoint = first;
        }

        /**
         * Sets the first point of the {@link y.layout.tree.AbstractRoutingBounds.RoutingBound} if none is set yet,
         * otherwise appends a new point if one point is already set.
         * If two points are set, an IllegalStateException is thrown. A point equal to the first point is ignored, where a point
         * is considered to be <code>equals</code> if {@link java.lang.Object#equals(Object)} returns true.
         */
        void addPoint(YPoint point1) {
            if (firstPoint == null) {
                firstPoint = point1;
            } else {
                // A duplicate of the first point keeps the bound a single point; a third distinct
                // point throws.
                if (firstPoint.equals(point1)) {
                    return;
                } else if (secondPoint == null ) {
                    secondPoint = point1;
                } else {
                    throw new IllegalStateException("RoutingBound still has two points assigned");
                }
            }
        }

        RoutingBound withPadding(double padding) {
            return new RoutingBound(this, padding);
        }

        /**
         * Returns true if the {@link y.layout.tree.AbstractRoutingBounds.RoutingBound} has at least one point set.
         */
        boolean isComplete() {
            // A single point is enough; the second point is optional.
            return firstPoint != null;
        }

        double getPadding() {
            return padding;
        }

        double getWidth() {
            return getMaxX() - getMinX();
        }

        double getMaxX() {
            // Padding grows a one-point bound into a square of side 2 * padding centred on that
            // point.
            if (secondPoint == null) {
                return firstPoint.getX() + padding;
            }
            return Math.max(firstPoint.getX() + padding, secondPoint.getX() + padding);
        }

        double getMinX() {
            if (secondPoint == null) {
                return firstPoint.getX() - padding;
            }
            return Math.min(firstPoint.getX() - padding, secondPoint.getX() - padding);
        }

        double getHeight() {
            return getMaxY() - getMinY();
        }

        double getMaxY() {
            if (secondPoint == null) {
                return firstPoint.getY() + padding;
            }
            return Math.max(firstPoint.getY() + padding, secondPoint.getY() + padding);
        }

        double getMinY() {
            if (secondPoint == null) {
                return firstPoint.getY() - padding;
            }
            return Math.min(firstPoint.getY() - padding, secondPoint.getY() - padding);
        }

        YPoint getSecondPoint() {
            return secondPoint;
        }

        YPoint getFirstPoint() {
            return firstPoint;
        }

        /**
         * Padding is ignored, so a padded copy equals its source; hashCode follows the same rule.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RoutingBound that = (RoutingBound) o;

            if (firstPoint != null ? !firstPoint.equals(that.firstPoint) : that.firstPoint != null) return false;
            if (secondPoint != null ? !secondPoint.equals(that.secondPoint) : that.secondPoint != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (firstPoint != null ? firstPoint.hashCode() : 0);
            result = 29 * result + (secondPoint != null ? secondPoint.hashCode() : 0);
            return result;
        }

        public String toString() {
            return "RoutingBound{" +
                    "point0=" + firstPoint +
                    ", point1=" + secondPoint +
                    " | width=" + getWidth() +
                    ", height=" + getHeight()+
                    '}';
        }
    }
}
