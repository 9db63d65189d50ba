/*
 * Keeps key/value pairs ordered by a supplied comparator in a B+ tree. Internal nodes hold
 * separator keys and child links. Leaves hold the entries and form a doubly linked list from mHead
 * to mTail. Lookups descend with bIntSearch to a leaf and finish with bExtSearch. Insert and
 * delete first call findPos, which records the descent in the shared mPath stack; the split steps
 * (scaterExt, scaterInt) and the rebalance steps (gatherExt, gatherInt) then unwind that stack.
 * Two iterator classes walk the leaf list, one unbounded and one that stops at a pivot key for
 * range scans; duplicate keys are refused.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIteratorX;

/*
 *  A B+ Tree
 *  Lowest level is sorted link list.
 *  All internal node contain set of keys and pointer to its set of
 *  certain below level children.
 *  
 */
public class TBPTreeX<KEY, VAL>
{
	public final static String TAG = "BPTreeX";

	/*
	 *  Setup internal data
	 */
	protected class TNode
	{
		/**
		 * Count of keys in use; for a leaf it is also the number of values, and for an internal
		 * node it is one less than the number of children.
		 */
		public int Keys; 		// Number of key use
		/**
		 * Decides the cast: true means the node is a TExtNode, false a TIntNode; set once by
		 * newExtNode or newIntNode.
		 */
		public boolean Leaf;	// is leaf node (external node)
	}
	protected class TExtNode
		extends TNode			// an external node hold the array data
	{
		/**
		 * Neighbours in the leaf chain; null at mHead's prev and at mTail's next.
		 */
		public TExtNode next = null;
		public TExtNode prev = null;
		
		/**
		 * Capacity is exactly mBucket, taken from mKTotal when the node is made.
		 */
		@SuppressWarnings("unchecked")
		public KEY[] aKey 	= (KEY[]) java.lang.reflect.Array.newInstance(Object.class, 
											mKTotal * 2);
		@SuppressWarnings("unchecked")
		public VAL[] aVal 	= (VAL[]) new Object[mKTotal * 2];
		public TExtNode() {
			super(); next = null; prev = null;	
		}
		
		@Override
		public String toString() { return String.format("%s", aKey.toString()); }
	}
	/**
	 * aKey[0..Keys-1] are separators and child[0..Keys] are the subtrees. child[i] holds keys
	 * below aKey[i] and child[i+1] keys equal to or above it, matching how bIntSearch sends equal
	 * keys right.
	 */
	protected class TIntNode
		extends TNode			// an internal node hold the child pointer
	{
		public KEY[] 	  aKey  = (KEY[])  java.lang.reflect.Array.newInstance(Object.class, 
				  mKTotal * 2);
		/**
		 * One more slot than aKey because a node with n keys has n+1 children.
		 */
		public TNode[] child = (TNode[]) java.lang.reflect.Array.newInstance(TNode.class, 
			      mKTotal * 2 + 1);
		
		public TIntNode() {
			super();
		}

		@Override
		public String toString() { return String.format("%s - %s", aKey.toString(), child.toString()); } 
	}

	/**
	 * One step of a descent: the internal node visited and the child index taken, so later steps
	 * can reach the parent and the separator aKey[aPos] or aKey[aPos-1].
	 */
	protected class TPath
	{
		public int aPos;			// child position taken in node
		public TNode node; 	// node visit
		public TPath() { node = null; }
	}	

	public TIteratorX<KEY, VAL> createIterator() {
		return new TBPTreeXTIteratorX();
	}
	
	public RIteratorX<KEY, VAL> createRIterator() {
		return new TBPTreeXRIteratorX();
	}
	
	/**
	 * Filled by findPos from the root down to the leaf's parent, so the top is the parent. Insert
	 * and delete must run findPos right before using it, with no other findPos call in between.
	 */
	protected TAStack<TPath> mPath    = new TAStack<TPath>();	// Path hold the array access
	/**
	 * Replaced by the constructor's K before any node exists; the arrays of every node are sized
	 * from it.
	 */
	protected int mKTotal= 16;		// half the maximum key in one node
	/**
	 * Equals K*2; a node holding this many keys is split on the next insert into it.
	 */
	protected int mBucket;			// Maximum key can exists in one node
	/**
	 * Equals K; a non-root node that drops below this after a delete borrows from a sibling or
	 * merges with it.
	 */
	protected int mBucket2;			// Minimum key exists for case split/gather
	
	protected ICompare<KEY> mCompare = null;
	
	/**
	 * Null when empty, a single TExtNode while all entries fit in one leaf, otherwise a TIntNode.
	 */
	protected TNode mRoot;
	protected TExtNode mHead; 
	protected TExtNode mTail;

	/**
	 * Number of stored entries; changed only by a successful insert or delete.
	 */
	protected int mCount;
	
	/**
	 * K fixes the fan-out: with K = 2 a leaf holds up to 4 entries, splits into leaves of 2 and 3,
	 * and is rebalanced when it falls under 2.
	 */
	public TBPTreeX(ICompare<KEY> compare, int K) {
		// Get K
		mKTotal    = K;
		mBucket  = mKTotal * 2;
		mBucket2 = mKTotal;
		mRoot    = null;
		// Link list of external pointer
		mHead    = null;
		mTail    = null;
		mCount = 0;
		mCompare = compare;
	}

	public TBPTreeX(ICompare<KEY> compare) {
		// Default K
		this(compare, 16);
	}

	/**
	 * Resets the tree, then clears and destroys the path stack that insert and delete share.
	 */
	public void destroy() {
		empty();
		mPath.empty();
		mPath.destroy();
	}
	
	public void setCompare(ICompare<KEY> compare) {
		mCompare = compare;
	}
	
	/*
     * Remove all elements
     */
    public void empty() {
    	// An already empty tree is left as it is.
    	if (mRoot != null) {
    		TAStack<TNode> nodes = new TAStack<TNode>();
    		nodes.push(mRoot);
    		// Depth-first walk with an explicit stack: each internal node pushes its Keys+1
    		// children, and leaves are popped with no further work.
    		while (!nodes.isEmpty()) {
    			TNode topNode = nodes.top();
    			nodes.pop();
    			if (topNode.Leaf == true) continue;
    			for (int i = 0; i < topNode.Keys + 1; i++) {
    				nodes.push(((TIntNode) topNode).child[i]);
    			}
    		}
    		// Drops every reference the tree holds, so all nodes become unreachable together.
    		mRoot = null;
    		mHead = null; mTail = null;
    		mCount = 0;    		
    	}
    }
    
    //
    // isEmpty
    //
    public boolean isEmpty() { return mRoot == null; }
    public int getCount() { return mCount; }
    
    //
    // getHeadPosition
    //
    public TIteratorX<KEY, VAL> getHeadPosition() {
    	TBPTreeXTIteratorX rIt = null;
    	// An empty tree gives null rather than an iterator.
    	if (mRoot == null) return null;
    	rIt = (TBPTreeXTIteratorX) createIterator();
    	rIt.mCurr = mHead;
    	rIt.mCurrPos = 0;
        return rIt;
    }

    //
    // getTailPosition
    //
    public TIteratorX<KEY, VAL> getTailPosition() {
    	TBPTreeXTIteratorX rIt = null;
    	if (mRoot == null) return null;
    	rIt = (TBPTreeXTIteratorX) createIterator();
    	rIt.mCurr = mTail;
    	// Starts at the last entry of the last leaf, for walking backwards with previous.
    	rIt.mCurrPos = rIt.mCurr.Keys - 1;
        return rIt;
    }
    
    //
    // setHeadPosition
    //
    public boolean setHeadPosition(TIteratorX<KEY, VAL> itIN_OUT) {
    	// Repositions an existing iterator instead of allocating a new one.
    	if (itIN_OUT == null) return false;
    	TBPTreeXTIteratorX itTemp = (TBPTreeXTIteratorX) itIN_OUT;
    	itTemp.mCurr = mHead;
    	itTemp.mCurrPos = 0;
    	return true; 
    }

    //
    // setTailPosition
    //
    public boolean setTailPosition(TIteratorX<KEY, VAL> itIN_OUT) {
    	if (itIN_OUT == null) return false;
    	TBPTreeXTIteratorX itTemp = (TBPTreeXTIteratorX) itIN_OUT;
    	itTemp.mCurr = mTail;
    	// On an empty tree mCurr becomes null and the position -1, so hasNext and hasPrevious
    	// report false.
    	itTemp.mCurrPos = (mTail == null ? 0 : mTail.Keys) - 1;
    	return true;
    }
        
    //
    // moveToKey
    //
    public boolean moveToKey(TIteratorX<KEY, VAL> itIN_OUT, KEY key, Ref<VAL> val) {
    	// Declaration
    	TBPTreeXTIteratorX itTemp;
    	TNode node;
    	Ref<Integer> pos = new Ref<Integer>();
    	boolean bFound = false;
    	// Implementation
    	if (mRoot == null) return false;
    	itTemp = (TBPTreeXTIteratorX) itIN_OUT;
    	node = mRoot;
    	// Same descent as checkAtKey and getAtKey; mPath is not touched.
    	while (!node.Leaf) {
    		bIntSearch((TIntNode) node, key, pos);
    		node = ((TIntNode) node).child[pos.get()];
    	}
    	bFound = bExtSearch((TExtNode) node, key, pos);
    	// On a miss, the iterator and val keep their old contents.
    	if (bFound == true) {
    		itTemp.mCurr = (TExtNode) node;
    		itTemp.mCurrPos = pos.get();
    		val.set( ((TExtNode) node).aVal[pos.get()] );
    	}    	
        return bFound;
    }

    //
    // getAt
    //
    public boolean getAt(TIteratorX<KEY, VAL> itIN, Ref<KEY> key, Ref<VAL> val) {
    	boolean bFound = false;
    	if (itIN == null) return false;
    	TBPTreeXTIteratorX itTemp = (TBPTreeXTIteratorX) itIN;
    	int pos = itTemp.mCurrPos;
    	TExtNode node = itTemp.mCurr;
    	// mCurr is null once an iterator has run off either end; apart from a null iterator, that
    	// is the only failure.
    	if (node != null) {
    		key.set(node.aKey[pos]);
    		val.set(node.aVal[pos]);
    		bFound = true;
    	}
    	return bFound;
    }

    //
    // setRangeIncPosition
    //
    public boolean setRangeIncPosition(RIteratorX<KEY, VAL> itIN_OUT, KEY min, KEY max) {
    	boolean bFound = false;
    	if (itIN_OUT == null) return false;
    	if (mRoot == null) return false;
    	// If the input range does NOT overlap the range of the tree
    	if (mCompare.compare(maxKey(), min) < 0 || mCompare.compare(max, minKey()) < 0) return false;
    	TBPTreeXRIteratorX itTemp = (TBPTreeXRIteratorX) itIN_OUT;
    	// Recurse to leaf node
    	TNode node = mRoot;
    	Ref<Integer> pos = new Ref<Integer>();
    	// Descends toward min; on an exact separator match bIntSearch takes the right child, which
    	// is where the equal key lives.
    	while (!node.Leaf) {
    		bIntSearch((TIntNode) node, min, pos);
    		node = ((TIntNode) node).child[pos.get()];    		
    	}
    	// update the iterator to point to correct position    	
    	bFound = bExtSearch((TExtNode) node, min, pos);
    	itTemp.mCurr = (TExtNode) node;
    	if (bFound == true) {
    		itTemp.mCurrPos = pos.get();
    	}
    	else {
    		// A miss at pos == Keys means every key in this leaf is below min, so the first
    		// candidate is the next leaf's first entry. With leaf [10,20] and min 25, pos is 2 and
    		// the next leaf is used; with no next leaf, nothing is in range.
    		if (pos.get() == node.Keys) {
    			itTemp.mCurr = itTemp.mCurr.next;
    			if (itTemp.mCurr == null) return false;
    			itTemp.mCurrPos = 0;
    		}
    		else {
    			itTemp.mCurrPos = pos.get();
    		}
    	}
    	// Upper bound for hasNext, which stops once the current key exceeds max.
    	itTemp.mPivot = max;
    	return true;
    }
    
    //
    // setRangeDecPosition
    //
    public boolean setRangeDecPosition(RIteratorX<KEY, VAL> itIN_OUT, KEY min, KEY max) {
    	boolean bFound = false;
    	if (itIN_OUT == null) return false;
    	if (mRoot == null) return false;
    	// If the input range does NOT overlap the range of the tree
    	if (mCompare.compare(maxKey(), min) < 0 || mCompare.compare(max, minKey()) < 0) return false;    	
    	TBPTreeXRIteratorX itTemp = (TBPTreeXRIteratorX) itIN_OUT;
    	// Recurse to leaf node
    	TNode node = mRoot;
    	Ref<Integer> pos = new Ref<Integer>();
    	while (!node.Leaf) {
    		// Descends toward max, so the start is the largest key not above it.
    		bIntSearch((TIntNode) node, max, pos);
    		node = ((TIntNode) node).child[pos.get()];    		
    	}
    	// update the iterator to point to correct position    	
    	bFound = bExtSearch((TExtNode) node, max, pos);
    	itTemp.mCurr = (TExtNode) node;
    	if (bFound == true) {
    		itTemp.mCurrPos = pos.get();
    	}
    	else {
    		// A miss gives the insertion point, so the entry before it is the largest key below
    		// max; at pos 0 that entry is the last one of the previous leaf. With leaf [30,40] and
    		// max 35, pos is 1 and the start is 30.
    		if (pos.get() == 0) {
    			itTemp.mCurr = itTemp.mCurr.prev;
    			if (itTemp.mCurr == null) return false;
    			itTemp.mCurrPos = itTemp.mCurr.Keys - 1;
    		}
    		else {
    			itTemp.mCurrPos = pos.get() - 1;
    		}
    	}    	
    	// Lower bound for hasPrevious, which stops once a key falls below min.
    	itTemp.mPivot = min;    
    	return true;
    }

    //
    // getRangeIncPosition
    //
    public RIteratorX<KEY, VAL> getRangeIncPosition(KEY min, KEY max) {
    	TBPTreeXRIteratorX itTemp = null;
    	if (mRoot == null) return null;
    	// If the input range does NOT overlap the range of the tree
    	if (mCompare.compare(maxKey(), min) < 0 || mCompare.compare(max, minKey()) < 0) return null;
    	itTemp = (TBPTreeXRIteratorX) createRIterator();
    	// Recurse to leaf node
    	TNode node = mRoot;
    	Ref<Integer> pos = new Ref<Integer>();
    	while (!node.Leaf) {
    		bIntSearch((TIntNode) node, min, pos);
    		node = ((TIntNode) node).child[pos.get()];    		
    	}
    	// update the iterator to point to correct position    	
    	boolean bFound = bExtSearch((TExtNode) node, min, pos);
    	itTemp.mCurr = (TExtNode) node;
    	if (bFound == true) {
    		itTemp.mCurrPos = pos.get();
    	}
    	else {
    		if (pos.get() == node.Keys) {
    			itTemp.mCurr = itTemp.mCurr.next;
    			// Same positioning as setRangeIncPosition, but it reports failure as null and
    			// builds a fresh iterator.
    			if (itTemp.mCurr == null) return null;
    			itTemp.mCurrPos = 0;
    		}
    		else {
    			itTemp.mCurrPos = pos.get();
    		}
    	}    	    	
    	itTemp.mPivot = max;
    	return itTemp;
    }

    //
    // getRangeDecPosition
    //
    public RIteratorX<KEY, VAL> getRangeDecPosition(KEY min, KEY max) {
    	TBPTreeXRIteratorX itTemp = null;
    	if (mRoot == null) return null;
    	// If the input range does NOT overlap the range of the tree
    	if (mCompare.compare(maxKey(), min) < 0 || mCompare.compare(max, minKey()) < 0) return null;    	
    	itTemp = (TBPTreeXRIteratorX) createRIterator();
    	// Recurse to leaf node
    	TNode node = mRoot;
    	Ref<Integer> pos = new Ref<Integer>();
    	while (!node.Leaf) {
    		bIntSearch((TIntNode) node, max, pos);
    		node = ((TIntNode) node).child[pos.get()];    		
    	}
    	// update the iterator to point to correct position    	
    	boolean bFound = bExtSearch((TExtNode) node, max, pos);
    	itTemp.mCurr = (TExtNode) node;
    	if (bFound == true) {
    		itTemp.mCurrPos = pos.get();
    	}
    	else {
    		if (pos.get() == 0) {
    			itTemp.mCurr = itTemp.mCurr.prev;
    			// Same positioning as setRangeDecPosition, with null returned when no entry at or
    			// below max exists.
    			if (itTemp.mCurr == null) return null;
    			itTemp.mCurrPos = itTemp.mCurr.Keys - 1;
    		}
    		else {
    			itTemp.mCurrPos = pos.get() - 1;
    		}
    	}    	    	
    	itTemp.mPivot = min;
    	return itTemp;
    }
    
    /*
     * Insert a new value to container
     */
    public boolean insert(KEY key, VAL val) {
    	Ref<TNode> retNode = new Ref<TNode>();
    	Ref<Integer> pos = new Ref<Integer>();
    	Ref<KEY> pivotKey = new Ref<KEY>();
    	// findPos also fills mPath with the descent; an existing key is refused and its value is
    	// left unchanged.
    	if (findPos(key, retNode, pos) == true) {
    		return false;
    	}    		
    	else {
    		TNode node = retNode.get();
    		// findPos leaves retNode unset on an empty tree. That case builds the first leaf,
    		// which is root, head and tail at once.
    		if (node == null) {
    			// Create first element
    			mRoot = (TExtNode) newExtNode();
    			((TExtNode) mRoot).next = null; ((TExtNode) mRoot).prev = null;
    			mHead = (TExtNode) mRoot; mTail = (TExtNode) mRoot;
    			mRoot.Keys = 0;
    			((TExtNode) mRoot).aKey[mRoot.Keys] = key;
    			((TExtNode) mRoot).aVal[mRoot.Keys] = val;
    			mRoot.Keys++;
    			mCount++;
    			return true;
    		}
    		else {
    			// Find position to insert, move right
    			if (((TExtNode) node).Keys < mBucket) {
    				// Free slot, just add
    				node.Keys++;
    				// Keys is raised first so the loop can shift entries from pos to the old end
    				// one slot right. With [10,30,40] and 20 at pos 1, the result is
    				// [10,20,30,40].
    				for (int i = node.Keys - 1; i > pos.get(); i--) {
    					((TExtNode) node).aKey[i] = ((TExtNode) node).aKey[i-1];
    					((TExtNode) node).aVal[i] = ((TExtNode) node).aVal[i-1];
    				}
    				((TExtNode) node).aKey[pos.get()] = key;
    				((TExtNode) node).aVal[pos.get()] = val;
    			}
    			else {
    				// Cannot insert into current pos, split the node together
    				// with the input so both halves are even
    				//
    				// Scatter
    				TNode newNode = (TNode) scaterExt((TExtNode) node, key, val, pos.get(), pivotKey);
    				// Set once a parent takes the new separator without splitting; until then,
    				// each split pushes a new pivot one level up.
    				boolean bBreak = false;
    				
    				// Repropagate the pivot key to upper level
    				// Cause upper level is internal node, so using mPath is valid
    				while (!mPath.isEmpty() && !bBreak) {
    					// Walks from the leaf's parent toward the root. A full parent is split by
    					// scaterInt, which replaces newNode and pivotKey with the half and the key
    					// to push further up.
    					TPath path =  mPath.top();
    					mPath.pop();
    					node = path.node;
    					// aPos is the child index taken during the descent, so the key lands at
    					// aKey[aPos] and the new right node at child[aPos+1].
    					pos.set(path.aPos);
    					// Find space for insert
    					if (node.Keys < mBucket) {
    						// There is free pos, just paste here
    		   				node.Keys++;
    		   				// Shifts keys from aPos and children from aPos+1 right by one, keeping
    		   				// child i+1 paired with key i.
    		   				for (int i = node.Keys - 1; i > pos.get(); i--) {
    		   					((TIntNode) node).aKey[i] = ((TIntNode) node).aKey[i-1];    		
    		   					((TIntNode) node).child[i+1] = ((TIntNode) node).child[i];
    		   				}
    		   				((TIntNode) node).aKey[pos.get()] = pivotKey.get();
    		   				((TIntNode) node).child[pos.get() + 1] = newNode;
    		   				bBreak = true;
    					}
    					else {
    						// Keep split and promoted pivot key
    						// Left split has same number of keys, allocate
    						// new right side then move key to correct position
    						newNode = (TNode) scaterInt((TIntNode) node, newNode, pos.get(), pivotKey);
    					}
    				}
    				// If current node is the root, create new here
    				if (node == mRoot && bBreak == false) {
    					// Assign new mRoot. And make link to old node & newNode
    					mRoot = (TNode) newIntNode();
    					// Reached only when the split passed through the old root, or when the
    					// root was the leaf itself. The new root has one key and the two halves as
    					// children, so the height grows by one.
    					mRoot.Keys = 1;
    					((TIntNode) mRoot).aKey[0] = pivotKey.get();
    					((TIntNode) mRoot).child[0] = node;
    					((TIntNode) mRoot).child[1] = newNode;
    				}
    				// Clear current path, cause other method using the path tree
    				mPath.empty();
    			}
    			
    			// Counted only after all splits are done; the duplicate case returned earlier.
    			mCount++;
    			return true;
    		}
    	}
    }

    //
    //  delete
    //
    public boolean delete(KEY key) {
    	Ref<TNode> node = new Ref<TNode>();
    	Ref<Integer> pos = new Ref<Integer>();
    	// findPos also sets mPath, which gatherExt and gatherInt read next.
    	if (findPos(key, node, pos) == true) {
    		// The count is lowered first so the loop closes the gap at pos over the remaining
    		// entries.
    		node.get().Keys--;
    		for (int i = pos.get(); i < node.get().Keys; i++) {
    			((TExtNode) node.get()).aKey[i] = ((TExtNode) node.get()).aKey[i+1];
    			((TExtNode) node.get()).aVal[i] = ((TExtNode) node.get()).aVal[i+1];
    		}
    		// Underflow, for example K = 2 and a leaf going from 2 entries to 1. Separators above
    		// are not rewritten here; they still divide correctly, since removing a key cannot
    		// break "left < separator <= right".
    		if (node.get().Keys < mBucket2) {
    			// Start to gather external
    			boolean bContiune = gatherExt((TExtNode) node.get());
    			// True means a leaf was merged away, so its parent must lose one separator and one
    			// child.
    			if (bContiune == true) {
    				gatherInt();
    			}
    		}
    		mCount--;
    		return true;
    	}
    	else {
    		return false;
    	}
    }
        
    //
    // checkAtKey
    //
    public boolean checkAtKey(KEY key) {
    	// Read-only descent that leaves mPath alone, unlike findPos.
    	TNode node;
    	Ref<Integer> pos = new Ref<Integer>();
    	if (mRoot == null) return false;
    	node = mRoot;
    	while (!node.Leaf) {
    		bIntSearch((TIntNode) node, key, pos);        		
    		node = ((TIntNode) node).child[pos.get()];
    	}
    	return bExtSearch((TExtNode) node, key, pos);
    }

    //
    // getAtKey
    //
    public boolean getAtKey(KEY key, Ref<VAL> val) {
    	if (mRoot == null) return false;
    	TNode node = mRoot;
    	Ref<Integer> pos = new Ref<Integer>();
    	while (!node.Leaf) {
    		bIntSearch((TIntNode) node, key, pos);
    		node = ((TIntNode) node).child[pos.get()];
    	}
    	boolean bFound = bExtSearch((TExtNode) node, key, pos);
    	if (bFound == true) {
    		val.set(((TExtNode) node).aVal[pos.get()]);
    	}    	
        return bFound;
    }

    //
    // updateAtKey
    //
    public boolean updateAtKey(KEY key, VAL val) { 
    	// Only an existing key's value is replaced; a missing key is not inserted.
    	if (mRoot == null) return false;
    	TNode node = mRoot;
    	Ref<Integer> pos = new Ref<Integer>();
    	while (!node.Leaf) {
    		bIntSearch((TIntNode) node, key, pos);
    		node = ((TIntNode) node).child[pos.get()];
    	}
    	boolean bFound = bExtSearch((TExtNode) node, key, pos);
    	if (bFound) {
    		((TExtNode) node).aVal[pos.get()] = val;
    	}    
		return bFound;
    }

    //
    // updateAtPos
    //
    public boolean updateAtPos(TIteratorX<KEY, VAL> it, VAL val) {
    	// Writes through the iterator's leaf and slot directly; keys and tree shape stay
    	// unchanged.
    	if (mRoot == null) return false;
    	((TBPTreeXTIteratorX) it).mCurr.aVal[((TBPTreeXTIteratorX) it).mCurrPos] = val;
        return true;
    }
    
    //
    // findMin
    //
    public KEY findMin() {
    	// The smallest key is the first slot of the head leaf.
    	return (mRoot == null) ? null : mHead.aKey[0];
    }
    
    public boolean findMin(Ref<KEY> key, Ref<VAL> val) {
    	boolean bFound = false;
    	if (mRoot != null) {
    		key.set(mHead.aKey[0]);
    		val.set(mHead.aVal[0]);
    		bFound = true;
    	}
    	return bFound;
	}

    //
    // findMax
    //
	public KEY findMax() {
		// The largest key is the last used slot of the tail leaf.
		return (mRoot == null) ? null : mTail.aKey[mTail.Keys - 1];
	}
	
	public boolean findMax(Ref<KEY> key, Ref<VAL> val) {
		if (mRoot == null) return false;
		key.set(mTail.aKey[mTail.Keys - 1]);
		val.set(mTail.aVal[mTail.Keys - 1]);
		return true;
	}
	    
	/***
	 ***  HELPER ROUTINES ***
	 ***/

	//
	// findPos
	//
	protected boolean findPos(KEY key, Ref<TNode> retNode, Ref<Integer> retPos) {
		// Descends like the lookups, but first clears mPath and then pushes one TPath per internal
		// node. Afterwards the top is the leaf's parent, and the stack is empty when the root is a
		// leaf. retPos is the match index, or the insertion point on a miss.
		Ref<Integer> pos = new Ref<Integer>();
		boolean bFound = false;
		if (mRoot == null) return false;
		TNode node = mRoot;
		mPath.empty();
		while (!node.Leaf) {
			bIntSearch((TIntNode) node, key, pos);
			TPath path = new TPath();
			path.aPos = pos.get();
			path.node = node;
			mPath.push(path);
			node = ((TIntNode) node).child[pos.get()];
		}
		bFound = bExtSearch((TExtNode) node, key, pos);
		retNode.set(node);
		retPos.set(pos.get());
		return bFound;
	}

	//
	// insertAfter
	//
	protected void insertAfter(TExtNode src, TExtNode newNode) {
		// When src is the tail, newNode becomes the tail; otherwise it is spliced between src and
		// its old successor.
		if (src == mTail) {
			newNode.next = null;
			mTail = newNode;
		}
		else {
			newNode.next = src.next;		
			src.next.prev = newNode;
		}
		src.next = newNode;
		newNode.prev = src;
	}
	
	//
	// removeAt
	//
	protected void removeAt(TExtNode r) {
		// r must have a predecessor: both merge paths in gatherExt remove the right-hand leaf of a
		// pair, so mHead never changes here.
		if (r == mTail) {
			mTail = r.prev;
			mTail.next = null;
		}
		else {
			r.prev.next = r.next;
			r.next.prev = r.prev;
		}
	}	
		
	//
	// scaterExt
	//
	protected Object scaterExt(TExtNode src, KEY saveKey, VAL saveVal, 
			                   int pos, Ref<KEY> pivotKey) {		
		// Splits a full leaf of 2K entries while inserting saveKey at pos. src keeps K entries,
		// the new right leaf gets K+1, and pivotKey becomes the right leaf's first key for the
		// parent. With K = 2 and src [10,20,30,40]: inserting 35 gives [10,20] and [30,35,40] with
		// pivot 30; inserting 5 gives [5,10] and [20,30,40] with pivot 20; inserting 25 gives
		// [10,20] and [25,30,40] with pivot 25.
		Ref<VAL> pivotVal = new Ref<VAL>();
		TExtNode newNode = (TExtNode) newExtNode();

		// The new entry belongs in the right half; src entries from K onward move right around it.
		if (pos > mBucket2) {
			pivotKey.set( src.aKey[mBucket2] );
			for (int i = mBucket2; i < pos; i++) {
				newNode.aKey[i-mBucket2] = src.aKey[i];
				newNode.aVal[i-mBucket2] = src.aVal[i];
			}
			newNode.aKey[pos-mBucket2] = saveKey;
			newNode.aVal[pos-mBucket2] = saveVal;
			for (int i = pos + 1; i <= mBucket; i++) {
				newNode.aKey[i-mBucket2] = src.aKey[i-1];	
				newNode.aVal[i-mBucket2] = src.aVal[i-1];
			}
		}
		else if (pos < mBucket2) {
			// The new entry belongs in the left half, so src's entry at K-1 is pushed out and
			// becomes both the right leaf's first entry and the pivot.
			pivotKey.set(src.aKey[mBucket2-1]);
			pivotVal.set(src.aVal[mBucket2-1]);
			for (int i = mBucket2; i >= pos+2; i--) {
				src.aKey[i - 1] = src.aKey[i-2];
				src.aVal[i - 1] = src.aVal[i-2];
			}
			src.aKey[pos]   = saveKey;
			src.aVal[pos]   = saveVal;
			newNode.aKey[0] = pivotKey.get();
			newNode.aVal[0] = pivotVal.get();
			for (int i = 1; i <= mBucket2; i++) {
				newNode.aKey[i] = src.aKey[mBucket2+i-1];
				newNode.aVal[i] = src.aVal[mBucket2+i-1];
			}
		}
		else {
			// The new entry sits exactly at the split point and becomes the pivot.
			pivotKey.set(saveKey);
			pivotVal.set(saveVal);
			newNode.aKey[0] = pivotKey.get();
			newNode.aVal[0] = pivotVal.get();
			for (int i = 1; i <= mBucket2; i++) {
				newNode.aKey[i] = src.aKey[mBucket2+i-1];
				newNode.aVal[i] = src.aVal[mBucket2+i-1];
			}
		}
		// Setting the counts is enough; the stale slots past them in src are overwritten later.
		src.Keys = mBucket2; 
		newNode.Keys = mBucket2 + 1;
		
		// Add newNode
		insertAfter(src, newNode);
		
		return newNode;
	}
	//
	// scaterInt
	//
	protected Object scaterInt(TIntNode src, TNode childGE, int pos, Ref<KEY> pivotKey) {
		// Splits a full internal node while inserting saveKey at aKey[pos] and childGE at
		// child[pos+1]. Of the 2K+1 keys, K stay, K move to the new node, and the middle one goes
		// up through pivotKey; childG, the child just right of that key, becomes the new node's
		// child[0]. With K = 2, keys a0..a3, children c0..c4, pos 3, new key k and child n: a2 is
		// promoted, src keeps a0 a1 with c0 c1 c2, and the new node gets k a3 with c3 n c4.
		KEY saveKey = pivotKey.get();
		TNode saveChild = childGE;
		TIntNode newNode = (TIntNode) newIntNode();
		TNode  childG;
		
		// For pos > K, src.aKey[K] is promoted, and the keys after it fill the new node in order
		// with the new key placed among them.
		if (pos > mBucket2) {
			pivotKey.set( src.aKey[mBucket2] );
			childG = src.child[mBucket2+1];
			for (int i = mBucket2+1; i < pos; i++) {
				newNode.child[i-mBucket2] 		= src.child[i+1];
				newNode.aKey[i-mBucket2-1] 		= src.aKey[i];
			}   			
			newNode.child[pos-mBucket2]  		= saveChild;
			newNode.aKey[pos-mBucket2-1] 		= saveKey;
			for (int i = pos + 1; i <= mBucket; i++) {
				newNode.child[i-mBucket2]		= src.child[i];
				newNode.aKey[i-mBucket2-1] 		= src.aKey[i-1];
			}
		}
		else if (pos < mBucket2){
			// For pos < K, the left half first shifts right to take the new key and child, then
			// src.aKey[K-1] is promoted.
			pivotKey.set(src.aKey[mBucket2-1]);
			childG = src.child[mBucket2];
			for (int i = mBucket2; i >= pos+2; i--) {
				src.child[i]		 = src.child[i-1];
				src.aKey[i-1] = src.aKey[i-2];
			}
			src.child[pos+1] = saveChild;
			src.aKey[pos]   = saveKey;
			for (int i = 1; i <= mBucket2; i++) {
				newNode.child[i] = src.child[mBucket2+i];
				newNode.aKey[i-1] = src.aKey[mBucket2+i-1];
			}
		}
		else {
			// For pos == K, the incoming key itself is promoted and its child leads the new node.
			pivotKey.set(saveKey);
			childG = saveChild;
			
			for (int i = 1; i <= mBucket2; i++) {
				newNode.child[i] = src.child[mBucket2+i];
				newNode.aKey[i-1] = src.aKey[mBucket2+i-1];
			}
		}
		// Unlike leaves, both halves keep exactly K keys because one key leaves this level.
		src.Keys = mBucket2; 
		newNode.Keys = mBucket2;
		newNode.child[0] = childG;
		
		return newNode;		
	}

	//
	// gatherExt
	//
	protected boolean gatherExt(TExtNode r) {
		// Fixes an underfull leaf r using its parent, the top of mPath, which is read but not
		// popped so that gatherInt still finds it. A last child (aPos == parent.Keys) pairs with
		// its left sibling, any other child with its right one. A sibling holding more than K
		// entries lends one and the separator between them is rewritten. Otherwise the right leaf
		// of the pair is merged into the left and unlinked, and true asks the parent to drop a
		// separator.
		boolean bContinue;
		// The root leaf may hold any count; only when it is emptied does the tree become empty.
		if (r == mRoot) {
			if (mRoot.Keys == 0) { mRoot = null; mHead = null; mTail = null; }
			// No parent to process, so no propagation of key change
			bContinue = false;
		}
		else {
			TPath path = mPath.top();
			if (path.aPos == path.node.Keys) {
				// Bring last key of left and replace pivot
				int nLPos = path.aPos - 1;
				TExtNode lnode = (TExtNode) ((TIntNode) path.node).child[nLPos];
				// With K = 2, left [10,20,30] and r [50]: 30 moves to r, giving [30,50], and the
				// separator becomes 30.
				if (lnode.Keys > mBucket2) {
					// Can get from left
					KEY key = lnode.aKey[ lnode.Keys - 1];
					VAL val = lnode.aVal[ lnode.Keys - 1];
					lnode.Keys--;
					// Move current free to right
					r.Keys++;
					// Shifts r right by one slot to make room at the front.
					for (int i = r.Keys - 1; i > 0; i--) {
						r.aKey[i] = r.aKey[i - 1];
						r.aVal[i] = r.aVal[i - 1];
					}
					r.aKey[0] = key; r.aVal[0] = val;
					// Change pivot of left to current
					((TIntNode) path.node).aKey[nLPos] = key;	
					// Ended, no more propagate
					bContinue = false;
				}
				else {
					// Cumunate node value into left
					for (int i = 0; i < r.Keys; i++) {
						 // lnode holds K entries and r holds K-1, so the merge totals 2K-1, within
						 // capacity.
						 lnode.aKey[lnode.Keys] = r.aKey[i];
						 lnode.aVal[lnode.Keys] = r.aVal[i];
						 lnode.Keys++;
					}
					removeAt(r);
					bContinue = true;
				}					
			}
			else {
				// Replace pivot key with right
				int nRPos = path.aPos + 1;
				TExtNode rnode = (TExtNode) ((TIntNode) path.node).child[nRPos];
				// With K = 2, r [10] and right [30,40,50]: 30 moves to r and the separator becomes
				// 40, the right leaf's new first key.
				if (rnode.Keys > mBucket2) {
					// Remove from right
					KEY key = rnode.aKey[0];
					VAL val = rnode.aVal[0];
					rnode.Keys--;
					for (int i = 0; i < rnode.Keys; i++) {
						rnode.aKey[i] = rnode.aKey[i + 1];
						rnode.aVal[i] = rnode.aVal[i + 1];
					}
					// put to current
					r.aKey[ r.Keys ] = key;
					r.aVal[ r.Keys ] = val;
					r.Keys = r.Keys + 1;
					// put new key to parent
					((TIntNode) path.node).aKey[path.aPos] = rnode.aKey[0];					
					// Ended, no more propagate
					bContinue = false;
				}
				else {
					// Cumunate right node value into current
					for (int i = 0; i < rnode.Keys; i++) {
						 // r holds K-1 entries and rnode K, so the merged leaf has 2K-1.
						 r.aKey[r.Keys] = rnode.aKey[i];
						 r.aVal[r.Keys] = rnode.aVal[i];
						 r.Keys = r.Keys + 1;
					}
					removeAt(rnode);
					bContinue = true;
				}					
			}
		}
		return bContinue;
	}
	
	//
	// gatherInt
	//
	protected void gatherInt() {
		// Runs after a leaf merge and climbs mPath. Each popped node loses the separator and child
		// that pointed to the merged-away node. If it then has fewer than K keys, it borrows
		// through its parent or merges with a sibling, and a merge repeats the removal one level
		// up. The loop stops after a borrow, when a node keeps at least K keys, or at the root.
		int i;
		while (!mPath.isEmpty()) {
			TPath path = mPath.top();
			mPath.pop();
		
			int pos = path.aPos;
			TIntNode node = (TIntNode) path.node;
			// Which entries vanish depends on the side merged. After a left merge aPos equals the
			// old Keys, so lowering the count alone drops the last key and last child. After a
			// right merge, the shift closes up aKey[pos] and child[pos+1].
			node.Keys--;
			
			// Delete the current key
			if (pos < node.Keys) {
				for (i = pos; i < node.Keys; i++) {
					node.aKey[i] = node.aKey[i + 1];
					node.child[i + 1] = node.child[i + 2];
				}
			}
			// Non-root nodes need at least K keys; the root case is handled further down.
			if (node.Keys >= mBucket2) {
				break;
			}
			else {
				// Reallocate the keys to maintain the mKTotal keys
				if (!mPath.isEmpty()) {
					TPath path1 = mPath.top();
					if (path1.aPos == path1.node.Keys) {						
						int nLPos = path1.aPos - 1;
						TIntNode lnode = (TIntNode) ((TIntNode) path1.node).child[nLPos];
						// Rotation through the parent: the parent separator comes down as node's
						// first key, left's last child becomes node's child[0], and left's last
						// key replaces the separator.
						if (lnode.Keys > mBucket2) {
							// Bring the right most of left & make as pivot							
							KEY key  = lnode.aKey[ lnode.Keys - 1];
							TNode save = lnode.child[ lnode.Keys ];
							lnode.Keys = lnode.Keys - 1;
							
							// Shift current to right
							node.Keys = node.Keys + 1;
							// Moves the last child up before the loop shifts the keys and the
							// remaining children right by one.
							node.child[node.Keys] = node.child[node.Keys - 1];
							for (i = node.Keys - 1; i > 0; i--) {
								node.aKey[i] = node.aKey[i - 1];
								node.child[i] = node.child[i - 1];
							}
							// Account for left most
							node.aKey[0] = ((TIntNode) path1.node).aKey[nLPos]; 
							node.child[0] = save;
							
							((TIntNode) path1.node).aKey[nLPos] = key;
							
							// Ended, no more propagate
							break;
						}
						else {
							// Cumunate node value into left side
							lnode.aKey[lnode.Keys++] = ((TIntNode) path1.node).aKey[nLPos];
							// Merge into left: the parent separator comes first, then node's
							// child[0], then node's keys each with the child to its right. That
							// makes K+1+(K-1) = 2K keys, which fits.
							lnode.child[lnode.Keys]  = node.child[0]; 
							for (i = 0; i < node.Keys; i++) {
								lnode.aKey[lnode.Keys]     = node.aKey[i];
								lnode.child[lnode.Keys+1] = node.child[i+1]; 
								lnode.Keys = lnode.Keys + 1;
							}
						}
					}
					else {
						// Replace pivot key with right
						int nRPos = path1.aPos + 1;
						TIntNode rnode = (TIntNode) ((TIntNode) path1.node).child[nRPos];
						// Mirror rotation: the parent separator goes to node's end, right's
						// child[0] follows it, and right's first key replaces the separator.
						if (rnode.Keys > mBucket2) {
							// Remove from right (the left most node)
							KEY key = rnode.aKey[0];
							TNode save = rnode.child[0]; 
							
							rnode.Keys--;
							for (i = 0; i < rnode.Keys; i++) {
								rnode.aKey[i] = rnode.aKey[i + 1];
								rnode.child[i] = rnode.child[i + 1];
							}
							// Moves the last child left after the loop, so right keeps Keys+1
							// children.
							rnode.child[rnode.Keys] = rnode.child[rnode.Keys + 1];
							
							// Attach left most child of right to the end of current
							node.aKey[node.Keys++] = ((TIntNode) path1.node).aKey[path1.aPos];
							node.child[node.Keys]  = save;
							
							// put new key to parent
							((TIntNode) path1.node).aKey[path1.aPos] = key;
							// Ended, no more propagate
							break;
						}
						else {
							// Cumunate right node value into current
							node.aKey[node.Keys++] = ((TIntNode) path1.node).aKey[path1.aPos];
							// Merge of right into node with the same layout as the left merge; the
							// next pass removes the separator from the grandparent.
							node.child[node.Keys]  = rnode.child[0];
							for (i = 0; i < rnode.Keys; i++) {
								node.aKey[node.Keys]    = rnode.aKey[i];
								node.child[node.Keys+1] = rnode.child[i + 1];
								node.Keys++;
							}
						}
					}
				}
				else {
					// An emptied root is replaced by its single child, so the height shrinks by
					// one; a root with at least one key is left as it is.
					if (node.Keys == 0) mRoot = node.child[0];
					// No parent to process, so no propagation of key change
					break;
				}				
			} 
		}
	}	
		
	//
	// bIntSearch
	//
	protected boolean bIntSearch(TIntNode node, KEY key, Ref<Integer> pos) {
		// Binary search that yields a child index: on a match at m it gives m+1 so equal keys go
		// right, otherwise lb, the number of keys below key. For keys [10,20,30]: key 20 gives 2,
		// key 25 gives 2, key 5 gives 0, and key 35 gives 3.
		boolean bFound = false;
		int m = -1;
		int lb = 0;
		int ub = node.Keys - 1;
		/* perform a binary search */
		while (lb <= ub) {
			m = (lb + ub)/2;
			if (mCompare.compare(key, node.aKey[m]) < 0) {
				ub = m - 1;
			}
			else if (mCompare.compare(node.aKey[m], key) < 0){
				lb = m + 1;
			}
			else {
				bFound = true;
				break;
			}
		}
		if (bFound == false) pos.set(lb); 
		else pos.set(m+1);
		return  bFound;		
	} 
	
	//
	// bExtSearch
	//
	protected boolean bExtSearch(TExtNode node, KEY key, Ref<Integer> pos) {
		// Yields the match index, or on a miss the insertion point lb. For keys [10,20,30]: 20
		// gives 1 (found), 25 gives 2, and 40 gives 3, which equals Keys and lies past the end.
		boolean bFound = false;
		int m = -1;
		int lb = 0;
		int ub = node.Keys - 1;
		/* perform a binary search */
		while (lb <= ub) {
			m = (lb + ub)/2;
			if (mCompare.compare(key, node.aKey[m]) < 0) {
				ub = m - 1;
			}
			else if (mCompare.compare(node.aKey[m], key) < 0){
				lb = m + 1;
			}
			else {
				bFound = true;
				break;
			}
		}
		if (bFound == false) pos.set(lb); 
		else pos.set(m);
		return bFound;
	}
			
	//
	// newIntNode
	//
	protected Object newIntNode() {
		TIntNode node  = new TIntNode(); 
		// Array creation already leaves the other child slots null.
		node.Keys = 0; node.Leaf = false; node.child[0] = null;
		return node;
	}
	
	//
	// newExtNode
	//
	protected Object newExtNode() {
		TExtNode node = new TExtNode(); 
		node.Keys = 0; node.Leaf = true;
		node.prev = null;
		node.next = null;
		return node;
	}
	
	/**
	 * minKey and maxKey assume a non-empty tree; every caller checks mRoot first.
	 */
	protected KEY minKey() { 
		return mHead.aKey[0]; 
	}
	protected KEY maxKey() { 
		return mTail.aKey[mTail.Keys - 1]; 
	}
		
	/**
	 * Iterator over the leaf chain with no bounds; a null mCurr means it has passed either end.
	 */
	private class TBPTreeXTIteratorX implements TIteratorX<KEY, VAL>
	{
		TExtNode mCurr = null;
		int mCurrPos;
		
		@Override
		public boolean hasNext() {			
			return mCurr != null;
		}

		@Override
		public boolean hasPrevious() {
			return mCurr != null;
		}			

		/**
		 * Returns the entry at the current position and then advances, crossing to the next leaf
		 * after the last slot. hasNext therefore reports whether an entry remains to be returned.
		 */
		@Override
		public KEY next(Ref<VAL> refVal) {
			KEY key = mCurr.aKey[mCurrPos];
			refVal.set(mCurr.aVal[mCurrPos]);
			
			mCurrPos++;
			if (mCurrPos > mCurr.Keys - 1) {
				mCurr = mCurr.next;
				mCurrPos = 0;
			}
			return key;
		}

		/**
		 * Mirrors next backward; stepping past the first entry makes mCurr null.
		 */
		@Override
		public KEY previous(Ref<VAL> refVal) {
			KEY key = mCurr.aKey[mCurrPos];
			refVal.set(mCurr.aVal[mCurrPos]);
			
			mCurrPos--;
			if (mCurrPos < 0) {
				mCurr = mCurr.prev;
				if (mCurr != null) {
					mCurrPos = mCurr.Keys - 1;
				}
			}
			return key;
		}
	}
	
	/**
	 * Moves like the plain iterator, but hasNext and hasPrevious also compare the current key with
	 * mPivot: max for an increasing range, min for a decreasing one.
	 */
	private class TBPTreeXRIteratorX implements RIteratorX<KEY, VAL>
	{
		TExtNode mCurr = null;
		int mCurrPos;
		// Support range increasing,decreasing
		KEY mPivot;
		
		@Override
		public boolean hasNext() {			
			if (mCurr == null) return false;
			KEY key = mCurr.aKey[mCurrPos];
			// True while the key is at most max; with max 40, the walk stops before returning 45.
			return mCompare.compare(mPivot, key) >= 0;
		}

		@Override
		public boolean hasPrevious() {
			if (mCurr == null) return false;
			KEY key = mCurr.aKey[mCurrPos];
			// True while the key is at least min.
			return mCompare.compare(key, mPivot) >= 0;
		}

		@Override
		public KEY next(Ref<VAL> refVal) {
			KEY key = mCurr.aKey[mCurrPos];
			refVal.set(mCurr.aVal[mCurrPos]);
			
			mCurrPos++;
			if (mCurrPos > mCurr.Keys - 1) {
				mCurr = mCurr.next;
				mCurrPos = 0;
			}
			return key;
		}

		@Override
		public KEY previous(Ref<VAL> refVal) {
			KEY key = mCurr.aKey[mCurrPos];
			refVal.set(mCurr.aVal[mCurrPos]);
			
			mCurrPos--;
			if (mCurrPos < 0) {
				mCurr = mCurr.prev;
				if (mCurr != null) {
					mCurrPos = mCurr.Keys - 1;
				}
			}
			return key;
		}
	}
}
