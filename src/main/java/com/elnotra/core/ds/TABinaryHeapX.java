/*
 * Min-heap priority queue of key/value pairs. Each pair is stored as one TEntry, so a value moves
 * with its key. Layout, doubling and sifting follow the key-only heap, comparing entry keys. top
 * passes the root value out through a Ref, and callers check isEmpty before top or pop.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Ref;

import java.lang.reflect.Array;

/*
 Binary Heap (Priority Queue)
*/
public class TABinaryHeapX<KEY extends Comparable<KEY>, VAL> {
    final public static String TAG = "TABinaryHeapX";

    protected int mCapacity;
    protected int mCount;

    /**
     * Entries move between slots by reference, so one object can sit in two slots until it is
     * overwritten.
     */
    protected class TEntry {
        KEY key;
        VAL val;
    }

    protected TEntry[] mData;

    public final static int LCHILD(int i) {return (i << 1) + 1; }
    public final static int PARENT(int i) { return (i - 1) >> 1; }

    public TABinaryHeapX(int capacity) {
        mCapacity = capacity;
        mCount = 0;
        // Slots start null; entries are created only in push.
        mData = (TEntry[])Array.newInstance(TEntry.class, mCapacity);
    }

    public TABinaryHeapX() {this(1024);}

    public void destroy() {
        mData = null;
        mCapacity = 0;
        mCount = 0;
    }

    public void empty() {mCount = 0;}
    public boolean isEmpty() {return mCount == 0;}
    public boolean isFull() {return mCapacity == mCount;}

    /**
     * Doubles the storage when full. Entries with larger keys
     * move down, then a new entry is stored at the returned slot.
     */
    public int push(KEY k, VAL v){
        int slot;

        if (isFull()) {
            mCapacity = mCapacity + Math.max(mCapacity, 1);
            TEntry[] temp = (TEntry[])Array.newInstance(TEntry.class, mCapacity);
            System.arraycopy(mData, 0, temp, 0, mCount);
            mData = null;
            mData = temp;
        }

        mCount++;
        // Example: keys 1, 5, 3 in slots 0 to 2, pushing 2 into slot 3. Parent slot 1 holds 5, so
        // 5 moves down to slot 3. Parent slot 0 holds 1, so the climb stops and the new entry goes
        // in slot 1.
        for (slot = mCount - 1; slot > 0; slot = PARENT(slot)) {
            if (k.compareTo(mData[PARENT(slot)].key) < 0)
                mData[slot] = mData[PARENT(slot)];
            else
                break;
        }

        // the slot may still reference an entry that was moved down, so use a fresh one
        mData[slot] = new TEntry();
        mData[slot].key = k;
        mData[slot].val = v;
        return slot;
    }

    /**
     * Sets val to the root's value and returns the root's key.
     */
    public KEY top(Ref<VAL> val) {
        val.set(mData[0].val);
        return mData[0].key;
    }

    public void pop(){
        int slot;
        int child;

        mCount-- ;
        // Same sift-down as the key-only heap; mData[mCount] still refers to the moved last entry
        // afterwards.
        for (slot = 0; LCHILD(slot) < mCount; slot = child) {
            child = LCHILD(slot);
            if (child != mCount && mData[child + 1].key.compareTo(mData[child].key) < 0)
                child++;

            if (mData[child].key.compareTo(mData[mCount].key) < 0)
                mData[slot] = mData[child];
            else break;
        }
        mData[slot] = mData[mCount];
    }
}
