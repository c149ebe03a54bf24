/*
 * Computes a force-directed layout over several levels of detail. buildLevelStructure starts from
 * the order given by Sorting.sortNodesByDegree and repeatedly keeps a subset of nodes that lie far
 * apart in BFS hops. It reorders orderedNodes so that every level is a prefix of the level below
 * it, and the coarsest level holds exactly initialNodeCount nodes. doLayoutCore puts the coarsest
 * level on a circle, then walks to finer levels: it places each new node from three already placed
 * nodes and moves all nodes of the level for a number of rounds. Each round computes every node's
 * force into shared per-node arrays indexed by Node.index() before any node moves, which lets
 * ForceTask and PlacementTask batches run on a parallel TaskExecutor.
 */
package y.layout.organic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import y.algo.Sorting;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.BoundedQueue;
import y.util.TaskExecutor;
import y.util.TaskExecutorFactory;
import y.util.YRandom;

/**
 * An organic layout algorithm based on the GRIP approach.
 *
 * <p>
 * The nodes are arranged in a hierarchy of levels that is built from breadth-first searches, starting with the
 * nodes of highest degree. The nodes of the coarsest level are placed on a circle. Then each finer level is placed
 * relative to already placed neighbors and refined by a number of force-directed rounds.
 * </p>
 *
 * <p>
 * The force calculation for the nodes of a level can be run in parallel, see {@link #setMultiThreadingAllowed(boolean)}.
 * </p>
 */
public class GRIP extends CanonicMultiStageLayouter {

    /**
     * Runs batches of ten or more tasks; with multi-threading off it refers to the same executor
     * as serialExecutor.
     */
    private TaskExecutor parallelExecutor;
    private TaskExecutor serialExecutor;
    private int nodeCount;
    /**
     * Per-node step length: applyNodeForce and relaxNode scale each force to exactly this length.
     * doLayoutCore resets it for each level and updateTemperature adapts it.
     */
    private double[] temperatures;
    /**
     * Unscaled force of the previous step, which updateTemperature compares with forceX and forceY
     * to get the cosine between successive forces.
     */
    private double[] previousForceMagnitudes;
    private double[] forceMagnitudes;
    private double[] forceX;
    private double[] forceY;
    private double[] previousForceX;
    private double[] previousForceY;
    /**
     * Cosine between the last two forces of each node, used by updateTemperature to tell a kept
     * direction from a reversal.
     */
    private double[] lastDirections;
    /**
     * Node centers indexed by Node.index(); they are written back to the graph only at the end of
     * doLayoutCore.
     */
    private double[] xPositions;
    private double[] yPositions;
    private int preferredEdgeLength = 40;
    /**
     * initialize recomputes this from the possibly enlarged preferredEdgeLength.
     */
    private double squaredEdgeLength = preferredEdgeLength * preferredEdgeLength;
    private int initialTemperature = 15;
    /**
     * Size of the coarsest level; initialize lowers it to the node count when the graph is
     * smaller.
     */
    private int initialNodeCount = 3;
    private int rounds = 10;
    private int finalRounds = 25;
    private int levelCount;
    /**
     * levelSizes[i] is the length of the prefix of orderedNodes that forms level i; level 0 holds
     * all nodes and the sizes shrink toward the coarsest level.
     */
    private int[] levelSizes;
    private Node[] orderedNodes;
    private LayoutStructure structure;
    /**
     * Coarsest level a node belongs to; a node belongs to every level from 0 up to this value.
     */
    private int[] nodeLevels;
    private LayoutGraph graph;
    private Node[] nodeArray;
    private double averageNodeSize;
    /**
     * Capacity of each level's neighbor table, set by computeNeighborLimits.
     */
    private int[] maxNeighborsPerLevel;
    /**
     * Indexed by node index and then level. For each level up to the node's own, it holds the
     * nearest nodes of that level in BFS order, with their hop distances.
     */
    private NeighborTable[][] neighborTables;
    /**
     * Master generator; every NodeContext draws its own seed from it on the thread that builds the
     * tasks.
     */
    private YRandom random;
    private boolean multiThreaded;
    /**
     * Divides both repulsionConstant and springConstant in initialize.
     */
    private double laxity = 2.0;
    private double repulsionConstant;
    private double springConstant;
    private static final int DIRECTION_IN = 0;
    private static final int DIRECTION_OUT = 1;
    private boolean smartInitialPlacement = true;
    private boolean deterministic = false;
    private boolean nodeSizeAware;
    private static final boolean USE_SMART_STEPS = true;

    /**
     * Accepts any non-null graph.
     */
    public boolean canLayoutCore(final LayoutGraph graph) {
        return graph != null;
    }

    /**
     * Returns whether multi-threading may be used.
     */
    public boolean isMultiThreadingAllowed() {
        return multiThreaded;
    }

    /**
     * Sets whether multi-threading may be used. Multi-threading is turned off by default.
     */
    public void setMultiThreadingAllowed(final boolean multiThreaded) {
        this.multiThreaded = multiThreaded;
    }

    /**
     * Sets the number of rounds to be used during computation.
     * @see #getRounds()
     */
    public void setRounds(final int rounds) {
        this.rounds = rounds;
    }

    /**
     * Sets the number of rounds to be used during the final phase of the computation.
     * @see #getFinalRounds()
     */
    public void setFinalRounds(final int finalRounds) {
        this.finalRounds = finalRounds;
    }

    /**
     * Sets the preferred edge length to be used during computation. The default preferred distance is 40.
     * @see #getPreferredEdgeLength()
     */
    public void setPreferredEdgeLength(final int preferredEdgeLength) {
        this.preferredEdgeLength = preferredEdgeLength;
    }

    /**
     * Sets the initial temperature to be used for the placement.
     * <p>
     * The default value is 15.
     * </p>
     * @see #getInitialTemperature()
     */
    public void setInitialTemperature(final int initialTemperature) {
        this.initialTemperature = initialTemperature;
    }

    /**
     * Returns the number of rounds used for the levels above the final one.
     * @see #setRounds(int)
     */
    public int getRounds() {
        return rounds;
    }

    /**
     * Returns the number of rounds used for the final level, which contains all nodes.
     * @see #setFinalRounds(int)
     */
    public int getFinalRounds() {
        return finalRounds;
    }

    /**
     * Returns the preferred distance between neighboring nodes.
     * @see #setPreferredEdgeLength(int)
     */
    public int getPreferredEdgeLength() {
        return preferredEdgeLength;
    }

    /**
     * Returns the initial temperature to be used for the placement.
     * @see #setInitialTemperature(int)
     */
    public int getInitialTemperature() {
        return initialTemperature;
    }

    /**
     * Performs the core layout of the graph.
     */
    public void doLayoutCore(final LayoutGraph graph) {
        // With fewer than two nodes only the edge paths are reset. A two-node graph is placed
        // directly on a vertical line without building any levels.
        if (graph == null || graph.N() < 2) {
            if (graph != null) {
                LayoutTool.resetPaths(graph, true);
            }
            return;
        } else if (graph.N() == 2) {
            LayoutTool.resetPaths(graph, true);
            NodeCursor nc = graph.nodes();
            Node n1 = nc.node();
            graph.setCenter(n1, 0.0, 0.0);
            nc.next();
            if (USE_SMART_STEPS && nodeSizeAware) {
                // The center distance adds half of each node's height, so the gap between the node
                // borders equals preferredEdgeLength.
                graph.setCenter(nc.node(), 0.0, preferredEdgeLength + graph.getHeight(nc.node()) / 2 + graph.getHeight(n1) / 2);
                return;
            }
            graph.setCenter(nc.node(), 0.0, preferredEdgeLength);
            return;
        }

        nodeArray = graph.getNodeArray();

        // Kept so the temporary enlargement below can be undone before returning.
        final int originalEdgeLength = preferredEdgeLength;
        // averageNodeSize is the mean of (width + height) / 4. For 30 by 30 nodes it is 15, so the
        // default length 40 grows to 70; the compound assignment truncates the sum to an int.
        if (USE_SMART_STEPS && nodeSizeAware) {
            averageNodeSize = 0;
            for (int i = nodeArray.length - 1; i >= 0; i--) {
                Node n1 = nodeArray[i];
                averageNodeSize += (graph.getWidth(n1) + graph.getHeight(n1)) / 4;
            }
            averageNodeSize /= nodeArray.length;
            preferredEdgeLength += 2 * averageNodeSize;
        }

        initialize(graph);
        // Both executors must exist before the first stepLevel call.
        serialExecutor = TaskExecutorFactory.SINGLE_THREADED.createExecutor();
        parallelExecutor = multiThreaded ? TaskExecutorFactory.getDefault().createExecutor() : serialExecutor;
        int lev = levelCount - 1;
        // The coarsest level gets its circle first, then rounds - 1 refinement rounds using
        // neighbor forces.
        placeInitialCircle();
        for (int i = rounds - 1; i > 0; i--) {
            stepLevel(lev, false);
        }
        List tasks = new ArrayList();
        // Finer levels are handled from coarse to fine. For each level the temperature is reset,
        // its new nodes are placed, and then all its nodes are refined.
        for (int lev2 = levelCount - 2; lev2 >= 0; lev2--) {
            final int levelSize = levelSizes[lev2];
            double temperature;
            // Coarser levels start hotter. preferredEdgeLength / 80 is integer division, so with
            // the default length 40 the factor is 1. With initialTemperature 15, level 2 gets 15 *
            // 4 = 60, level 1 gets 15 and level 0 gets 7.5.
            if (lev2 > 0) {
                temperature = initialTemperature * (1 << ((lev2 - 1) * 2)) * (1 + preferredEdgeLength / 80);
            } else {
                temperature = initialTemperature * .5F * (1 + preferredEdgeLength / 80);
            }
            // The reset also covers the nodes carried over from coarser levels, because they form
            // the prefix of this level.
            for (int i = levelSize - 1; i >= 0; i--) {
                temperatures[orderedNodes[i].index()] = temperature;
            }
            // Positions from the next coarser level's size up to this level's size hold exactly
            // the nodes whose coarsest level is lev2; these are new and still need a position.
            int start = levelSizes[lev2 + 1];
            for (int i = start; i < levelSize; i++) {
                tasks.add(new PlacementTask(i));
            }
            // Batches of fewer than ten tasks run on the single-threaded executor. Each
            // PlacementTask writes only entries for its own node, and it reads positions of nodes
            // from coarser levels, which this batch does not move.
            if (tasks.size() < 10) {
                serialExecutor.execute(tasks);
            } else {
                parallelExecutor.execute(tasks);
            }
            tasks.clear();
            // Only level 0 uses computeTotalForce, with springs and repulsion, for finalRounds - 1
            // rounds. Coarser levels get (rounds - 1) * (1 + lev2²) rounds, which with the
            // defaults is 18 for level 1 and 45 for level 2.
            if (lev2 < 1) {
                for (int i = finalRounds - 1; i > 0; i--) {
                    stepLevel(lev2, true);
                }
            } else {
                for (int i = (rounds - 1) * (1 + (lev2 * lev2)); i > 0; i--) {
                    stepLevel(lev2, false);
                }
            }
        }
        if (USE_SMART_STEPS && nodeSizeAware) {
            // Restores the setter's value so the enlargement does not build up over repeated
            // calls.
            preferredEdgeLength = originalEdgeLength;
        }
        // Positions go back in the same index order in which initialize read them from nodeArray.
        for (int i = nodeCount - 1; i >= 0; i--) {
            graph.setCenter(nodeArray[i], xPositions[i], yPositions[i]);
        }
        releaseResources();
    }

    /**
     * Places one newly added node and then nudges it twice. collectNeighbors also fills the node's
     * neighbor tables, which later stepLevel rounds read. It returns three nodes from coarser
     * levels in BFS order, together with their hop distances.
     */
    private void relaxNode(final int index) {
        Node actual = orderedNodes[index];
        int actualIndex = actual.index();
        Node[] neighbors = new Node[3];
        int[] distances = new int[3];
        collectNeighbors(actual, neighbors, distances);
        int firstIndex = neighbors[0].index();
        int secondIndex = neighbors[1].index();
        int thirdIndex = neighbors[2].index();
        // Smart placement intersects the circles around each pair of the three neighbors, which
        // fills six candidate points. Otherwise the node goes to the barycenter of the three
        // neighbors.
        if (smartInitialPlacement) {
            double[][] intersections = new double[6][2];
            intersectCircles(0, 1, 0, neighbors, distances, intersections);
            intersectCircles(0, 2, 2, neighbors, distances, intersections);
            intersectCircles(1, 2, 4, neighbors, distances, intersections);
            computeTrilateration(actualIndex, intersections);
        } else {
            xPositions[actualIndex] = (xPositions[firstIndex] + xPositions[secondIndex] + xPositions[thirdIndex]) / 3;
            yPositions[actualIndex] = (yPositions[firstIndex] + yPositions[secondIndex] + yPositions[thirdIndex]) / 3;
        }
        // Each of the two steps pulls the node toward hop distance times preferredEdgeLength from
        // each of the three neighbors and moves it by exactly its temperature.
        for (int i = 2; i > 0; i--) {
            accumulateRepulsion(actual, 3, neighbors, distances);
            // updateTemperature must run before the previous-force copies are overwritten, since
            // it compares the new force with the old one.
            updateTemperature(actual);
            previousForceX[actualIndex] = forceX[actualIndex];
            previousForceY[actualIndex] = forceY[actualIndex];
            previousForceMagnitudes[actualIndex] = forceMagnitudes[actualIndex];
            forceX[actualIndex] *= this.temperatures[actualIndex];
            forceY[actualIndex] *= temperatures[actualIndex];
            if (forceMagnitudes[actualIndex] != 0) {
                forceX[actualIndex] /= forceMagnitudes[actualIndex];
                forceY[actualIndex] /= forceMagnitudes[actualIndex];
            }
            xPositions[actualIndex] += forceX[actualIndex];
            yPositions[actualIndex] += forceY[actualIndex];
        }
    }

    /**
     * Drops the per-node arrays and disposes the executors; doLayoutCore creates them again on the
     * next call.
     */
    private void releaseResources() {
        nodeArray = null;
        forceX = null;
        forceY = null;
        temperatures = null;
        previousForceMagnitudes = null;
        forceMagnitudes = null;
        previousForceX = null;
        previousForceY = null;
        lastDirections = null;
        xPositions = null;
        yPositions = null;
        maxNeighborsPerLevel = null;
        neighborTables = null;
        levelSizes = null;
        orderedNodes = null;
        nodeLevels = null;
        parallelExecutor.dispose();
        parallelExecutor = null;
        serialExecutor.dispose();
        serialExecutor = null;
    }

    /**
     * Among the six candidate points, picks the three whose pairwise distances have the smallest
     * sum, out of the 20 possible triples, and puts the node at their mean. If all three circles
     * meet in one point, three candidates coincide, the sum is zero, and that point is chosen
     * exactly. On ties the first triple in loop order wins.
     */
    private void computeTrilateration(final int searchIndex, final double[][] intersections) {
        double[][] circleDistances = new double[6][6];
        int[] winningNeighbors = new int[3];
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                // The matrix is symmetric, so each pair is computed once and stored twice.
                double distance = Math.sqrt((intersections[i][0] - intersections[j][0]) * (intersections[i][0] - intersections[j][0]) + (intersections[i][1] - intersections[j][1]) * (intersections[i][1] - intersections[j][1]));
                circleDistances[i][j] = distance;
                circleDistances[j][i] = distance;
            }
        }
        // pick the three intersection points lying closest together
        double bestTotalCircleDistance = Double.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                for (int k = j + 1; k < 6; k++) {
                    double total = circleDistances[i][j] + circleDistances[i][k] + circleDistances[j][k];
                    if (total < bestTotalCircleDistance) {
                        bestTotalCircleDistance = total;
                        winningNeighbors[0] = i;
                        winningNeighbors[1] = j;
                        winningNeighbors[2] = k;
                    }
                }
            }
        }
        xPositions[searchIndex] = (intersections[winningNeighbors[0]][0] + intersections[winningNeighbors[1]][0] + intersections[winningNeighbors[2]][0]) / 3;
        yPositions[searchIndex] = (intersections[winningNeighbors[0]][1] + intersections[winningNeighbors[1]][1] + intersections[winningNeighbors[2]][1]) / 3;
    }

    /**
     * Writes two points into result[resultIndex] and result[resultIndex + 1] for the circles
     * around the two given neighbors. A neighbor at hop distance k gets radius k *
     * preferredEdgeLength / 2, so with length 40 a two-hop neighbor gets radius 40.
     */
    private void intersectCircles(final int firstIndex, final int secondIndex, int resultIndex, final Node[] neighbors, final int[] distances, final double[][] result) {
        int actualIndex = neighbors[firstIndex].index();
        int neighborIndex = neighbors[secondIndex].index();
        double midX = xPositions[neighborIndex] - xPositions[actualIndex];
        double midY = yPositions[neighborIndex] - yPositions[actualIndex];
        double rA = distances[firstIndex] * preferredEdgeLength * .5F;
        double rB = distances[secondIndex] * preferredEdgeLength * .5F;
        double d = Math.sqrt(midX * midX + midY * midY);
        if (d > 0) {
            // a is the distance from the first center, along the center line, to the chord through
            // the intersection points, and h starts as the squared half-chord; the two points lie
            // on either side of the center line.
            double a = (rB * rB - rA * rA - d * d) / (-2 * d);
            double h = rA * rA - a * a;
            // h of zero or less covers tangent circles as well as disjoint ones; for tangent
            // circles the fallback below yields the tangent point itself.
            if (h > 0) {
                h = Math.sqrt(h);
                result[resultIndex][0] = xPositions[actualIndex] + (midX * a + midY * h) / d;
                result[resultIndex][1] = yPositions[actualIndex] + (midY * a - midX * h) / d;
                ++resultIndex;
                result[resultIndex][0] = xPositions[actualIndex] + (midX * a - midY * h) / d;
                result[resultIndex][1] = yPositions[actualIndex] + (midY * a + midX * h) / d;
                return;
            } else {
                // the circles do not intersect, use a point on the line between the centers
                double ratio;
                // The point is the midpoint between the nearest points of the two circles on the
                // center line, and the first two cases handle one circle containing the other. For
                // centers 100 apart with rA 20 and rB 30, the ratio is (20 + 70) / 200 = 0.45,
                // halfway between 20 and 70 from the first center.
                if (rA > rB + d) {
                    ratio = (rA + rB + d) / (2 * d);
                } else if (rB > rA + d) {
                    ratio = (-rA + (d - rB)) / (2 * d);
                } else {
                    ratio = (rA + (d - rB)) / (2 * d);
                }
                result[resultIndex][0] = result[1 + resultIndex][0] = xPositions[actualIndex] + midX * ratio;
                result[resultIndex][1] = result[1 + resultIndex][1] = yPositions[actualIndex] + midY * ratio;
                return;
            }
        }
        // Coincident centers give no direction, so both points fall on the first neighbor.
        result[resultIndex][0] = result[1 + resultIndex][0] = xPositions[actualIndex];
        result[resultIndex][1] = result[1 + resultIndex][1] = yPositions[actualIndex];
    }

    /**
     * Runs one round for the first levelSize nodes of orderedNodes. All forces are computed before
     * any position changes, so every task sees the positions of the same round. Each task writes
     * only entries for its own node.
     */
    private void stepLevel(final int levelIndex, final boolean finalize) {
        final int levelSize = levelSizes[levelIndex];
        // Building the tasks here draws each NodeContext seed from the master generator in node
        // order, on the calling thread.
        List tasks = new ArrayList(levelSize);
        for (int i = 0; i < levelSize; i++) {
            tasks.add(new ForceTask(levelIndex, finalize, i));
        }
        if (tasks.size() < 10) {
            serialExecutor.execute(tasks);
        } else {
            parallelExecutor.execute(tasks);
        }
        // The force arrays now hold displacements that applyNodeForce has already scaled to the
        // temperature.
        for (int i = 0; i < levelSize; i++) {
            final int index = (orderedNodes[i]).index();
            xPositions[index] += forceX[index];
            yPositions[index] += forceY[index];
        }
    }

    /**
     * Computes the node's force, adapts its temperature, saves the unscaled force as the previous
     * one, and turns the force into a displacement whose length equals the temperature. A force
     * (3, 4) with temperature 15 becomes (9, 12); a zero force stays a zero displacement.
     */
    private void applyNodeForce(final boolean finalize, final NodeContext context) {
        if (finalize) {
            computeTotalForce(context);
        } else {
            computeNeighborForce(context);
        }
        updateTemperature(context.getNode());
        final int index = context.getNode().index();
        previousForceX[index] = forceX[index];
        previousForceY[index] = forceY[index];
        previousForceMagnitudes[index] = forceMagnitudes[index];
        forceX[index] *= temperatures[index];
        forceY[index] *= temperatures[index];
        if (forceMagnitudes[index] != 0.0) {
            forceX[index] = forceX[index] / forceMagnitudes[index];
            forceY[index] = forceY[index] / forceMagnitudes[index];
        }
    }

    /**
     * Puts the coarsest level's nodes evenly on a circle and centers them at the origin. The
     * radius is 2^levelCount * (preferredEdgeLength / 4) with integer division, so four levels
     * with length 40 give 16 * 10 = 160. collectNeighbors is called only to build these nodes'
     * neighbor tables, and the three-node result is discarded.
     */
    private void placeInitialCircle() {
        final int lastLevel = levelCount - 1;
        final int lastLevelSize = levelSizes[lastLevel];
        double xSum = 0;
        double ySum = 0;
        double radius = (1 << levelCount) * (preferredEdgeLength / 4);
        Node[] neighbors = new Node[3];
        int[] distances = new int[3];
        for (int i = 0; i < initialNodeCount; i++) {
            Node node = orderedNodes[i];
            xPositions[node.index()] = Math.sin(i * Math.PI * 2 / initialNodeCount) * radius;
            yPositions[node.index()] = Math.cos(i * Math.PI * 2 / initialNodeCount) * radius;
            collectNeighbors(node, neighbors, distances);
        }
        // lastLevelSize equals initialNodeCount, because buildLevelStructure fixes the coarsest
        // level at that size.
        for (int i = 0; i < lastLevelSize; i++) {
            xSum += xPositions[orderedNodes[i].index()];
            ySum += yPositions[orderedNodes[i].index()];
        }
        xSum /= lastLevelSize;
        ySum /= lastLevelSize;
        for (int i = 0; i < lastLevelSize; i++) {
            xPositions[orderedNodes[i].index()] -= xSum;
            yPositions[orderedNodes[i].index()] -= ySum;
        }
    }

    /**
     * Sets up the level structure and every per-node array. It must run before placeInitialCircle,
     * because computeNeighborLimits and the neighbor tables depend on the levels.
     */
    private void initialize(final LayoutGraph graph) {
        this.graph = graph;
        if (deterministic) {
            random = new YRandom(42L);
        } else {
            random = new YRandom();
        }
        LayoutTool.resetPaths(graph, true);
        nodeCount = graph.nodeCount();
        // With L = 40 and laxity 2, repulsionConstant is 64000 / 4 = 16000 and springConstant is 1
        // / 160. At distance 40 the spring and repulsion magnitudes in computeTotalForce are both
        // 10, so they balance at the preferred length.
        squaredEdgeLength = preferredEdgeLength * preferredEdgeLength;
        repulsionConstant = (squaredEdgeLength * preferredEdgeLength) / (2 * laxity);
        springConstant = 1.0 / (2 * laxity * preferredEdgeLength);
        // The coarsest level cannot hold more nodes than the graph has.
        initialNodeCount = Math.min(nodeCount, initialNodeCount);
        structure = buildLevelStructure(graph, initialNodeCount);
        levelCount = structure.levelCount;
        levelSizes = structure.levelSizes;
        orderedNodes = structure.nodes;
        nodeLevels = structure.nodeLevels;
        temperatures = new double[nodeCount];
        previousForceMagnitudes = new double[nodeCount];
        forceMagnitudes = new double[nodeCount];
        forceX = new double[nodeCount];
        forceY = new double[nodeCount];
        previousForceX = new double[nodeCount];
        previousForceY = new double[nodeCount];
        lastDirections = new double[nodeCount];
        xPositions = new double[nodeCount];
        yPositions = new double[nodeCount];
        computeNeighborLimits();
        neighborTables = new NeighborTable[nodeCount][levelCount];
        for (int i = 0; i < nodeCount; i++) {
            temperatures[i] = initialTemperature;
            // A start value of 1 makes the first positive cosine in updateTemperature count as
            // keeping direction.
            lastDirections[i] = 1;
            previousForceX[i] = 0.0;
            previousForceY[i] = 0.0;
            forceX[i] = 0.0;
            forceY[i] = 0.0;
            xPositions[i] = graph.getCenterX(nodeArray[i]);
            yPositions[i] = graph.getCenterY(nodeArray[i]);
        }
    }

    /**
     * Sums over the given neighbors a force that is zero when the node sits at hop distance times
     * preferredEdgeLength from a neighbor. It pulls toward the neighbor when the node is farther
     * and pushes away when closer. For L = 40, one hop and distance 80: (6400 / 1600 - 1) / 80 =
     * 0.0375, which times the 80-unit offset gives 3 units toward the neighbor. Coincident
     * neighbors contribute nothing.
     */
    private void accumulateRepulsion(final Node actual, final int currentNeighbors, final Node[] neighbors, final int[] distances) {
        final int actualIndex = actual.index();
        final double x = xPositions[actualIndex];
        final double y = yPositions[actualIndex];
        double totalForceX = 0.0;
        double totalForceY = 0.0;
        for (int i = currentNeighbors - 1; i >= 0; i--) {
            final int neighborIndex = (neighbors[i]).index();
            final double midX = xPositions[neighborIndex] - x;
            final double midY = yPositions[neighborIndex] - y;
            final double d = midX * midX + midY * midY;
            if (d > 0.0) {
                final int distance = distances[i];
                final double force = (d / (distance * distance * squaredEdgeLength) - 1) / (Math.sqrt(d) * distance);
                totalForceX += force * midX;
                totalForceY += force * midY;
            }
        }
        forceX[actualIndex] = totalForceX;
        forceY[actualIndex] = totalForceY;
        forceMagnitudes[actualIndex] = Math.sqrt(totalForceX * totalForceX + totalForceY * totalForceY);
    }

    /**
     * Uses the same target-distance force as accumulateRepulsion, but over the node's neighbor
     * table for the given level. Coincident nodes get a random offset in [-0.5, 0.5] with a fixed
     * squared distance of 0.01, drawn from the task's own generator.
     */
    private void computeNeighborForce(final NodeContext context) {
        final int actualIndex = context.getNode().index();
        final int level = context.getLevel();
        final Node[] neighbors = neighborTables[actualIndex][level].neighbors;
        final int[] distances = neighborTables[actualIndex][level].distances;
        double totalForceX = 0.0;
        double totalForceY = 0.0;
        for (int i = maxNeighborsPerLevel[level] - 1; i >= 0; i--) {
            final int neighborIndex = (neighbors[i]).index();
            final int distance = distances[i];
            // collectNeighbors stores hop distances of at least 1, so a zero distance marks a slot
            // it never wrote.
            if (distance != 0) {
                double midX = xPositions[neighborIndex] - xPositions[actualIndex];
                double midY = yPositions[neighborIndex] - yPositions[actualIndex];
                double d = midX * midX + midY * midY;
                if (d == 0.0) {
                    midX = context.getRandom().nextDouble(-0.5, 0.5);
                    midY = context.getRandom().nextDouble(-0.5, 0.5);
                    d = 0.01;
                }
                final double force = (d / ((distance * distance) * squaredEdgeLength) - 1) / (Math.sqrt(d) * distance);
                totalForceX += midX * force;
                totalForceY += midY * force;
            }
        }
        forceX[actualIndex] = totalForceX;
        forceY[actualIndex] = totalForceY;
        forceMagnitudes[actualIndex] = Math.sqrt(totalForceX * totalForceX + totalForceY * totalForceY);
    }

    /**
     * The force used on level 0. Each incident edge, in or out, pulls with magnitude |v|² *
     * springConstant, and each node in the level's neighbor table pushes with magnitude
     * repulsionConstant / |v|². Repulsion covers only the table entries, not all nodes. A
     * self-loop yields a zero vector, and parallel edges count once per edge.
     */
    private void computeTotalForce(final NodeContext context) {
        final Node node = context.getNode();
        final int actualIndex = node.index();
        final Node[] neighbors = neighborTables[actualIndex][context.getLevel()].neighbors;
        double totalForceX = 0.0;
        double totalForceY = 0.0;
        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            final int nodeIndex = e.source().index();
            final double midX = xPositions[nodeIndex] - xPositions[actualIndex];
            final double midY = yPositions[nodeIndex] - yPositions[actualIndex];
            final double force = Math.sqrt(midX * midX + midY * midY) * springConstant;
            totalForceX += midX * force;
            totalForceY += midY * force;
        }
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            final int nodeIndex = (e.target()).index();
            final double midX = xPositions[nodeIndex] - xPositions[actualIndex];
            final double midY = yPositions[nodeIndex] - yPositions[actualIndex];
            final double force = Math.sqrt(midX * midX + midY * midY) * springConstant;
            totalForceX += midX * force;
            totalForceY += midY * force;
        }
        for (int i = maxNeighborsPerLevel[context.getLevel()] - 1; i >= 0; i--) {
            final int neighborIndex = (neighbors[i]).index();
            // The offset points away from the neighbor, so this term repels.
            double midX = xPositions[actualIndex] - xPositions[neighborIndex];
            double midY = yPositions[actualIndex] - yPositions[neighborIndex];
            double d = midX * midX + midY * midY;
            if (d == 0.0) {
                midX = context.getRandom().nextDouble(-0.5, 0.5);
                midY = context.getRandom().nextDouble(-0.5, 0.5);
                d = 0.01;
            }
            final double force = repulsionConstant / (d * Math.sqrt(d));
            totalForceX += midX * force;
            totalForceY += midY * force;
        }
        forceX[actualIndex] = totalForceX;
        forceY[actualIndex] = totalForceY;
        forceMagnitudes[actualIndex] = Math.sqrt(totalForceX * totalForceX + totalForceY * totalForceY);
    }

    /**
     * Raises the temperature while the force keeps its direction and lowers it when the force
     * turns back. A cosine with the same sign as the previous one changes the temperature by 0.45
     * times the cosine, otherwise by 0.15 times it. With temperature 15, a previous cosine 0.5 and
     * a current one 0.8 give 15.36, while -1 after a positive cosine gives 14.85. Nothing changes
     * while either force is zero, such as on a node's very first step.
     */
    private void updateTemperature(final Node actual) {
        final int index = actual.index();
        double t = temperatures[index];
        double oldForce = previousForceMagnitudes[index];
        double newForce = forceMagnitudes[index];
        if (newForce != 0 && oldForce != 0) {
            // cosine of the angle between the current and the previous force
            final double quotient = (forceX[index] * previousForceX[index] + forceY[index] * previousForceY[index]) / (newForce * oldForce);
            if (lastDirections[index] * quotient > 0.0) {
                t += .45 * quotient;
            } else {
                t += .15 * quotient;
            }
            lastDirections[index] = quotient;
            temperatures[index] = t;
        }
    }

    /**
     * Sets how many nearby nodes each level's table holds. total is twice the edge count but at
     * least 10000. The first level with at most 100 nodes, and every coarser one, lets a node see
     * all other nodes of its level, but at least initialNodeCount - 1. Finer levels get about
     * total * 2 / size: 1000 nodes with 3000 edges give 10000 * 2 / 1000 = 20, and level 0 then
     * doubles to 40, capped at nodeCount - 1.
     */
    private void computeNeighborLimits() {
        double neighborhoodEdges = 10000;
        int neighborsIndependentLevelIndex = 0;
        double total;
        total = graph.E() * 2;
        if (total < neighborhoodEdges) {
            total = neighborhoodEdges;
        }
        // The coarsest level has at most three nodes, so the search always finds a level.
        for (int i = 0; i < levelCount; i++) {
            final double product = levelSizes[i] * (double) levelSizes[i] - neighborhoodEdges;
            if (product <= 0.0) {
                neighborsIndependentLevelIndex = i;
                break;
            }
        }
        maxNeighborsPerLevel = new int[levelCount];
        for (int i = 0; i < levelCount; i++) {
            if (i < neighborsIndependentLevelIndex) {
                maxNeighborsPerLevel[i] = Math.max(initialNodeCount - 1, Math.min((int) ((total * interpolate(i, 0, 2, 10000, 1)) / levelSizes[i]), levelSizes[i] - 1));
            } else {
                maxNeighborsPerLevel[i] = Math.max(levelSizes[i] - 1, initialNodeCount - 1);
            }
        }
        maxNeighborsPerLevel[0] = Math.min(2 * maxNeighborsPerLevel[0], nodeCount - 1);
    }

    /**
     * Linear interpolation of points.
     */
    private static final double interpolate(int x, int x0, int y0, int x1, int y1) {
        // Clamps outside [x0, x1]; in computeNeighborLimits, level i maps to 2 - i / 10000, so
        // level 0 gets exactly 2.
        if (x <= x0) {
            return y0;
        }
        if (x0 <= x && x <= x1) {
            return y0 + (y1 - y0) / (double) (x1 - x0) * (x - x0);
        }
        return y1;
    }

    /**
     * Runs an undirected BFS from start that fills the start node's neighbor tables for every
     * level up to its own, nearest nodes first. It copies into neighbors the first three nodes
     * found whose coarsest level is above the start's, which are nodes placed before it. A found
     * node of level l can enter the tables of levels 0 through min(l, start's level).
     */
    private void collectNeighbors(final Node start, final Node[] neighbors, final int[] distances) {
        BoundedQueue nodeQueue = new BoundedQueue(nodeCount + 1);
        boolean[] visited = new boolean[nodeCount];
        int[] distanceMap = new int[nodeCount];
        final int nodeIndex = start.index();
        boolean neighborsCollected = false;
        int numNeighbors = 0;
        final int requiredNeighbors = 3;
        int numAssignedNeighbors = 0;
        int[] neighborCount = new int[nodeLevels[nodeIndex] + 1];
        for (int i = nodeLevels[nodeIndex]; i >= 0; i--) {
            neighborTables[nodeIndex][i] = new NeighborTable();
            neighborTables[nodeIndex][i].neighbors = new Node[maxNeighborsPerLevel[i]];
            neighborTables[nodeIndex][i].distances = new int[maxNeighborsPerLevel[i]];
        }
        int distance = 1;
        Node currentNode = start;
        while (true) {
            visited[currentNode.index()] = true;
            // true while the incoming edges are traversed, false for the outgoing ones
            boolean switchDirectionFlag = true;
            // In-edges are walked first and then out-edges, so edge direction is ignored.
            Edge nextEdge = currentNode.firstInEdge();
            if (nextEdge == null) {
                nextEdge = currentNode.firstOutEdge();
                switchDirectionFlag = false;
            }
            while (nextEdge != null) {
                Node otherEnd = switchDirectionFlag ? nextEdge.source() : nextEdge.target();
                int otherIndex = otherEnd.index();
                if (!visited[otherIndex]) {
                    visited[otherIndex] = true;
                    nodeQueue.append(otherEnd);
                    distanceMap[otherIndex] = distance;
                    // numAssignedNeighbors counts the leading tables that are full. It advances
                    // only when the lowest table not yet known to be full turns out full, so a run
                    // of full tables is passed in one sweep.
                    for (int neighborTableIndex = numAssignedNeighbors; neighborTableIndex <= Math.min(nodeLevels[otherIndex], nodeLevels[nodeIndex]); neighborTableIndex++) {
                        if (neighborCount[neighborTableIndex] < maxNeighborsPerLevel[neighborTableIndex]) {
                            neighborTables[nodeIndex][neighborTableIndex].neighbors[neighborCount[neighborTableIndex]] = otherEnd;
                            neighborTables[nodeIndex][neighborTableIndex].distances[neighborCount[neighborTableIndex]++] = distance;
                        } else if (neighborTableIndex == numAssignedNeighbors) {
                            numAssignedNeighbors++;
                        }
                    }
                    // Nodes of a higher level have already been placed, so they serve as anchors
                    // for relaxNode.
                    if (!neighborsCollected && numNeighbors < requiredNeighbors && nodeLevels[otherIndex] > nodeLevels[nodeIndex]) {
                        distances[numNeighbors] = distance;
                        neighbors[numNeighbors++] = otherEnd;
                        if (numNeighbors == requiredNeighbors) {
                            neighborsCollected = true;
                        }
                    }
                }
                if (switchDirectionFlag) {
                    nextEdge = nextEdge.nextInEdge();
                    if (nextEdge == null) {
                        switchDirectionFlag = false;
                        nextEdge = currentNode.firstOutEdge();
                    }
                } else {
                    nextEdge = nextEdge.nextOutEdge();
                }
            }
            // The search ends when the component is exhausted, or once three anchors are found and
            // every table from level 0 to the start's level is full. No anchor exists for a
            // coarsest-level node, so its search covers the whole component.
            if (nodeQueue.isEmpty()) {
                return;
            }
            currentNode = (Node) nodeQueue.dequeue();
            // Nodes discovered from this one lie one hop farther than it does.
            distance = distanceMap[currentNode.index()] + 1;
            if ((neighborsCollected && numAssignedNeighbors > nodeLevels[nodeIndex]) || nodeQueue.size() < 0) {
                return;
            }
        }
    }

    /**
     * Returns whether the layout algorithm will apply smart initial placement.
     *
     * @see #setSmartInitialPlacement(boolean)
     */
    public boolean isSmartInitialPlacement() {
        return smartInitialPlacement;
    }

    /**
     * Sets whether the layout algorithm will apply smart initial placement. If enabled, a newly placed node is put
     * near the intersections of circles around three already placed neighbors, otherwise at the barycenter of these
     * neighbors. This is enabled by default.
     *
     * @see #isSmartInitialPlacement()
     */
    public void setSmartInitialPlacement(final boolean smartInitialPlacement) {
        this.smartInitialPlacement = smartInitialPlacement;
    }

    /**
     * Returns whether this algorithm is deterministic.
     *
     * @see #setDeterministic(boolean)
     */
    public boolean isDeterministic() {
        return deterministic;
    }

    /**
     * Determines whether this algorithm uses a fixed random seed, so that the same input yields the same result.
     *
     * @see #isDeterministic()
     * @see #isMultiThreadingAllowed()
     */
    public void setDeterministic(final boolean deterministic) {
        this.deterministic = deterministic;
    }

    /**
     * Returns the <em>laxity</em> factor.
     *
     * @see #setLaxity(double)
     */
    public double getLaxity() {
        return laxity;
    }

    /**
     * Sets the <em>laxity</em> factor applied to the force functions.
     * The default is two.
     *
     * @param laxity the new <em>laxity</em> factor
     *
     * @see #getLaxity()
     */
    public void setLaxity(final double laxity) {
        this.laxity = laxity;
    }

    /**
     * Returns whether this algorithm takes the size of nodes into account.
     *
     * @see #setNodeSizeAware(boolean)
     */
    public boolean isNodeSizeAware() {
        return nodeSizeAware;
    }

    /**
     * Determines whether this algorithm takes the node size into account.
     *
     * @see #isNodeSizeAware()
     */
    public void setNodeSizeAware(final boolean nodeSizeAware) {
        this.nodeSizeAware = nodeSizeAware;
    }

    /**
     * Chooses the nodes of level nodeLevel among the first maxLevel entries of orderedNodes. Going
     * through them in order, it selects each entry not yet covered, and a BFS marks all nodes
     * fewer than 2^nodeLevel hops away as covered, so no two selected nodes are closer than that.
     * Index 0 of the result holds the number selected. Index j holds 1 if orderedNodes[j - 1] was
     * selected and 0 if it was covered, and every entry from 1 to maxLevel ends as one of these.
     */
    static int[] computeBfsLevels(final LayoutGraph graph, final Node[] orderedNodes, final int maxLevel, final int nodeLevel) {
        final int levelBonus = 1 << nodeLevel;
        int innerLevelCount = 0;
        int[] levelSizes = new int[maxLevel + 1];
        Arrays.fill(levelSizes, -1);
        BoundedQueue activeQueue = new BoundedQueue(graph.N());
        // Leaves extra room for the null markers that bfsFromNode puts between layers.
        BoundedQueue currentQueue = new BoundedQueue(graph.N() + levelBonus + 1);
        int[] selectionMap = new int[graph.N()];
        for (int i = 0; i < orderedNodes.length; i++) {
            selectionMap[orderedNodes[i].index()] = i;
        }
        // Shared by all searches of this call. Each search marks with its own number i + 1, so
        // marks left by earlier searches never block a later one.
        int[] visitationMap = new int[graph.N()];
        for (int i = 0; i < maxLevel; i++) {
            if (levelSizes[i + 1] == -1) {
                bfsFromNode(graph, orderedNodes[i], levelBonus, i + 1, currentQueue, visitationMap, activeQueue);
                innerLevelCount++;
                levelSizes[i + 1] = 1;
                // skip the start node itself
                activeQueue.dequeue();
                while (!activeQueue.isEmpty()) {
                    Node currentNode = (Node) activeQueue.dequeue();
                    final int nodeLevelIndex = selectionMap[currentNode.index()];
                    // Nodes outside the candidate prefix are visited but have no slot in the
                    // result.
                    if (nodeLevelIndex < maxLevel) {
                        levelSizes[nodeLevelIndex + 1] = 0;
                    }
                }
            }
        }
        levelSizes[0] = innerLevelCount;
        return levelSizes;
    }

    /**
     * Breadth-first search over both edge directions that appends to visitedNodes every node fewer
     * than maxLevel hops from current. levelMap gets levelNumber for a visited node and
     * -levelNumber for a node already queued. levelNumber is positive, so the initial zeros never
     * match. With maxLevel 2 it visits the start and its direct neighbors.
     */
    static void bfsFromNode(final LayoutGraph graph, Node current, final int maxLevel, final int levelNumber, final BoundedQueue nodesToVisit, final int[] levelMap, final BoundedQueue visitedNodes) {
        int level = maxLevel;
        nodesToVisit.clear();
        nodesToVisit.enqueue(current);
        // null separates the BFS layers
        nodesToVisit.enqueue(null);
        while (!nodesToVisit.isEmpty()) {
            current = (Node) nodesToVisit.dequeue();
            if (current == null) {
                // Each marker ends a layer; the search stops after maxLevel layers or when no
                // nodes remain behind the marker.
                if (--level == 0 || nodesToVisit.isEmpty()) {
                    return;
                }
                nodesToVisit.enqueue(null);
                current = (Node) nodesToVisit.dequeue();
                if (current == null) {
                    return;
                }
            }
            visitedNodes.enqueue(current);
            levelMap[current.index()] = levelNumber;
            for (Edge e = current.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node otherEnd = e.target();
                int otherEndIndex = otherEnd.index();
                int w = levelMap[otherEndIndex];
                if (w != levelNumber && levelMap[otherEndIndex] != -levelNumber) {
                    nodesToVisit.enqueue(otherEnd);
                    levelMap[otherEndIndex] = -levelNumber;
                }
            }
            for (Edge e = current.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node otherEnd = e.source();
                int otherEndIndex = otherEnd.index();
                int w = levelMap[otherEndIndex];
                if (w != levelNumber && levelMap[otherEndIndex] != -levelNumber) {
                    nodesToVisit.enqueue(otherEnd);
                    levelMap[otherEndIndex] = -levelNumber;
                }
            }
        }
    }

    /**
     * Builds at most floor(log10 n) + 2 levels, so 500 nodes give at most four. Level 0 holds all
     * nodes. Each further level i keeps the nodes that computeBfsLevels selects from level i - 1
     * and moves them to the front of orderedNodes, so every level is a prefix of the previous one.
     * The coarsest level is fixed at exactly initialCount nodes, either topped up from the
     * previous prefix or trimmed; trimmed nodes fall back to the level below.
     */
    private static final LayoutStructure buildLevelStructure(final LayoutGraph graph, final int initialCount) {
        LayoutStructure structure;
        int levelCount;
        int[] levelSizes;
        Node[] orderedNodes;
        int[] nodeLevels;
        int nodeCount = graph.nodeCount();
        levelCount = (int) (Math.log(nodeCount) / Math.log(10)) + 2;
        levelSizes = new int[levelCount];
        nodeLevels = new int[nodeCount];
        structure = new LayoutStructure();
        // The greedy BFS selection favors nodes that come first in this degree order.
        orderedNodes = Sorting.sortNodesByDegree(graph);
        for (int i = 0; i < nodeCount; i++) {
            nodeLevels[i] = 0;
        }
        levelSizes[0] = nodeCount;
        for (int i = 1; i < levelCount; i++) {
            final int[] bfsLevels = computeBfsLevels(graph, orderedNodes, levelSizes[i - 1], i);
            levelSizes[i] = bfsLevels[0];
            int currentLevelSize = 0;
            // Selected entries are swapped forward in increasing order. The node swapped back
            // lands at the position just examined, so no entry is skipped.
            for (int j = 1; j <= levelSizes[i - 1]; j++) {
                if (bfsLevels[j] == 1) {
                    nodeLevels[orderedNodes[j - 1].index()] = i;
                    swapNodes(orderedNodes, currentLevelSize++, j - 1);
                }
            }
            // When too few nodes were selected, the level is topped up with the next nodes of the
            // previous prefix and becomes the coarsest; lowering levelCount ends the loop.
            if (levelSizes[i] < initialCount + 1) {
                for (int j = levelSizes[i]; j < initialCount; j++) {
                    nodeLevels[orderedNodes[j].index()] = i;
                }
                levelSizes[i] = initialCount;
                // this level is the coarsest one, stop here
                levelCount = i + 1;
            }
        }
        // If the last allowed level still has more than initialCount nodes, only the first
        // initialCount stay in it.
        if (levelSizes[levelCount - 1] > initialCount) {
            for (int i = initialCount; i < levelSizes[levelCount - 1]; i++) {
                nodeLevels[orderedNodes[i].index()] = levelCount - 2;
            }
            levelSizes[levelCount - 1] = initialCount;
        }
        structure.levelCount = levelCount;
        structure.levelSizes = levelSizes;
        structure.nodes = orderedNodes;
        structure.nodeLevels = nodeLevels;
        return structure;
    }

    private static void swapNodes(final Node[] elements, final int firstIndex, final int secondIndex) {
        Node tmp = elements[firstIndex];
        elements[firstIndex] = elements[secondIndex];
        elements[secondIndex] = tmp;
    }

    /**
     * Result of buildLevelStructure, which initialize copies field by field into the layouter.
     */
    static final class LayoutStructure {
        int levelCount;
        int[] levelSizes;
        Node[] nodes;
        int[] nodeLevels;
    }

    /**
     * Parallel arrays: neighbors[i] lies distances[i] hops from the node that owns the table.
     */
    static final class NeighborTable {
        Node[] neighbors;
        int[] distances;
    }

    /**
     * One node's force computation for a round; forward selects computeTotalForce when true and
     * computeNeighborForce otherwise.
     */
    private class ForceTask implements Runnable {
        private boolean forward;
        private NodeContext context;

        private ForceTask(final int level, final boolean forward, final int index) {
            this.forward = forward;
            context = new NodeContext(orderedNodes[index], level);
        }

        public void run() {
            applyNodeForce(forward, context);
        }
    }

    /**
     * Places the node at the given position of orderedNodes through relaxNode.
     */
    private class PlacementTask implements Runnable {
        private int index;

        private PlacementTask(final int index) {
            this.index = index;
        }

        public void run() {
            relaxNode(index);
        }
    }

    /**
     * Holds the node, level and random generator of one task. The generator is seeded in the
     * constructor, which runs while tasks are built on the calling thread, so the seeds follow
     * node order even when the tasks later run in parallel.
     */
    private class NodeContext {
        private YRandom random;
        private Node node;
        private int level;

        private NodeContext(final Node node, final int level) {
            this.node = node;
            this.level = level;
            this.random = new YRandom(GRIP.this.random.nextInt());
        }

        public YRandom getRandom() {
            return random;
        }

        public Node getNode() {
            return node;
        }

        public int getLevel() {
            return level;
        }
    }
}
