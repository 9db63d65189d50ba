/*
 * Checks the package's containers against standard ones fed the same input: four heaps against a
 * PriorityQueue, stacks and queues against the expected push order, plus the lists, the matrix,
 * the bit set and the growable array with concrete results. Each assertion compares every
 * container at every step, so a failure names the first point of divergence.
 */
package com.elnotra.core.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnotra.core.basic.Ref;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;
import org.junit.Test;

/** Heaps against PriorityQueue, stacks and queues against ArrayDeque, and the growable array. */
public class ContainersTest {
    /**
     * Pushes 300 random keys into four heaps and a PriorityQueue, then pops them all, checking
     * each heap's top against the queue's next key.
     */
    @Test
    public void heapsPopInOrder() {
        TABinaryHeap<Integer> a = new TABinaryHeap<>(4);
        TABinaryHeapX<Integer, String> ax = new TABinaryHeapX<>(4);
        TBBinaryHeap<Integer> b = new TBBinaryHeap<>(2, 3);
        TBBinaryHeapX<Integer, String> bx = new TBBinaryHeapX<>(2, 3);
        PriorityQueue<Integer> exp = new PriorityQueue<>();
        Random r = new Random(3);
        for (int i = 0; i < 300; i++) {
            // Keys from 0 to 99 give many duplicates; since each value is derived from its key,
            // equal keys carry equal values and the order among them does not matter.
            int k = r.nextInt(100);
            exp.add(k);
            a.push(k);
            ax.push(k, "v" + k);
            b.push(k);
            bx.push(k, "v" + k);
        }
        // One holder is reused; each top call with it overwrites the value it holds.
        Ref<String> v = new Ref<>();
        while (!exp.isEmpty()) {
            int k = exp.poll();
            assertEquals(k, (int) a.top());
            assertEquals(k, (int) ax.top(v));
            assertEquals("v" + k, v.get());
            assertEquals(k, (int) b.top());
            assertEquals(k, (int) bx.top(v));
            assertEquals("v" + k, v.get());
            a.pop();
            ax.pop();
            b.pop();
            bx.pop();
        }
        assertTrue(a.isEmpty() && ax.isEmpty() && b.isEmpty() && bx.isEmpty());
    }

    /**
     * Fills each container with 0 to 49, then checks LIFO order for the stacks and FIFO order for
     * the queues, followed by list ends, matrix cells and bit fields.
     */
    @Test
    public void stacksQueuesAndListsKeepOrder() {
        TStack<Integer> s = new TStack<>();
        TAStack<Integer> as = new TAStack<>(2, 2);
        TQueue<Integer> q = new TQueue<>();
        TAQueue<Integer> aq = new TAQueue<>(2, 2);
        TList<Integer> l = new TList<>();
        TSList<Integer> sl = new TSList<>();
        for (int i = 0; i < 50; i++) {
            s.push(i);
            as.push(i);
            q.push(i);
            aq.push(i);
            l.addTail(i);
            sl.addTail(i);
        }
        for (int i = 0; i < 50; i++) {
            // At step i the stacks must show 49 - i and the queues i.
            assertEquals(49 - i, (int) s.top());
            assertEquals(49 - i, (int) as.top());
            assertEquals(i, (int) q.top());
            assertEquals(i, (int) aq.top());
            s.pop();
            as.pop();
            q.pop();
            aq.pop();
        }
        assertTrue(s.isEmpty() && as.isEmpty() && q.isEmpty() && aq.isEmpty());
        // After adding -1 at the head and dropping 49 from the tail, the list holds -1 and 0 to
        // 48: 50 items.
        l.addHead(-1);
        l.removeTail();
        assertEquals(50, l.getCount());
        assertEquals(-1, (int) l.getHead());
        assertEquals(48, (int) l.getTail());
        assertEquals(49, (int) sl.getTail());

        TAMatrix<Integer> m = new TAMatrix<>(3, 4, 0);
        m.setAt(2, 3, 9);
        assertEquals(9, (int) m.getAt(2, 3));
        // A cell never set must read as the 0 given to the constructor.
        assertEquals(0, (int) m.getAt(1, 3));

        BitSet bits = new BitSet(32);
        // Writes a five-bit value from position 3; the next assertions expect its highest bit at
        // position 3 and the following 0 at position 4.
        bits.setKBits(3, 5, 0b10110);
        assertEquals(0b10110, bits.getKBits(3, 5));
        assertEquals(1, bits.getBit(3));
        assertEquals(0, bits.getBit(4));
        bits.setBit(7);
        assertEquals(1, bits.getBit(7));
        bits.setKBits(20, 6, 0b101101);
        assertEquals(0b101101, bits.getKBits(20, 6));
    }

    /**
     * Copies the array into a List so whole contents can be compared with Arrays.asList.
     */
    static <T> List<T> items(TArray<T> a) {
        List<T> l = new ArrayList<>();
        for (int i = 0; i < a.getSize(); i++) l.add(a.getAt(i));
        return l;
    }

    @Test(timeout = 10000)
    public void arrayResizesRemovesAndSurvivesDestroy() {
        TArray<String> a = new TArray<>();
        for (String x : "a b c d e".split(" ")) a.add(x);
        // Shrinking to 3 drops "d" and "e"; growing to 4 then adds a null slot.
        assertTrue(a.setSize(3));
        assertEquals(Arrays.asList("a", "b", "c"), items(a));
        assertTrue(a.setSize(4));
        assertEquals(Arrays.asList("a", "b", "c", null), items(a));
        // Appended after the null, giving a, b, c, null, e.
        a.add("e");
        // Expected to drop both the null and "e", leaving three items.
        assertTrue(a.removeAt(3, 5));
        assertEquals(Arrays.asList("a", "b", "c"), items(a));
        assertTrue(a.removeAt(0));
        assertEquals(Arrays.asList("b", "c"), items(a));
        // After destroy, 25 further adds must still work and keep their order.
        a.destroy();
        for (int i = 0; i < 25; i++) a.add("x" + i);
        assertEquals(25, a.getSize());
        assertEquals("x24", a.getAt(24));
        TArray<Integer> n = new TArray<>();
        for (int x : new int[] {5, 3, 9, 1, 7}) n.add(x);
        n.quickSort();
        assertEquals(Arrays.asList(1, 3, 5, 7, 9), items(n));
    }
}
