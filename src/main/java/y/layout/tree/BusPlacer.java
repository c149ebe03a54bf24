/*
 * Places a node's children on both sides of a bus running from the root's connector, all
 * coordinates being in a frame that the rotation maps to the real one. determineChildConnectors
 * gives the first half of the out edges, count divided by two, one child direction and the rest
 * another. placeSubtree splits the out edges in order into four lists, places the first half level
 * by level against the root's bottom line and the second half below a line two spacings lower,
 * pushing each child sideways past a border that grows with every child, and merges each child
 * shape into the root shape. assignPortSides finally sets the root's connection sides from the
 * parent direction.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Node placer that distributes the children of a node on both sides of a bus.
 */
public class BusPlacer extends AbstractRotatableNodePlacer {

  public BusPlacer() {
    super(Matrix.DEFAULT);
  }

  public BusPlacer(Matrix rotation) {
    super(rotation);
  }

  /**
   * Not supported, connectors are determined in {@link #determineChildConnectors(Node, DataMap)}.
   */
  protected byte determineChildConnector(Node source) {
    throw new IllegalStateException( "Should not reach" );
  }
  
  public void determineChildConnectors(Node rootNode, DataMap portConstraints) {
    boolean ybf = AbstractRotatableNodePlacer.z;
    // Children before this index get direction 2. Example with five children: wipNum is 2, so
    // children 0 and 1 get 2 and children 2 to 4 get 0, each passed through
    // translateDirectionToReal before being stored.
    int wipNum = rootNode.outDegree() / 2;
    
    // The inherited graph field is set only while this loop runs and is cleared both on normal
    // exit and when an exception is rethrown.
    graph = (LayoutGraph)rootNode.getGraph();
    try {
      int currentChild = 0;
      for( Edge e = rootNode.firstOutEdge(); e != null; e = e.nextOutEdge() ) {
        Node source = e.target(); 
        
        if( ybf ) return;
        
        // the first half of the children gets direction 2, the rest direction 0
        byte portConst = 0;
        if( currentChild < wipNum ) {
          portConst = 2;
          
          if( ybf ) portConst = 0;
        }
        portConstraints.setInt( source, translateDirectionToReal( portConst ) );
        
        currentChild++;
      }
    } catch (Throwable t) {
      graph = null;
      throw t;
    }
    graph = null;
  }

  protected SubtreeShapeView placeSubtree(Node root, byte parentPortConstraint) {
    boolean ybf = AbstractRotatableNodePlacer.z;
    SubtreeShapeView ctx = createRootNodeShape(root);

    if (root.outDegree() == 0) {
      assignPortSides(root, parentPortConstraint, ctx);
      return ctx;
    }

    BorderLine topBL, secondTopBL;
    BorderLine westBusLineBL, eastBusLineBL;
    BorderLine westBL;
    BorderLine eastBL;

    // Children of the first half are moved above this line, the root shape's lower edge.
    topBL = new BorderLine(ctx.getMaxY());

    // Second-half children are moved below this line, two spacings under the root, which leaves
    // room for the bus between the levels.
    secondTopBL = new BorderLine(ctx.getMaxY() + spacing + spacing);

    //create east and west borderlines
    eastBL = new BorderLine(ctx.getMaxX());
    westBL = new BorderLine(ctx.getMinX());

    //create east and west bus borderlines
    westBusLineBL = new BorderLine(ctx.getConnectorX() - spacing / 2.0);
    // Two borders half a spacing either side of the connector; the second-half children stack
    // outward from them.
    eastBusLineBL = new BorderLine(ctx.getConnectorX() + spacing / 2.0);

    //create outer borders according to the port constraints
    PortConstraint rootPortConstraint = getPortConstraint(root);
    // A root port on the east or south side pushes the east border out by one spacing, and a west
    // port pushes the west border out the other way.
    if (rootPortConstraint.isAtEast() || rootPortConstraint.isAtSouth()) {
      eastBL.addValueOffset(spacing);
    }
    if (rootPortConstraint.isAtWest()) {
      westBL.addValueOffset(-spacing);
    }

    // A routing bound one spacing below the root connector, added to every child's edge target
    // bounds so each edge route passes it.
    AbstractRoutingBounds.RoutingBound rootBound = new AbstractRoutingBounds.RoutingBound(new YPoint(ctx.getConnectorX(), ctx.getMaxY() + spacing));

    //create child edge buckets
    int wipNum = root.outDegree() / 2;
    int currentChild = 0;

    // Splits each half again. Example with seven children: wipNum is 3, numEastLeft 1 and
    // numEastRight 2, so child 0 goes to eastLeftList, 1 and 2 to westLeftList, 3 and 4 to
    // westRightList, 5 and 6 to eastRightList.
    int numEastLeft = (wipNum) / 2;
    int numEastRight = (root.outDegree() - wipNum) / 2;

    EdgeList eastLeftList = new EdgeList();
    EdgeList westLeftList = new EdgeList();
    EdgeList westRightList = new EdgeList();
    EdgeList eastRightList = new EdgeList();

    //Fill edge buckets
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();

      bucket:
      {
        if (currentChild < wipNum) {
          if (currentChild < numEastLeft) {
            eastLeftList.add(e);
            if (!ybf) break bucket;
          }
          westLeftList.add(e);
          if (!ybf) break bucket;
        }
        if (currentChild < wipNum + numEastRight) {
          westRightList.add(e);
          if (ybf) eastRightList.add(e);
        } else {
          eastRightList.add(e);
        }
      }

      currentChild++;

      if (ybf) break;
    }

    SubtreeShapeView lastWestChildCtx = null;
    SubtreeShapeView lastEastChildCtx = null;

    EdgeCursor ec = westLeftList.edges();
    firstLevel:
    {
      //WestLeft child processing
      while (ec.ok()) {
        Edge e = ec.edge();

        Node source = e.target();

        lastEastChildCtx = createSubtreeShape(source);

        AbstractRoutingBounds.EdgeTargetBounds bounds = createEdgeTargetBounds(e, lastEastChildCtx);
        bounds.addBound(rootBound);
        // Each child in westLeftList sits above the root line, is shifted east of a grown copy of
        // the east border, and then extends that border, so the next child lands further out.
        lastEastChildCtx.moveAbove(topBL);
        lastEastChildCtx.addVerticalLine(bounds.getBottomBorder(1));

        BorderLine needEastBL = eastBL.createCopy(false, false);
        needEastBL.grow(spacing, spacing, true);
        // Growing the copy by one spacing keeps the shifted child at least that far from the
        // border.
        lastEastChildCtx.moveEastOf(needEastBL, spacing);
        lastEastChildCtx.addToEastBorder(eastBL);

        bounds.alignBottom(1);
        bounds.alignLeft(0);
        bounds.appendTargets();

        lastEastChildCtx.updateGeometry();

        ctx.mergeWith(lastEastChildCtx);

        ec.next();
        if( ybf ) break firstLevel;
      }

      connectFirstLevel:
      {
        //EastLeft child processing
        for (EdgeCursor cursor = eastLeftList.edges(); cursor.ok(); cursor.next()) {
          Edge e = cursor.edge();

          Node source = e.target();

          lastWestChildCtx = createSubtreeShape(source);

          AbstractRoutingBounds.EdgeTargetBounds bounds = createEdgeTargetBounds(e, lastWestChildCtx);
          bounds.addBound(rootBound);
          lastWestChildCtx.moveAbove(topBL);
          lastWestChildCtx.addVerticalLine(bounds.getBottomBorder(1));

          // Mirror of the list before: eastLeftList children are shifted west of the west border,
          // which each placed child extends.
          BorderLine needWestBL = westBL.createCopy(false, false);
          needWestBL.grow(spacing, spacing, false);
          lastWestChildCtx.moveWestOf(needWestBL, spacing);
          lastWestChildCtx.addToWestBorder(westBL);

          bounds.alignBottom(1);
          bounds.alignLeft(0);
          bounds.appendTargets();

          lastWestChildCtx.updateGeometry();

          ctx.mergeWith(lastWestChildCtx);

          if( ybf ) break connectFirstLevel;
        }

        //close the gap between the last east child and the last west child if possible
        if (lastEastChildCtx != null && lastWestChildCtx != null && lastWestChildCtx != lastEastChildCtx) {
          double minEast = lastWestChildCtx.getMaxX();
          double maxWest = lastEastChildCtx.getMinX();
          if (minEast < maxWest) {
            double locS = topBL.getMaxValue();
            ctx.addHorizontalLine(new BorderLine(minEast, maxWest, locS + spacing));
          }
        }
      }
      // Cleared so the later gap check compares only children from the second-half lists.
      lastEastChildCtx = null;
      ec = eastRightList.edges();
    }

    //EastRight child processing
    for (; ec.ok(); ec.next()) {
      Edge e = ec.edge();

      Node source = e.target();

      lastEastChildCtx = createSubtreeShape(source);

      AbstractRoutingBounds.EdgeTargetBounds bounds = createEdgeTargetBounds(e, lastEastChildCtx);
      bounds.addBound(rootBound);
      // eastRightList children go below the lower line and stack from the west bus border, which
      // each placed child extends.
      lastEastChildCtx.moveBelow(secondTopBL);
      lastEastChildCtx.addVerticalLine(bounds.getTopBorder(1));

      BorderLine needBusWestBL = westBusLineBL.createCopy(false, false);
      needBusWestBL.grow(spacing, spacing, true);
      lastEastChildCtx.moveEastOf(needBusWestBL, spacing);
      lastEastChildCtx.addToEastBorder(westBusLineBL);

      bounds.alignTop(1);
      bounds.alignLeft(0);
      bounds.appendTargets();

      lastEastChildCtx.updateGeometry();

      ctx.mergeWith(lastEastChildCtx);
      
      if( ybf ) break;
    }

    lastWestChildCtx = null;
    //WestRight child processing
    for (EdgeCursor cursor = westRightList.edges(); cursor.ok(); cursor.next()) {
      Edge e = cursor.edge();

      Node source = e.target();

      lastWestChildCtx = createSubtreeShape(source);

      AbstractRoutingBounds.EdgeTargetBounds bounds = createEdgeTargetBounds(e, lastWestChildCtx);
      bounds.addBound(rootBound);
      // westRightList children go below the lower line and stack from the east bus border, which
      // each placed child extends.
      lastWestChildCtx.moveBelow(secondTopBL);
      lastWestChildCtx.addVerticalLine(bounds.getTopBorder(1));

      BorderLine needBusEastBL = eastBusLineBL.createCopy(false, false);
      needBusEastBL.grow(spacing, spacing, false);
      lastWestChildCtx.moveWestOf(needBusEastBL, spacing);
      lastWestChildCtx.addToWestBorder(eastBusLineBL);

      bounds.alignTop(1);
      bounds.alignLeft(0);
      bounds.appendTargets();

      lastWestChildCtx.updateGeometry();

      ctx.mergeWith(lastWestChildCtx);

      currentChild--;
      
      if( ybf ) return ctx;
    }

    //close the gap between the last east child and the last west child if possible
    if (lastEastChildCtx != null && lastWestChildCtx != null && lastWestChildCtx != lastEastChildCtx) {
      double minEast = lastWestChildCtx.getMaxX();
      double maxWest = lastEastChildCtx.getMinX();
      if (minEast < maxWest) {
        double locS = topBL.getMaxValue();
        ctx.addHorizontalLine(new BorderLine(minEast, maxWest, locS + spacing));
      }
    }

    assignPortSides(root, parentPortConstraint, ctx);
    return ctx;
  }

  /**
   * ctx.updateGeometry() runs before the early return, so a tree root is finished too, but it
   * gets no port sides.
   */
  private void assignPortSides(Node root, byte parentPortConstraint, SubtreeShapeView ctx) {
    boolean ybf = AbstractRotatableNodePlacer.z;
    
    // The node bounds are created before the geometry is updated, and the geometry is updated
    // again after the alignments below so the shape includes them.
    AbstractRoutingBounds.NodeBounds nb = createNodeBounds(root, ctx);

    ctx.updateGeometry();

    // A node without incoming edges has no parent edge to connect, so no sides are set.
    if (root.firstInEdge() == null)
      //root node, do nothing
      return;

    PortConstraint rootPortConstraint = getPortConstraint(root);

    // configure the connection sides of the root from the parent direction and the root's port constraint side
    switch (parentPortConstraint) {
      // Parent direction 0: padding depends on the root port's side, then connector 1 is aligned
      // to the top.
      case 0:
        switch (rootPortConstraint.getSide()) {
          default:
            if (!ybf) break;
          case 4:
            nb.alignRightPadded(0, true);
            if (!ybf) break;
          case 8:
            nb.alignLeftPadded(0, true);
            if (!ybf) break;
          case 2:
            nb.alignBottomPadded(0, true);
            nb.alignRightPadded(0, true);
        }
        nb.alignTop(1);
        if (!ybf) break;

      // Parent direction 1: top padding on connector 1 plus side-dependent padding on connector 0,
      // then connector 1 is aligned right.
      case 1:
        switch (rootPortConstraint.getSide()) {
          default:
            nb.alignTopPadded(1, true);
            if (!ybf) break;
          case 2:
            nb.alignBottomPadded(0, true);
            nb.alignRightPadded(0, true);
            nb.alignTopPadded(1, true);
            if (!ybf) break;
          case 4:
            nb.alignRightPadded(0, true);
            nb.alignTopPadded(1, true);
            if (!ybf) break;
          case 8:
            nb.alignLeftPadded(0, true);
            nb.alignTopPadded(1, true);
        }
        nb.alignRight(1);
        if (!ybf) break;

      // Parent direction 2: side-dependent padding on both connectors, then connector 1 is aligned
      // to the bottom.
      case 2:
        switch (rootPortConstraint.getSide()) {
          default:
            nb.alignTopPadded(1, true);
            nb.alignLeftPadded(1, true);
            if (!ybf) break;
          case 4:
            nb.alignRightPadded(0, true);
            nb.alignTopPadded(1, true);
            nb.alignRightPadded(1, true);
            if (!ybf) break;
          case 2:
            nb.alignBottomPadded(0, true);
            nb.alignRightPadded(0, true);
            nb.alignTopPadded(1, true);
            nb.alignRightPadded(1, true);
            if (!ybf) break;
          case 8:
            nb.alignLeftPadded(0, true);
            nb.alignTopPadded(1, true);
            nb.alignLeftPadded(1, true);
        }
        nb.alignBottom(1);
        if (!ybf) break;

      // Parent direction 3: top padding on connector 1 plus side-dependent padding on connector 0,
      // then connector 1 is aligned left.
      case 3:
        switch (rootPortConstraint.getSide()) {
          default:
            nb.alignTopPadded(1, true);
            if (!ybf) break;
          case 4:
            nb.alignRightPadded(0, true);
            nb.alignTopPadded(1, true);
            if (!ybf) break;
          case 2:
            nb.alignBottomPadded(0, true);
            nb.alignRightPadded(0, true);
            nb.alignTopPadded(1, true);
            if (!ybf) break;
          case 8:
            nb.alignLeftPadded(0, true);
            nb.alignTopPadded(1, true);
        }
        nb.alignLeft(1);
    }

    ctx.updateGeometry();
  }

  public Comparator createComparator() {
    // No comparator is supplied, so the lists are filled in the current out-edge order.
    return null;
  }
}
