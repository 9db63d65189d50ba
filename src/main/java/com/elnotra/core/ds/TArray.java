/*
 * Keeps a growable array with a live size and a larger capacity, stored in an Object buffer cast
 * to Type[]. Every write path (setSize, setAt, insertAt, add, append) calls grow first, which
 * raises capacity in whole mGrowBy steps. freeExtra and setData can also shrink or replace the
 * buffer. empty passes the live range to the destructItems hook before resetting the size.
 */
package com.elnotra.core.ds;

public class TArray<Type>
{
	public static final String TAG = "Array";

	public TArray()
	{
		this(10);
	}
	/**
	 * Steps of 10 or less are raised to 10, so new TArray(4) still grows by 10. No buffer exists
	 * until the first growth.
	 */
	public TArray(int growby)
	{
		mSize = 0;
		mCapacity = 0;
		mGrowBy = growby<=10 ? 10 : growby;
		mData = null;
	}
	public TArray(TArray<Type> arr)
	{
		if(this != arr)
		{
			mSize = 0;
			mCapacity = 0;
			mGrowBy = 10;
			mData = null;
			append(arr);
		}
	}
	
	public void destroy()
	{
		empty();
		if(mData!=null)
		{
			mData = null;
		}
		mSize = 0;
		mCapacity = 0;
	}

	public int getSize()
	{
		return mSize;
	}
	
	public int getCapacity()
	{
		return mCapacity;
	}
	
	/**
	 * Shrinking nulls the dropped slots so they hold no references. Negative sizes are rejected.
	 */
	public boolean setSize(int size)
	{
		if(size<0 || !grow(size))
			return false;
		for(int i=size; i<mSize; i++)
			mData[i] = null;
		mSize = size;
		return true;
	}
	
	public boolean setCapacity(int capacity)
	{
		return capacity > mCapacity ? grow(capacity) : true;
	}
	
	public Type[] getData()
	{
		return mData;
	}
	
	@SuppressWarnings("unchecked")
	public boolean setData(Type[] arr, int n)
	{
		if(mData == null){
			mCapacity = n;
			mSize = n;
			mGrowBy = 10;
			mData = (Type[]) (new Object[mCapacity]);
			System.arraycopy(arr, 0, mData, 0, mSize);
		} else {
			if(mCapacity<n){
				mData = null;
				mCapacity = n;

				mData = (Type[]) (new Object[mCapacity]);
			}
			mSize=n;					
			System.arraycopy(arr, 0, mData, 0, mSize);
		}

		return true;
	}
	
	public boolean isEmpty()
	{
		return mSize==0;
	}
	
	public Type getAt(int i)
	{
		return mData[i];
	}
	
	/**
	 * An index past capacity sets a target of capacity plus one step, or i+1 if that is still too
	 * small. For example, with capacity 10, step 10 and i=35 the target is 36, which grow rounds
	 * up to 40. Writing past the end makes the size i+1.
	 */
	public boolean setAt(Type val, int i)
	{
		if(i>=mCapacity)
		{
			int n = mCapacity;
			n += mGrowBy;
			if(n<=i)
				n = i+1;
			if(!grow(n))
				return false;
		}
		mData[i] = val;
		if(i>=mSize)
			mSize = i + 1;
		return true;		
	}
	
	public int getUpperBound()
	{
		return mSize-1;
	}
	
	/**
	 * Trims the buffer to exactly mSize slots. With size 0 the buffer becomes null and capacity 0.
	 */
	@SuppressWarnings("unchecked")
	public void freeExtra()
	{
		if(mSize != mCapacity)
		{
			Object[] newData = null;
			if(mSize!=0)
			{
				newData = new Object[mSize];
				System.arraycopy(mData, 0, newData, 0, mSize);
				
			}
			mData = null;
			mData = (Type[]) newData;
			mCapacity = mSize;
		}
	}
	
	public void reverse()
	{
		int size = mSize/2;
		for(int i=0; i<size; i++)
		{
			Type tmp = mData[i];
			mData[i] = mData[mSize-i-1];
			mData[mSize-i-1] = tmp;
		}
	}
	
	public void quickSort()
	{
		// Ascending by compareTo, as the heaps and sorted arrays order their keys, so the elements
		// must be Comparable. A fresh array has no storage yet.
		if(mSize>1)
			java.util.Arrays.sort(mData, 0, mSize);
	}

	public void empty()
	{
		if(mSize>0)
			destructItems(0, mSize-1);
		mSize = 0;
	}
		
	public boolean removeAt(int i)
	{
		return removeAt(i, 1);
	}
	/**
	 * An n of 0 counts as 1, and n is clipped at the end: size 5, i=3, n=4 removes 2. Later
	 * elements shift left by n. An index outside 0..mSize-1 returns false.
	 */
	public boolean removeAt(int i, int n)
	{
		Type[] arr = mData;
		boolean removed = false;
		
		if(i>=0 && i<mSize)
		{
			if(n==0)
				n = 1;
			if(i+n>mSize)
				n = mSize - i;
			int shift = (mSize - (i+n));
			if(i+n<mSize)
			{
				System.arraycopy(arr, i+n, mData, i, shift);			
			}
			else
			{
				mData[i] = null;
			}
			mSize -= n;
			removed = true;
		}
		
		return removed;
	}
	
	/**
	 * Elements from i onward shift right by one. An index at or past capacity grows to i+1, and a
	 * full array grows by one step. Inserting past the end makes the size i+1.
	 */
	public boolean insertAt(Type v, int i)
	{
		if(i>=mCapacity)
		{
			if(grow(i+1)==false)
				return false;
		}
		else if(mSize == mCapacity)
		{
			if(grow(mCapacity+mGrowBy)==false)
				return false;
		}
		int nMoveCount = mSize - i;
		if(nMoveCount>0)
		{
			System.arraycopy(mData, i, mData, i+1, nMoveCount);
		}		
		mData[i] = v;
		mSize = i>=mSize ? i+1 : mSize+1;
		return true;
	}
	
	public int add(Type v)
	{
		int index = mSize;
		if(!setAt(v, index))
			index = -1;
		return index;
	}
	
	public boolean append(TArray<Type> src)
	{
		int n = mSize + src.mSize;
		if(grow(n)==true)
		{
			for(int i=0; i<src.mSize; i++)
			{
				mData[mSize+i] = src.mData[i];
			}
			mSize += src.mSize;
			return true;			
		}
		return false;
	}
	
	/**
	 * Drops the old buffer, so append allocates a new one. Copying onto itself does nothing.
	 */
	public boolean copy(TArray<Type> src)
	{
		if(this == src)
			return true;

		mSize = 0;
		mCapacity = 0;
		mData = null;
		
		return append(src);
	}

	public int find(Type val)
	{
		for(int i=0; i<mSize; i++)
		{
			if(mData[i].equals(val))
				return i;
		}
		return -1;
	}
	
	@Override
	public String toString()
	{
		String strTemp = "";
		if(mData != null)
		{
			int i, nSize = mSize;
			for(i=0; i<nSize; i++)
			{
				strTemp = strTemp + mData[i].toString() + ",";
			}
		}
		if(strTemp.length() == 0)
			return strTemp;
		return strTemp.substring(0, strTemp.length()-1);
	}

	protected int mSize;
	protected int mCapacity;
	protected int mGrowBy;
	protected Type[] mData;

	/**
	 * Adds mGrowBy to capacity until it reaches growto, then reallocates and copies the first
	 * mSize elements. For example, capacity 0, step 10 and growto 25 give 30. A target at or below
	 * the current capacity leaves the buffer unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected boolean grow(int growto){
		int n;
		n = growto - mCapacity;
		if(n>0)
		{
			while(mCapacity<growto)
				mCapacity += mGrowBy;
			
			if(mData == null){
				mData = (Type[]) new Object[mCapacity];
				return true;
			}
			else{
				Type[] oldData = mData;
				mData = (Type[]) new Object[mCapacity];
				System.arraycopy(oldData, 0, mData, 0, mSize);
			}
		}

		return true;
	}

	/**
	 * Called by empty with an inclusive index range. It does nothing here.
	 */
	protected void destructItems(int first, int last)
	{
	}
}
