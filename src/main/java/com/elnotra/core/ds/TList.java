/*
 * Keeps a doubly linked list of TNode objects with head, tail and count, and hands nodes out as
 * Object positions that later calls cast back. Positions come from the add and insert methods,
 * getHeadPosition, getTailPosition and findIndex. They are walked with nextPosition, prevPosition,
 * getNext and getPrev. find and sort use the comparator from setCompare and throw once a node must
 * be compared without one.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;

public class TList<TYPE>
{
	public static final String TAG = "TList";
	protected ICompare<TYPE> mCompare = null;
	protected class TNode
	{
		TNode next;
		TYPE data;
		TNode prev;
	};
	
	protected TNode mHead = null;
	protected TNode mTail = null;
	protected int mCount;

	public TList(){
		mCompare = null;
		mCount = 0;
	}

	public void destroy(){
		empty();
	}

	public void setCompare(ICompare<TYPE> compare){
		mCompare = compare;
	}
	//checked
	public int getCount(){
		return mCount;
	}
	//checked
	public boolean isEmpty(){
		return (mCount == 0 ? true : false);
	}
	//checked
	public TYPE getHead(){
		return mHead.data;
	}
	//checked
	public TYPE getTail(){
		return mTail.data;
	}

	//checked
	public Object addHead(TYPE info){

		// The new node is returned as a position, and on an empty list it is also the tail.
		TNode newNode = new TNode();
		newNode.prev = null;
		newNode.data = info;

		if (mHead != null)
			mHead.prev = newNode;
		else
			mTail = newNode;

		newNode.next = mHead;
		mHead = newNode;

		mCount++;
		return newNode;
	}
	//checked
	public Object addTail(TYPE info){
		TNode newNode = new TNode();
		newNode.next = null;
		newNode.data = info;

		if(mTail != null)
			mTail.next = newNode;
		else
			mHead = newNode;

		newNode.prev = mTail;
		mTail = newNode;

		mCount++;
		return newNode;
	}
	//checked
	public Object insertBefore(Object pos, TYPE info){
		// A null position inserts at the head. Otherwise the node goes between pos and its
		// predecessor, becoming the head when pos had none.
		if (pos == null)
		{
			return addHead(info);
		} else{
			TNode oldNode = (TNode) pos;
			TNode node = new TNode();
			node.next = oldNode;
			node.data = info;

			if(oldNode.prev != null)
				oldNode.prev.next = node;
			else
				mHead = node;

			node.prev = oldNode.prev;
			oldNode.prev = node;
			mCount++;
			return node;
		}
	}
	//checked
	public Object insertAfter(Object pos, TYPE info){
		if (pos == null){
			return addTail(info);
		} else{
			TNode oldNode = (TNode) pos;
			TNode node = new TNode();
			node.prev = oldNode;
			node.data = info;

			if(oldNode.next != null)
				oldNode.next.prev = node;
			else
				mTail = node;

			node.next = oldNode.next;
			oldNode.next = node;
			mCount++;			
			return node;
		}
	}
	//checked
	public Object moveElementToTail(Object pos, TList<TYPE> lstOther)
	{
		// Unlinks the node from this list and relinks the same node at lstOther's tail, adjusting
		// both counts. The returned position then belongs to lstOther.
		TNode ele;

		if(lstOther == null){
			return null;
		}

		ele = (TNode) pos;	
		if (ele == mHead)
			mHead = ele.next;
		else
			ele.prev.next = ele.next;	
		if (ele == mTail)
			mTail = ele.prev;
		else
			ele.next.prev = ele.prev;
		mCount--;

		ele.next = null;
		if (lstOther.mTail != null)
			lstOther.mTail.next = ele;
		else
			lstOther.mHead = ele;
		ele.prev = lstOther.mTail;
		lstOther.mTail = ele;
		lstOther.mCount++;

		return ele;
	}
	//checked
	public TYPE removeHead(){
		// Needs a non-empty list; removing the last node also clears the tail.
		TNode oldNode = mHead;
		TYPE retVal = oldNode.data;

		mHead = oldNode.next;
		if(mHead != null)
			mHead.prev = null;
		else
			mTail = null;

		mCount--;

		return retVal;
	}
	//checked
	public TYPE removeTail(){
		TNode oldNode = mTail;
		TYPE retVal = oldNode.data;

		mTail = oldNode.prev;
		if(mTail != null)
			mTail.next = null;
		else
			mHead = null;

		mCount--;

		return retVal;
	}
	//checked
	public TYPE removeAt(Object pos){
		TNode oldNode = (TNode) pos;
		TYPE retVal;	

		retVal = oldNode.data;

		if (oldNode == mHead)
			mHead = oldNode.next;
		else
			oldNode.prev.next = oldNode.next;
		if (oldNode == mTail)
			mTail = oldNode.prev;
		else
			oldNode.next.prev = oldNode.prev;

		mCount--;

		return retVal;
	}
	//checked
	public int remove(Object from, Object to){
		// Removes the inclusive run from from to to by following next links, and returns the
		// count. Positions of the 2nd and 4th nodes remove 3.
		int c = 0;
		TNode node = (TNode) from;
		TNode toNode = (TNode) to;
		toNode = toNode.next;
		for(; node != toNode;){
			TNode nextNode = node.next;
			removeAt(node);
			c++;
			node = nextNode;
		}
		return c;
	}
	//checked
	public void empty(){
		// Clearing head, tail and count is what empties the list; the walk changes no node.
		TNode node = mHead;
		while(node!=null)
		{
			TNode next = node.next;
			node = next;
		}
		mHead = null;
		mTail = null;
		mCount = 0;
	}

	//checked
	public Object getHeadPosition(){
		return mHead;
	}
	//checked
	public Object getTailPosition(){
		return mTail;
	}
	//checked
	public Object nextPosition(Object pos){
		if (pos == null)
		{
			return null;
		}
		else{
			TNode posNode = (TNode) pos;
			TNode node = posNode.next;
			return node;
		}
	}
	//checked
	public Object prevPosition(Object pos){
		if (pos == null)
		{
			return null;
		}
		else{
			TNode posNode = (TNode) pos;
			TNode node = posNode.prev;
			return node;
		}
	}
	//checked
	public TYPE getNext(Ref<Object> refPos){

		// Returns the data at refPos and moves refPos to the next node, which is null after the
		// tail.
		TNode node = (TNode) refPos.get();
		refPos.set(node.next);

		return node.data;
	}
	//checked
	public TYPE getPrev(Ref<Object> refPos){
		TNode node = (TNode) refPos.get();
		refPos.set(node.prev);

		return node.data;
	}
	//checked
	public TYPE getAt(Object pos){
		TNode node = (TNode) pos;

		return node.data;
	}
	//checked
	public void setAt(Object pos, TYPE info){
		TNode node = (TNode) pos;
		node.data = info;
	}

	//checked
	public Object find(TYPE searchVal) throws Exception{	
		return find(searchVal, null);
	}
	//checked
	public Object find(TYPE searchVal, Object startAt) throws Exception	{

		TNode node = (TNode) startAt;

		if (node == null)
			node = mHead;

		// A null startAt starts at the head, and the first node the comparator scores 0 is
		// returned. With no nodes to visit it returns null, even without a comparator.
		for(; node != null; node = node.next){
			if (mCompare != null){
				if (mCompare.compare(node.data, searchVal) == 0)
					return node;
			} else {
				throw new Exception("Dont has compare function");
			}
		}
		return null;
	}
	//checked
	public Object find(TYPE searchVal, Object posFrom, Object posTo) throws Exception{
		TNode node = (TNode) posFrom;
		TNode to = (TNode) posTo;

		if (node == null)
			node = mHead;
		// posTo is inclusive and must not be null, since its next link marks the end.
		to = to.next;

		for(; node != to; node = node.next){
			if (mCompare != null){
				if (mCompare.compare(node.data, searchVal) == 0)
					return node;
			} else {
				throw new Exception("Dont has compare function");
			}
		}
		return null;		
	}
	//checked
	public Object findIndex(int index){
		// Walks index links from the head; out-of-range indices return null.
		if (index >= mCount || index < 0)
			return null;

		TNode node = mHead;
		while (index-- > 0)
			node = node.next;

		return node;	
	}
	//checked
	public boolean append(TList<TYPE> list){

		// Splices list's nodes after this tail without copying and leaves list empty. Returns
		// false if list is empty or this list has a head but no tail.
		TNode tail = mTail;
		TNode head = list.mHead;
		if (head == null)
			return false;

		if (tail == null)
		{
			if (mHead != null)
				return false;
			else{
				mHead = head;
				mTail = (TNode) list.getTailPosition();
				mCount += list.getCount();

				list.mCount = 0;
				list.mHead = null;
				list.mTail = null;		
				return true;
			}
		} else {
			tail.next = head;
			head.prev = tail;
			mTail = (TNode) list.getTailPosition();
			mCount += list.getCount();

			list.mCount = 0;
			list.mHead = null;
			list.mTail = null;
			return true;
		}
	}	

	/**
	 * Sorts ascending by swapping data between nodes, so each position keeps its node but may hold
	 * another value afterwards.
	 */
	public void sort() throws Exception{
		quickSort(mHead, mTail);
	}

	private void swap(TNode a, TNode b){
		TYPE temp;
		temp = a.data;
		a.data = b.data;
		b.data = temp;
	}
	//checked
	private void quickSort(TNode left, TNode right) throws Exception{
		// Partitions around left's data: i advances to the first value not below it, and j
		// retreats to the last value not above it. _break ends the pass once they meet or cross.
		// The pivot then swaps into j, and both sides recurse.
		if (left == null || right == null)
			return;
		if (left == right)
			return;

		TNode i, j;
		i = left;
		j = right;		
		while(true)
		{	
			int _break = 0;
			for (; i != j; ){
				i = i.next;
				if (mCompare != null){
					if(mCompare.compare(i.data, left.data) >= 0)
						break;
				} else {
					throw new Exception("Dont has compare function");
				}
				if (i == j)
					_break = 1;
			}
			for (; j != left; j = j.prev){
				if (mCompare != null){
					if(mCompare.compare(j.data, left.data) <= 0)
						break;
				} else {
					throw new Exception("Dont has compare function");
				}
				if (j == i)
					_break = 1;
			}			
			if(i == j ||  _break > 0)
				break;
			swap(i, j);
		}	
		swap(left, j);
		if(j != left)
			quickSort(left, j.prev);
		if(j != right)
			quickSort(j.next, right);
	}
}
