/*
 * Divides the edges whose segment at one index runs in the same place into tracks, which are
 * location ranges that several segments can share. orderEdges builds candidate tracks: it splits
 * edges by direction, and groupByRange and mergeTracks then add tracks for shared and overlapping
 * ranges. split scores each track with updateCost and repeatedly takes the cheapest one. It gives
 * those segments a common SegmentGroup and strips their edges from every other track. Edges that
 * continue past this segment form SegmentBundle objects for the next index, which split returns.
 * The Track constructors record every range they create in coveredRanges, and mergeTracks reads
 * it.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.ListCell;
import y.base.YList;
import y.layout.Direction;

/**
 * Supports splitting up a set of edge segments into "tracks" to be shared
 * by the edge segments.
 */
class SegmentBundle
{

    /**
     * All edges that share the segment.
     */
    final List edges;

    /**
     * Index of the segment within each edge.
     */
    final int segmentIndex;

    /**
     * The ranges of all tracks created so far.
     */
    final HashSet coveredRanges = new HashSet();

    /**
     * Whether the segments of the bundle are vertical, taken from the segment of the first edge.
     */
    final boolean vertical;

    /**
     * May be null, in which case updateCost charges no grid cost for any track.
     */
    final Grid grid;

    /**
     * Creates an instance that will process a bundle containing the specified edges.
     * @param edges the edges containing the segment for which tracks shall be created.
     * @param segmentIndex the index of the segment within each edge.
     * @param grid the grid that takes care of the allowed coordinates.
     */
    SegmentBundle(
            final List edges,
            final int segmentIndex,
            final Grid grid)
    {
        this.edges = edges;
        this.segmentIndex = segmentIndex;
        this.grid = grid;
        // Requires at least one edge, because the orientation is read from the first one.
        this.vertical = ((EdgeInfo)edges.get(0)).getSegmentInfo(segmentIndex).isVertical();
    }

    /**
     * Splits the set of segments into bundles that share
     * similar segment intervals to share the coordinates of the track.
     * @return list of segment bundles that identify a horizontal or vertical segment to
     *         be processed later.
     */
    YList split() {
        YList bundles = new YList();

        // first order grouped edges by segments endpoints to bundle them into segment groups
        YList tracks = orderEdges();

        // the cheapest track that is processed next
        Track cheapestTrack = null;

        // maps each edge to the cells of the tracks that contain it
        HashMap edgeTrackCells = new HashMap();
        // Computes each track's cost once up front. It also indexes every edge to the list cells
        // of all tracks holding it, so splitGroup can reach the tracks affected by a choice
        // without scanning the whole list.
        for(ListCell cell = tracks.firstCell(); cell != null; cell = cell.succ()) {
            Track bundle = (Track) cell.getInfo();
            bundle.updateCost();
            for(Iterator eis = bundle.edges.iterator(); eis.hasNext();){
                EdgeInfo ei = (EdgeInfo) eis.next();
                boolean edgeDone = edgeTrackCells.containsKey(ei);
                List lc;
                if (edgeDone){
                    lc = (List) edgeTrackCells.get(ei);
                }else{
                    lc = new YList();
                    edgeTrackCells.put(ei, lc);
                }
                lc.add(cell);
            }
        }
        // Each round removes at least the chosen cell, so the loop ends. Tracks emptied by
        // splitGroup are removed too.
        while (tracks.size() > 0) {
            ListCell cheapestCell = findCheapest(tracks);
            cheapestTrack = (Track) cheapestCell.getInfo();
            tracks.removeCell(cheapestCell);
            SegmentBundle newBundle = splitGroup(cheapestTrack, tracks, edgeTrackCells);
            if(newBundle != null){
                bundles.add(newBundle);
            }
        }
        return bundles;
    }

    /**
     * Assigns the segments of the chosen track to one SegmentGroup and removes its edges from the
     * other remaining tracks. It then wraps the edges that still have a following segment into a
     * bundle for segmentIndex + 1.
     */
    private SegmentBundle splitGroup(
            final Track cheapestTrack,
            final YList tracks,
            final HashMap edgeTrackCells)
    {
        // The track cells already collected.
        Set writtenBundles = new HashSet();
        // List of the tracks that own one of the moved edges.
        ArrayList affectedTracks = new ArrayList();
        ArrayList newEdges = new ArrayList();

        // The segment group covering the range of the given track.
        List segmentInfos = new ArrayList(5);
        // segmentInfos is filled after the group is built, and the emptiness check further down
        // reads the count back through the group.
        SegmentGroup segmentGroup = new SegmentGroup(cheapestTrack.range, segmentInfos);
        for(Iterator eis = cheapestTrack.edges.iterator(); eis.hasNext();){
            EdgeInfo ei = (EdgeInfo)eis.next();
            SegmentInfo segmentInfo = ei.getSegmentInfo(segmentIndex);
            // A track holding a single edge shares nothing, so no group is created for it. Its
            // edge is still taken out of the other tracks below.
            if (cheapestTrack.edges.size() > 1) {
                segmentInfos.add(segmentInfo);
                segmentInfo.setSegmentGroup(segmentGroup);
                // entry and exit segments
                for (Iterator cis = ei.getEdgeCellInfos().iterator(); cis.hasNext();) {
                    EdgeCellInfo ci = (EdgeCellInfo)cis.next();
                    // Cell entries and exits that lie on this segment get the same group as the
                    // segment.
                    if (ci.getEnterInterval() != null && ci.getEnterSegmentNo() == segmentIndex) {
                        ci.setEnterSegmentGroup(segmentGroup);
                    }
                    if (ci.getExitInterval() != null && ci.getExitSegmentNo() == segmentIndex) {
                        ci.setExitSegmentGroup(segmentGroup);
                    }
                }
                int maxSegmentIndex = ei.segmentCount();
                // For example, an edge with 3 segments at segmentIndex 1 has 1 + 1 < 3, so it
                // continues. At segmentIndex 2 it has no next segment and is dropped.
                if (segmentIndex + 1 < maxSegmentIndex) {
                    newEdges.add(ei);
                }
            }
            for (Iterator nis = ((List)edgeTrackCells.get(ei)).iterator(); nis.hasNext();) {
                ListCell nb = (ListCell) nis.next();
                if (nb.getInfo() != cheapestTrack) {
                    // The set ensures that a track sharing several moved edges is listed, and
                    // cleaned, only once.
                    if (writtenBundles.add(nb)) {
                        affectedTracks.add(nb);
                    }
                }
            }
        }

        if(segmentGroup.getSegmentInfos().size() > 0) {
            segmentGroup.narrowRange();
        }
        for (int index = 0; index < affectedTracks.size(); index++) {
            ListCell nb = (ListCell) affectedTracks.get(index);
            // removeEdges returns true once the track has no edges left, so it can no longer be
            // chosen.
            boolean remove = ((Track)nb.getInfo()).removeEdges(cheapestTrack.edges);
            if(remove){
                tracks.removeCell(nb);
            }
        }
        // Fewer than two continuing edges leave nothing to bundle at the next index.
        return newEdges.size() > 1 ?
               new SegmentBundle(newEdges, segmentIndex + 1, grid) : null;
    }

    /**
     * Edges whose segment direction is the same object as the first edge's direction go into one
     * list, and all others into the second. The two lists are sorted and grouped separately, then
     * merged into one candidate track list.
     */
    private YList orderEdges() {
        Direction direction = null;
        ArrayList sortedByMin = new ArrayList(this.edges.size());
        ArrayList sortedByMax = new ArrayList(this.edges.size());
        for(Iterator eis = this.edges.iterator(); eis.hasNext();){
            EdgeInfo ei = (EdgeInfo) eis.next();
            SegmentInfo si = ei.getSegmentInfo(segmentIndex);
            Direction d = si.getDirection();
            if (direction == null) {
                direction = d;
            }
            if (direction == d) {
                sortedByMin.add(ei);
            }
            else {
                sortedByMax.add(ei);
            }
            }

        // orders by ascending minimum, then by descending maximum
        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                EdgeInfo eic = (EdgeInfo) o1;
                SegmentInfo sic = eic.getSegmentInfo(segmentIndex);
                Interval intervalic = sic.getLocationRange();
                double minic = intervalic.getMin();

                EdgeInfo eid = (EdgeInfo) o2;
                SegmentInfo sid = eid.getSegmentInfo(segmentIndex);
                Interval intervalid = sid.getLocationRange();
                double minid = intervalid.getMin();

                // Ties on the minimum put the longer range first. For example, [0,20] sorts before
                // [0,10], and both sort after [-5,3].
                if (minic < minid) {
                    return - 1;
                }
                if (minic > minid) {
                    return 1;
                }
                
                double maxic = intervalic.getMax();
                double maxid = intervalid.getMax();
                if (maxic > maxid) {
                    return - 1;
                }
                if (maxic < maxid) {
                    return 1;
                }                
                return 0;
            }
        };
        Collections.sort(sortedByMin, comp);
        Collections.sort(sortedByMax, comp);

        return mergeTracks(groupByRange(sortedByMin), groupByRange(sortedByMax));
    }

    /**
     * Because the input is sorted, edges with identical ranges are adjacent and collapse into one
     * track. The second pass compares each track with all tracks before it. A track covered by an
     * earlier one also takes that track's edges. A partial overlap adds a track for the
     * intersection that holds both tracks' edges. Added tracks are visited later by the same outer
     * loop.
     */
    private YList groupByRange(ArrayList collection) {
        YList tracks = new YList();
        Track currentTrack = null;
        for(int i = 0; i < collection.size(); i++){
            EdgeInfo ei = (EdgeInfo) collection.get(i);
            SegmentInfo si = ei.getSegmentInfo(segmentIndex);
            Interval i2 = si.getLocationRange();
            // combine interval groups
            if (currentTrack == null || !currentTrack.range.hasSameRange(i2)) {
                currentTrack = new Track(ei);
                tracks.add(currentTrack);
            }
            else {
                currentTrack.addEdge(ei);
            }

        }
        ListCell cell = tracks.firstCell();
        while (cell != null) {
            Track current = (Track) cell.getInfo();
            Interval currentRange = current.range;

            ListCell base = tracks.firstCell();
            while (base != cell) {
                Track baseT = ((Track) base.getInfo());
                Interval baseRange = baseT.range;
                if (currentRange.coveredBy(baseRange)) {
                    current.addEdges(baseT.edges);
                }
                else if (currentRange.intersects(baseRange, 1.0e-6)) {
                    // For example, [0,10] and [5,20] give the new track [5,10]. When the outer
                    // loop reaches it, it is covered by both of them and already holds their
                    // edges.
                    Interval intersect = Interval.calculateIntersection(currentRange, baseRange);
                    boolean tracksPresent = false;
                    ListCell knownTrack = cell.succ();
                    // The scan over later tracks stops at the first one starting after the
                    // intersection or ending before it. The new track is inserted there, which
                    // keeps the list ordered by minimum and then by maximum.
                    while (knownTrack != null) {
                        Track kT = (Track) knownTrack.getInfo();
                        Interval other =  kT.range;

                        if (other.getMin() > intersect.getMin() + 1.0e-6) {
                            break;
                        }
                        if (other.getMax() < intersect.getMax() - 1.0e-6) {
                            break;
                        }
                        if (other.hasSameRange(intersect)) {
                            tracksPresent = true;
                            break;
                        }
                        knownTrack = knownTrack.succ();
                    }

                    if (!tracksPresent) {
                        Track newTrack = new Track(current, baseT, intersect);
                        if (knownTrack == null) {
                            tracks.addLast(newTrack);
                        }
                        else {
                            tracks.insertBefore(newTrack, knownTrack);
                        }
                    }
                }
                base = base.succ();
            }
            cell = cell.succ();
        }

        return tracks;
    }

    /**
     *
     * @param tracks YList containing tracks
     * @param tracksByMax YList containing tracks ordered by max
     * @return the merged tracks
     */
    private YList mergeTracks(YList tracks, YList tracksByMax) {
        YList resultTracks = new YList();
        ListCell current = tracksByMax.lastCell();
        while (current != null) {
            Track currentTrack = (Track) current.getInfo();
            Interval currentRange = currentTrack.range;

            ListCell base = tracks.lastCell();
            Track baseT;
            Interval baseRange;
            boolean tracksPresent = false;
            while (base != null) {
                baseT = ((Track) base.getInfo());
                baseRange = baseT.range;

                if (baseRange.hasSameRange(currentRange)) {
                    baseT.absorb(currentTrack);
                    tracksPresent = true;
                    break;
                }
                else if (currentRange.coveredBy(baseRange)) {
                    currentTrack.addEdges(baseT.edges);
                    resultTracks.add(currentTrack);
                    tracksPresent = true;
                    break;
                }
                else if (baseRange.coveredBy(currentRange)) {
                    baseT.addEdges(currentTrack.edges);
                }
                else if (baseRange.intersects(currentRange, 1.0e-6)) {
                    Interval intersect = Interval.calculateIntersection(baseRange, currentRange);
                    if (!coveredRanges.contains(intersect)) {
                        Track newTrack = new Track(baseT, currentTrack, intersect);
                        resultTracks.add(newTrack);
                    }
                }
                base = base.pred();
            }
            // A current track that matched nothing is kept as its own candidate.
            if (!tracksPresent && !tracks.isEmpty()) {
                resultTracks.add(currentTrack);
            }
            current = current.pred();
        }
        // All first-list tracks, including those that absorbed or gained edges, are appended after
        // the tracks collected above.
        resultTracks.splice(tracks);
        return resultTracks;
    }

    /**
     * The strict comparison makes the earliest of equally cheap tracks win. The result is null
     * only when no cost is below Double.MAX_VALUE, for example on an empty list.
     */
    private ListCell findCheapest(YList bundles) {
        ListCell cheapest = null;
        double cheapestCost = Double.MAX_VALUE;
        for (ListCell cell = bundles.firstCell(); cell != null; cell = cell.succ()) {
            double cost = ((Track)cell.getInfo()).getCost();
            if (cost < cheapestCost) {
                cheapestCost = cost;
                cheapest = cell;
            }
        }
        return cheapest;
    }


    /**
     * A group of edges whose segments share a location range.
     */
    class Track
    {

        /**
         * A split weighs five times an alignment unit, so keeping segments together dominates the
         * cost.
         */
        private static final double WEIGHT_SPLIT = 5.0;
        private static final double WEIGHT_ALIGN = 1.0;

        /**
         * edges keeps insertion order for iteration. edgeSet mirrors it so that addEdge can reject
         * duplicates.
         */
        YList edges;
        Set edgeSet;

        Interval range;
        double cost;

        /**
         * The track's range is exactly this edge's segment range. It is recorded so that
         * mergeTracks will not create an intersection track with the same range.
         */
        Track(EdgeInfo ei)
        {
            edges = new YList();
            edgeSet = new HashSet();
            edges.add(ei);
            edgeSet.add(ei);

            SegmentInfo si = ei.getSegmentInfo(segmentIndex);
            range = si.getLocationRange();
            coveredRanges.add(range);
        }

        /**
         * Starts from a copy of aT's edges, adds bT's edges without duplicates, and covers only
         * the overlap of the two ranges.
         */
        Track(Track aT, Track bT, Interval intersect){
            edges = new YList(aT.edges);
            edgeSet = new HashSet(aT.edgeSet);

            addEdges(bT.edges);
            this.range = intersect;
            coveredRanges.add(this.range);
        }

        public void addEdge(EdgeInfo ei) {
            if (edgeSet.add(ei)) {
                edges.add(ei);
            }
        }

        public void addEdges(YList edges) {
            for (Iterator eis = edges.iterator(); eis.hasNext();) {
                addEdge((EdgeInfo)eis.next());
            }
        }

        /**
         * Moves the other track's edges in without a duplicate check. It is used only for tracks
         * with the same range.
         */
        public void absorb(Track other) {
            edges.splice(other.edges);
            edgeSet.addAll(other.edgeSet);
        }

        public double getCost() {
            return cost;
        }


        /**
         * The cost is the sum of split, grid and alignment costs, and lower is better.
         */
        private void updateCost() {
            // penalty for merging segments
            double s = edges.size();
            // s is a double so that the ratio is not truncated. A bundle of 10 edges and a track
            // of 2 give 5 × (10/2 − 1) = 20. A track holding all 10 edges has no split cost.
            double splitCost = WEIGHT_SPLIT * ((SegmentBundle.this.edges.size() / s) - 1);

            // The track costs 1 if a grid is given and offers no line inside the range.
            double gridCost = (SegmentBundle.this.grid == null
                               || SegmentBundle.this.grid.hasLineIn(range, SegmentBundle.this.vertical))
                              ? 0
                              : 1;

            double alignCost = 0;
            for (Iterator sis = edges.iterator(); sis.hasNext();) {
                EdgeInfo ei = (EdgeInfo) sis.next();
                SegmentInfo si = ei.getSegmentInfo(segmentIndex);
                Interval segRange = si.getLocationRange();
                // Zero-length segments are skipped because they would divide by zero.
                if (segRange.getSize() == 0) {
                    continue;
                }
                // A preference of −1 measures the distance from the range to the segment's
                // minimum, and 1 measures it to the maximum. Each distance is scaled by the
                // segment length, and any other value adds nothing.
                int align = si.getPreferredAlignment();
                if (align == -1) {
                    alignCost += range.distanceTo(segRange.getMin()) / segRange.getSize();
                }
                else if (align == 1) {
                    alignCost += range.distanceTo(segRange.getMax()) / segRange.getSize();
                }
            }
            // Averaging over the edges keeps the alignment cost independent of track size.
            alignCost = WEIGHT_ALIGN * (alignCost / edges.size());

            cost = splitCost
                    + gridCost
                    + alignCost
            ;
        }

        /**
         * An emptied track is discarded by the caller, so its set and cost are left as they are.
         * Otherwise the cost is recomputed, because the split cost depends on the edge count.
         */
        public boolean removeEdges(YList edges) {
            this.edges.removeAll(edges);
            if (this.edges.size() == 0) {
                return true;
            }
            else {
                edgeSet.removeAll(edges);                
                updateCost();                
                return false;
            }
        }
    }
}
