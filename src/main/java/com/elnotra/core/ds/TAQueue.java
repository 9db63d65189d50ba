/*
 * Circular FIFO queue over an Object array. push advances mTail and stores there, pop advances
 * mHead, and both wrap to 0 at the capacity. An empty queue has mHead one past mTail, so with
 * capacity above 1 the first push lands at index 1. A full push calls expand first, and callers
 * check isEmpty before top or pop.
 */
package com.elnotra.core.ds;

/*
 TAQueue : Hàng đợi ADT (Abstract Data Type)
*/
@SuppressWarnings("unused")
public class TAQueue<TYPE> {
    final public static String TAG = "AQueue";

    protected int mHead;
    protected int mTail;
    protected int mSize;
    protected int mCapacity;
    /**
     * Slots added by each expand; it must be positive for push to find room.
     */
    protected int mGrow;
    protected TYPE[] mData;

    @SuppressWarnings("unchecked")
    public TAQueue(int capacity, int grow) {
        mHead = 1;
        mTail = 0;
        mSize = 0;
        mCapacity = capacity;
        mGrow = grow;
        mData = (TYPE[])new Object[mCapacity];
    }

    public TAQueue() {this(32, 32);}
    public void destroy() {mData = null; mSize=0;}
    public void empty() {mSize = 0; mHead=1; mTail=0;}
    public boolean isEmpty() {return mSize==0;}

    public void push(TYPE info){
        if (isFull()) expand();

        mTail = nextPos(mTail);
        mData[mTail] = info;
        mSize++;
    }

    //Check head
    public TYPE top() {return mData[mHead];}
    /**
     * The popped slot is not cleared, so its object stays referenced until it is overwritten.
     */
    public void pop(){
        mHead = nextPos(mHead);
        mSize--;
    }
    @SuppressWarnings("unchecked")
    public TAQueue<TYPE> copy(TAQueue<TYPE> q){

        if (this.mCapacity < q.mCapacity){
            mData = null;
            mData = (TYPE[])new Object[q.mCapacity];
        }

        this.mCapacity = q.mCapacity;
        this.mSize = q.mSize;
        this.mHead = q.mHead;
        this.mTail = q.mTail;

        // the queue is circular, so the whole storage is copied
        System.arraycopy(q.mData, 0, this.mData, 0, q.mCapacity);

        return this;
    }



    /****** PROTECTED ********/
    protected int  tail() {return mTail;}
    protected void tail(int val) {mTail = val;}

    /****** PRIVATE ********/
    @SuppressWarnings("unchecked")
    private void expand(){
        int capacity = mCapacity + mGrow;
        TYPE[] data = (TYPE[])new Object[capacity];

        int nHead = 1;
        int nTail = 0;
        int nSize = mSize;

        while(!isEmpty()){
            nTail++;
            data[nTail] = top();
            pop();
        }

        mHead = nHead;
        mTail = nTail;
        mCapacity = capacity;
        mSize = nSize;

        mData = null;
        mData = data;
    }

    private boolean isFull() {return mSize==mCapacity;}
    private int nextPos(int pos){
        pos++;
        if (pos >= mCapacity)
            pos = 0;
        return pos;
    }
}
