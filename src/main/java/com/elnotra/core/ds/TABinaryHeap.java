/*
 * Min-heap of Comparable keys stored in an array, where the children of index i sit at 2i+1 and
 * 2i+2 and top returns the smallest key. push doubles the array when full and sifts the new key
 * up. pop sifts the last key down from the root. Callers check isEmpty before top or pop.
 */
package com.elnotra.core.ds;

import java.lang.reflect.Array;

public class TABinaryHeap<KEY extends Comparable<KEY>> {
    final public static String TAG = "TABinaryHeap";

    protected int mCapacity;
    protected int mCount;
    protected KEY[] mData;

    public final static int LCHILD(int i) {return (i << 1) + 1; }
    public final static int PARENT(int i) { return (i - 1) >> 1; }

    @SuppressWarnings("unchecked")
    public TABinaryHeap(int capacity) {
        mCapacity = capacity;
        mCount = 0;
        // Creates a real Comparable[], which the cast to KEY[] relies on because KEY erases to
        // Comparable.
        mData = (KEY[])Array.newInstance(Comparable.class, mCapacity);
    }

    public TABinaryHeap() {this(1024);}

    public void destroy() {
        mData = null;
        mCapacity = 0;
        mCount = 0;
    }


    public void empty() {mCount = 0;}
    public boolean isEmpty() {return mCount == 0;}

    @SuppressWarnings("unchecked")
    public int push(KEY info){
        int slot;

        if (mCapacity == mCount) {
            // max(..., 1) lets a heap of capacity 0 grow to 1.
            mCapacity = mCapacity + Math.max(mCapacity, 1);
            KEY[] temp = (KEY[])Array.newInstance(Comparable.class, mCapacity);
            System.arraycopy(mData, 0, temp, 0, mCount);
            mData = null;
            mData = temp;
        }

        mCount++;
        // Larger parents move down one level each step; an equal parent stops the climb, so a new
        // equal key stays below the existing ones.
        for (slot = mCount - 1; slot > 0; slot = PARENT(slot)) {
            if (info.compareTo(mData[PARENT(slot)]) < 0)
                mData[slot] = mData[PARENT(slot)];
            else
                break;
        }
        mData[slot] = info;
        return slot;
    }

    public KEY top() {return mData[0];}

    public void pop(){
        int slot;
        int child;

        mCount-- ;
        // Picks the smaller child each level and pulls it up while it is smaller than the former
        // last key, which then fills the slot left open.
        for (slot = 0; LCHILD(slot) < mCount; slot = child) {
            child = LCHILD(slot);
            if (child != mCount
                    && mData[child + 1].compareTo(mData[child]) < 0)
                child++;

            if (mData[child].compareTo(mData[mCount]) < 0)
                mData[slot] = mData[child];
            else
                break;
        }
        mData[slot] = mData[mCount];
    }
}
