/*
 * Runs a core layouter in a rotated or mirrored coordinate frame and maps its result back.
 * doLayout first applies prepareTransform to node centers, edge points and label positions, swaps
 * node width and height for orientations 1 and 3, and puts wrapper providers in place of the port
 * constraint, halo, group inset and minimum size providers so that their values are translated as
 * well. It then runs the core, applies the inverse completeTransform to the same geometry and puts
 * the original providers back. Two maps that exist only during a run let mirrored edge labels swap
 * their left and right preferred sides and get them back. When the graph has a PartitionGrid, the
 * grid is notified before and after the run through a Transformer bound to this instance.
 */
package y.layout;

import java.awt.Insets;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.grid.PartitionGrid;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.Maps;

public class OrientationLayouter extends AbstractLayoutStage implements LayoutOrientation {
   /**
    * sPPD and tPPD hold the original source and target port constraint providers from
    * installPortConstraintProviders until restorePortConstraintProviders adds them back and clears
    * them.
    */
   DataProvider sPPD;
   DataProvider tPPD;
   /**
    * osPPD and otPPD hold the wrapping providers that are registered while the core runs.
    */
   DataProvider osPPD;
   DataProvider otPPD;
   /**
    * Maps a LabelLayoutData to the preferred placement descriptor it had before mirroring, so that
    * the completing pass can restore it. It is non-null only inside doLayout.
    */
   private DataMap savedPlacements = null;
   /**
    * Maps an original descriptor to its side-swapped copy, so labels that share a descriptor also
    * share one mirrored copy. It is non-null only inside doLayout.
    */
   private DataMap mirroredPlacements = null;
   private byte orientation;
   /**
    * With the default mask of 4 (MIRROR_BOTTOM_TO_TOP), only orientation 2 is mirrored.
    */
   private int mirrorMask = MIRROR_BOTTOM_TO_TOP;
   private boolean considerEdgeLabels = true;
   /**
    * The mirror constants are single bits, so they can be ORed together. For example, 1 | 4 = 5
    * mirrors orientations 0 and 2.
    */
   public static final int MIRROR_NONE = 0;
   public static final int MIRROR_TOP_TO_BOTTOM = 1;
   public static final int MIRROR_RIGHT_TO_LEFT = 2;
   public static final int MIRROR_BOTTOM_TO_TOP = 4;
   public static final int MIRROR_LEFT_TO_RIGHT = 8;
   /**
    * Registered for the length of doLayout, so code reading the graph can find this layouter under
    * this key.
    */
   private static final String PARTITION_ORIENTATION_KEY = "PARTITION_ORIENTATION_DPKEY";

   /**
    * The orientation is set to 0 explicitly here. The no-arg constructor leaves the field at its
    * default, which is also 0.
    */
   public OrientationLayouter(Layouter coreLayouter) {
      this();
      this.setCoreLayouter(coreLayouter);
      this.setOrientation((byte)0);
   }

   public OrientationLayouter() {
   }

   /**
    * No core layouter is set here. Without one, doLayout only transforms the geometry and
    * transforms it back.
    */
   public OrientationLayouter(byte orientation) {
      this.setOrientation(orientation);
   }

   public void setOrientation(byte orientation) {
      this.orientation = orientation;
   }

   public byte getOrientation() {
      return this.orientation;
   }

   public int getMirrorMask() {
      return this.mirrorMask;
   }

   public void setMirrorMask(int mirrorMask) {
      this.mirrorMask = mirrorMask;
   }

   /**
    * Orientations 1 and 3 are treated as horizontal. These are the cases in which node sizes are
    * swapped and the axes are exchanged.
    */
   public boolean isHorizontalOrientation() {
      return this.orientation == 1 || this.orientation == 3;
   }

   public boolean isConsiderEdgeLabelsEnabled() {
      return this.considerEdgeLabels;
   }

   public void setConsiderEdgeLabelsEnabled(boolean considerEdgeLabels) {
      this.considerEdgeLabels = considerEdgeLabels;
   }

   public boolean canLayout(LayoutGraph graph) {
      return this.canLayoutCore(graph);
   }

   /**
    * The calls run in a strict order. The grid and the provider are registered first, the prepare
    * pass runs before the core, and the complete pass runs after it. Cleanup comes last, in
    * reverse order.
    */
   public void doLayout(LayoutGraph graph) {
      graph.addDataProvider(PARTITION_ORIENTATION_KEY, DataProviders.createConstantDataProvider(this));
      OrientationLayouter.Transformer t = new OrientationLayouter.Transformer();
      PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
      if (grid != null) {
         // Called before any coordinates change, so the grid can work from the untransformed state
         // using t.
         grid.prepareOrientationChange(this, t);
      }

      // New maps for each run, so descriptor swaps from a previous run cannot leak into this one.
      this.savedPlacements = Maps.createHashedDataMap();
      this.mirroredPlacements = Maps.createHashedDataMap();
      this.prepareOrientationChange(graph);
      // Without a core layouter, prepare is followed directly by complete. Each complete mapping
      // inverts its prepare mapping, so the coordinates end up where they started.
      if (this.getCoreLayouter() != null) {
         this.doLayoutCore(graph);
      }

      // Must run before the maps are cleared, because completing edge labels reads savedPlacements
      // to restore their descriptors.
      this.completeOrientationChange(graph);
      this.savedPlacements = null;
      this.mirroredPlacements = null;
      if (grid != null) {
         grid.finalizeOrientationChange(this, t);
      }

      graph.removeDataProvider(PARTITION_ORIENTATION_KEY);
   }

   /**
    * Picks the mirror bit that belongs to the given orientation: 0 uses TOP_TO_BOTTOM (1), 1 uses
    * LEFT_TO_RIGHT (8), 2 uses BOTTOM_TO_TOP (4) and 3 uses RIGHT_TO_LEFT (2). Any other value
    * counts as not mirrored.
    */
   public boolean isOrientationMirrored(byte orientation) {
      boolean z = LayoutGraph.z;

      boolean mirrored;
      switch(orientation) {
      case 0:
         mirrored = (MIRROR_TOP_TO_BOTTOM & this.mirrorMask) != 0;
         if (!z) {
            break;
         }
      case 1:
         mirrored = (MIRROR_LEFT_TO_RIGHT & this.mirrorMask) != 0;
         if (!z) {
            break;
         }
      case 2:
         mirrored = (MIRROR_BOTTOM_TO_TOP & this.mirrorMask) != 0;
         if (!z) {
            break;
         }
      case 3:
         mirrored = (MIRROR_RIGHT_TO_LEFT & this.mirrorMask) != 0;
         if (!z) {
            break;
         }
      default:
         mirrored = false;
      }

      return mirrored;
   }

   /**
    * Points are moved before the providers are wrapped. Each wrapper reads the orientation and
    * mirror mask each time it is queried, so later changes to those settings during a run would
    * alter what the core sees.
    */
   protected void prepareOrientationChange(LayoutGraph graph) {
      this.prepareNodeCenters(graph);
      this.prepareEdgePoints(graph);
      this.installPortConstraintProviders(graph);
      this.prepareLabels(graph);
      this.installNodeHaloProvider(graph);
      this.installGroupNodeInsetsProvider(graph);
      this.installMinimumNodeSizeProvider(graph);
   }

   /**
    * Wrapped only if a provider exists. The restore step casts whatever sits under this key back
    * to the wrapper type.
    */
   private void installMinimumNodeSizeProvider(LayoutGraph g) {
      DataProvider dp = g.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
      if (dp != null) {
         g.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, new OrientationLayouter.OrientedNodeSizeProvider(dp));
      }

   }

   /**
    * Replaces the wrapper with the delegate it held, so after the run the key maps to the provider
    * the caller registered.
    */
   private void restoreMinimumNodeSizeProvider(LayoutGraph g) {
      DataProvider dp = g.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
      if (dp != null) {
         dp = ((OrientationLayouter.OrientedNodeSizeProvider)dp).delegate;
         g.removeDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
         g.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, dp);
      }

   }

   private void installNodeHaloProvider(LayoutGraph g) {
      DataProvider dp = g.getDataProvider(NodeHalo.NODE_HALO_DPKEY);
      if (dp != null) {
         g.addDataProvider(NodeHalo.NODE_HALO_DPKEY, new OrientationLayouter.OrientedNodeHaloProvider(dp));
      }

   }

   /**
    * The instanceof check makes this a no-op when no wrapper was installed.
    */
   private void restoreNodeHaloProvider(LayoutGraph g) {
      DataProvider dp = g.getDataProvider(NodeHalo.NODE_HALO_DPKEY);
      if (dp instanceof OrientationLayouter.OrientedNodeHaloProvider) {
         g.removeDataProvider(NodeHalo.NODE_HALO_DPKEY);
         g.addDataProvider(NodeHalo.NODE_HALO_DPKEY, ((OrientationLayouter.OrientedNodeHaloProvider)dp).delegate);
      }

   }

   /**
    * Insets are only rotated for grouped graphs, and the restore step checks the same condition.
    */
   private void installGroupNodeInsetsProvider(LayoutGraph g) {
      DataProvider dp = g.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      if (Grouping.isGrouped(g) && dp != null) {
         g.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, new OrientationLayouter.OrientedInsetsProvider(dp));
      }

   }

   private void restoreGroupNodeInsetsProvider(LayoutGraph g) {
      DataProvider dp = g.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      if (Grouping.isGrouped(g) && dp instanceof OrientationLayouter.OrientedInsetsProvider) {
         dp = ((OrientationLayouter.OrientedInsetsProvider)dp).delegate;
         g.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
         g.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, dp);
      }

   }

   /**
    * Moves each node so that its center lands on the transformed center. In horizontal
    * orientations the box is also turned by swapping its width and height.
    */
   private void prepareNodeCenters(LayoutGraph g) {
      boolean z = LayoutGraph.z;
      NodeCursor nc = g.nodes();

      while(nc.ok()) {
         // The center is read before the size swap, because the swap can shift the reported
         // center. setCenter below then places the box using the value read here.
         YPoint c = g.getCenter(nc.node());
         NodeLayout nl;
         if (this.isHorizontalOrientation()) {
            nl = g.getLayout(nc.node());
            nl.setSize(nl.getHeight(), nl.getWidth());
         }

         // For example, with orientation 1 and no mirroring, a center of (10, 30) becomes (-30,
         // 10).
         g.setCenter(nc.node(), this.prepareTransform(c));
         nc.next();
         if (z) {
            break;
         }
      }

   }

   /**
    * Mirrors prepareOrientationChange step by step, so each wrapper is removed after the core has
    * stopped reading it.
    */
   protected void completeOrientationChange(LayoutGraph graph) {
      this.completeNodeCenters(graph);
      this.completeEdgePoints(graph);
      this.restorePortConstraintProviders(graph);
      this.completeLabels(graph);
      this.restoreNodeHaloProvider(graph);
      this.restoreGroupNodeInsetsProvider(graph);
      this.restoreMinimumNodeSizeProvider(graph);
   }

   /**
    * The same steps as prepareNodeCenters, using the inverse mapping. A second size swap restores
    * the original width and height.
    */
   private void completeNodeCenters(LayoutGraph g) {
      boolean z = LayoutGraph.z;
      NodeCursor nc = g.nodes();

      while(nc.ok()) {
         YPoint c = g.getCenter(nc.node());
         NodeLayout nl;
         if (this.isHorizontalOrientation()) {
            nl = g.getLayout(nc.node());
            nl.setSize(nl.getHeight(), nl.getWidth());
         }

         g.setCenter(nc.node(), this.completeTransform(c));
         nc.next();
         if (z) {
            break;
         }
      }

   }

   /**
    * Applies completeTransform to the source point, the target point and every bend of each edge,
    * in place.
    */
   private void completeEdgePoints(LayoutGraph g) {
      boolean z = LayoutGraph.z;
      EdgeCursor ec = g.edges();

      while(true) {
         if (ec.ok()) {
            EdgeLayout el = g.getEdgeLayout(ec.edge());
            el.setSourcePoint(this.completeTransform(el.getSourcePoint()));
            el.setTargetPoint(this.completeTransform(el.getTargetPoint()));

            int i;
            for(i = 0; i < el.pointCount(); ++i) {
               YPoint bend = el.getPoint(i);
               bend = this.completeTransform(bend);
               el.setPoint(i, bend.getX(), bend.getY());
               if (z) {
                  break;
               }

               if (z) {
                  break;
               }
            }

            ec.next();
            if (!z) {
               continue;
            }
         }

         return;
      }
   }

   /**
    * Applies prepareTransform to the source point, the target point and every bend of each edge.
    * Bends are written back through setPoint by index.
    */
   private void prepareEdgePoints(LayoutGraph g) {
      boolean z = LayoutGraph.z;
      EdgeCursor ec = g.edges();

      int i;
      while(ec.ok()) {
         EdgeLayout el = g.getEdgeLayout(ec.edge());
         el.setSourcePoint(this.prepareTransform(el.getSourcePoint()));
         el.setTargetPoint(this.prepareTransform(el.getTargetPoint()));

         for(i = 0; i < el.pointCount(); ++i) {
            YPoint bend = el.getPoint(i);
            bend = this.prepareTransform(bend);
            el.setPoint(i, bend.getX(), bend.getY());
            if (z) {
               break;
            }

            if (z) {
               break;
            }
         }

         ec.next();
         if (z) {
            break;
         }
      }

   }

   /**
    * Lets the label helpers share one code path for both passes, with prepare selecting the
    * direction.
    */
   protected YPoint transform(YPoint point, boolean prepare) {
      return prepare ? this.prepareTransform(point) : this.completeTransform(point);
   }

   /**
    * In the mirrored cases, each mapping is its own inverse. For example, orientation 3 maps (2,
    * 5) to (-5, -2), and applying it again gives (2, 5). That is why completeTransform repeats
    * these cases unchanged.
    */
   protected YPoint prepareTransform(YPoint point) {
      if (this.isOrientationMirrored(this.orientation)) {
         switch(this.orientation) {
         case 0:
            return new YPoint(-point.x, point.y);
         case 1:
            return new YPoint(point.getY(), point.getX());
         case 2:
            return new YPoint(point.getX(), -point.getY());
         case 3:
            return new YPoint(-point.getY(), -point.getX());
         default:
            if (LayoutGraph.z) {
               return point;
            }
         }
      }

      // Unmirrored orientations are rotations: 1 turns (x, y) into (-y, x), 2 negates both
      // coordinates, and 3 turns (x, y) into (y, -x).
      switch(this.orientation) {
      case 0:
         return point;
      case 1:
         return new YPoint(-point.getY(), point.getX());
      case 2:
         return new YPoint(-point.getX(), -point.getY());
      case 3:
         return new YPoint(point.getY(), -point.getX());
      default:
         return point;
      }
   }

   /**
    * Inverse of prepareTransform. For orientation 1, unmirrored, prepare maps (3, 5) to (-5, 3),
    * and this maps (-5, 3) back to (3, 5).
    */
   protected YPoint completeTransform(YPoint point) {
      if (this.isOrientationMirrored(this.orientation)) {
         switch(this.orientation) {
         case 0:
            return new YPoint(-point.x, point.y);
         case 1:
            return new YPoint(point.getY(), point.getX());
         case 2:
            return new YPoint(point.getX(), -point.getY());
         case 3:
            return new YPoint(-point.getY(), -point.getX());
         default:
            if (LayoutGraph.z) {
               return point;
            }
         }
      }

      // Rotations 1 and 3 are each other's inverse, and rotation 2 is its own inverse.
      switch(this.orientation) {
      case 0:
         return point;
      case 1:
         return new YPoint(point.getY(), -point.getX());
      case 2:
         return new YPoint(-point.getX(), -point.getY());
      case 3:
         return new YPoint(-point.getY(), point.getX());
      default:
         return point;
      }
   }

   /**
    * Putting the saved original back under the same key replaces the wrapper. The fields are then
    * nulled so no reference survives the run.
    */
   private void restorePortConstraintProviders(LayoutGraph graph) {
      if (this.sPPD != null) {
         graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, this.sPPD);
         this.sPPD = this.osPPD = null;
      }

      if (this.tPPD != null) {
         graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, this.tPPD);
         this.tPPD = this.otPPD = null;
      }

   }

   private void completeLabels(LayoutGraph graph) {
      this.transformLabels(graph, false);
   }

   /**
    * The originals are kept in fields rather than inside the wrappers alone, so that restoring
    * needs no cast.
    */
   private void installPortConstraintProviders(LayoutGraph graph) {
      this.sPPD = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      if (this.sPPD != null) {
         this.osPPD = new OrientationLayouter.OrientedPortConstraintProvider(this.sPPD);
         graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, this.osPPD);
      }

      this.tPPD = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      if (this.tPPD != null) {
         this.otPPD = new OrientationLayouter.OrientedPortConstraintProvider(this.tPPD);
         graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, this.otPPD);
      }

   }

   private void prepareLabels(LayoutGraph graph) {
      this.transformLabels(graph, true);
   }

   /**
    * Node labels are always transformed. Edge labels are transformed only when considerEdgeLabels
    * is set, and both passes check the same flag, so prepare and complete stay paired.
    */
   private void transformLabels(LayoutGraph graph, boolean prepare) {
      this.transformNodeLabels(graph, prepare);
      if (this.isConsiderEdgeLabelsEnabled()) {
         this.transformEdgeLabels(graph, prepare);
      }

   }

   /**
    * Only acts when an edge label data provider is registered. Edges with a null or empty label
    * array are skipped.
    */
   private void transformEdgeLabels(LayoutGraph graph, boolean prepare) {
      boolean z = LayoutGraph.z;
      DataProvider edpLabelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
      if (edpLabelData != null) {
         EdgeCursor ec = graph.edges();

         while(true) {
            if (ec.ok()) {
               LabelLayoutData[] lldArray = (LabelLayoutData[])edpLabelData.get(ec.edge());
               if (lldArray != null && lldArray.length > 0) {
                  for(int i = 0; i < lldArray.length; ++i) {
                     this.transformEdgeLabel(lldArray[i], prepare);
                     if (z) {
                        break;
                     }

                     if (z) {
                        break;
                     }
                  }
               }

               ec.next();
               if (!z) {
                  continue;
               }
            }

            return;
         }
      }

   }

   /**
    * Only acts when a node label data provider is registered. Nodes with a null or empty label
    * array are skipped.
    */
   private void transformNodeLabels(LayoutGraph graph, boolean prepare) {
      boolean z = LayoutGraph.z;
      DataProvider ndpLabelData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
      if (ndpLabelData != null) {
         NodeCursor nc = graph.nodes();

         while(true) {
            if (nc.ok()) {
               LabelLayoutData[] lldArray = (LabelLayoutData[])ndpLabelData.get(nc.node());
               if (lldArray != null && lldArray.length > 0) {
                  for(int i = 0; i < lldArray.length; ++i) {
                     this.transformNodeLabel(lldArray[i], prepare);
                     if (z) {
                        break;
                     }

                     if (z) {
                        break;
                     }
                  }
               }

               nc.next();
               if (!z) {
                  continue;
               }
            }

            return;
         }
      }

   }

   /**
    * The label's center is transformed and the box is placed around it with its width and height
    * unchanged. The up vector is transformed as a point, so the label's reading direction turns
    * with the frame.
    */
   private void transformNodeLabel(LabelLayoutData lld, boolean prepare) {
      YPoint ldCenter = this.transform(new YPoint(lld.getX() + lld.getWidth() / 2.0, lld.getY() + lld.getHeight() / 2.0), prepare);
      YPoint upVector = this.transform(new YPoint(lld.getBounds().getUpX(), lld.getBounds().getUpY()), prepare);
      lld.getBounds().setUpVector(upVector.x, upVector.y);
      lld.setLocation(ldCenter.getX() - lld.getWidth() / 2.0, ldCenter.getY() - lld.getHeight() / 2.0);
   }

   /**
    * Handles geometry the same way as transformNodeLabel. When the orientation is mirrored, it
    * also swaps the label's preferred side of the edge, because a mirror reverses left and right.
    */
   private void transformEdgeLabel(LabelLayoutData lld, boolean prepare) {
      boolean z = LayoutGraph.z;
      YPoint ldCenter = this.transform(new YPoint(lld.getX() + lld.getWidth() / 2.0, lld.getY() + lld.getHeight() / 2.0), prepare);
      YPoint upVector = this.transform(new YPoint(lld.getBounds().getUpX(), lld.getBounds().getUpY()), prepare);
      lld.getBounds().setUpVector(upVector.x, upVector.y);
      lld.setLocation(ldCenter.getX() - lld.getWidth() / 2.0, ldCenter.getY() - lld.getHeight() / 2.0);
      if (this.isOrientationMirrored(this.orientation)) {
         PreferredPlacementDescriptor pp;
         if (prepare) {
            pp = lld.getPreferredPlacementDescriptor();
            // The new side value is built with left and right exchanged. For example, a descriptor
            // that is only left of the edge yields PLACE_RIGHT_OF_EDGE.
            byte sideOfEdge = 0;
            if (pp.isOnEdge()) {
               sideOfEdge = (byte)(sideOfEdge | PreferredPlacementDescriptor.PLACE_ON_EDGE);
            }

            if (pp.isLeftOfEdge()) {
               sideOfEdge = (byte)(sideOfEdge | PreferredPlacementDescriptor.PLACE_RIGHT_OF_EDGE);
            }

            if (pp.isRightOfEdge()) {
               sideOfEdge = (byte)(sideOfEdge | PreferredPlacementDescriptor.PLACE_LEFT_OF_EDGE);
            }

            // If nothing changes, for example with an on-edge-only descriptor or one that is both
            // left and right, nothing is saved. Completing then finds no entry and leaves the
            // descriptor alone.
            if (pp.getSideOfEdge() == sideOfEdge) {
               return;
            }

            // remember the original descriptor so it can be restored when completing
            this.savedPlacements.set(lld, pp);
            // Reuses the copy made for the same original, so labels that share one descriptor keep
            // sharing one during the run.
            PreferredPlacementDescriptor newPP = (PreferredPlacementDescriptor)this.mirroredPlacements.get(pp);
            if (newPP == null) {
               newPP = new PreferredPlacementDescriptor(pp);
               newPP.setSideOfEdge(sideOfEdge);
               this.mirroredPlacements.set(pp, newPP);
            }

            lld.setPreferredPlacementDescriptor(newPP);
            if (!z) {
               return;
            }
         }

         // In the complete pass, the descriptor this label had before mirroring is restored.
         // Labels that got no swap have no entry and are left unchanged.
         pp = (PreferredPlacementDescriptor)this.savedPlacements.get(lld);
         if (pp != null) {
            lld.setPreferredPlacementDescriptor(pp);
         }
      }

   }

   /**
    * Maps an edge label the core placed in its own frame into the final frame.
    */
   public void postProcessLabel(LayoutGraph graph, LabelLayoutData label) {
      // The label is treated as part of the complete pass, so a mirrored label also gets back the
      // descriptor saved for it.
      this.transformEdgeLabel(label, false);
   }

   public YInsets createOrientedInsets(Insets ins) {
      return this.createOrientedInsets(new YInsets(ins));
   }

   /**
    * Returns insets whose sides are permuted to match the coordinate mapping. The permutation for
    * each orientation matches the one in createOrientedNodeHalo, so insets and halos turn
    * together.
    */
   public YInsets createOrientedInsets(YInsets ins) {
      if (this.isOrientationMirrored(this.orientation)) {
         switch(this.orientation) {
         case 1:
            return new YInsets(ins.left, ins.top, ins.right, ins.bottom);
         case 2:
            return new YInsets(ins.bottom, ins.left, ins.top, ins.right);
         case 3:
            return new YInsets(ins.right, ins.bottom, ins.left, ins.top);
         default:
            return new YInsets(ins.top, ins.right, ins.bottom, ins.left);
         }
      } else {
         switch(this.orientation) {
         case 1:
            return new YInsets(ins.left, ins.bottom, ins.right, ins.top);
         case 2:
            return new YInsets(ins.bottom, ins.right, ins.top, ins.left);
         case 3:
            return new YInsets(ins.right, ins.top, ins.left, ins.bottom);
         // For unmirrored orientation 0, the input object itself is returned, not a copy. The
         // mirrored orientation 0 case always creates a new instance.
         default:
            return ins;
         }
      }
   }

   /**
    * Turns the halo's four side values into the current frame. Sizes on each side move with the
    * sides they belonged to.
    */
   public NodeHalo createOrientedNodeHalo(NodeHalo halo) {
      if (this.isOrientationMirrored(this.orientation)) {
         switch(this.orientation) {
         case 1:
            return NodeHalo.create(halo.left, halo.top, halo.right, halo.bottom);
         case 2:
            return NodeHalo.create(halo.bottom, halo.left, halo.top, halo.right);
         case 3:
            return NodeHalo.create(halo.right, halo.bottom, halo.left, halo.top);
         default:
            return NodeHalo.create(halo.top, halo.right, halo.bottom, halo.left);
         }
      } else {
         switch(this.orientation) {
         case 1:
            return NodeHalo.create(halo.left, halo.bottom, halo.right, halo.top);
         case 2:
            return NodeHalo.create(halo.bottom, halo.right, halo.top, halo.left);
         case 3:
            return NodeHalo.create(halo.right, halo.top, halo.left, halo.bottom);
         default:
            return halo;
         }
      }
   }

   /**
    * Only horizontal orientations swap the two extents, because mirroring never changes a size. A
    * new YDimension is returned in every case.
    */
   public YDimension createOrientedNodeSize(YDimension nodeSize) {
      switch(this.orientation) {
      case 1:
      case 3:
         return new YDimension(nodeSize.getHeight(), nodeSize.getWidth());
      default:
         return new YDimension(nodeSize.getWidth(), nodeSize.getHeight());
      }
   }

   /**
    * Gives PartitionGrid access to both mappings of this instance. The constructor is
    * package-private, so instances come from doLayout.
    */
   public final class Transformer {
      Transformer() {
      }

      public YPoint finalizeTransform(YPoint point) {
         return OrientationLayouter.this.completeTransform(point);
      }

      public YPoint initTransform(YPoint point) {
         return OrientationLayouter.this.prepareTransform(point);
      }
   }

   /**
    * Returns the port constraint with its side turned into the core's frame, keeping the strong
    * flag. Null constraints and those at any side pass through unchanged.
    */
   private class OrientedPortConstraintProvider extends DataProviderAdapter {
      DataProvider delegate;

      OrientedPortConstraintProvider(DataProvider delegate) {
         this.delegate = delegate;
      }

      public Object get(Object edge) {
         boolean z = LayoutGraph.z;
         PortConstraint pc = (PortConstraint)this.delegate.get(edge);
         if (pc != null && !pc.isAtAnySide()) {
            boolean strong = pc.isStrong();
            byte orientation = OrientationLayouter.this.getOrientation();
            // For mirrored orientation 0, only EAST and WEST swap. For mirrored orientation 2,
            // only NORTH and SOUTH swap. For mirrored orientations 1 and 3, the axes are exchanged
            // as well.
            if (OrientationLayouter.this.isOrientationMirrored(orientation)) {
               switch(orientation) {
               case 0:
                  switch(pc.getSide()) {
                  case PortConstraint.NORTH:
                     return pc;
                  case PortConstraint.SOUTH:
                     return pc;
                  case PortConstraint.EAST:
                     return PortConstraint.create(PortConstraint.WEST, strong);
                  case PortConstraint.WEST:
                     return PortConstraint.create(PortConstraint.EAST, strong);
                  }
                  break;
               case 1:
                  switch(pc.getSide()) {
                  case PortConstraint.NORTH:
                     return PortConstraint.create(PortConstraint.WEST, strong);
                  case PortConstraint.SOUTH:
                     return PortConstraint.create(PortConstraint.EAST, strong);
                  case PortConstraint.EAST:
                     return PortConstraint.create(PortConstraint.SOUTH, strong);
                  case PortConstraint.WEST:
                     return PortConstraint.create(PortConstraint.NORTH, strong);
                  }
                  break;
               case 2:
                  switch(pc.getSide()) {
                  case PortConstraint.NORTH:
                     return PortConstraint.create(PortConstraint.SOUTH, strong);
                  case PortConstraint.SOUTH:
                     return PortConstraint.create(PortConstraint.NORTH, strong);
                  case PortConstraint.EAST:
                     return pc;
                  case PortConstraint.WEST:
                     return pc;
                  }
                  break;
               case 3:
                  switch(pc.getSide()) {
                  case PortConstraint.NORTH:
                     return PortConstraint.create(PortConstraint.EAST, strong);
                  case PortConstraint.SOUTH:
                     return PortConstraint.create(PortConstraint.WEST, strong);
                  case PortConstraint.EAST:
                     return PortConstraint.create(PortConstraint.NORTH, strong);
                  case PortConstraint.WEST:
                     return PortConstraint.create(PortConstraint.SOUTH, strong);
                  }
                  break;
               }

               if (!z) {
                  return pc;
               }
            }

            // The unmirrored side mapping. For example, with orientation 1, NORTH becomes EAST and
            // EAST becomes SOUTH. Orientation 0 falls to the default and is returned as is.
            switch(orientation) {
            case 1:
               switch(pc.getSide()) {
               case PortConstraint.NORTH:
                  return PortConstraint.create(PortConstraint.EAST, strong);
               case PortConstraint.SOUTH:
                  return PortConstraint.create(PortConstraint.WEST, strong);
               case PortConstraint.EAST:
                  return PortConstraint.create(PortConstraint.SOUTH, strong);
               case PortConstraint.WEST:
                  return PortConstraint.create(PortConstraint.NORTH, strong);
               }
               break;
            case 2:
               switch(pc.getSide()) {
               case PortConstraint.NORTH:
                  return PortConstraint.create(PortConstraint.SOUTH, strong);
               case PortConstraint.SOUTH:
                  return PortConstraint.create(PortConstraint.NORTH, strong);
               case PortConstraint.EAST:
                  return PortConstraint.create(PortConstraint.WEST, strong);
               case PortConstraint.WEST:
                  return PortConstraint.create(PortConstraint.EAST, strong);
               }
               break;
            case 3:
               switch(pc.getSide()) {
               case PortConstraint.NORTH:
                  return PortConstraint.create(PortConstraint.WEST, strong);
               case PortConstraint.SOUTH:
                  return PortConstraint.create(PortConstraint.EAST, strong);
               case PortConstraint.EAST:
                  return PortConstraint.create(PortConstraint.NORTH, strong);
               case PortConstraint.WEST:
                  return PortConstraint.create(PortConstraint.SOUTH, strong);
               }
               break;
            default:
               return pc;
            }

            return pc;
         } else {
            return pc;
         }
      }
   }

   /**
    * Swaps the minimum size for horizontal orientations. Values that are not YDimension, including
    * null, are passed through unchanged.
    */
   class OrientedNodeSizeProvider extends DataProviderAdapter {
      DataProvider delegate;

      OrientedNodeSizeProvider(DataProvider delegate) {
         this.delegate = delegate;
      }

      public Object get(Object dataHolder) {
         Object nodeSize = this.delegate.get(dataHolder);
         if (nodeSize instanceof YDimension) {
            nodeSize = OrientationLayouter.this.createOrientedNodeSize((YDimension)nodeSize);
         }

         return nodeSize;
      }
   }

   class OrientedNodeHaloProvider extends DataProviderAdapter {
      DataProvider delegate;

      OrientedNodeHaloProvider(DataProvider delegate) {
         this.delegate = delegate;
      }

      /**
       * The delegate is queried twice. Any value that is not a NodeHalo, including null, comes
       * back as null.
       */
      public Object get(Object dataHolder) {
         if (this.delegate.get(dataHolder) instanceof NodeHalo) {
            NodeHalo nh = (NodeHalo)this.delegate.get(dataHolder);
            return OrientationLayouter.this.createOrientedNodeHalo(nh);
         } else {
            return null;
         }
      }
   }

   class OrientedInsetsProvider extends DataProviderAdapter {
      DataProvider delegate;

      OrientedInsetsProvider(DataProvider delegate) {
         this.delegate = delegate;
      }

      /**
       * asYInsets converts the delegate's value. A null result is returned as null instead of
       * being oriented.
       */
      public Object get(Object dataHolder) {
         YInsets insets = YInsets.asYInsets(this.delegate.get(dataHolder));
         return insets != null ? OrientationLayouter.this.createOrientedInsets(insets) : insets;
      }
   }
}
