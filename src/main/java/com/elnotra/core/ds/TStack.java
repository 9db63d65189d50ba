/*
 * Linked-list stack whose only state is mTop; push links a new node above it and pop unlinks it.
 */
package com.elnotra.core.ds;

public class TStack<TYPE> {
	
	public static final String TAG = "TStack";
    
	public void destroy() {
        mTop = null;
    }
	
    public void empty() {
        for(TStack<TYPE>.TNode node = mTop; node != null; ){
        	TStack<TYPE>.TNode next = node.next;
        	node = next;
        }
        mTop = null;
    }
    
    public boolean isEmpty() {
        return (mTop == null);
    }
    
    public boolean push(TYPE info) {
        TStack<TYPE>.TNode newNode = new TNode();
        newNode.info = info;
        newNode.next = mTop;
        mTop = newNode;
        return true;
    }

    /**
     * Requires a non-empty stack, since mTop is null when empty.
     */
    public TYPE top() {
    	return mTop.info;
    }

    /**
     * Discards the top without returning it; call top first to read it, and only on a non-empty
     * stack.
     */
    public void pop() {
        TStack<TYPE>.TNode next = mTop.next;
        mTop = null;
        mTop = next;
    }


    protected class TNode{
    	TYPE info;
    	TNode next = null;
    	
    	public TNode(){
    		
    	}
    	public TNode(TNode node){
    		next = node;
    	}
    };
    protected TNode mTop = null;

}
