/*
 * Contract for a two-way iterator stepping forward or backward over K.
 */
package com.elnotra.core.ds.utils;

public interface RIterator<K> {	
	boolean hasNext();
	
	boolean hasPrevious();
	
	K next();
	
	K previous();	
}
