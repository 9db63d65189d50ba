package com.elnotra.core.ds;

/**
 * FIFO queue on a singly linked list: push adds at the tail and pop removes from the head.
 */
public class TQueue<TYPE>
{
	public static final String TAG = "TQueue";
	
	protected class TNode{
		TNode next;
		TYPE info;		
		public TNode(TNode next) {
			this.next = next;
		}

		public TNode() {
			this.next = null;
		}
	}

	private TNode mHead = null;
	private TNode mTail = null;

	// region for destroying
	public void destroy() {
		mHead = null;
		mTail = null;
	}

	public void empty()
	{
		TNode node = mHead;
		while(node!=null)
		{
			TNode next = node.next;
			node = next;
		}
		mHead = null;
		mTail = null;		
	}

	public boolean isEmpty()
	{
		return mHead==null;
	}
	// endregion

	// region for inserting and deleting ele
	// in push function: append ele to the tail of the list

	public boolean push(TYPE info)
	{
		TNode newNode = new TNode();
		newNode.info = info;
		newNode.next = null;
		if(mTail==null)
			mHead = newNode;
		else
			mTail.next = newNode;
		mTail = newNode;

		return true;
	}

	/**
	 * The queue must be non-empty, since mHead is read directly.
	 */
	public TYPE top()
	{
		return mHead.info;
	}

	public void pop()
	{
		TNode next = mHead.next;
		mHead = null;
		mHead = next;
		// When the last node leaves, the tail is cleared too so the next push resets the head.
		if(mHead == null)
			mTail = null;
	}

	// endregion
}
