/*
 * Wraps AndroidX pools so that acquire falls back to a factory when the pool is empty, and release
 * runs a resetter before handing the object back. Both public builders go through wrap, which
 * builds a FactoryPool: poolable uses one shared do-nothing resetter, and listPool clears each
 * list on release. For objects that implement Poolable, FactoryPool also sets the recycled flag on
 * the object's StateVerifier, false after acquire and true before release, so the flag follows
 * whether the caller or the pool holds the object.
 */
package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
   /**
    * One stateless instance serves every pool, because reset ignores its argument.
    */
   private static final FactoryPools.Resetter<Object> NO_OP_RESETTER = new FactoryPools.Resetter<Object>() {
      public void reset(Object object) {
      }
   };

   private static <T extends FactoryPools.Poolable> Pool<T> wrapPoolable(Pool<T> pool, FactoryPools.Factory<T> factory) {
      return wrap(pool, factory, noOpResetter());
   }

   private static <T> Pool<T> wrap(Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
      return new FactoryPools.FactoryPool<>(pool, factory, resetter);
   }

   private static <T> FactoryPools.Resetter<T> noOpResetter() {
      // Unchecked cast; with erased generics the single Object resetter works as a Resetter of any
      // type.
      return (FactoryPools.Resetter<T>) NO_OP_RESETTER;
   }

   public static <T extends FactoryPools.Poolable> Pool<T> poolable(int size, FactoryPools.Factory<T> factory) {
      return wrapPoolable(new SimplePool<>(size), factory);
   }

   public static <T> Pool<List<T>> listPool() {
      // Defaults to a capacity of 20 lists.
      return listPool(20);
   }

   public static <T> Pool<List<T>> listPool(int size) {
      return wrap(new SimplePool<>(size), new FactoryPools.Factory<List<T>>() {
         public List<T> create() {
            return new ArrayList<>();
         }
      }, new FactoryPools.Resetter<List<T>>() {
         public void reset(List<T> list) {
            list.clear();
         }
      });
   }

   private static final class FactoryPool<T> implements Pool<T> {
      private final FactoryPools.Factory<T> factory;
      private final Pool<T> pool;
      private final FactoryPools.Resetter<T> resetter;

      FactoryPool(Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
         this.pool = pool;
         this.factory = factory;
         this.resetter = resetter;
      }

      /**
       * Uses a pooled instance when one is available and otherwise builds a new one with the
       * factory; in both cases a Poolable is marked not recycled before it is returned.
       */
      public T acquire() {
         T instance = this.pool.acquire();
         if (instance == null) {
            instance = this.factory.create();
            if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
               Log.v("FactoryPools", "Created new " + instance.getClass());
            }
         }

         if (instance instanceof FactoryPools.Poolable) {
            ((FactoryPools.Poolable)instance).getVerifier().setRecycled(false);
         }

         return instance;
      }

      public boolean release(T instance) {
         // The flag is set and the resetter runs before pool.release, so the object is already
         // cleared even when the pool declines it; the result is the wrapped pool's answer.
         if (instance instanceof FactoryPools.Poolable) {
            ((FactoryPools.Poolable)instance).getVerifier().setRecycled(true);
         }

         this.resetter.reset(instance);
         return this.pool.release(instance);
      }
   }

   public interface Factory<T> {
      T create();
   }

   public interface Poolable {
      StateVerifier getVerifier();
   }

   public interface Resetter<T> {
      void reset(T object);
   }
}
