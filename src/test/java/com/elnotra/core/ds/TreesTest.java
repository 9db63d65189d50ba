/*
 * Runs the same seeded inserts and deletes against each tree in this package and against TreeSet
 * or TreeMap, then requires matching return flags, counts, extremes, values and iteration order.
 * churn drives both sides from one Random and returns the java.util survivors as the expected
 * content. walk and walkX drain a positional iterator forward or backward into a list. Their
 * second overloads wrap the R-iterators as T-iterators, so one loop serves every tree, and rev
 * gives the descending expectation. Each test builds its own trees, so no state is shared between
 * tests.
 */
package com.elnotra.core.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIterator;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIterator;
import com.elnotra.core.ds.utils.TIteratorX;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntPredicate;
import org.junit.Test;

/** The ordered sets and maps against java.util, with enough keys for three levels at K=16. */
public class TreesTest {
    /**
     * Integer.compare returns the sign directly; a subtraction comparator would flip sign whenever
     * the difference overflows int.
     */
    static final ICompare<Integer> CMP = (a, b) -> Integer.compare(a, b);
    /**
     * Keys come from [0, 12000). The 3000 draws leave about 2650 distinct keys, and 12000 delete
     * draws spare each key with chance about e^-1, so roughly 980 survive.
     */
    static final int N = 3000;

    /** Inserts N random keys, deletes about two thirds of them, then checks the survivors. */
    static TreeSet<Integer> churn(long seed, IntPredicate insert, IntPredicate delete) {
        TreeSet<Integer> exp = new TreeSet<>();
        // A fixed seed gives every run the same key sequence, so a failure repeats.
        Random r = new Random(seed);
        for (int i = 0; i < N; i++) {
            int k = r.nextInt(4 * N);
            // The tree must report true exactly when java.util does: true for a new key and false
            // for a key drawn again.
            assertEquals(exp.add(k), insert.test(k));
        }
        // Fewer than a quarter of the range was inserted, so most delete draws miss and exercise
        // the false result.
        for (int i = 0; i < 4 * N; i++) {
            int k = r.nextInt(4 * N);
            assertEquals(exp.remove(k), delete.test(k));
        }
        return exp;
    }

    /**
     * Stops on the first false hasNext or hasPrevious, or on a null element, so an iterator that
     * marks its end with null still gives the right list. A null iterator gives an empty list,
     * which the empty-range checks rely on.
     */
    static <K> List<K> walk(TIterator<K> it, boolean back) {
        List<K> l = new ArrayList<>();
        while (it != null && (back ? it.hasPrevious() : it.hasNext())) {
            K k = back ? it.previous() : it.next();
            if (k == null) break;
            l.add(k);
        }
        return l;
    }

    /**
     * The wrapper object is never null, so walk's own null test cannot see a null RIterator. The
     * guards here return false instead, and next or previous is then never reached.
     */
    static <K> List<K> walk(RIterator<K> it, boolean back) {
        return walk(new TIterator<K>() {
            public boolean hasNext() { return it != null && it.hasNext(); }
            public boolean hasPrevious() { return it != null && it.hasPrevious(); }
            public K next() { return it.next(); }
            public K previous() { return it.previous(); }
        }, back);
    }

    static <K, V> List<K> walkX(TIteratorX<K, V> it, boolean back, Map<K, V> vals) {
        // One holder is reused; each next or previous call writes the value of the key it returns.
        Ref<V> v = new Ref<>();
        List<K> l = new ArrayList<>();
        while (it != null && (back ? it.hasPrevious() : it.hasNext())) {
            K k = back ? it.previous(v) : it.next(v);
            if (k == null) break;
            l.add(k);
            // With an expected map, every value is checked as it is read, so updates must also
            // show through the iterator.
            if (vals != null) assertEquals(vals.get(k), v.get());
        }
        return l;
    }

    static <K, V> List<K> walkX(RIteratorX<K, V> it, boolean back) {
        return walkX(new TIteratorX<K, V>() {
            public boolean hasNext() { return it != null && it.hasNext(); }
            public boolean hasPrevious() { return it != null && it.hasPrevious(); }
            public K next(Ref<V> v) { return it.next(v); }
            public K previous(Ref<V> v) { return it.previous(v); }
        }, back, null);
    }

    /**
     * Gives the expected backward order: [1, 3, 5] becomes [5, 3, 1].
     */
    static List<Integer> rev(Iterable<Integer> c) {
        List<Integer> l = new ArrayList<>();
        c.forEach(l::add);
        Collections.reverse(l);
        return l;
    }

    @Test
    public void bTreeMatchesTreeSet() {
        TBTree<Integer> t = new TBTree<>(CMP);
        TreeSet<Integer> exp = churn(1, t::insert, t::delete);
        // At least three levels means the walks below must move between nodes on more than one
        // level.
        assertTrue(t.height() >= 3);
        assertEquals(new ArrayList<>(exp), walk(t.getHeadPosition(), false));
        assertEquals(rev(exp), walk(t.getTailPosition(), true));
        assertEquals(exp.first(), t.findMin());
        assertEquals(exp.last(), t.findMax());
        // ceiling and floor pick bounds that are present keys, so the inclusive subSet is the
        // exact expectation.
        int lo = exp.ceiling(2000), hi = exp.floor(9000);
        assertEquals(new ArrayList<>(exp.subSet(lo, true, hi, true)), walk(t.getRangeIncPosition(lo, hi), false));
        assertEquals(rev(exp.subSet(lo, true, hi, true)), walk(t.getRangeDecPosition(lo, hi), true));
    }

    @Test
    public void bTreeXMatchesTreeMap() {
        TBTreeX<Integer, String> t = new TBTreeX<>(CMP);
        TreeSet<Integer> keys = churn(2, k -> t.insert(k, "v" + k), t::delete);
        TreeMap<Integer, String> exp = new TreeMap<>();
        // churn tracks keys only, so the expected map is rebuilt with the values given on insert.
        for (int k : keys) exp.put(k, "v" + k);
        // Every key divisible by 3 gets a new value, and updateAtKey must report true for a key
        // that exists.
        for (int k : keys) if (k % 3 == 0) { assertTrue(t.updateAtKey(k, "u" + k)); exp.put(k, "u" + k); }
        assertEquals(exp.size(), t.count());
        assertTrue(t.height() >= 3);
        Ref<String> v = new Ref<>();
        // Probes keys 0, 7, 14 and so on up to 11998. The && evaluates exp.get(k) only after
        // getAtKey reports a hit, so an absent key gives false on both sides.
        for (int k = 0; k < 4 * N; k += 7) assertEquals(exp.containsKey(k), t.getAtKey(k, v) && exp.get(k).equals(v.get()));
        assertEquals(new ArrayList<>(exp.keySet()), walkX(t.getHeadPosition(), false, exp));
        assertEquals(rev(exp.keySet()), walkX(t.getTailPosition(), true, exp));
        int lo = keys.ceiling(1000), hi = keys.floor(8000);
        assertEquals(new ArrayList<>(keys.subSet(lo, true, hi, true)), walkX(t.getRangeIncPosition(lo, hi), false));
        assertEquals(rev(keys.subSet(lo, true, hi, true)), walkX(t.getRangeDecPosition(lo, hi), true));
    }

    @Test
    public void bPlusTreesMatchJavaAndEmptyTailIsSafe() {
        TBPTree<Integer> t = new TBPTree<>(CMP);
        // A tail position is set while the tree is still empty. The test passes only if this
        // throws nothing and the later inserts and walks still match.
        t.setTailPosition(t.createIterator());
        TreeSet<Integer> exp = churn(3, t::insert, t::delete);
        assertEquals(exp.size(), t.getCount());
        assertEquals(new ArrayList<>(exp), walk(t.getHeadPosition(), false));
        assertEquals(rev(exp), walk(t.getTailPosition(), true));
        int lo = exp.ceiling(500), hi = exp.floor(7000);
        assertEquals(new ArrayList<>(exp.subSet(lo, true, hi, true)), walk(t.getRangeIncPosition(lo, hi), false));

        TBPTreeX<Integer, Integer> x = new TBPTreeX<>(CMP);
        x.setTailPosition(x.createIterator());
        TreeSet<Integer> keys = churn(4, k -> x.insert(k, -k), x::delete);
        TreeMap<Integer, Integer> m = new TreeMap<>();
        // The expected value is k for multiples of 5, which the next step updates, and -k
        // otherwise: key 10 maps to 10 and key 7 maps to -7.
        for (int k : keys) m.put(k, k % 5 == 0 ? k : -k);
        for (int k : keys) if (k % 5 == 0) assertTrue(x.updateAtKey(k, k));
        assertEquals(m.size(), x.getCount());
        assertEquals(new ArrayList<>(m.keySet()), walkX(x.getHeadPosition(), false, m));
        assertEquals(rev(m.keySet()), walkX(x.getTailPosition(), true, m));
        // lo and hi came from the first tree's keys, so ceiling and floor move them onto keys of
        // this second set.
        assertEquals(new ArrayList<>(keys.subSet(keys.ceiling(lo), true, keys.floor(hi), true)), walkX(x.getRangeIncPosition(keys.ceiling(lo), keys.floor(hi)), false));
    }

    @Test
    public void rangesStopAtBoundsThatAreNotKeys() {
        TBTree<Integer> t = new TBTree<>(CMP);
        TBTreeX<Integer, Integer> x = new TBTreeX<>(CMP);
        TreeSet<Integer> keys = new TreeSet<>();
        // Only the even keys 0 to 2998 exist, so odd bounds never match a key.
        for (int k = 0; k < N; k += 2) { t.insert(k); x.insert(k, k); keys.add(k); }
        // {101, 129} should yield 102 to 128 (14 keys) and {1001, 1019} should yield 1002 to 1018
        // (9 keys). {7, 7} should yield nothing, since 7 is absent.
        for (int[] r : new int[][] {{101, 129}, {1001, 1019}, {7, 7}}) {
            List<Integer> in = new ArrayList<>(keys.subSet(r[0], true, r[1], true));
            assertEquals(in, walk(t.getRangeIncPosition(r[0], r[1]), false));
            assertEquals(rev(in), walk(t.getRangeDecPosition(r[0], r[1]), true));
            assertEquals(in, walkX(x.getRangeIncPosition(r[0], r[1]), false));
            assertEquals(rev(in), walkX(x.getRangeDecPosition(r[0], r[1]), true));
        }
    }

    @Test
    public void bPlusTreesEmptiedByDeleteWalkNothing() {
        TBPTree<Integer> t = new TBPTree<>(CMP);
        TBPTreeX<Integer, Integer> x = new TBPTreeX<>(CMP);
        // The iterators below are made on trees that were emptied by delete rather than never
        // filled.
        t.insert(1);
        x.insert(1, 1);
        t.delete(1);
        x.delete(1);
        TIterator<Integer> it = t.createIterator();
        t.setHeadPosition(it);
        assertEquals(Collections.emptyList(), walk(it, false));
        TIteratorX<Integer, Integer> ix = x.createIterator();
        x.setTailPosition(ix);
        assertEquals(Collections.emptyList(), walkX(ix, true, null));
    }

    @Test
    public void thickTreesCountDuplicates() {
        TBThickTree<Integer> t = new TBThickTree<>(CMP);
        TreeMap<Integer, Integer> exp = new TreeMap<>();
        Random r = new Random(5);
        for (int i = 0; i < N; i++) {
            // 3000 draws from [0, 1500) give most keys several copies.
            int k = r.nextInt(N / 2);
            t.insert(k);
            exp.merge(k, 1, Integer::sum);
        }
        for (int i = 0; i < N / 2; i++) {
            int k = r.nextInt(N / 2);
            boolean all = i % 2 == 0;
            assertEquals(exp.containsKey(k), t.delete(k, all));
            // Returning null from compute drops the key, either because every copy was deleted or
            // because a count of 1 fell to 0. A count of 3 with a one-copy delete becomes 2.
            if (exp.containsKey(k)) exp.compute(k, (kk, c) -> all || c == 1 ? null : c - 1);
        }
        List<Integer> flat = new ArrayList<>();
        // The expected walk repeats each key by its count, in key order, so copies must come out
        // next to each other.
        exp.forEach((k, c) -> flat.addAll(Collections.nCopies(c, k)));
        assertEquals(flat.size(), t.count());
        assertEquals(flat, walk(t.getHeadPosition(), false));
        // After empty, the tree must accept inserts again and walk only the new key.
        t.empty();
        t.insert(7);
        assertEquals(Collections.singletonList(7), walk(t.getHeadPosition(), false));

        TBThickTreeX<Integer, Integer> x = new TBThickTreeX<>(CMP, CMP);
        // Keys 0 to 899 are inserted with value i: keys 0 to 299 get four entries and 300 to 899
        // get three, 3000 in all.
        for (int i = 0; i < N; i++) x.insert(i % 900, i);
        // Every value is non-negative, so no pair (5, -1) exists and delete must report false.
        assertFalse(x.delete(5, -1));
        // The pair (5, 5) came from i = 5, so exactly one entry goes and the count drops to 2999.
        assertTrue(x.delete(5, 5));
        assertEquals(N - 1, x.count());
        List<Integer> ks = walkX(x.getHeadPosition(), false, null);
        assertEquals(N - 1, ks.size());
        assertEquals(Integer.valueOf(899), ks.get(ks.size() - 1));
        x.empty();
        x.insert(3, 4);
        assertEquals(Collections.singletonList(3), walkX(x.getHeadPosition(), false, null));
    }

    @Test
    public void sortArrayReportsSuccess() {
        TSortArrayX<Integer, String> a = new TSortArrayX<>();
        a.insert(2, "b");
        // The keys are inserted out of order, so index 1 reading "b" shows that entries are kept
        // by ascending key.
        a.insert(1, "a");
        Ref<Integer> k = new Ref<>();
        Ref<String> v = new Ref<>();
        assertTrue(a.getAt(1, k, v));
        assertEquals("b", v.get());
        TSortArrayX<Integer, String>.TIterator it = a.getHeadPosition();
        assertTrue(a.setCurrPosition(1, it));
        assertTrue(a.getCurrVal(v, it));
        assertEquals("b", v.get());
    }
}
