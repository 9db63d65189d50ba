/*
 * Keeps a growable byte array whose logical length, mSize, is tracked apart from its allocated
 * length, mCapacity. The array grows in whole steps of mGrowBy through grow. Writers such as
 * setAt, insertAt, append and replaceAt call grow first and then copy bytes in. Readers such as
 * find and compare look only at the first mSize bytes. getBuffer returns the backing array itself,
 * so a caller holding it sees later in-place writes but not the new array that grow allocates.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Memory;

/*
    MemoryBuffer
        Quản lý bộ nhớ kiểu mảng phát triển
 */
@SuppressWarnings("unused")
public class MemoryBuffer {
    final public static String TAG = "MemoryBuffer";

    /**
     * Count of bytes in use; bytes from index mSize upward are not content even if they still hold
     * old values.
     */
    protected int mSize;
    protected int mCapacity;
    /**
     * grow adds this step repeatedly until the target is reached, so it must be positive.
     */
    protected int mGrowBy;
    protected byte[] mData;

    public MemoryBuffer(int growby) {
        mSize = 0;
        mCapacity = 0;
        mGrowBy = growby;
        mData = null;
    }

    public MemoryBuffer() {
        this(10);
    }

    /**
     * Copies the first size bytes of buff, so buff must hold at least size bytes or arraycopy
     * throws.
     */
    public MemoryBuffer(byte buff[], int size) {
        mCapacity = size;
        mSize = size;
        mGrowBy = 10;
        mData = new byte[mSize];
        System.arraycopy(buff, 0, mData, 0, size);
    }

    /**
     * Arrays.copyOf cuts the array returned by Memory.encode(val) to exactly size bytes, or pads
     * it with zeros; all size bytes count as content.
     */
    public MemoryBuffer(byte val, int size) {
        mCapacity = size;
        mSize = size;
        mGrowBy = 10;
        mData = java.util.Arrays.copyOf(Memory.encode(val), size);
    }

    public MemoryBuffer(short val, int size) {
        mCapacity = size;
        mSize = size;
        mGrowBy = 10;
        mData = java.util.Arrays.copyOf(Memory.encode(val), size);
    }

    public MemoryBuffer(int val, int size) {
        mCapacity = size;
        mSize = size;
        mGrowBy = 10;
        mData = java.util.Arrays.copyOf(Memory.encode(val), size);
    }

    public MemoryBuffer(long val, int size) {
        mCapacity = size;
        mSize = size;
        mGrowBy = 10;
        mData = java.util.Arrays.copyOf(Memory.encode(val), size);
    }

    public MemoryBuffer(float val, int size) {
        mCapacity = size;
        mSize = size;
        mGrowBy = 10;
        mData = java.util.Arrays.copyOf(Memory.encode(val), size);
    }

    public MemoryBuffer(double val, int size) {
        mCapacity = size;
        mSize = size;
        mGrowBy = 10;
        mData = java.util.Arrays.copyOf(Memory.encode(val), size);
    }

    /**
     * getBytes uses the platform default charset, and size must not exceed the length of the
     * encoded bytes.
     */
    public MemoryBuffer(String val, int size) {
        this(val.getBytes(), size);
    }

    /**
     * Appending into an empty state gives a capacity that is the first multiple of 10 at or above
     * buff's size, for example 30 for 23 bytes.
     */
    public MemoryBuffer(MemoryBuffer buff) {
        if (this != buff) {
            mSize = 0;
            mCapacity = 0;
            mGrowBy = 10;
            mData = null;
            append(buff);
        }
    }

    /**
     * Leaves the same state as the no-argument constructor, including a growth step of 10.
     */
    public void destroy() {
        empty();
        mData = null;
        mSize = 0;
        mGrowBy = 10;
        mCapacity = 0;
    }

    public int getSize() {
        return mSize;
    }

    public int getCapacity() {
        return mCapacity;
    }

    /**
     * Growing past capacity goes through grow. Any other size change only moves mSize, so bytes
     * revealed this way keep whatever was stored there before.
     */
    public boolean setSize(int size) {
        if (size > mCapacity) {
            if (!grow(size)) {
                return false;
            }
        }
        mSize = size;
        return true;
    }

    public boolean setCapacity(int capacity) {
        if (capacity > mCapacity) {
            return grow(capacity);
        }
        return true;
    }

    public byte[] getBuffer() {
        return mData;
    }

    /**
     * With no array yet, allocates exactly size bytes and resets the step to 10. Otherwise it
     * reallocates only when size exceeds capacity, which drops the old content, and it keeps the
     * step.
     */
    public boolean setBuffer(byte buff[], int size) {
        if (mData == null) {
            mCapacity = size;
            mSize = size;
            mGrowBy = 10;
            mData = new byte[mCapacity];

            if (mData != null) {
                System.arraycopy(buff, 0, mData, 0, size);
            }
        } else {
            if (mCapacity < size) {
                mData = null;

                mCapacity = size;
                mData = new byte[mCapacity];
                if (mData == null) {
                    return false;
                }
            }
            mSize = size;
            System.arraycopy(buff, 0, mData, 0, size);
        }

        return true;
    }

    public byte getAt(int i) {
        return mData[i];
    }

    public byte elementAt(int i) {
        return mData[i];
    }

    /**
     * Example with capacity 20 and step 10: i=25 asks for 30. With i=35 it asks for 36, which grow
     * rounds up to 40. Writing past mSize sets the size to i+1 and leaves any gap bytes as they
     * were.
     */
    public boolean setAt(byte val, int i) {
        if (i >= mCapacity) {
            int newCapacity = mCapacity;
            newCapacity += mGrowBy;
            if (newCapacity <= i) {
                newCapacity = i + 1;
            }
            if (!grow(newCapacity)) { return false; }
        }

        mData[i] = val;
        if (i >= mSize) {
            mSize = i + 1;
        }

        return true;
    }

    // return -1 if there are no elements
    public int getUpperBound() {
        return mSize - 1;
    }


    /**
     * Trims the array to exactly mSize bytes; an empty buffer ends with a null array and capacity
     * 0.
     */
    public void freeExtra() {
        if (mSize != mCapacity) {
            byte[] newData = null;
            if (mSize != 0) {
                newData = new byte[mSize];

                System.arraycopy(mData, 0, newData, 0, mSize);
            }

            mData = null;
            mData = newData;
            mCapacity = mSize;
        }
    }

    /**
     * Unlike the copy constructor, keeps this buffer's own mGrowBy for the new capacity.
     */
    public void copy(MemoryBuffer buff) {
        if (this != buff) {
            mSize = 0;
            mCapacity = 0;
            mData = null;
            append(buff);
        }
    }

    public void empty() { mSize = 0; }

    /**
     * A count of 0 is treated as 1, and a count that runs past the end is cut to mSize - i.
     * Example: size 8, i=5, count=10 becomes count 3, no shift, size 5. Returns false with no
     * change when i is outside 0..mSize-1.
     */
    public boolean deleteAt(int i, int count) {
        boolean result = false;
        byte[] oldData = mData;
        if (i >= 0 && i < mSize) {
            if (count == 0)
                count = 1;
            if (count > mSize - i)
                count = mSize - i;
            int shift = mSize - (i + count);
            if (i + count < mSize) {
                System.arraycopy(oldData, i + count, mData, i, shift);
            } else {
                mData[i] = 0;
            }

            mSize -= count;
            result = true;
        }

        return result;
    }

    public boolean deleteAt(int i) {
        return deleteAt(i, 1);
    }

    /**
     * Grows when i is past capacity or when the buffer is full, then shifts the bytes from i up by
     * one. An insert past the end sets the size to i+1 instead of adding one.
     */
    public boolean insertAt(byte val, int i) {
        boolean result = false;

        if (i >= mCapacity ? grow(i + 1) : mSize != mCapacity || grow(mCapacity + mGrowBy)) {
            int nMoveCount = mSize - i;
            byte[] temp = mData;
            if (nMoveCount > 0) {
                System.arraycopy(temp, i, mData, i + 1, nMoveCount);
            }
            mData[i] = val;
            mSize = i >= mSize ? i + 1 : mSize + 1;
            result = true;
        }

        return result;
    }

    public int add(byte val) {
        int idx = mSize;
        if (!setAt(val, idx)) {
            idx = -1;
        }

        return idx;
    }

    /**
     * Returns the index of the last byte, so an empty result also gives -1, the same as a failure.
     */
    public int append(MemoryBuffer buff) {
        int total = mSize + buff.mSize;

        if (!grow(total)) {
            return -1;
        }
        if (buff.mSize > 0) {
            System.arraycopy(buff.mData, 0, mData, mSize, buff.mSize);
        }
        mSize += buff.mSize;
        return total - 1;
    }

    public int find(byte v) {
        byte data[] = mData;

        for (int i = 0; i < mSize; i++) {
            if (data[i] == v)
                return i;
        }

        return -1;
    }

    /**
     * Compares signed byte values in order, so 0x80 sorts below 0x01; when one buffer is a prefix
     * of the other, the longer one is greater.
     */
    public int compare(MemoryBuffer buff) {
        int aSize = mSize;
        int bSize = buff.mSize;

        int minSize = (aSize < bSize ? aSize : bSize);

        byte[] aData = mData;
        byte[] bData = buff.mData;

        for (int idx = 0; idx < minSize; idx++) {
            if (aData[idx] < bData[idx]) {
                return -1;
            } else if (aData[idx] > bData[idx]) {
                return 1;
            }
        }

        return aSize == bSize ? 0 : (aSize >= bSize ? 1 : -1);
    }

    /**
     * A position past the end inserts at the end. Returns the number of bytes inserted, or 0 if
     * growing failed or there is still no array.
     */
    public int insertAt(int position, byte buff[], int size) {
        int oldLength = mSize;

        if (!grow(mSize + size)) {
            return 0;
        }

        mSize += size;
        if (mData == null) {
            size = 0;
        } else {
            if (position < oldLength) {
                System.arraycopy(mData, position, mData, position + size, oldLength - position);
            }

            int insertPos = position > oldLength ? oldLength : position;
            System.arraycopy(buff, 0, mData, insertPos, size);
        }

        return size;
    }

    public int insertAt(int Position, MemoryBuffer buff) {
        return insertAt(Position, buff.mData, buff.mSize);
    }

    /**
     * Overwrites from position, clamped to mSize, and grows only by the bytes that run past the
     * end: size 10, position 8 and 4 bytes give size 12.
     */
    public int replaceAt(int position, byte[] buff, int size) {
        if (position > mSize)
            position = mSize;

        int spc = mSize - position;
        if (size > spc) {
            spc = size - spc;
            if (!grow(mSize + spc))
                return 0;

            mSize += spc;
        }

        System.arraycopy(buff, 0, mData, position, size);
        return size;
    }

    public int replaceAt(int position, MemoryBuffer buf) {
        return replaceAt(position, buf.mData, buf.mSize);
    }

    // returns the index of the last byte of the match
    public int find(byte[] buff, int offset) {
        if (mData == null)
            return -1;

        for (int i = offset, j = 0; i < mSize; i++) {
            if (mData[i] == buff[j]) {
                j++;
                if (j == buff.length)
                    return i;
            } else {
                // restart right after the start of the partial match
                i -= j;
                j = 0;
            }
        }

        return -1;
    }

    /**
     * Matches only the first size bytes of buff, which lets a MemoryBuffer pass its array with its
     * logical size.
     */
    public int find(byte[] buff, int size, int offset) {
        if (mData == null)
            return -1;

        for (int i = offset, j = 0; i < mSize; i++) {
            if (mData[i] == buff[j]) {
                j++;
                if (j == size)
                    return i;
            } else {
                i -= j;
                j = 0;
            }
        }

        return -1;
    }

    public int find(MemoryBuffer buf, int offset) {
        return find(buf.mData, buf.mSize, offset);
    }


    public boolean isNotValid() {
        return mData == null || 0 == mSize;
    }
    public boolean isValid() {
        return mData != null && 0 != mSize;
    }


    /**
     * The sum of both capacities is passed as the growth step, not as a size, so the first append
     * reserves that much in one step and the result keeps that step afterwards.
     */
    static public MemoryBuffer append(MemoryBuffer a, MemoryBuffer b) {
        MemoryBuffer buff = new MemoryBuffer(a.mCapacity + b.mCapacity);

        buff.append(a);
        buff.append(b);

        return buff;
    }

    static public int compare(MemoryBuffer a, MemoryBuffer b){
        int aSize = a.mSize;
        int bSize = b.mSize;

        int minSize = (aSize < bSize ? aSize : bSize);

        byte[] aData = a.mData;
        byte[] bData = b.mData;

        for (int idx = 0; idx < minSize; idx++) {
            if (aData[idx] < bData[idx]) {
                return -1;
            } else if (aData[idx] > bData[idx]) {
                return 1;
            }
        }

        return aSize == bSize ? 0 : (aSize >= bSize ? 1 : -1);
    }

    /**
     * Example: capacity 10, step 10, growto 25 gives 30, and the first mSize bytes are copied
     * over. A target at or below capacity returns true with no change.
     */
    protected boolean grow(int growto) {
        boolean result = false;

        int diff = growto - mCapacity;
        if (diff > 0) {
            while (mCapacity < growto)
                mCapacity += mGrowBy;

            if (mData != null) {

                byte[] oldData = mData;
                mData = new byte[mCapacity];
                if (mData == null)
                    return result;
                System.arraycopy(oldData, 0, mData, 0, mSize);
            } else {
                mData = new byte[mCapacity];
                if (mData == null)
                    return result;
            }
        }

        return true;
    }

}
