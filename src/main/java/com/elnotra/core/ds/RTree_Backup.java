/*
 * Stores DATATYPE values under axis-aligned boxes in an R-tree of fixed dimension, with nodes of
 * at most 16 branches. Inserts descend by least volume growth and split a full node into two
 * groups with quadratic seed picking. Removes find the entry by reference, detach nodes left with
 * fewer than 8 branches and insert their entries again. Two iterators walk the tree with their own
 * stacks: RIterator visits only entries whose boxes overlap a query box, and Iterator visits every
 * entry. Volume and distance math casts coordinates to Double, so those paths need ELEMTYPE to be
 * Double at run time.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Basic;
import com.elnotra.core.basic.Ref;

import java.lang.reflect.Array;

public class RTree_Backup<DATATYPE, ELEMTYPE extends Comparable<ELEMTYPE>> {
	public static final String TAG = "RTree";

	/**
	 * Read once, when the class initialises MAXNODES, so assigning a new value to it afterwards
	 * leaves MAXNODES and every array size unchanged.
	 */
	public static int TMAXNODES = 16;
	private static final int MAXNODES = TMAXNODES;
	/**
	 * Fewest branches a non-root node may keep after a remove; with 16 as the maximum this is 8,
	 * and a split also gives each group at least this many.
	 */
	private static final int MINNODES = (RTree_Backup.MAXNODES / 2);

	private int mDims;
	/**
	 * Replaced whenever an insert splits the root, or a remove collapses a root left with one
	 * child; level 0 means it is a leaf holding data.
	 */
	private TNode mRoot;

	/**
	 * Starts with an empty leaf root, so inserts can run at once.
	 */
	public RTree_Backup (int a_dims) {
		mDims = a_dims;
		mRoot = allocNode();
		mRoot.mLevel = 0;
	}

	public void destroy() {
		reset();
	}

	/**
	 * Copies the first mDims values of each bound array, so both arrays need at least mDims
	 * entries. The root goes through a Ref because a split can replace it.
	 */
	public void insert(ELEMTYPE a_min[], ELEMTYPE a_max[], DATATYPE a_dataId) {
        TRect rect = new TRect();
        Ref<TNode> refRoot = new Ref<>();
        refRoot.set(mRoot);

        for (int axis = 0; axis < mDims; ++axis) {
            rect.mMin[axis] = a_min[axis];
            rect.mMax[axis] = a_max[axis];
        }

        insertRect(rect, a_dataId, refRoot, 0);
        mRoot = refRoot.get();
	}

	/**
	 * The box only prunes the search; the entry itself is matched by its data reference.
	 */
	public void remove(ELEMTYPE a_min[], ELEMTYPE a_max[], DATATYPE a_dataId) {
        TRect rect = new TRect();
        Ref<TNode> refRoot = new Ref<>();
        refRoot.set(mRoot);

        for (int axis = 0; axis < mDims; ++axis) {
            rect.mMin[axis] = a_min[axis];
            rect.mMax[axis] = a_max[axis];
        }

        removeRect(rect, a_dataId, refRoot);
        this.mRoot = refRoot.get();
	}


	/**
	 * Leaves the tree as a fresh empty leaf, as after construction.
	 */
	public void removeAll() {
		reset();
		mRoot = allocNode();
		mRoot.mLevel = 0;
	}

	public RIterator newRIterator(ELEMTYPE a_min[], ELEMTYPE a_max[]) {
		return new RIterator(a_min, a_max);
	}

	/**
	 * Seeds the stack with every root branch whose box overlaps the query, then descends until the
	 * top of the stack is a leaf entry or the stack is empty.
	 */
	public void getFirst(RIterator rit) {
		rit.init();

		if (mRoot == null || mRoot.mCount <=0)
			return;

		for (int index = 0; index < mRoot.mCount; ++index) {
			if (overlap(rit.mOverlap, mRoot.mBranch[index].mRect)) {
				rit.push(mRoot, index);
			}
		}

		rit.findNextData();
	}

	public void getNext(RIterator rit) {
		rit.next();
	}

	public boolean isNull(RIterator rit) {
		return rit.isNull();
	}

	/**
	 * Pops the entry it returns, so call it exactly once before each getNext; getNext alone would
	 * stop at the same entry again.
	 */
	public DATATYPE getAt(RIterator rit) {
		return rit.getData();
	}

	public Iterator newIterator() {
		return new Iterator();
	}

	/**
	 * Unlike the range version, only one stack entry is pushed here, and the walk moves to
	 * siblings as it goes.
	 */
	public void getFirst(Iterator it) {
		it.init();

		if (mRoot == null || mRoot.mCount <= 0)
			return;

		// A leaf root is pushed at index -1 because findNextData moves a leaf entry to index + 1
		// before returning, which makes the first result index 0.
		if (mRoot.isLeaf())
			it.push(mRoot, -1);
		else
			it.push(mRoot, 0);

		it.findNextData();
	}

	public void getNext(Iterator rit) {
		rit.next();
	}

	public boolean isNull(Iterator rit) {
		return rit.isNull();
	}

	public DATATYPE getAt(Iterator rit) {
		return rit.getData();
	}

	/**
	 * Writes the union of the root branch boxes into the caller's arrays, using Basic.min and
	 * Basic.max per axis. An empty tree leaves the arrays untouched.
	 */
	public void getBounds(ELEMTYPE a_min[], ELEMTYPE a_max[]) {
		if (mRoot == null || mRoot.mCount <= 0)
			return;

		if (mRoot.mCount == 1) {
			TBranch currBranch = mRoot.mBranch[0];

			for (int index = 0; index < mDims; ++index) {
				a_min[index] = currBranch.mRect.mMin[index];
				a_max[index] = currBranch.mRect.mMax[index];
			}
			return;
		}

		TRect rect = new TRect();
		for (int axis = 0; axis < mDims; ++axis) {
			rect.mMin[axis] = mRoot.mBranch[0].mRect.mMin[axis];
			rect.mMax[axis] = mRoot.mBranch[0].mRect.mMax[axis];
		}

		for (int index = 0; index < mRoot.mCount; ++index) {
			TBranch currBranch = mRoot.mBranch[index];
			for (int axis = 0; axis < mDims; ++axis) {
				rect.mMin[axis] = Basic.min(rect.mMin[axis], currBranch.mRect.mMin[axis]);
				rect.mMax[axis] = Basic.max(rect.mMax[axis], currBranch.mRect.mMax[axis]);
			}
		}

		for (int index = 0; index < mDims; ++index) {
			a_min[index] = rect.mMin[index];
			a_max[index] = rect.mMax[index];
		}
	}

	/**
	 * Treats boxes as closed, so touching edges count: [0,1] and [1,2] overlap because neither 0 >
	 * 2 nor 1 > 1 holds.
	 */
	private boolean overlap(TRect a_rectA, TRect a_rectB) {
		for (int index = 0; index < mDims; ++index) {
			if (a_rectA.mMin[index].compareTo(a_rectB.mMax[index]) > 0 ||
					a_rectB.mMin[index].compareTo(a_rectA.mMax[index]) > 0)
				return false;
		}
		return true;
	}

	/**
	 * Product of the extents, for example 2 x 3 for [0,2]x[0,3] gives 6. The Double casts throw
	 * ClassCastException unless the coordinates are Doubles.
	 */
	private double rectVolume(TRect a_rect) {
		double vol = 1;

		for (int index = 0; index < mDims; ++index) {
			vol *= (Double)a_rect.mMax[index] -
					(Double)a_rect.mMin[index];
		}

		return vol;
	}

	/**
	 * Always builds a new TRect, so neither input is changed.
	 */
	private TRect combineRect(TRect rectA, TRect rectB) {
		TRect newRect = new TRect();

		for (int index = 0; index < mDims; ++index) {
			newRect.mMin[index] = Basic.min(rectA.mMin[index], rectB.mMin[index]);
			newRect.mMax[index] = Basic.max(rectA.mMax[index], rectB.mMax[index]);
		}

		return newRect;
	}

	/**
	 * Chooses the branch whose box grows least in volume to cover rect, and breaks ties by the
	 * smaller current volume. Example: a branch of volume 4 that already holds rect grows by 0 and
	 * beats any branch that must grow.
	 */
	private int pickBrand(TRect rect, TNode node) {
		int best = 0;
		double bestIncr = -1;
		boolean firstTime = true;
		double bestArea = 0;

		for (int index = 0; index < node.mCount; ++index) {
			TRect curRect = node.mBranch[index].mRect;
			double area = rectVolume(curRect);
			TRect tempRect = combineRect(rect, curRect);
			double increase = rectVolume(tempRect) - area;
			if ((increase < bestIncr) || firstTime) {
				best = index;
				bestArea = area;
				bestIncr = increase;
				firstTime = false;
			} else if ((increase == bestIncr) && (area < bestArea)) {
				best = index;
				bestArea = area;
				bestIncr = increase;
			}
		}
		return best;
	}

	/**
	 * Returns true only when the node was full: the node and newNode then hold the 17 branches
	 * between them.
	 */
	private boolean addBranch(TBranch branch, TNode node, Ref<TNode> newNode) {
		if (node.mCount < MAXNODES) {
			node.mBranch[node.mCount] = branch;
			++node.mCount;
			return false;
		} else {
			splitNode(node, branch, newNode);
			return true;
		}
	}

	/**
	 * The old node keeps group 0 and a new node takes group 1.
	 */
	private void splitNode(TNode node, TBranch branch, Ref<TNode> newNode) {
		PartitionVars parVars = new PartitionVars();
		// Saved here because getBranches resets the node's level to -1.
		int level = node.mLevel;

		getBranches(node, branch, parVars);
		choosePartition(parVars, MINNODES);

		newNode.set(allocNode());
		TNode node1 = newNode.get();
		// Both halves sit at the original level, so a split leaf stays a leaf.
		node.mLevel = level;
		node1.mLevel = level;

		loadNodes(node, newNode.get(), parVars);
	}

	/**
	 * Expects a full node: it copies exactly MAXNODES branches plus the extra one, which fills all
	 * 17 buffer slots.
	 */
	private void getBranches(TNode node, TBranch branch, PartitionVars parVars) {
		// Load all the branches into a buffer, initialize old node.
		for (int index = 0; index < MAXNODES; ++index) {
			parVars.mBranchBuf[index] = node.mBranch[index];
		}

		parVars.mBranchBuf[MAXNODES] = branch;
		parVars.mBranchCount = MAXNODES + 1;

		// Calculate the rect covering all buffered branches.
		parVars.mCoverSplit = parVars.mBranchBuf[0].mRect;
		for (int index = 1; index < MAXNODES + 1; ++index) {
			parVars.mCoverSplit = combineRect(parVars.mCoverSplit, parVars.mBranchBuf[index].mRect);
		}
		parVars.mCoverSplitArea = rectVolume(parVars.mCoverSplit);

		// Sets the count to 0 so that loadNodes can refill this node from the buffer.
		initNode(node);
	}

	private void initNode(TNode node) {
		node.mCount = 0;
		node.mLevel = -1;
	}

	/**
	 * Assigns the branches one at a time until every branch has a group, or until one group can
	 * take no more without leaving the other under minFill.
	 */
	private void choosePartition(PartitionVars parVars, int minFill) {
		int group;
		int chosen = -1, betterGroup = -1;

		initParVars(parVars, parVars.mBranchCount, minFill);
		pickSeeds(parVars);

		// With 17 branches and minFill 8, no group may reach 9 inside this loop; the group that
		// hits the cap stops the loop and the rest go to the other group.
		while ((parVars.mCount[0] + parVars.mCount[1] < parVars.mTotal) &&
				(parVars.mCount[0] < parVars.mTotal - parVars.mMinFill) &&
				(parVars.mCount[1] < parVars.mTotal - parVars.mMinFill)) {
			double biggestDiff = -1;

			for (int index = 0; index < parVars.mTotal; ++index) {
				if (!parVars.mTaken[index]) {
					TRect curRect = parVars.mBranchBuf[index].mRect;
					TRect rect0 = combineRect(curRect, parVars.mCover[0]);
					TRect rect1 = combineRect(curRect, parVars.mCover[1]);
					double growth0 = rectVolume(rect0) - parVars.mArea[0];
					double growth1 = rectVolume(rect1) - parVars.mArea[1];
					double diff = growth1 - growth0;

					// Takes the group that grows less, with ties going to group 0; diff becomes
					// the size of the preference.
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
					} else if ((diff == biggestDiff) && (parVars.mCount[group] < parVars.mCount[betterGroup])) {
						chosen = index;
						betterGroup = group;
					}
				}
			}

			classify(chosen, betterGroup, parVars);
		}

		// If one group too full, put remaining rects in the other.
		if (parVars.mCount[0] + parVars.mCount[1] < parVars.mTotal) {
			if (parVars.mCount[0] >= parVars.mTotal - parVars.mMinFill) {
				group = 1;
			} else {
				group = 0;
			}

			for (int index = 0; index < parVars.mTotal; ++index) {
				if (!parVars.mTaken[index]) {
					classify(index, group, parVars);
				}
			}
		}
	}

	private void initParVars(PartitionVars parVars, int maxRects, int minFill) {
		parVars.mCount[1] = parVars.mCount[0] = 0;
		parVars.mArea[1] = parVars.mArea[0] = 0;
		parVars.mTotal = maxRects;
		parVars.mMinFill = minFill;

		for (int index = 0; index < maxRects; ++index) {
			parVars.mTaken[index] = false;
			parVars.mParition[index] = -1;
		}
	}

	/**
	 * An index of -1, meaning no seed or candidate was found, is ignored. The first member's box
	 * is used as the cover object itself, and later members produce new TRects through
	 * combineRect.
	 */
	private void classify(int index, int group, PartitionVars parVars) {
		if (index < 0)
			return;

		parVars.mParition[index] = group;
		parVars.mTaken[index] = true;

		if (parVars.mCount[group] == 0) {
			parVars.mCover[group] = parVars.mBranchBuf[index].mRect;
		} else {
			parVars.mCover[group] = combineRect(parVars.mBranchBuf[index].mRect, parVars.mCover[group]);
		}

		parVars.mArea[group] = rectVolume(parVars.mCover[group]);
		parVars.mCount[group]++;
	}

	/**
	 * Seeds the two groups with the pair that would waste the most volume if placed together,
	 * found by testing every pair once.
	 */
	private void pickSeeds(PartitionVars parVars) {
		int seed0 = -1, seed1 = -1;
		double worst;
		double[] area = new double[MAXNODES + 1];

		for (int index = 0; index < parVars.mTotal; ++index) {
			area[index] = rectVolume(parVars.mBranchBuf[index].mRect);
		}

		// The union of two boxes is at least as large as the larger box, so waste is never below
		// minus the smaller volume. That value exceeds this start value, so the first pair tested
		// always sets the seeds.
		worst = -parVars.mCoverSplitArea - 1;
		for (int indexA = 0; indexA < parVars.mTotal - 1; ++indexA) {
			for (int indexB = indexA + 1; indexB < parVars.mTotal; ++indexB) {
				TRect oneRect = combineRect(parVars.mBranchBuf[indexA].mRect, parVars.mBranchBuf[indexB].mRect);
				double waste = rectVolume(oneRect) - area[indexA] - area[indexB];
				if (waste > worst) {
					worst = waste;
					seed0 = indexA;
					seed1 = indexB;
				}
			}
		}

		classify(seed0, 0, parVars);
		classify(seed1, 1, parVars);
	}

	/**
	 * Inserts at the given level. When the old root splits, it builds a root one level higher with
	 * two branches: the old root and the split-off node.
	 */
	private boolean insertRect(TRect rect, DATATYPE id, Ref<TNode> root, int level) {
        Ref<TNode> newNode = new Ref<>(), tempNode = new Ref<>();

        if (insertRectRec(rect, id, root.get(), newNode, level)) {
            TNode newRoot = allocNode();
            newRoot.mLevel = root.get().mLevel + 1;

            TBranch branch = new TBranch();

            branch.mRect = nodeCover(root.get());
            branch.mChild = root.get();
            // The new root holds only two branches, so these calls never split and tempNode stays
            // unset.
            addBranch(branch, newRoot, tempNode);

            TBranch branch1 = new TBranch();
            branch1.mRect = nodeCover(newNode.get());
            branch1.mChild = newNode.get();
            addBranch(branch1, newRoot, tempNode);

            root.set(newRoot);
            return true;
        }

        return false;
	}

	/**
	 * Returns true when node split, with the new sibling in newNode, so the caller must add a
	 * branch for it.
	 */
	private boolean insertRectRec(TRect rect, DATATYPE id, TNode node, Ref<TNode> newNode, int level) {
        Ref<TNode> otherNode = new Ref<>();

        TBranch branch = new TBranch();

        if (node.mLevel > level) {
            int index;

            index = pickBrand(rect, node);
            if (!insertRectRec(rect, id, node.mBranch[index].mChild, otherNode, level)) {
                node.mBranch[index].mRect = combineRect(rect, node.mBranch[index].mRect);
                return false;
            } else {
                // After a child split, its cover is recomputed from scratch, because entries moved
                // to the sibling may shrink it.
                node.mBranch[index].mRect = nodeCover(node.mBranch[index].mChild);
                branch.mChild = otherNode.get();
                branch.mRect = nodeCover(otherNode.get());
                return addBranch(branch, node, newNode);
            }
        } else if (node.mLevel == level) {
            branch.mRect = rect;
            branch.mData = id;
            return addBranch(branch, node, newNode);
        }

        // Reached only when node sits below the target level; nothing is inserted.
        return false;
	}


	private TNode allocNode() {
		TNode node = new TNode();
		initNode(node);
		return node;
	}

	private void initRect(TRect rect) {
		for (int index = 0; index < mDims; ++index) {
			rect.mMin[index] = null;
			rect.mMax[index] = null;
		}
	}

	/**
	 * With one branch the result is that branch's own TRect object, not a copy. An empty node
	 * yields a TRect whose bounds are all null.
	 */
	private TRect nodeCover(TNode node) {
        boolean firstTime = true;
        TRect rect = new TRect();

        initRect(rect);

        for (int index = 0; index < node.mCount; ++index) {
            if (firstTime) {
                rect = node.mBranch[index].mRect;
                firstTime = false;
            } else {
                rect = combineRect(rect, node.mBranch[index].mRect);
            }
        }
        return rect;
	}

	/**
	 * newNode is null here because no group exceeds 9 branches, so addBranch never reaches
	 * splitNode.
	 */
	private void loadNodes(TNode nodeA, TNode nodeB, PartitionVars parVars) {
        for (int index = 0; index < parVars.mTotal; ++index) {
            if (parVars.mParition[index] == 0) {
                addBranch(parVars.mBranchBuf[index], nodeA, null);
            } else if (parVars.mParition[index] == 1) {
                addBranch(parVars.mBranchBuf[index], nodeB, null);
            }
        }
	}

	private void reset() {
		mRoot = null;
	}

	/**
	 * Detached nodes are inserted again only after the recursive remove finishes, so the tree
	 * shape is fixed during that pass.
	 */
	private boolean removeRect(TRect rect_, DATATYPE id, Ref<TNode> root) {
		Ref<ListNode> reInsertList = new Ref<>();
		reInsertList.set(null);

		if (!removeRectRec(rect_, id, root.get(), reInsertList)) {
			ListNode ln = reInsertList.get();

			while (ln != null) {
				TNode tempNode = ln.mNode;

				// Every data entry below the detached node is reinserted at leaf level.
				reInsertEntries(tempNode, root);

                ListNode remLNode = ln;
                ln = ln.mNext;
                remLNode.mNode = null;
			}

			// Collapse a root that has a single child.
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

	/**
	 * Inserts leaf entries one by one at level 0, whatever level the detached node had.
	 */
	private void reInsertEntries(TNode node, Ref<TNode> root) {
		for (int index = 0; index < node.mCount; ++index) {
			if (node.isLeaf())
				insertRect(node.mBranch[index].mRect, node.mBranch[index].mData, root, 0);
			else
				reInsertEntries(node.mBranch[index].mChild, root);
		}
	}

	// Returns true when the record was not found.
	private boolean removeRectRec(TRect rect, DATATYPE id, TNode node, Ref<ListNode> listNode) {
		if (node.isInternal()) {
            for (int index = 0; index < node.mCount; ++index) {
                if (overlap(rect, node.mBranch[index].mRect)) {
                    if (!removeRectRec(rect, id, node.mBranch[index].mChild, listNode)) {
                        // A child left with 8 or more branches just gets a tighter box; fewer than
                        // that and it is queued and unlinked, so its entries are inserted again.
                        if (node.mBranch[index].mChild.mCount >= MINNODES) {
                            node.mBranch[index].mRect = nodeCover(node.mBranch[index].mChild);
                        } else {
                            reInsert(node.mBranch[index].mChild, listNode);
                            disconnectBranch(node, index);
                        }
                        return false;
                    }
                }
            }

		} else {
            for (int index = 0; index < node.mCount; ++index) {
                // Compares data references, so a different but equal object does not match; the
                // leaf entry's box is not compared.
                if (node.mBranch[index].mData == id) {
                    disconnectBranch(node, index);
                    return false;
                }
            }
		}

		return true;
	}

	/**
	 * Pushes onto the front of the list, so detached nodes are handled in reverse order of
	 * detachment.
	 */
	private void reInsert(TNode node, Ref<ListNode> listNode) {
		ListNode newListNode = allocListNode();
		newListNode.mNode = node;
		newListNode.mNext = listNode.get();
		listNode.set(newListNode);
	}

	// Replaces the removed branch with the last one.
	private void disconnectBranch(TNode node, int index) {
		node.mBranch[index] = node.mBranch[node.mCount - 1];
		node.mCount--;
	}

	private ListNode allocListNode() {
		return new ListNode();
	}

	public class ListNode {
		ListNode mNext;
		TNode mNode;
	}

	public class PartitionVars {
		public int mBranchCount;
		public TRect mCoverSplit;
		public double mCoverSplitArea;
		public int mMinFill;
		public int mTotal;

		public int[] mParition;
		public boolean[] mTaken;
		public int[] mCount;
		public TRect[] mCover;
		public double[] mArea;
		public TBranch[] mBranchBuf;

		public PartitionVars() {
			mParition = new int[MAXNODES + 1];
			mTaken = new boolean[MAXNODES + 1];
			mCount = new int[2];
			mCover = (TRect[])Array.newInstance(TRect.class, 2);
			mArea = new double[2];
			mBranchBuf = (TBranch[])Array.newInstance(TBranch.class, MAXNODES + 1);
		}
	}

	/**
	 * Does a depth-first range query over a stack that it owns, holding node and branch-index
	 * pairs. Between calls, the top of the stack is always the next matching leaf entry.
	 */
	public class RIterator {

		private TRect mOverlap;
		private TAStack<StackElement> mStack;

		public RIterator(ELEMTYPE a_min[], ELEMTYPE a_max[]) {
			mOverlap = new TRect();
			for (int axis = 0; axis < mDims; ++axis) {
				mOverlap.mMin[axis] = a_min[axis];
				mOverlap.mMax[axis] = a_max[axis];
			}

			mStack = new TAStack<>(2048, 1024);

			init();
		}

		public void destroy() {
			mStack = null;
		}

		public boolean isNull() {
			return mStack.isEmpty();
		}

		public DATATYPE getData() {
            StackElement curTos = top();
            pop();
			return curTos.mNode.mBranch[curTos.mBranchIndex].mData;
		}

		public boolean next() {
			return findNextData();
		}

		private void init() {
			mStack.empty();
		}

		/**
		 * Pops internal entries and pushes their overlapping child branches. Children pushed last
		 * come off first, so within a node the entries come out in reverse branch order.
		 */
		private boolean findNextData() {
			while (!isNull()) {
                StackElement curTos = top();

				if (curTos.mNode.isLeaf()) {
					return true;
				}
				pop();

                TNode nextLevelNode = curTos.mNode.mBranch[curTos.mBranchIndex].mChild;

                if (nextLevelNode != null) {
                    for (int index = 0; index < nextLevelNode.mCount; ++index) {
                        if (overlap(mOverlap, nextLevelNode.mBranch[index].mRect))
                            push(nextLevelNode, index);
                    }
                }
			}

			return  false;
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

		private boolean overlap(TRect rcA, TRect rcB) {
			for (int index = 0; index < mDims; ++index) {
				if ((rcA.mMin[index].compareTo(rcB.mMax[index])) > 0 || (rcB.mMin[index].compareTo( rcA.mMax[index]) > 0))
					return false;
			}
			return true;
		}

		private class StackElement {
			public int mBranchIndex;
			public TNode mNode;
		}
	}

	/**
	 * Does a depth-first walk over all entries. The stack holds at most one pending sibling and
	 * one current entry per level, within the 32 slots of the array.
	 */
	public class Iterator {
		private static final int MAX_STACK = 32;
		private StackElement mStack[] = (StackElement[]) Array.newInstance(StackElement.class, MAX_STACK);
		private int mTos;

		public Iterator() {
			init();
		}

		public void destroy() {
			mStack = null;
		}

		public boolean isNull() {
			return mTos <= 0;
		}

		public boolean isNotNull() {
			return mTos > 0;
		}

		/**
		 * Reads the current entry without popping it; the walk moves on only through next.
		 */
		public DATATYPE getData() {
            StackElement curTos;
			if (isNull())
				return null;

            curTos = mStack[mTos - 1];
			return curTos.mNode.mBranch[curTos.mBranchIndex].mData;
		}

		public boolean next() {
			return findNextData();
		}

        private void init() {
			mTos = 0;
		}

		/**
		 * A popped leaf entry moves to its next index and returns. A popped internal entry pushes
		 * its next sibling first, then its child at index 0, so the child's subtree is walked
		 * before the sibling.
		 */
		private boolean findNextData() {
			while (mTos > 0) {
                StackElement curTos = pop();
				if (curTos.mNode.isLeaf()) {
					if (curTos.mBranchIndex + 1 < curTos.mNode.mCount) {
						push(curTos.mNode, curTos.mBranchIndex + 1);
						return true;
					}
				} else {
					if (curTos.mBranchIndex + 1 < curTos.mNode.mCount)
						push(curTos.mNode, curTos.mBranchIndex + 1);

                    TNode nextLevelNode = curTos.mNode.mBranch[curTos.mBranchIndex].mChild;
					push(nextLevelNode, 0);

					if (nextLevelNode.isLeaf())
						return true;
				}
			}
			return false;
		}

		private void push(TNode a_node, int a_branchIndex) {
			mStack[mTos] = new StackElement();
			mStack[mTos].mNode = a_node;
			mStack[mTos].mBranchIndex = a_branchIndex;
			++mTos;
		}

		private StackElement pop() {
			if (mTos < 0)
				return null;

			--mTos;
			return mStack[mTos];
		}

		private class StackElement {
			public int mBranchIndex;
			public TNode mNode;
		}
	}

    /**
     * Level 0 is a leaf whose branches carry data, and levels above 0 hold child nodes. A freshly
     * initialised node has level -1, which is neither.
     */
    public class TNode {
		public int mCount = 0;
		public int mLevel = -1;

		public TBranch[] mBranch = (TBranch[]) Array.newInstance(TBranch.class, MAXNODES);

		public boolean isInternal() {
			return mLevel > 0; /* Not a leaf, but a internal node */
		}

		public boolean isLeaf() {
			return mLevel == 0; /* A leaf, contains data */
		}

		@Override
		public String toString() {
			return mBranch.toString();
		}
	}

	/**
	 * Holds closed per-axis bounds; the arrays have mDims entries.
	 */
	public class TRect {
		public ELEMTYPE[] mMin;
		public ELEMTYPE[] mMax;

		public TRect() {
			// The arrays are created with Comparable as their runtime element type.
			mMin = (ELEMTYPE[]) Array.newInstance(Comparable.class, mDims);
			mMax = (ELEMTYPE[]) Array.newInstance(Comparable.class, mDims);
		}

		/**
		 * Gives the Euclidean distance from point a_min to the nearest point of the box, and 0
		 * inside it. Example: point (3,0) against [0,1]x[0,1] gives sqrt(2*2) = 2.
		 */
		public double getMinDist(ELEMTYPE[] a_min) {
            double dbDist = 0;

			for (int index = 0; index < mDims; ++index) {
				if (a_min[index].compareTo(mMin[index]) < 0) {
					dbDist += (((Double)a_min[index] - (Double)mMin[index]) * ((Double)a_min[index] - (Double)mMin[index]));
				} else if (((a_min[index].compareTo(mMax[index])) > 0)) {
					dbDist += (((Double)a_min[index] - (Double)mMax[index]) * ((Double)a_min[index] - (Double)mMax[index]));
				}
			}

			return dbDist > 0 ? Math.sqrt(dbDist) : 0;
		}

		/**
		 * On each axis, measures to the bound farther from the point, chosen by which side of the
		 * midpoint the point lies on. Example: point (0,0) against [0,2]x[0,2] gives sqrt(4+4).
		 */
		public double getMaxDist(ELEMTYPE[] a_min) {
            double dbDist = 0;

			for (int index = 0; index < mDims; ++index) {
				if (((Double)a_min[index] < ((Double)mMin[index] + (Double)mMax[index]) / 2)) {
					dbDist += (((Double)a_min[index] - (Double)mMax[index]) * ((Double)a_min[index] - (Double)mMax[index]));
				} else {
					dbDist += (((Double)a_min[index] - (Double)mMin[index]) * ((Double)a_min[index] - (Double)mMin[index]));
				}
			}

			return dbDist > 0 ? Math.sqrt(dbDist) : 0;
		}

		/**
		 * Closed test: a point lying on the boundary counts as contained.
		 */
		public boolean isContain(ELEMTYPE[] a_min) {
			for (int index = 0; index < mDims; ++index) {
				if (a_min[index].compareTo(mMin[index]) < 0 ||
					a_min[index].compareTo(mMax[index]) > 0) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * In a leaf, mRect and mData describe a stored entry. In an internal node, mRect covers the
	 * subtree in mChild.
	 */
	public class TBranch {
		public TRect mRect;
		public TNode mChild;
		public DATATYPE mData;

		@Override
		public String toString() {
			return mData.toString();
		}
	}

}
