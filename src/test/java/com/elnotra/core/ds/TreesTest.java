package com.elnotra.core.ds;

import static org.junit.Assert.assertEquals;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.utils.TIteratorX;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import org.junit.Test;

public class TreesTest {
    @Test
    public void treeXIteratesInKeyOrder() {
        TBTreeX<Integer, String> tree = new TBTreeX<>((a, b) -> a - b);
        TreeMap<Integer, String> expected = new TreeMap<>();
        Random random = new Random(1);
        for (int i = 0; i < 300; i++) {
            int key = random.nextInt(1000);
            if (tree.insert(key, "v" + key)) expected.put(key, "v" + key);
        }
        assertEquals(expected.size(), tree.count());
        List<Integer> keys = new ArrayList<>();
        Ref<String> val = new Ref<>();
        for (TIteratorX<Integer, String> it = tree.getHeadPosition(); it.hasNext();) {
            Integer key = it.next(val);
            if (key == null) break;
            keys.add(key);
            assertEquals(expected.get(key), val.get());
        }
        assertEquals(new ArrayList<>(expected.keySet()), keys);
    }
}
