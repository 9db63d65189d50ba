/*
 * Works like a block-stored min-heap, but each slot holds a TEntry pairing a key with a value, and
 * only keys are compared. push allocates one entry per call, and bubbling and sifting move entry
 * references between slots. top returns the root key and writes its value into the Ref passed in.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Ref;

public class TBBinaryHeapX<KEY extends Comparable<KEY>, VAL> {
	public static final String	TAG					= "TBBinaryHeapX";
	
	protected	int							mBlock;
	protected	int							mCount;

	protected TEntry[][]					mData;
	protected	int 					mRows;

	/**
	 * Moves between slots as a unit, so a value always stays with its key.
	 */
	protected class TEntry {
		KEY key;
		VAL val;
	}

	public static final int LCHILD(int i)	{ return ((i << 1) + 1); }
	public static final int PARENT(int i)	{ return ((i-1) >> 1); }

	// region for construction	
	public TBBinaryHeapX(int rows, int cols) {
		init(rows, cols);	
	}
	public TBBinaryHeapX() {
		init(10, 10);
	}

	public void destroy() {
		mData 	= null;
		mCount = 0;
		mBlock = 0;
		mRows = 0;
	}
	// endregion

	// region for clear, not clear memory, just reset to empty item
	public void empty() {
		// Only resets the count; entries stay referenced until overwritten.
		mCount = 0;
	}
	public boolean isEmpty() {
		return mCount == 0;
	}
	// endregion

	// region for insert, etc.
	// Tra ve index, neu index = -1, la loi, can resize lai size
	public int push(KEY key, VAL val) {		
		int slot;

		// Row r holds slot mCount. Past the last row the grid grows to 2r rows (at least 1); for
		// example, 10x10 with 100 entries becomes 20 rows. The key bubbles up past strictly larger
		// parent keys, and the new entry's slot is returned.
		int r = mCount / mBlock;
		if (r >= mRows && !grow(Math.max(r+r, 1))) {
			slot = -1;
		}
		else {
			mCount++;
			for(slot = mCount-1; slot>0 && key.compareTo(getAt(PARENT(slot)).key)<0; slot=PARENT(slot))
				setAt(getAt(PARENT(slot)), slot); /* BUBBLE UP */
			
			TEntry entry = new TEntry();
			entry.key = key;
			entry.val = val;
			setAt(entry, slot);
		}
		return slot;
	}

	/**
	 * Needs a non-empty heap. The root entry's value goes into val through set, and its key is
	 * returned.
	 */
	public KEY top(Ref<VAL> val) {
		val.set(mData[0][0].val);
		return mData[0][0].key;
	}

	public void pop() {
		
	    int slot, child;
	   
	    // Needs a non-empty heap. The last entry sifts down from the root, swapping with the
	    // smaller-keyed child until that child's key is not below its own.
	    mCount--;
	    TEntry vc = getAt(mCount);
	    for(slot=0;LCHILD(slot)<mCount;slot=child) {
	    	child=LCHILD(slot);
			/* get the smallest of the children */
			if (child!=mCount && getAt(child+1).key.compareTo(getAt(child).key) < 0)
				child++;
			TEntry vl = getAt(child);
			if (vl.key.compareTo(vc.key) >= 0)
				break;
			setAt(vl, slot);
	    }
	    setAt(vc, slot);		
	}

	// endregion

	// region for internal functions
	@SuppressWarnings("unchecked")
	private void init(int rows, int cols) {
		mCount = 0;
		mRows = rows;
		mBlock = cols;

		mData = (TEntry[][]) new TBBinaryHeapX.TEntry[mRows][];
		for (int i = 0; i < mRows; i++)
			mData[i] = (TEntry[]) new TBBinaryHeapX.TEntry[mBlock];
	}

	@SuppressWarnings("unchecked")
	private boolean grow(int grow) {
		int i;

		TEntry[][] temp = (TEntry[][]) new TBBinaryHeapX.TEntry[grow][];
		for (i = 0; i < mRows; i++) {
			temp[i] = (TEntry[]) new TBBinaryHeapX.TEntry[mBlock];
			System.arraycopy(mData[i], 0, temp[i], 0, mBlock);
		}

		for (i = mRows; i < grow; i++) {
			temp[i] = (TEntry[]) new TBBinaryHeapX.TEntry[mBlock];
		}

		mRows = grow;
		mData = null;
		mData = temp;
		return true;
	}

	// accessing inner data
	private TEntry getAt(int id) {
	  int r = id / mBlock;
	  int c = id % mBlock;
	  return mData[r][c];
	}

	private void setAt(TEntry v, int id) {
	  int r = id / mBlock;
	  int c = id % mBlock;
	  mData[r][c] = v;
	}
	// endregion
}
