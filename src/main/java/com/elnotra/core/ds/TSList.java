/*
 * Singly linked list that tracks head, tail and element count, where callers walk and edit it
 * through positions: opaque Object handles that are the internal nodes themselves. Methods that
 * return a position (addHead, addTail, insertAfter, find, findIndex, getHeadPosition) feed getAt,
 * setAt, next, getNext, insertAfter and removeAt. Searching needs a comparator installed with
 * setCompare first, and a compare result of zero counts as a match.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;

public class TSList<TYPE> {
	
	public static final String TAG = "TSList";
	
	protected class TSNode{
		public TYPE data;
		public TSNode next;
	};
	
	
	protected TSNode mHead = null;
	protected TSNode mTail = null;
	/**
	 * Only find uses this; it stays null until setCompare is called.
	 */
	protected ICompare<TYPE> mCompare = null;
	protected int mCount = 0;
	
	public void destroy(){
		empty();
	}
	
	public void setCompare(ICompare<TYPE> compare){
		mCompare = compare;
	}
	
	public int getCount(){
		return mCount;
	}
	
	public boolean isEmpty(){
		return mCount == 0; 
	}
	
	/**
	 * Requires a non-empty list, since mHead is null when empty.
	 */
	public TYPE getHead(){
		return mHead.data;		
	}
	
	public TYPE getTail(){
		return mTail.data;
	}
	
	/**
	 * When the list was empty the new node also becomes the tail, so head and tail point at the
	 * same node.
	 */
	public Object addHead(TYPE info){
		TSList<TYPE>.TSNode newNode = new TSNode();
		newNode.data = info;
		if(mTail == null)
			mTail = newNode;
		newNode.next = mHead;
		mHead = newNode;
		++mCount;
		return newNode;
	}
	
	public Object addTail(TYPE info){
		TSList<TYPE>.TSNode newNode = new TSNode();
		newNode.data = info;
		newNode.next = null;
		if(mTail != null)
			mTail.next = newNode;
		else
			mHead = newNode;
		mTail = newNode;
		++mCount;
		return newNode;
	}
	
	/**
	 * A null position means append at the end; otherwise pos must be a node of this list, and
	 * inserting after the current tail moves mTail to the new node.
	 */
	public Object insertAfter(Object pos, TYPE info){
		if(pos == null)
			return addTail(info);
		TSList<TYPE>.TSNode oldNode = (TSList<TYPE>.TSNode)pos;
		TSList<TYPE>.TSNode newNode = new TSNode();
		newNode.data = info;
		if(oldNode.next == null)
			mTail = newNode;
		newNode.next = oldNode.next;
		oldNode.next = newNode;
		++mCount;
		return newNode;		
	}
	
	/**
	 * Requires a non-empty list; when the last node is removed, mTail is cleared as well so both
	 * ends stay null together.
	 */
	public TYPE removeHead(){
		TSList<TYPE>.TSNode oldNode = mHead;
		TYPE retVal = oldNode.data;
		
		mHead = oldNode.next;
		
		if(mHead == null)
			mTail = null;
		
		--mCount;
		
		return retVal;
	}
	
	/**
	 * prev must be the node directly before pos, found by walking with next; it is ignored when
	 * pos is the head. If pos is the tail, prev becomes the new tail, or null when it was the only
	 * node.
	 */
	public TYPE removeAt(Object prev, Object pos){
		TSList<TYPE>.TSNode prevNode = (TSList<TYPE>.TSNode)prev;
		TSList<TYPE>.TSNode currNode = (TSList<TYPE>.TSNode)pos;
		TYPE retVal = currNode.data;
		
		if(currNode == mHead)
			mHead = currNode.next;
		else{
			prevNode.next = currNode.next;			
		}
		
		if(currNode == mTail){
			mTail = prevNode;
			if(mCount == 1)
				mTail = null;
		}
		
		--mCount;
		return retVal;
	}
	
	public void empty(){
		for(TSList<TYPE>.TSNode node = mHead; node != null; ){
			TSList<TYPE>.TSNode next = node.next;
			node = next;
		}
		mCount = 0;
		mHead = null;
		mTail = null;
	}
	
	public Object getHeadPosition(){
		return mHead;
	}
	
	public Object getTailPosition(){
		return mTail;
	}
	
	/**
	 * Returns the element at pos and advances pos to the following node, leaving null after the
	 * tail, so a loop can run while pos holds non-null.
	 */
	public TYPE getNext(Ref<Object> pos){
		TSList<TYPE>.TSNode node = (TSList<TYPE>.TSNode)pos.get();
		pos.set(node.next);
		return node.data;
	}
	
	public Object next(Object pos){
		TSList<TYPE>.TSNode node = (TSList<TYPE>.TSNode)pos;
		return node.next;
	}
	
	public TYPE getAt(Object pos){
		TSList<TYPE>.TSNode node = (TSList<TYPE>.TSNode)pos;
		return node.data;
	}
	
	public void setAt(Object pos, TYPE info){
		TSList<TYPE>.TSNode node = (TSList<TYPE>.TSNode)pos;
		node.data = info;
	}
	
	/**
	 * Scans from the node after startAfter, or from the head when it is null, so repeated calls
	 * with the last result find later matches. An empty range returns null without needing a
	 * comparator.
	 */
	public Object find(TYPE searchValue, Object startAfter) throws Exception{
		TSList<TYPE>.TSNode node = (TSList<TYPE>.TSNode)startAfter;
		
		if(node == null)
			node = mHead;
		else
			node = node.next;
		
		while(node != null){
			if(mCompare == null)
				throw new Exception("Dont have compare function");
			if(mCompare.compare(node.data, searchValue) == 0)
				return node;
			node = node.next;
		}
		return null;
	}
	
	public Object find(TYPE searchValue) throws Exception{
		return find(searchValue, null);
	}
	
	/**
	 * Walks index links from the head, so index 2 returns the third node; out-of-range indexes
	 * give null.
	 */
	public Object findIndex(int index){
		if(index >= mCount || index < 0)
			return null;
		
		TSList<TYPE>.TSNode node = mHead;
		
		while(index-- != 0)
			node = node.next;
		return node;				
	}
	
	/**
	 * Moves every node of list onto this tail and leaves list empty. Returns false and changes
	 * nothing when either list is empty.
	 */
	public boolean append(TSList<TYPE> list){
		boolean ok = true;
		if(mTail != null && list.mHead != null){
			mTail.next = list.mHead;
			mTail = (TSNode)list.getTailPosition();
			mCount += list.mCount;
			list.mCount = 0;
			list.mHead = null;
			list.mTail = null;
			ok = true;
		}
		else
			ok = false;
		return ok;			
	}
	
		
}
