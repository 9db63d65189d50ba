/*
 * Keeps a sorted set of distinct keys in a B+ tree ordered by an ICompare. Internal nodes hold
 * separator keys and children, while leaves hold the keys and are chained in a doubly linked list
 * from mHead to mTail. Lookups descend from mRoot with bIntSearch and finish in a leaf with
 * bExtSearch; findPos also records each internal node and the child index it took on the shared
 * mPath stack. insert and delete consume that stack straight after findPos: a full leaf splits in
 * scaterExt and the split climbs through scaterInt, while an underfull leaf borrows or merges in
 * gatherExt and the repair climbs through gatherInt. Iterators walk the leaf chain, and the range
 * iterators stop at a pivot key.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIterator;
import com.elnotra.core.ds.utils.TIterator;

import java.lang.reflect.Array;

public class TBPTree<KEY> {
    public static final String TAG = "BPTree";

    /**
     * Descent path left by findPos, one TPath per internal node from the root down, with the
     * leaf's parent on top. findPos clears it before each descent, so it only describes the last
     * findPos call.
     */
    protected TAStack<TPath> mPath = new TAStack<TPath>();
    /**
     * K; node arrays are sized from it when each node is created.
     */
    protected int mKTotal = 16;
    /**
     * Most keys a node keeps, 2K; one more forces a split (32 when K is 16).
     */
    protected int mBucket;
    /**
     * Fewest keys a non-root node keeps, K; going below it on delete triggers a borrow or merge.
     */
    protected int mBucket2;


    /**
     * Null only while the tree is empty; a lone leaf is the root until its first split.
     */
    protected TNode mRoot;
    /**
     * Ends of the leaf chain, so the smallest and largest keys are read without a descent.
     */
    protected TExtNode mHead;
    protected TExtNode mTail;

    protected ICompare<KEY> mCompare;
    /**
     * Number of stored keys, changed only by a successful insert or delete.
     */
    protected int mCount;


    // cac ham tao iterator. Nhung lop co the tao dung iterator doi tuong chi can bai
    // dai 2 ham nay.
    public TIterator<KEY> createIterator()
    {
        return new TBPTreeTIterator();
    }
    /**
     * getHeadPosition, getTailPosition and the range getters cast these results to the private
     * iterator classes, so an override must still return those types or the cast throws
     * ClassCastException.
     */
    public RIterator<KEY> createRIterator() { return new TBPTreeRIterator();};

    /**
     * K sets both node bounds; for example K = 3 gives mBucket 6 and mBucket2 3.
     */
    public TBPTree(ICompare<KEY> compare, int K) {
        mKTotal = K;
        mBucket = (mKTotal * 2);
        mBucket2 = mKTotal;
        mRoot = null;
        mHead = null;
        mTail = null;
        mCompare = compare;
        mCount = 0;
    }
    public TBPTree(ICompare<KEY> compare) {
        this(compare, 16);
    }
    public void destroy() {
        empty();
        mPath.empty();
        mPath.destroy();
    }
    public void setCompare(ICompare<KEY> compare) { mCompare = compare; }
    /**
     * Makes the tree read as empty by resetting the root, both leaf-chain ends and the count; an
     * already empty tree is left unchanged.
     */
    public void empty() {
        if ( mRoot  != null) {
            TAStack<TNode> stack = new TAStack<TNode>();
            stack.push(mRoot);

            TNode node;
            while ( !(stack.isEmpty()) ) {
                node = stack.top(); stack.pop();
                if (!node.Leaf) {
                    for (int i = 0; i < (node.Keys + 1); i++) {
                        stack.push(((TIntNode) node).child[i]);
                    }
                }
            }
            mRoot = null;
            mHead = null;
            mTail = null;
            mCount = 0;
        }
    }
    public boolean isEmpty() {
        return mRoot == null;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Null on an empty tree; otherwise the iterator sits on the first key of mHead, ready for
     * next().
     */
    public TIterator<KEY> getHeadPosition() {
        if ( mRoot == null) return null;
        TBPTreeTIterator it = (TBPTreeTIterator) createIterator();
        it.mCurr = mHead;
        it.mCurrPos = 0;

        return it;
    }

    /**
     * Starts on the last key of mTail, ready for previous().
     */
    public TIterator<KEY> getTailPosition() {
        if ( mRoot == null) return null;
        TBPTreeTIterator it = (TBPTreeTIterator) createIterator();
        it.mCurr = mTail;
        it.mCurrPos = it.mCurr.Keys - 1;

        return it;
    }

    /**
     * Repositions an existing iterator instead of creating one; on an empty tree mCurr becomes
     * null, so hasNext reports false.
     */
    public boolean setHeadPosition(TIterator<KEY> it) {
        if (it != null) {
            TBPTreeTIterator itTemp = (TBPTreeTIterator) it;
            itTemp.mCurr = mHead;
            itTemp.mCurrPos = 0;
            return true;
        }
        return false;
    }
    public boolean setTailPosition(TIterator<KEY> it) {
        if (it == null) return false;

        TBPTreeTIterator itTemp = (TBPTreeTIterator) it;
        itTemp.mCurr = mTail;
        // With no tail leaf the position becomes -1 on a null leaf.
        itTemp.mCurrPos = (mTail == null ? 0 : mTail.Keys) - 1;

        return true;
    }
    /**
     * Descends to the leaf that would hold key; the iterator moves only when key is present,
     * otherwise it keeps its old position and false is returned.
     */
    public boolean moveToKey(TIterator<KEY> it, KEY key) {
        if ((mRoot == null) || (it == null)) return false;

        TBPTreeTIterator itTemp = (TBPTreeTIterator) it;
        TNode node = mRoot;
        Ref<Integer> pos = new Ref<Integer>();
        boolean bFound;

        while (!node.Leaf) {
            bIntSearch((TIntNode) node, key, pos);
            node = ((TIntNode) node).child[pos.get()];
        }
        bFound = bExtSearch((TExtNode) node, key, pos);
        if (bFound) {
            itTemp.mCurr = (TExtNode) node;
            itTemp.mCurrPos = pos.get();
        }
        return bFound;
    }
    /**
     * Places rit on the first key not below min and stores max as the pivot that hasNext checks.
     * It returns false when rit is null, the tree is empty, or [min, max] lies wholly outside the
     * stored keys.
     */
    public boolean setRangeIncPosition(RIterator<KEY> rit, KEY min, KEY max) {
        if ((rit == null) || (mRoot == null)) return false;

        // Rejects a range entirely above the largest key or entirely below the smallest.
        if ((mCompare.compare(maxKey(), min) < 0) || (mCompare.compare(max, minKey()) < 0)) return false;

        TBPTreeRIterator ritTemp = (TBPTreeRIterator) rit;
        Ref<Integer> pos = new Ref<Integer>();

        TNode node = mRoot;
        while (!node.Leaf) {
            bIntSearch((TIntNode) node, min, pos);
            node = ((TIntNode) node).child[pos.get()];
        }
        boolean bFound = bExtSearch((TExtNode) node, min, pos);

        ritTemp.mCurr = (TExtNode) node;
        if (bFound) {
            ritTemp.mCurrPos = pos.get();
        }else {
            // When min is absent, pos is its insertion point, the first key greater than min; past
            // the leaf's end, that key is the first one of the next leaf. Example: leaves [10,20]
            // and [30,40], root separator 30, min 25: the search goes left, pos becomes 2 == Keys,
            // so the iterator starts at 30.
            if (pos.get() == node.Keys) {
                ritTemp.mCurr = ritTemp.mCurr.next;
                if (ritTemp.mCurr == null) return false;
                ritTemp.mCurrPos = 0;
            }else{
                ritTemp.mCurrPos = pos.get();
            }
        }
        // Forward iteration stops once the current key exceeds max.
        ritTemp.mPivot = max;
        return true;
    }


    /**
     * Mirror of setRangeIncPosition: starts on the last key not above max and stores min as the
     * pivot for hasPrevious.
     */
    public boolean setRangeDecPosition(RIterator<KEY> rit, KEY min, KEY max) {
        if ( (rit == null) || (mRoot == null)) return false;

        // <min ; max> khong nam trong <head ; tail>
        if ( ( mCompare.compare(maxKey(),min) < 0) || ( mCompare.compare(max,minKey()) < 0) ) return false;

        TBPTreeRIterator ritTemp = (TBPTreeRIterator) rit;
        Ref<Integer> pos = new Ref<Integer>();

        // Tim den o max
        TNode node = mRoot;
        while (!node.Leaf) {
            bIntSearch((TIntNode) node, max, pos);
            node = ((TIntNode) node).child[pos.get()];
        }
        boolean bFound = bExtSearch((TExtNode) node, max, pos);

        ritTemp.mCurr = (TExtNode) node;
        if (bFound) {
            ritTemp.mCurrPos = pos.get();
        }else {
            // With max absent, the last key below max is at pos - 1, or at the end of the previous
            // leaf when pos is 0. Example: leaf [30,40] and max 35 give pos 1, so the iterator
            // starts at 30.
            if (pos.get() == 0) {
                ritTemp.mCurr = ritTemp.mCurr.prev;
                if (ritTemp.mCurr == null) return false;
                ritTemp.mCurrPos = ritTemp.mCurr.Keys - 1;
            }else{
                ritTemp.mCurrPos = pos.get() -1;
            }
        }

        ritTemp.mPivot = min;
        return true;
    }

    /**
     * Same positioning as setRangeIncPosition, but it creates the iterator and returns null
     * wherever that method returns false.
     */
    public RIterator<KEY> getRangeIncPosition(KEY min, KEY max) {
        if (mRoot == null) return null;

        // <min ; max> khong nam trong <head ; tail>
        if ( ( mCompare.compare(maxKey(),min) < 0) || ( mCompare.compare(max,minKey()) < 0) ) return null;

        TBPTreeRIterator rit = (TBPTreeRIterator) createRIterator();

        Ref<Integer> pos = new Ref<Integer>();

        // Tim den o min
        TNode node = mRoot;
        while (!node.Leaf) {
            bIntSearch((TIntNode) node, min, pos);
            node = ((TIntNode) node).child[pos.get()];
        }
        boolean bFound = bExtSearch((TExtNode) node, min, pos);

        rit.mCurr = (TExtNode) node;
        if (bFound) {
            rit.mCurrPos = pos.get();
        }else {
            if (pos.get() == node.Keys) {
                rit.mCurr = rit.mCurr.next;
                if (rit.mCurr == null) return null;
                rit.mCurrPos = 0;
            }else{
                rit.mCurrPos = pos.get();
            }
        }

        rit.mPivot = max;
        return rit;
    }


    /**
     * Same positioning as setRangeDecPosition, creating the iterator and returning null in place
     * of false.
     */
    public RIterator<KEY> getRangeDecPosition(KEY min, KEY max) {
        if (mRoot == null) return null;

        // <min ; max> khong nam trong <head ; tail>
        if ( ( mCompare.compare(maxKey(),min) < 0) || ( mCompare.compare(max,minKey()) < 0) ) return null;

        TBPTreeRIterator rit = (TBPTreeRIterator) createRIterator();
        Ref<Integer> pos = new Ref<Integer>();

        // Tim den o max
        TNode node = mRoot;
        while (!node.Leaf) {
            bIntSearch((TIntNode) node, max, pos);
            node = ((TIntNode) node).child[pos.get()];
        }
        boolean bFound = bExtSearch((TExtNode) node, max, pos);

        rit.mCurr = (TExtNode) node;
        if (bFound) {
            rit.mCurrPos = pos.get();
        }else {
            if (pos.get() == 0) {
                rit.mCurr = rit.mCurr.prev;
                if (rit.mCurr == null) return null;
                rit.mCurrPos = rit.mCurr.Keys - 1;
            }else{
                rit.mCurrPos = pos.get() -1;
            }
        }

        rit.mPivot = min;
        return rit;
    }

    /**
     * Adds key unless it is already present; a duplicate returns false and leaves the tree
     * unchanged. findPos fills mPath, which the split loop below consumes from the leaf's parent
     * upward.
     */
    public boolean insert(KEY key) {
        Ref<TNode> retNode = new Ref<TNode>();
        Ref<Integer> pos = new Ref<Integer>();
        Ref<KEY> pivotKey = new Ref<KEY>();

        if ( findPos(key, retNode, pos) ) return false; // Gia tri key da ton tai
        TNode node = retNode.get();

        // findPos returns false without setting retNode on an empty tree, so a null node here
        // means a one-leaf tree has to be built.
        if ( node == null) { // Chen dau tien vao cay
            mRoot = (TExtNode) newExtNode();
            ((TExtNode) mRoot).prev = ((TExtNode) mRoot).next = null;
            mHead = mTail = (TExtNode) mRoot;
            mRoot.Keys = 0;
            ((TExtNode) mRoot).aKey[mRoot.Keys++] = key;
            mCount++;
            return true;
        }else {
            // Room in the leaf: keys from pos onward shift right by one and key takes its
            // insertion point.
            if ( ((TExtNode) node).Keys < mBucket) {
                node.Keys++;
                for (int i = (node.Keys) - 1; i > pos.get(); i--) {
                    ((TExtNode) node).aKey[i] = ((TExtNode) node).aKey[i - 1];
                }
                ((TExtNode) node).aKey[pos.get()] = key;
            }else {
                boolean bBreak = false;
                // Full leaf: scaterExt splits it, and pivotKey receives the new right leaf's first
                // key to insert into the parent. Example K=2, leaf [10,20,30,40], insert 25: left
                // [10,20], right [25,30,40], pivot 25.
                TNode newNode = (TNode) scaterExt((TExtNode) node, key, pos.get(), pivotKey);
                // path.aPos is the child index taken in that parent, so the pivot goes to
                // aKey[aPos] and the new node to child[aPos+1]. A full parent is split in turn and
                // passes its middle key up through pivotKey.
                while ( !mPath.isEmpty() && !bBreak) {
                    TPath path = mPath.top(); mPath.pop();
                    node = path.node;
                    pos.set(path.aPos);

                    if ( node.Keys < mBucket) {
                        // chen phan tu vao luon
                        node.Keys++;
                        for (int i = (node.Keys) - 1; i > pos.get(); i--) {
                            ((TIntNode) node).aKey[i] = ((TIntNode) node).aKey[i - 1];
                            ((TIntNode) node).child[i + 1] = ((TIntNode) node).child[i];
                        }
                        ((TIntNode) node).aKey[pos.get()] = pivotKey.get();
                        ((TIntNode) node).child[pos.get() + 1] = newNode;
                        bBreak = true;
                    }else newNode = (TNode) scaterInt((TIntNode) node, newNode, pos.get(), pivotKey);
                }

                // The split reached the root, either a leaf root with an empty mPath or the last
                // popped full node. A new root is built with the old root and newNode as its two
                // children, adding one level.
                if ((node == mRoot) && (!bBreak) ) {
                    mRoot = (TNode) newIntNode();
                    mRoot.Keys = 1;
                    ((TIntNode) mRoot).aKey[0] = pivotKey.get();
                    ((TIntNode) mRoot).child[0] = node;
                    ((TIntNode) mRoot).child[1] = newNode;
                }
                mPath.empty();
            }
            mCount++;
            return true;
        }

    }
    /**
     * Removes key from its leaf by shifting later keys left and returns false when it is absent. A
     * leaf left with fewer than K keys is repaired by gatherExt; when that merges two leaves,
     * gatherInt removes a separator from the parent and continues upward, both reading the mPath
     * built by findPos here.
     */
    public boolean delete(KEY key) {
        Ref<TNode> node = new Ref<>();
        Ref<Integer> pos = new Ref<Integer>();
        boolean bContiune;
        int i;

        if (findPos(key, node, pos)) {
            node.get().Keys--;
            for (i = pos.get(); i < node.get().Keys; i++) {
                ((TExtNode)node.get()).aKey[i] = ((TExtNode)node.get()).aKey[i+1];
            }
            if ( node.get().Keys < mBucket2) {
                bContiune = gatherExt((TExtNode) node.get());
                if ( bContiune ) {
                    // Lui phan tu o node cha cua no
                    gatherInt();
                }
            }
            mCount--;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Membership test that descends like findPos but leaves mPath untouched.
     */
    public boolean checkAtKey(KEY key) {
        TNode node;
        Ref<Integer> pos = new Ref<Integer>();

        if ( mRoot == null) return false;

        node = mRoot;
        while(!node.Leaf) {
            bIntSearch((TIntNode) node, key, pos);
            node = ((TIntNode) node).child[pos.get()];
        }

        boolean bFound = bExtSearch((TExtNode) node, key, pos);

        return bFound;
    }

    /**
     * Null on an empty tree; otherwise the first key of mHead.
     */
    public KEY findMin() {
        if ( mRoot == null) return null;

        return mHead.aKey[0];

    }
    /**
     * The Ref form tells an empty tree (false) apart from a stored key that could itself be null.
     */
    public boolean findMin(Ref<KEY> key) {
        if ( mRoot == null) return false;

        key.set(mHead.aKey[0]); return true;
    }

    public KEY findMax() {
        if ( mRoot == null) return null;

        return mTail.aKey[mTail.Keys-1];
    }

    public boolean findMax(Ref<KEY> key) {
        if ( mRoot == null) return false;

        key.set(mTail.aKey[mTail.Keys-1]); return true;
    }

    /**
     * Clears mPath, then descends from the root, pushing each internal node with the child index
     * taken. It sets retNode to the reached leaf and retPos to the key's index if found, or to its
     * insertion point if not. On an empty tree it returns false and sets neither.
     */
    protected boolean findPos(KEY key, Ref<TNode> retNode, Ref<Integer> retPos) {
        Ref<Integer> pos = new Ref<Integer>();

        if ( mRoot == null) return false;

        TNode node = mRoot;
        mPath.empty();

        while (!node.Leaf) {
            bIntSearch((TIntNode) node, key, pos);

            {
                TPath path = new TPath();
                path.aPos = pos.get();
                path.node = node;
                mPath.push(path);
            }

            node = ((TIntNode) node).child[pos.get()];
        }
        boolean bExtSearch = bExtSearch((TExtNode) node, key, pos);

        retNode.set(node);
        retPos.set(pos.get());
        return bExtSearch;
    }

    /**
     * Links newNode into the leaf chain right after src, moving mTail when src was last; mHead
     * never changes because a split leaf keeps its place.
     */
    protected void insertAfter(TExtNode src, TExtNode newNode) {
        if (src == mTail) {
            mTail = newNode; newNode.next = null;
        }else {
            newNode.next = src.next;
            src.next.prev = newNode;
        }
        src.next = newNode;
        newNode.prev = src;
    }
    /**
     * gatherExt only removes the right member of two adjacent leaves, so node.prev is never null
     * here and mHead stays put.
     */
    protected void removeAt(TExtNode node) {
        if (node == mTail) {
            mTail = node.prev;
            mTail.next = null;
        }else {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }
    }

    /**
     * Splits a full leaf as if key had been inserted at pos. src keeps the first K of the 2K+1
     * keys and the new leaf, linked after src, takes the other K+1. pivotKey receives the new
     * leaf's first key, which is copied to the parent and also stays in the leaf.
     */
    protected Object scaterExt(TExtNode src, KEY key, int pos, Ref<KEY> pivotKey) {
        int i;
        KEY saveKey = key;

        TExtNode newNode = (TExtNode) newExtNode();

        // key lands in the new leaf: copy src[K..pos-1], then key, then src[pos..2K-1]. Example
        // K=2, [10,20,30,40] with 35 at pos 3: pivot 30, new leaf [30,35,40].
        if ( pos > mBucket2) {
            pivotKey.set(src.aKey[mBucket2]);
            for (i = mBucket2; i < pos; i++)
                newNode.aKey[i - mBucket2] = src.aKey[i];

            newNode.aKey[pos - mBucket2] = saveKey;
            for (i = pos + 1; i <= mBucket; i++)
                newNode.aKey[i - mBucket2] = src.aKey[i - 1];
        }
        else if ( pos < mBucket2) {
            // key lands in src: src[K-1] is pushed out to become the pivot and the new leaf's
            // first key, and src[pos..K-2] shifts right. Example K=2, 15 at pos 1: src [10,15],
            // new [20,30,40], pivot 20.
            pivotKey.set(src.aKey[mBucket2 - 1]);
            for (i = mBucket2; i >= pos + 2; i--)
                src.aKey[i - 1] = src.aKey[i - 2];

            src.aKey[pos] = saveKey;
            newNode.aKey[0] = pivotKey.get();
            for (i = 1; i <= mBucket2; i++)
                newNode.aKey[i] = src.aKey[mBucket2 + i - 1];
        }
        else {
            // pos == K: key itself becomes the pivot and heads the new leaf.
            pivotKey.set(saveKey);
            newNode.aKey[0] = pivotKey.get();
            for (i = 1; i <= mBucket2; i++)
                newNode.aKey[i] = src.aKey[mBucket2 + i - 1];
        }

        src.Keys = mBucket2;
        newNode.Keys = mBucket2 + 1;
        insertAfter(src, newNode);
        return newNode;
    }

    /**
     * Splits a full internal node as if pivotKey were inserted at key index pos and childGE at
     * child index pos+1. Of the 2K+1 keys, src keeps the first K and the new node the last K, and
     * the middle key moves up through pivotKey instead of being copied as in a leaf split. node
     * collects the child that becomes newNode.child[0].
     */
    protected Object scaterInt(TIntNode src, TNode childGE, int pos, Ref<KEY> pivotKey) {
        int i;
        TNode node;
        KEY saveKey = pivotKey.get();
        TNode saveChild = childGE;
        TIntNode newNode = (TIntNode) newIntNode();
        // Example K=2, keys [10,20,30,40], pos 3 with key 35: 30 moves up, the new node gets
        // [35,40], and its child[0] is the child that sat right of 30.
        if ( pos > mBucket2) {
            pivotKey.set(src.aKey[mBucket2]);
            node = src.child[mBucket2+1];
            for (i=mBucket2+1; i<pos; i++) {
                newNode.child[i-mBucket2] = src.child[i+1];
                newNode.aKey[i-mBucket2-1] = src.aKey[i];
            }
            newNode.child[pos-mBucket2] = saveChild;
            newNode.aKey[pos-mBucket2-1] = saveKey;
            for (i=pos+1; i<=mBucket; i++) {
                newNode.child[i-mBucket2] = src.child[i];
                newNode.aKey[i-mBucket2-1] = src.aKey[i-1];
            }
        }else if (pos < mBucket2){
            // pos < K: src[K-1] moves up, its right child src.child[K] heads newNode, and the
            // front of src shifts right to fit the inserted key and child.
            pivotKey.set(src.aKey[mBucket2-1]);
            node = src.child[mBucket2];
            for (i=mBucket2; i>=pos+2; i--) {
                src.child[i] = src.child[i - 1];
                src.aKey[i - 1] = src.aKey[i - 2];
            }
            src.child[pos+1] = saveChild;
            src.aKey[pos] = saveKey;
            for (i=1; i<=mBucket2; i++) {
                newNode.child[i] = src.child[mBucket2+i];
                newNode.aKey[i-1] = src.aKey[mBucket2+i-1];
            }
        }else {
            // pos == K: the inserted key is the middle one and goes straight up, so its child
            // becomes newNode.child[0].
            pivotKey.set(saveKey);
            node = saveChild;
            for (i=1; i<=mBucket2; i++) {
                newNode.child[i] = src.child[mBucket2+i];
                newNode.aKey[i-1] = src.aKey[mBucket2+i-1];
            }
        }

        src.Keys = mBucket2;
        newNode.Keys = mBucket2;
        newNode.child[0] = node;
        return newNode;
    }

    /**
     * Repairs a leaf below K keys using mPath's top, its parent, which is read without popping.
     * The left sibling is used when the leaf is the parent's last child, otherwise the right one.
     * A sibling with more than K keys lends one and the separator is updated, returning false;
     * otherwise the pair merges into the left leaf, the right one is unlinked, and true tells the
     * caller the parent must lose a separator.
     */
    protected boolean gatherExt(TExtNode node) {
        int nLPos, nRPos;
        TExtNode lnode, rnode;
        KEY key;

        // A root leaf may hold any number of keys; the tree is cleared only when its last key
        // goes.
        if (node == mRoot) {
            if (mRoot.Keys == 0) {
                mRoot = null;
                mHead = null;
                mTail = null;
            }
            return false;
        }

        TPath path = mPath.top();
        if ( path.aPos == path.node.Keys) {
            nLPos = path.aPos - 1;
            lnode = (TExtNode) ((TIntNode) path.node).child[nLPos];
            // Borrow from the left: the largest key moves to the front of node and becomes the
            // separator, since it is now node's smallest.
            if (lnode.Keys > mBucket2) {
                key = lnode.aKey[lnode.Keys-1];
                lnode.Keys--;
                node.Keys++;

                for (int i = node.Keys-1; i>0; i--) {
                    node.aKey[i] = node.aKey[i-1];
                }
                node.aKey[0] = key;
                ((TIntNode) path.node).aKey[nLPos] = key;
                return false;
            }else{
                // Merge: node's keys append to lnode, at most K plus K-1, which fits within 2K.
                for (int i=0; i<node.Keys; i++) {
                    lnode.aKey[lnode.Keys++] = node.aKey[i];
                }
                removeAt(node);
            }
        }else{
            nRPos = path.aPos + 1;
            rnode = (TExtNode) ((TIntNode) path.node).child[nRPos];
            // Borrow from the right: its smallest key moves to the end of node and the separator
            // becomes rnode's new first key. Example K=2: [10] and [30,40,50] become [10,30] and
            // [40,50], separator 40.
            if ( rnode.Keys > mBucket2) {
                key = rnode.aKey[0];
                rnode.Keys--;
                for (int i=0; i<rnode.Keys; i++)
                    rnode.aKey[i] = rnode.aKey[i+1];
                node.aKey[node.Keys++] = key;

                ((TIntNode) path.node).aKey[path.aPos] = rnode.aKey[0];
                return false;
            }else {
                for (int i=0; i<rnode.Keys; i++) {
                    node.aKey[node.Keys++] = rnode.aKey[i];
                }
                removeAt(rnode);
            }
        }
        return true;
    }

    /**
     * Runs after a merge. It pops each parent, removes one separator and the child right of it,
     * and stops once that node keeps at least K keys. An underfull non-root node borrows through
     * its own parent from a sibling chosen as in gatherExt, or merges with it, and the next pass
     * then removes the parent's separator. A root left with no keys is replaced by its only child,
     * dropping one level.
     */
    protected void gatherInt() {
        while (!mPath.isEmpty()) {
            TPath path = mPath.top(); mPath.pop();

            int pos = path.aPos;
            TIntNode node = (TIntNode) path.node;

            node.Keys--;
            int i;
            // A shift is needed only when the removed entry is not the last; when aPos was the
            // last child index, decrementing Keys alone drops the last key and child.
            if ( pos < node.Keys ) {
                for (i = pos; i < node.Keys; i++) {
                    node.aKey[i] = node.aKey[i+1];
                    node.child[i+1] = node.child[i+2];
                }
            }

            if ( node.Keys >= mBucket2) return;

            // Giai quyet khi so key < mBucket2
            if ( !mPath.isEmpty() ) {
                TPath path1 = mPath.top();
                if ( path1.aPos == path1.node.Keys) {
                    int nLPos = path1.aPos - 1;
                    TIntNode lnode = (TIntNode)
                            ((TIntNode) path1.node).child[nLPos];
                    // Rotate right: lnode's last key goes up into the parent, the old separator
                    // comes down to the front of node, and lnode's last child becomes
                    // node.child[0].
                    if ( lnode.Keys > mBucket2) {
                        KEY key = lnode.aKey[lnode.Keys-1];
                        TNode save = lnode.child[lnode.Keys];
                        lnode.Keys--;
                        node.Keys++;
                        node.child[node.Keys] = node.child[node.Keys-1];
                        int j;
                        for (j = node.Keys-1; j>0; j--) {
                            node.aKey[j] = node.aKey[j - 1];
                            node.child[j] = node.child[j - 1];
                        }
                        node.aKey[0] = ((TIntNode) path1.node).aKey[nLPos];
                        node.child[0] = save;
                        ((TIntNode) path1.node).aKey[nLPos] = key;
                        return;
                    }else {
                        // Merge into lnode: the parent's separator comes down between the two key
                        // runs and node's children follow it; the next pass removes that separator
                        // and node from the parent.
                        lnode.aKey[lnode.Keys++] = ((TIntNode) path1.node).aKey[nLPos];
                        lnode.child[lnode.Keys] = node.child[0];
                        for (int j=0; j<node.Keys; j++) {
                            lnode.aKey[lnode.Keys] = node.aKey[j];
                            lnode.child[lnode.Keys+1] = node.child[j+1];
                            lnode.Keys++;
                        }
                    }
                }else {
                    int nRPos = path1.aPos + 1;
                    TIntNode rnode = (TIntNode)
                            ((TIntNode) path1.node).child[nRPos];
                    // Rotate left, the mirror of the case above, with rnode's first child moving
                    // to the end of node.
                    if ( rnode.Keys > mBucket2) {
                        KEY key = rnode.aKey[0];
                        TNode save = rnode.child[0];
                        rnode.Keys--;
                        for (int j=0; j<rnode.Keys; j++) {
                            rnode.aKey[j] = rnode.aKey[j+1];
                            rnode.child[j] = rnode.child[j+1];
                        }
                        rnode.child[rnode.Keys] = rnode.child[rnode.Keys+1];
                        node.aKey[node.Keys++] = ((TIntNode) path1.node).aKey[path1.aPos];
                        node.child[node.Keys] = save;
                        ((TIntNode) path1.node).aKey[path1.aPos] = key;
                        return;
                    }else {
                        // Merge rnode into node with the parent's separator between them; the next
                        // pass removes the separator and rnode from the parent.
                        node.aKey[node.Keys++] = ((TIntNode) path1.node).aKey[path1.aPos];
                        node.child[node.Keys] = rnode.child[0];
                        for (int j=0; j<rnode.Keys; j++) {
                            node.aKey[node.Keys] = rnode.aKey[j];
                            node.child[node.Keys+1] = rnode.child[j+1];
                            node.Keys++;
                        }
                    }
                }
            }
            else {
                // A root may keep fewer than K keys; only an empty root is replaced by its single
                // child.
                if ( node.Keys == 0) mRoot = node.child[0];
                return;
            }
        }
    }

    /**
     * Binary search in an internal node whose pos is the child to descend into. That is the count
     * of separators below key, or m+1 on an exact match so equal keys go right, where a split
     * placed them. Example keys [20,40]: key 10 gives 0, 30 gives 1, 40 gives 2.
     */
    protected boolean bIntSearch(TIntNode intNode, KEY key, Ref<Integer> pos) {
        int lb = 0, ub=intNode.Keys - 1, m=-1;
        boolean bFound = false;

        TIntNode node = intNode;
        while (lb <=ub ) {
            m = (lb+ub) / 2;
            // The first compare already ruled out key < aKey[m], so this one succeeds only when
            // key equals aKey[m].
            if ( mCompare.compare(key,node.aKey[m]) < 0) ub = m-1;
            else if (mCompare.compare(node.aKey[m],key) >= 0) {
                bFound = true;
                break;
            }
            else lb = m+1;
        }

        if ( !bFound) pos.set(lb);
        else pos.set(m + 1);
        return bFound;
    }
    /**
     * Same search in a leaf, but pos is the key's own index when found and its insertion point
     * otherwise. For example, [10,20,30] gives 1 for 20 and 2 for 25.
     */
    protected boolean bExtSearch(TExtNode extNode, KEY key, Ref<Integer> pos) {
        TExtNode node = extNode;
        int lb = 0, ub = node.Keys -1, m=-1;
        boolean bFound = false;

        while( lb <= ub) {
            m = (lb+ub)/2;
            if ( mCompare.compare(key,node.aKey[m]) < 0) ub = m-1;
            else if ( mCompare.compare(node.aKey[m], key) >= 0) {
                bFound = true;
                break;
            }
            else lb = m +1;
        }

        if ( !bFound) pos.set(lb);
        else pos.set(m);
        return bFound;
    }

    protected Object newIntNode() {
        TIntNode node = new TIntNode();
        node.Keys = 0; node.Leaf = false; node.child[0] = null;

        return node;
    }
    protected Object newExtNode() {
        TExtNode node = new TExtNode();
        node.Keys = 0; node.Leaf = true;
        node.next = node.prev = null;

        return node;

    }
    /**
     * Unchecked: every caller first makes sure the tree is not empty.
     */
    protected KEY minKey() {
        return mHead.aKey[0];
    }
    protected KEY maxKey() {
        return mTail.aKey[mTail.Keys -1];
    }

    /**
     * One step of a findPos descent: the internal node visited and the child index aPos taken,
     * which is also where a pivot from a split child is inserted.
     */
    protected class TPath  {
        public int aPos;
        public TNode node;
        public TPath() {
            node = null;
        }
    }
    /**
     * Leaf tells which subclass a node is, true for TExtNode and false for TIntNode, and the casts
     * throughout rely on it.
     */
    protected class TNode {
        public int Keys;   // chi co so luong key > cho phep thi moi tach
        public boolean Leaf;

        public TNode() {}
    }
    /**
     * Leaf node: keys ascending in aKey[0..Keys-1], linked to neighbouring leaves through next and
     * prev.
     */
    protected class TExtNode extends TNode {
        public TExtNode next;
        public TExtNode prev;

        public KEY[] aKey;
        public TExtNode() {
            next = prev = null;
            // The key arrays are plain Object arrays, so any key can be stored; ordering comes
            // only from mCompare.
            aKey = (KEY[]) Array.newInstance(Object.class,mKTotal*2 +1);
        }

        @Override
        public String toString() {
            return String.format("%s",aKey.toString());
        }
    };
    /**
     * Internal node: Keys separators and Keys+1 children, child[i] holding keys below aKey[i] and
     * child[i+1] keys at or above it.
     */
    protected class TIntNode extends TNode {
        public KEY[] aKey;
        public TNode[] child;
        public TIntNode() {
            aKey = (KEY[]) Array.newInstance(Object.class, mKTotal*2);
            child = (TNode[]) Array.newInstance(TNode.class, mKTotal*2+1);
        }

        @Override
        public String toString() {
            return String.format("%s - %s", aKey.toString(), child.toString());
        }
    };

    /**
     * Cursor over the leaf chain: mCurr is the current leaf and mCurrPos the index that the next
     * call returns; stepping off either end sets mCurr to null.
     */
    private class TBPTreeTIterator implements TIterator<KEY> {
        int mCurrPos;
        TExtNode mCurr = null;

        @Override
        public boolean hasNext() {
            // There is no bound key, so only a null mCurr ends iteration.
            return ( mCurr != null);
        }

        @Override
        public boolean hasPrevious() {
            return (mCurr != null);
        }

        @Override
        public KEY next() {
            // Returns the key under the cursor, then advances, moving to the first key of the next
            // leaf after a leaf's last key.
            KEY key = mCurr.aKey[mCurrPos]; mCurrPos++;
            if (mCurrPos > mCurr.Keys-1) {
                mCurr = mCurr.next; mCurrPos=0;
            }
            return key;
        }

        @Override
        public KEY previous() {
            // Returns the key under the cursor, then steps back, moving to the last key of the
            // previous leaf after a leaf's first key.
            KEY key = mCurr.aKey[mCurrPos]; mCurrPos--;
            if ( mCurrPos < 0) {
                mCurr = mCurr.prev;
                if ( mCurr != null) mCurrPos = mCurr.Keys-1;
            }
            return key;
        }
    }
    /**
     * Range cursor set by the range methods, stepping like TBPTreeTIterator, with mPivot as the
     * bound: max for forward walks and min for backward ones.
     */
    private class TBPTreeRIterator implements RIterator<KEY> {
        KEY mPivot;
        int mCurrPos = 0;
        TExtNode mCurr = null;

        @Override
        public boolean hasNext() {
            boolean result = false;
            if (mCurr != null) {
                // Reads the key under the cursor without moving; the walk continues only while
                // that key does not exceed mPivot.
                KEY key = mCurr.aKey[mCurrPos];
                if ( mCompare.compare(mPivot,key) >= 0 ) result = true;
            }
            return result;
        }

        @Override
        public boolean hasPrevious() {
            boolean result = false;
            if (mCurr != null) {
                KEY key = mCurr.aKey[mCurrPos];
                // The backward walk continues only while the current key is not below mPivot.
                if ( mCompare.compare(key,mPivot) >= 0 ) result = true;
            }
            return result;
        }

        @Override
        public KEY next() {
            KEY key = mCurr.aKey[mCurrPos]; mCurrPos++;
            if (mCurrPos > mCurr.Keys-1) {
                mCurr = mCurr.next; mCurrPos=0;
            }
            return key;
        }

        @Override
        public KEY previous() {
            KEY key = mCurr.aKey[mCurrPos]; mCurrPos--;
            if ( mCurrPos < 0) {
                mCurr = mCurr.prev;
                if ( mCurr != null) mCurrPos = mCurr.Keys-1;
            }
            return key;
        }
    }
}
