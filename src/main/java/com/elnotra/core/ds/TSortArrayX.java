/*
 * Sorted map kept in a growable array of key/value entries in ascending compareTo order, with
 * equal keys allowed side by side. insert, delete, getAtKey and moveToKey all rely on bSearch,
 * which yields either the matching index or the index where the key belongs. A TIterator holds
 * only an integer index, so it goes stale when insert or delete shifts entries after it was set.
 * Results come back through Ref out-parameters, with a boolean or index saying whether they were
 * filled.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Ref;

import java.lang.reflect.Array;



public class TSortArrayX<KEY extends Comparable<KEY>, VAL> {
	
	public static final String TAG = "TSortArrayX";
	
	protected class Entry{
		KEY key;
		VAL val;
	};
	
	public class TIterator{
		protected int mPos;
	};
	
	public TIterator newIterator(){
		return new TIterator();
	}
	
	protected Entry[] mData;
	protected int mCount;
	/**
	 * Slots allocated in mData; mCount of them are in use.
	 */
	protected int mCapacity;
	/**
	 * Stored by the constructors but not read by insert, which grows by the current count instead.
	 */
	protected int mGrowBy;
		
	public TSortArrayX(int capacity, int growBy){
		mCapacity = capacity;
		mGrowBy = growBy;
		mData = (Entry[])Array.newInstance(Entry.class, mCapacity);
		mCount = 0;
	}
	public TSortArrayX(int capacity){
		this(capacity, 32);
	}
	public TSortArrayX(){
		this(32, 32);
	}
	
	/**
	 * Resets the count only; the array keeps its size.
	 */
	public void empty(){
		mCount = 0;
	}		
	
	public boolean isEmpty(){
		return mCount == 0;
	}
	
	public int count(){
		return mCount;
	}
	
	@SuppressWarnings("unchecked")
	public int insert(KEY key, VAL val){
		if(mCapacity == mCount)
		{
			mCapacity += Math.max(mCount, 1);
			Entry [] temp;
			temp = (Entry[])Array.newInstance(Entry.class, mCapacity);
			System.arraycopy(mData, 0, temp, 0, mCount);
			mData = null;
			mData = temp;
			
		}
		
		int pos = 0;
		
		if(mCount == 0){
			
			mData[mCount] = new Entry();
			mData[mCount].key = key;
			
			mData[mCount].val = val;
			++mCount;			
		}
		else
		{
			Ref<Integer> refPos = new Ref<Integer>();
			bSearch(key, refPos);
			pos = refPos.get();
			
			
			// Entries from pos to the end shift one slot right to open a gap; inserting past the
			// last entry moves nothing.
			int moveCount = mCount - pos;
			
			if (moveCount > 0)
				System.arraycopy(mData, pos, mData, pos + 1, moveCount);
			
			mData[pos] = new Entry();
			
			
			mData[pos].key = key;
			mData[pos].val = val;
			++mCount;
		}
		return pos;
	}
	
	/**
	 * Removes a single entry with this key by shifting later entries left; with duplicates, the
	 * one bSearch lands on goes.
	 */
	public boolean delete(KEY key){
		Ref<Integer> refPos = new Ref<Integer>();		
		boolean bFound = bSearch(key, refPos);		
		if(!bFound) return false;
		
		int pos = refPos.get();
		int moveCount = mCount - (pos + 1);
		if (moveCount > 0)
			System.arraycopy(mData, pos + 1, mData, pos, moveCount);
		
		--mCount;		
		return true;
	}
	/**
	 * Returns the entry index and fills refVal when found, or -1 leaving refVal untouched.
	 */
	public int getAtKey(KEY key, Ref<VAL> refVal){
		Ref<Integer> refPos = new Ref<Integer>();
		boolean bFound = bSearch(key, refPos);

		int pos = -1;
		if(bFound == true){
			
			pos = refPos.get();
			refVal.set(mData[pos].val);
		}
		return pos;
	}
	
	/**
	 * befPos is not range-checked, so it must lie between 0 and count minus 1.
	 */
	public boolean getAt(int befPos, Ref<KEY> refKey, Ref<VAL>refVal){
		if(mCount == 0)
			return false;
		refKey.set(mData[befPos].key);
		refVal.set(mData[befPos].val);
		return true;
	}
	
	public boolean firstKey(Ref<KEY> refKey){
		boolean bHaveFirst = false;
		if(mCount != 0){
			refKey.set(mData[0].key);
			bHaveFirst = true;
		}
		return bHaveFirst;
	}
	
	public boolean lastKey(Ref<KEY> refKey){
		if(mCount == 0)
			return false;
		refKey.set(mData[mCount - 1].key);
		return true;
	}
	
	public boolean firstVal(Ref<VAL> refVal){
		boolean bHaveFirst = false;
		if(mCount != 0){
			refVal.set(mData[0].val);
			bHaveFirst = true;
		}
		return bHaveFirst;
	}
	
	public boolean lastVal(Ref<VAL> refVal){
		if(mCount == 0)
			return false;
		refVal.set(mData[mCount - 1].val);
		return true;
	}
	
	public boolean setHeadPosition(TIterator iter){
		boolean bHaveHead = false;
		if(mCount != 0){
			iter.mPos = 0;
			bHaveHead = true;
		}
		return bHaveHead;
	}
	
	public boolean setTailPosition(TIterator iter){
		if(mCount == 0)
			return false;
		else
			iter.mPos = mCount - 1;
		return true;
	}
	
	public TIterator getHeadPosition(){
		TIterator iter = new TIterator();
		setHeadPosition(iter);
		return iter;
	}
	
	public TIterator getTailPosition(){
		TIterator iter = new TIterator();
		setTailPosition(iter);
		return iter;
	}
	
	public boolean setCurrPosition(int currIndex, TIterator iter ){
		if(currIndex >= 0 && currIndex < mCount){
			iter.mPos = currIndex;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Reads the entry at the iterator and then steps forward, so after the tail mPos equals the
	 * count and the next call returns false.
	 */
	public boolean moveNext(TIterator iter, Ref<KEY> refKey, Ref<VAL> refVal){
		if(iter.mPos > mCount - 1)
			return false;
		refKey.set(mData[iter.mPos].key);
		refVal.set(mData[iter.mPos].val);
		++iter.mPos;
		return true;
	}
	
	/**
	 * Mirror of moveNext stepping backward; after the head mPos becomes -1.
	 */
	public boolean movePrev(TIterator iter, Ref<KEY> refKey, Ref<VAL> refVal){
		if(iter.mPos < 0)
			return false;
		refKey.set(mData[iter.mPos].key);
		refVal.set(mData[iter.mPos].val);
		--iter.mPos;
		return true;
	}
	
	/**
	 * Peeks at the entry after the iterator without moving it.
	 */
	public boolean getNext(TIterator iter, Ref<KEY> refKey, Ref<VAL> refVal){
		if(iter.mPos + 1 >= mCount)
			return false;
		refKey.set(mData[iter.mPos + 1].key);
		refVal.set(mData[iter.mPos + 1].val);
		return true;
	}
	
	public boolean getPrev(TIterator iter, Ref<KEY> refKey, Ref<VAL> refVal){
		if(iter.mPos - 1 < 0)
			return false;
		refKey.set(mData[iter.mPos - 1].key);
		refVal.set(mData[iter.mPos - 1].val);
		return true;
	}
	
	
	public boolean moveToKey(KEY key, Ref<VAL> refVal, TIterator iter){
		boolean bFound = false;
		Ref<Integer> refPos = new Ref<Integer>();
		
		bFound = bSearch(key, refPos);
		
		if(bFound == true){
			int pos = refPos.get();
			refVal.set(mData[pos].val);
			iter.mPos = pos;
		}
		
		return bFound;
	}
	
	
	public boolean isHead(TIterator iter){
		return (iter.mPos == 0);
	}
	
	public boolean isTail(TIterator iter){
		return (iter.mPos == mCount - 1);
	}
	
	public boolean getCurrKey(Ref<KEY> refKey, TIterator iter){
		if(iter.mPos > mCount - 1 || iter.mPos < 0)
			return false;
		refKey.set(mData[iter.mPos].key);
		return true;
	}
	
	
	public boolean getNextKey(Ref<KEY> refKey, TIterator iter){
		if(iter.mPos + 1 > mCount - 1)
			return false;
		refKey.set(mData[iter.mPos + 1].key);
		return true;
	}
	
	public boolean getPrevKey(Ref<KEY> refKey, TIterator iter){
		if(iter.mPos - 1 < 0)
			return false;
		refKey.set(mData[iter.mPos - 1].key);
		return true;
	}
	
	public boolean getCurrVal(Ref<VAL> refVal, TIterator iter){
		if(iter.mPos > mCount - 1 || iter.mPos < 0)
			return false;
		refVal.set(mData[iter.mPos].val);
		return true;
	}
	
	public boolean getNextVal(Ref<VAL> refVal, TIterator iter){
		if(iter.mPos + 1 > mCount - 1)
			return false;
		refVal.set(mData[iter.mPos + 1].val);
		return true;
	}
	
	public boolean getPrevVal(Ref<VAL> refVal, TIterator iter){
		if(iter.mPos - 1 < 0)
			return false;
		refVal.set(mData[iter.mPos - 1].val);
		return true;
	}
	
	/**
	 * Binary search that sets refPos to the matching index, or to the insertion index when absent.
	 * For keys 10, 20, 30 and key 25: m=1 finds 20 < 25 so lb=2, m=2 finds 25 < 30 so ub=1, the
	 * loop ends and refPos is 2.
	 */
	protected boolean bSearch(KEY key, Ref<Integer> refPos){
		int x;
		int lb = 0, ub, m = 0;
		ub = mCount - 1;
		boolean bFound = false;
		
		refPos.set(-1);
		while(lb <= ub)
		{
			m = (lb + ub) / 2;
			x = key.compareTo(mData[m].key);
			if (x < 0)
				ub = m - 1;
			else if (mData[m].key.compareTo(key) < 0)
				lb = m + 1;
			else
			{
				bFound = true;
				break;
			}
		}
		
		// On a miss lb is the first index whose key is greater than the search key, which keeps
		// the array ordered when used by insert.
		if(bFound == false)
			refPos.set(lb);
		else
			refPos.set(m);
		
		return bFound;
	}
}
