/*
 * Inserts 800 random rectangles into the R-tree, removes every even id, then checks what is left
 * three ways against brute force over a map of the surviving rectangles. A full walk must yield
 * exactly the surviving ids, a range iterator must yield exactly the rectangles overlapping a
 * random query box, and a nearest-neighbour iterator must yield the five smallest distances in
 * ascending order. A single seeded Random drives both data and queries, so runs repeat exactly.
 */
package com.elnotra.core.ds;

import static org.junit.Assert.assertEquals;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIteratorX;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import org.junit.Test;

/** The R-tree against brute force: ranges, nearest neighbours, full walk and removal. */
public class RTreeTest {
    /**
     * Distance from v to the interval lo to hi, 0 inside: v 5 with interval 10 to 20 gives 5.
     */
    static double gap(double v, double lo, double hi) {
        return v < lo ? lo - v : v > hi ? v - hi : 0;
    }

    @Test
    public void matchesBruteForce() {
        RTree<Integer, Double> rt = new RTree<>(2);
        Map<Integer, double[]> all = new HashMap<>();
        Random r = new Random(7);
        for (int i = 1000; i < 1800; i++) {
            double x = r.nextInt(1000), y = r.nextInt(1000), w = r.nextInt(20), h = r.nextInt(20);
            all.put(i, new double[] {x, y, x + w, y + h});
            // Each rectangle goes in by its lower and upper corners, with its id as the value.
            rt.insert(new Double[] {x, y}, new Double[] {x + w, y + h}, i);
        }
        // Removal with equal, not identical, ids; enough of it to underfill nodes on every level.
        for (int i = 1000; i < 1800; i += 2) {
            // Ids from 1000 up lie outside the small Integer cache, so valueOf returns objects
            // different from the ones inserted.
            double[] b = all.remove(Integer.valueOf(i));
            rt.remove(new Double[] {b[0], b[1]}, new Double[] {b[2], b[3]}, Integer.valueOf(i));
        }
        Ref<Integer> id = new Ref<>();
        TIteratorX<Double, Integer> it = rt.createIterator();
        // The iterator is positioned on the first entry before walking.
        rt.getFirst(it);
        TreeSet<Integer> seen = new TreeSet<>();
        while (it.hasNext()) {
            it.next(id);
            seen.add(id.get());
        }
        // After 400 removals the walk must yield exactly the 400 odd ids, with none lost or
        // repeated.
        assertEquals(new TreeSet<>(all.keySet()), seen);

        for (int q = 0; q < 20; q++) {
            double x0 = r.nextInt(900), y0 = r.nextInt(900), x1 = x0 + r.nextInt(300), y1 = y0 + r.nextInt(300);
            TreeSet<Integer> exp = new TreeSet<>(), got = new TreeSet<>();
            // Overlap with closed intervals, so rectangles touching the query's edge count.
            all.forEach((k, b) -> { if (b[0] <= x1 && x0 <= b[2] && b[1] <= y1 && y0 <= b[3]) exp.add(k); });
            RIteratorX<Double, Integer> rit = rt.newRIterator(new Double[] {x0, y0}, new Double[] {x1, y1});
            rt.getFirst(rit);
            while (rit.hasNext()) {
                rit.next(id);
                got.add(id.get());
            }
            assertEquals(exp, got);

            List<Double> dist = new ArrayList<>(), near = new ArrayList<>();
            // Each surviving rectangle's distance from the query's lower corner, zero when the
            // point lies inside it.
            all.values().forEach(b -> dist.add(Math.hypot(gap(x0, b[0], b[2]), gap(y0, b[1], b[3]))));
            Collections.sort(dist);
            TIteratorX<Double, Integer> knn = rt.newKNNIterator(5, new Double[] {x0, y0});
            while (knn.hasNext()) {
                knn.next(id);
                double[] b = all.get(id.get());
                near.add(Math.hypot(gap(x0, b[0], b[2]), gap(y0, b[1], b[3])));
            }
            // Distances are compared rather than ids, so ties among equally distant rectangles may
            // come back in any order.
            assertEquals(dist.subList(0, 5), near);
        }
    }
}
