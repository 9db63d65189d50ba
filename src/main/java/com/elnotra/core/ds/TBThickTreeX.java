/*
 * Keeps an ordered multimap as a B+ tree: leaves hold distinct keys, and for each key they hold
 * the start and end positions of that key's run of values in one shared value list kept in key
 * order. Key lookups, inserts, deletes and range setup descend from mRoot by binary search in each
 * node. findPos records that descent in mPath. insert then pops mPath to push split pivots upward,
 * and gatherExternal and gatherInternals pop it to borrow or merge after a delete. Leaves are
 * chained through prev/next between mHead and mTail, so both inner iterators walk keys and values
 * in order without revisiting internal nodes.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.Basic;
import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIteratorX;

import java.lang.reflect.Array;

public class TBThickTreeX<KEY, VAL> {
    public static final String TAG = "TBThickTree";

    /**
     * Stack of (internal node, child index) steps from the root down to the current leaf. findPos
     * fills it; insert's split propagation and gatherExternal/gatherInternals consume it. It is
     * shared instance state, so those uses must follow the findPos that filled it with no other
     * tree operation in between.
     */
    protected TAStack<TPath> mPath = new TAStack<>();

    /**
     * Single list holding every value. The values of one key sit in a contiguous run, and runs
     * follow key order because each new run is linked in right next to a neighbouring key's run.
     * Leaves point into this list; iterators and the position-based methods walk it directly.
     */
    protected TList<VAL> mListVal = new TList<>();

    /**
     * Node order K. Internal and leaf nodes hold up to 2K keys (mBucket), and non-root nodes are
     * kept at K keys or more (mBucket2).
     */
    protected int mKTotal = 16;
    /**
     * Maximum keys per node; a node that already holds this many is split to make room for a new
     * key.
     */
    protected int mBucket;
    /**
     * Split point and minimum fill. With K=16, a full 32-key leaf splits into 16 and 17 keys, and
     * a non-root node that drops to 15 keys borrows from or merges with a sibling.
     */
    protected int mBucket2;

    /**
     * A TExtNode while all keys fit in one leaf, otherwise a TIntNode; set to null once the last
     * key is gone or after empty().
     */
    protected TNode mRoot;

    /**
     * Leftmost and rightmost leaves of the prev/next chain. findMin, findMax, the head/tail
     * positioning methods and minKey/maxKey read them without a descent.
     */
    protected TExtNode mHead;
    protected TExtNode mTail;

    /**
     * Number of stored values, not distinct keys: every insert adds one, and delete(key) subtracts
     * the size of the removed run.
     */
    protected int mCount;
    /**
     * Orders keys for every node search and for range bounds; mCompareVal is handed to mListVal
     * instead.
     */
    protected ICompare<KEY> mCompareKey;
    protected ICompare<VAL> mCompareVal;


    /**
     * Returns an unpositioned iterator; setHeadPosition or setTailPosition must place it on a leaf
     * before next or previous is called.
     */
    public TIteratorX<KEY, VAL> createIterator() {
        return new TBThickTreeXTIteratorX();
    }

    /**
     * Returns an unpositioned range iterator. setRangeIncPosition or setRangeDecPosition must
     * place it, and they also set its stopping bound.
     */
    public RIteratorX<KEY, VAL> createRIterator() {
        return new TBThickTreeXRIteratorX();
    }

    /*--------------------------------------------------------------------------
    Constructor
    --------------------------------------------------------------------------*/
    public TBThickTreeX(ICompare<KEY> compareKey, ICompare<VAL> comapreVal, int K) {
        // K fixes node sizes for the tree's whole life, because nodes allocate their arrays from
        // mKTotal. For example, K=4 gives nodes of up to 8 keys and 9 children, split at 4.
        mKTotal = K;
        mBucket = mKTotal * 2;
        mBucket2 = mKTotal;

        mRoot = null;
        mHead = null;
        mTail = null;
        mCount = 0;

        mCompareKey = compareKey;
        mCompareVal = comapreVal;

        // The value comparator goes to the list, so the list's own value search, used by
        // delete(key, val) through find, has it.
        mListVal.setCompare(comapreVal);
    }

    public TBThickTreeX(ICompare<KEY> compareKey, ICompare<VAL> comapreVal) {
        // Default order K=16, giving up to 32 keys per node.
        this(compareKey, comapreVal, 16);
    }

    /*--------------------------------------------------------------------------
    Destructor
    --------------------------------------------------------------------------*/
    public void destroy() {
        // Drops all keys and values, then clears the descent path so mPath keeps no references to
        // old nodes.
        empty();
        mPath.empty();
    }

    /*--------------------------------------------------------------------------
    	Thiết lập
    	Đầu vào
        - compareKey: nguồn so sánh khóa
        - compareVal: nguồn so sánh giá trị
    --------------------------------------------------------------------------*/
    public void setCompare(ICompare<KEY> compareKey, ICompare<VAL> compareVal) {
        mCompareKey = compareKey;
        mCompareVal = compareVal;

        // Keeps the list's comparator in step with mCompareVal. Replacing the key comparator on a
        // non-empty tree leaves existing nodes ordered by the old one.
        mListVal.setCompare(compareVal);
    }

    /*--------------------------------------------------------------------------
    	Xoá toàn bộ
    --------------------------------------------------------------------------*/
    public void empty() {
        // Walks every node depth-first from the root with an explicit stack, pushing the keys+1
        // children of each internal node. Nodes are only visited; the field resets below are what
        // release the tree.
        TStack<TNode> stack = new TStack<>();
        TNode node;

        if (mRoot != null) {
            stack.push(mRoot);

            while (!stack.isEmpty()) {
                node = stack.top();
                stack.pop();

                if (!node.leaf) {
                    for (int i = 0; i < node.keys + 1; i++) {
                        stack.push(((TIntNode) (node)).aChild[i]);
                    }
                }
            }

            // The reset happens only when a root existed, so empty() on an empty tree leaves
            // mListVal as it is.
            mRoot = null;
            mHead = null;
            mTail = null;
            mCount = 0;
            mListVal.empty();
        }
    }

    /*--------------------------------------------------------------------------
    	Có rỗng không
    --------------------------------------------------------------------------*/
    public boolean isEmpty() {
        // Emptiness is read from mRoot, which is cleared when the last key leaves the root leaf.
        return (mRoot == null);
    }

    /*--------------------------------------------------------------------------
    	Số lượng phần tử toàn bộ
    --------------------------------------------------------------------------*/
    public int count() {
        // Counts values, so three values stored under one key count as 3.
        return mCount;
    }

    /*--------------------------------------------------------------------------
    	Vị trí đầu
    --------------------------------------------------------------------------*/
    public boolean setHeadPosition(TIteratorX<KEY, VAL> it) {
        boolean result = false;

        // Fails on an empty tree and leaves the iterator untouched. Otherwise the iterator must
        // come from createIterator, since it is cast to the inner class.
        if (mRoot != null) {
            TBThickTreeXTIteratorX itTemp = (TBThickTreeXTIteratorX) it;

            itTemp.mCurr = mHead;
            itTemp.mCurrPos = 0;

            // Starts on the first value of the first key: the start of the head leaf's first run.
            itTemp.mListPos = itTemp.mCurr.aSPos[itTemp.mCurrPos];

            result = true;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
        Vị trí cuối.
    --------------------------------------------------------------------------*/
    public boolean setTailPosition(TIteratorX<KEY, VAL> it) {
        boolean result;

        if (mRoot == null) {
            result = false;
        } else {
            TBThickTreeXTIteratorX itTemp = (TBThickTreeXTIteratorX) it;

            itTemp.mCurr = mTail;
            // Starts on the last key of the tail leaf.
            itTemp.mCurrPos = itTemp.mCurr.keys - 1;

            // Uses the run's end position, so previous() walks that key's values from last to
            // first.
            itTemp.mListPos = itTemp.mCurr.aEPos[itTemp.mCurrPos];

            result = true;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
       Khởi tạo iterator đầu
       Trả về iterator
    --------------------------------------------------------------------------*/
    public TIteratorX<KEY, VAL> getHeadPosition() {
        TIteratorX<KEY, VAL> it;

        TBThickTreeXTIteratorX itTemp;

        if (mRoot == null) {
            it = null;
        } else {
            // Returns null for an empty tree instead of an unpositioned iterator.
            it = createIterator();
            itTemp = (TBThickTreeXTIteratorX) it;

            itTemp.mCurr = mHead;
            itTemp.mCurrPos = 0;

            itTemp.mListPos = itTemp.mCurr.aSPos[itTemp.mCurrPos];
        }

        return it;
    }

    /*--------------------------------------------------------------------------
        Khởi tạo iterator cuối
        Trả về iterator
    --------------------------------------------------------------------------*/
    public TIteratorX<KEY, VAL> getTailPosition() {
        TIteratorX<KEY, VAL> it;
        TBThickTreeXTIteratorX itTemp;

        if (mRoot == null) {
            it = null;
        } else {
            // Same as getHeadPosition, but placed on the last value of the last key, ready for
            // previous().
            it = createIterator();
            itTemp = (TBThickTreeXTIteratorX) it;

            itTemp.mCurr = mTail;
            itTemp.mCurrPos = itTemp.mCurr.keys - 1;

            itTemp.mListPos = itTemp.mCurr.aEPos[itTemp.mCurrPos];
        }

        return it;
    }

    /*--------------------------------------------------------------------------
        Chuyển tới vị trí khóa
    --------------------------------------------------------------------------*/
    public Object moveToKey(KEY key) {
        TNode node;
        Ref<Integer> refPos = new Ref<>();
        int pos;
        boolean bFound;
        int foundPos;

        Object lstPos = null;

        // Descends by key to one leaf and returns the start position of that key's run in
        // mListVal. Returns null when the key is absent or the tree is empty. The position can be
        // passed to next, prev and getAt.
        if (mRoot != null) {
            node = mRoot;

            while (!node.leaf) {
                bIntSearch((TIntNode) node, key, refPos);
                pos = refPos.get();
                node = ((TIntNode) node).aChild[pos];
            }

            bFound = bExtSearch((TExtNode) node, key, refPos);

            if (bFound) {
                foundPos = refPos.get();
                lstPos = ((TExtNode) node).aSPos[foundPos];
            }

            return lstPos;
        }

        return null;
    }

    /*--------------------------------------------------------------------------
        Lấy tới vị trí tiếp theo theo vị trí giá trị
        Đâu vào
            - pos: vị trí giá trị bên trong list
    --------------------------------------------------------------------------*/
    public Object next(Object pos) {
        // Steps one value forward in mListVal from pos. Since runs are stored in key order, the
        // result may be the first value of the next key.
        Ref<Object> refPos = new Ref<>(pos);

        if (refPos != null) {
            mListVal.getNext(refPos);
        }

        return refPos.get();
    }

    /*--------------------------------------------------------------------------
        Lấy tới vị trí trước đó theo vị trí giá trị
        Đâu vào
            -pos: vị trí giá trị bên trong list
    --------------------------------------------------------------------------*/
    public Object prev(Object pos) {
        // Steps one value backward in mListVal from pos, possibly into the previous key's run.
        Ref<Object> refPos = new Ref<>(pos);

        if (refPos != null) {
            mListVal.getPrev(refPos);
        }

        return refPos.get();
    }

    /*--------------------------------------------------------------------------
        Lấy giá trị thông qua vị trí danh sách
        Đầu vào
            pos: vị trí danh sách
        Đầu ra
            O val: giá trị nếu tìm thấy
        Trả về
            true/false
    --------------------------------------------------------------------------*/
    public boolean getAt(Object pos, Ref<VAL> val) {
        boolean result;

        // A null position, such as moveToKey returns for a missing key, gives false and leaves val
        // unchanged.
        if (pos == null) {
            result = false;
        } else {
            val.set(mListVal.getAt(pos));

            result = true;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
        Khởi tạo tìm kiếm theo khóa
        Đầu vào
            min: khóa bé nhất
            max: khóa lớn nhất
        Đầu ra
            rit: iterator tìm kiếm [min..max]
        Trả về
            - true: thành công
            - false: thất bại
    --------------------------------------------------------------------------*/
    public boolean setRangeIncPosition(RIteratorX<KEY, VAL> rit, KEY min, KEY max) {
        boolean result;

        if (mRoot == null) {
            result = false;
        } else {
            // Rejects ranges lying wholly outside the stored keys. With keys 10..50, [60,70] fails
            // because the max key 50 is below 60, and [1,5] fails because 5 is below the min key
            // 10.
            if (mCompareKey.compare(maxKey(), min) < 0 || mCompareKey.compare(max, minKey()) < 0) {
                result = false;
            } else {
                TBThickTreeXRIteratorX ritTemp = (TBThickTreeXRIteratorX) rit;

                Ref<Integer> refPos = new Ref<>();
                int pos;

                TNode node = mRoot;

                // Descends toward min. bIntSearch sends a key equal to a separator into the right
                // child.
                while (!node.leaf) {
                    bIntSearch((TIntNode) node, min, refPos);
                    pos = refPos.get();
                    node = ((TIntNode) node).aChild[pos];
                }

                boolean bFound = bExtSearch((TExtNode) node, min, refPos);

                ritTemp.mCurr = (TExtNode) node;

                if (bFound) {
                    int foundPos = refPos.get();

                    ritTemp.mCurrPos = foundPos;
                } else {
                    // When min is absent, refPos is the index of the first larger key. If that
                    // index is past the leaf's end, the start is the first key of the next leaf:
                    // leaf [10,20,30] with min 35 moves to the next leaf's index 0.
                    if (refPos.get() == node.keys) {
                        ritTemp.mCurr = ritTemp.mCurr.next;

                        if (ritTemp.mCurr == null) {
                            return false;
                        }

                        ritTemp.mCurrPos = 0;
                    } else {
                        ritTemp.mCurrPos = refPos.get();
                    }
                }

                // The start may already exceed max. Keys 10,20,30 with range [12,15] start at 20;
                // hasNext then compares 20 against mPivot and yields nothing.
                ritTemp.mListPos = ritTemp.mCurr.aSPos[ritTemp.mCurrPos];

                // Upper bound that hasNext checks before each step; forward iteration stops once
                // the current key is above max.
                ritTemp.mPivot = max;

                result = true;
            }
        }

        return result;
    }

    /*--------------------------------------------------------------------------
    	Khởi tạo iterator cuối từ cận trên
    	Đầu vào
            min: khóa bé nhất
    		max: khóa lớn nhất
    	Đầu ra
    		rit: iterator tìm kiếm [min..max]
    	Trả về
    		- true: thành công
    		- false: thất bại
    --------------------------------------------------------------------------*/
    public boolean setRangeDecPosition(RIteratorX<KEY, VAL> rit, KEY min, KEY max) {
        boolean result;

        if (mRoot == null) {
            result = false;
        } else {
            if (mCompareKey.compare(maxKey(), min) < 0 || mCompareKey.compare(max, minKey()) < 0) {
                result = false;
            } else {
                TBThickTreeXRIteratorX ritTemp = (TBThickTreeXRIteratorX) rit;

                Ref<Integer> refPos = new Ref<>();
                int pos;

                TNode node = mRoot;

                // Descends toward max, mirroring the min descent in setRangeIncPosition.
                while (!node.leaf) {
                    bIntSearch((TIntNode) node, max, refPos);
                    pos = refPos.get();
                    node = ((TIntNode) node).aChild[pos];
                }

                boolean bFound = bExtSearch((TExtNode) node, max, refPos);

                ritTemp.mCurr = (TExtNode) node;

                if (bFound) {
                    int foundPos = refPos.get();

                    ritTemp.mCurrPos = foundPos;
                } else {
                    // When max is absent, refPos is the first key larger than max, so the start is
                    // the key before it. At index 0 that key is the previous leaf's last one.
                    // Example: leaf [10,20,30] with max 25 starts at 20.
                    if (refPos.get() == 0) {
                        ritTemp.mCurr = ritTemp.mCurr.prev;

                        if (ritTemp.mCurr == null) {
                            return false;
                        }

                        ritTemp.mCurrPos = ritTemp.mCurr.keys - 1;
                    } else {
                        ritTemp.mCurrPos = refPos.get() - 1;
                    }
                }

                // Starts at the run's end, so previous() yields all of that key's values before
                // moving left.
                ritTemp.mListPos = ritTemp.mCurr.aEPos[ritTemp.mCurrPos];

                // Lower bound for hasPrevious; backward iteration stops once the current key is
                // below min.
                ritTemp.mPivot = min;

                result = true;
            }
        }

        return result;
    }

    /*--------------------------------------------------------------------------
    	Chèn khóa + giá trị
    	Đầu vào
    		- key: khóa
    		- val: giá trị
    	Trả về
    		vị trí chèn trong list giá trị
    --------------------------------------------------------------------------*/
    public Object insert(KEY key, VAL val) {
        TNode node;
        TExtNode extNode;
        TIntNode intNode;

        int i, pos, posPrev;

        boolean bBreak = false;
        TPath path;

        Ref<Object> refListPos;
        Object lstPos = null;

        Ref<KEY> pivotKey = new Ref<>();
        Ref<TNode> refNode = new Ref<>();
        Ref<Integer> refPos = new Ref<>();

        TNode newNode;
        TExtNode curr;

        // findPos also fills mPath with the descent, which the split branch below pops to push
        // pivots upward.
        if (findPos(key, refNode, refPos)) {
            node = refNode.get();
            pos = refPos.get();
            extNode = (TExtNode) node;
            // Existing key: the value is linked after the run's current end and becomes the new
            // end. A key's values therefore stay in insertion order, and no node changes shape.
            extNode.aEPos[pos] = mListVal.insertAfter(extNode.aEPos[pos], val);

            mCount++;
            lstPos = extNode.aEPos[pos];
        } else {
            node = refNode.get();

            if (node == null) //Cây rỗng
            {
                // First key of an empty tree: one leaf becomes root, head and tail, and its
                // one-value run is added to the list.
                extNode = (TExtNode) newExtNode();
                extNode.prev = null;
                extNode.next = null;
                extNode.keys = 1;

                extNode.aKey[0] = key;

                extNode.aSPos[0] = mListVal.addTail(val);
                extNode.aEPos[0] = extNode.aSPos[0];

                mCount++;
                lstPos = extNode.aSPos[0];
                mHead = extNode;
                mTail = extNode;
                mRoot = extNode;
            } else {
                // The leaf has room: slot pos is opened by shifting later entries one place right.
                if (((TExtNode) node).keys < mBucket) {
                    pos = refPos.get();
                    extNode = (TExtNode) node;
                    extNode.keys++;

                    for (i = extNode.keys - 1; i > pos; i--) {
                        extNode.aKey[i] = extNode.aKey[i - 1];
                        extNode.aSPos[i] = extNode.aSPos[i - 1];
                        extNode.aEPos[i] = extNode.aEPos[i - 1];
                    }
                    //Chèn vào
                    extNode.aKey[pos] = key;

                    // The new run goes right after the previous key's run in this leaf. At pos 0
                    // it goes after the last run of the previous leaf, and only in the leftmost
                    // leaf at pos 0 does it become the list head. This keeps list order equal to
                    // key order.
                    posPrev = pos - 1;

                    if (posPrev >= 0) {
                        extNode.aSPos[pos] = mListVal.insertAfter(extNode.aEPos[posPrev], val);
                        extNode.aEPos[pos] = extNode.aSPos[pos];
                        lstPos = extNode.aSPos[pos];
                    } else {
                        curr = extNode.prev;

                        if (curr != null) {
                            extNode.aSPos[pos] = mListVal.insertAfter(curr.aEPos[curr.keys - 1], val);
                            extNode.aEPos[pos] = extNode.aSPos[pos];
                            lstPos = extNode.aSPos[pos];
                        } else {
                            extNode.aSPos[pos] = mListVal.addHead(val);
                            extNode.aEPos[pos] = extNode.aSPos[pos];
                            lstPos = extNode.aSPos[pos];
                        }
                    }
                } else {
                    // Full leaf with 2K keys: scaterExt splits it and returns the new right leaf,
                    // whose first key comes back in pivotKey for the parent.
                    pos = refPos.get();
                    refListPos = new Ref<>(lstPos);
                    newNode = (TNode) scaterExt((TExtNode) node, key, val, pos, pivotKey, refListPos);
                    lstPos = refListPos.get();

                    // Walks back up the recorded path. A parent with room takes pivotKey at pos
                    // and the new node as child pos+1. A full parent is split by scaterInt, which
                    // returns its new right half and replaces pivotKey with the next key to push
                    // up.
                    while (!mPath.isEmpty() && !bBreak) {
                        path = mPath.top();
                        mPath.pop();

                        node = path.node;
                        intNode = (TIntNode) node;
                        pos = path.pos;

                        if (node.keys < mBucket) {
                            node.keys++;

                            for (i = node.keys - 1; i > pos; i--) {
                                intNode.aKey[i] = intNode.aKey[i - 1];
                                intNode.aChild[i + 1] = intNode.aChild[i];
                            }

                            intNode.aKey[pos] = pivotKey.get();
                            intNode.aChild[pos + 1] = newNode;

                            bBreak = true;

                            break;
                        } else {
                            newNode = (TNode) scaterInt(intNode, newNode, pos, pivotKey);
                        }
                    }

                    // If no ancestor had room, node is the last one popped, which is the root, or
                    // the root leaf itself when mPath was empty. A new root with one key and two
                    // children then grows the tree by one level.
                    if (node == mRoot) {
                        if (!bBreak) {
                            intNode = (TIntNode) newIntNode();
                            intNode.keys = 1;
                            intNode.aKey[0] = pivotKey.get();
                            intNode.aChild[0] = node;
                            intNode.aChild[1] = newNode;
                            mRoot = intNode;
                        }
                    }

                    mPath.empty();
                }

                // Counts the new value for both the room and split branches; the empty-tree branch
                // counted it above.
                mCount++;
            }
        }

        return lstPos;
    }

    /*--------------------------------------------------------------------------
        Xoá đích danh
        Đầu vào
            - key: khóa
            - val: giá trị
        Trả về
            - true: thành công
            - false: thất bại
    --------------------------------------------------------------------------*/
    public boolean delete(KEY key, VAL val) {
        Object lstFrom;
        Object lstTo;
        TExtNode extNode;
        Object lstCurr = null;
        Object lstNew = null;
        Ref<Object> refList = new Ref<>();
        boolean result;
        int pos;
        Object newLstPos;

        Ref<TNode> refNode = new Ref<>();
        Ref<Integer> refPos = new Ref<>();

        int i;

        // Looks for val only within the key's run [aSPos, aEPos], so an equal value stored under
        // another key is not touched.
        if (findPos(key, refNode, refPos)) {
            extNode = (TExtNode) refNode.get();
            pos = refPos.get();

            lstFrom = extNode.aSPos[pos];
            lstTo = extNode.aEPos[pos];

            try {
                // An exception from the list search is printed and treated as not found, since
                // lstCurr stays null.
                lstNew = mListVal.find(val, lstFrom, lstTo);
                lstCurr = lstNew;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (lstCurr != null) {
                // The key's only value: both ends are cleared, which marks the key for removal
                // from the leaf below.
                if (lstFrom == lstTo) {
                    extNode.aSPos[pos] = null;
                    extNode.aEPos[pos] = null;
                } else {
                    // Removing a run's first or last value moves that end inward to its neighbour
                    // in the run; a middle value needs no end update. Example: run v1,v2,v3 losing
                    // v1 now starts at v2.
                    if (lstCurr == lstFrom) {
                        refList.set(lstNew);
                        mListVal.getNext(refList);
                        newLstPos = refList.get();
                        extNode.aSPos[pos] = newLstPos;
                    } else {
                        if (lstCurr == lstTo) {
                            refList.set(lstNew);
                            mListVal.getPrev(refList);
                            newLstPos = refList.get();
                            extNode.aEPos[pos] = newLstPos;
                        }
                    }
                }

                // The list node is unlinked only after the run ends have been moved off it.
                mListVal.removeAt(lstCurr);
            }

            // A cleared start means the key has no values left, so its slot is closed by shifting
            // later entries left.
            if (extNode.aSPos[pos] == null) {
                extNode.keys--;

                for (i = pos; i < extNode.keys; i++) {
                    extNode.aKey[i] = extNode.aKey[i + 1];
                    extNode.aSPos[i] = extNode.aSPos[i + 1];
                    extNode.aEPos[i] = extNode.aEPos[i + 1];
                }

                // Below K keys, a non-root leaf borrows or merges through gatherExternal, using
                // the mPath left by findPos. A merge takes a child away from the parent, which
                // gatherInternals then repairs up the path.
                if (extNode.keys < mBucket2) {
                    boolean bContinue = gatherExternal(extNode);

                    if (bContinue) {
                        gatherInternals();
                    }
                }
            }

            // Decrements only when a value was really removed; a missing val returns false and
            // leaves the tree as it was.
            if (lstCurr != null) mCount--;

            result = lstCurr != null;
        } else {
            result = false;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
    	Xoá theo khóa
    	Đầu vào
    		- key: khóa
    	Trả về
    		- true: thành công
    		- false: thất bại
    --------------------------------------------------------------------------*/
    public boolean delete(KEY key) {
        TExtNode extNode;
        Object lstFrom;
        Object lstTo;
        boolean result;
        int pos;
        boolean bContinue;
        int i;
        int count;

        Ref<TNode> refNode = new Ref<>();
        Ref<Integer> refPos = new Ref<>();

        if (findPos(key, refNode, refPos)) {
            extNode = (TExtNode) refNode.get();
            pos = refPos.get();

            lstFrom = extNode.aSPos[pos];
            lstTo = extNode.aEPos[pos];

            // Removes the key's whole run from the list at once; the returned count is subtracted
            // from mCount below.
            count = mListVal.remove(lstFrom, lstTo);

            // The key always loses its entry here, so the test below always passes and the same
            // rebalancing as in delete(key, val) runs.
            extNode.aSPos[pos] = null;
            extNode.aEPos[pos] = null;

            if (extNode.aSPos[pos] == null) {
                extNode.keys--;

                for (i = pos; i < extNode.keys; i++) {
                    extNode.aKey[i] = extNode.aKey[i + 1];
                    extNode.aSPos[i] = extNode.aSPos[i + 1];
                    extNode.aEPos[i] = extNode.aEPos[i + 1];
                }

                if (extNode.keys < mBucket2) {
                    bContinue = gatherExternal(extNode);

                    if (bContinue) {
                        gatherInternals();
                    }
                }
            }

            mCount -= count;

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
    	Kiểm tra khóa có tồn tại không
    	Đầu vào
    		- key: khóa
    	Trả về
    		- true/false
    --------------------------------------------------------------------------*/
    public boolean checkAtKey(KEY key) {
        TNode node;
        Ref<Integer> refPos = new Ref<>();
        int pos;
        boolean bFound;

        if (mRoot != null) {
            // Same descent as moveToKey, but only reports whether the key exists.
            node = mRoot;

            while (!node.leaf) {
                bIntSearch((TIntNode) node, key, refPos);
                pos = refPos.get();
                node = ((TIntNode) node).aChild[pos];
            }

            bFound = bExtSearch((TExtNode) node, key, refPos);

            return bFound;
        }

        return false;
    }

    /*--------------------------------------------------------------------------
        Tìm khóa bé nhất
        Đầu ra
            - key: khóa bé nhất
            - val: giá trị tương ứng khóa bé nhất
        Trả về
            - true: thành công
            - false: thất bại
    --------------------------------------------------------------------------*/
    public boolean findMin(Ref<KEY> key, Ref<VAL> val) {
        boolean result = false;

        if (mRoot != null) {
            // The smallest key is the head leaf's first entry; the value returned is the first
            // value of its run.
            key.set(mHead.aKey[0]);
            val.set(mListVal.getAt(mHead.aSPos[0]));

            result = true;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
        Tìm khóa lớn nhất
        Đầu ra
            - key: khóa lớn nhất
            - val: giá trị tương ứng khóa lớn nhất
        Trả về
            - true: thành công
            - false: thất bại
    --------------------------------------------------------------------------*/
    public boolean findMax(Ref<KEY> key, Ref<VAL> val) {
        boolean result;

        if (mRoot == null) {
            result = false;
        } else {
            // The largest key is the tail leaf's last entry; the value returned is the last value
            // of its run.
            key.set(mTail.aKey[mTail.keys - 1]);
            val.set(mListVal.getAt(mTail.aEPos[mTail.keys - 1]));

            result = true;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
        Tìm khóa
        Đầu vào
            key: khóa
        Đầu ra
            refNode: nút tìm được
            refPos: vị trí khóa đầu tiên tìm được
    --------------------------------------------------------------------------*/
    protected boolean findPos(KEY key, Ref<TNode> refNode, Ref<Integer> refPos) {
        Ref<Integer> pos;

        TNode node;
        TPath path;
        boolean bExtSearch;

        if (mRoot != null) {
            // pos starts at -1; every search step overwrites it.
            pos = new Ref<>(-1);
            node = mRoot;
            // The path is rebuilt from the root on every call, recording for each internal node
            // the child index taken. Callers can later reach each ancestor and the leaf's siblings
            // through it.
            mPath.empty();

            while (!node.leaf) {
                bIntSearch((TIntNode) node, key, pos);
                path = new TPath();
                path.pos = pos.get();
                path.node = node;

                mPath.push(path);

                node = ((TIntNode) node).aChild[pos.get()];
            }

            // Returns true when the key is in the leaf, with refPos its index; otherwise refPos is
            // where it would be inserted. For an empty tree the node is null and the position -1,
            // which insert uses to create the first leaf.
            bExtSearch = bExtSearch((TExtNode) node, key, pos);

            refNode.set(node);
            refPos.set(pos.get());

            return bExtSearch;
        } else {
            refNode.set(null);
            refPos.set(-1);
        }

        return false;
    }

    /*--------------------------------------------------------------------------
        Chèn sau list External
        Đầu vào
            - src: nút list External nguồn
            - newNode: nút mới
    --------------------------------------------------------------------------*/
    protected void insertAfter(TExtNode src, TExtNode newNode) {
        // Links newNode right after src in the leaf chain, moving mTail when src was the last
        // leaf.
        if (src == mTail) {
            newNode.next = null;
            mTail = newNode;
        } else {
            newNode.next = src.next;
            src.next.prev = newNode;
        }

        src.next = newNode;
        newNode.prev = src;
    }

    /*--------------------------------------------------------------------------
        Xoá trong list External
        Đầu vào
            - node: nút bị xoá
    --------------------------------------------------------------------------*/
    protected void removeAt(TExtNode node) {
        // Unlinks node from the leaf chain. node must have a left neighbour, which holds for both
        // callers in gatherExternal because each removes the right one of two sibling leaves.
        if (node == mTail) {
            mTail = node.prev;
            mTail.next = null;
        } else {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }
    }

    /*--------------------------------------------------------------------------
        Scater Ext: tách node External
        Đầu vào
            - src: nút External nguồn
            - key: khóa muốn chèn
            - val: giá trị chèn
            - pos: vị trí chèn lúc chứa đầy
        O
            - pivotKey: khóa phân chia (sẽ push lên nút nội)
            - lstPos: vị trí chèn trong list giá trị
    --------------------------------------------------------------------------*/
    protected Object scaterExt(TExtNode src, KEY key, VAL val, int pos, Ref<KEY> pivotKey, Ref<Object> lstPos) {
        TExtNode newNode;
        KEY saveKey = key;
        Object saveSPos;
        Object saveEPos;
        int i;

        // Splits a full leaf of 2K keys plus the new key into src with K keys and a new right leaf
        // with K+1. pivotKey receives the new leaf's first key. The three branches differ only in
        // where pos falls relative to K.
        newNode = (TExtNode) newExtNode();

        // The new key lands in the right half. With K=2, leaf [a,b,c,d] and pos 3, the new leaf is
        // [c,x,d], src keeps [a,b] and the pivot is c; x's value goes after c's run.
        if (pos > mBucket2) {
            pivotKey.set(src.aKey[mBucket2]);

            for (i = mBucket2; i < pos; i++) {
                newNode.aKey[i - mBucket2] = src.aKey[i];
                newNode.aSPos[i - mBucket2] = src.aSPos[i];
                newNode.aEPos[i - mBucket2] = src.aEPos[i];
            }

            newNode.aKey[pos - mBucket2] = saveKey;
            newNode.aSPos[pos - mBucket2] = mListVal.insertAfter(src.aEPos[pos - 1], val);
            newNode.aEPos[pos - mBucket2] = newNode.aSPos[pos - mBucket2];
            lstPos.set(newNode.aSPos[pos - mBucket2]);

            for (i = pos + 1; i <= mBucket; i++) {
                newNode.aKey[i - mBucket2] = src.aKey[i - 1];
                newNode.aSPos[i - mBucket2] = src.aSPos[i - 1];
                newNode.aEPos[i - mBucket2] = src.aEPos[i - 1];
            }
        } else if (pos < mBucket2) {
            // The new key lands in the left half, pushing src's key K-1 out to the new leaf. With
            // K=2 and pos 0, src becomes [x,a], the new leaf is [b,c,d] and the pivot is b; x's
            // value goes before a's run.
            pivotKey.set(src.aKey[mBucket2 - 1]);

            saveSPos = src.aSPos[mBucket2 - 1];
            saveEPos = src.aEPos[mBucket2 - 1];

            for (i = mBucket2; i >= pos + 2; i--) {
                src.aKey[i - 1] = src.aKey[i - 2];
                src.aSPos[i - 1] = src.aSPos[i - 2];
                src.aEPos[i - 1] = src.aEPos[i - 2];
            }

            src.aKey[pos] = saveKey;
            src.aSPos[pos] = mListVal.insertBefore(src.aSPos[pos], val);
            src.aEPos[pos] = src.aSPos[pos];
            lstPos.set(src.aSPos[pos]);

            newNode.aKey[0] = pivotKey.get();
            newNode.aSPos[0] = saveSPos;
            newNode.aEPos[0] = saveEPos;

            for (i = 1; i <= mBucket2; i++) {
                newNode.aKey[i] = src.aKey[mBucket2 + i - 1];
                newNode.aSPos[i] = src.aSPos[mBucket2 + i - 1];
                newNode.aEPos[i] = src.aEPos[mBucket2 + i - 1];
            }
        } else {
            // The new key lands exactly at the split and becomes both the new leaf's first key and
            // the pivot. With K=2 and pos 2, src keeps [a,b] and the new leaf is [x,c,d]; x's
            // value goes before c's run.
            pivotKey.set(saveKey);

            newNode.aKey[0] = saveKey;

            newNode.aSPos[0] = mListVal.insertBefore(src.aSPos[mBucket2], val);
            newNode.aEPos[0] = newNode.aSPos[0];
            lstPos.set(newNode.aSPos[0]);

            for (i = 1; i <= mBucket2; i++) {
                newNode.aKey[i] = src.aKey[mBucket2 + i - 1];
                newNode.aSPos[i] = src.aSPos[mBucket2 + i - 1];
                newNode.aEPos[i] = src.aEPos[mBucket2 + i - 1];
            }
        }

        // The left half always ends with K keys and the right with K+1, which accounts for all
        // 2K+1 entries.
        src.keys = mBucket2;
        newNode.keys = mBucket2 + 1;

        // Chaining the new leaf after src keeps the prev/next order that the iterators follow.
        insertAfter(src, newNode);

        return newNode;
    }

    /*--------------------------------------------------------------------------
        Scater Int: tách node Int
        Đầu vào
            - src: nút Int nguồn
            - childGE: nút con phải lớn hơn khóa tách
            - pos: vị trí nút con
        O
            - pivotKey: khóa phân chia (sẽ push lên cha)
    --------------------------------------------------------------------------*/
    protected Object scaterInt(TIntNode src, TNode childGE, int pos, Ref<KEY> pivotKey) {
        // Splits a full internal node (2K keys, 2K+1 children) while inserting pivotKey at key pos
        // and childGE as child pos+1. src keeps K keys, the new right node gets K, and the middle
        // one of the 2K+1 keys is returned in pivotKey for the parent.
        KEY saveKey = pivotKey.get();
        TIntNode newNode;
        TNode saveChild = childGE;
        TNode node;
        int i;

        newNode = (TIntNode) newIntNode();

        // Insertion in the right half: src's key K goes up and its child K+1 becomes the new
        // node's child 0. With K=2, keys k0..k3 and pos 3, src keeps k0,k1, the new node gets keys
        // s,k3 with children c3,childGE,c4, and k2 goes up.
        if (pos > mBucket2) {
            pivotKey.set(src.aKey[mBucket2]);
            node = src.aChild[mBucket2 + 1];

            for (i = mBucket2 + 1; i < pos; i++) {
                newNode.aChild[i - mBucket2] = src.aChild[i + 1];
                newNode.aKey[i - mBucket2 - 1] = src.aKey[i];
            }

            newNode.aChild[pos - mBucket2] = saveChild;
            newNode.aKey[pos - mBucket2 - 1] = saveKey;

            for (i = pos + 1; i <= mBucket; i++) {
                newNode.aChild[i - mBucket2] = src.aChild[i];
                newNode.aKey[i - mBucket2 - 1] = src.aKey[i - 1];
            }
        } else if (pos < mBucket2) {
            // Insertion in the left half: src's key K-1 goes up. Child K is saved before the shift
            // overwrites its slot, and becomes the new node's child 0. With K=2 and pos 0, src
            // gets keys s,k0, the new node gets k2,k3, and k1 goes up.
            pivotKey.set(src.aKey[mBucket2 - 1]);

            node = src.aChild[mBucket2];

            for (i = mBucket2; i >= pos + 2; i--) {
                src.aChild[i] = src.aChild[i - 1];
                src.aKey[i - 1] = src.aKey[i - 2];
            }

            src.aChild[pos + 1] = saveChild;
            src.aKey[pos] = saveKey;

            for (i = 1; i <= mBucket2; i++) {
                newNode.aChild[i] = src.aChild[mBucket2 + i];
                newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
            }
        } else {
            // Insertion at the split: the incoming key itself goes up and its child becomes the
            // new node's child 0.
            pivotKey.set(saveKey);

            node = saveChild;

            for (i = 1; i <= mBucket2; i++) {
                newNode.aChild[i] = src.aChild[mBucket2 + i];
                newNode.aKey[i - 1] = src.aKey[mBucket2 + i - 1];
            }
        }

        // Both halves end with K keys and K+1 children, one key having gone up.
        src.keys = mBucket2;

        newNode.keys = mBucket2;
        newNode.aChild[0] = node;

        return newNode;
    }

    /*--------------------------------------------------------------------------
        Gather Ext: gập node External
        Đầu vào
            - node: nút Ext nguồn
        Trả về
            - true: tiếp tục thực hiện gập ở nút cấp cao hơn
            - false: kết thúc
    --------------------------------------------------------------------------*/
    protected boolean gatherExternal(TExtNode node) {
        TPath path;
        TExtNode lNode;
        TExtNode rNode;
        KEY key;
        int i;
        boolean result;
        int nLPos;
        int nRPos;
        Object lstSPos;
        Object lstEPos;

        // A root leaf may shrink to a single key; when it loses its last key the tree becomes
        // empty. Nothing above it needs repair, so false is returned.
        if (node == mRoot) {
            if (mRoot.keys == 0) {
                mRoot = null;
            }

            result = false;
        } else {
            // The parent step is only peeked, not popped, so gatherInternals can still pop it and
            // drop a separator after a merge.
            path = mPath.top();

            // The rightmost child has no right sibling, so it uses the left one; every other child
            // uses its right sibling.
            if (path.pos == path.node.keys) {
                nLPos = path.pos - 1;
                lNode = (TExtNode) (((TIntNode) (path.node)).aChild[nLPos]);

                // The left sibling has more than K keys: its last key and run move to the front of
                // node. The parent separator between the two leaves is then reset to that key, now
                // node's first. No merge took place, so false is returned.
                if (lNode.keys > mBucket2) {
                    key = lNode.aKey[lNode.keys - 1];

                    lstSPos = lNode.aSPos[lNode.keys - 1];
                    lstEPos = lNode.aEPos[lNode.keys - 1];
                    lNode.keys--;

                    node.keys++;

                    for (i = node.keys - 1; i > 0; i--) {
                        node.aKey[i] = node.aKey[i - 1];
                        node.aSPos[i] = node.aSPos[i - 1];
                        node.aEPos[i] = node.aEPos[i - 1];
                    }

                    node.aKey[0] = key;
                    node.aSPos[0] = lstSPos;
                    node.aEPos[0] = lstEPos;

                    (((TIntNode) (path.node)).aKey[nLPos]) = key;

                    return false;
                } else {
                    // The left sibling has exactly K keys: node's entries are appended to it,
                    // giving 2K-1 keys in total, and node leaves the leaf chain. Returning true
                    // tells the caller that the parent must lose a separator and a child.
                    for (i = 0; i < node.keys; i++) {
                        lNode.aKey[lNode.keys] = node.aKey[i];
                        lNode.aSPos[lNode.keys] = node.aSPos[i];
                        lNode.aEPos[lNode.keys] = node.aEPos[i];
                        lNode.keys++;
                    }

                    removeAt(node);
                }
            } else {
                nRPos = path.pos + 1;
                rNode = (TExtNode) (((TIntNode) (path.node)).aChild[nRPos]);

                // The right sibling has more than K keys: its first key and run move to the end of
                // node. The parent separator at path.pos is then set to the right sibling's new
                // first key.
                if (rNode.keys > mBucket2) {
                    key = rNode.aKey[0];

                    lstSPos = rNode.aSPos[0];
                    lstEPos = rNode.aEPos[0];

                    rNode.keys--;

                    for (i = 0; i < rNode.keys; i++) {
                        rNode.aKey[i] = rNode.aKey[i + 1];
                        rNode.aSPos[i] = rNode.aSPos[i + 1];
                        rNode.aEPos[i] = rNode.aEPos[i + 1];
                    }

                    node.aKey[node.keys] = key;
                    node.aSPos[node.keys] = lstSPos;
                    node.aEPos[node.keys] = lstEPos;
                    node.keys++;

                    ((TIntNode) (path.node)).aKey[path.pos] = rNode.aKey[0];

                    return false;
                } else {
                    // The right sibling has exactly K keys: its entries are appended to node,
                    // which keeps its place, and the right leaf is unlinked.
                    for (i = 0; i < rNode.keys; i++) {
                        node.aKey[node.keys] = rNode.aKey[i];
                        node.aSPos[node.keys] = rNode.aSPos[i];
                        node.aEPos[node.keys] = rNode.aEPos[i];

                        node.keys++;
                    }

                    removeAt(rNode);
                }
            }

            // A merge happened, so the parent step still on mPath must be repaired.
            result = true;
        }

        return result;
    }

    /*--------------------------------------------------------------------------
        Gather Int: gập các node Int theo đường dẫn
    --------------------------------------------------------------------------*/
    protected void gatherInternals() {
        TIntNode node = null;

        TIntNode parent;

        TIntNode lNode;
        TIntNode rNode;
        TNode save;
        TPath path;
        KEY key;
        int pos;
        int i;

        // Repairs ancestors bottom-up after a leaf merge. Each popped node drops the separator and
        // child of the node that was merged away: key pos and child pos+1, or the last key and
        // last child when pos was the last child.
        while (!mPath.isEmpty()) {
            path = mPath.top();
            mPath.pop();

            pos = path.pos;
            node = (TIntNode) (path.node);
            node.keys--;

            // When pos equals the new key count, the removed pair was last, so decrementing keys
            // alone drops it.
            if (pos < node.keys) {
                for (i = pos; i < node.keys; i++) {
                    node.aKey[i] = node.aKey[i + 1];
                    node.aChild[i + 1] = node.aChild[i + 2];
                }
            }

            // Still at K keys or more, so no ancestor needs repair.
            if (node.keys >= mBucket2) {
                break;
            }

            // The parent is peeked, so the next loop pass pops it if this node ends up merged into
            // a sibling.
            if (!mPath.isEmpty()) {
                path = mPath.top();
                parent = (TIntNode) (path.node);

                if (path.pos == parent.keys) {
                    pos = path.pos - 1;
                    lNode = (TIntNode) (parent.aChild[pos]);

                    // Rotation from the left sibling: its last child moves to node's front, the
                    // parent separator comes down as node's first key, and the sibling's last key
                    // goes up as the new separator.
                    if (lNode.keys > mBucket2) {
                        key = lNode.aKey[lNode.keys - 1];
                        save = lNode.aChild[lNode.keys];
                        lNode.keys--;

                        node.keys++;
                        node.aChild[node.keys] = node.aChild[node.keys - 1];

                        for (i = node.keys - 1; i > 0; i--) {
                            node.aKey[i] = node.aKey[i - 1];
                            node.aChild[i] = node.aChild[i - 1];
                        }

                        node.aKey[0] = parent.aKey[pos];
                        node.aChild[0] = save;

                        parent.aKey[pos] = key;

                        return;
                    } else {
                        // Merge into the left sibling with the parent separator between the two
                        // key sets. lNode gains node.keys+1 keys and node.keys+1 children, and the
                        // loop continues by removing that separator from the parent.
                        lNode.aKey[lNode.keys] = parent.aKey[pos];
                        lNode.keys++;
                        lNode.aChild[lNode.keys] = node.aChild[0];

                        for (i = 0; i < node.keys; i++) {
                            lNode.aKey[lNode.keys] = node.aKey[i];
                            lNode.aChild[lNode.keys + 1] = node.aChild[i + 1];
                            lNode.keys++;
                        }
                    }
                } else {
                    pos = path.pos + 1;
                    rNode = (TIntNode) (parent.aChild[pos]);

                    // Rotation from the right sibling: its first child moves to node's end, the
                    // parent separator comes down as node's last key, and the sibling's first key
                    // goes up.
                    if (rNode.keys > mBucket2) {
                        key = rNode.aKey[0];
                        save = rNode.aChild[0];

                        rNode.keys--;

                        for (i = 0; i < rNode.keys; i++) {
                            rNode.aKey[i] = rNode.aKey[i + 1];
                            rNode.aChild[i] = rNode.aChild[i + 1];
                        }

                        rNode.aChild[rNode.keys] = rNode.aChild[rNode.keys + 1];

                        node.aKey[node.keys] = parent.aKey[path.pos];
                        node.keys++;
                        node.aChild[node.keys] = save;

                        parent.aKey[path.pos] = key;

                        return;
                    } else {
                        // Merge the right sibling into node with the parent separator between
                        // them. The next pass pops the parent and removes that separator and the
                        // right child.
                        node.aKey[node.keys] = parent.aKey[path.pos];
                        node.keys++;
                        node.aChild[node.keys] = rNode.aChild[0];

                        for (i = 0; i < rNode.keys; i++) {
                            node.aKey[node.keys] = rNode.aKey[i];
                            node.aChild[node.keys + 1] = rNode.aChild[i + 1];
                            node.keys++;
                        }
                    }
                }
            } else {
                // node is the root. An internal root may fall below K keys, but a root with no
                // keys is replaced by its only child, lowering the tree by one level.
                if (node.keys == 0) {
                    mRoot = (TNode) (node.aChild[0]);
                }

                break;
            }
        }
    }

    /*--------------------------------------------------------------------------
    	Tìm kiếm Int
    	Đầu vào
    		- intNode: nút Int
    		- key: khóa cần tìm
    	Đầu ra
    		- refPos: vị trí tìm kiếm được
        Trả về
            - true/false
    --------------------------------------------------------------------------*/
    protected boolean bIntSearch(TIntNode intNode, KEY key, Ref<Integer> refPos) {
        // Binary search over separators. A key equal to aKey[m] follows child m+1, because splits
        // push up the first key of the right half. Example with separators [10,20,30]: key 20
        // gives child 2, key 25 gives 2, and key 5 gives 0.
        int lb;
        int ub;
        int m = 0;
        boolean bFound = false;

        /* Binary search */
        lb = 0;
        ub = intNode.keys - 1;

        while (lb <= ub) {
            m = (lb + ub) / 2;

            if (mCompareKey.compare(key, intNode.aKey[m]) < 0) {
                ub = m - 1;
            } else if (mCompareKey.compare(intNode.aKey[m], key) >= 0) {
                bFound = true;
                break;
            } else {
                lb = m + 1;
            }
        }

        // Not found: lb counts the separators below key, which is also the child index to descend
        // into.
        if (!bFound) {
            refPos.set(lb);
        } else {
            if (!intNode.leaf) {
                refPos.set(m + 1);
            } else {
                refPos.set(m);
            }
        }

        return bFound;
    }

    /*--------------------------------------------------------------------------
    	Tìm kiếm Ext
    	Đầu vào
    		- extNode: nút Ext
    		- key: khóa cần tìm
    	Đầu ra
    		- refPos: vị trí tìm kiếm được
    	Trả về
    		- true/false
    --------------------------------------------------------------------------*/
    protected boolean bExtSearch(TExtNode extNode, KEY key, Ref<Integer> refPos) {
        // The same binary search on a leaf: a match gives the key's own index, a miss gives the
        // insertion index. Example with leaf [10,20,30]: key 20 gives 1, and key 25 gives 2 with
        // false.
        int lb;
        int ub;
        int m = 0;
        boolean bFound = false;

        /* Binary search */
        lb = 0;
        ub = extNode.keys - 1;

        while (lb <= ub) {
            m = (lb + ub) / 2;

            if (mCompareKey.compare(key, extNode.aKey[m]) < 0) {
                ub = m - 1;
            } else if (mCompareKey.compare(extNode.aKey[m], key) >= 0) {
                bFound = true;
                break;
            } else {
                lb = m + 1;
            }
        }

        if (!bFound) {
            refPos.set(lb);
        } else {
            if (!extNode.leaf) {
                refPos.set(m + 1);
            } else {
                refPos.set(m);
            }
        }

        return bFound;
    }

    /*--------------------------------------------------------------------------
        Khởi tạo nút nội
        Trả về
            - node: nút mới khởi tạo
    --------------------------------------------------------------------------*/
    protected Object newIntNode() {
        // Fresh internal node with no keys; callers fill keys and aChild themselves.
        TIntNode node = new TIntNode();

        node.keys = 0;
        node.leaf = false;
        node.aChild[0] = null;

        return node;
    }

    /*--------------------------------------------------------------------------
        Khởi tạo nút External
        Trả về
            - node: nút mới khởi tạo
    --------------------------------------------------------------------------*/
    protected Object newExtNode() {
        // Fresh leaf, unlinked, with the leaf flag that ends every descent.
        TExtNode node = new TExtNode();

        node.keys = 0;
        node.leaf = true;
        node.prev = null;
        node.next = null;

        Basic.memset(node.aSPos, null, mKTotal);
        Basic.memset(node.aEPos, null, mKTotal);

        return node;
    }

    /*--------------------------------------------------------------------------
    	Khóa nhỏ nhất
    --------------------------------------------------------------------------*/
    protected KEY minKey() {
        // Needs a non-empty tree; reads the head leaf directly.
        return mHead.aKey[0];
    }

    /*--------------------------------------------------------------------------
    	Khóa lớn nhất
    --------------------------------------------------------------------------*/
    protected KEY maxKey() {
        // Needs a non-empty tree; reads the tail leaf's last key directly.
        return mTail.aKey[mTail.keys - 1];
    }

    /*--------------------------------------------------------------------------
    	Cấu trúc đường dẫn
    --------------------------------------------------------------------------*/
    protected class TPath {
        /**
         * One descent step: an internal node and the child index taken from it. gatherExternal
         * reads pos to locate the leaf's siblings.
         */
        TNode node;
        int pos;
    }

    /*--------------------------------------------------------------------------
    	Cấu trúc nút
    --------------------------------------------------------------------------*/
    protected class TNode {
        /**
         * keys counts the filled slots; leaf tells descents where to stop and when to cast to
         * TExtNode.
         */
        public int keys;
        public boolean leaf;
    }

    /*--------------------------------------------------------------------------
        Cấu trúc nút nội
    --------------------------------------------------------------------------*/
    protected class TIntNode extends TNode {
        /**
         * aChild[i] holds keys below aKey[i], and aChild[i+1] holds keys from aKey[i] up.
         */
        public KEY[] aKey;
        public TNode[] aChild;

        protected TIntNode() {
            super();

            // Arrays are sized for a full node: 2K keys and 2K+1 children. The TNode array comes
            // from Array.newInstance because Java forbids plain array creation for an inner class
            // of a generic type.
            aKey = (KEY[]) new Object[mKTotal * 2];
            aChild = (TNode[]) Array.newInstance(TNode.class, mKTotal * 2 + 1);
        }
    }

    /*--------------------------------------------------------------------------
        Cấu trúc nút lá (double link list)
    --------------------------------------------------------------------------*/
    protected class TExtNode extends TNode {
        /**
         * Neighbouring leaves in key order, linked by insertAfter and removeAt.
         */
        public TExtNode next;
        public TExtNode prev;

        public KEY[] aKey;
        /**
         * For key i, aSPos[i] and aEPos[i] are the first and last list positions of its run in
         * mListVal; they are equal when the key has one value.
         */
        public Object[] aSPos;
        public Object[] aEPos;

        protected TExtNode() {
            super();

            aKey = (KEY[]) new Object[mKTotal * 2];
            aSPos = new Object[mKTotal * 2];
            aEPos = new Object[mKTotal * 2];
        }
    }

    /*--------------------------------------------------------------------------
        Duyệt phạm vị
    --------------------------------------------------------------------------*/
    private class TBThickTreeXRIteratorX implements RIteratorX<KEY, VAL> {
        /**
         * Range iterator state: current leaf, key index within it, current list position inside
         * that key's run, and the bound set by the range setup (max going forward, min going
         * back).
         */
        TExtNode mCurr = null;
        int mCurrPos;
        Object mListPos = null;
        KEY mPivot;

        /*------------------------------------------------------------------------------
            Danh sách còn tới dữ liệu tiếp theo không
            Trả về:
                - true
                - false: Kết thúc
        ------------------------------------------------------------------------------*/
        public boolean hasNext() {
            boolean result = false;

            if (mCurr != null) {
                // Compares the current key with the bound. Once the leaf chain runs out, mCurr is
                // null and iteration ends.
                KEY key = mCurr.aKey[mCurrPos];

                if (mCompareKey.compare(mPivot, key) >= 0) {
                    result = true;
                }
            }

            return result;
        }

        /*------------------------------------------------------------------------------
            Danh sách còn tới dữ liệu phía trước không
            Trả về:
                - true
                - false: Kết thúc
        ------------------------------------------------------------------------------*/
        public boolean hasPrevious() {
            boolean result = false;

            if (mCurr != null) {
                KEY key = mCurr.aKey[mCurrPos];

                if (mCompareKey.compare(mPivot, key) <= 0) {
                    result = true;
                }
            }

            return result;
        }

        /*------------------------------------------------------------------------------
            Lấy dữ liệu tới tiếp theo
            Đầu ra:
                - val: nguồn cần lấy
            Trả về:
                - khóa tới tiếp theo
        ------------------------------------------------------------------------------*/
        public KEY next(Ref<VAL> refVal) {
            // Returns the current key with one value read through mListVal.getNext from mListPos.
            // If mListPos was the run's end, the iterator moves to the next key's run start or the
            // next leaf's first key; past the tail leaf, mCurr becomes null.
            int currPos = mCurrPos;

            // currPos advances only when this call consumes the last value of the current key's
            // run.
            if (mListPos == mCurr.aEPos[currPos]) {
                currPos++;
            }

            Ref<Object> refListPos = new Ref<>(mListPos);
            KEY key = mCurr.aKey[mCurrPos];
            refVal.set(mListVal.getNext(refListPos));

            mListPos = refListPos.get();

            if (currPos != mCurrPos) {
                if (currPos < mCurr.keys) {
                    mCurrPos = currPos;
                    mListPos = mCurr.aSPos[mCurrPos];
                } else {
                    mCurr = mCurr.next;

                    if (mCurr != null) {
                        mCurrPos = 0;
                        mListPos = mCurr.aSPos[mCurrPos];
                    }
                }
            }

            return key;
        }

        /*------------------------------------------------------------------------------
            Lấy dữ liệu tới trước đó
            Đầu ra:
                - val: nguồn cần lấy
            Trả về:
                - khóa tới trước đó
        ------------------------------------------------------------------------------*/
        public KEY previous(Ref<VAL> refVal) {
            // Mirror of next: when mListPos was the run start, the iterator moves to the previous
            // key's run end or the previous leaf's last key; past the head leaf, mCurr becomes
            // null.
            int currPos = mCurrPos;

            if (mListPos == mCurr.aSPos[currPos]) {
                currPos--;
            }

            Ref<Object> refListPos = new Ref<>(mListPos);
            KEY key = mCurr.aKey[mCurrPos];
            refVal.set(mListVal.getPrev(refListPos));

            mListPos = refListPos.get();

            if (currPos != mCurrPos) {
                if (currPos >= 0) {
                    mCurrPos = currPos;
                    mListPos = mCurr.aEPos[mCurrPos];
                } else {
                    mCurr = mCurr.prev;

                    if (mCurr != null) {
                        mCurrPos = mCurr.keys - 1;
                        mListPos = mCurr.aEPos[mCurrPos];
                    }
                }
            }

            return key;
        }
    }

    /**
     * Duyệt tới dữ liệu bộ
     */
    private class TBThickTreeXTIteratorX implements TIteratorX<KEY, VAL> {

        /**
         * Whole-tree iterator state, with the same meaning as in the range iterator but without a
         * bound.
         */
        TExtNode mCurr = null;
        int mCurrPos;
        Object mListPos = null;

        @Override
        public boolean hasNext() {
            // Iteration stops only when the leaf chain ends, in either direction.
            return (mCurr != null);
        }

        @Override
        public boolean hasPrevious() {
            return mCurr != null;
        }

        @Override
        public KEY next(Ref<VAL> refVal) {

            int currPos = mCurrPos;

            // Same step as the range iterator's next, but the run end is matched with equals
            // rather than reference identity.
            if (mListPos.equals(mCurr.aEPos[currPos])) {
                currPos++;
            }

            Ref<Object> refListPos = new Ref<>(mListPos);

            KEY key = mCurr.aKey[mCurrPos];
            refVal.set(mListVal.getNext(refListPos));

            mListPos = refListPos.get();

            if (currPos != mCurrPos) {
                if (currPos < mCurr.keys) {
                    mCurrPos = currPos;
                    mListPos = mCurr.aSPos[mCurrPos];
                } else {
                    mCurr = mCurr.next;
                    if (mCurr != null) {
                        mCurrPos = 0;
                        mListPos = mCurr.aSPos[mCurrPos];
                    }
                }
            }

            return key;
        }

        @Override
        public KEY previous(Ref<VAL> refVal) {

            int currPos = mCurrPos;

            // Same step as the range iterator's previous, matching the run start with equals.
            if (mListPos.equals(mCurr.aSPos[currPos])) {
                currPos--;
            }

            Ref<Object> refListPos = new Ref<>(mListPos);
            KEY key = mCurr.aKey[mCurrPos];
            refVal.set(mListVal.getPrev(refListPos));

            mListPos = refListPos.get();

            if (currPos != mCurrPos) {
                if (currPos >= 0) {
                    mCurrPos = currPos;
                    mListPos = mCurr.aEPos[mCurrPos];
                } else {
                    mCurr = mCurr.prev;
                    if (mCurr != null) {
                        mCurrPos = mCurr.keys - 1;
                        mListPos = mCurr.aEPos[mCurrPos];
                    }
                }
            }

            return key;
        }
    }
}
