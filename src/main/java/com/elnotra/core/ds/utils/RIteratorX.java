/*
 * Two-way iterator contract whose steps return a K and take a Ref<V>.
 */
package com.elnotra.core.ds.utils;

import com.elnotra.core.basic.Ref;

public interface RIteratorX<K, V> {	
	boolean hasNext();
	
	boolean hasPrevious();
	
	K next(final Ref<V> pVal);
	
	K previous(final Ref<V> pVal);
}
