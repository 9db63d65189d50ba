package com.elnotra.core.ds;

/**
 * Bit id lives in byte id >> 3 at position id & 7, counting from the least significant bit.
 * Indexes below mCapacity * 8 are accepted even when they are at or past mSize.
 */
public class BitSet {
    public static final String TAG = "BitSet";
    /** number of bytes needed to hold the given number of bits */
    public static final int SIZE_BYTES(int size) {
        // Rounds up, so 10 bits need 2 bytes and 0 bits need 0.
        return (size + 7)/8;
    }

    /** set of bits */
    protected byte[] mSet;
    /** max bit number */
    protected int mSize;
    protected  int mCapacity;

    final byte[] byteMask = new byte[]{
            0x01,
            0x02,
            0x04,
            0x08,
            0x10,
            0x20,
            0x40,
            (byte) 0x80
    };
    /** Get Bit of Byte function */
    public byte getBit(int id)
    {
        byte v = (byte)(id & 0x07);
        return (byte)((mSet[id >> 3] & byteMask[v] & 0xFF) >> v);
    }

    /** read k bits starting at id, the first bit becoming the most significant */
    public int getKBits(int id, int k){
        int v, i, l, m;
        int offset =id;
        m = offset & 0x07;
        l = offset + k;
        v = (mSet[offset >> 3]&byteMask[m]&0xFF)>>m;
        for (i = offset + 1; i<l; ++i){
            m = i & 0x07;
            v = (v<<1)|((mSet[i >> 3]&byteMask[m]&0xFF)>>m);
        }
        return v;
    }
    /** Set a bit */
    public void setBit(int id)
    {
        int offset = id;
        mSet[offset >> 3] |= (1 << (offset & 0x07));
    }

    /** Write the k lowest bits of value starting at id, most significant first */
    public void setKBits(int id, int k, int value)
    {
        int  i;
        byte mask = byteMask[0];
        for (i = 0; i < k; i++) {
            // Bit i of value goes to position id + k - 1 - i. For example, id=0, k=3, value=6 sets
            // bits 0 and 1 and clears bit 2.
            int bitOffset = id + k - (i) - 1;
            // mask is 1, so each step tests one bit of value, and bits of value above k are
            // ignored.
            int v= (value >> i)&mask;
            if (v>0){
                mSet[bitOffset >> 3] |= (1 << (bitOffset & 0x07));
            }else{
                mSet[bitOffset >> 3] &= ~(1 << (bitOffset & 0x07));
            }
        }
    }

    /** Clear a bit */
    public void unsetBit(int id)
    {
        int offset =id;
        mSet[offset >> 3] &= ~(1 << (offset & 0x07));
    }


    /**
     * clear all bits
     */
    public void reset()
    {
        // A fresh array replaces the old one, and mSize stays unchanged.
        mSet = new byte[mCapacity];
    }

    /**
     * constructor initialize the bit set
     * @param capacity bit set size
     */
    public BitSet(int capacity) {
        mCapacity =SIZE_BYTES(capacity);
        mSet = new byte[mCapacity];
        mSize = capacity;
    }

    /** destructor clean the bit set */
    public void destroy() {
        // After this call, every bit operation throws NullPointerException until reset is called.
        mSet = null;
    }

    /**
     * return bit set size
     * @return the bit size
     */
    public int getSize(){
        return mSize;
    }

    /**
     * count the number of set bit in the bit set
     * @return number of set bit
     */
    public int count()
    {
        int i, c;
        // Counts whole bytes, so set bits past mSize in the last byte are included.
        int size = SIZE_BYTES(mSize);
        for (i = 0, c = 0; i < size; ++i)
            c += BYTE_COUNT[mSet[i] & 0xFF];

        return c;
    }

    /** number of set bits for each byte value */
    final byte[] BYTE_COUNT = new byte[]{
            0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4,
            1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5,
            1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5,
            2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6,
            1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5,
            2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6,
            2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6,
            3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7,
            1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5,
            2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6,
            2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6,
            3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7,
            2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6,
            3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7,
            3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7,
            4, 5, 5, 6, 5, 6, 6, 7, 5, 6, 6, 7, 6, 7, 7, 8
    };
}
