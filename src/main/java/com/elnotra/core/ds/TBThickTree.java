/*
 * Keeps every key in a sorted linked key list and indexes the distinct keys with a B+-tree whose
 * leaves are chained through next and prev. Each leaf entry points at the first and last list
 * positions of its key's run. Lookups go down internal nodes with bIntSearch and end in a leaf
 * with bExtSearch. Insert and delete go through findPos, which records the descent in mPath so
 * that scaterExt and scaterInt can push splits upward and gatherExternal and gatherInternals can
 * repair underfull nodes. One iterator walks list positions directly; the other steps entry by
 * entry through the leaves until a pivot key stops it.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Basic;
import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIterator;
import com.elnotra.core.ds.utils.TIterator;

import java.lang.reflect.Array;

/**
 * A B+-Tree over a sorted key list. Each leaf entry holds the start and end positions
 of the run of equal keys in the list, so duplicates are kept in the list only.
 */
public class TBThickTree<KEY>
		{
	public static final String TAG = "TBThickTree";
	/**
	 * Fields shared by both node kinds: keys counts the used slots, and leaf tells whether the
	 * node is a TExtNode, which the descent loops check before they cast.
	 */
	protected class TNode {
		public int	keys;
		public boolean leaf;
	}
	/**
	 * One step of a descent: the internal node visited and the index of the child taken. The same
	 * index is where a split child's pivot is stored and which separator a merge removes.
	 */
	protected class TPath
		{
		TNode	node;
		int pos;
		}
	/**
	 * Stack of TPath entries that findPos fills from the root down to the leaf's parent. Insert
	 * splits and delete gathers pop it from the bottom up, so it is only valid right after findPos
	 * and is state shared across those calls.
	 */
	protected TAStack<TPath>	mPath = new TAStack<>();
	protected class TIntNode extends TNode {
		/**
		 * Arrays are sized from the outer mKTotal when the node is created, so a node holds up to
		 * mBucket keys and an internal node one more child than keys. Following bIntSearch,
		 * aChild[i] leads to keys below aKey[i] and aChild[i+1] to keys from aKey[i] up.
		 */
		public KEY[]			aKey = (KEY[]) new Object[mKTotal * 2];
		public TNode[] aChild = (TNode[]) Array.newInstance
				(TNode.class, mKTotal * 2 + 1);
	}
	protected class TExtNode extends TNode {
		/**
		 * Leaf chain in key order, with mHead and mTail as its ends; range iteration and the min
		 * and max lookups use it.
		 */
		public TExtNode	next, prev;
		/**
		 * Parallel arrays: entry i holds one distinct key and the list positions of its first copy
		 * (aSPos) and last copy (aEPos); a run of one copy has both equal.
		 */
		public KEY[] aKey = (KEY[]) new Object[mKTotal * 2];
		public Object[] aSPos = new Object[mKTotal * 2];
		public Object[] aEPos = new Object[mKTotal * 2];
	}
	private class TBThickTreeTIterator implements TIterator<KEY> 		{
		/**
		 * hasNext and hasPrevious both treat a null position as finished; the head and tail
		 * setters give it a value.
		 */
		Object mListPos;
		public boolean hasNext()
			{
			return mListPos != null;
			}
		public boolean hasPrevious()
			{
			// Same test as hasNext: the iterator only knows whether it holds a position, not which
			// way it is moving.
			return mListPos != null;
			}
		public KEY next()
			{
			// getNext receives the position through a Ref and updates it, so the new position is
			// copied back to mListPos after the key is read.
			Ref<Object> refListPos = new Ref<>(mListPos);
			KEY key = mListKey.getNext(refListPos);
			mListPos = refListPos.get();
			return key;
			}
		public KEY previous()
			{
			Ref<Object> refListPos = new Ref<>(mListPos);
			KEY key = mListKey.getPrev(refListPos);
			mListPos = refListPos.get();
			return key;
			}
		}

		/**
		 * Range iterator that tracks the leaf (mCurr) and the entry index (mCurrPos) next to the
		 * list position, so it can jump to the next entry's start at the end of each run. mPivot
		 * is the bound set by setRangeIncPosition (max) or setRangeDecPosition (min).
		 */
		private class TBThickTreeRIterator implements RIterator<KEY>
			{
			TExtNode	mCurr;
			int			mCurrPos;
			Object		mListPos;
			KEY 		mPivot;

			/**
			 * Reused scratch Ref that lets hasNext and hasPrevious peek with getNext without
			 * moving mListPos.
			 */
			Ref<Object>	refListPos;
			public TBThickTreeRIterator()
                {
				mCurr = null;
				mListPos = null;
				refListPos = new Ref<>();
                }
			/**
			 * Peeks at the key at mListPos and reports true while it is not above mPivot; a null
			 * mCurr means the leaf chain has run out.
			 */
			public boolean hasNext()
                {
				boolean result = false;
				if (mCurr != null) {
					refListPos.set(mListPos);
					KEY key = mListKey.getNext(refListPos);
					if (mCompare.compare(mPivot, key) >= 0) result = true;
				}
				return result;
                }
			/**
			 * Also reads through getNext, then reports true while the key is not below mPivot, the
			 * lower bound of a decreasing range.
			 */
			public boolean hasPrevious()
                {
				boolean result = false;
				if (mCurr != null) {
					refListPos.set(mListPos);
					KEY key = mListKey.getNext(refListPos);
					if (mCompare.compare(mPivot, key) <= 0) result = true;
				}
				return result;
                }
			public KEY next()
                {
				int	currPos = mCurrPos;
				// At the last copy of the current run, currPos is bumped so that after reading,
				// the iterator moves to the next entry instead of staying inside the run.
				if (mListPos.equals(mCurr.aEPos[currPos])) currPos++;
				refListPos.set(mListPos);
				KEY	key = mListKey.getNext(refListPos);
				mListPos = refListPos.get();
				// Only on leaving a run: take the next entry's start in this leaf, or the first
				// entry of the next leaf. When there is no next leaf, mCurr becomes null and
				// hasNext returns false. Example: entry 0 with run [p1,p2] at p2 returns its key,
				// then sets mCurrPos to 1 and mListPos to aSPos[1].
				if (currPos != mCurrPos) {
					if (currPos < mCurr.keys) {
						mCurrPos = currPos;
						mListPos = mCurr.aSPos[mCurrPos];
					}
					else {
						mCurr = mCurr.next;
						if (mCurr != null) {
							mCurrPos = 0;
							mListPos = mCurr.aSPos[mCurrPos];
						}
					}
				}
				return key;
                }
			public KEY previous()
                {
				int	currPos = mCurrPos;
				// Mirror of next: at the run's first copy, after reading it the iterator moves to
				// the previous entry's end, or to the last entry of the previous leaf.
				if (mListPos.equals(mCurr.aSPos[currPos])) currPos--;
				refListPos.set(mListPos);
				KEY	key = mListKey.getPrev(refListPos);
				mListPos = refListPos.get();
				if (currPos != mCurrPos) {
					if (currPos >= 0) {
						mCurrPos = currPos;
						mListPos = mCurr.aEPos[mCurrPos];
					}
					else {
						mCurr = mCurr.prev;
						if (mCurr != null) {
							mCurrPos = mCurr.keys - 1;
							mListPos = mCurr.aEPos[mCurrPos];
						}
					}
				}
				return key;
                }
			}

		/**
		 Make an iterator that moves from key to key along the key list,
		 without hopping between the tree nodes
		 */
		public TIterator<KEY> createIterator()
			{
			// The iterator starts without a position; setHeadPosition or setTailPosition must
			// place it before next or previous are used.
			return new TBThickTreeTIterator();
			}
		public RIterator<KEY> createRIterator()
			{
			// Unpositioned range iterator; setRangeIncPosition or setRangeDecPosition must set its
			// leaf, entry and pivot first, because next and previous read mCurr directly.
			return new TBThickTreeRIterator();
			}
		public TBThickTree(ICompare<KEY> compare, int K)
			{
			// mBucket = 2K is the most keys a node holds before it splits, and mBucket2 = K is the
			// fill below which a non-root node is gathered; K = 16 gives 32 and 16. The comparator
			// is shared with the key list so both order keys the same way.
			mKTotal = K;
			mBucket = mKTotal * 2;
			mBucket2 = mKTotal;
			mRoot = null;
			mHead = null;
			mTail = null;
			mCount = 0;
			mCompare = compare;
			mListKey.setCompare(compare);
			}
		public TBThickTree(ICompare<KEY> compare)
			{
			// Default K of 16.
			this(compare, 16);
			}
		public void destroy()
			{
			// destroy also clears mPath, which empty leaves untouched.
			empty();
			mPath.empty();
			}
		public void setCompare(ICompare<KEY> compare)
			{
			// Replaces the order for both the tree and the key list; stored keys are not
			// re-sorted.
			mCompare = compare;
			mListKey.setCompare(compare);
			}
		public void empty()
            {
			// Visits nodes from the root with an explicit stack, then drops the root, the leaf
			// ends, the count and the key list; a tree that is already empty is left as it is.
			TStack<TNode> s = new TStack<>();
            if (mRoot != null) {
                s.push(mRoot);
                while (!s.isEmpty()) {
                    TNode node = s.top();
                    s.pop();
                    if (!node.leaf) {
                        for (int i = 0; i < node.keys + 1; i++) {
                            s.push(((TIntNode) node).aChild[i]);
                        }
                    }
                }
                mRoot = null;
                mHead = null;
                mTail = null;
                mCount = 0;
                mListKey.empty();
            }
            }
		public boolean isEmpty()
			{
			// Emptiness is judged by the root, which gatherExternal sets to null when a root leaf
			// loses its last entry.
			return mRoot == null;
			}
		public int count()
			{
			return mCount;
			}
		/**
		 Set the iterator on min position
		 @param it Iterator to position
		 @return bool true on success (present), false otherwise
		 */
		public boolean setHeadPosition(TIterator<KEY> it)
			{
			boolean result;
			// The iterator must come from createIterator, because its list position is set
			// directly through a cast.
			if (mRoot == null) result = false;
			else {
				((TBThickTreeTIterator)it).mListPos = mListKey.getHeadPosition();
				result = true;
			}
			return result;
			}
		public boolean setTailPosition(TIterator<KEY> it)
			{
			boolean result;
			if (mRoot == null) result = false;
			else {
				((TBThickTreeTIterator)it).mListPos = mListKey.getTailPosition();
				result = true;
			}
			return result;
			}
		/**
		 Get the iterator pointed to min position
		 @return null if iterator not present
		 */
		public TIterator<KEY> getHeadPosition()
			{
			TIterator<KEY> it;
			// Returns null for an empty tree rather than an unpositioned iterator.
			if (mRoot == null) it = null;
			else {
				it = createIterator();
				((TBThickTreeTIterator)it).mListPos = mListKey.getHeadPosition();
			}
			return it;
			}
		public TIterator<KEY> getTailPosition()
			{
			TIterator<KEY> it;
			if (mRoot == null) it = null;
			else {
				it = createIterator();
				((TBThickTreeTIterator)it).mListPos = mListKey.getTailPosition();
			}
			return it;
			}
		/**
		 Get the position of the key in tree by positioning on external node of b-tree
		 and searching for entry on the b-tree node (by comparing),
		 if entry located, get list-key position stored in the external node
		 @param key Key to look up
		 @return Position in list-key, null if not found
		 */
		public Object moveToKey(KEY key)
            { // external lookup
			TNode node;
			Ref<Integer> refPos = new Ref<>();
			Object lstPos = null;
            // Goes down by bIntSearch, which takes the right child on an equal separator, and
            // returns the start of the key's run, so the first copy of a duplicate key. Example:
            // with separators [20], key 20 follows child 1.
            if (mRoot != null) {
                node = mRoot;
                int pos;
                while (!node.leaf) { // not external
                    bIntSearch((TIntNode) node, key, refPos);
					pos = refPos.get();
                    node = ((TIntNode) node).aChild[pos];
                }
				boolean bFound = bExtSearch((TExtNode) node, key, refPos);
                if (bFound) { // got it
					int foundPos = refPos.get();
					lstPos = ((TExtNode) node).aSPos[foundPos];
                }
            }
			return lstPos;
            }
		/**
		Get the position that after the position
		 @param pos Position
		 @return New position
		 */
		public Object next(Object pos)
			{
			// The Ref wraps the given position; getNext moves it forward, and the moved value is
			// returned while the key read is dropped.
			Ref<Object> refPos = new Ref<>(pos);
			if (refPos != null) {
				mListKey.getNext(refPos);
			}
			return refPos.get();
			}
		public Object prev(Object pos)
			{
			Ref<Object> refPos = new Ref<>(pos);
			if (refPos != null) {
				mListKey.getPrev(refPos);
			}
			return refPos.get();
			}
		/**
		Get the key at a list position
		@param pos Position
		@param key Valued key
		@return bool true on success (present), false otherwise
		*/
		public boolean getAt(Object pos, Ref<KEY> key)
            {
			boolean result;
            // A null position means off the list; the key is written to the Ref only on success.
            if (pos == null) result = false; // get at out of range
            else {
                key.set(mListKey.getAt(pos));
				result = true;
            }
			return result;
            }
		/**
		 Get the iterator list in range [min, max]
		 @param rit Iterator selected, the result of this function
		 @param min Key position
		 @param max Key position
		 @return bool true on success (present), false otherwise
		 */
		public boolean setRangeIncPosition(RIterator<KEY> rit, KEY min, KEY max)
            {
			boolean result;
            if (mRoot == null) result = false;
            else {
                // Rejects a range that lies wholly above the largest key or wholly below the
                // smallest, reporting no match without going down the tree.
                if ((mCompare.compare(maxKey(), min) >= 0)
                        && (mCompare.compare(max, minKey()) >= 0)) {
					TBThickTreeRIterator	ritTemp = (TBThickTreeRIterator)rit;
                    int pos;
					TNode node;
					Ref<Integer> refPos = new Ref<>();
                    node = mRoot;
                    // Goes down toward min; bExtSearch then gives either min's entry or the index
                    // of the first larger key in the leaf.
                    while (!node.leaf) { // not external
                        bIntSearch((TIntNode) node, min, refPos);
						pos = refPos.get();
                        node = ((TIntNode) node).aChild[pos];
                    }
					boolean bFound = bExtSearch((TExtNode) node, min, refPos);
                    ritTemp.mCurr = (TExtNode) node;
                    if (bFound) { // got it
						int foundPos = refPos.get();
						ritTemp.mCurrPos = foundPos;
                    } else { // not found
                        // An insertion index equal to keys means every key in this leaf is below
                        // min, so the first key at or above min is the first entry of the next
                        // leaf. Example: leaf [10,20,30] with min 35 gives index 3 and moves on,
                        // with min 25 gives index 2 and starts at 30.
                        if (refPos.get() == node.keys) {
                            ritTemp.mCurr  = ritTemp.mCurr.next;
							if (ritTemp.mCurr == null) return false;
							ritTemp.mCurrPos = 0;
                        } else
                            ritTemp.mCurrPos = refPos.get();
                    }
                    // Iteration starts at the run's first copy; next continues until hasNext sees
                    // a key above max.
                    ritTemp.mListPos = ritTemp.mCurr.aSPos[ritTemp.mCurrPos];
					ritTemp.mPivot = max;
					result = true;
                } else result = false;
            }
			return result;
            }
		/**
		 Get the iterator list in range [min, max]
		@param rit Iterator selected, the result of this function
		@param min Key position
		@param max Key position
		@return bool true on success (present), false otherwise
		*/
		public boolean setRangeDecPosition(RIterator<KEY> rit, KEY min, KEY max)
            {
			boolean result;
            if (mRoot == null) result = false;
            else {
                if ((mCompare.compare(maxKey(), min) >= 0)
                        && (mCompare.compare(max, minKey()) >= 0)) {
					TBThickTreeRIterator	ritTemp = (TBThickTreeRIterator)rit;
                    TNode node;
					Ref<Integer> refPos = new Ref<>();
                    int pos;
                    node = mRoot;
                    // Mirror of the increasing case: goes down toward max and starts at the
                    // largest key not above it.
                    while (!node.leaf) {
                        bIntSearch((TIntNode) node, max, refPos);
						pos = refPos.get();
                        node = ((TIntNode) node).aChild[pos];
                    }
					boolean bFound = bExtSearch((TExtNode) node, max, refPos);
                    ritTemp.mCurr = (TExtNode) node;
                    if (bFound) { // got it
						int foundPos = refPos.get();
						ritTemp.mCurrPos = foundPos;
                    } else { // not found
                        // Insertion index 0 means every key in this leaf is above max, so the
                        // start is the last entry of the previous leaf; otherwise it is the entry
                        // before the insertion index. Example: leaf [10,20,30] with max 25 gives
                        // index 2 and starts at 20.
                        if (refPos.get() == 0) {
                            ritTemp.mCurr = ritTemp.mCurr.prev;
							if (ritTemp.mCurr == null) return false;
							ritTemp.mCurrPos = ritTemp.mCurr.keys - 1;
                        } else
							ritTemp.mCurrPos = refPos.get() - 1;
                    }
                    // Starts at the run's last copy so previous visits every duplicate before
                    // leaving the entry; min becomes the lower bound.
                    ritTemp.mListPos = ritTemp.mCurr.aEPos[ritTemp.mCurrPos];
					ritTemp.mPivot = min;
					result = true;
                } else result = false;
            }
			return result;
            }
		/**
		 Insert item to structure
		 @param key Involved key
		 @return Position in list key
		 */
		public Object insert(KEY key)
            {
            Integer pos;
			TExtNode	extNode, curr;
			TIntNode	intNode;
			TNode node;
			TNode newNode;
			boolean bBreak = false;
			Object lstPos = null;
			Ref<KEY> pivotKey = new Ref<>();
			Ref<TNode> refNode = new Ref<>();
			Ref<Object> refListPos;
			Ref<Integer> refPos = new Ref<>();
            // findPos also fills mPath, which the split branch below uses.
            if (findPos(key, refNode, refPos)) { // insert dup
				node = refNode.get();
				pos = refPos.get();
				extNode = (TExtNode) node;
                // append the duplicate after the end of its run
				extNode.aEPos[pos] = mListKey.insertAfter(extNode.aEPos[pos], key);
                // A duplicate only extends the list and its run; the tree is unchanged, and the
                // returned position is the new end of the run.
                mCount++;
				lstPos = extNode.aEPos[pos];
            } else {
				node = refNode.get();
                // An empty tree gets a single leaf root that is both head and tail.
                if (node == null) { // not created yet
					extNode = (TExtNode)newExtNode();
					extNode.prev = extNode.next = null;
					mHead = mTail = extNode;
					extNode.keys = 1;
					extNode.aKey[0] = key;
					extNode.aSPos[0] = mListKey.addTail(key);
					extNode.aEPos[0] = extNode.aSPos[0];
                    mCount++;
					lstPos = extNode.aSPos[0];
					mRoot = extNode;
                } else {
                    // A leaf with room shifts entries from pos one place right and stores the key
                    // at pos.
                    if (((TExtNode) node).keys < mBucket) {
						pos = refPos.get();
						extNode = (TExtNode) node;
						extNode.keys++;
						for (int i = extNode.keys - 1; i > pos; i--) {
							extNode.aKey[i] = extNode.aKey[i - 1];
							extNode.aSPos[i] = extNode.aSPos[i - 1];
							extNode.aEPos[i] = extNode.aEPos[i - 1];
                        }
						extNode.aKey[pos] = key;
						// The new key's list slot must sit right after the run of the key just
						// before it, so that list order follows tree order. That run is the
						// previous entry in this leaf, else the last entry of the previous leaf,
						// else the new key goes to the head of the list.
						int posPrev = pos - 1;
						if (posPrev >= 0) {
							extNode.aSPos[pos] = mListKey.insertAfter(extNode.aEPos[posPrev], key);
							lstPos = extNode.aEPos[pos] = extNode.aSPos[pos];
                        } else { // posPrev < 0,
                            curr = extNode.prev;
                            if (curr != null) { // prev handled
								extNode.aSPos[pos] = mListKey.insertAfter
										(curr.aEPos[curr.keys - 1], key);
								lstPos = extNode.aEPos[pos] = extNode.aSPos[pos];
                            } else { // at head
								extNode.aSPos[pos] = mListKey.addHead(key); // case head
								lstPos = extNode.aEPos[pos] = extNode.aSPos[pos];
                            }
                        }
                    } else // scater
                    {
						// Full leaf: scaterExt splits it into src and a new right leaf and
						// returns, through pivotKey, the new leaf's first key for the parent.
						pos = refPos.get();
						// scater method will return the hold position by referencing
						// the go-in list key position
						refListPos = new Ref<>(lstPos);
						newNode = (TNode) scaterExt((TExtNode) node, key, pos, pivotKey, refListPos);
						lstPos = refListPos.get();
                        // split happen, push commit
                        while (!mPath.isEmpty()
                                && !bBreak) {
							// For each ancestor from the leaf's parent upward: one with room takes
							// the pivot at path.pos and the new node as child pos+1, which ends
							// the climb. A full ancestor is split by scaterInt, and the loop
							// carries its new right node and pivot one level up.
							TPath path = mPath.top();
                            mPath.pop();
                            node = path.node;
							intNode = (TIntNode) node;
							pos = path.pos;
                            if (node.keys < mBucket) {
                                node.keys++;
                                for (int i = node.keys - 1; i > pos; i--) {
									intNode.aKey[i] = intNode.aKey[i - 1];
									intNode.aChild[i + 1] = intNode.aChild[i];
                                }
								intNode.aKey[pos] = pivotKey.get();
								intNode.aChild[pos + 1] = newNode;
                                bBreak = true;
                                break;
                            } else // internal split
								newNode = (TNode) scaterInt(intNode, newNode, pos, pivotKey);
                        }
                        // If the climb ran out of ancestors, the last node handled was the root
                        // (or a root leaf, when mPath was empty). A new root with one key and two
                        // children then adds a level.
                        if ((node == mRoot)
                                && !bBreak) {
                            // new root
							intNode = (TIntNode) newIntNode();
							intNode.keys = 1;
							intNode.aKey[0] = pivotKey.get();
							intNode.aChild[0] = node;
							intNode.aChild[1] = newNode;
							mRoot = intNode;
                        }
                        // Clears the descent so a later call cannot reuse stale entries.
                        mPath.empty();
                    }
                    // mCount rises here for both the plain leaf insert and the split path.
                    mCount++;
                }
            }
			return lstPos;
            }
		public boolean delete(KEY key, boolean bAll)
            {
            Integer pos;
			Object lstFrom, lstTo, lstCurr = null;
			Object lstNew = null;
			Ref<Object> refList = new Ref<>();
			TExtNode extNode;
			Ref<TNode> refNode = new Ref<>();
			Ref<Integer> refPos = new Ref<>();
			boolean result;
            // findPos locates the entry and fills mPath, which gatherExternal and gatherInternals
            // read afterwards.
            if (findPos(key, refNode, refPos)) { // extra remove in List key
				extNode = (TExtNode)refNode.get();
				pos = refPos.get();
				lstFrom = extNode.aSPos[pos];
				lstTo = extNode.aEPos[pos];
                if (! bAll) {
                    // Single removal: mListKey.find picks one copy between the run's ends. An
                    // exception is printed and leaves lstCurr null, so nothing is removed.
                    try {
						lstNew = mListKey.find(key, lstFrom, lstTo);
						lstCurr = lstNew;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					if (lstCurr != null) {
						// A run of one copy is emptied by clearing both ends, which marks the
						// entry for removal below. Removing an end copy of a longer run moves that
						// end inward one list step, so the entry still points at its remaining
						// copies.
						if (lstFrom == lstTo) {
                            // reset the data
							extNode.aSPos[pos] = null;
							extNode.aEPos[pos] = null;
                        } else {
                            if (lstCurr == lstFrom) {
                                // next the node list key
								refList.set(lstNew);
								mListKey.getNext(refList);
								Object newPos = refList.get();
								extNode.aSPos[pos] = newPos;
                            } else {
                                if (lstCurr == lstTo) {
                                    // prev the node list key
									refList.set(lstNew);
									mListKey.getPrev(refList);
									Object newPos = refList.get();
									extNode.aEPos[pos] = newPos;
                                }
                            }
                        }
						mListKey.removeAt(lstCurr);
                    }
                } else {
					// The whole run goes. mCount drops by remove's return minus one, because the
					// shared decrement after this branch takes the last one.
					mCount -= mListKey.remove(lstFrom, lstTo) - 1;
					// reset the data
					extNode.aSPos[pos] = null;
					extNode.aEPos[pos] = null;
                }
                // check the rest of key list
				if (extNode.aSPos[pos] == null) {
					extNode.keys--;
					for (int i = pos; i < extNode.keys; i++) {
						extNode.aKey[i] = extNode.aKey[i + 1];
						extNode.aSPos[i] = extNode.aSPos[i + 1];
						extNode.aEPos[i] = extNode.aEPos[i + 1];
                    }
					if (extNode.keys < mBucket2) {
						boolean bContinue = gatherExternal(extNode);
						if (bContinue) gatherInternals();
                    }
                }
                // Counts as one removal; with bAll, the adjustment above makes the total equal to
                // the whole run.
                mCount--;
				result = true;
            }
            else result = false;
			return result;
            }
		public boolean delete(KEY key)
			{
			return delete(key, false);
			}
		public boolean checkAtKey(KEY key)
			{
			TNode node;
			Ref<Integer> refPos = new Ref<>();
			// Same descent as moveToKey, but it only reports whether the key has a leaf entry and
			// leaves mPath alone.
			if (mRoot != null) {
				node = mRoot;
				int pos;
				while (!node.leaf) {
					bIntSearch((TIntNode) node, key, refPos);
					pos = refPos.get();
					node = ((TIntNode) node).aChild[pos];
				}
				boolean  bFound = bExtSearch((TExtNode) node, key, refPos);
				return bFound;
			} else return false;
			}
		/**
		 Get item min from the structure
		 @param key Found item, out variable
		 @return false if the tree is empty
		 */
		public boolean findMin(Ref<KEY> key)
            {
            boolean result = false;
            if (mRoot != null) {
				// The smallest key is the first entry of the head leaf; duplicates don't affect
				// this, since each key has one entry.
				key.set(mHead.aKey[0]);
				result = true;
            }
			return result;
            }
		/**
		 Get item max from the structure
		 @param key Found item, out variable
		 @return false if the tree is empty
		 */
		public boolean findMax(Ref<KEY> key)
            {
			boolean result;
            if (mRoot == null) result = false;
            else {
				// The largest key is the last entry of the tail leaf.
				key.set(mTail.aKey[mTail.keys - 1]);
				result = true;
            }
			return result;
            }
		//===========================
		//internal helpers
		//===========================
		protected boolean findPos(KEY key, Ref<TNode> refNode, Ref<Integer> refPos)
            { // internal lookup
			TNode node;
			Ref<Integer> pos = new Ref<>(-1);
			boolean bExtSearch;
            // Unlike the public lookups, records every internal node and the child taken in mPath,
            // cleared first so it starts from the root. On a miss, refPos is the insertion index
            // in the leaf, which insert uses directly; an empty tree gives a null node, -1 and
            // false.
            if (mRoot != null) { // having nodes
                node = mRoot;
				mPath.empty();
                while (!node.leaf) { // not external
                    bIntSearch((TIntNode) node, key, pos);
					TPath path = new TPath();
					path.pos = pos.get();
					path.node = node;
					mPath.push(path);
					node = ((TIntNode) node).aChild[pos.get()];
                }
				bExtSearch = bExtSearch((TExtNode) node, key, pos);
				refNode.set(node);
				refPos.set(pos.get());
				return bExtSearch;
            }
            // empty b-tree
			refNode.set(null);
			refPos.set(-1);
			return false;
            }
		protected void insertAfter(TExtNode src, TExtNode newNode)
            { // on the leaf list
            // Links newNode right after src in the leaf chain and moves mTail when src was the
            // last leaf.
            if (src == mTail) {
                newNode.next = null;
				mTail = newNode;
            } else {
                newNode.next = src.next;
                src.next.prev = newNode;
            }
            src.next = newNode;
            newNode.prev = src;
            }
		protected void removeAt(TExtNode node)
            { // remove leaf node
            // Unlinks a leaf from the chain. Callers pass only a leaf with a left neighbour (one
            // merged into its left sibling, or a right sibling that was absorbed), so node.prev is
            // not null here.
            if (node == mTail) {
                mTail = node.prev;
				mTail.next = null;
            } else {
                node.prev.next = node.next;
                node.next.prev = node.prev;
            }
            }
		protected Object scaterExt(TExtNode src, KEY key, int pos, Ref<KEY> pivotKey, Ref<Object> lstPos)
            { // Scaters a full external node to two partial external nodes
            // Splits a full leaf of mBucket entries plus the new key into src and a new right leaf
            // linked after it. pivotKey becomes the new leaf's first key and lstPos the new key's
            // list position. Example with K = 2 and src [10,20,30,40]: inserting 35 (pos 3) gives
            // [10,20] and [30,35,40]; 25 (pos 2) gives [10,20] and [25,30,40]; 15 (pos 1) gives
            // [10,15] and [20,30,40].
            TExtNode newNode;
				KEY saveKey;
				Object saveSPos, saveEPos;
            saveKey = key;
            newNode = (TExtNode)newExtNode();
            // pos > mBucket2: entries from mBucket2 up to pos move to the new leaf, then the new
            // key, then the rest shifted by one. The new key's list slot follows the run of the
            // key before it.
            if (pos > mBucket2) {
                // new key goes to the newNode
				pivotKey.set(src.aKey[mBucket2]);
				for (int i = mBucket2; i < pos; i++) {
                    newNode.aKey[i - mBucket2] = src.aKey[i];
					newNode.aSPos[i - mBucket2] = src.aSPos[i];
					newNode.aEPos[i - mBucket2] = src.aEPos[i];
                }
                newNode.aKey[pos - mBucket2] = saveKey;
				newNode.aSPos[pos - mBucket2] = mListKey.insertAfter
						(src.aEPos[pos - 1], key);
				lstPos.set(newNode.aSPos[pos - mBucket2]);
				newNode.aEPos[pos - mBucket2] = newNode.aSPos[pos - mBucket2];
                for (int i = pos + 1; i <= mBucket; i++) {
                    newNode.aKey[i - mBucket2] = src.aKey[i - 1];
					newNode.aSPos[i - mBucket2] = src.aSPos[i - 1];
					newNode.aEPos[i - mBucket2] = src.aEPos[i - 1];
                }
            } else // pos < mBucket2 || pos == mBucket2
            { // new key goes to current node
				int i;
                // pos < mBucket2: entry mBucket2 - 1 is saved as the new leaf's first entry before
                // src shifts entries from pos rightward. The new key's list slot is placed before
                // the run of the key that held pos, whose start is still in aSPos[pos].
                if (pos < mBucket2) {
                    // split
					pivotKey.set(src.aKey[mBucket2 - 1]);
                    saveSPos = src.aSPos[mBucket2 - 1];
                    saveEPos = src.aEPos[mBucket2 - 1];
					for (i = mBucket2; i >= pos + 2; i--) {
                        src.aKey[i - 1] = src.aKey[i - 2];
						src.aSPos[i - 1] = src.aSPos[i - 2];
						src.aEPos[i - 1] = src.aEPos[i - 2];
                    }
                    src.aKey[pos] = saveKey;
					src.aSPos[pos] = mListKey.insertBefore(src.aSPos[pos], key);
					lstPos.set(src.aSPos[pos]);
					src.aEPos[pos] = src.aSPos[pos];
                    newNode.aKey[0] = pivotKey.get();
                    newNode.aSPos[0] = saveSPos;
                    newNode.aEPos[0] = saveEPos;
                    for (i = 1; i <= mBucket2; i++) {
                        newNode.aKey[i] = src.aKey[mBucket2 + i - 1];
						newNode.aSPos[i] = src.aSPos[mBucket2 + i - 1];
						newNode.aEPos[i] = src.aEPos[mBucket2 + i - 1];
                    }
                } else { // pos == mBucket2, split with lower
					// pos == mBucket2: the new key itself becomes the new leaf's first entry and
					// the pivot. Its list slot goes just before the run of src's entry mBucket2.
					pivotKey.set(saveKey);
                    newNode.aKey[0] = saveKey;
					newNode.aSPos[0] = mListKey.insertBefore(src.aSPos[mBucket2], key);
					lstPos.set(newNode.aSPos[0]);
					newNode.aEPos[0] = newNode.aSPos[0];
                    for (i = 1; i <= mBucket2; i++) {
                        newNode.aKey[i] = src.aKey[mBucket2 + i - 1];
						newNode.aSPos[i] = src.aSPos[mBucket2 + i - 1];
						newNode.aEPos[i] = src.aEPos[mBucket2 + i - 1];
                    }
                }
            }
            // Sizes are the same in every branch: K entries on the left and K + 1 on the right,
            // which together make the old 2K plus the new key.
            src.keys = mBucket2;
            newNode.keys = mBucket2 + 1;
            insertAfter(src, newNode);
			return newNode;
            }
		protected Object scaterInt(TIntNode src, TNode childGE, int pos, Ref<KEY> pivotKey)
            {
            // split the intNode to two intNode
			KEY saveKey = pivotKey.get();
            TNode saveChild = childGE;
            TIntNode newNode = (TIntNode)newIntNode();
            TNode node;
			int i;
            // Each branch sets the pivot and node, the child that sits left of the new node's
            // first key.
            if (pos > mBucket2) {
                // new key goes to new node
				pivotKey.set(src.aKey[mBucket2]);
                node = src.aChild[mBucket2 + 1];
				for (i = mBucket2 + 1; i < pos; i++) {
                    newNode.aChild[i - mBucket2] = src.aChild[i + 1];
					newNode.aKey[i - mBucket2 - 1] = src.aKey[i];
                }
                newNode.aChild[pos - mBucket2] = saveChild;
                newNode.aKey[pos - mBucket2 - 1] = saveKey;
                for (i = pos + 1; i <= mBucket; i++) {
                    newNode.aChild[i - mBucket2] = src.aChild[i];
					newNode.aKey[i - mBucket2 - 1] = src.aKey[i - 1];
                }
            } else if (pos < mBucket2) {
                // new key goes to current node
				pivotKey.set(src.aKey[mBucket2 - 1]);
                node = src.aChild[mBucket2];
				for (i = mBucket2; i >= pos + 2; i--) {
                    src.aChild[i] = src.aChild[i - 1];
					src.aKey[i - 1] = src.aKey[i - 2];
                }
                src.aChild[pos+1] = saveChild;
                src.aKey[pos] = saveKey;
                for (i = 1; i <= mBucket2; i++) {
                    newNode.aChild[i] = src.aChild[mBucket2 + i];
					newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
                }
            } else { // pos == mBucket2
                // new key picked as pivot
				pivotKey.set(saveKey);
                node = saveChild;
				for (i = 1; i <= mBucket2; i++) {
                    newNode.aChild[i] = src.aChild[mBucket2 + i];
					newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
                }
            }
            src.keys = mBucket2;
            newNode.keys = mBucket2;
            newNode.aChild[0] = node;
			return newNode;
            }
		protected boolean gatherExternal(TExtNode node)
            {
            // refill an external node that holds fewer than half a bucket of keys,
            // by borrowing from or merging with a sibling
			TExtNode rNode, lNode;
            TPath path;
			KEY key;
			Object lstSPos;
			Object lstEPos;
			int i;
			boolean result;
            // A root leaf may stay underfull; it is dropped only when its last entry is gone.
            if (node == mRoot) {
                // node will be used as root node to take the position of remove,
                // no further process required
                if (mRoot.keys == 0)
					mRoot = null;
				result = false;
            } else {
				// The parent is read from the top of mPath without popping, so gatherInternals
				// still finds it there. A leaf that is its parent's last child works with its left
				// sibling; any other leaf works with its right sibling.
				path = mPath.top();
                if (path.pos == path.node.keys) {
                    // rotate gather to left
					int nLPos = path.pos - 1;
					lNode = (TExtNode) ((TIntNode) path.node).aChild[nLPos];
                    // The left sibling can spare its last entry only when it is above mBucket2.
                    // That entry becomes this leaf's first, so the separator between the two
                    // becomes that key.
                    if (lNode.keys > mBucket2) {
                        // stealth one from left
						key = lNode.aKey[lNode.keys - 1];
						lstSPos = lNode.aSPos[lNode.keys - 1];
						lstEPos = lNode.aEPos[lNode.keys - 1];
						lNode.keys--;
						node.keys++;
						for (i = node.keys - 1; i > 0; i--) {
							node.aKey[i] = node.aKey[i - 1];
							node.aSPos[i] = node.aSPos[i - 1];
							node.aEPos[i] = node.aEPos[i - 1];
                        }
						node.aKey[0] = key;
						node.aSPos[0] = lstSPos;
						node.aEPos[0] = lstEPos;
						((TIntNode) path.node).aKey[nLPos] = key;
						result = false;
                    } else {
                        // move all from node to lNode
                        for (i = 0; i < node.keys; i++) {
                            lNode.aKey[lNode.keys] = node.aKey[i];
							lNode.aSPos[lNode.keys] = node.aSPos[i];
							lNode.aEPos[lNode.keys] = node.aEPos[i];
							lNode.keys++;
                        }
                        // and remove node
						removeAt(node);
						// Returns true after a merge so the caller removes the separator and child
						// pointer from the parent.
						result = true;
						}
				} else {
                    // rotate gather to right
					int nRPos = path.pos + 1;
					rNode = (TExtNode) ((TIntNode) path.node).aChild[nRPos];
                    // Borrowing from the right takes its first entry, appends it here and moves
                    // the separator to the right sibling's new first key. Example with K = 2: node
                    // [10] and right [30,40,50] become [10,30] and [40,50] with separator 40.
                    if (rNode.keys > mBucket2) {
                        // stealth one from right
						key = rNode.aKey[0];
						lstSPos = rNode.aSPos[0];
						lstEPos = rNode.aEPos[0];
						rNode.keys--;
						for (i = 0; i < rNode.keys; i++) {
							rNode.aKey[i] = rNode.aKey[i + 1];
							rNode.aSPos[i] = rNode.aSPos[i + 1];
							rNode.aEPos[i] = rNode.aEPos[i + 1];
                        }
						node.aKey[node.keys] = key;
						node.aSPos[node.keys] = lstSPos;
						node.aEPos[node.keys] = lstEPos;
						node.keys++;
						((TIntNode) path.node).aKey[path.pos] = rNode.aKey[0];
						result = false;
                    } else {
                        // move all from rNode to node
                        for (i = 0; i < rNode.keys; i++) {
                            // Merging right keeps node and unlinks rNode, so the child the parent
                            // loses is the one at path.pos + 1.
                            node.aKey[node.keys] = rNode.aKey[i];
							node.aSPos[node.keys] = rNode.aSPos[i];
							node.aEPos[node.keys] = rNode.aEPos[i];
							node.keys++;
                        }
                        // and remove rNode
						removeAt(rNode);
						result = true;
                    }
                }
            }
			return result;
            }
		protected void gatherInternals()
            {
			TIntNode node;
			KEY key;
            TNode save;
            TIntNode lNode, rNode;
			TPath path;
			int i, pos, nLPos, nRPos;
			boolean bBreak = false;
			TPath path1;
            // Climbs mPath after a merge: each popped parent loses the key at pos and the child at
            // pos + 1, the node that was merged away. Example: pos 1 with keys [10,20,30] leaves
            // [10,30] and drops child 2. A parent that still holds mBucket2 keys or more ends the
            // climb.
            while (! mPath.isEmpty()
                    && !bBreak) {
				path = mPath.top();
                mPath.pop();
				pos = path.pos;
				node = (TIntNode) (path.node);
				node.keys--;
                // When pos is the last child, lowering keys alone drops the last key and the last
                // child, the node that was merged into its left sibling. Example: pos 3 with keys
                // [10,20,30] leaves [10,20] over children 0..2.
                if (pos < node.keys) {
                    for (i = pos; i < node.keys; i++) {
                        node.aKey[i] = node.aKey[i + 1];
						node.aChild[i + 1] = node.aChild[i + 2];
                    }
                }
                if (node.keys < mBucket2) {
                    if (! mPath.isEmpty()) {
						path1 = mPath.top();
                        // An underfull internal node is repaired through its own parent, with the
                        // left sibling for a last child and the right one otherwise, as in
                        // gatherExternal.
                        if (path1.pos == path1.node.keys) {
                            // rotate gather to left
                            nLPos = path1.pos - 1;
							lNode = (TIntNode) (((TIntNode) path1.node).aChild[nLPos]);
                            // Borrowing from the left is a rotation: the parent's separator comes
                            // down as node's first key, the left sibling's last child becomes
                            // node's first child, and the left sibling's last key goes up as the
                            // new separator. The climb stops.
                            if (lNode.keys > mBucket2) {
                                // stealth one from left
								key = lNode.aKey[lNode.keys - 1];
								save = lNode.aChild[lNode.keys];
                                lNode.keys--;
								node.keys++;
								node.aChild[node.keys] = node.aChild[node.keys - 1];
                                for (i = node.keys - 1; i > 0; i--) {
                                    node.aKey[i] = node.aKey[i - 1];
									node.aChild[i] = node.aChild[i - 1];
                                }
								node.aKey[0] = ((TIntNode) path1.node).aKey[nLPos];
								node.aChild[0] = save;
								((TIntNode) path1.node).aKey[nLPos] = key;
                                bBreak = true;
                            } else {
                                // move all from node to lNode
								lNode.aKey[lNode.keys++] = ((TIntNode) path1.node).aKey[nLPos];
								lNode.aChild[lNode.keys] = node.aChild[0];
                                for (i = 0; i < node.keys; i++) {
                                    lNode.aKey[lNode.keys] = node.aKey[i];
									lNode.aChild[lNode.keys+1] = node.aChild[i + 1];
									lNode.keys++;
                                }
                            }
                        } else {
                            // rotate gather to right
                            nRPos = path1.pos + 1;
							rNode = (TIntNode) (((TIntNode) path1.node).aChild[nRPos]);
                            // Mirror rotation from the right: the separator comes down as node's
                            // last key, rNode's first child follows it, and rNode's old first key
                            // becomes the separator.
                            if (rNode.keys > mBucket2) {
                                // stealth one from right
								key = rNode.aKey[0];
								save = rNode.aChild[0];
                                rNode.keys--;
                                for (i = 0; i < rNode.keys; i++) {
                                    rNode.aKey[i] = rNode.aKey[i + 1];
									rNode.aChild[i] = rNode.aChild[i + 1];
                                }
								rNode.aChild[rNode.keys] = rNode.aChild[rNode.keys + 1];
								node.aKey[node.keys++] = ((TIntNode) path1.node).aKey[path1.pos];
								node.aChild[node.keys] = save;
								((TIntNode) path1.node).aKey[path1.pos] = key;
                                bBreak = true;
                            } else {
                                // move all from rNode to node
								node.aKey[node.keys++] = ((TIntNode) path1.node).aKey[path1.pos];
								node.aChild[node.keys] = rNode.aChild[0];
                                for (i = 0; i < rNode.keys; i++) {
                                    node.aKey[node.keys] = rNode.aKey[i];
									node.aChild[node.keys + 1] = rNode.aChild[i + 1];
									node.keys++;
                                }
                            }
                        }
                    } else {
                        // detected root
                        if (node.keys == 0)
							mRoot = node.aChild[0];
						bBreak = true;
                    }
                } else
					bBreak = true;
            }
            }
		protected boolean bIntSearch (TIntNode intNode, KEY key, Ref<Integer> refPos)
            { // search in intNode
            // Binary search over the used keys. The second comparison runs only when key is not
            // below aKey[m], so it tests equality. On a match an internal node returns m + 1, the
            // child holding keys from aKey[m] up. On a miss, lb is the count of keys below key.
            // Example: keys [10,20,30] give 2 for key 20, 2 for 25 and 0 for 5.
            boolean bFound = false;
            int lb = 0;
            int ub = intNode.keys - 1;
            int m = 0;
            while (lb <= ub) {
                m = (lb + ub) / 2;
                if (mCompare.compare(key, intNode.aKey[m]) < 0)
                    ub = m - 1;
                else if (mCompare.compare(intNode.aKey[m], key) >= 0) {
                    // got it
                    bFound = true;
                    break;
                } else
                    lb = m + 1;
            }
            if (! bFound) // not found but got pos
				refPos.set(lb);
            else if (! intNode.leaf)
				refPos.set(m + 1);
            else
				refPos.set(m);
			return bFound;
            }
		protected boolean bExtSearch (TExtNode extNode, KEY key, Ref<Integer> refPos)
            { // search in extNode
            // Same search for leaves, where leaf is true, so a match returns m itself, the entry
            // index. A miss returns the insertion index used by insert and the range setup.
            // Example: [10,20,30] gives found at 1 for 20, 2 for 25, 3 for 35.
            boolean bFound = false;
            int lb = 0;
            int ub = extNode.keys - 1;
            int m = 0;
            while (lb <= ub) {
                m = (lb + ub) / 2;
                if (mCompare.compare(key, extNode.aKey[m]) < 0)
                    ub = m - 1;
                else if (mCompare.compare(extNode.aKey[m], key) >= 0) {
                    // got it
                    bFound = true;
                    break;
                } else
                    lb = m + 1;
            }
            if (! bFound) // not found but got pos
				refPos.set(lb);
            else if (! extNode.leaf)
				refPos.set(m + 1);
            else
				refPos.set(m);
			return bFound;
            }
		protected Object newIntNode()
            { // internal node always leaf = false
            TIntNode node;
            node = new TIntNode();
            node.keys = 0;
            // Internal nodes are marked non-leaf, which sends the descents through bIntSearch.
            node.leaf = false;
            node.aChild[0] = null;
			Basic.memset(node.aKey, null, mKTotal);
			return node;
            }
		protected Object newExtNode()
            { // external node always leaf = true
            TExtNode node;
            node = new TExtNode();
            node.keys = 0;
            // Leaves start unlinked; insert or scaterExt puts them in the chain.
            node.leaf = true;
            node.prev = node.next = null;
			Basic.memset(node.aSPos, null, mKTotal);
			Basic.memset(node.aEPos, null, mKTotal);
			Basic.memset(node.aKey, null, mKTotal);
			return node;
            }
		protected KEY minKey()
            {
			// No empty check here: the range setters test mRoot before calling it or maxKey.
			return mHead.aKey[0];
            }
		protected KEY maxKey()
            {
			return mTail.aKey[mTail.keys - 1];
            }
	/**
	 * Holds every stored key, duplicates included, in key order. Leaf entries keep positions into
	 * it, and insert places each new key next to its neighbours' runs to keep that order.
	 */
	protected TList<KEY> mListKey = new TList<>();
	/**
	 * The constructor overwrites mKTotal's initial value and is the only place mBucket and
	 * mBucket2 are set.
	 */
	protected int mKTotal = 16, mBucket, mBucket2; // bucket usage = 2 * mKTotal
	/**
	 * Either a single TExtNode or a TIntNode above the leaves.
	 */
	protected TNode mRoot;
	protected TExtNode mHead, mTail;
	/**
	 * Counts every stored copy, so it can exceed the number of leaf entries.
	 */
	protected int mCount;
	/**
	 * Shared with the key list through the constructor and setCompare, so leaf order and list
	 * order agree.
	 */
	protected ICompare<KEY> mCompare;
		}
