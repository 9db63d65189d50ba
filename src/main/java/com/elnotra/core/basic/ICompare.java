package com.elnotra.core.basic;

/**
 * compare two object should be similar to strcmp() c/c++ function
 *   note: only return value < 0, == 0 and > 0
 */
public interface ICompare<TYPE>
{
    /**
     * compare two object
     * @param obj1 object 1
     * @param obj2 object 2
     * @return an integer which describe the smaller comparison between two objects
     *   return >0 obj1 object should come after obj2 in sorted order
     *   return 0  obj1 and obj2 can come in any relative order
     *   return <0 obj1 should come before obj2 in sorted order
     */
    public int  compare(TYPE obj1, TYPE obj2);
}
