/*
 * Keeps a min-heap of Comparable keys ordered by compareTo, laid out as a complete binary tree
 * across a grid of mRows rows of mBlock slots. getAt and setAt map a flat index to row id/mBlock
 * and column id%mBlock, so growing adds rows without moving keys. push and pop keep the smallest
 * key at index 0, where top reads it. top and pop need a non-empty heap.
 */
package com.elnotra.core.ds;

public class TBBinaryHeap<KEY extends Comparable<KEY>> {
	public static final String	TAG					= "TBBinaryHeap";
	
	protected	int							mBlock;
	protected	int							mCount;

	protected KEY[][]						mData;
	protected	int 					mRows;
	

	/**
	 * Children of i are 2i+1 and 2i+2, and the parent is (i-1)/2; slot 4 has parent 1.
	 */
	public static final int LCHILD(int i)	{ return ((i << 1) + 1); }
	public static final int PARENT(int i)	{ return ((i-1) >> 1); }

	// region for construction	
	public TBBinaryHeap(int rows, int cols) {
		init(rows, cols);	
	}
	public TBBinaryHeap() {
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
		// Only resets the count; stored keys stay referenced until overwritten.
		mCount = 0;
	}
	public boolean isEmpty() {
		return mCount == 0;
	}
	// endregion

	// region for insert, etc.
	// Tra ve index, neu index = -1, la loi, can resize lai size
	public int push(KEY info) {		
		int slot;

		// When slot mCount falls past the last row, the grid grows to 2r rows (at least 1): 10x10
		// holding 100 keys grows to 20 rows. The key then bubbles up past each parent it is
		// strictly smaller than, and its final slot is returned.
		int r = mCount / mBlock;
		if (r >= mRows && !grow(Math.max(r+r, 1))) {
			slot = -1;
		}
		else {
			mCount++;
			for(slot = mCount-1; slot>0 && info.compareTo(getAt(PARENT(slot)))<0; slot=PARENT(slot))
				setAt(getAt(PARENT(slot)), slot); /* BUBBLE UP */
			setAt(info, slot);
		}
		return slot;
	}

	public KEY top() {
		return mData[0][0];
	}

	public void pop() {
		
	    int slot, child;
	   
	    // Takes out the last key and sifts it down from the root. At each level the smaller child
	    // moves up until it is not smaller than that key, which then fills the slot.
	    mCount--;
	    KEY vc = getAt(mCount);
	    for(slot=0;LCHILD(slot)<mCount;slot=child) {
	    	child=LCHILD(slot);
			/* get the smallest of the children */
			if (child!=mCount && getAt(child+1).compareTo(getAt(child)) < 0)
				child++;
			KEY vl = getAt(child);
			if (vl.compareTo(vc) >= 0)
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

		mData = (KEY[][]) (new Comparable[mRows][]);
		for (int i = 0; i < mRows; i++)
			mData[i] = (KEY[]) new Comparable[mBlock];
	}

	@SuppressWarnings("unchecked")
	private boolean grow(int grow) {
		int i;

		Comparable[][] temp = new Comparable[grow][];
		for (i = 0; i < mRows; i++) {
			temp[i] = new Comparable[mBlock];
			System.arraycopy(mData[i], 0, temp[i], 0, mBlock);
		}

		for (i = mRows; i < grow; i++) {
			temp[i] = new Comparable[mBlock];
		}

		mRows = grow;
		mData = null;
		mData = (KEY[][]) temp;
		return true;
	}

	// accessing inner data
	private KEY getAt(int id) {
	  int r = id / mBlock;
	  int c = id % mBlock;
	  return mData[r][c];
	}

	private void setAt(KEY v, int id) {
	  int r = id / mBlock;
	  int c = id % mBlock;
	  mData[r][c] = v;
	}
	// endregion
}
