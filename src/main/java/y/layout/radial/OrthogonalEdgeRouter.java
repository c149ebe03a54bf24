package y.layout.radial;

/**
 * A plain stand-in for orthogonal radial routing, which RadialLayouter cannot select: it routes
 * like the polyline router.
 */
class OrthogonalEdgeRouter extends PolylineEdgeRouter {
}
