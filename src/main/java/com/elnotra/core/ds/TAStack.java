/*
 * Array-backed LIFO stack whose top index starts at -1 and rises by one per push. The array grows
 * by mGrowBy slots when the top reaches the last slot. Callers check isEmpty before top or pop,
 * and popped slots keep their references until overwritten.
 */
package com.elnotra.core.ds;

/*
 TAStack : Ngăn xếp ADT (Abstract Data Type)
*/
@SuppressWarnings("unused")
public class TAStack<Type> {
    final public static String TAG = "AStack";

    private int mTopOfStack;
    private int mCapacity;
    private int mGrowBy;
    private Type[] mData;

    @SuppressWarnings("unchecked")
    public TAStack(int capacity, int growby){
        mTopOfStack = -1;
        mCapacity = capacity;
        mGrowBy = growby;
        mData = (Type[])new Object[mCapacity];
    }

    public TAStack() {this(32, 32);}
    public void destroy() {mData = null;}
    public void empty() {mTopOfStack = -1;}
    public boolean isEmpty() {return mTopOfStack == -1;}

    @SuppressWarnings("unchecked")
    public void push(Type info){
        // Example: with capacity 32 and step 32, the 33rd push grows the array to 64.
        if (mTopOfStack == mCapacity - 1){
            int nSize = mCapacity;
            mCapacity += mGrowBy;
            Object[] tempData = new Object[mCapacity];
            System.arraycopy(mData, 0, tempData, 0, nSize);
            mData = null;
            mData = (Type[])tempData;
        }

        ++mTopOfStack;
        mData[mTopOfStack] = info;
    }

    public Type top() {return mData[mTopOfStack];}
    public void pop(){mTopOfStack--;}
    @SuppressWarnings("unchecked")
    public TAStack<Type> copy(TAStack<Type> s){

        if (this.mCapacity < s.mCapacity){
            mData = null;
            mData = (Type[])new Object[s.mCapacity];
        }

        this.mCapacity = s.mCapacity;
        this.mGrowBy = s.mGrowBy;
        this.mTopOfStack = s.mTopOfStack;

        //Tu mData[0] den mData[mTopOfStack] la co du lieu!
        for (int i = 0; i <= mTopOfStack; i++)
            mData[i] = s.mData[i];

        return this;
    }
}
