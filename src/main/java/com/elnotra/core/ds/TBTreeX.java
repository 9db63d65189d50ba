/*
 * Stores key/value pairs ordered by an ICompare in a B-tree whose inner nodes hold pairs as well
 * as children. Lookups and updates descend from mRoot by binary search in each node. Insert and
 * delete first call findPos, which records the descent in the shared mPath stack, then walk that
 * stack upward: they split a node that would pass 2K keys (scaterExt, scaterInt) and repair one
 * that falls below K (gatherExt, gatherInt). Duplicate keys are refused. Two iterator classes keep
 * their own stacks of nodes and child positions, so they can walk in key order in either
 * direction, bounded by the tree's extremes or by a requested range.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIteratorX;

import java.lang.reflect.Array;

/**
 * Keys and values sit in Object arrays cast to KEY[] and VAL[]. Ordering comes only from mCompare,
 * and equality is tested as compare(a,b) >= 0 together with compare(b,a) >= 0.
 */
public class TBTreeX<KEY,VAL> {

	public static final String TAG = "TBTree";

	/**
	 * Both iterator classes size their node and position stacks with this, so each stack holds at
	 * most 32 levels.
	 */
	protected static final int STACKSIZE = 32; // max height. Change if needed.

	/**
	 * leaf tells which subclass a node is (TExtNode when true, TIntNode when false), and keys is
	 * how many leading slots of its arrays are in use.
	 */
	protected class TNode {
		public boolean leaf;
		public int keys;
	}

	/**
	 * An inner node with n pairs uses n+1 children: child[i] holds keys below aKey[i], and
	 * child[n] holds keys above the last pair.
	 */
	protected class TIntNode extends TNode {
		public KEY aKey[];// [mKTotal*2];
		public VAL aVal[];// [mKTotal*2];
		public TNode child[];// [mKTotal*2+1];

		protected TIntNode() {
			super();
			// The inner class reads the enclosing tree's mKTotal, so every node built by one tree
			// has the same capacity of 2K pairs and 2K+1 children.
			aKey = (KEY[]) new Object[mKTotal * 2];
			aVal = (VAL[]) new Object[mKTotal * 2];
			child = (TNode[]) Array.newInstance(TNode.class, mKTotal * 2 + 1);
		}
	};

	protected class TExtNode extends TNode {
		public KEY aKey[];// [mKTotal*2];
		public VAL aVal[];// [mKTotal*2];

		protected TExtNode() {
			super();
			aKey = (KEY[]) new Object[mKTotal * 2];
			aVal = (VAL[]) new Object[mKTotal * 2];
		}
	};

	/**
	 * One step of a descent: the inner node passed through and the child index taken from it. That
	 * index is also the slot where a promoted pivot is inserted, and the slot whose separator is
	 * removed after a merge.
	 */
	protected class TPath {
		public int pos;
		public TNode node;
	};

	/**
	 * Shared by findPos, searchStandFor, gatherExt and gatherInt; insert and delete depend on the
	 * path that findPos left here during the same call.
	 */
	protected TAStack<TPath> mPath = new TAStack<TPath>();
	/**
	 * The default of 16 is replaced by the constructor's K. With K of 0 the node arrays have
	 * length zero, and the first insert into a new root indexes past them.
	 */
	protected int mKTotal=16;
	/**
	 * mBucket (2K) is the most keys a node holds; mBucket2 (K) is the fewest allowed below the
	 * root and the size of each half after a split.
	 */
	protected int mBucket;
	protected int mBucket2;
	/**
	 * Number of levels: 0 when empty, 1 for a lone leaf root. The iterators treat stack index
	 * mHeight-1 as the leaf level.
	 */
	protected int mHeight;
	protected int mCount;
	protected TNode mRoot;
	protected ICompare<KEY> mCompare;


	/**
	 * Returned with mTOS at -1, so hasNext is false until one of the set methods positions it.
	 */
	public TIteratorX<KEY, VAL> createIterator() {
		return new TBTreeXTIterator();
	}

	public RIteratorX<KEY, VAL> createRIterator() {
		return new TBTreeXRIterator();
	}

	public TBTreeX(ICompare<KEY> compare,int K) {
		mKTotal = K;
		mBucket = mKTotal+mKTotal;
		mBucket2 = mKTotal;
		mHeight = 0;
		mCount = 0;
		mRoot = null;
		mCompare = compare;
	}


	public TBTreeX(ICompare<KEY> compare) {
		this(compare,16);
	}


	/**
	 * Clears the tree and also the path stack left by the last insert or delete.
	 */
	public void destroy() {
		empty();
		mPath.empty();
	}


	public int height() {
		return (mHeight);
	}


	public int count() {
		return (mCount);
	}


	/**
	 * delete sets mRoot to null once the last pair is gone, so an empty tree is always recognised
	 * here.
	 */
	public boolean isEmpty() {
		return (mRoot == null);
	}


	/** Start iterator */
	public TIteratorX<KEY, VAL> getHeadPosition() {
		if (mRoot != null) {
			TBTreeXTIterator it = (TBTreeXTIterator) createIterator();

			TNode node = mRoot;

			it.mTOS = -1;

			// Follow child 0 at every inner level, recording position 0, so the stack ends at the
			// leftmost leaf with the cursor before its first key.
			while (!node.leaf) {
				it.mNodeStack[++it.mTOS] = node;
				it.mPosStack[it.mTOS] = 0;

				@SuppressWarnings("unchecked")
				TIntNode intNode = (TIntNode) node;
				node = intNode.child[0];
			}

			// point to 1st element of leaf
			it.mNodeStack[++it.mTOS] = node;
			it.mPosStack[it.mTOS] = 0;
			// Only mMax is set, the bound that next() checks, so this iterator is meant to be
			// walked with next().
			it.mMax=maxKey();
			return (it);
		} else {
			return (null);
		}
	}


	/** Finish iterator */
	public TIteratorX<KEY, VAL> getTailPosition() {
		if (mRoot != null) {
			TBTreeXTIterator it = (TBTreeXTIterator) createIterator();

			TNode node = mRoot;

			it.mTOS = -1;

			while (!node.leaf) {
				it.mNodeStack[++it.mTOS] = node;
				// Position node.keys marks the last child; with the leaf cursor at keys,
				// previous() first returns the largest key.
				it.mPosStack[it.mTOS] = node.keys;
				@SuppressWarnings("unchecked")
				TIntNode intNode = (TIntNode) node;
				node = intNode.child[node.keys];
			}

			// point to last location in leaf
			it.mNodeStack[++it.mTOS] = node;
			it.mPosStack[it.mTOS] = node.keys;
			// Only mMin is set, the bound that previous() checks.
			it.mMin=minKey();
			return (it);
		} else {
			return (null);
		}
	}


	/** Start Iterator */
	public boolean setHeadPosition(TIteratorX<KEY, VAL> it) {
		// When it is null or the tree is empty, false is returned and the iterator is left as it
		// was.
		if ((it != null) && (mRoot != null)) {
			TBTreeXTIterator itTemp = (TBTreeXTIterator) it;

			TNode node = mRoot;

			itTemp.mTOS = -1;

			while (!node.leaf) {
				itTemp.mNodeStack[++itTemp.mTOS] = node;
				itTemp.mPosStack[itTemp.mTOS] = 0;
				@SuppressWarnings("unchecked")
				TIntNode intNode = (TIntNode) node;
				node = intNode.child[0];
			}

			// point to 1st element of leaf
			itTemp.mNodeStack[++itTemp.mTOS] = node;
			itTemp.mPosStack[itTemp.mTOS] = 0;
			itTemp.mMax=maxKey();
			return (true);
		} else {
			return (false);
		}
	}

	/** Finish Iterator */
	public boolean setTailPosition(TIteratorX<KEY, VAL> it) {
		// Reuses an iterator with the same descent as getTailPosition; it is left untouched when
		// false is returned.
		if ((it != null) && (mRoot != null)) {
			TBTreeXTIterator itTemp = (TBTreeXTIterator) it;

			TNode node = mRoot;

			itTemp.mTOS = -1;

			while (!node.leaf) {

				itTemp.mNodeStack[++itTemp.mTOS] = node;
				itTemp.mPosStack[itTemp.mTOS] = node.keys;
				@SuppressWarnings("unchecked")
				TIntNode intNode = (TIntNode) node;
				node = intNode.child[node.keys];
			}

			// point to last location in leaf
			itTemp.mNodeStack[++itTemp.mTOS] = node;
			itTemp.mPosStack[itTemp.mTOS] = node.keys;
			itTemp.mMin=minKey();
			return (true);
		} else {
			return (false);
		}
	}

	/** Start iterator */
	public RIteratorX<KEY, VAL> getRangeIncPosition(KEY min, KEY max) {
		// Returns null when the tree is empty or [min,max] holds none of its keys. The mRoot
		// test must come first because minKey and maxKey dereference mRoot. If min matches an
		// internal key, the descent enters its left subtree, the leaf position ends past every key
		// there, and the first next() climbs back to return min.
		if (mRoot!=null&&mCompare.compare(maxKey(),min) >= 0 && mCompare.compare(max,minKey()) >=0) {

			TBTreeXRIterator rit = (TBTreeXRIterator) createRIterator();

			TNode node = mRoot;
			Ref<Integer> pos = new Ref<Integer>();

			rit.mTOS = -1;

			while (!node.leaf) {
				TIntNode intNode = (TIntNode) node;
				bIntSearch(intNode, min, pos);
				rit.mNodeStack[++rit.mTOS] = node;
				rit.mPosStack[rit.mTOS] = pos.get();
				node = intNode.child[pos.get()];
			}
			// bExtSearch leaves pos at the first leaf key not less than min, or at keys when every
			// key in the leaf is smaller.
			bExtSearch((TExtNode) node, min, pos);

			rit.mNodeStack[++rit.mTOS] = node;
			rit.mPosStack[rit.mTOS] = pos.get();
			rit.mLimit=maxKey();
			// mLimit stops the walk at the tree's largest key; mPivot stops it at max.
			rit.mPivot=max;
			// nextBeyondPivot peeks at the key next() would return first; if that key already
			// exceeds max, no key lies in the range.
			if (rit.nextBeyondPivot())
				return (null);
			return (rit);
		} else {
			return (null);
		}
	}

	/**
	 * Mirrors getRangeIncPosition but descends by max. On a match, the position is set one past it
	 * (child pos+1, or leaf slot pos+1), so the first previous() returns max. On a miss, the
	 * insertion index leaves the largest smaller key just before the cursor. Example: for leaf
	 * [10,20,30], max 25 gives pos 2 and max 20 gives 1+1 = 2; both first return 20.
	 */
	public RIteratorX<KEY, VAL> getRangeDecPosition(KEY min, KEY max) {
		if (mRoot!=null&&mCompare.compare(maxKey(),min) >= 0 && mCompare.compare(max,minKey()) >=0) {

			TBTreeXRIterator rit = (TBTreeXRIterator) createRIterator();

			TNode node = mRoot;
			Ref<Integer> pos = new Ref<Integer>();

			rit.mTOS = -1;

			while (!node.leaf) {
				TIntNode intNode = (TIntNode) node;
				if (!bIntSearch(intNode, max, pos)) {
					rit.mNodeStack[++rit.mTOS] = node;
					rit.mPosStack[rit.mTOS] = pos.get();
					node = intNode.child[pos.get()];
				} else {
					rit.mNodeStack[++rit.mTOS] = node;
					rit.mPosStack[rit.mTOS] = pos.get() + 1;
					node = intNode.child[pos.get() + 1];
				}
			}
			if (!bExtSearch((TExtNode)node,max,pos))
			{
				rit.mNodeStack[++rit.mTOS] = node;
				rit.mPosStack[rit.mTOS] = pos.get();
			} else {
				rit.mNodeStack[++rit.mTOS] = node;
				rit.mPosStack[rit.mTOS] = pos.get() + 1;
			}

			// point to last location in leaf
			rit.mLimit=minKey();
			rit.mPivot=min;
			if (rit.prevBeyondPivot())
				return (null);
			return (rit);
		} else {
			return (null);
		}
	}

	/** Start Iterator */
	public boolean setRangeIncPosition(RIteratorX<KEY, VAL> rit, KEY min, KEY max) {
		// Positions a supplied iterator as getRangeIncPosition does. When the range holds no key
		// it sets mTOS to -1; when the first test fails it returns false and leaves the iterator
		// as it was.
		if ((rit != null) && (mRoot != null)&&mCompare.compare(maxKey(),min) >= 0 && mCompare.compare(max,minKey()) >=0) {
			TBTreeXRIterator ritTemp = (TBTreeXRIterator) rit;

			TNode node = mRoot;
			Ref<Integer> pos = new Ref<Integer>();


			ritTemp.mTOS = -1;

			while (!node.leaf) {
				TIntNode intNode = (TIntNode) node;
				bIntSearch(intNode, min, pos);
				ritTemp.mNodeStack[++ritTemp.mTOS] = node;
				ritTemp.mPosStack[ritTemp.mTOS] = pos.get();
				node = intNode.child[pos.get()];
			}
			bExtSearch((TExtNode)node,min,pos);


			ritTemp.mNodeStack[++ritTemp.mTOS] = node;
			ritTemp.mPosStack[ritTemp.mTOS] = pos.get();
			ritTemp.mLimit=maxKey();
			ritTemp.mPivot=max;
			if (ritTemp.nextBeyondPivot()) {
				ritTemp.mTOS = -1;
				return (false);
			}
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Positions a supplied iterator as getRangeDecPosition does, with the same false-return rules
	 * as setRangeIncPosition.
	 */
	public boolean setRangeDecPosition(RIteratorX<KEY, VAL> rit, KEY min, KEY max) {
		if ((rit != null) && (mRoot != null)&&mCompare.compare(maxKey(),min) >= 0 && mCompare.compare(max,minKey()) >=0) {
			TBTreeXRIterator ritTemp = (TBTreeXRIterator) rit;
			TNode node = mRoot;
			Ref<Integer> pos = new Ref<Integer>();

			ritTemp.mTOS = -1;

			while (!node.leaf) {
				TIntNode intNode = (TIntNode) node;
				if (!bIntSearch(intNode, max, pos)) {
					ritTemp.mNodeStack[++ritTemp.mTOS] = node;
					ritTemp.mPosStack[ritTemp.mTOS] = pos.get();
					node = intNode.child[pos.get()];
				} else {
					ritTemp.mNodeStack[++ritTemp.mTOS] = node;
					ritTemp.mPosStack[ritTemp.mTOS] = pos.get() + 1;
					node = intNode.child[pos.get() + 1];
				}
			}
			if(!bExtSearch((TExtNode)node,max,pos))
			{
				ritTemp.mNodeStack[++ritTemp.mTOS] = node;
				ritTemp.mPosStack[ritTemp.mTOS] = pos.get();
			}
			else{
				ritTemp.mNodeStack[++ritTemp.mTOS] = node;
				ritTemp.mPosStack[ritTemp.mTOS] = pos.get() + 1;
			}
			// point to last location in leaf

			ritTemp.mLimit=minKey();
			ritTemp.mPivot=min;
			if (ritTemp.prevBeyondPivot()) {
				ritTemp.mTOS = -1;
				return (false);
			}
			return (true);
		} else {
			return (false);
		}
	}

	/** Empty the tree */
	public void empty() {
		if (mRoot != null) {
			TStack<TNode> stack = new TStack<TNode>();

			stack.push(mRoot);

			while (!stack.isEmpty()) {
				TNode node = (TNode) stack.top();
				stack.pop();
				if (!node.leaf) {
					@SuppressWarnings("unchecked")
					TIntNode intNode = (TIntNode) node;
					for (int i = 0; i < node.keys + 1; i++) {
						stack.push(intNode.child[i]);
					}
				}
			}
			// The counters are reset only when there was a root; an empty tree already holds these
			// values.
			mRoot = null;
			mHeight = 0;
			mCount = 0;
		}
	}


	/**
	 * Keys are unique, so the descent stops at the first inner node holding the key, and a leaf is
	 * searched only when no inner node matched.
	 */
	public boolean checkAtKey(KEY key) {
		if (mRoot != null) {
			boolean bFound=false;
			Ref<Integer> pos = new Ref<Integer>();
			TNode node = mRoot;

			while (!node.leaf) {
				bFound=bIntSearch((TIntNode) node, key, pos);
				if(bFound)break;
				node = ((TIntNode) node).child[pos.get()];
			}
			if(!bFound)
			{
				bFound=bExtSearch((TExtNode)node, key, pos);
			}
			return bFound;
		} else {
			return (false);
		}
	}


	public boolean getAtKey(KEY key, Ref<VAL> val) {
		if (mRoot != null) {
			boolean bFound=false;
			Ref<Integer> pos = new Ref<Integer>();
			TNode node = mRoot;

			while (!node.leaf) {
				bFound=bIntSearch((TIntNode) node, key, pos);
				if(bFound)break;
				node = ((TIntNode) node).child[pos.get()];
			}
			if(!bFound)
			{
				bFound=bExtSearch((TExtNode) node, key, pos);
			}
			// node is still the inner node where the loop broke on a hit, so the leaf test picks
			// the array that holds the match; val is written only when found.
			if (bFound) {
				if (node.leaf) {
					val.set(((TExtNode) node).aVal[pos.get()]);
				}
				else {
					val.set(((TIntNode) node).aVal[pos.get()]);
				}
			}
			return bFound;
		} else {
			return (false);
		}
	}

	/**
	 * Replaces only the value of an existing pair and keeps its key; returns false and inserts
	 * nothing when the key is absent.
	 */
	public boolean updateAtKey(KEY key, VAL val) {
		if (mRoot != null) {
			Ref<Integer> pos = new Ref<Integer>();
			TNode node = mRoot;
			while (!node.leaf) {
				if(bIntSearch((TIntNode) node, key, pos))
				{
					((TIntNode) node).aVal[pos.get()]=val;
					return true;
				}
				node = ((TIntNode) node).child[pos.get()];
			}
			boolean bFound=bExtSearch((TExtNode)node, key, pos);
			if (bFound) {
				((TExtNode) node).aVal[pos.get()]=val;
			}
			return bFound;
		} else {
			return false;
		}
	}
	/** Insert a key value pair */
	public boolean insert(KEY key, VAL val) {
		// findPos stops early only on an inner-node match, so a miss always ends at a leaf:
		// retNode is a TExtNode and retPos is the insertion slot. A hit makes insert return false
		// and leave the tree unchanged.
		Ref<Integer> retPos = new Ref<Integer>();
		Ref<TNode> retNode = new Ref<TNode>();
		Ref<KEY> pivotKey = new Ref<KEY>();
		Ref<VAL> pivotVal = new Ref<VAL>();

		// check if we can insert element at appropriate location.
		if (!findPos(key, retNode, retPos)) {
			TNode node = retNode.get();

			// if the tree is empty create new leaf node as root
			if (node == null) {
				mRoot = (TExtNode)newExtNode();
				((TExtNode) mRoot).aKey[mRoot.keys] = key;
				((TExtNode) mRoot).aVal[mRoot.keys] = val;
				mRoot.keys++;

				mCount++;

				mHeight++; // as tree height started @ 0 earlier
				return (true);
			} else {
				// if there is a space insert
				if (node.keys < mBucket) {
					// keys is raised first so the shift starts at the new last slot. Example: keys
					// 3 becomes 4, and retPos 1 copies slot 2 to 3 and slot 1 to 2, then writes
					// slot 1.
					node.keys++;

					TExtNode extNode = (TExtNode) node;
					
					// right shift and make space
					for (int i = node.keys - 1; i > retPos.get(); i--) {
						extNode.aKey[i] = extNode.aKey[i - 1];
						extNode.aVal[i] = extNode.aVal[i - 1]; 

					}

					extNode.aKey[retPos.get()] = key;
					extNode.aVal[retPos.get()] = val;
					
				} else {
					
					// insert by scattering the node
					TNode newNode = (TNode) scaterExt((TExtNode) node, key, val,
							retPos.get(), pivotKey, pivotVal);
					// newNode is the right half of the split and pivotKey/pivotVal the pair to
					// promote. Each pass pushes them into the next ancestor on mPath; a full
					// ancestor is split in turn, and its right half and middle pair replace them.
					boolean bBreak = false;

					while (!mPath.isEmpty()) {
						// get the parent
						TPath path;
						path = mPath.top();
						mPath.pop();
						node = path.node;
						retPos.set(path.pos);

						TIntNode intNode = (TIntNode) node;

						// The pivot goes at retPos, the index of the child that split, and newNode
						// at retPos+1, just right of that child; the keys and children after it
						// shift one place.
						if (node.keys < mBucket) {

							node.keys++;
							for (int i = node.keys - 1; i > retPos.get(); i--) {
								intNode.aKey[i] = intNode.aKey[i - 1];
								intNode.aVal[i] = intNode.aVal[i - 1];   
								intNode.child[i + 1] = intNode.child[i];
							}

							intNode.aKey[retPos.get()] = pivotKey.get();
							intNode.aVal[retPos.get()] = pivotVal.get();  
							intNode.child[retPos.get() + 1] = newNode;
							bBreak = true;
							break;
						} else {
							
							// scatter intenal nodes when at capacity
							newNode=(TNode) scaterInt(intNode, newNode, retPos.get(), pivotKey, pivotVal);
							
						}
					}
					// No ancestor absorbed the pivot, so node is the old root (the leaf itself
					// when mPath was empty). A new root holding the pivot, with the two halves as
					// its children, adds one level.
					if ((node == mRoot) && !bBreak) {
						TIntNode intNode = (TIntNode)newIntNode();
						intNode.keys = 1;
						intNode.aKey[0] = pivotKey.get();
						intNode.aVal[0] = pivotVal.get();
						intNode.child[0] = node;
						intNode.child[1] = newNode;
						mRoot = intNode;
						mHeight++;
					}
					mPath.empty();
				}
				mCount++;
				return true;
			}
		} else {
			return false;
		}
	}

	/** Delete a key value pair */
	public boolean delete(KEY key) {

		// A key found in an inner node is overwritten with its in-order successor, the first pair
		// of the leftmost leaf in its right subtree, and that leaf slot is removed instead.
		// Removal therefore always happens in a leaf.
		Ref<TNode> refNode = new Ref<TNode>();
		Ref<Integer> refPos = new Ref<Integer>();
		Ref<TNode> refTempNode = new Ref<TNode>();
		Ref<Integer> refTempPos = new Ref<Integer>();

		if (findPos(key, refNode, refPos)) {
			TNode node = refNode.get();
			int pos = refPos.get();

			if (!node.leaf) {
				// get the stand by node
				TIntNode intNode = (TIntNode) node;
				refTempNode.set(node);
				refTempPos.set(pos);
				// searchStandFor extends mPath from this inner node down to the successor's leaf,
				// so the gather steps can climb back through it.
				searchStandFor(refTempNode, refTempPos);
				TNode tempNode = refTempNode.get();

				int tempPos = refTempPos.get();

				intNode.aKey[pos] = ((TExtNode) tempNode).aKey[tempPos];
				intNode.aVal[pos] = ((TExtNode) tempNode).aVal[tempPos];

				node = tempNode;
				pos = tempPos;
			}
			// From here node is a leaf. keys is lowered before the shift, so the loop copies slots
			// pos+1 through the old last slot one place left.
			node.keys--;

			@SuppressWarnings("unchecked")
			TExtNode extNode = (TExtNode) node;
			// slide the keys left to delete the element
			for (int i = pos; i < node.keys; i++) {
				extNode.aKey[i] = extNode.aKey[i + 1];
				extNode.aVal[i] = extNode.aVal[i + 1];
			}
			// the leaf is left hungry
			if (node.keys < mBucket2) {
				if (gatherExt(extNode))
					gatherInt();
			}
			mCount--;
			return true;
		} else {
			return false;
		}
	}
	/** find the min key and min value of that key if exist */
	public boolean findMin(Ref<KEY> key, Ref<VAL> val) {
		// key and val are written only when true is returned.
		if ((mRoot != null) && (mCount != 0)) {
			TNode node = mRoot;
			while (!node.leaf) {
				node = ((TIntNode) node).child[0];
			}
			key.set(((TExtNode) node).aKey[0]);
			val.set(((TExtNode) node).aVal[0]);
			return true;
		} else {
			return false;
		}
	}

	/** find the max key and max value of that key if exist */
	public boolean findMax(Ref<KEY> key, Ref<VAL> val) {
		if ((mRoot != null) && (mCount != 0)) {
			TNode node = mRoot;
			while (!node.leaf) {
				node = ((TIntNode) node).child[node.keys];
			}
			key.set(((TExtNode) node).aKey[node.keys - 1]);
			val.set(((TExtNode) node).aVal[node.keys - 1]);
			return true;
		} else {
			return false;
		}
	}

	public KEY findMin() {
		// Same leftmost descent as minKey, but it returns null instead of failing on an empty
		// tree.
		if ((mRoot != null) && (mCount != 0)) {
			TNode node = mRoot;
			while (!node.leaf) {
				node = ((TIntNode) node).child[0];
			}
			
			return ((TExtNode) node).aKey[0];			
		} else {
			return null;
		}
	}

	/** find the max key if exist */
	public KEY findMax() {
		if ((mRoot != null) && (mCount != 0)) {
			TNode node = mRoot;
			while (!node.leaf) {
				node = ((TIntNode) node).child[node.keys];
			}
			return ((TExtNode) node).aKey[node.keys - 1];
		} else {
			return null;
		}
	}
	// -----------------------------------------------------------------------------
	protected boolean findPos(KEY key, Ref<TNode> retNode, Ref<Integer> retPos) {
		// mPath is cleared, then a TPath is pushed for every inner node passed, so mPath ends
		// holding retNode's ancestors with the nearest on top. On an inner-node hit the loop
		// breaks before pushing that node. retPos is the key's slot when found, else the insertion
		// slot in the leaf.
		if (mRoot != null) {

			boolean bFound=false;
			Ref<Integer> refPos = new Ref<Integer>();
			TNode node = mRoot;

			mPath.empty();

			// Search till you hit the host
			while (!node.leaf) {
				TIntNode intNode = (TIntNode) node;
				bFound = bIntSearch(intNode, key, refPos);
				if(bFound)break;

				int pos = refPos.get();

				TPath path = new TPath();
				path.pos = pos;
				path.node = node;
				mPath.push(path);


				node = intNode.child[pos];
			}
			// search does handle boundaries
			if(!bFound)
				bFound = bExtSearch((TExtNode)node, key, refPos);

			int pos = refPos.get();

			retNode.set(node);
			retPos.set(pos);
			return bFound;
		} else {
			return false;
		}
	}
	/** scatter the leaf when required */
	protected Object scaterExt(TExtNode src, KEY key, VAL val, int pos,
			Ref<KEY> pivotKey, Ref<VAL> pivotVal) {
		// Splits a full leaf (2K keys) while inserting one pair at pos. Of the 2K+1 pairs in
		// order, the first K stay in src, the middle one leaves through pivotKey/pivotVal, and the
		// last K go to the returned leaf. Example with K 2: src [10,20,30,40] and 35 at pos 3 give
		// pivot 30, src [10,20] and new [35,40]; 25 at pos 2 makes 25 itself the pivot.
		TExtNode newNode;

		KEY saveKey = key;
		VAL saveVal = val;
		newNode =(TExtNode) newExtNode();

		if (pos > mBucket2) {
			pivotKey.set( src.aKey[mBucket2]);
			pivotVal.set(src.aVal[mBucket2]);

			for (int i = mBucket2 + 1; i < pos; i++) {
				newNode.aKey[i - mBucket2 - 1] = src.aKey[i];
				newNode.aVal[i - mBucket2 - 1] = src.aVal[i];

			}

			newNode.aKey[pos - mBucket2 - 1] = saveKey;
			newNode.aVal[pos - mBucket2 - 1] = saveVal;

			for (int i = pos + 1; i <= mBucket; i++) {
				newNode.aKey[i - mBucket2 - 1] = src.aKey[i - 1];
				newNode.aVal[i - mBucket2 - 1] = src.aVal[i - 1];

			}

		} else if (pos < mBucket2) {
			// The pivot is read before the shift loop because, for pos below K-1, that loop
			// overwrites slot K-1.
			pivotKey.set( src.aKey[mBucket2 - 1]);
			pivotVal.set(src.aVal[mBucket2 - 1]);

			for (int i = mBucket2; i >= pos + 2; i--) {
				src.aKey[i - 1] = src.aKey[i - 2];
				src.aVal[i - 1] = src.aVal[i - 2];

			}

			src.aKey[pos] = saveKey;
			src.aVal[pos] = saveVal;

			// Slots K to 2K-1 of src are untouched by the shift, so they move unchanged to the new
			// leaf.
			for (int i = 1; i <= mBucket2; i++) {
				newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
				newNode.aVal[i - 1] = src.aVal[mBucket2 + i - 1];

			}

		} else {
			pivotKey.set( saveKey);
			pivotVal.set(saveVal);

			for (int i = 1; i <= mBucket2; i++) {
				newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
				newNode.aVal[i - 1] = src.aVal[mBucket2 + i - 1];
			}
		}

		// Slots past K in src keep their old references; only keys marks them as unused.
		src.keys = mBucket2;
		newNode.keys = mBucket2;

		return newNode;
	}
	
	@SuppressWarnings("unchecked")
	protected Object scaterInt(TIntNode src, TNode childGT,
			int pos, Ref<KEY> pivotKey, Ref<VAL> pivotVal) {

		// Splits a full inner node while inserting the incoming pivot pair at pos, with childGT as
		// its right child. The refs carry that pair in and the pair to promote out. node collects
		// the promoted pair's right child, which becomes the new node's child[0]: src.child[K+1]
		// when pos > K, src.child[K] when pos < K, and childGT when the incoming pair itself is
		// promoted.
		TNode node;
		TIntNode newNode;

		KEY saveKey = pivotKey.get();
		VAL saveVal = pivotVal.get();;
		TNode saveChild = childGT;


		newNode = (TIntNode) newIntNode();

		if (pos > mBucket2) {
			pivotKey.set(
					src.aKey[mBucket2]);
			pivotVal.set(
					src.aVal[mBucket2]);

			node = src.child[mBucket2 + 1];

			for (int i = mBucket2 + 1; i < pos; i++) {
				newNode.child[i - mBucket2] = src.child[i + 1];
				newNode.aKey[i - mBucket2 - 1] = src.aKey[i];
				newNode.aVal[i - mBucket2 - 1] = src.aVal[i];

			}


			newNode.child[pos - mBucket2] = saveChild;

			newNode.aKey[pos - mBucket2 - 1] = saveKey;
			newNode.aVal[pos - mBucket2 - 1] = saveVal;

			for (int i = pos + 1; i <= mBucket; i++) {
				newNode.child[i - mBucket2] = src.child[i];
				newNode.aKey[i - mBucket2 - 1] = src.aKey[i - 1];
				newNode.aVal[i - mBucket2 - 1] = src.aVal[i - 1];
			}

		} else if (pos < mBucket2) {
			pivotKey.set( (src.aKey[mBucket2 - 1]));
			pivotVal.set((src.aVal[mBucket2 - 1]));

			// Read before the shift loop and the write to child[pos+1], either of which can
			// overwrite slot K.
			node = src.child[mBucket2];

			for (int i = mBucket2; i >= pos + 2; i--) {
				src.child[i] = src.child[i - 1];
				src.aKey[i - 1] = src.aKey[i - 2];
				src.aVal[i - 1] = src.aVal[i - 2];

			}


			src.child[pos + 1] = saveChild;
			src.aKey[pos] = saveKey;
			src.aVal[pos] = saveVal;

			for (int i = 1; i <= mBucket2; i++) {
				newNode.child[i] = src.child[mBucket2 + i];
				newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
				newNode.aVal[i - 1] = src.aVal[mBucket2 + i - 1];
			}

		} else {
			pivotKey.set(
					saveKey);
			pivotVal.set(saveVal);

			node = saveChild;

			for (int i = 1; i <= mBucket2; i++) {
				newNode.child[i] = src.child[mBucket2 + i];
				newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
				newNode.aVal[i - 1] = src.aVal[mBucket2 + i - 1];

			}
		}

		src.keys = mBucket2;
		newNode.keys = mBucket2;
		// child[0] is set last; the loops above fill children 1 to K of the new node.
		newNode.child[0] = node;

		return newNode;
	}
	/** gather the nodes */
	protected boolean gatherExt(TExtNode node) {
		// Repairs a leaf below K keys using its parent, which sits on top of mPath and is not
		// popped here. One pair always rotates through the parent from a sibling. If that leaves
		// the sibling under K, the two leaves merge and true is returned, so the caller drops the
		// parent's separator at path.pos and the child after it.
		if (node == mRoot) {
			// A root leaf may hold fewer than K keys; it is removed only when it is empty.
			if (mRoot.keys == 0) {
				mRoot = null;
				mHeight = 0;
			}
			return false;
		}

		TPath path = mPath.top();
		// if rightmost then redistribute, merge with left else
		// redistribute with right or merge redistribute.

		if (path.pos == path.node.keys) {
			int nLPos = path.pos - 1;

			@SuppressWarnings("unchecked")
			TExtNode lNode = (TExtNode) ((TIntNode) path.node).child[nLPos];

			KEY key = lNode.aKey[lNode.keys - 1];
			VAL val = lNode.aVal[lNode.keys - 1];
			lNode.keys--;

			node.keys++;
			int i;
			for (i = node.keys - 1; i > 0; i--) {
				node.aKey[i] = node.aKey[i - 1];
				node.aVal[i] = node.aVal[i - 1];
			}

			node.aKey[0] = ((TIntNode) path.node).aKey[nLPos];
			node.aVal[0] = ((TIntNode) path.node).aVal[nLPos];

			((TIntNode) path.node).aKey[nLPos] = key;
			((TIntNode) path.node).aVal[nLPos] = val;

			// The left sibling held exactly K keys and is now short, so the pair just raised is
			// appended back to it, followed by all of node, whose slot 0 holds the old separator.
			// Example with K 2: left [10,20], separator 30 and node [40] end as left
			// [10,20,30,40].
			if (lNode.keys < mBucket2) {
				lNode.aKey[lNode.keys] = key;
				lNode.aVal[lNode.keys] = val;
				lNode.keys++;

				for (i = 0; i < node.keys; i++) {
					lNode.aKey[lNode.keys] = node.aKey[i];
					lNode.aVal[lNode.keys] = node.aVal[i];
					lNode.keys++;
				}
				return true;
			}

		} else {
			int nRPos = path.pos + 1;

			@SuppressWarnings("unchecked")
			TExtNode rNode = (TExtNode) ((TIntNode) path.node).child[nRPos];

			KEY key = rNode.aKey[0];
			VAL val = rNode.aVal[0];

			// Rotates left: rNode's first pair goes up to the parent, and the old separator at
			// path.pos is appended to node.
			rNode.keys--;
			int i;
			for (i = 0; i < rNode.keys; i++) {
				rNode.aKey[i] = rNode.aKey[i + 1];
				rNode.aVal[i] = rNode.aVal[i + 1];
			}

			node.aKey[node.keys] = ((TIntNode) path.node).aKey[path.pos];
			node.aVal[node.keys] = ((TIntNode) path.node).aVal[path.pos];
			node.keys++;

			((TIntNode) path.node).aKey[path.pos] = key;
			((TIntNode) path.node).aVal[path.pos] = val;

			// rNode is now short, so node takes back the raised pair and the rest of rNode, and
			// gatherInt then unlinks rNode from the parent.
			if (rNode.keys < mBucket2) {
				node.aKey[node.keys] = key;
				node.aVal[node.keys] = val;
				node.keys++;

				for (i = 0; i < rNode.keys; i++) {
					node.aKey[node.keys] = rNode.aKey[i];
					node.aVal[node.keys] = rNode.aVal[i];
					node.keys++;
				}
				return true;
			}
		}

		return false;
	}
	/** gather the internal nodes if required */
	@SuppressWarnings("unchecked")
	protected void gatherInt() {
		// merge 2 internal nodes and take 1 from ,parent b/s parent is left
		// hungry.
		while (!mPath.isEmpty()) {
			// get the parent
			TPath path = mPath.top();
			// Each pass pops the parent of the node that was just merged away and removes its
			// separator at path.pos together with child pos+1.
			mPath.pop();

			int pos = path.pos;
			TIntNode node = (TIntNode) (path.node);
			node.keys--;

			// When pos was the last separator nothing shifts, and lowering keys alone drops
			// aKey[pos] and child[pos+1].
			if (pos < node.keys) {

				for (int i = pos; i < node.keys; i++) {
					node.aKey[i] = node.aKey[i + 1];
					node.aVal[i] = node.aVal[i + 1]; 
					node.child[i + 1] = node.child[i + 2];
				}
			}

			// The parent is now under K. If it has a parent of its own, it borrows from or merges
			// with a sibling as gatherExt does, moving children along with keys; a borrow ends the
			// repair, and a merge continues the loop one level up.
			if (node.keys < mBucket2) {
				if (!mPath.isEmpty()) {
					path = mPath.top();

					// Check for rightmost and treat it similar to leaf but more
					// likely to be a merge.

					if (path.pos == path.node.keys) {

						int nLPos = path.pos - 1;

						TIntNode lNode = (TIntNode) ((TIntNode) path.node).child[nLPos];
						// A borrow is made only when the sibling has more than K keys, so it keeps
						// at least K.
						if (lNode.keys > mBucket2) {
							KEY key = lNode.aKey[lNode.keys - 1];
							VAL val = lNode.aVal[lNode.keys - 1];

							// lNode's last child moves with the rotated pair and becomes node's
							// child[0].
							TNode save = lNode.child[lNode.keys];

							lNode.keys--;

							node.keys++;
							node.child[node.keys] = node.child[node.keys - 1];

							int i;
							for (i = node.keys - 1; i > 0; i--) {
								node.aKey[i] = node.aKey[i - 1];
								node.aVal[i] = node.aVal[i - 1];
								node.child[i] = node.child[i - 1];
							}

							node.aKey[0] = ((TIntNode) path.node).aKey[nLPos];
							node.aVal[0] = ((TIntNode) path.node).aVal[nLPos];

							node.child[0] = save;

							((TIntNode) path.node).aKey[nLPos] = key;
							((TIntNode) path.node).aVal[nLPos] = val;														
							break;
						}

						// Merge into lNode: the separator comes down between the two nodes and
						// node's children follow. With lNode at K and node at K-1, the result is
						// 2K keys.
						lNode.aKey[lNode.keys] = ((TIntNode) path.node).aKey[nLPos];

						lNode.aVal[lNode.keys] = ((TIntNode) path.node).aVal[nLPos];
						lNode.keys++;

						lNode.child[lNode.keys] = node.child[0];
						for (int j = 0; j < node.keys; j++) {
							lNode.aKey[lNode.keys] = node.aKey[j];
							lNode.aVal[lNode.keys] = node.aVal[j];
							lNode.child[lNode.keys + 1] = node.child[j + 1];
							lNode.keys++;
						}

					} else {

						int nRPos = path.pos + 1;
						TIntNode rNode = (TIntNode) ((TIntNode) path.node).child[nRPos];
						if (rNode.keys > mBucket2) {

							KEY key = rNode.aKey[0];
							VAL val = rNode.aVal[0];

							// rNode's first child moves with the rotated pair and becomes node's
							// last child.
							TNode save = rNode.child[0];

							rNode.keys--;

							for (int j = 0; j < rNode.keys; j++) {
								rNode.aKey[j] = rNode.aKey[j + 1];
								rNode.aVal[j] = rNode.aVal[j + 1];
								rNode.child[j] = rNode.child[j + 1];
							}

							// The shift loop stops at the new key count, so the last child is
							// moved on its own.
							rNode.child[rNode.keys] = rNode.child[rNode.keys + 1];

							node.aKey[node.keys] = ((TIntNode) path.node).aKey[path.pos];
							node.aVal[node.keys] = ((TIntNode) path.node).aVal[path.pos];

							node.keys++;
							node.child[node.keys] = save;

							((TIntNode) path.node).aKey[path.pos] = key;
							((TIntNode) path.node).aVal[path.pos] = val;															
							break;
						}
						// Merge rNode into node, with the separator between them; gatherInt's next
						// pass removes that separator and rNode from the parent.
						node.aKey[node.keys] = ((TIntNode) path.node).aKey[path.pos];
						node.aVal[node.keys] = ((TIntNode) path.node).aVal[path.pos];
						node.keys++;

						node.child[node.keys] = rNode.child[0];

						for (int j = 0; j < rNode.keys; j++) {
							node.aKey[node.keys] = rNode.aKey[j];
							node.aVal[node.keys] = rNode.aVal[j];
							node.child[node.keys + 1] = rNode.child[j + 1];
							node.keys++;
						}
					}

				} else {
					// node is the root, which may hold fewer than K keys. Only when its last key
					// is gone does its single child become the root, and the height drops by one.
					if (node.keys == 0) {
						mRoot = node.child[0];
						mHeight--;
					}
					break;
				}

			} else {
				break;
			}
		}
	}
	
	/** find the inorder successor */
	protected void searchStandFor(Ref<TNode> refNode,Ref<Integer> refPos)
	{

		// Pushes node with child index pos+1, then follows child 0 down to a leaf, pushing each
		// inner node with 0, and returns that leaf at slot 0, where the in-order successor of
		// node.aKey[pos] sits. The pushes extend findPos's path for gatherExt and gatherInt.
		int pos = refPos.get();
		TNode node =refNode.get();

		// move to next sibling and get the smallest child
		TPath path = new TPath();
		pos++;
		path.pos = pos;
		path.node = node;
		mPath.push(path);


		// check if you have a child to right of the pair
		if (!node.leaf) {
			node = ((TIntNode) node).child[pos];
			pos=0;
			while (!node.leaf) {
				TPath leafPath = new TPath();
				leafPath.pos = pos;
				leafPath.node = node;
				mPath.push(leafPath);

				node = ((TIntNode) node).child[pos];
			}
			refNode.set(node);
			refPos.set(pos);

		}
	}
	
	/**
	 * Binary search over aKey[0..keys-1]. A hit stores the matching slot. A miss stores lb, the
	 * count of smaller keys, which is both the insertion slot and the child to descend. Example:
	 * keys [10,20,30] and key 25 end with lb 2, and child[2] holds the keys between 20 and 30.
	 */
	protected boolean bIntSearch(TIntNode intNode,KEY key,Ref<Integer> pos)
	{
		boolean bFound = false;
		TIntNode node = intNode;
		int lb = 0, ub = node.keys - 1,m=-1;
		// Note: an inner node with n keys will always have n+1 children

		while (lb <= ub) {

			m = (lb + ub) >> 1;

			if (mCompare.compare(key,node.aKey[m]) < 0) {
				ub = m - 1;
			} else if (mCompare.compare(node.aKey[m],key) >= 0) {
				bFound = true;
				break;
			} else {
				lb = m + 1;
			}
		}

		if (!bFound) {
			pos.set(lb); // insert at LB
		}
		else
		{
			pos.set(m);
		}
		return bFound;
	}
	
	/**
	 * The same search as bIntSearch on a leaf; on a miss pos ranges from 0 to keys.
	 */
	protected boolean bExtSearch(TExtNode extNode,KEY key,Ref<Integer> pos) {

		boolean bFound = false;
		TExtNode node = extNode;
		int lb = 0, ub = node.keys - 1,m=-1;
		

		while (lb <= ub) {

			m = (lb + ub) >> 1;

			if (mCompare.compare(key,node.aKey[m]) < 0) {
				ub = m - 1;
			} else if (mCompare.compare(node.aKey[m],key) >= 0) {
				bFound = true;
				break;
			} else {
				lb = m + 1;
			}
		}
		
		if (!bFound) {
			pos.set(lb); // insert at LB
		}
		else
		{
			pos.set(m);
		}
			
		return bFound;
	}
	
	protected boolean isDone(KEY key,KEY taget)
	{
		// Equality is checked in both directions; the iterators use it to stop at the tree's first
		// or last key.
		boolean done = (mCompare.compare(key, taget) >= 0 && mCompare.compare(taget, key) >= 0);
		return done;
	}
	
	/**create new node */
	protected Object newIntNode() {
		TIntNode node = new TIntNode();
		node.keys = 0;
		node.leaf = false;
		node.child[0] = null;
		return node;
	}

	protected Object newExtNode() {
		TExtNode node = new TExtNode();
		node.keys = 0;
		node.leaf = true;
		return node;
	}
	
	/**
	 * Expects a non-null mRoot; unlike findMin, it has no empty check.
	 */
	protected KEY minKey()
	{
		TNode node = mRoot;
		while(!node.leaf) {
			node = ((TIntNode) node).child[0];
		}		
		return ((TExtNode) node).aKey[0];
	}
	/**
	 * Reads slot keys-1 of the rightmost leaf, so that leaf must hold at least one key.
	 */
	protected KEY maxKey()
	{
		TNode node = mRoot;
		while(!node.leaf) {
			node = ((TIntNode) node).child[node.keys];
		}		
		return ((TExtNode) node).aKey[node.keys-1];
	}
	
	// -----------------------------------------------------------------------------
	private class TBTreeXTIterator implements TIteratorX<KEY, VAL> {

		/**
		 * mNodeStack[0..mTOS] is the path from the root to the current leaf. In mPosStack an inner
		 * entry is the child being walked and the leaf entry is the cursor between keys. mTOS of
		 * -1 means the walk is over or has not started.
		 */
		TNode[] mNodeStack = (TNode[]) Array.newInstance(TNode.class,STACKSIZE);
		int[] mPosStack = new int[STACKSIZE];
		int mTOS = -1;
		KEY mMax;
		KEY mMin;

		public TBTreeXTIterator() {
		}

		@Override
		public boolean hasNext() {
			// Direction plays no part; both tests only check whether the stack is live.
			return mTOS != -1;
		}

		@Override
		public boolean hasPrevious() {
			return mTOS != -1;
		}

		@Override
		public KEY next(Ref<VAL> refVal) {

			// Requires hasNext; with mTOS at -1 this read indexes -1 and throws
			// ArrayIndexOutOfBoundsException.
			TNode node = mNodeStack[mTOS];
			int pos = mPosStack[mTOS];
			KEY key=null;
			// The leaf is used up. Climb until an ancestor has a separator after the finished
			// child, return that separator, then go down the leftmost edge of the next child.
			// Example: a parent with keys [50,90] at child 0 yields pos 1, returns 50 and descends
			// child[1].
			if (pos==node.keys) {
				do {

					// ascend and check if index OOB
					if (--mTOS == -1)
						break;

					node = mNodeStack[mTOS];
					pos = mPosStack[mTOS];

					// if not OOB then descend to next leaf
					pos++;
				} while (pos > node.keys);
				if (mTOS != -1) {
					@SuppressWarnings("unchecked")
					TIntNode intNode = (TIntNode) node;
					key = (intNode.aKey[pos-1]);
					refVal.set(intNode.aVal[pos-1]);
					
					mPosStack[mTOS] = pos;
					
					// descend till it leaf
					do {
						node = ((TIntNode) node).child[pos];
						mNodeStack[++mTOS] = node;
						pos = 0;
						mPosStack[mTOS] = pos;
					} while (mTOS < (mHeight - 1));
				}

				
			} else {
				TExtNode extNode = (TExtNode) node;
				key = (extNode.aKey[pos]);
				refVal.set(extNode.aVal[pos]);
				mPosStack[mTOS] = pos + 1;
			}
			// mMax is the tree's largest key, so hasNext turns false right after it is returned.
			if (isDone(key,mMax)) {
				mTOS = -1;
			}
			return (key);
		}

		@Override
		public KEY previous(Ref<VAL> refVal) {

			TNode node = mNodeStack[mTOS];
			int pos = mPosStack[mTOS];
			KEY key=null;
			// The cursor is at the leaf's start. Climb while the ancestor was in its first child,
			// return the separator before the finished child, then go down the previous child's
			// rightmost edge with each level set to its end.
			if (pos==0) {
				do {

					// move to next entry and if at zero then ascend
					if (--mTOS == -1)
						break;
					node = mNodeStack[mTOS];
					pos = mPosStack[mTOS];

					// descend to prev leaf

				} while (--pos < 0);

				if (mTOS != -1) {
					@SuppressWarnings("unchecked")
					TIntNode intNode = (TIntNode) node;
					key = (intNode.aKey[pos]);
					refVal.set(intNode.aVal[pos]);
					mPosStack[mTOS] = pos;

					// decend into last child of the leaf
					do {
						node = ((TIntNode) node).child[pos];
						mNodeStack[++mTOS] = node;
						pos = node.keys;
						mPosStack[mTOS] = pos;
					} while (mTOS < (mHeight - 1));
				}
			} else {

				// This moves the tree to one child to do prev

				TExtNode extNode = (TExtNode) node;				
				key = (extNode.aKey[pos-1]);
				refVal.set(extNode.aVal[pos-1]);
				mPosStack[mTOS] = pos - 1;
			}
			// mMin is the tree's smallest key, so the walk ends once it has been returned.
			if (isDone(key,mMin)) {
				mTOS = -1;
			}
			return (key);
		}

	};

	// -----------------------------------------------------------------------------
	private class TBTreeXRIterator implements RIteratorX<KEY, VAL> {
		
		/**
		 * mLimit is the tree's extreme key in the walk's direction and mPivot the caller's range
		 * bound; the stacks work as in TBTreeXTIterator.
		 */
		KEY mLimit;
		KEY mPivot;
		
		TNode[] mNodeStack = (TNode[]) Array.newInstance(TNode.class,STACKSIZE);
		int[] mPosStack = new int[STACKSIZE];
		int mTOS = -1;

		public TBTreeXRIterator() {
		}

		private boolean nextBeyondPivot() {
			// Finds, without moving, the key next() would return: the first frame from the top
			// whose position is below its key count, read at aKey[pos]. Returns false when that
			// key does not pass mPivot or no key is left.
			for (int t = mTOS; t >= 0; t--) {
				int pos = mPosStack[t];
				TNode node = mNodeStack[t];
				if (pos < node.keys) {
					KEY key = node.leaf ? ((TExtNode) node).aKey[pos] : ((TIntNode) node).aKey[pos];
					return mCompare.compare(key, mPivot) > 0;
				}
			}
			return false;
		}

		private boolean prevBeyondPivot() {
			// Mirror of nextBeyondPivot: the first frame with a positive position supplies
			// aKey[pos-1], the key previous() would return.
			for (int t = mTOS; t >= 0; t--) {
				int pos = mPosStack[t];
				TNode node = mNodeStack[t];
				if (pos > 0) {
					KEY key = node.leaf ? ((TExtNode) node).aKey[pos - 1] : ((TIntNode) node).aKey[pos - 1];
					return mCompare.compare(key, mPivot) < 0;
				}
			}
			return false;
		}

		@Override
		public boolean hasNext() {
			return mTOS != -1;
		}

		@Override
		public boolean hasPrevious() {
			return mTOS != -1;
		}

		@Override
		public KEY next(Ref<VAL> refVal)
		{
			// Steps exactly like TBTreeXTIterator.next; only the stop checks below differ.
			int pos = mPosStack[mTOS];
			TNode node = mNodeStack[mTOS];
			KEY key=null;
			if (pos==node.keys) {
				do {

					// ascend and check if index OOB
					if (--mTOS == -1)
						break;

					pos = mPosStack[mTOS];		
					node = mNodeStack[mTOS];

					// if not OOB then descend to next leaf
					pos++;
				} while (pos > node.keys);

				if (mTOS != -1) {
					TIntNode intNode = (TIntNode) node;
					key = (intNode.aKey[pos-1]);
					refVal.set(intNode.aVal[pos-1]);
					mPosStack[mTOS] = pos;
					// descend till it leaf
					do {
						node = ((TIntNode) node).child[pos];
						mNodeStack[++mTOS] = node;
						pos = 0;
						mPosStack[mTOS] = pos;
					} while (mTOS < (mHeight - 1));
				}

				
			} else {
				TExtNode extNode = (TExtNode) node;
				key = (extNode.aKey[pos]);
				refVal.set(extNode.aVal[pos]);
				mPosStack[mTOS] = pos + 1;

			}
			// Here mLimit is the tree's largest key, so the walk ends at the end of the tree even
			// inside the range.
			if (isDone(key,mLimit)) {
				mTOS = -1;
			}
			// This check runs after the key is read, so the call that reaches mPivot still returns
			// that key. hasNext is false afterwards.
			if (mCompare.compare( mPivot, key)<=0 || nextBeyondPivot())
			{	
				mTOS = -1;
			}
			
			return (key);

		}

		@Override
		public KEY previous(Ref<VAL> refVal)
		{
			// Steps like TBTreeXTIterator.previous; the pos-- here does the work of --pos there.
			int pos = mPosStack[mTOS];
			TNode node = mNodeStack[mTOS];
			KEY key=null;
			if (pos==0) {
				do {

					// ascend and check if index OOB
					if (--mTOS == -1)
						break;
					pos = mPosStack[mTOS];
					node = mNodeStack[mTOS];

					// if not OOB then descend to next leaf
					pos--;
				} while (pos < 0);

				if (mTOS != -1) {
					TIntNode intNode = (TIntNode) node;
					key = (intNode.aKey[pos]);
					refVal.set(intNode.aVal[pos]);
					mPosStack[mTOS] = pos;
					// descend till it leaf
					do {
						node = ((TIntNode) node).child[pos];
						mNodeStack[++mTOS] = node;
						pos = node.keys;
						mPosStack[mTOS] = pos;
					} while (mTOS < (mHeight - 1));
				}

				
			} else {
				TExtNode extNode = (TExtNode) node;
				key = (extNode.aKey[pos-1]);
				refVal.set(extNode.aVal[pos-1]);
				mPosStack[mTOS] = pos - 1;
			}
			if (isDone(key,mLimit)) {
				mTOS = -1;
			}
			// Ends after returning a key at or below min, or when the key previous() would return
			// next is below min; the key just read is still returned.
			if (mCompare.compare(key,mPivot)<=0 || prevBeyondPivot())
			{	
				mTOS = -1;
			}
			
			return (key);
		}
		
	}; // end of iterator class definition
	// -----------------------------------------------------------------------------

}
