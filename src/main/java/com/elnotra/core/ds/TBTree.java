/*
 * Stores distinct keys in the order set by an ICompare, in a B-tree where leaves and internal
 * nodes both hold keys and every node but the root keeps between K and 2K of them. insert and
 * delete first call findPos, which descends with binary searches and records each internal node
 * passed, with the child index taken, on the shared mPath stack. insert then splits full nodes
 * upward through scaterExt and scaterInt. delete swaps an internal key for its in-order successor
 * and repairs underfull nodes through gatherExt and gatherInt, which both read that same path. Two
 * inner cursor classes walk the keys in order using their own per-level stacks of node and
 * position.
 */
package com.elnotra.core.ds;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIterator;
import com.elnotra.core.ds.utils.TIterator;

import java.lang.reflect.Array;

public class TBTree<KEY> {
	 public static final String TAG = TBTree.class.getName ();
	 
	 /**
	  * Depth of each cursor's node and position stacks; every tree level takes one slot, so
	  * cursors reach trees up to 32 levels tall.
	  */
	 protected static final int STACKSIZE = 32;
	 // K - half the size of the key array in the node
	 protected int mKTotal = 16;
	 // Bucket - the maximum number of keys that can be placed in the node.
	 // For instance, Bucket + 1 - maximum number of children for intermediate nodes
	 protected int mBucket;
	 // Bucket/2 is the minimum number of keys that can be placed in the node.
	 // For instance, Bucket/2 + 1 is the minimum number of children for intermediate nodes
	 protected int mBucket2;
	 
	 // tree height counter
	 protected int mHeight;
	 // counter for keys
	 protected int mCount;
	 // pointer to the root node
	 protected TNode mRoot;
	 // comparator
	 protected ICompare<KEY>     mCompare;
	 // path from the root down to the current node
	 protected TAStack<TPath> mPath = new TAStack<TPath> ();

	 /**
	  * Whole-tree cursor: mNodeStack[t] and mPosStack[t] hold the node at depth t and a position
	  * in it, mTOS is the deepest filled slot, and -1 means exhausted. At the leaf the position
	  * counts keys already passed, so next returns aKey[pos] and previous returns aKey[pos-1]. At
	  * an internal level it is the child index being walked, so the separator after that child is
	  * aKey[pos] and the one before is aKey[pos-1].
	  */
	 private class TBTreeTIterator implements TIterator<KEY> {
	        @SuppressWarnings("unchecked")
	        TNode[] mNodeStack = (TNode[]) Array.newInstance(TNode.class, STACKSIZE);
	        int[] mPosStack = new int[STACKSIZE];
	        int   mTOS     = -1;
	        /**
	         * Bounds at which previous and next stop; getHeadPosition sets only mMax and
	         * getTailPosition only mMin.
	         */
	        KEY   mMin;
	        KEY   mMax;

	        public TBTreeTIterator ()
	        {
	        }

	        /**
	         * Both directions report the same flag: the cursor stays live until a bound is
	         * returned or a climb passes the root.
	         */
	        @Override
	        public boolean hasNext ()
	        {
	            return mTOS != -1;
	        }

	        @Override
	        public boolean hasPrevious () 
	        {
	            return mTOS != -1;
	        }

	        @Override
	        public KEY next () 
	        {
	        	TNode node;
	        	KEY key = null;
	        	int pos;
	        	
	        	node = mNodeStack [mTOS];
	        	pos = mPosStack [mTOS];
	        	// The leaf is exhausted, so climb to the first ancestor that has a separator right
	        	// of the child just walked. That separator is the key returned; the cursor then
	        	// drops to the leftmost leaf of the following subtree.
	        	if ( pos == node.keys )
	        	{
	        		// go to the parent
	        		while ( true )
	        		{
	        			mTOS--;
	        			if ( mTOS == -1 )
	        				break;
		        		pos = mPosStack [mTOS];
		        		node = mNodeStack [mTOS];
		        		pos += 1;
		        		if ( pos <= node.keys  )
		        		{
		        			key = ((TIntNode) node).aKey[ pos - 1 ];
		        			mPosStack [mTOS] = pos;
		        			// Runs at least once because the climb stopped above leaf level; it
		        			// stops at depth mHeight - 1, storing 0 at each level so the next call
		        			// starts at the first key.
		        			do
		        			{
		        				mTOS += 1;
		        				node = ((TIntNode) node).child [pos];
		        				mNodeStack [mTOS] = node;
		        				pos = 0;
		        				mPosStack [mTOS] = 0;
		            		}
		        			while ( mTOS < mHeight - 1 );

		        			break;
		        		}
	        		}
	        	}
	        	else
	        	{
	        		// Example: leaf [5,8] at position 1 returns 8 and stores 2; the following call
	        		// sees 2 == keys and climbs.
	        		key = ((TExtNode) node).aKey[ pos ];
	        		mPosStack [mTOS] = pos + 1;
	        	}

	        	// Ends the walk once the returned key compares equal to mMax, the largest stored
	        	// key.
	        	if ( isDone( key, mMax ) )
	        	{
	        		mTOS = -1;
	        	}
	        	
	            return key;
	        }

	        @Override
	        public KEY previous ()
	        {
	        	TNode node;
	        	KEY key = null;
	        	int pos;
	        	
	        	node = mNodeStack [mTOS];
	        	pos = mPosStack [mTOS];
	        	// Mirror of next: position 0 is the leaf's left end, so climb to the first
	        	// ancestor whose child index is above 0 and return the separator left of it. Then
	        	// descend along rightmost children, storing each node's key count as its position.
	        	if ( pos == 0 )
	        	{
	        		// go to the parent
	        		while ( true )
	        		{
	        			mTOS--;
	        			if ( mTOS == -1 )
	        				break;
		        		pos = mPosStack [mTOS];
		        		node = mNodeStack [mTOS];
		        		pos -= 1;
		        		if ( pos >= 0 )
		        		{
		        			key = ((TIntNode) node).aKey[ pos ];
		        			mPosStack [mTOS] = pos;
		        			do
		        			{
		        				mTOS += 1;
		        				node = ((TIntNode) node).child [pos];
		        				mNodeStack [mTOS] = node;
		        				pos = node.keys;
		        				mPosStack [mTOS] = node.keys;
		            		}
		        			while ( mTOS < mHeight - 1 );

		        			break;
		        		}
	        		}
	        	}
	        	else
	        	{
	        		key = ((TExtNode) node).aKey[ pos - 1 ];
	        		mPosStack [mTOS] = pos - 1;
	        	}
	        	
	        	// Ends the walk once the returned key equals mMin, the smallest stored key.
	        	if ( isDone( key, mMin ) )
	        	{
	        		mTOS = -1;
	        	}
	        	
	            return key;
	        }
	    }

	 /**
	  * Range cursor with the same stack layout and position meaning as the whole-tree cursor.
	  * mLimit is the tree's extreme key in the walking direction and mPivot is the range bound.
	  * next ends on a key >= mPivot or when the following key would exceed it; previous ends on a
	  * key <= mPivot or when the key before would fall below it.
	  */
	 private class TBTreeRIterator implements RIterator<KEY> {
		 @SuppressWarnings("unchecked")
		 TNode[] mNodeStack = (TNode[]) Array.newInstance(TNode.class, STACKSIZE);
		 int[] mPosStack = new int[STACKSIZE];
		 int   mTOS     = -1;
		 KEY mPivot;
		 KEY mLimit;

		 public TBTreeRIterator ()
		 {
		 }

		 // The key the next call would return lies past mPivot.
		 private boolean nextBeyondPivot ()
		 {
			 // Scans from the leaf upward for the first level that still has a key right of its
			 // position; that key, read from the leaf's or the internal node's aKey, is what next
			 // would return. Returns false when every level is spent.
			 for ( int t = mTOS; t >= 0; t-- )
			 {
				 TNode node = mNodeStack [t];
				 int pos = mPosStack [t];
				 if ( pos < node.keys )
					 return mCompare.compare( node.leaf ? ((TExtNode) node).aKey[ pos ] : ((TIntNode) node).aKey[ pos ], mPivot ) > 0;
			 }
			 return false;
		 }

		 private boolean prevBeyondPivot ()
		 {
			 // Same upward scan for previous: the first level with pos > 0 holds the key previous
			 // would return, at aKey[pos - 1].
			 for ( int t = mTOS; t >= 0; t-- )
			 {
				 TNode node = mNodeStack [t];
				 int pos = mPosStack [t];
				 if ( pos > 0 )
					 return mCompare.compare( node.leaf ? ((TExtNode) node).aKey[ pos - 1 ] : ((TIntNode) node).aKey[ pos - 1 ], mPivot ) < 0;
			 }
			 return false;
		 }

		 @Override
		 public boolean hasNext ()
		 {
			 return mTOS != -1;
         }

		 @Override
		 public boolean hasPrevious () 
		 {
			 return mTOS != -1;
         }

		 @Override
		 public KEY next () 
		 {
			 TNode node;
			 KEY key = null;
			 int pos;

			 // Adding one first makes pos the index plus one of the key to return, so keys + 1
			 // means the leaf was already used up. Example: 3 keys stored at position 3 gives 4
			 // and a climb.
			 pos = mPosStack [mTOS];
			 node = mNodeStack [mTOS];
			 pos += 1;
			 if ( pos == node.keys + 1 )
			 {
				 // go to the parent
				 while ( true )
				 {
					 mTOS--;
					 if ( mTOS == -1 )
						 break;
					 pos = mPosStack [mTOS];
					 node = mNodeStack [mTOS];
					 pos += 1;
					 if ( pos <= node.keys  )
					 {
						 key = ((TIntNode) node).aKey[ pos - 1 ];
						 mPosStack [mTOS] = pos;
						 do
						 {
							 mTOS += 1;
							 node = ((TIntNode) node).child [pos];
							 mNodeStack [mTOS] = node;
							 pos = 0;
							 mPosStack [mTOS] = 0;
    					}
						 while ( mTOS < mHeight - 1 );

						 break;
					 }
				 }
			 }
			 else
			 {
				 key = ((TExtNode) node).aKey[ pos - 1 ];
				 mPosStack [mTOS] = pos;
			 }

			 if ( isDone( key, mLimit ) )
			 {
				 mTOS = -1;
			 }
			 // Ends on the bound itself, or one key early when the lookahead sees the next key
			 // past mPivot. With max 25 and stored keys 20 and 30, returning 20 ends the walk.
			 if ( mCompare.compare( mPivot, key) <= 0 || nextBeyondPivot() )
			 {
				 mTOS = -1;
			 }
			 
			 return key;
         }

		 @Override
		 public KEY previous ()
		 {
			 TNode node;
			 KEY key = null;
			 int pos;

			 pos = mPosStack [mTOS];
			 node = mNodeStack [mTOS];
			 pos -= 1;
			 // A stored position of 0 becomes -1: the leaf's left end is reached, so climb as the
			 // whole-tree cursor does.
			 if ( pos == -1 )
			 {
				 // go to the parent
				 while ( true )
				 {
					 mTOS--;
					 if ( mTOS == -1 )
						 break;
					 pos = mPosStack [mTOS];
					 node = mNodeStack [mTOS];
					 pos -= 1;
					 if ( pos >= 0 )
					 {
						 key = ((TIntNode) node).aKey[ pos ];
						 mPosStack [mTOS] = pos;
						 do
						 {
							 mTOS += 1;
							 node = ((TIntNode) node).child [pos];
							 mNodeStack [mTOS] = node;
							 pos = node.keys;
							 mPosStack [mTOS] = node.keys;
    					}
						 while ( mTOS < mHeight - 1 );

						 break;
					 }
				 }
			 }
			 else
			 {
				 key = ((TExtNode) node).aKey[ pos ];
				 mPosStack [mTOS] = pos;
			 }

			 if ( isDone( key, mLimit ) )
			 {
				 mTOS = -1;
			 }
			 // Mirror test for descending ranges. With min 15 and stored keys 10 and 20, returning
			 // 20 ends the walk because the key before it lies below min.
			 if ( mCompare.compare( key, mPivot) <= 0 || prevBeyondPivot() )
			 {
				 mTOS = -1;
			 }

			 return key;
         }
	 }

	 /**
	  * Returns an unplaced cursor with mTOS -1, so hasNext is false until a head or tail method
	  * seats it.
	  */
	 public TIterator<KEY> createIterator ()
	 {
		 return new TBTreeTIterator ();
	 }

	 /**
	  * Unplaced like createIterator's result; the range methods seat it and set mPivot and mLimit.
	  */
	 public RIterator<KEY> createRIterator ()
	 {
		 return new TBTreeRIterator ();
	 }
	 
	 /**
	  * K sets node capacity: each node holds up to 2K keys and, except the root, at least K. The
	  * default K of 16 gives 16 to 32 keys per node.
	  */
	 public TBTree (ICompare<KEY> comparator, int K)
	 {
		 mKTotal = K;
		 mBucket = mKTotal * 2;
		 mBucket2 = mKTotal;
		 mHeight = 0;
		 mCount = 0;
		 mRoot = null;
		 mCompare = comparator;
	 }
	 
	 public TBTree ( ICompare<KEY> comparator )
	 {
		 this( comparator, 16 );
	 }
	 
	 public void destroy()
	 {
		 // Also clears the shared search path, which findPos may leave filled after a search.
		 empty();
		 mPath.empty();
	 }
	 
	 /**
	  * The binary searches assume stored keys are sorted under mCompare, so a new comparator must
	  * order the existing keys the same way.
	  */
	 public void setCompare( ICompare<KEY> compare)
	 {
		 mCompare = compare;
	 }
	 
	 /**
	  * Number of levels: 0 when empty and 1 for a lone leaf. A root split adds one, and gatherInt
	  * removes one when it replaces an emptied root.
	  */
	 public int height ()
	 {
		 return mHeight;
	 }

	 public int count ()
	 {
		 return mCount;
	 }

	 public boolean isEmpty ()
	 {
		 return mRoot == null;
	 }
	 
	 /**
	  * Pushes the leftmost path with position 0 at every level, so the first next returns the
	  * smallest key; the cursor ends after returning maxKey(). Returns null on an empty tree.
	  */
	 public TIterator<KEY> getHeadPosition ()
	 {
		 if ( mRoot != null )
		 {
			 TBTreeTIterator it = (TBTreeTIterator) createIterator ();

			 TNode node = mRoot;
			 it.mTOS = -1;
			 while ( !node.leaf )
			 {
				 it.mNodeStack[ ++it.mTOS ] = node;
				 it.mPosStack[ it.mTOS ] = 0;
				 node = ((TIntNode) node).child[ 0 ];
			 }
			 it.mNodeStack[ ++it.mTOS ] = node;
			 it.mPosStack[ it.mTOS ] = 0;

			 it.mMax = maxKey();
			 
			 return it;
		 }
		 return null;
	 }
	 
	 /**
	  * Pushes the rightmost path with each node's key count as its position, so the first previous
	  * returns the largest key.
	  */
	 public TIterator<KEY> getTailPosition ()
	 {
		 if ( mRoot != null )
		 {
			 TBTreeTIterator it = (TBTreeTIterator) createIterator ();

			 TNode node = mRoot;
			 it.mTOS = -1;
			 while ( !node.leaf )
			 {
				 it.mNodeStack[ ++it.mTOS ] = node;
				 it.mPosStack[ it.mTOS ] = node.keys;
				 node = ((TIntNode) node).child[ node.keys ];
			 }
			 it.mNodeStack[ ++it.mTOS ] = node;
			 it.mPosStack[ it.mTOS ] = node.keys;

			 it.mMin = minKey();
			 
			 return it;
		 }
		 return null;
	 }

	 /**
	  * Re-seats a cursor as getHeadPosition would; the cast needs a cursor made by createIterator.
	  */
	 public boolean setHeadPosition ( TIterator<KEY> it )
	 {
		 if ( it == null || mRoot == null )
			 return false;
		 TBTreeTIterator itTemp = (TBTreeTIterator) it;

		 TNode node = mRoot;
		 itTemp.mTOS = -1;
		 while ( !node.leaf )
		 {
			 itTemp.mNodeStack[ ++itTemp.mTOS ] = node;
			 itTemp.mPosStack[ itTemp.mTOS ] = 0;
			 node = ((TIntNode) node).child[ 0 ];
		 }
		 itTemp.mNodeStack[ ++itTemp.mTOS ] = node;
		 itTemp.mPosStack[ itTemp.mTOS ] = 0;
		 
		 itTemp.mMax = maxKey();
		 
		 return true;		 
	 }
	 
	 /**
	  * Re-seats a cursor at the tail as getTailPosition would, returning false when there is no
	  * cursor or no root.
	  */
	 public boolean setTailPosition ( TIterator<KEY> it )
	 {
		 if ( it == null || mRoot == null )
			 return false;
		 TBTreeTIterator itTemp = (TBTreeTIterator) it;
		 
		 TNode node = mRoot;
		 itTemp.mTOS = -1;
		 while ( !node.leaf )
		 {
			 itTemp.mNodeStack[ ++itTemp.mTOS ] = node;
			 itTemp.mPosStack[ itTemp.mTOS ] = node.keys;
			 node = ((TIntNode) node).child[ node.keys ];
		 }
		 itTemp.mNodeStack[ ++itTemp.mTOS ] = node;
		 itTemp.mPosStack[ itTemp.mTOS ] = node.keys;

		 itTemp.mMin = minKey();
		 
		 return true;
	 }
	 
	 /**
	  * Returns null on an empty tree or when [min, max] holds none of the stored keys. The
	  * || order keeps maxKey and minKey from running without a root. The descent follows min, so
	  * the first next returns the smallest key >= min. When min sits in an internal node, the
	  * cursor ends under the child left of it, past that leaf's last key, so the first next climbs
	  * back and returns min.
	  */
	 public RIterator<KEY> getRangeIncPosition ( KEY min, KEY max )
	 {
		 if ( mRoot == null || mCompare.compare(  maxKey(), min) < 0 || mCompare.compare( max, minKey() ) < 0 )
			 return null;

		 TBTreeRIterator rit = (TBTreeRIterator) createRIterator ();

		 TNode node = mRoot;
		 Ref<Integer> pos = new Ref<Integer>();
		 TIntNode intNode;
		 
		 rit.mTOS = -1;
		 while ( !node.leaf )
		 {
			 intNode = (TIntNode) node;
			 // bIntSearch leaves pos at the child that covers min. When min is found, pos is min's
			 // own index, which selects the child left of it.
			 bIntSearch( intNode, min, pos );
			 
			 rit.mNodeStack[ ++rit.mTOS ] = node;
			 rit.mPosStack[ rit.mTOS ] = pos.get().intValue();
			 
			 node = intNode.child[ pos.get().intValue() ];
		 }
		 
		 TExtNode extNode = (TExtNode) node;
		 // pos is the first leaf index holding a key >= min, or keys when every key is smaller; in
		 // that case next climbs to the separator above.
		 bExtSearch( extNode, min, pos );
		 
		 rit.mNodeStack[ ++rit.mTOS ] = node;
		 rit.mPosStack[ rit.mTOS ] = pos.get().intValue();
		 
		 rit.mLimit = maxKey();
		 rit.mPivot = max; 
		 
		 // Rejects a range that holds no stored key. Example: min 12 and max 14 over keys 10 and
		 // 15 leave the cursor at 15, which lies past max.
		 return rit.nextBeyondPivot() ? null : rit;
	 }

	 /**
	  * Seats a descending cursor so the first previous returns the largest key <= max. Returns
	  * null on an empty tree, when the range misses every key, or when that key lies below min.
	  */
	 public RIterator<KEY> getRangeDecPosition ( KEY min, KEY max )
	 {
		 if ( mRoot == null || mCompare.compare( maxKey(), min) < 0 || mCompare.compare( max, minKey() ) < 0 )
			 return null;
		 TBTreeRIterator rit = (TBTreeRIterator) createRIterator ();

		 TNode node = mRoot;
		 Ref<Integer> pos = new Ref<Integer>();
		 TIntNode intNode;
		 
		 rit.mTOS = -1;
		 while ( !node.leaf )
		 {
			 intNode = (TIntNode) node;
			 // On a miss, follow the child covering max. On a hit, step into the child right of
			 // max and store its index, so previous later climbs back here and returns max; lower
			 // levels hold only larger keys, so their searches store 0.
			 if ( !bIntSearch( intNode, max, pos ) )
			 {
				 rit.mNodeStack[ ++rit.mTOS ] = node;
				 rit.mPosStack[ rit.mTOS ] = pos.get().intValue();
				 node = intNode.child[ pos.get().intValue() ];

				 continue;
			 }
			 rit.mNodeStack[ ++rit.mTOS ] = node;
			 rit.mPosStack[ rit.mTOS ] = pos.get().intValue() + 1;
			 node = intNode.child[ pos.get().intValue() + 1 ];
		 }
		 
		 TExtNode extNode = (TExtNode)node;
		 // A leaf hit stores the index after max, so previous returns max. A miss stores the
		 // insertion point, so previous returns the largest smaller key. Example: leaf [10,20,30]
		 // with max 25 gives position 2, and previous returns 20.
		 if ( !bExtSearch( extNode, max, pos ) )
		 {
			 rit.mNodeStack[ ++rit.mTOS ] = node;
			 rit.mPosStack[ rit.mTOS ] = pos.get().intValue();
		 }
		 else
		 {
			 rit.mNodeStack[ ++rit.mTOS ] = node;
			 rit.mPosStack[ rit.mTOS ] = pos.get().intValue() + 1;			 
		 }
		 rit.mLimit = minKey();
		 rit.mPivot = min;

		 return rit.prevBeyondPivot() ? null : rit;
	 }

	 /**
	  * Same descent as getRangeIncPosition on an existing cursor. When no key is in range after
	  * positioning, mTOS is left at -1; the early bounds check instead returns false without
	  * touching the cursor.
	  */
	 public boolean setRangeIncPosition ( RIterator<KEY> rit, KEY min, KEY max )
	 {
		 if ( rit == null || mRoot == null || mCompare.compare( maxKey(), min) < 0 || mCompare.compare( max, minKey()) < 0 )
			 return false;

		 TBTreeRIterator ritTemp = (TBTreeRIterator) rit;

		 TNode node = mRoot;
		 Ref<Integer> pos = new Ref<Integer>();
		 TIntNode intNode;

		 ritTemp.mTOS = -1;
		 while ( !node.leaf )
		 {
			 intNode = (TIntNode) node;
			 bIntSearch( intNode, min, pos );

			 ritTemp.mNodeStack[ ++ritTemp.mTOS ] = node;
			 ritTemp.mPosStack[ ritTemp.mTOS ] = pos.get().intValue();
			 
			 node = intNode.child[ pos.get().intValue() ];
		 }
		 
		 TExtNode extNode = (TExtNode) node;
		 bExtSearch( extNode, min, pos );
		 
		 ritTemp.mNodeStack[ ++ritTemp.mTOS ] = node;
		 ritTemp.mPosStack[ ritTemp.mTOS ] = pos.get().intValue();
		 
		 ritTemp.mLimit = maxKey();
		 ritTemp.mPivot = max;
		 if ( ritTemp.nextBeyondPivot() )
			 ritTemp.mTOS = -1;

		 return ritTemp.mTOS != -1;
	 }
	 
	 /**
	  * Descending counterpart of setRangeIncPosition, with the same descent as
	  * getRangeDecPosition.
	  */
	 public boolean setRangeDecPosition ( RIterator<KEY> rit, KEY min, KEY max )
	 {
		 if ( rit == null || mRoot == null || mCompare.compare( maxKey(), min) < 0 || mCompare.compare( max, minKey() ) < 0 )
			 return false;
		 TBTreeRIterator ritTemp = (TBTreeRIterator) rit;

		 TNode node = mRoot;
		 Ref<Integer> pos = new Ref<Integer>();
		 TIntNode intNode;
		 
		 ritTemp.mTOS = -1;
		 while ( !node.leaf )
		 {
			 intNode = (TIntNode) node;
			 if ( !bIntSearch( intNode, max, pos ) )
			 {
				 ritTemp.mNodeStack[ ++ritTemp.mTOS ] = node;
				 ritTemp.mPosStack[ ritTemp.mTOS ] = pos.get().intValue();
				 node = intNode.child[ pos.get().intValue() ];

				 continue;
			 }
			 ritTemp.mNodeStack[ ++ritTemp.mTOS ] = node;
			 ritTemp.mPosStack[ ritTemp.mTOS ] = pos.get().intValue() + 1;
			 node = intNode.child[ pos.get().intValue() + 1 ];
		 }
		 
		 TExtNode extNode = (TExtNode)node;
		 if ( !bExtSearch( extNode, max, pos ) )
		 {
			 ritTemp.mNodeStack[ ++ritTemp.mTOS ] = node;
			 ritTemp.mPosStack[ ritTemp.mTOS ] = pos.get().intValue();
		 }
		 else
		 {
			 ritTemp.mNodeStack[ ++ritTemp.mTOS ] = node;
			 ritTemp.mPosStack[ ritTemp.mTOS ] = pos.get().intValue() + 1;			 
		 }
		 ritTemp.mLimit = minKey();
		 ritTemp.mPivot = min;
		 if ( ritTemp.prevBeyondPivot() )
			 ritTemp.mTOS = -1;

		 return ritTemp.mTOS != -1;
	 }

	 /**
	  * Visits every node depth first through a stack, pushing keys + 1 children for each internal
	  * node. It then drops the root and zeroes height and count; the nodes' contents are not
	  * changed.
	  */
	 public void empty()
	 {
		 if ( mRoot == null )
			 return;

		 TStack<TNode> stack = new TStack<TNode> ();
		 TNode node, child;
		 int i;
		 
		 stack.push( mRoot );
		 while ( !stack.isEmpty() )
		 {
			 node = stack.top();
			 stack.pop();
			 if ( !node.leaf )
			 {
				 for ( i = 0; i < node.keys + 1; i += 1 )
				 {
					 child = ((TIntNode) node).child[ i ];
					 stack.push( child );
				 }
			 }
		 }
		 mRoot = null;
		 mHeight = 0;
		 mCount = 0;
	 }

	 /**
	  * Searches without recording a path: it stops at the first node holding the key, internal or
	  * leaf, and leaves mPath untouched.
	  */
	 public boolean checkAtKey ( KEY key )
	 {
		 boolean     bFound = false;
		 Ref<Integer> pos = new Ref<Integer>();
		 TNode    node;
		 
		 if ( mRoot == null )
			 return false;
		 node = mRoot;
		 while ( !node.leaf )
		 {
			 bFound = bIntSearch( ((TIntNode) node), key, pos );
			 if ( bFound )
				 break;
			 node = ((TIntNode) node).child[ pos.get().intValue() ];
		 }
		 if ( !bFound )
			 bFound = bExtSearch( ((TExtNode) node), key, pos );
		 return bFound;
	 }

	 /*
	   @brief insert function: if key exists, return false.
	 */
	 public boolean insert ( KEY key )
	 {
		 TNode    node;                       // tmp buffer
		 TPath    path;                       // tmp buffer
		 Ref<Integer> pos = new Ref<Integer>();
		 Ref<TNode> tnode = new Ref<TNode> ();
		 Ref<KEY> pivotKey = new Ref<KEY> ();
		 TNode    newNode;

		 // findPos fills mPath with the internal nodes and child indices from the root down; the
		 // split loop below pops them. When the key is absent, the search always ends in a leaf
		 // and pos is the insertion index.
		 if ( findPos( key, tnode, pos ) )
			 return false; // item already exists
		 node = tnode.get();

		 // findPos sets no node only when there is no root, so this builds the first leaf and
		 // raises the height to 1.
		 if ( node == null  )
		 {
			 mRoot = (TExtNode) newExtNode();
			 ((TExtNode) mRoot).aKey [ mRoot.keys++ ] = key;
			 mCount++;
			 mHeight++;
		 }
		 else
		 {
			 // The leaf has room, so shift keys right from the end down to pos. Example: inserting
			 // 20 at pos 1 into [10,30] gives [10,20,30].
			 if ( node.keys < mBucket )
			 {
				 node.keys++;
				 TExtNode extNode = ((TExtNode) node);
				 for ( int i = node.keys - 1; i > pos.get(); i-- )
				 {
					 extNode.aKey[ i ] = extNode.aKey[ i-1 ];
				 }
				 extNode.aKey[ pos.get() ] = key;
			 }
			 else
			 {
				 // The leaf is full: scaterExt splits it into two halves of K keys and passes the
				 // median up in pivotKey. Each popped parent either takes the pivot at its child
				 // index, with newNode to its right, or splits in turn.
				 newNode = (TNode) scaterExt( ((TExtNode) node), key, pos.get(), pivotKey );
				 boolean bBreak = false;
				 while ( !mPath.isEmpty() )
				 {
					 path = mPath.top();
					 mPath.pop();
					 node = path.node;
					 pos.set( path.pos );

					 if ( node.keys < mBucket )
					 {
						 node.keys++;
						 TIntNode intNode = ((TIntNode) node);
						 // Shifting keys from pos and children from pos + 1 keeps the existing
						 // child at pos as the left half; the new node goes right of the pivot.
						 for ( int i = node.keys - 1; i > pos.get(); i-- )
						 {
							 intNode.aKey [ i ] = intNode.aKey [ i - 1 ];
							 intNode.child[ i + 1 ] = intNode.child [ i ];      
						 }
						 intNode.aKey[ pos.get() ] = pivotKey.get();
						 intNode.child[ pos.get() + 1 ] = newNode;

						 bBreak = true;
						 break;
					 }
					 // scaterInt reads pivotKey as the key to insert, then overwrites it with this
					 // node's median to carry further up.
					 newNode = (TNode) scaterInt( ((TIntNode) node), newNode, pos.get(), pivotKey );
				 }
				 // The loop ran out without placing the pivot, so the split reached the root. node
				 // is then the last node popped, or the leaf itself when the root was a leaf. A
				 // new root with one key and two children adds a level.
				 if ( node == mRoot && !bBreak )
				 {
					 TIntNode intNode = ((TIntNode) newIntNode());
					 intNode.keys = 1;
					 intNode.aKey[ 0 ] = pivotKey.get();
					 intNode.child[ 0 ] = node;
					 intNode.child[ 1 ] = newNode;
					 mRoot = intNode;
					 mHeight++;
				 }
				 // Drops the path entries left above the parent that absorbed the pivot.
				 mPath.empty();
			 }
			 mCount++;
		 }
		 return true;
	 }

	 public boolean delete ( KEY key )
	 {
		 Ref<TNode> tnode = new Ref<TNode> ();
		 Ref<Integer> pos = new Ref<Integer> ();
		 Ref<TNode> tnodeTemp = new Ref<TNode> ();
		 Ref<Integer> posTemp = new Ref<Integer> ();
		 TNode    node, tempNode;
		 int         i, tempPos;

		 // findPos fills mPath. When the key sits in an internal node, the path stops above that
		 // node and searchStandFor extends it.
		 if ( !findPos( key, tnode, pos ) )
			 return false; // item does not exist
		 node = tnode.get();
		 i = pos.get().intValue();

		 // For an internal key, overwrite it with its in-order successor, the first key of the
		 // leftmost leaf in its right subtree, and remove that successor from the leaf instead.
		 // Removal therefore always happens in a leaf.
		 if ( !node.leaf )
		 {
			 TIntNode intNode = (TIntNode) node;
			 tnodeTemp.set( node );
			 posTemp.set( i );
			 searchStandFor( tnodeTemp, posTemp );
			 tempNode = tnodeTemp.get();
			 tempPos = posTemp.get().intValue();
			 
			 intNode.aKey[ i ] = ((TExtNode) tempNode).aKey[ tempPos ];
			 node = tempNode;
			 i = tempPos;
		 }
		 node.keys--;
		 TExtNode extNode = ((TExtNode) node);
		 for ( ; i < node.keys; i ++ )
		 {
			 extNode.aKey[ i ] = extNode.aKey[ i + 1 ];
		 }
		 // Below K keys: gatherExt borrows from or merges with a sibling. A merge returns true,
		 // and gatherInt then removes the parent's separator and repairs ancestors up the path.
		 if ( node.keys < mBucket2 )
		 {
			 if ( gatherExt( extNode ) )
			 {
				 gatherInt();
			 }
		 }
		 mCount--;
		 return true;
	 }

	 /**
	  * Follows child 0 down to the leftmost leaf; key is set only when the tree has keys.
	  */
	 public boolean findMin(Ref<KEY> key) {
		    TNode node;
		    boolean result = false;
		    if ((mRoot != null) && (mCount != 0)) {
		        node = mRoot;
		        while (!node.leaf) {
		            node = ((TIntNode) node).child[0];
		        }
		        key.set(((TExtNode) node).aKey[0]);
		        result = true;
		    }
		    return result;
	 }

	 /**
	  * Follows the last child at each level; the largest key is the rightmost leaf's last one.
	  */
	 public boolean findMax(Ref<KEY> key) {
	        TNode node;
	        if ((mRoot != null) && (mCount != 0)) {
	            node = mRoot;
	            while (!node.leaf) {
	                node = ((TIntNode) node).child[ node.keys ];  
	            }
		        key.set(((TExtNode) node).aKey[ node.keys - 1 ]);
		        return true;
	        }
	       return false;
	   }
	 
	 /**
	  * Same walk as findMin(Ref), but returns null on an empty tree instead of a flag.
	  */
	 public KEY findMin()
	 {
		 TNode tnode;
		 
		 if ( ( mRoot == null ) || ( mCount == 0 ) )
			 return null;
		 tnode = mRoot;
		 while ( !tnode.leaf )
		 {
			 tnode = ((TIntNode) tnode).child[ 0 ];
		 }
		 return ((TExtNode) tnode).aKey[ 0 ];
	 }

	 public KEY findMax()
	 {
		 TNode tnode;

		 if ( ( mRoot == null ) || ( mCount == 0 ) )
			 return null;
		 tnode = mRoot;
		 while ( !tnode.leaf )
		 {
			 tnode = ((TIntNode) tnode).child[ tnode.keys ];
		 }
		 return  ((TExtNode) tnode).aKey[ tnode.keys - 1 ];	 
	 }

	 /**
	  * Empties mPath, then descends with binary searches and stops at the first node that holds
	  * the key, internal or leaf. Each internal node passed is pushed with the child index taken;
	  * the node where the search stopped is not pushed. retNode and retPos get that node and
	  * either the key's index or, on a miss, the leaf insertion index; both stay unset on an empty
	  * tree.
	  */
	 protected boolean findPos ( KEY key, Ref<TNode> retNode, Ref<Integer> retPos )
	 {
		 boolean bFound = false;
		 Ref<Integer> pos = new Ref<Integer>();
		 TNode    node;
		 TPath    path;

		 if ( mRoot == null )
			 return false;
		 node = mRoot;

		 mPath.empty();
		 while ( !node.leaf )
		 {
			 TIntNode intNode = (TIntNode) node; 
			 bFound = bIntSearch( intNode, key, pos );
			 if ( bFound )
				 break;
			 int posInt = pos.get().intValue();
			 // store the path to leaf on stack
			 path = new TPath ();
			 path.pos  = posInt;
			 path.node = node;
			 mPath.push( path );
			 // go down the tree
			 node = intNode.child[ posInt ];
		 }
		 if ( !bFound )
		 {
			 bFound = bExtSearch( ((TExtNode) node), key, pos );
		 }
		 int posInt = pos.get().intValue();
		{
			retNode.set(node);
			retPos.set(posInt);
		}
		return bFound;
	 }

	 // splits a full leaf while inserting key at pos; the middle key goes to pivotKey
	 protected Object scaterExt ( TExtNode src, KEY key, int pos, Ref<KEY> pivotKey )
	 {
		 KEY     saveKey;
		 TExtNode newNode;

		 saveKey = key;
		 newNode = (TExtNode) newExtNode();

		 int i;
		 // src holds 2K keys, so with the new key there are 2K + 1, and the one at index K moves
		 // up. For pos > K that is src[K], and the new node gets src[K+1..pos-1], then key, then
		 // src[pos..2K-1]. Example with K = 2: inserting 35 at pos 3 into [10,20,30,40] gives
		 // pivot 30, src [10,20] and new [35,40].
		 if ( pos > mBucket2 )
		 {
			 pivotKey.set(src.aKey[ mBucket2 ]);
			 for ( i = mBucket2 + 1; i < pos; i += 1 )
			 {
				 newNode.aKey[ i - mBucket2 - 1 ]     = src.aKey[ i ];
			 }
			 newNode.aKey[ pos - mBucket2 - 1 ]     = saveKey;
			 for ( i = pos + 1; i <= mBucket; i += 1 )
			 {
				 newNode.aKey[ i - mBucket2 - 1 ] = src.aKey[ i - 1 ];
			 }
		 }
		 else 
		 {
			 // For pos < K the median is src[K-1]. Shifting src[pos..K-2] right makes room for key
			 // in the left half, and the new node takes src[K..2K-1].
			 if ( pos < mBucket2 )
			 {
				 pivotKey.set(src.aKey[ mBucket2 - 1 ]);
				 for ( i = mBucket2; i >= pos + 2; i -= 1 )
				 {
					 src.aKey[ i - 1 ] = src.aKey[ i - 2 ];
				 }
				 src.aKey[ pos ] = saveKey;
				 for ( i = 1; i <= mBucket2; i += 1 )
				 {
					 newNode.aKey[ i - 1 ] = src.aKey[ mBucket2 + i - 1 ];
				 }
			 }
			 else
			 {
				 // For pos == K the key itself is the median; inserting 25 into [10,20,30,40]
				 // leaves [10,20] and [30,40].
				 pivotKey.set(saveKey);
				 for ( i = 1; i <= mBucket2; i += 1 )
				 {
					 newNode.aKey[ i - 1 ] = src.aKey[ mBucket2 + i - 1 ];
				 }
			 }
		 }
		 // Both halves end with exactly K keys, the minimum for a non-root node.
		 src.keys = mBucket2;
		 newNode.keys = mBucket2;
		 return newNode;
	 }

	 /**
	  * Splits a full internal node while inserting pivotKey at key index pos with childGT right of
	  * it. The same three cases as scaterExt pick the median, and node keeps the median's right
	  * child, which becomes the new node's child 0.
	  */
	 protected Object scaterInt ( TIntNode src, TNode childGT, int pos, Ref<KEY> pivotKey )
	 {
		 KEY     saveKey;
		 TNode    saveChild;
		 TIntNode newNode;
		 TNode    node;
		 int         i;                       // index

		 saveKey = pivotKey.get();
		 saveChild = childGT;
		 newNode = (TIntNode) newIntNode();

		 if ( pos > mBucket2 )
		 {
			 pivotKey.set(src.aKey[ mBucket2 ]);
			 node = src.child[ mBucket2 + 1 ];
			 for ( i = mBucket2 + 1; i < pos; i += 1 )
			 {
				 newNode.child[ i - mBucket2 ] = src.child[ i + 1 ];
				 newNode.aKey[ i - mBucket2 - 1 ]     = src.aKey[ i ];
			 }
			 newNode.child[ pos - mBucket2 ] = saveChild;
			 newNode.aKey[ pos - mBucket2 - 1 ]     = saveKey;
			 for ( i = pos + 1; i <= mBucket; i += 1 )
			 {
				 newNode.child[ i - mBucket2 ]     = src.child[ i ];
				 newNode.aKey[ i - mBucket2 - 1 ] = src.aKey[ i - 1 ];
			 }
		 }
		 else 
		 {
			 if ( pos < mBucket2 )
			 {
				 pivotKey.set(src.aKey[ mBucket2 - 1 ]);
				 node = src.child[ mBucket2 ];
				 for ( i = mBucket2; i >= pos + 2; i -= 1 )
				 {
					 src.child[ i ] = src.child[ i - 1 ];
					 src.aKey[ i - 1 ] = src.aKey[ i - 2 ];
				 }
				 src.child[ pos + 1 ] = saveChild;
				 src.aKey[ pos ] = saveKey;
				 for ( i = 1; i <= mBucket2; i += 1 )
				 {
					 newNode .child[ i ]     = src.child[ mBucket2 + i ];
					 newNode.aKey[ i - 1 ] = src.aKey[ mBucket2 + i - 1 ];
				 }
			 }
			 else
			 {
				 pivotKey.set(saveKey);
				 node = saveChild;
				 for ( i = 1; i <= mBucket2; i += 1 )
				 {
					 newNode.child[ i ]     = src.child[ mBucket2 + i ];
					 newNode.aKey[ i - 1 ] = src.aKey[ mBucket2 + i - 1 ];
				 }
			 }
		 }
		 src.keys = mBucket2;
		 newNode.keys = mBucket2;
		 // Set last because every branch fills only children 1..K of the new node.
		 newNode.child[ 0 ] = node;
		 return newNode;
	 }

	 // returns true when the intermediate nodes must be gathered
	 protected boolean gatherExt ( TExtNode node )
	 {
		 TPath    path;
		 int         nLPos, nRPos;            // position of brothers of the node
		 TExtNode lNode, rNode;                // pointers for brothers
		 KEY     key;
		 int         i;

		 // the case that node is root
		 if ( node == mRoot )
		 {
			 // A root leaf may hold fewer than K keys; only an empty one resets the tree.
			 if ( mRoot.keys == 0 )
			 {
				 mRoot = null; 
				 mHeight = 0;
			 }
			 return false;
		 }
		 // any case with node and root
		 path = mPath.top();

		 // mPath's top entry is the parent with this leaf's child index. A rightmost child borrows
		 // from its left sibling: the sibling's last key moves into the parent, and the old
		 // separator moves to this leaf's front.
		 if ( path.pos == path.node.keys )
		 {
			 // the case that node is rightmost son
			 nLPos = path.pos - 1;

			 lNode = (TExtNode) ((TIntNode) path.node).child[ nLPos ];
			 key = lNode.aKey[ lNode.keys - 1 ];
			 lNode.keys--;
			 node.keys++;
			 for ( i = node.keys - 1; i > 0; i-- )
			 {
				 node.aKey [ i ] = node.aKey[ i - 1 ];
			 }
			 node.aKey[ 0 ]    = ((TIntNode) path.node).aKey[ nLPos ];
			 ((TIntNode) path.node).aKey[ nLPos ] = key;

			 // The borrow left the sibling under K, so merge instead. The sibling takes back the
			 // key now in the parent, then this leaf's keys, reaching K - 1 + 1 + K = 2K.
			 // gatherInt removes the emptied leaf and its separator.
			 if ( lNode.keys < mBucket2 )
			 {
				 lNode.aKey[ lNode.keys++ ] = key;
				 for ( i = 0; i < node.keys; i += 1 )
				 {
					 lNode.aKey[ lNode.keys++ ] = node.aKey[ i ];
				 }

				 // remove this node from father
				 return true;
			 }
		 }
		 else
		 {
			 // the case that node is not rightmost son
			 nRPos = path.pos + 1;

			 // Any other child borrows the right sibling's first key through the parent's
			 // separator at path.pos.
			 rNode = (TExtNode) ((TIntNode) path.node).child[ nRPos ];
			 key = rNode.aKey[ 0 ];
			 rNode.keys--;
			 for ( i = 0;  i < rNode.keys; i++ )
				 rNode.aKey[ i ] = rNode.aKey[ i + 1 ];

			 node.aKey[ node.keys++ ] = ((TIntNode) path.node).aKey[ path.pos ];
			 ((TIntNode) path.node).aKey[ path.pos ] = key;

			 // Merges the right sibling into this leaf the same way, reaching 2K keys; gatherInt
			 // then drops separator path.pos and child path.pos + 1.
			 if ( rNode.keys < mBucket2 )
			 {
				 node.aKey [ node.keys++ ] = key;
				 for ( i = 0; i < rNode.keys; i += 1 )
					 node.aKey[ node.keys++ ] = rNode.aKey[ i ];
				 
				 // remove this node from father
				 return true;
			 }
		 }
		 // A plain borrow repaired the underflow without changing the parent's size.
		 return false;
	 }

	 // removes the merged child from the intermediate nodes on the path, rebalancing upwards
	 protected void gatherInt ()
	 {
		 TIntNode lNode, rNode;
		 TIntNode node; TNode save;
		 TPath    path, path2;
		 int         i, pos, nLPos, nRPos;

		 while ( !mPath.isEmpty() )
		 {
			 path = mPath.top();
			 mPath.pop();

			 // Each pop removes one separator and the child right of it. For a child index below
			 // keys, shifting removes aKey[pos] and child[pos + 1]. For the rightmost child,
			 // decrementing keys alone drops the last separator and last child.
			 pos  = path.pos;
			 node = (TIntNode) path.node;
			 node.keys--;

			 if ( pos < node.keys )
			 {
				 for ( i = pos; i < node.keys; i++ )
				 {
					 node.aKey[ i ] = node.aKey[ i + 1 ];
					 node.child[ i + 1 ] = node.child[ i + 2 ];
				 }
			 }
			 // At least K keys remain, so the tree is balanced again.
			 if ( node.keys < mBucket2 )
			 {
				 if ( !mPath.isEmpty() )
				 {
					 path2 = mPath.top();
					 // Siblings are chosen as in gatherExt: the rightmost child uses its left
					 // sibling, and any other child its right sibling.
					 if ( path2.pos == path2.node.keys )
					 {
						 nLPos = path2.pos - 1;  
						 lNode = (TIntNode) ((TIntNode) path2.node).child[ nLPos ];

						 // A sibling above K can lend: its last key rotates up through the parent,
						 // and its last child becomes this node's child 0.
						 if ( lNode.keys > mBucket2 )
						 {
							 KEY key = lNode.aKey[ lNode.keys - 1 ];
							 save = lNode.child[ lNode.keys ];
							 lNode.keys--;
							 node.keys++;
							 node.child [ node.keys ] = node.child[ node.keys - 1 ];
							 for ( i = node.keys - 1; i > 0; i-- )
							 {
								 node.aKey [ i ] = node.aKey [ i - 1 ];
								 node.child [ i ] = node.child [ i - 1 ];
							 }
							 node.aKey[ 0 ]    = ((TIntNode) path2.node).aKey[ nLPos ];
							 node.child[ 0 ]    = save;
							 ((TIntNode) path2.node).aKey[ nLPos ] = key;
							 break;
						 }
						 else
						 {
							 // Otherwise merge into the left sibling: the separator, then this
							 // node's child 0, then each key with the child after it. Continuing
							 // lets the next pop remove the parent's last separator and this node.
							 lNode.aKey [ lNode.keys++ ]     = ((TIntNode) path2.node).aKey[ nLPos ];
							 lNode.child[ lNode.keys ] = node.child[ 0 ];
							 for ( i = 0; i < node.keys; i += 1 )
							 {
								 lNode.aKey [ lNode.keys ]     = node.aKey[ i ];
								 lNode.child[ lNode.keys + 1 ] = node.child[ i + 1 ];
								 lNode.keys++;
							 }
						 }
						 continue;
					 }
					 else
					 {
						 nRPos = path2.pos + 1;
						 rNode = (TIntNode) ((TIntNode) path2.node).child[ nRPos ];

						 // The right sibling lends its first key and its child 0 through separator
						 // path2.pos.
						 if ( rNode.keys > mBucket2 )
						 {
							 KEY key = rNode.aKey[ 0 ];
							 save = rNode.child[ 0 ];
							 rNode.keys--;
							 for ( i = 0;  i < rNode.keys; i++ )
							 {
								 rNode.aKey [ i ]  = rNode.aKey [ i + 1 ];
								 rNode.child[ i ] = rNode.child[ i + 1 ];
							 }
							 rNode.child[ rNode.keys ] = rNode.child[ rNode.keys + 1 ];
							 node.aKey [ node.keys++ ] = ((TIntNode) path2.node).aKey[ path2.pos ];
							 node.child[ node.keys ]     = save;
							 ((TIntNode) path2.node) .aKey[ path2.pos] = key;
							 break;
						 }
						 else
						 {
							 // Merges the right sibling in; the next pop removes separator
							 // path2.pos and child path2.pos + 1.
							 node.aKey [ node.keys++ ]     = ((TIntNode) path2.node).aKey[ path2.pos ];
							 node.child[ node.keys ] = rNode.child[ 0 ];
							 for ( i = 0; i < rNode.keys; i++ )
							 {
								 node.aKey [ node.keys ] = rNode.aKey [ i ];
								 node.child[ node.keys + 1 ] = rNode.child [ i + 1 ];
								 node.keys++;
							 }
						 }
						 continue;
					 }
				 }
				 else
				 {
					 // if path is empty and only pointer is remining in node
					 if ( node.keys == 0 )
					 {
						 // An empty root still holds one child, which becomes the root and removes
						 // a level.
						 mRoot = node.child[ 0 ];
						 mHeight--;
					 }
					 break;
				 }
			 }
			 else
				 break;
		 }
	 }
	 
	 // finds the leaf holding the successor of the key at refPos in refNode
	 protected void searchStandFor( Ref<TNode> refNode, Ref<Integer> refPos )
	 {
		 // Pushes (node, pos + 1) so the rebalancing path continues into the right subtree, then
		 // descends through child 0, pushing index 0 at each internal level. It hands back the
		 // leftmost leaf of that subtree at position 0, where the successor sits.
		 int pos = refPos.get().intValue();
		 TNode node = refNode.get();
		 TNode newNode;
		 TPath path;
		 
		 pos += 1;
		 path = new TPath();
		 path.pos = pos;
		 path.node = node;
		 mPath.push( path );

		if ( !node.leaf )
		{ 
			newNode = ((TIntNode) node).child[ pos ];
			pos = 0;
			node = newNode;
			while ( !node.leaf )
			{
				path = new TPath ();
				path.pos = pos;
				path.node = node;
				mPath.push( path );
				newNode = ((TIntNode) node).child[ 0 ];
				node = newNode;
		   }
			refNode.set(node);
			refPos.set(pos);
		}
	 }


	 /**
	  * Binary search over a node's keys. Equality is tested as compare(key, a) >= 0 and compare(a,
	  * key) >= 0. On a hit pos is the key's index; on a miss pos is low, the count of keys below
	  * key, which is both the child to descend and the insertion index. Example: keys [10,20,30]
	  * with key 25 give pos 2.
	  */
	 protected boolean bIntSearch ( TIntNode intNode, KEY key, Ref<Integer> pos )
	 {
		 boolean bFound = false;
		 TIntNode node = intNode;
		 int mid, low, high;

		 low = 0;
		 high  = node.keys - 1;
		 mid = -1;
		 while ( low <= high )
		 {
			 mid = ( low + high ) >> 1; // divided by 2
			 if ( mCompare.compare( key, node.aKey [ mid ] ) < 0 )
			 {
				 high = mid - 1;
			 }
			 else 
			 {
				 if ( mCompare.compare( node.aKey [ mid ], key ) >= 0 )
				 {
					 bFound = true;
					 break;
				 }
				 else
				 {
					 low = mid + 1;
				 }
			 }
		 }
		 if ( !bFound )
		 {
			 pos.set(low);
		 }
		 else
		 {
			 pos.set(mid);
		 }

		 return bFound;
	 }

	 /**
	  * Same search over a leaf's keys, with the same meaning of pos on a hit or a miss.
	  */
	 protected boolean bExtSearch ( TExtNode extNode, KEY key, Ref<Integer> pos )
	 {
		 boolean bFound = false;
		 TExtNode node = extNode;
		 int mid, low, high;

		 low = 0;
		 high = node.keys - 1;
		 mid = -1;
		 while ( low <= high )
		 {
			 mid = ( low + high ) >> 1; //divided by 2
			 if ( mCompare.compare( key, node.aKey [ mid ] ) < 0 )
			 {
				 high = mid - 1;
			 }
			 else 
			 {
				 if ( mCompare.compare( node.aKey [ mid ], key ) >= 0 )
				 {
					 bFound = true;
					 break;
				 }
				 else
				 {
					 low = mid + 1;
				 }
			 }
		 }
		 if ( !bFound )
		 {
			 pos.set(low);
		 }
		 else
		 {
			 pos.set(mid);
		 }
		 return bFound;
	 }

	 // true when key and taget compare as equal
	 protected boolean isDone( KEY key, KEY taget )
	 {
		 return mCompare.compare( key, taget ) >= 0 && mCompare.compare( taget, key ) >= 0;
	 }
	 
	 /**
	  * The key and child arrays come from TIntNode's initializers, sized from mKTotal.
	  */
	 protected Object newIntNode()
	 {
		 TIntNode node;
		 node = new TIntNode();
		 node.keys = 0;
		 node.leaf = false;
		 node.child[ 0 ] = null;
		 return node;
	 }

	 protected Object newExtNode()
	 {
		 TExtNode node;
		 node = new TExtNode();
		 node.keys = 0;
		 node.leaf = true;
		 return node;
	 }

	 /**
	  * Has no root check: every caller tests mRoot before calling.
	  */
	 protected KEY minKey()
	 {
		 TNode tnode;

		 tnode = mRoot;
		 while ( !tnode.leaf )
		 {
			 tnode = ((TIntNode) tnode).child [ 0 ];
		 }
		 return ((TExtNode) tnode).aKey [ 0 ];
	 }

	 /**
	  * Same walk as findMax without its empty check; callers test mRoot first.
	  */
	 protected KEY maxKey()
	 {
		 TNode tnode;

		 tnode = mRoot;
		 while ( !tnode.leaf )
		 {
			 tnode = ((TIntNode) tnode).child [ tnode.keys ];
		 }
		 return ((TExtNode) tnode).aKey[ tnode.keys - 1 ];
	 }

	 //
	 //  Path (Intermediate Node - index) 
	 //
	 protected class TPath 
	 {
		 /**
		  * Child index taken at node on the way down; insert and the gather methods read it to
		  * find where a split or merge meets the parent.
		  */
		 public int        pos;
		 public TNode node;
	 }

	 //
	 //  Node (Intermediate - Extern)
	  protected class TNode
	 {
		 /**
		  * Number of slots in use; array entries at or past it are not part of the node.
		  */
		 public int           keys;
		 /**
		  * Selects the cast: true for TExtNode, false for TIntNode.
		  */
		 public boolean leaf;
	 }

	 //
	 //  Internal Node
	  protected class TIntNode extends TNode 
	 {
	    /**
	     * Sized from the enclosing tree's mKTotal when the node is built: 2K keys and 2K + 1
	     * children, made as Object arrays through reflection.
	     */
	    @SuppressWarnings("unchecked")
	    public KEY[] aKey = ((KEY[]) Array.newInstance(Object.class, mKTotal * 2));
		@SuppressWarnings("unchecked")
		public TNode[] child = (TNode[])Array.newInstance (TNode.class, mKTotal * 2 + 1);
	 }
	 //
	 //  External Node
	 //
	 protected class TExtNode extends TNode 
	 {
	    /**
	     * Leaves hold keys only, up to 2K of them.
	     */
	    @SuppressWarnings("unchecked")
	    public KEY[] aKey = ((KEY[]) Array.newInstance(Object.class, mKTotal * 2));
	 }
}
