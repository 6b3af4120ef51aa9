/*
 * Checks two pools from FactoryPools. listPool empties a list on release and returns the same list
 * on the next acquire. poolable marks an item recycled on release through its StateVerifier and
 * clears the mark when the item is acquired again.
 */
package com.bumptech.glide.util.pool;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.core.util.Pools.Pool;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    static class Item implements FactoryPools.Poolable {
        final StateVerifier verifier = StateVerifier.newInstance();

        @Override
        public StateVerifier getVerifier() {
            return verifier;
        }
    }

    @Test
    public void acquireCreatesOrReusesAndReleaseResets() {
        Pool<List<String>> lists = FactoryPools.listPool(1);
        List<String> list = lists.acquire();
        list.add("x");
        lists.release(list);
        assertTrue(list.isEmpty());
        assertSame(list, lists.acquire());
        // The size-1 pool is empty after the reuse, so this acquire creates a new list.
        assertNotSame(list, lists.acquire());

        // Item::new is the factory called when the pool has nothing to reuse.
        Pool<Item> items = FactoryPools.poolable(1, Item::new);
        Item item = items.acquire();
        item.getVerifier().throwIfRecycled();
        items.release(item);
        try {
            item.getVerifier().throwIfRecycled();
            fail();
        } catch (IllegalStateException recycled) {
        }
        // Acquiring the released item again clears its recycled mark, so the next check passes.
        assertSame(item, items.acquire());
        item.getVerifier().throwIfRecycled();
    }
}
