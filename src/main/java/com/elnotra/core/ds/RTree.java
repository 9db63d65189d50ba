/*
 * Stores data items keyed by axis-aligned boxes in a height-balanced R-tree and answers full
 * scans, box-overlap queries and k-nearest-neighbour queries. Inserts descend from mRoot by least
 * volume enlargement, and a full node is split with the quadratic partition helpers; the split
 * travels upward through Ref out-parameters until a new root may be added. Removals find the item
 * by equality of its data, drop underfull nodes and reinsert their branches at their own level.
 * The three iterator classes read the shared node structure directly: the full-scan and range
 * iterators must be positioned by the matching getFirst overload before use, while the
 * nearest-neighbour iterator positions itself when constructed. Distance and volume code casts
 * coordinates to Double, so those paths need Double coordinates.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Basic;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIteratorX;

import java.lang.reflect.Array;

/**
 * DATATYPE is the payload kept in leaf branches; ELEMTYPE is one coordinate, compared with
 * compareTo in the overlap and containment tests.
 */
public class RTree<DATATYPE, ELEMTYPE extends Comparable<ELEMTYPE>> {
    public static final String TAG = "RTree";

    /**
     * Read once, when the class initialises, into MAXNODES; assigning TMAXNODES afterwards leaves
     * node capacity unchanged.
     */
    public static int TMAXNODES = 16;
    private static final int MAXNODES = TMAXNODES;
    /**
     * Half the capacity, 8 with the default 16; it is the lower bound for each side of a split and
     * the underflow limit during removal.
     */
    private static final int MINNODES = MAXNODES >> 1;

    /**
     * Number of axes; every TRect sizes its mMin and mMax arrays from it, so it must be set before
     * any TRect is created.
     */
    private int mDims;
    /**
     * Replaced when an insert splits the root or a removal collapses a one-branch internal root;
     * null after destroy.
     */
    private TNode mRoot;

    /**
     * The returned iterator runs its first search step in its constructor, against the tree as it
     * is at that moment, so no getFirst call is needed.
     */
    public TIteratorX<ELEMTYPE, DATATYPE> newKNNIterator(int k, ELEMTYPE[] pt) {
        return new RTreeKNNIterator(k, pt);
    }


    /**
     * The box is copied into the iterator; pass the result to getFirst(RIteratorX) before calling
     * hasNext, because the constructor leaves its stack empty.
     */
    public RIteratorX<ELEMTYPE, DATATYPE> newRIterator(ELEMTYPE[] min, ELEMTYPE[] max) {
        return new RTreeRIterator(min, max);
    }

    /**
     * Use with getFirst(TIteratorX), which casts to RTreeIterator; a nearest-neighbour iterator
     * passed there would fail that cast.
     */
    public TIteratorX<ELEMTYPE, DATATYPE> createIterator() {
        return new RTreeIterator();
    }

    /**
     * A `RTree` nó có nhiều nhánh
     *
     * NOTE: MAXNODES, MINNODES: Phải xác định.
     */
    public class TNode {
        /**
         * Fixed capacity of MAXNODES slots; only the first mCount hold live branches, and slots
         * past it may keep stale references after a split or removal.
         */
        public TBranch[] mBranch = (TBranch[]) Array.newInstance(TBranch.class, MAXNODES);
        public int mCount = 0;
        /**
         * 0 marks a leaf, positive values give the height above the leaves, and -1 is the
         * unassigned value from initNode until a caller sets the level.
         */
        public int mLevel = -1;

        public boolean isInternal() {
            return mLevel > 0;
        }

        public boolean isLeaf() {
            return mLevel == 0;
        }

        @Override
        public String toString() {
            return mBranch.toString();
        }
    }


    /**
     * In a leaf, mData holds the stored item and mChild is null; in an internal node, mChild is
     * the subtree and mRect bounds it.
     */
    public class TBranch {
        public TRect mRect;
        public DATATYPE mData;
        public TNode mChild;

        @Override
        public String toString() {
            return mData.toString();
        }
    }

    // Kiểu dữ liệu TRect định nghĩa kích thước / độ rộng của một HCN
    public class TRect {
        public ELEMTYPE mMin[] = (ELEMTYPE[]) Array.newInstance(Comparable.class, mDims);  // Giới hạn dưới của HCN
        public ELEMTYPE mMax[] = (ELEMTYPE[]) Array.newInstance(Comparable.class, mDims); // Giới hạn trên của HCN

        // Hàm getMinDist(), getMaxDist() - tính khoảng cách giữa rect hiện tại với một điểm
        public double getMinDist(ELEMTYPE[] a_min) {
            double zeroDist = 0.0;
            double dbDist = 0.0;
            // Per axis, only a coordinate outside [mMin, mMax] adds its gap squared: box
            // [0,2]x[0,2] and point (3,5) give 1 + 9, so the result is sqrt(10), about 3.16, and a
            // point inside gives 0. The Double casts need Double coordinates.
            for (int i = 0; i < mDims; i++) {
                if (a_min[i].compareTo(mMin[i]) < 0) {
                    dbDist = dbDist + (((Double) a_min[i] - (Double) mMin[i]) * ((Double) a_min[i] - (Double) mMin[i]));
                } else {
                    if (a_min[i].compareTo(mMax[i]) > 0) {
                        dbDist = dbDist + (((Double) a_min[i] - (Double) mMax[i]) * ((Double) a_min[i] - (Double) mMax[i]));
                    }
                }
            }
            if (dbDist > 0)
                return Math.sqrt(dbDist);
            else return zeroDist;
        }

        /**
         * Takes on each axis the face farther from the point: below the box midpoint it measures
         * to mMax, otherwise to mMin. For an axis range [1,3] and coordinate 0, the midpoint is 2,
         * so the term is (0-3)^2 = 9.
         */
        public double getMaxDist(ELEMTYPE[] a_min) {
            double zeroDist = 0.0;
            double dbDist = 0.0;
            for (int i = 0; i < mDims; i++) {
                if ((Double) a_min[i] < ((Double) mMin[i] + (Double) mMax[i]) / 2) {
                    dbDist = dbDist + (((Double) a_min[i] - (Double) mMax[i]) * ((Double) a_min[i] - (Double) mMax[i]));
                } else {
                    dbDist = dbDist + (((Double) a_min[i] - (Double) mMin[i]) * ((Double) a_min[i] - (Double) mMin[i]));
                }
            }
            if (dbDist > 0)
                return Math.sqrt(dbDist);
            else return zeroDist;
        }

        /**
         * Inclusive test: a coordinate equal to a bound counts as inside.
         */
        public boolean isContain(ELEMTYPE[] a_min) {
            for (int i = 0; i < mDims; i++) {
                if (a_min[i].compareTo(mMin[i]) < 0 || a_min[i].compareTo(mMax[i]) > 0)
                    return false;
            }
            return true;
        }
    }


    // Hàm khởi tạo
    public RTree(int dims) {
        // mDims is set before allocNode so that later TRects get correctly sized arrays; the first
        // root is an empty leaf.
        mDims = dims;
        mRoot = allocNode();
        mRoot.mLevel = 0;
    }

    // Hàm hủy
    public void destroy() {
        // Leaves mRoot null; removeAll installs a fresh empty leaf root.
        reset();
    }

    // chức năng thêm vào dữ liệu
    public void insert(ELEMTYPE[] min, ELEMTYPE[] max, DATATYPE dataId) {
        // The caller's arrays are copied element by element into a new TRect, so changing them
        // later does not move the stored box; level 0 sends the item to a leaf.
        TRect rect = new TRect();
        Ref<TNode> refRoot = new Ref<>();
        refRoot.set(mRoot);
        for (int i = 0; i < mDims; i++) {
            rect.mMin[i] = min[i];
            rect.mMax[i] = max[i];
        }
        insertRect(rect, dataId, null, refRoot, 0);
        // insertRect may swap in a new root through refRoot when the old root splits, so mRoot is
        // read back.
        mRoot = refRoot.get();
    }

    // chức năng xoá dữ liệu
    public void remove(ELEMTYPE[] min, ELEMTYPE[] max, DATATYPE dataId) {
        // Only the data identifies the item; the box just steers the search into subtrees whose
        // rectangles overlap it, so it must overlap the stored box for the item to be reached.
        TRect rect = new TRect();
        Ref<TNode> refRoot = new Ref<>();
        refRoot.set(mRoot);
        for (int i = 0; i < mDims; i++) {
            rect.mMin[i] = min[i];
            rect.mMax[i] = max[i];
        }
        removeRect(rect, dataId, refRoot);
        // The root may drop one level after a removal.
        mRoot = refRoot.get();
    }

    // chức năng xoá toàn bộ dữ liệu trong cây
    public void removeAll() {
        reset();
        mRoot = allocNode();
        mRoot.mLevel = 0;
    }

    // Chức năng lấy phần tử đầu tiên trong cây, dựa vào RIteratorX ĐỂ in ra TẤT CẢ CÁC ĐỐI TƯỢNG THEO KHOẢNG[MIN - MAX]]
    public void getFirst(RIteratorX<ELEMTYPE, DATATYPE> it) {
        // The cast means only iterators from newRIterator are accepted.
        RTreeRIterator rit = (RTreeRIterator) it;
        rit.init();

        if (mRoot == null || mRoot.mCount <= 0)
            return;

        // Each root branch that meets the search box becomes a pending stack entry; findNextData
        // then expands internal entries until a leaf entry is on top.
        for (int i = 0; i < mRoot.mCount; i++) {
            // kiểm tra điều kiện trước khi add mOverlap - overlap: chồng chéo
            TRect rc1 = rit.mOverlap, rc2 = mRoot.mBranch[i].mRect;
            if (overlap(rc1, rc2)) {
                rit.push(mRoot, i);
            }
        }

        rit.findNextData();
    }

    // ham lấy phần tử đầu tiên trong cây, dựa vào interface TIteratorX để duyệt toàn bộ cây
    public void getFirst(TIteratorX<ELEMTYPE, DATATYPE> it) {
        RTreeIterator rit = (RTreeIterator) it;
        rit.init();

        if (mRoot == null || mRoot.mCount <= 0)
            return;

        // A leaf root is pushed at index -1 because findNextData advances a leaf entry by one
        // before stopping, landing on branch 0; an internal root at 0 is expanded into its first
        // child.
        if (mRoot.isLeaf())
            rit.push(mRoot, -1);
        else
            rit.push(mRoot, 0);

        rit.findNextData();
    }


    /**
     * Fills min and max with the union of the root's branch rectangles, which bounds every stored
     * box; with an empty root, or after destroy, the arrays are left as passed.
     */
    public void getBounds(ELEMTYPE[] min, ELEMTYPE[] max) {
        if (mRoot != null) {
            if (mRoot.mCount == 1) {
                TBranch currBranch = mRoot.mBranch[0];
                for (int i = 0; i < mDims; i++) {
                    min[i] = currBranch.mRect.mMin[i];
                    max[i] = currBranch.mRect.mMax[i];
                }
            } else if (mRoot.mCount > 1) {
                TRect rect = new TRect();
                for (int i = 0; i < mDims; i++) {
                    rect.mMin[i] = mRoot.mBranch[0].mRect.mMin[i];
                    rect.mMax[i] = mRoot.mBranch[0].mRect.mMax[i];
                }
                // Starting at 0 merges branch 0 with itself again, which does not change the
                // result.
                for (int i = 0; i < mRoot.mCount; i++) {
                    TBranch currBranch = mRoot.mBranch[i];
                    for (int j = 0; j < mDims; j++) {
                        rect.mMin[j] = Basic.min(rect.mMin[j], currBranch.mRect.mMin[j]);
                        rect.mMax[j] = Basic.max(rect.mMax[j], currBranch.mRect.mMax[j]);
                    }
                }
                for (int i = 0; i < mDims; i++) {
                    min[i] = rect.mMin[i];
                    max[i] = rect.mMax[i];
                }
            }
        }
    }

    /**
     * Closed intervals: boxes that only touch at an edge or corner still overlap, and one
     * separating axis is enough to fail, e.g. [0,1] and [2,3].
     */
    private boolean overlap(TRect a_rectA, TRect a_rectB) {
        for (int index = 0; index < mDims; index++) {
            if (a_rectA.mMin[index].compareTo(a_rectB.mMax[index]) > 0 ||
                    a_rectB.mMin[index].compareTo(a_rectA.mMax[index]) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Product of the extents on all axes through Double casts; a degenerate box such as a point
     * has volume 0.
     */
    private double rectVolume(TRect a_rect) {
        double vol = 1;
        for (int i = 0; i < mDims; i++) {
            vol = vol * ((Double) a_rect.mMax[i] - (Double) a_rect.mMin[i]);
        }
        return vol;
    }

    /**
     * Builds a new TRect from the per-axis Basic.min of the minima and Basic.max of the maxima;
     * neither input is changed.
     */
    private TRect combineRect(TRect rectA, TRect rectB) {
        TRect newRect = new TRect();
        for (int i = 0; i < mDims; i++) {
            newRect.mMin[i] = Basic.min(rectA.mMin[i], rectB.mMin[i]);
            newRect.mMax[i] = Basic.max(rectA.mMax[i], rectB.mMax[i]);
        }
        return newRect;
    }

    /**
     * Chooses the branch whose box grows least in volume to take rect, ties going to the smaller
     * current volume. For rect at point (3,3), branch [0,2]x[0,2] (volume 4) grows to 9, an
     * increase of 5, while [2,6]x[2,6] (volume 16) already holds it, increase 0, so the second
     * wins. A node with no branches yields 0.
     */
    private int pickBrand(TRect rect, TNode node) { // get branch with minimal area increase.
        TRect curRect;
        boolean firstTime = true;
        double increase;
        double bestIncr = -1;
        double area;
        double bestArea = 0;
        int best = 0;
        TRect tempRect;

        for (int i = 0; i < node.mCount; i++) {
            curRect = node.mBranch[i].mRect;
            area = rectVolume(curRect);
            tempRect = combineRect(rect, curRect);
            increase = rectVolume(tempRect) - area;
            if ((increase < bestIncr) || firstTime) {
                best = i;
                bestArea = area;
                bestIncr = increase;
                firstTime = false;
            } else if ((increase == bestIncr) && (area < bestArea)) {
                best = i;
                bestArea = area;
                bestIncr = increase;
            }
        }

        return best;
    }

    /**
     * Returns false when the branch fits; otherwise node is split and true tells the caller that
     * newNode now holds the sibling to link into the parent. loadNodes passes a null newNode,
     * relying on each split half having room.
     */
    private boolean addBranch(TBranch branch, TNode node, Ref<TNode> newNode) {
        boolean result;
        if (node.mCount < MAXNODES) {
            node.mBranch[node.mCount] = branch;
            node.mCount++;
            result = false;
        } else {
            splitNode(node, branch, newNode);
            result = true;
        }
        return result;
    }

    /**
     * Pools the node's MAXNODES branches with the extra one, partitions them in two, then refills
     * node with group 0 and a new sibling with group 1. The level is saved first because
     * getBranches resets node to level -1.
     */
    private void splitNode(TNode node, TBranch branch, Ref<TNode> newNode) {
        int level;
        PartitionVars parVars = new PartitionVars();

        level = node.mLevel;
        // phân vùng tất cả các nhánh trong [node + branch] thuộc nút gốc và nút mới
        getBranches(node, branch, parVars); // load tất cả các branch vào node +branch
        //Tìm phân hoạch "tốt"
        choosePartition(parVars, MINNODES);
        //Tạo một nút mới
        newNode.set(allocNode());
        TNode node1 = newNode.get();

        node.mLevel = level;
        node1.mLevel = level;

        loadNodes(node, newNode.get(), parVars);
    }

    /**
     * Requires a full node, since it copies MAXNODES slots. After the 17 references (with the
     * default capacity) and their union mCoverSplit are captured, node is emptied so loadNodes can
     * refill it.
     */
    private void getBranches(TNode node, TBranch branch, PartitionVars parVars) {
        int i;

        // Tải tất cả các nhánh vào một mảng
        for (i = 0; i < MAXNODES; i++) {
            parVars.mBranchBuf[i] = node.mBranch[i];
        }
        parVars.mBranchBuf[MAXNODES] = branch;
        parVars.mBranchCount = MAXNODES + 1;

        // Tính toán hình chữ nhật bao trùm toàn bộ tập
        parVars.mCoverSplit = parVars.mBranchBuf[0].mRect;
        for (i = 1; i < MAXNODES + 1; i++) {
            parVars.mCoverSplit = combineRect(parVars.mCoverSplit, parVars.mBranchBuf[i].mRect);
        }
        parVars.mCoverSplitArea = rectVolume(parVars.mCoverSplit);

        initNode(node);
    }

    private void initNode(TNode node) {
        node.mCount = 0;
        node.mLevel = -1;
    }

    /**
     * Quadratic split: after the two seeds, each round gives the unassigned branch whose
     * enlargement differs most between the groups to the group that grows less. Rounds stop when
     * all are placed or a group reaches mTotal - minFill, and the rest then go to the other group.
     * With 17 branches and minFill 8 each group ends with 8 or 9, which fits a 16-slot node.
     */
    private void choosePartition(PartitionVars parVars, int minFill) { // fill values into parVars
        int group;

        initParVars(parVars, parVars.mBranchCount, minFill);
        pickSeeds(parVars);
        while (((parVars.mCount[0] + parVars.mCount[1]) < parVars.mTotal)
                && (parVars.mCount[0] < (parVars.mTotal - parVars.mMinFill))
                && (parVars.mCount[1] < (parVars.mTotal - parVars.mMinFill))) {
            double biggestDiff;
            int group2, chosen = -1, betterGroup = -1;
            // Diffs are never negative, so -1 lets the first unassigned branch always be selected
            // and chosen is not left at -1 while branches remain.
            biggestDiff = (float) -1;
            for (int index = 0; index < parVars.mTotal; index++) {
                if (!parVars.mTaken[index]) {
                    double growth0, growth1, diff;
                    TRect curRect = parVars.mBranchBuf[index].mRect;
                    TRect rect0 = combineRect(curRect, parVars.mCover[0]);
                    TRect rect1 = combineRect(curRect, parVars.mCover[1]);
                    growth0 = rectVolume(rect0) - parVars.mArea[0]; // volume increase of group 0
                    growth1 = rectVolume(rect1) - parVars.mArea[1];
                    // growth0 = 3 and growth1 = 10 give diff 7 and group 0; growth0 = 10 and
                    // growth1 = 3 give -7, turned into 7 for group 1. Equal growth favours group
                    // 0.
                    diff = growth1 - growth0;
                    if (diff >= 0) {
                        group = 0;
                    } else {
                        group = 1;
                        diff = -diff;
                    }

                    if (diff > biggestDiff) {
                        biggestDiff = diff;
                        chosen = index;
                        betterGroup = group;
                    } else if (diff == biggestDiff && parVars.mCount[group] < parVars.mCount[betterGroup]) {
                        chosen = index;
                        betterGroup = group;
                    }
                }
            }
            group2 = betterGroup;
            classify(chosen, group2, parVars);
        }
        // Reached only when a group hit its ceiling: if group 0 is at mTotal - mMinFill the
        // leftovers go to group 1, otherwise to group 0.
        if ((parVars.mCount[0] + parVars.mCount[1]) < parVars.mTotal) {
            if (parVars.mCount[0] >= (parVars.mTotal - parVars.mMinFill)) {
                group = 1;
            } else {
                group = 0;
            }
            for (int index = 0; index < parVars.mTotal; index++) {
                if (!parVars.mTaken[index]) {
                    classify(index, group, parVars);
                }
            }
        }
    }

    // Các biến dùng khi phân vùng một nút bị tách
    public class PartitionVars {
        /**
         * Group (0 or 1) for each entry of mBranchBuf, -1 while unassigned; loadNodes reads it to
         * distribute the branches.
         */
        public int mParition[] = new int[MAXNODES + 1];
        public boolean mTaken[] = new boolean[MAXNODES + 1];
        public int[] mCount = new int[2];
        /**
         * Bounding box and volume of each group, grown by classify as branches join.
         */
        public TRect[] mCover = (TRect[]) Array.newInstance(TRect.class, 2);
        public double mArea[] = new double[2];
        public TBranch[] mBranchBuf = (TBranch[]) Array.newInstance(TBranch.class, MAXNODES + 1);
        public int mBranchCount;
        public TRect mCoverSplit;
        /**
         * Used only to set the starting floor in pickSeeds.
         */
        public double mCoverSplitArea;
        public int mMinFill;
        public int mTotal;
    }

    /**
     * Resets counts, areas and assignments for maxRects entries; covers are not cleared because
     * classify overwrites a group's cover while its count is 0.
     */
    private void initParVars(PartitionVars parVars, int maxRects, int minFill) {
        parVars.mCount[0] = parVars.mCount[1] = 0;
        parVars.mArea[0] = parVars.mArea[1] = (float) 0;
        parVars.mTotal = maxRects;
        parVars.mMinFill = minFill;
        for (int index = 0; index < maxRects; index++) {
            parVars.mTaken[index] = false;
            parVars.mParition[index] = -1;
        }
    }

    // Gán nhánh vào một nhóm và cập nhật hình chữ nhật bao của nhóm đó.
    // index: the branch number to be classified
    // group: the group (0 or 1) the branch is assigned to
    private void classify(int index, int group, PartitionVars parVars) {
        // A negative index, which pickSeeds keeps when fewer than two branches exist, is ignored.
        if (index >= 0) {
            parVars.mParition[index] = group;
            parVars.mTaken[index] = true;
            if (parVars.mCount[group] == 0) {
                parVars.mCover[group] = parVars.mBranchBuf[index].mRect;
            } else {
                // Update Cover Rect as Combination of Existing Cover Rect and New Branch Rect
                parVars.mCover[group] = combineRect(parVars.mBranchBuf[index].mRect, parVars.mCover[group]);
            }

            parVars.mArea[group] = rectVolume(parVars.mCover[group]);
            parVars.mCount[group]++;
        }
    }

    /**
     * Picks the pair whose combined box wastes the most volume beyond their own volumes and makes
     * them the first members of groups 0 and 1. Unit squares [0,1]x[0,1] and [4,5]x[4,5] combine
     * to volume 25, so their waste is 25 - 1 - 1 = 23.
     */
    private void pickSeeds(PartitionVars parVars) { // (seed - hat giống để gieo trồng)
        double[] area = new double[MAXNODES + 1];

        int seed0 = -1, seed1 = -1;
        double worst;

        double waste;

        for (int i = 0; i < parVars.mTotal; i++) {
            area[i] = rectVolume(parVars.mBranchBuf[i].mRect);
        }

        // A pair's waste is at least minus the smaller of its two volumes, which lies above
        // -mCoverSplitArea - 1, so the first pair always replaces this floor.
        worst = -parVars.mCoverSplitArea - 1;
        for (int i = 0; i < parVars.mTotal - 1; i++) {
            for (int j = i + 1; j < parVars.mTotal; j++) {
                TRect oneRect = combineRect(parVars.mBranchBuf[i].mRect, parVars.mBranchBuf[j].mRect);
                waste = rectVolume(oneRect) - area[i] - area[j];
                if (waste > worst) {
                    worst = waste;
                    seed0 = i;
                    seed1 = j;
                }
            }
        }

        classify(seed0, 0, parVars);
        classify(seed1, 1, parVars);
    }

    // insert reactangle vào cây
    // Nếu gốc bị tách thì tạo gốc mới và cây tăng thêm một cấp.
    private boolean insertRect(TRect rect, DATATYPE id, TNode child, Ref<TNode> root, int level) {
        // Inserts at the given level (0 for data, higher when reinserting subtrees). When the root
        // splits, a new root one level up gets a branch for the old root and one for its sibling,
        // and root is updated through the Ref; true is returned only then.
        Ref<TNode> newNode = new Ref<>();
        Ref<TNode> tempNode = new Ref<>();

        boolean result;
        // insert vào cây tại root, out: newNode là nút tách ra từ root (nếu có)
        if (insertRectRec(rect, id, child, root.get(), newNode, level)) {
            // Gốc đã bị tách, hãy tạo gốc mới.
            TNode newRoot = allocNode();
            newRoot.mLevel = root.get().mLevel + 1;

            TBranch branch = new TBranch();

            // add cây trái
            branch.mRect = nodeCover(root.get());
            branch.mChild = root.get();
            // A fresh root has MAXNODES free slots, so these two calls never split and tempNode
            // stays unused.
            addBranch(branch, newRoot, tempNode);

            // add cây phải
            TBranch branch1 = new TBranch();
            branch1.mRect = nodeCover(newNode.get());
            branch1.mChild = newNode.get();
            addBranch(branch1, newRoot, tempNode);

            root.set(newRoot); // out: root has updated with a new root.
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private boolean insertRectRec(TRect rect, DATATYPE id, TNode child, TNode node, Ref<TNode> newNode, int level) {
        Ref<TNode> otherNode = new Ref<>();
        boolean result;
        TBranch branch = new TBranch();

        // Above the target level it recurses into the branch from pickBrand. On the way back that
        // branch box is widened to include rect; if the child split, the box is instead recomputed
        // from the child's remaining branches and a branch for the sibling is added here, which
        // can split this node in turn.
        if (node.mLevel > level) {
            //Find the right branch to descend to.
            int i = pickBrand(rect, node);
            if (!insertRectRec(rect, id, child, node.mBranch[i].mChild, otherNode, level)) {
                // update branch i rect
                node.mBranch[i].mRect = combineRect(rect, node.mBranch[i].mRect);
                result = false;
            } else {
                // Nút con đã bị tách: cập nhật nhánh cũ và thêm nhánh cho nút mới
                node.mBranch[i].mRect = nodeCover(node.mBranch[i].mChild);
                branch.mChild = otherNode.get();
                branch.mRect = nodeCover(otherNode.get());

                result = addBranch(branch, node, newNode);
            }
        } else if (node.mLevel == level) {
            // Đã đến đúng cấp, thêm nhánh dữ liệu vào nút.
            branch.mRect = rect;
            branch.mData = id;
            branch.mChild = child;
            result = addBranch(branch, node, newNode);
        } else {
            result = false;
        }
        return result;
    }


    /**
     * New nodes start empty at level -1; each caller sets the level it needs.
     */
    private TNode allocNode() {
        TNode node = new TNode();
        initNode(node);
        return node;
    }

    private void initRect(TRect rect) {
        for (int i = 0; i < mDims; i++) {
            rect.mMin[i] = null;
            rect.mMax[i] = null;
        }
    }

    /**
     * Union of the live branch boxes. With one branch it returns that branch's own TRect object;
     * an empty node yields a TRect whose bounds are all null.
     */
    private TRect nodeCover(TNode node) {
        boolean firstTime = true;
        TRect rect = new TRect();//Min=Null, Max = null
        initRect(rect);
        for (int i = 0; i < node.mCount; i++) {
            if (firstTime) {
                rect = node.mBranch[i].mRect;
                firstTime = false;
            } else {
                rect = combineRect(rect, node.mBranch[i].mRect);
            }

        }
        return rect;
    }

    /**
     * Places each buffered branch into nodeA or nodeB by mParition; entries still at -1 are
     * skipped.
     */
    private void loadNodes(TNode nodeA, TNode nodeB, PartitionVars parVars) {
        for (int i = 0; i < parVars.mTotal; i++) {
            if (parVars.mParition[i] == 0) {
                addBranch(parVars.mBranchBuf[i], nodeA, null);
            } else if (parVars.mParition[i] == 1) {
                addBranch(parVars.mBranchBuf[i], nodeB, null);
            }
        }
    }

    /**
     * Singly linked list cell used to queue underfull nodes for reinsertion during removal.
     */
    public class ListNode {
        ListNode mNext;
        TNode mNode;
    }

    private void reset() {
        mRoot = null;
    }

    /**
     * Returns false when the item was found and removed, true when it was not. After removal, the
     * branches of each queued node are reinserted at that node's level so subtrees keep their
     * height, and an internal root left with a single branch is replaced by its child, lowering
     * the tree one level.
     */
    private boolean removeRect(TRect rect, DATATYPE id, Ref<TNode> root) {
        // danh sách các nút cần chèn lại
        Ref<ListNode> reInsertList = new Ref<>();
        reInsertList.set(null);

        if (!removeRectRec(rect, id, root.get(), reInsertList)) {
            // Chèn lại các nhánh của những nút đã bị loại bỏ.
            ListNode ln = reInsertList.get();
            while (ln != null) {
                TNode tempNode = ln.mNode;
                for (int index = 0; index < tempNode.mCount; index++) {
                    // A queued leaf gives level 0 and reinserts data items; a queued internal node
                    // reinserts whole child subtrees at its own level.
                    insertRect(tempNode.mBranch[index].mRect, tempNode.mBranch[index].mData, tempNode.mBranch[index].mChild, root, tempNode.mLevel);
                }
                ListNode remLNode = ln;
                ln = ln.mNext;
                remLNode.mNode = null;
            }
            // Kiểm tra xem gốc có ít hơn hai nhánh bên trong hay không
            if (root.get().mCount == 1 && root.get().isInternal()) {
                TNode tempNode = root.get().mBranch[0].mChild;
                root.set(null);
                root.set(tempNode);
            }

            return false;
        } else {
            return true;
        }

    }

    // if a child node has too few branches after removal then it is removed and its branches are reinserted later
    private boolean removeRectRec(TRect rect, DATATYPE id, TNode node, Ref<ListNode> listNode) {
        // Same convention: false means removed. Only subtrees whose boxes overlap rect are
        // searched, and the first match ends the search. A child left with fewer than MINNODES
        // branches, e.g. 7 with the default capacity, is queued whole and its branch dropped, so
        // this node may underflow in turn one level up.
        if (node.isInternal()) { //   not a leaf node
            for (int index = 0; index < node.mCount; index++) { // go over all child
                if (overlap(rect, node.mBranch[index].mRect)) { // If node overlaped with rect then need search further
                    if (!removeRectRec(rect, id, node.mBranch[index].mChild, listNode)) { // false means the data was removed
                        if (node.mBranch[index].mChild.mCount >= MINNODES) {
                            // child remains a legitimate node, just update bounding rect
                            node.mBranch[index].mRect = nodeCover(node.mBranch[index].mChild);
                        } else {
                            // child has too few branches: queue it for reinsertion and remove its branch
                            reInsert(node.mBranch[index].mChild, listNode);
                            disconnectBranch(node, index);
                        }
                        return false;
                    }
                }
            }
            return true;
        } else { // leaf node, perform final removal
            for (int index = 0; index < node.mCount; index++) { // go over all leaf
                // Objects.equals is used, so a null id matches a branch with null data; the box is
                // not compared.
                if (java.util.Objects.equals(node.mBranch[index].mData, id)) { // remove the first branch holding this data
                    disconnectBranch(node, index);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Thêm nút vào danh sách các nút cần chèn lại.
     */
    private void reInsert(TNode node, Ref<ListNode> listNode) {
        // Prepends, and the recursion queues deeper nodes first, so removeRect reinserts from the
        // highest queued level downward.
        ListNode newListNode = allocListNode();
        newListNode.mNode = node;
        newListNode.mNext = listNode.get();
        listNode.set(newListNode);
    }

    /**
     * Branch order is not kept; when index is mCount - 1 the slot is copied onto itself before the
     * count drops.
     */
    private void disconnectBranch(TNode node, int index) {
        node.mBranch[index] = node.mBranch[node.mCount - 1]; // the removed branch is replaced by the last one
        node.mCount--;
    }

    private ListNode allocListNode() {
        return new ListNode();
    }

    // Phần tử trong heap của RTreeKNNIterator
    private class NNEntry implements Comparable<NNEntry> {
        double mMinDist;  // distance to object
        /**
         * Node to expand when mIndex is -1; for data entries it holds the leaf branch's mChild.
         */
        TNode mEntry;
        int mIndex;  // vị trí trong entry của node cha
        /**
         * Leaf that holds the data branch at mIndex, read by next through mParent.mBranch[mIndex].
         */
        TNode mParent;

        @Override
        public int compareTo(NNEntry o) {
            // Ascending by mMinDist, so the nearer entry orders first.
            return (mMinDist < o.mMinDist) ? -1 : ((mMinDist > o.mMinDist) ? 1 : 0);
        }
    }


    private class RTreeIterator implements TIteratorX<ELEMTYPE, DATATYPE> {
        /**
         * The stack holds at most one entry per level along the current path, so this bounds the
         * tree height the iterator can walk.
         */
        private static final int MAX_STACK = 32;

        private class StackElement {
            public TNode mNode;
            public int mBranchIndex;
        }

        private StackElement[] mStack = (StackElement[]) Array.newInstance(StackElement.class, MAX_STACK);
        /**
         * Count of live entries; the top is mStack[mTos - 1].
         */
        private int mTos;

        public RTreeIterator() {
            init();
        }

        @Override
        public boolean hasNext() {
            // getFirst and next leave the position on the next data branch, if any.
            return mTos > 0;
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public ELEMTYPE next(Ref<DATATYPE> refVal) {
            // Reads the current data branch, then moves on; the returned key is always null.
            StackElement curTos = mStack[mTos - 1];
            refVal.set(curTos.mNode.mBranch[curTos.mBranchIndex].mData);
            findNextData();
            return null;
        }

        @Override
        public ELEMTYPE previous(Ref<DATATYPE> refVal) {
            return null;
        }

        private void init() {
            mTos = 0;
        }

        /**
         * Depth-first step: a leaf entry on top moves to its next branch or is popped when
         * exhausted; an internal entry is popped, re-pushed at its next branch if any, and its
         * current child is pushed at index 0. It stops with a leaf entry on top, or returns false
         * once the stack is empty.
         */
        private boolean findNextData() {
            boolean result = true;

            StackElement curTos;
            TNode nextLevelNode;
            while (true) {
                if (mTos <= 0) {
                    result = false;
                    break;
                }
                curTos = pop();
                if (curTos.mNode.isLeaf()) {
                    if (curTos.mBranchIndex + 1 < curTos.mNode.mCount) {
                        push(curTos.mNode, curTos.mBranchIndex + 1);
                        break;
                    } else
                        continue;
                }
                if (curTos.mBranchIndex + 1 < curTos.mNode.mCount) {
                    push(curTos.mNode, curTos.mBranchIndex + 1);
                }
                nextLevelNode = curTos.mNode.mBranch[curTos.mBranchIndex].mChild;
                push(nextLevelNode, 0);
                if (nextLevelNode.isLeaf())
                    break;
            }
            return result;
        }

        private void push(TNode a_node, int a_branchIndex) {
            mStack[mTos] = new StackElement();
            mStack[mTos].mNode = a_node;
            mStack[mTos].mBranchIndex = a_branchIndex;
            mTos++;
        }

        private StackElement pop() {
            StackElement element = null;
            if (mTos < 0) {
                element = null;
            } else {
                mTos--;
                element = mStack[mTos];
            }
            return element;
        }
    }

    private class RTreeRIterator implements RIteratorX<ELEMTYPE, DATATYPE> {
        /**
         * Query box; a branch is pushed only if its box overlaps this one.
         */
        private TRect mOverlap;
        private TAStack<StackElement> mStack;

        class StackElement {
            public TNode mNode;
            public int mBranchIndex;
        }

        public RTreeRIterator(ELEMTYPE[] a_min, ELEMTYPE[] a_max) {
            mOverlap = new TRect();
            for (int axis = 0; axis < mDims; ++axis) {
                mOverlap.mMin[axis] = a_min[axis];
                mOverlap.mMax[axis] = a_max[axis];
            }
            mStack = new TAStack<>(2 * 1024, 1024);
            init();
        }

        @Override
        public boolean hasNext() {
            // Expands pending internal entries until a leaf entry is on top, so it must run before
            // each next, which only pops the top.
            return findNextData();
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public ELEMTYPE next(Ref<DATATYPE> refVal) {
            StackElement curTos = top();
            pop();
            refVal.set(curTos.mNode.mBranch[curTos.mBranchIndex].mData);   //curtos is found branch
            return null;
        }

        @Override
        public ELEMTYPE previous(Ref<DATATYPE> refVal) {
            return null;
        }

        private void init() {
            mStack.empty();
        }

        /**
         * Only overlapping branches are ever pushed, so a leaf entry on top is already a match and
         * is left for next to pop.
         */
        private boolean findNextData() {
            while (true) {
                if (mStack.isEmpty())
                    return false;

                StackElement curTos = top();

                if (curTos.mNode.isLeaf()) // the top element is a matching data branch
                {
                    return true;
                }
                pop();

                TNode nextLevelNode = curTos.mNode.mBranch[curTos.mBranchIndex].mChild;
                if (nextLevelNode == null)
                    continue;
                for (int i = 0; i < nextLevelNode.mCount; i++) {
                    TRect rc1 = mOverlap, rc2 = nextLevelNode.mBranch[i].mRect;
                    if (overlap(rc1, rc2)) { // push every child branch that overlaps the search rect
                        push(nextLevelNode, i);
                    }
                }
            }
        }

        private void push(TNode a_node, int a_branchIndex) {
            StackElement el = new StackElement();
            el.mNode = a_node;
            el.mBranchIndex = a_branchIndex;
            mStack.push(el);
        }

        private StackElement top() {
            return mStack.top();
        }

        private void pop() {
            mStack.pop();
        }

        /**
         * Same closed-interval test as the tree's own overlap.
         */
        private boolean overlap(TRect rcA, TRect rcB) {
            for (int i = 0; i < mDims; i++) {
                if (rcA.mMin[i].compareTo(rcB.mMax[i]) > 0 || rcB.mMin[i].compareTo(rcA.mMax[i]) > 0) {
                    return false;
                }
            }
            return true;
        }
    }

    private class RTreeKNNIterator implements TIteratorX<ELEMTYPE, DATATYPE> {
        private int mK;
        private ELEMTYPE[] pt;
        private TABinaryHeap<NNEntry> mHeap;
        /**
         * Data entries reached so far, including the one waiting on top of the heap.
         */
        private int mCount;
        /**
         * Distance of the latest data entry found; once k results exist, entries farther than this
         * end the search.
         */
        private double mKNearest;

        public RTreeKNNIterator(int k, ELEMTYPE[] pt) {
            mHeap = new TABinaryHeap<>();
            this.pt = (ELEMTYPE[]) Array.newInstance(Comparable.class, mDims);
            for (int axis = 0; axis < mDims; ++axis) {
                this.pt[axis] = pt[axis];
            }
            mCount = 0;
            mK = k;
            init();
        }

        /**
         * Seeds the heap with the root at mIndex -1 and default distance 0, then locates the first
         * result; an empty tree leaves the heap empty so hasNext is false.
         */
        private void init() {
            mHeap.empty();

            mCount = 0;
            mKNearest = 0;
            if (mRoot == null || mRoot.mCount <= 0)
                return;
            NNEntry root = new NNEntry();
            root.mEntry = mRoot;
            root.mIndex = -1;
            mHeap.push(root);
            FindNextData();
        }

        @Override
        public boolean hasNext() {
            // The k-th result leaves mCount equal to mK; the step after it either empties the heap
            // or raises mCount past mK. With k = 2 and distances 1, 2, 2, the second 2 is counted
            // as a third, mCount becomes 3 and hasNext turns false, so exactly k results come out.
            if (mHeap.isEmpty() || mCount > mK)
                return false;
            return true;
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public ELEMTYPE next(Ref<DATATYPE> refVal) {
            // The data entry stays on the heap top until next pops it, so next requires hasNext to
            // be true.
            NNEntry entry = mHeap.top();
            mHeap.pop();
            refVal.set(entry.mParent.mBranch[entry.mIndex].mData);
            FindNextData();   // advance to keep the iteration status valid
            return null;
        }

        @Override
        public ELEMTYPE previous(Ref<DATATYPE> refVal) {
            return null;
        }

        /**
         * Best-first search that treats the heap top as the nearest pending entry. A data entry on
         * top is the next result and stays in place; a node entry is popped and its branches are
         * pushed with their getMinDist to pt, as data entries from a leaf or node entries
         * otherwise. A box is never farther than anything inside it, so results come out in
         * ascending distance.
         */
        boolean FindNextData() {

            NNEntry e;

            while (!mHeap.isEmpty()) // heap values are kept sorted.
            {
                e = mHeap.top(); //find the closest node on heap.

                // Node entries are pruned here too, but only after k results exist.
                if (mCount >= mK && (e.mMinDist > mKNearest)) // khi queue chi con nhung khoang cach da lon hon k, -> return.
                {
                    mHeap.empty(); // only return k result;
                    return true;
                }


                if (e.mIndex != -1) // found closest node, return.
                {
                    mCount++;
                    mKNearest = e.mMinDist;
                    return true;
                }

                mHeap.pop();  //pop closest node e, then push all of its children into heap.
                for (int i = 0; i < e.mEntry.mCount; i++) {
                    if (e.mEntry.isLeaf()) {
                        NNEntry newEntry = new NNEntry();
                        newEntry.mMinDist = e.mEntry.mBranch[i].mRect.getMinDist(pt);
                        newEntry.mEntry = e.mEntry.mBranch[i].mChild;
                        newEntry.mIndex = i;
                        newEntry.mParent = e.mEntry;
                        mHeap.push(newEntry);
                    } else { // not a leaf
                        NNEntry newEntry = new NNEntry();
                        newEntry.mMinDist = e.mEntry.mBranch[i].mRect.getMinDist(pt);
                        newEntry.mEntry = e.mEntry.mBranch[i].mChild;
                        newEntry.mIndex = -1;
                        newEntry.mParent = e.mEntry;
                        mHeap.push(newEntry);
                    }
                }
            }
            return true;
        }
    }
}
