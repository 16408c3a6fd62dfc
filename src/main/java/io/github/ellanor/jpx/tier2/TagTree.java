/*
 * Decodes a JPEG 2000 tag tree stored in flat arrays. The constructor numbers the nodes level by
 * level: the leaves come first in row-major order, then each coarser level is half the size,
 * rounded up, and the last level is a single root. It also records each node's parent. decode
 * walks from a leaf up to the root, then back down, reading bits until each node's value is known
 * or is shown to be at least the threshold. The low bound it stores per node lets later calls with
 * higher thresholds carry on without reading the same bits again.
 */
package io.github.ellanor.jpx.tier2;

import java.util.Arrays;

/**
 * Decoder tag-tree (ISO 15444-1 B.10.2). Used to decode, incrementally across
 * layers, per precinct band: the inclusion layer of each code-block and the
 * number of its leading missing bit-planes. A leaf's value is final once it is
 * below the threshold it was decoded against.
 *
 * <p>State is kept in {@link #value}/{@link #low} and persists across calls
 * until {@link #reset}.</p>
 */
public final class TagTree
{

    /**
     * Sentinel held by nodes not yet decoded. decode keeps reading while lo is below it, and for
     * any threshold of 999 or less it returns false for such a leaf.
     */
    private static final int UNKNOWN = 999; // value = 'not yet known'

    private final int leavesH;
    private final int leavesV;

    /** parent node index per node; -1 for the root. */
    private final int[] parent;

    private final int[] value;
    private final int[] low;

    /**
     * Holds the path from the leaf up to the root, without the root, during one decode call.
     */
    private final int[] stack = new int[32];

    public TagTree(int leavesH, int leavesV)
    {
        if (leavesH <= 0 || leavesV <= 0) {
            throw new IllegalArgumentException("tag tree " + leavesH + "x" + leavesV);
        }
        this.leavesH = leavesH;
        this.leavesV = leavesV;

        int[] nplh = new int[32];
        int[] nplv = new int[32];
        nplh[0] = leavesH;
        nplv[0] = leavesV;
        long numNodes = 0;
        int numLevels = 0;
        long n;
        // Each level is the previous one halved and rounded up, and the loop ends after the 1x1
        // level. Example: 3x2 leaves give levels of 6, 2 and 1 nodes, so 9 nodes and 3 levels.
        do {
            n = (long) nplh[numLevels] * nplv[numLevels];
            nplh[numLevels + 1] = (nplh[numLevels] + 1) / 2;
            nplv[numLevels + 1] = (nplv[numLevels] + 1) / 2;
            numNodes += n;
            numLevels++;
        } while (n > 1);
        if (numNodes > (Integer.MAX_VALUE >> 2)) {
            throw new IllegalArgumentException("tag tree " + leavesH + "x" + leavesV + " too large");
        }

        int count = (int) numNodes;
        parent = new int[count];
        value  = new int[count];
        low    = new int[count];

        int node = 0;
        // Parent numbers start right after the leaves. In the 3x2 example, row 0 maps leaves 0 and
        // 1 to node 6 and leaf 2 to node 7. Row 1 rewinds and maps 3 and 4 to 6 and 5 to 7. Then
        // nodes 6 and 7 map to 8, which is the root.
        int parentNode = leavesH * leavesV;
        int parentNode0 = parentNode;
        for (int i = 0; i < numLevels - 1; i++) {
            for (int j = 0; j < nplv[i]; j++) {
                int k = nplh[i];
                while (--k >= 0) {
                    parent[node++] = parentNode;
                    if (--k >= 0) {
                        parent[node++] = parentNode;
                    }
                    parentNode++;
                }
                // After an odd row or the final row, the next row starts a new row of parents.
                // After an even row, the row below reuses the same parents.
                if ((j & 1) != 0 || j == nplv[i] - 1) {
                    parentNode0 = parentNode;
                } else {
                    parentNode = parentNode0;
                    parentNode0 += nplh[i];
                }
            }
        }
        parent[node] = -1; // root.

        reset();
    }

    public int leavesH()
    {
        return leavesH;
    }

    public int leavesV()
    {
        return leavesV;
    }

    /** Reset every node to the unknown state. */
    public void reset()
    {
        Arrays.fill(value, UNKNOWN);
        Arrays.fill(low, 0);
    }

    /**
     * Decode/continue decoding the value of the given leaf relative to the
     * threshold, reading bits from {@code bio}. Returns true when the leaf value
     * is now known and {@code < threshold}; then {@link #value} holds it.
     * Otherwise false.
     */
    public boolean decode(PacketBitReader bio, int leaf, int threshold)
    {
        int sp = 0;
        int node = leaf;
        while (parent[node] >= 0) {
            stack[sp++] = node;
            node = parent[node];
        }

        // Going from root to leaf, lo carries the parent's bound. A child is never below its
        // parent, so it starts from the larger of that bound and its own stored low.
        int lo = 0;
        for (;;) {
            if (lo > low[node]) {
                low[node] = lo;
            } else {
                lo = low[node];
            }
            // A 1 bit fixes the value at lo and a 0 bit raises the bound. Example for a lone node
            // of value 2: threshold 1 reads a 0 (low becomes 1, returns false). Threshold 3 then
            // reads 0 and 1, giving value 2 and returning true.
            while (lo < threshold && lo < value[node]) {
                if (bio.readBit() != 0) {
                    value[node] = lo;
                } else {
                    lo++;
                }
            }
            low[node] = lo;

            if (sp == 0) {
                break;
            }
            node = stack[--sp];
        }
        // At this point node is the leaf itself, because the path has been popped until empty.
        return value[node] < threshold;
    }

    /** Last decoded/known value of a leaf (valid once {@link #decode} returned true). */
    public int value(int leaf)
    {
        // Returns 999 for a leaf that has not been decoded below any threshold.
        return value[leaf];
    }
}
