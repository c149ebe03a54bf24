package y.layout.tree;

import java.util.Comparator;

import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.util.Maps;

/**
 * A layouter for tree-structured graphs. All nodes are assumed to be
 * rectangular.
 * The tree layouter places the nodes of a tree so that all children of
 * a node appear on the same layer. Placement of the nodes directly
 * corresponds to the structure of the tree.
 * Furthermore the layouter may route edges in different modes.
 * Either they are routed straight from source to target,
 * or they are routed through the center of source node and then
 * straight to the target node.
 * Third possibility is that they are routed in a distributed way.
 */
class TreeLayouter2 extends CanonicMultiStageLayouter {

    private static final boolean ENABLE_CHECKS = false;

	/**
     * Structure of the tree
     */
    private TreeInfo treeInfo;

    /**
     * Local instance of the graph
     */
    private LayoutGraph graph;

	/**
     * Amount of horizontal space left between two neighboring nodes.
     */
    private double nodeSpacing = 2.0 * 10;

	/**
     * Amount of vertical space left between two neighboring layers.
     */
    private double layerSpacing = 4.0 * 10;

	/**
	 * Comparator used to sort the children of each node.
	 */
    private Comparator childComparator = new XCoordComparator();

	/**
	 * Mapping from nodes to <code>SubtreeProfile</code>s.
	 */
    private NodeMap profiles;

	/**
	 * Mode for routing all edges.
	 */
    private int routingMode = ROUTE_DIRECT;

	/**
	 * Mode for placing the ends of all edges at their nodes.
	 */
    private int edgeMode = ROUTE_DIRECT;

    /**
     * Value for {@link #setRoutingMode(int)} and {@link #setEdgeMode(int)}:
     * Routes the edges straight from the source to the target.
     */
    public final static int ROUTE_DIRECT = 0;

    /**
     * Value for {@link #setRoutingMode(int)} and {@link #setEdgeMode(int)}:
     * Routes the edges through the center of their source node.
     */
    public final static int ROUTE_FROM_CENTER = 1;

    /**
     * Value for {@link #setRoutingMode(int)} and {@link #setEdgeMode(int)}:
     * Routes the edges in a distributed fashion.
     */
    public final static int ROUTE_DISTRIBUTED = 2;

    /**
     * Aligns the nodes along their upper bounds.
     */
    public final static int ALIGN_TOP = 0;

    /**
     * Aligns the nodes along their centers.
     */
    public final static int ALIGN_CENTER = 1;

	/**
     * Sets a comparator that is used to sort the outgoing edges of each node.
     * If arg is <code>null</code>, no sorting is performed.
     */
    public void setComparator(final Comparator c) {
        childComparator = c;
    }

    /**
     * Dual to <code>setComparator</code>.
     */
    public Comparator getComparator() {
        return childComparator;
    }

    /**
     * Determines where the edges are attached to their nodes.
     */
    public void setEdgeMode(final int edgeMode) {
        this.edgeMode = edgeMode;
    }

    /**
     * Dual to <code>setEdgeMode</code>.
     */
    public int getEdgeMode() {
        return edgeMode;
    }

    /**
     * Determines if all edges are drawn straight or bundled.
     */
    public void setRoutingMode(final int routingMode) {
        this.routingMode = routingMode;
    }

    /**
     * Dual to <code>setRoutingMode</code>.
     */
    public int getRoutingMode() {
        return routingMode;
    }

    /**
     * Set the horizontal gap between any two nodes.
     * This gap is a lower bound, the actual gap may be bigger.
     */
    public void setNodeSpacing(final double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    /**
     * Dual to <code>setNodeSpacing</code>.
     */
    public double getNodeSpacing() {
        return nodeSpacing;
    }

    /**
     * Set the vertical gap between two nodes.
     * This gap is equal for all layers.
     */
    public void setLayerSpacing(final double layerSpacing) {
		this.layerSpacing = layerSpacing;
    }

    /**
     * Dual to <code>setLayerSpacing</code>.
     */
    public double getLayerSpacing() {
        return layerSpacing;
    }

    public boolean canLayoutCore(final LayoutGraph graph) {
        // Only trees are accepted; doLayoutCore throws WrongGraphStructure otherwise.
        return Trees.isTree(graph);
    }

    public void doLayoutCore(final LayoutGraph graph) {
		if (!canLayoutCore(graph)) {
            throw new WrongGraphStructure("Graph is not a tree");
        }

        // Edges are temporarily reversed to point away from the root; the returned list is undone
        // at the end.
        EdgeList reversedEdges = Trees.directTree(graph);
        this.graph = graph;
        treeInfo = new TreeInfo(graph);
        // Old bends are cleared, so the bends added later for ROUTE_FROM_CENTER are the only ones.
        LayoutTool.resetPaths(graph);

        profiles = graph.createNodeMap();

        if (!graph.isEmpty()) {
            // Order matters: children are sorted before profiles fix their left-to-right order,
            // offsets exist before x coordinates, and x coordinates are set before placeLayers
            // reads absolute port positions.
            sortChildren();
            computeProfiles(treeInfo.getRoot());
            assignXCoordinates(treeInfo);
            placeLayers(treeInfo);
        }

        while (!reversedEdges.isEmpty()) {
            Edge e = reversedEdges.popEdge();
            // The layout is reversed along with the edge, so bends and ports keep matching the
            // original direction.
            LayoutTool.reverseEdgeLayout(graph.getLayout(e));
            graph.reverseEdge(e);
        }

        graph.disposeNodeMap(profiles);
    }

    /**
     * Sorts the outgoing edges of every node with the child comparator.
     */
    private void sortChildren() {
        if (childComparator != null) {
            for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                n.sortOutEdges(childComparator);
            }
        }
    }

	/**
	 * Collects the heights of all the layers down to the leaf level.
	 */
	private void collectLayerHeights(final double[] levelHeights,
			int i, final Node n)
	{
		levelHeights[i] = Math.max(levelHeights[i], graph.getHeight(n));
		for (final NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
			Node m = nc.node();
			collectLayerHeights(levelHeights, i + 1, m);
		}
	}

    /**
     * Place all the layers level by level.
     * @param treeInfo the structure of the tree
     */
    private void placeLayers(final TreeInfo treeInfo) {
		YList[] lists = buildLayers(treeInfo);
		// Each layer is as tall as its tallest node.
		double[] heights = new double[lists.length];
		int i = 0;
		while (i < lists.length) {
			YList list = lists[i];
			double h = 0;
			YCursor yc = list.cursor();
			while (yc.ok()) {
				Node n = (Node)yc.current();
				h = Math.max(h, graph.getHeight(n));
				yc.next();
			}
			heights[i] = h;
			i++;
		}

        // Starting at -layerSpacing puts the bottom of layer 0 at heights[0]. Heights 30 and 50
        // with spacing 40: layer 0 centers at y=15, layer 1 spans 70..120 and centers at 95.
        double y = -layerSpacing;
		int lvl = 0;
		while (lvl < lists.length) {
			y += layerSpacing + heights[lvl];
			YList list = lists[lvl];
			YCursor yc = list.cursor();
			while (yc.ok()) {
				Node n = (Node)yc.current();
				graph.setCenter(n, graph.getCenterX(n), y - heights[lvl] /2);
				yc.next();
			}
			lvl++;
		}

		if (edgeMode == ROUTE_FROM_CENTER) {
			for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				NodeLayout ln = graph.getNodeLayout(e.source());
				// Ports go to the bottom center of the source and the top center of the target.
				graph.setSourcePointRel(e, new YPoint(0, ln.getHeight() / 2));
				NodeLayout ln2 = graph.getNodeLayout(e.target());
				graph.setTargetPointRel(e, new YPoint(0, -ln2.getHeight() / 2));
			}
		} else if (edgeMode == ROUTE_DISTRIBUTED) {
			for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node n = nc.node();
				if (n.outDegree() > 0) {
					// The source width is split into one slot per out edge, each port at its slot
					// center: width 60 with 3 edges gives x = -20, 0, 20.
					double delta = graph.getWidth(n) / n.outDegree();
					double curx = -graph.getWidth(n) / 2 + delta / 2;
					for (Edge e = n.firstOutEdge(); e != null;
						 e = e.nextOutEdge())
					{
						graph.setSourcePointRel(e, new YPoint(curx,
								graph.getHeight(n) / 2));
						graph.setTargetPointRel(e, new YPoint(0,
								-graph.getHeight(e.target()) / 2));
						curx += delta;
					}
				}
			}
		}

		// h0 tracks the bottom of layer j; both bends sit at h0 + 0.6 * layerSpacing, 24 below
		// layer j for spacing 40. Only nodes with more than one child get bends.
		if (routingMode == ROUTE_FROM_CENTER) {
			y = 0;
			double h0 = heights[0];
			for (int j = 0; j < lists.length - 1;) {
				YList list = lists[j];
				double h1 = h0 + layerSpacing;
				for (YCursor yc = list.cursor(); yc.ok(); yc.next()) {
					Node n = (Node)yc.current();
					if (n.outDegree() > 1) {
						for (final EdgeCursor ec = n.outEdges(); ec.ok();
							 ec.next())
						{
							YList l = graph.getPointList(ec.edge());
							l.add(new YPoint(graph.getSourcePointAbs
											 (ec.edge()).getX(),
											 h1 - layerSpacing / 2.5));
							l.add(new YPoint(graph.getTargetPointAbs(ec.edge()).getX(),
											 h1 - layerSpacing / 2.5));
							graph.setPoints(ec.edge(), l);
						}
					}
				}
				// ++j advances the loop; h0 moves to the bottom of the next layer.
				h0 = h1 + heights[++j];
			}
		}
    }

	/**
	 * <code>i[k]</code> contains the nodes on level <code>k</code>.
	 */
	private YList[] buildLayers(final TreeInfo treeInfo) {
		YList[] i = new YList[treeInfo.getLevelCount()];
		int j = 0;
		while (j < i.length) {
			i[j] = new YList(); j++;
		}
		NodeMap layer = Maps.createHashedNodeMap();
		Node start = treeInfo.getRoot();
		int level = 0;
		layer.setInt(start, level);
		i[level].addLast(start);

		YList nodesToProcess = new YList();
		nodesToProcess.push(start);

		while(!nodesToProcess.isEmpty()) {
			Node n = (Node)nodesToProcess.pop();
			level = layer.getInt(n);
			level = level > 0 ? level : 0;
			for (final NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
				Node m = nc.node();
				layer.setInt(m, level + 1);
				// Each child goes one level below its parent, so every reached level must be below
				// treeInfo.getLevelCount() or the index throws.
				i[level + 1].addLast(m);
				nodesToProcess.push(m);
			}
		}

        return i;
	}

	/**
	 * Passes once through all the nodes in all the layers to adjust the
     * x-coordinates.
	 */
	public void assignXCoordinates(final TreeInfo treeInfo) {
		YList nodesToProcess = new YList();
		Node start = treeInfo.getRoot();
		if (start != null) {
			nodesToProcess.push(start);
			// The node from treeInfo.getRoot() is centered at x=0; its y is kept.
			graph.setCenter(start, 0, graph.getCenterY(start));
		}
		while(!nodesToProcess.isEmpty()) {
			Node n = (Node)nodesToProcess.pop();
			for (final NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
				Node m = nc.node();
				SubtreeProfile profile = (SubtreeProfile)profiles.get(m);
				// Top-down: a parent is popped before its children, so its x is final when a child
				// is offset from it.
				graph.setCenter(m, graph.getCenterX(n) + profile.offset,
								graph.getCenterY(m));
				nodesToProcess.push(m);
			}
		}
	}

	/**
	 * Computes the contours of every subtree bottom-up and the offsets of
	 * the children relative to their parent.
	 */
    private void computeProfiles(final Node startNode) {
		YList nodesToProcess = new YList();
		if (startNode != null) {
			nodesToProcess.add(startNode);
		}
		SubtreeProfile profile;
		NodeMap visited = Maps.createHashedNodeMap();

		// Iterative post-order: the first visit of a node pushes its children and marks it; the
		// second, after all children are popped, builds its profile from theirs.
		while (!nodesToProcess.isEmpty()) {
			Node n = (Node)nodesToProcess.peek();
			if (visited.getBool(n)) {
				n = (Node)nodesToProcess.pop();
				// Where treeInfo.isLeaf(n) holds, the profile covers n's own width only.
				if (treeInfo.isLeaf(n)) {
					profile = new SubtreeProfile(n);
					profiles.set(n, profile);
					continue;
				}

				NodeList successors =
                    new NodeList(n.successors());

				SubtreeProfile profile0 = (SubtreeProfile)
                    profiles.get(successors.firstNode());
				// The new profile shares the first child's contour lists; entries added to it also
				// appear in that child's profile.
				profile = new SubtreeProfile(profile0.leftContour,
										profile0.rightContour, 0);
				if (successors.size() == 1) {
					// A single child keeps offset 0 and sits centered under n.
					profile.leftContour.addFirst(new ProfileEntry
                        (graph.getWidth(n) / 2, 0));
					profile.rightContour.addFirst(new ProfileEntry
                        (graph.getWidth(n) / 2, 0));
					profiles.set(n, profile);
					continue;
				}

				Node previousNode = successors.firstNode();
				SubtreeProfile previousProfile = (SubtreeProfile)
					profiles.get(previousNode);
				for (final NodeCursor nc = successors.nodes(); nc.ok();
					 nc.next())
				{
					Node m = nc.node();
					//merge the profiles of successive children
					if (!m.equals(successors.firstNode())) {
						previousProfile = (SubtreeProfile)profiles.get(m);
						double o1 = 0, o2 = 0;
						// Starts huge so the first level's clearance wins the min.
						double gap = Integer.MAX_VALUE;
						YCursor i1 = profile.rightContour.cursor();
						YCursor i2 = previousProfile.leftContour.cursor();
						// Contours are compared level by level only as deep as the shallower one;
						// summing entryOffset gives each level's x relative to the first child.
						for (; i1.ok() && i2.ok();)
						{
							ProfileEntry p1 = (ProfileEntry)i1.current();
							i1.next();
							ProfileEntry p2 = (ProfileEntry)i2.current();
							i2.next();
							//values are relative to current node.
							o1 += p1.entryOffset;
							o2 += p2.entryOffset;
							gap = Math.min(gap, o2 - o1 - p1.halfWidth -
                                p2.halfWidth);
						}

						// Moves this child so the tightest level is exactly nodeSpacing apart: an
						// overlap of 10 with spacing 20 gives offset 30.
						previousProfile.offset = nodeSpacing - gap;
						o2 += previousProfile.offset;
						((ProfileEntry)
                            previousProfile.rightContour.first()
                            ).entryOffset = previousProfile.offset;

						// When the left part is deeper, its remaining right-contour entries extend
						// the child's right contour; o0 rebases the first appended entry onto that
						// contour, later ones are already relative to the entry above.
						if (i1.ok() && !i2.ok()) {
							//append the better rightcontour to profile
							double o0 = o1 - totalOffset(previousProfile.rightContour);
							while (i1.ok()) {
								ProfileEntry e = (ProfileEntry)i1.current();
								i1.next();
								previousProfile.rightContour.addLast
                                    (new ProfileEntry(e.halfWidth, e.entryOffset + o0));
								o0 = 0;
							}
						}
						else if (!i1.ok() && i2.ok()) {
							//append the better leftcontour to profile
							double o0 = o2 - totalOffset(profile.leftContour);
							while (i2.ok()) {
								ProfileEntry e = (ProfileEntry)i2.current();
								i2.next();
								profile.leftContour.addLast
                                    (new ProfileEntry(e.halfWidth, e.entryOffset + o0));
								o0 = 0;
							}
						}
						// The merged right contour is the newest child's, extended where needed.
						profile.rightContour = previousProfile.rightContour;
						profiles.set(n, profile);
					}
				}
				// Offsets so far put the first child at 0; shifting all of them by half the last
				// child's offset centers the children under n. Children at 0 and 80 end at -40 and
				// 40.
				double shift = -previousProfile.offset / 2;
				for (final NodeCursor nc = successors.nodes(); nc.ok();
					 nc.next())
				{
					Node m1 = nc.node();
					SubtreeProfile childProfile = (SubtreeProfile)profiles.get(m1);
					childProfile.offset += shift;
					((ProfileEntry)childProfile.rightContour.first()
						).entryOffset += shift;
					((ProfileEntry)childProfile.leftContour.first()
						).entryOffset += shift;
				}
				// n's own half width becomes the top level of both contours, at offset 0.
				profile.leftContour.addFirst(new ProfileEntry
					(graph.getWidth(n) / 2, 0));
				profile.rightContour.addFirst(new ProfileEntry
					(graph.getWidth(n) / 2, 0));
			} else {
				n = (Node)nodesToProcess.peek();
				for (final NodeCursor nc = n.successors(); nc.ok();
					 nc.next())
				{
					nodesToProcess.push(nc.node());
				}
				visited.setBool(n, true);
			}
		}
	}

	/**
	 * The sum of all entry offsets is the x of the deepest entry relative to the contour's frame.
	 */
	private double totalOffset(final YList li) {
		double sum = 0;
		YCursor yc = li.cursor();
		while (yc.ok()) {
			sum += ((ProfileEntry)yc.current()).entryOffset;
			yc.next();
		}
		return sum;
	}

	class SubtreeProfile {
        SubtreeProfile() {
			this(new YList(), new YList(), 0);
        }

		SubtreeProfile(final Node n) {
			this();
            ProfileEntry e = new ProfileEntry(graph.getWidth(n) / 2, 0);
            leftContour.addFirst(e);
            e = new ProfileEntry(graph.getWidth(n) / 2, 0);
            rightContour.addFirst(e);
        }

		SubtreeProfile(final YList lc, final YList rc, final double o) {
            leftContour = lc;
            rightContour = rc;
            offset = o;
        }

		public String toString() {
            return "offset=" + offset;
        }

        /**
         * x of this subtree's root relative to its parent's center, read by assignXCoordinates.
         */
        double offset;

        YList rightContour;

        YList leftContour;
    }

	static class ProfileEntry {
        ProfileEntry(final double hw, final double o) {
            halfWidth = hw;
            entryOffset = o;
        }

		public String toString() {
            return "{offset:" + entryOffset + " hw:" + halfWidth + "}";
        }

        double halfWidth;

        /**
         * x shift relative to the entry one level above; contours sum these to get each level's
         * position.
         */
        double entryOffset;
    }
}
