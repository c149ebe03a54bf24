package y.layout.radial;

/**
 * Stand-in for orthogonal routing, which RadialLayouter cannot select: routes like the polyline
 * router.
 */
class OrthogonalEdgeRouter extends PolylineEdgeRouter {
}
